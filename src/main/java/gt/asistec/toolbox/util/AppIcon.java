package gt.asistec.toolbox.util;

import java.net.URL;

import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Ícono de AsisTec (tray-icon.png) en las ventanas y en la barra de tareas.
 * Si el recurso no está, no se pone nada.
 */
public class AppIcon {

    private static final URL ICON = AppIcon.class.getResource("/gt/asistec/toolbox/images/tray-icon.png");

    /** Ícono de la ventana (barra de tareas / alt-tab). */
    public static void apply(Stage stage) {
        if (ICON != null) stage.getIcons().add(new Image(ICON.toExternalForm()));
    }

    /** Ícono de la app en la barra de tareas / Dock, donde el sistema lo permite. */
    public static void applyTaskbar() {
        if (ICON == null) return;
        try {
            if (!java.awt.Taskbar.isTaskbarSupported()) return;
            java.awt.Taskbar tb = java.awt.Taskbar.getTaskbar();
            if (tb.isSupported(java.awt.Taskbar.Feature.ICON_IMAGE))
                tb.setIconImage(javax.imageio.ImageIO.read(ICON));
        } catch (Exception e) {
            System.err.println("No se pudo poner el ícono en la barra de tareas: " + e.getMessage());
        }
    }
}
