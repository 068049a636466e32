/*
 * Installs the ToolBox application itself from a small wizard window. On load it shows the install
 * folder and, off Windows, renames the auto-start checkbox to name the current OS. The header is
 * the drag handle for moving the borderless window. Install runs SelfInstallService.install in a
 * Task on a daemon thread, and its status messages are relayed to the label on the JavaFX thread.
 * On success the wizard records history, launches the installed copy and ends the process. On
 * failure it re-enables the controls and shows the error.
 */
package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.service.HistoryService;
import gt.asistec.toolbox.service.SelfInstallService;
import gt.asistec.toolbox.util.PlatformUtil;

import java.nio.file.Path;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Asistente de instalación del propio ToolBox: lo instala en la carpeta de
 * instalación, lanza la copia instalada y cierra el asistente.
 */
public class InstallerController {

    @FXML private HBox header;
    @FXML private Label lblDest;
    @FXML private Label lblStatus;
    @FXML private CheckBox chkAutoStart;
    @FXML private ProgressBar progress;
    @FXML private Button btnInstall;
    @FXML private Button btnCancel;

    /**
     * Offset from the window origin to the pointer at press time, so the grab point stays under
     * the cursor. Example: window x=100, press at screen x=130 gives dragX=-30, and dragging to
     * 200 moves the window to x=170.
     */
    private double dragX, dragY;

    @FXML
    public void initialize() {
        lblDest.setText(PlatformUtil.getInstallDir().toString());
        if (PlatformUtil.CURRENT != PlatformUtil.OS.WINDOWS)
            chkAutoStart.setText("Iniciar automáticamente con " + PlatformUtil.osDisplayName());

        // La barra custom oculta el chrome del SO: la ventana se mueve arrastrándola.
        header.setOnMousePressed(e -> { Stage s = stage(); dragX = s.getX() - e.getScreenX(); dragY = s.getY() - e.getScreenY(); });
        header.setOnMouseDragged(e -> { Stage s = stage(); s.setX(e.getScreenX() + dragX); s.setY(e.getScreenY() + dragY); });
    }

    @FXML
    private void onInstall() {
        // Read on the JavaFX thread before the task starts, because call() runs on the background
        // thread.
        boolean autoStart = chkAutoStart.isSelected();
        setBusy(true);
        Task<Path> task = new Task<>() {
            @Override protected Path call() throws Exception {
                // The status callback is invoked from the worker thread, so each message is
                // re-posted with runLater before touching the label.
                return SelfInstallService.install(autoStart,
                        msg -> Platform.runLater(() -> lblStatus.setText(msg)));
            }
        };
        task.setOnSucceeded(ev -> {
            HistoryService.record("asistec-toolbox", "AsisTec ToolBox", "INSTALL",
                    AppConfig.TOOLBOX_VERSION, true, null);
            // Arranca la copia instalada y cierra el asistente. Si no arranca, el asistente queda
            // abierto con el error.
            try { SelfInstallService.launchInstalled(task.getValue()); } catch (Exception e) {
                setBusy(false);
                lblStatus.getStyleClass().add("login-error");
                lblStatus.setText("Se instaló, pero no se pudo abrir: " + e.getMessage());
                return;
            }
            lblStatus.setText("¡Listo! AsisTec ToolBox está corriendo en la bandeja.");
            // System.exit follows Platform.exit so the whole process ends right after the
            // installed copy has been started.
            Platform.exit();
            System.exit(0);
        });
        task.setOnFailed(ev -> {
            setBusy(false);
            Throwable ex = task.getException();
            // Falls back to a fixed text when there is no exception or it carries no message, so
            // the history record and label never get null.
            String msg = (ex != null && ex.getMessage() != null) ? ex.getMessage() : "Error desconocido";
            HistoryService.record("asistec-toolbox", "AsisTec ToolBox", "INSTALL", null, false, msg);
            // ObservableList.remove drops only one occurrence, so this check keeps the style class
            // from being added twice and surviving the next setBusy(true).
            if (!lblStatus.getStyleClass().contains("login-error")) lblStatus.getStyleClass().add("login-error");
            lblStatus.setText("No se pudo instalar: " + msg);
        });
        Thread t = new Thread(task, "self-install");
        t.setDaemon(true);
        t.start();
    }

    @FXML
    private void onCancel() {
        Platform.exit();
        System.exit(0);
    }

    private void setBusy(boolean busy) {
        btnInstall.setDisable(busy);
        btnCancel.setDisable(busy);
        chkAutoStart.setDisable(busy);
        progress.setVisible(busy);
        progress.setManaged(busy);
        // A progress of -1 puts the bar in indeterminate mode.
        if (busy) { progress.setProgress(-1); lblStatus.getStyleClass().remove("login-error"); lblStatus.setText("Instalando..."); }
    }

    private Stage stage() { return (Stage) lblStatus.getScene().getWindow(); }
}
