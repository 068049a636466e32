package gt.asistec.toolbox.ui;

import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.ThemeAccent;

import java.net.URL;

import javafx.animation.PauseTransition;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Aviso pequeño, siempre encima y junto a la bandeja, con el progreso de la
 * descarga de la nueva versión del ToolBox. Crear y usar en el hilo de JavaFX.
 */
public class SelfUpdateToast {

    private final Stage stage = new Stage(StageStyle.TRANSPARENT);
    private final Label title = new Label("Actualizando AsisTec ToolBox…");
    private final ProgressBar bar = new ProgressBar(-1);
    private final Label stats = new Label("Preparando la descarga…");

    private SelfUpdateToast() {
        title.getStyleClass().add("toast-title");
        stats.getStyleClass().add("toast-stats");
        stats.setWrapText(true);
        bar.setMaxWidth(Double.MAX_VALUE);
        VBox root = new VBox(8, title, bar, stats);
        root.getStyleClass().add("toast-root");
        root.setPrefWidth(320);

        Scene scene = new Scene(root);
        URL css = SelfUpdateToast.class.getResource("/gt/asistec/toolbox/css/dark-theme.css");
        if (css != null) scene.getStylesheets().add(css.toExternalForm());
        ThemeAccent.apply(scene);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        stage.setAlwaysOnTop(true);
        stage.setResizable(false);
    }

    /** Abre el aviso en la esquina de la bandeja (abajo a la derecha; arriba en macOS). */
    public static SelfUpdateToast show() {
        SelfUpdateToast t = new SelfUpdateToast();
        t.stage.show();
        t.place();
        return t;
    }

    private void place() {
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        stage.setX(screen.getMaxX() - stage.getWidth() - 16);
        stage.setY(PlatformUtil.CURRENT == PlatformUtil.OS.MAC
                ? screen.getMinY() + 28
                : screen.getMaxY() - stage.getHeight() - 16);
    }

    /** Avance 0-1; negativo = indeterminado. */
    public void setProgress(double fraction) {
        bar.setProgress(fraction < 0 ? -1 : Math.min(fraction, 1));
    }

    public void setStats(String text) { stats.setText(text); }

    /** Muestra el error unos segundos y cierra el aviso. */
    public void showError(String message) {
        title.setText("No se pudo actualizar");
        bar.setProgress(0);
        stats.setText(message);
        stage.sizeToScene();   // el mensaje puede ocupar más líneas que las estadísticas
        place();
        PauseTransition wait = new PauseTransition(Duration.seconds(6));
        wait.setOnFinished(e -> stage.close());
        wait.play();
    }
}
