package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.Artifact;
import gt.asistec.toolbox.service.ApiService;
import gt.asistec.toolbox.service.AppUpdateExecutor;
import gt.asistec.toolbox.service.AuthService;
import gt.asistec.toolbox.ui.DuotoneIcon;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.ClipboardUtil;
import gt.asistec.toolbox.util.ColorUtil;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.ThemeAccent;

import java.net.URL;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Controlador de la ventana "acción de la app", compartida por Instalar,
 * Actualizar, Desinstalar y las demás acciones protegidas.
 *
 * El mismo objeto de ventana recorre varias fases, cada una en su propia
 * página (sólo una visible a la vez):
 *
 *   1) AUTH     → identidad de la app + contraseña de AsisTec. No se ejecuta
 *                 nada hasta que la clave es correcta. Ver AuthService.
 *   2) NOTAS    → novedades de la versión y decisión del usuario.
 *   3) CIERRE   → pide cerrar la app antes de actualizar.
 *   4) PROGRESO → barra + letras en vivo mientras la acción corre.
 */
public class AppActionController {

    // ── Identidad (sidebar izquierdo, comparte cabecera con todas las fases) ──
    @FXML private VBox      sidebar;           // raíz izquierda; también gesto de arrastre
    @FXML private StackPane logoBadge;
    @FXML private Label     sideName;
    @FXML private Label     sideTag;
    @FXML private Label     lblTitle;
    @FXML private Button    btnTopClose;       // se deshabilita durante el progreso

    // ── Página: autenticación ─────────────────────────────────────────────────
    @FXML private VBox          authPane;
    @FXML private Label         lblAuthDesc;    // descripción real de la app (bajo el logo)
    @FXML private Label         lblHint;
    @FXML private Label         lblAuthVersion; // versión relacionada con la acción
    private AppInfo app;                        // app actual (para la versión)
    @FXML private Label         lblError;
    @FXML private PasswordField txtPassword;
    @FXML private ProgressBar   progress;
    @FXML private Button        btnConfirm;

    // ── Página: notas de liberación (y aviso de reinicio) ──
    @FXML private VBox   notesPane;
    @FXML private Label  lblNotesTitle;
    @FXML private Label  lblNotes;
    @FXML private Label  lblNotesWarning;    // aviso de reinicio; se oculta si no aplica
    @FXML private Button btnNotesConfirm;
    @FXML private Button btnNotesSecondary;

    // ── Página: pedir cierre de la app antes de actualizar ──
    @FXML private VBox   closePane;
    @FXML private Label  lblClosePrompt;
    @FXML private Label  lblCloseCountdown;
    @FXML private Label  lblCloseWarning;
    @FXML private Button btnCloseApp;        // "Seguir esperando"
    @FXML private Button btnForceClose;      // forzar el cierre
    @FXML private Button btnPostpone;

    // ── Página: progreso en vivo ──────────────────────────────────────────────
    @FXML private VBox        progressPane;
    @FXML private Label       lblPhase;
    @FXML private ProgressBar jobBar;
    @FXML private Label       lblStats;
    @FXML private Label       lblJobError;    // mensaje de error si la acción falló
    @FXML private Button      btnRetry;       // reintenta la acción
    @FXML private Button      btnReinstall;   // repara reinstalando
    @FXML private Button      btnProgressClose;

    /** Tipo de acción; {@code verbo} es el texto que se muestra al usuario. */
    public enum Action {
        INSTALL("Instalar"), UPDATE("Actualizar"), UNINSTALL("Desinstalar"),
        BACKUP("Respaldar"), RESTORE("Restaurar"), REINSTALL("Reinstalar");
        final String verbo;
        Action(String v) { this.verbo = v; }
    }

    // callbacks del flujo
    private Runnable authConfirmedAction;
    private Runnable notesConfirmAction;
    private Runnable notesSecondaryAction;
    private Runnable forceCloseAction;
    private Runnable retryAction;
    private Runnable reinstallAction;
    /** Avisado cuando la ventana se cierra por CUALQUIER motivo. */
    private Runnable onHiddenCallback;

