package gt.asistec.toolbox.util;

import javafx.scene.Parent;
import javafx.scene.Scene;

/**
 * Color de acento de AsisTec sobre la escena: define {@code -accent} (lo usa
 * dark-theme.css) y {@code -fx-accent} (barras, foco) en la raíz.
 */
public class ThemeAccent {

    public static final String ACCENT = "#1e6fd9";

    public static void apply(Scene scene) {
        Parent root = scene.getRoot();
        String prev = root.getStyle() == null ? "" : root.getStyle();
        root.setStyle(prev + "-accent: " + ACCENT + "; -fx-accent: " + ACCENT + ";");
    }
}