    // true: al validar la clave se cierra la ventana; false: pasa a la fase de
    // progreso en la misma ventana.
    private boolean authClosesWindow = false;
    /** El usuario canceló desde la ventana (botón de cancelar / ×). */
    private volatile boolean cancelled = false;

    // offsets de arrastre del sidebar como gesto de movimiento de la ventana
    private double dragX, dragY;

    public void initialize() {
        // La ventana no tiene barra del sistema: el bloque izquierdo funciona
        // como "handle" y permite reacomodar la ventana con mouse.
        sidebar.setCursor(Cursor.MOVE);
        // Dragging moves the window by the same offset taken at press. With the window at x=100
        // and a press at screen x=250, dragX=-150, and a drag to 300 puts the window at x=150.
        sidebar.setOnMousePressed(e -> {
            Window w = sidebar.getScene().getWindow();
            dragX = w.getX() - e.getScreenX();
            dragY = w.getY() - e.getScreenY();
        });
        sidebar.setOnMouseDragged(e -> {
            Window w = sidebar.getScene().getWindow();
            w.setX(e.getScreenX() + dragX);
            w.setY(e.getScreenY() + dragY);
        });
    }

    /** true si el usuario canceló la acción. */
    public boolean isCancelled() { return cancelled; }

    /** Registra el callback de cierre de la ventana. */
    public void setOnHiddenCallback(Runnable r) { this.onHiddenCallback = r; }

    /**
     * Empuja las fases del {@link AppUpdateExecutor} a la barra y las letras
     * desde el hilo de fondo (Platform.runLater).
     */
    public AppUpdateExecutor.ProgressSink asProgressSink() {
        return new AppUpdateExecutor.ProgressSink() {
            // The executor calls these methods from its background thread. Each one posts the UI
            // change to the JavaFX thread, and the changes run in the order they were posted.
            @Override public void phase(String text)    { Platform.runLater(() -> AppActionController.this.phase(text)); }
            @Override public void progress(double frac) { Platform.runLater(() -> AppActionController.this.setProgress(frac)); }
            @Override public void stats(String text)    { Platform.runLater(() -> AppActionController.this.stats(text)); }
        };
    }

    /** App de la acción (alimenta el logo, el tinte y la descripción). */
    public void setApp(AppInfo app) {
        this.app = app;
        sideName.setText(app.name);
        // la descripción real de la app (no una etiqueta de acción), centrada bajo el logo
        boolean hasDesc = app.description != null && !app.description.isBlank();
        // The label is hidden and also unmanaged when there is no description, so it takes no
        // space under the logo.
        lblAuthDesc.setText(hasDesc ? app.description : "");
        lblAuthDesc.setVisible(hasDesc);
        lblAuthDesc.setManaged(hasDesc);
        loadLogo(app);
    }

    /**
     * Identidad del propio ToolBox para la vista de autoactualización.
     * Sin app que resolver: la descripción se oculta.
     */
    public void setToolboxIdentity() {
        // A null app makes versionFor return null, so later auth pages hide the version line.
        this.app = null;
        sideName.setText("AsisTec ToolBox");
        lblAuthDesc.setVisible(false);
        lblAuthDesc.setManaged(false);
        // logo propio fijo, sin teñido
        logoBadge.getChildren().clear();
        URL u = getClass().getResource("/gt/asistec/toolbox/images/tray-icon.png");
        if (u == null) { showLogoFallback(); return; }
        // The image is decoded at 96 px and shown at 70 px. Loading runs in the background.
        ImageView iv = new ImageView(new Image(u.toExternalForm(), 96, 96, true, true, true));
        iv.setFitWidth(70); iv.setFitHeight(70);
        iv.setPreserveRatio(true); iv.setSmooth(true);
        logoBadge.getChildren().add(iv);
    }

    /**
     * Abre la ventana y devuelve el controlador ya mostrado, o null si no se
     * pudo cargar.
     */
    public static AppActionController openWindow() {
        try {
            URL fxml = AppActionController.class.getResource("/gt/asistec/toolbox/fxml/app-action.fxml");
            FXMLLoader loader = new FXMLLoader(fxml);
            // getController() only returns the controller after load() has run.
            Scene scene = new Scene(loader.load());

            URL css = AppActionController.class.getResource("/gt/asistec/toolbox/css/dark-theme.css");
            if (css != null) scene.getStylesheets().add(css.toExternalForm());
            ThemeAccent.apply(scene);
            // This goes with the TRANSPARENT stage below. Without both, the window keeps an opaque
            // background around the root.
            scene.setFill(Color.TRANSPARENT);

            AppActionController ctrl = loader.getController();

            Stage stage = new Stage(StageStyle.TRANSPARENT);
            stage.setScene(scene);
            stage.setAlwaysOnTop(true);
            stage.setResizable(false);
            AppIcon.apply(stage); // ícono de AsisTec en la barra de tareas / alt-tab
            // Al cerrar, por cualquier motivo, avisa al callback registrado.
            stage.setOnHidden(e -> { if (ctrl.onHiddenCallback != null) ctrl.onHiddenCallback.run(); });
            stage.show();
            // Centering happens after show, once the stage has taken its size from the scene.
            stage.centerOnScreen();
            return ctrl;
        } catch (Exception e) {
            // Any failure returns null, so callers must check the result before using it.
            System.err.println("Error abriendo ventana de acción: " + e.getMessage());
            return null;
        }
    }

    // ── Fase AUTH ─────────────────────────────────────────────────────────────

    /**
     * Pide la contraseña de la cuenta AsisTec para la acción. Sólo si la clave
     * es correcta pasa a la fase de progreso y ejecuta {@code onConfirmed}; si
     * se equivoca, el usuario reintenta aquí.
     */
    public void beginAuth(Action action, Runnable onConfirmed) {
        authConfirmedAction = onConfirmed;
        // Reset here so the flag from an earlier beginAuthCustom(..., true) doesn't close this
        // window on confirm.
        authClosesWindow = false;
        sideTag.setText("Acción protegida");
        lblTitle.setText(action.verbo + " " + sideName.getText());
        lblHint.setText("Para " + action.verbo.toLowerCase() +
                " esta aplicación necesitas la contraseña de tu cuenta AsisTec.");
        btnConfirm.setText(action.verbo);
        showVersion(action);                           // versión correspondiente a la acción
        showOnly(authPane);
        // Focus is requested on a later pulse, after showOnly has made the page visible and
        // managed.
        Platform.runLater(() -> txtPassword.requestFocus());
    }

    /**
     * Muestra la versión que corresponde bajo la descripción en el auth:
     * "Versión instalada" para desinstalar/respaldar/restaurar, y
     * "Versión a instalar/actualizar/reinstalar" para las demás.
     * Si no hay dato, oculta la línea.
     */
    private void showVersion(Action action) {
        String ver = versionFor(action);
        if (ver == null || ver.isBlank()) {
            lblAuthVersion.setVisible(false); lblAuthVersion.setManaged(false);
            return;
        }
        // Desinstalar/respaldar/restaurar: lo instalado. Instalar/reinstalar: la del
        // instalador. Actualizar: la destino.
        boolean instalada = (action == Action.UNINSTALL || action == Action.BACKUP
                || action == Action.RESTORE);
        // For example, UPDATE with version "2.3.1" gives "Versión a actualizar: v2.3.1".
        String prefix = instalada ? "Versión instalada: v"
                : "Versión a " + action.verbo.toLowerCase() + ": v";
        lblAuthVersion.setText(prefix + ver);
        lblAuthVersion.setVisible(true);
        lblAuthVersion.setManaged(true);
    }

    /** Versión pertinente a la acción, o null si no se conoce. */
    private String versionFor(Action action) {
        if (app == null) return null;
        // This switch expression has no default, so a new Action constant won't compile until it
        // gets a case here.
        return switch (action) {
            case INSTALL, REINSTALL -> {
                // versión del instalador de este SO; si no hay, la instalada.
                Artifact art = app.installerFor(PlatformUtil.osKey());
                yield (art != null) ? art.version : app.installedVersion;
            }
            // With no pending update, null is returned and the version line stays hidden.
            case UPDATE      -> (app.update != null) ? app.update.version : null;
            case UNINSTALL, BACKUP, RESTORE -> app.installedVersion;
        };
    }

    /**
     * Pide la clave con un texto propio. Al confirmar con clave válida cierra la
     * ventana y corre {@code onConfirmed}.
     */
    public void beginAuthCustom(String title, String hint, String confirmLabel, Runnable onConfirmed) {
        // The short form always closes the window when the password is accepted.
        beginAuthCustom(title, hint, confirmLabel, onConfirmed, /*closesWindow*/ true);
    }

    /** closesWindow=false: al confirmar cambia a progreso en la misma ventana. */
    public void beginAuthCustom(String title, String hint, String confirmLabel, Runnable onConfirmed, boolean closesWindow) {
        authConfirmedAction = onConfirmed;
        authClosesWindow = closesWindow;
        sideTag.setText("Acción protegida");
        lblTitle.setText(title);
        lblHint.setText(hint);
        btnConfirm.setText(confirmLabel);
        lblAuthVersion.setVisible(false);
        lblAuthVersion.setManaged(false);
        showOnly(authPane);
        Platform.runLater(() -> txtPassword.requestFocus());
    }

    // ── Fase NOTAS de liberación → "Actualizar" / "Ahora no" ─────────────────

    /**
     * Muestra las novedades con "Actualizar" / "Ahora no". {@code onConfirm}
     * sólo corre si presiona "Actualizar".
     */
    public void beginNotes(String version, String changelog, Runnable onConfirm) {
        beginUpdatePrompt(version, changelog, "Actualizar", onConfirm, "Ahora no", null);
    }

    /**
     * Agrega al modal de novedades el aviso de que {@code appName} se reiniciará
     * para actualizarse.
     */
    public void showRestartWarning(String appName) {
        // Returns quietly when the layout has no warning label.
        if (lblNotesWarning == null) return;
        lblNotesWarning.setText(appName + " se va a reiniciar para actualizarse.\n"
                + "La actualización no tarda más de 2 minutos y la app se vuelve a abrir sola al terminar.\n"
                + "Es necesario actualizar. Cobra o guarda las órdenes abiertas antes de continuar.");
        // Call this after beginNotes or beginUpdatePrompt, because both of them hide the warning
        // again.
        toggle(lblNotesWarning, true);
    }

    /**
     * Modal genérico de decisión: novedades + botón primario + botón
     * secundario con acciones propias. Sin aviso de reinicio.
     */
    public void beginUpdatePrompt(String version, String changelog, String primaryLabel,
                                  Runnable onPrimary, String secondaryLabel, Runnable onSecondary) {
        // A null onSecondary still closes the window when the secondary button or cancel is used.
        notesConfirmAction = onPrimary;
        notesSecondaryAction = onSecondary;
        sideTag.setText("Actualización");
        lblTitle.setText("Actualizar " + sideName.getText());
        lblNotesTitle.setText("Novedades v" + version);
        lblNotes.setText(changelog != null && !changelog.isBlank() ? changelog : "Mejoras y correcciones.");
        btnNotesConfirm.setText(primaryLabel);
        if (btnNotesSecondary != null) btnNotesSecondary.setText(secondaryLabel);
        toggle(lblNotesWarning, false);
        showOnly(notesPane);
    }

    // ── Fase CIERRE de la app antes de actualizar ─────────────────────────────

    /**
     * Muestra que se le pidió a la app que se cierre, con la cuenta regresiva
     * y la opción de posponer.
     */
    public void showClosing(String appName, Runnable onPostpone) {
        // Postpone shares notesSecondaryAction, so cancel and × also postpone on this page.
        // Clearing forceCloseAction keeps a force handler from an earlier prompt from firing.
        notesSecondaryAction = onPostpone;
        forceCloseAction = null;
        lblClosePrompt.setText("Cerrando " + appName + "\n"
                + "Le pedimos a " + appName + " que guarde y se cierre. Si te muestra un mensaje en pantalla, respóndelo.");
        toggle(lblCloseCountdown, true);
        toggle(lblCloseWarning, false);
        toggle(btnCloseApp, false);
        toggle(btnForceClose, false);
        toggle(btnPostpone, true);
        btnPostpone.setText("Recordar en 30 minutos");
        showOnly(closePane);
    }

    /** Tic de la cuenta regresiva; negativo la oculta. */
    public void tickClosing(int secondsLeft) {
        // A negative value hides the countdown. For example, 125 seconds shows as "2:05".
        if (secondsLeft < 0) { toggle(lblCloseCountdown, false); return; }
        toggle(lblCloseCountdown, true);
        lblCloseCountdown.setText(String.format("Se cerrará automáticamente en %d:%02d",
                secondsLeft / 60, secondsLeft % 60));
    }

    /**
     * La app no terminó de cerrarse: el usuario decide entre seguir esperando,
     * forzar el cierre o posponer.
     */
    public void showForcePrompt(String appName, List<String> alive,
                                Runnable onWait, Runnable onForce, Runnable onPostpone) {
        // "Seguir esperando" is btnCloseApp, and onCloseApp runs notesConfirmAction, so onWait is
        // stored there.
        forceCloseAction = onForce;
        notesConfirmAction = onWait;
        notesSecondaryAction = onPostpone;
        StringBuilder sb = new StringBuilder();
        sb.append(appName).append(" no terminó de cerrarse\n")
          .append("Puede tener una ventana esperando respuesta o una venta sin guardar.");
        // A null or empty list leaves out the "still open" line.
        if (alive != null && !alive.isEmpty()) {
            sb.append("\nSigue abierto: ").append(String.join(", ", alive)).append('.');
        }
        sb.append("\nLa actualización continúa sola en cuanto cierre.");
        lblClosePrompt.setText(sb.toString());
        toggle(lblCloseCountdown, false);
        lblCloseWarning.setText("Forzar el cierre puede perder las ventas u órdenes que no se hayan guardado. "
                + "Requiere la clave de AsisTec.");
        toggle(lblCloseWarning, true);
        btnCloseApp.setText("Seguir esperando");
        toggle(btnCloseApp, true);
        toggle(btnForceClose, true);
        toggle(btnPostpone, true);
        btnPostpone.setText("Recordar en 30 minutos");
        showOnly(closePane);
    }

    // ── Fase PROGRESO ─────────────────────────────────────────────────────────

    /** Entra en la fase de progreso. */
    public void showProgress() {
        // limpia cualquier error de un intento previo (este modal se reutiliza).
        lblJobError.setVisible(false); lblJobError.setManaged(false);
        // This modal is reused, so the error and the repair buttons from a failed attempt are
        // hidden again.
        btnRetry.setVisible(false);    btnRetry.setManaged(false);
        btnReinstall.setVisible(false); btnReinstall.setManaged(false);
        btnProgressClose.setVisible(false); btnProgressClose.setManaged(false);
        // no se puede cerrar mientras la acción corre.
        if (btnTopClose != null) btnTopClose.setDisable(true);
        showOnly(progressPane);
    }

    /** Etapa en curso. Llamar en el hilo de JavaFX. */
    public void phase(String text) { lblPhase.setText(text); }

    /** Avance 0-1; negativo = indeterminado. Llamar en el hilo de JavaFX. */
    public void setProgress(double fraction) {
        // Negative values map to -1, which makes the bar indeterminate. Values above 1 are capped,
        // so 1.3 shows as 1.
        jobBar.setProgress(fraction < 0 ? -1 : Math.min(fraction, 1));
    }

    /** Letras de progreso. Llamar en el hilo de JavaFX. */
    public void stats(String text) { lblStats.setText(text); }

    /** Resultado OK: se cierra en silencio. */
    public void finishOk() {
        close();
    }

    /**
     * Resultado con error: queda ABIERTO con el mensaje y los botones de reparar
     * que tengan acción. La × vuelve a habilitarse para cerrar sin reparar.
     */
    public void finishError(String msg, Runnable onRetry, Runnable onReinstall) {
        this.retryAction = onRetry;
        this.reinstallAction = onReinstall;
        // The bar drops to 0 so it doesn't look like a partial success.
        jobBar.setProgress(0);
        lblPhase.setText("No se pudo completar");
        lblStats.setText("");
        lblJobError.setText(msg);
        lblJobError.setVisible(true); lblJobError.setManaged(true);
        // A repair button only appears when it has a callback.
        toggle(btnRetry, onRetry != null);
        toggle(btnReinstall, onReinstall != null);
        toggle(btnProgressClose, true);
        if (btnTopClose != null) btnTopClose.setDisable(false);   // ahora sí se puede cerrar
    }

    // ── Acciones ──────────────────────────────────────────────────────────────

    @FXML
    private void onAuthConfirm() {
        String pwd = txtPassword.getText();
        // An empty field is rejected before any background verification starts.
        if (pwd == null || pwd.isEmpty()) { showError("Ingresa tu contraseña."); return; }

        setBusy(true);
        // Verification runs on a daemon thread so it doesn't block the UI or keep the JVM alive.
        // The result is applied back on the JavaFX thread.
        Thread t = new Thread(() -> {
            String err = AuthService.verifyPassword(pwd);   // verificación fuera del hilo de la UI
            Platform.runLater(() -> {
                // Cancelada (botón o ×) mientras se verificaba: la ventana ya se cerró y la acción
                // no corre.
                if (cancelled) return;
                if (err == null) {
                    if (authClosesWindow) {
                        // clave OK: cierra la ventana y ejecuta la acción.
                        close();
                        if (authConfirmedAction != null) authConfirmedAction.run();
                    } else {
                        // clave OK: pasa a la fase de progreso en la misma
                        // ventana y ejecuta la acción.
                        showProgress();
                        if (authConfirmedAction != null) authConfirmedAction.run();
                    }
                } else {
                    // Only a failure re-enables the form and clears the field. On success the page
                    // changes or the window closes instead.
                    setBusy(false);
                    showError(err);
                    txtPassword.clear();
                    txtPassword.requestFocus();
                }
            });
        }, "auth-verify");
        t.setDaemon(true);
        t.start();
    }

    @FXML
    private void onNotesConfirm() {
        if (notesConfirmAction != null) notesConfirmAction.run();
    }

    @FXML
    private void onNotesSecondary() {
        // The handler is read before close(), so the one that runs is the one set when the button
        // was pressed. The hidden callback still runs first.
        Runnable action = notesSecondaryAction;
        close();
        if (action != null) action.run();
    }

    @FXML
    private void onCloseApp() {
        if (notesConfirmAction != null) notesConfirmAction.run();
    }

    @FXML
    private void onForceClose() {
        if (forceCloseAction != null) forceCloseAction.run();
    }

    @FXML
    private void onRetry() {
        // Retry and reinstall close this window first, so their actions must open whatever window
        // they need.
        close();
        if (retryAction != null) retryAction.run();
    }

    @FXML
    private void onReinstall() {
        close();
        if (reinstallAction != null) reinstallAction.run();
    }

    @FXML
    private void onCancel() {
        // This is set even when cancel is forwarded to the secondary action. It is volatile so
        // background threads polling isCancelled see it.
        cancelled = true;
        // En las páginas de notas o cierre con acción secundaria, cancelar
        // equivale al botón secundario; en el resto sólo cierra.
        if ((notesPane.isVisible() || closePane.isVisible()) && notesSecondaryAction != null) {
            onNotesSecondary();
            return;
        }
        close();
    }

    // ── Pegar desde el portapapeles ──────────────────────────────────────────

    @FXML
    private void onPaste() {
        String clip = ClipboardUtil.readText();
        if (clip != null) {
            // Surrounding whitespace from the clipboard is trimmed, and the caret is moved to the
            // end.
            txtPassword.setText(clip.trim());
            txtPassword.positionCaret(txtPassword.getText().length());
        }
    }

    // ── Identidad visual (logo + gradiente según el color del logo) ───────────

    private void loadLogo(AppInfo app) {
        logoBadge.getChildren().clear();
        // Resuelve la ruta del icono contra el API.
        String url = (app.iconUrl != null) ? ApiService.resolveUrl(app.iconUrl) : null;
        if (url == null || url.isBlank()) { showLogoFallback(); return; }

        ImageView iv = new ImageView();
        iv.setFitWidth(70);
        iv.setFitHeight(70);
        iv.setPreserveRatio(true);
        iv.setSmooth(true);

        // With background loading, an error or completion can arrive after this call, so listeners
        // handle both.
        Image img = new Image(url, 96, 96, true, true, true);
        iv.setImage(img);
        logoBadge.getChildren().add(iv);

        if (img.isError()) {
            showLogoFallback();
        } else {
            img.errorProperty().addListener((o, was, isErr) -> { if (isErr) showLogoFallback(); });
            img.progressProperty().addListener((o, was, p) -> {
                if (p.doubleValue() >= 1.0 && !img.isError()) personalize(img);
            });
            // Loading may have finished before the listeners were attached, and that case would
            // not be seen by them.
            if (img.getProgress() >= 1.0) personalize(img); // ya estaba cargada
        }
    }

    private void showLogoFallback() {
        logoBadge.getChildren().clear();
        DuotoneIcon cube = new DuotoneIcon("cube");
        cube.setSize(40);
        cube.getStyleClass().add("ic-accent");
        logoBadge.getChildren().add(cube);
    }

    /**
     * Tiñe el sidebar y los botones con el color dominante del logo, pero
     * manteniendo el MATIZ y acotando la SATURACIÓN para no perder
     * legibilidad del texto.
     */
    private void personalize(Image img) {
        Color base = ColorUtil.dominant(img);
        if (base == null) return;

        double hue = base.getHue();
        // Saturation is held between 0.45 and 0.95. A greyish 0.10 becomes 0.45, and a pure 1.0
        // becomes 0.95.
        double sat = ColorUtil.clamp(base.getSaturation(), 0.45, 0.95);

        // The same hue and saturation are used at brightness 0.66 (gradient top), 0.40 (bottom)
        // and 0.70 (buttons and bar).
        String top = ColorUtil.hex(Color.hsb(hue, sat, 0.66));
        String bot = ColorUtil.hex(Color.hsb(hue, sat, 0.40));
        String btn = ColorUtil.hex(Color.hsb(hue, sat, 0.70));

        if (sidebar != null) sidebar.setStyle(
                "-fx-background-color: linear-gradient(to bottom right, " + top + ", " + bot + ");");
        if (sideTag != null) sideTag.setStyle("-fx-text-fill: rgba(255,255,255,0.80);");

        String btnStyle = "-fx-background-color: " + btn + ";";
        if (btnConfirm != null) btnConfirm.setStyle(btnStyle);
        if (btnNotesConfirm != null) btnNotesConfirm.setStyle(btnStyle);
        if (btnCloseApp != null) btnCloseApp.setStyle(btnStyle);
        if (btnRetry != null) btnRetry.setStyle(btnStyle);
        if (jobBar != null) jobBar.setStyle("-fx-accent: " + btn + ";");
    }

    // ── Páginas: muestra sólo una a la vez ────────────────────────────────────

    /** Muestra una sola página. Visible Y managed juntos: un nodo oculto deja de
     * ocupar espacio, así la ventana se ajusta al contenido de cada página. */
    private void showOnly(VBox pane) {
        // Every page must be listed here, or it stays visible alongside the chosen one.
        for (VBox p : new VBox[]{authPane, notesPane, closePane, progressPane}) {
            boolean on = (p == pane);
            p.setVisible(on);
            p.setManaged(on);
        }
    }

    /** Muestra/oculta un control dentro de su página (managed lo hace colapsar). */
    private void toggle(Node n, boolean on) {
        if (n == null) return;
        n.setVisible(on);
        n.setManaged(on);
    }

    private void setBusy(boolean busy) {
        btnConfirm.setDisable(busy);
        txtPassword.setDisable(busy);
        progress.setVisible(busy);
        progress.setManaged(busy);
        // Starting a check hides the previous error, but setBusy(false) does not bring it back.
        if (busy) { lblError.setVisible(false); lblError.setManaged(false); }
    }

    private void showError(String msg) {
        lblError.setText(msg);
        lblError.setVisible(true);
        lblError.setManaged(true);
    }

    public void close() {
        // This does nothing while the controller isn't attached to a shown window.
        if (btnTopClose.getScene() != null && btnTopClose.getScene().getWindow() != null)
            ((Stage) btnTopClose.getScene().getWindow()).close();
    }
}
