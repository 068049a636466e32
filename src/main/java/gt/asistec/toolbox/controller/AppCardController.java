package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.model.Artifact;
import gt.asistec.toolbox.service.AppUpdateExecutor;
import gt.asistec.toolbox.service.AuthService;
import gt.asistec.toolbox.service.InstallerService;
import gt.asistec.toolbox.ui.DuotoneIcon;
import gt.asistec.toolbox.util.PlatformUtil;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Controller for a single app card in the catalog list.
 */
public class AppCardController {

    /** Qué acciones expone la card (el resto de su lógica NO cambia):
     *  FULL = instalar/actualizar/abrir + desinstalar · BACKUP = solo respaldo ·
     *  UTILITY = reinstalar/reinicializar (overlay). */
    public enum CardMode { FULL, BACKUP, UTILITY }
    /**
     * Defaults to FULL until setApp passes a mode.
     */
    private CardMode mode = CardMode.FULL;

    @FXML private StackPane iconBox;
    @FXML private Label     lblAppName;
    @FXML private Label     lblDescription;
    @FXML private Label     lblVersion;
    @FXML private Label     lblStatus;
    @FXML private Button    btnAction;
    @FXML private ProgressBar progressBar;
    /** Barra de acciones de la nube (Respaldo) — solo aplica a apps. */
    @FXML private VBox   backupBar;
    @FXML private Button btnBackup, btnRestore;
    @FXML private Button btnUninstall;
    @FXML private Button btnReinstallUtil;
    @FXML private Button btnCleanReinstallUtil;

    private AppInfo app;

    /** Pool de hilos daemon para las tareas de la card (desinstalar). */
    private static final java.util.concurrent.ExecutorService CARD_POOL =
            java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "card-worker");
                t.setDaemon(true);
                return t;
            });

    /** Bind (FULL mode) or refresh the card with the given app entry. */
    public void setApp(AppInfo app) { setApp(app, CardMode.FULL); }

    public void setApp(AppInfo app, CardMode mode) {
        this.app  = app;
        this.mode = mode;
        render();
    }

    private void render() {
        lblAppName.setText(app.name);
        lblDescription.setText(app.description != null ? app.description : "");
        renderIcon();
        // Every render first hides the optional controls. A card that is rendered again, for the
        // same or another app, keeps no controls from the previous state. setManaged(false) also
        // frees their layout space.
        progressBar.setVisible(false);
        progressBar.setManaged(false);
        btnReinstallUtil.setVisible(false);
        btnReinstallUtil.setManaged(false);
        btnCleanReinstallUtil.setVisible(false);
        btnCleanReinstallUtil.setManaged(false);

        // Barra de Respaldo: solo apps ya instaladas, con sesión y que no sean la propia app.
        boolean canBackup = app.isInstalled() && AuthService.isLoggedIn()
                && !"asistec-toolbox".equals(app.id);
        // Barra de Respaldo de la nube — solo en la sección BACKUP.
        boolean showBackup = canBackup && mode == CardMode.BACKUP;
        // The backup bar appears only in BACKUP mode, for an installed app other than
        // asistec-toolbox, and only while a user is logged in.
        backupBar.setVisible(showBackup);
        backupBar.setManaged(showBackup);

        if (app.isInstalled()) {
            lblVersion.setText("v" + app.installedVersion);
            if (app.hasUpdate()) {
                var svc = gt.asistec.toolbox.service.UpdateService.get();
                // With no UpdateService the status falls back to "Descargando actualización…".
                boolean ready = svc != null && svc.isUpdateReady(app.id);
                setButton("Actualizar  →  v" + app.update.version, "btn-update", this::openUpdateWindow);
                setStatus(ready ? "Actualización lista" : "Descargando actualización…", "badge-update");
            } else {
                setButton("Abrir", "btn-open", this::onOpen);
                setStatus(app.selfUpdates ? "Se actualiza solo" : "Instalado", "badge-installed");
            }
        } else {
            // Not installed — offer install if server has an installer
            Artifact inst = app.installerFor(PlatformUtil.osKey());
            if (inst != null) {
                lblVersion.setText("v" + inst.version);
                setButton("Instalar", "btn-install",
                        () -> requireAuth(AppActionController.Action.INSTALL, this::startInstallJob));
                setStatus("", null);
            } else {
                lblVersion.setText("");
                setButton("No disponible", "btn-open", () -> {});
                // Comes after setButton because setButton always re-enables the button.
                btnAction.setDisable(true);
                setStatus("Sin versión para tu sistema", null);
            }
        }

        // Desinstalar: visible si está instalado y no es la propia app. En la sección
        // RECURSOS no se desinstala (es una utilidad) — solo se reinicializa/reinstala.
        boolean canUninstall = app.isInstalled()
                && !"asistec-toolbox".equals(app.id)
                && mode != CardMode.UTILITY;
        btnUninstall.setVisible(canUninstall);
        btnUninstall.setManaged(canUninstall);
        // startUninstallJob disables this button. Every render re-enables it, so a failed
        // uninstall leaves it usable again.
        btnUninstall.setDisable(false);

        // Sección RESPALDO: la card solo sirve para respaldar/restaurar — se oculta
        // cualquier acción de instalar/actualizar/abrir.
        if (mode == CardMode.BACKUP) {
            // These mode overrides run after the install/update/open branch, so they win over
            // whatever that branch made visible.
            btnAction.setVisible(false);
            btnAction.setManaged(false);
            btnUninstall.setVisible(false);
            btnUninstall.setManaged(false);
        }

        // Sección RECURSOS: utilidades — solo reinicializar, no desinstalar.
        if (mode == CardMode.UTILITY && app.isInstalled()) {
            String os = PlatformUtil.osKey();
            btnReinstallUtil.setVisible(true);
            btnReinstallUtil.setManaged(true);
            btnCleanReinstallUtil.setVisible(true);
            btnCleanReinstallUtil.setManaged(true);
            if (app.hasComponentUpdate(os)) {
                Artifact inst = app.installerFor(os);
                // Install, update and open buttons share one node. setButton replaces the text,
                // style, icon and handler each time it is called.
                setButton("Actualizar  →  v" + inst.version, "btn-update", this::startUtilityUpdate);
                setStatus("Actualización disponible", "badge-update");
            } else {
                // Sin actualización: solo quedan reinstalar / reinstalación limpia.
                btnAction.setVisible(false);
                // In UTILITY mode with no component update, only the reinstall and clean reinstall
                // buttons are left.
                btnAction.setManaged(false);
                setStatus("Instalado", "badge-installed");
            }
        }
    }

    // ── Flujos con ventana propia (AppActionController) ──

    /** Flujo de instalación en la nueva ventana (progreso → éxito/error). */
    private void startInstallJob(AppActionController win) {
        btnAction.setDisable(true);
        win.showProgress();
        win.phase("Preparando instalación…");
        win.setProgress(-1);
        win.stats("Consultando el servidor…");
        startThread("install-job", () -> {
            // Stays null if createTempDirectory fails, and the finally block then skips cleanup.
            java.nio.file.Path tempDir = null;
            try {
                // 0) Resolver dependencias.
                new gt.asistec.toolbox.service.DependencyResolver().ensure(app, true,
                        msg -> Platform.runLater(() -> { win.phase(msg); win.setProgress(-1); win.stats(""); }));

                // 1) Comprobar versión fresca y descargar el instalador (reintentos en la capa de descarga).
                tempDir = java.nio.file.Files.createTempDirectory("corvana-dl-");
                java.nio.file.Path archive = tempDir.resolve(app.id + ".7z");
                var art = AppUpdateExecutor.pickFresh(app,
                        f -> f.installerFor(PlatformUtil.osKey()), "Sin versión para tu sistema (" + PlatformUtil.osKey() + ").");
                var downloaded = AppUpdateExecutor.downloadWithRetry(app, archive,
                        "Descargando " + app.name + "…", art,
                        f -> f.installerFor(PlatformUtil.osKey()), "Sin versión para tu sistema (" + PlatformUtil.osKey() + ").",
                        win.asProgressSink());

                // 2) Instalar (extracción reportada en porcentaje).
                Platform.runLater(() -> { win.phase("Instalando " + app.name + "…"); win.setProgress(0); win.stats("Preparando archivos…"); });
                AppManifest manifest = InstallerService.install(
                        downloaded, app.id, app.folderName(), app.isShared(),
                        p -> Platform.runLater(() -> { win.setProgress(p); win.stats(Math.round(p * 100) + "%"); }));
                // The new version is stored before render() runs on the FX thread, so the card
                // shows the installed state and the version from the manifest.
                app.installedVersion = manifest.version;

                Platform.runLater(() -> {
                    btnAction.setDisable(false);
                    win.finishOk();
                    render();
                    notifyInstalled(app.name, manifest.version, false);
                    gt.asistec.toolbox.service.InventoryService.reportAsync();
                });
            } catch (Exception e) {
                // render() after a failure puts the button back into a state that matches the
                // app's current data.
                Platform.runLater(() -> {
                    btnAction.setDisable(false);
                    render();
                    finishJobError(win, e, "Error al instalar: ", null, null);
                });
            } finally {
                // The downloaded archive is removed whether the install succeeded or failed.
                if (tempDir != null) InstallerService.cleanup(tempDir);
            }
        });
    }

    /** Abre la ventana con las novedades antes de confirmar la actualización. */
    private void openUpdateWindow() {
        AppActionController win = openWindow();
        if (win == null) return;
        // With no update data the window gets an empty version and a null changelog.
        String version   = app.update != null ? app.update.version   : "";
        String changelog = app.update != null ? app.update.changelog : null;
        win.beginNotes(version, changelog, () -> startUpdateJob(win));
        warnIfRunning(win); // si la app está abierta, avisa que debe cerrarse
    }

    /**
     * Si la app está abierta, muestra la advertencia en la propia ventana.
     */
    private void warnIfRunning(AppActionController win) {
        // Checked off the FX thread after the notes are shown. Any error counts as not running, so
        // no warning is shown.
        startThread("check-running", () -> {
            boolean running;
            try {
                running = gt.asistec.toolbox.service.AppProcessService
                        .isRunning(InstallerService.installedDir(app.id));
            } catch (Exception e) { running = false; }
            if (running) {
                Platform.runLater(() -> win.showRestartWarning(app.name));
            }
        });
    }

    /** Consigue el archivo de la actualización (caché o descarga) y pasa a aplicarlo. */
    private void startUpdateJob(AppActionController win) {
        btnAction.setDisable(true);
        java.nio.file.Path installDir;
        // A missing installation ends the job at once. The install and update buttons are
        // re-enabled, and reinstall is offered as a retry.
        try { installDir = InstallerService.installedDir(app.id); }
        catch (Exception e) {
            btnAction.setDisable(false);
            win.finishError("No se encontró la instalación: " + e.getMessage(), updateRetry(), reinstallRetry());
            return;
        }
        // El cierre del proceso (bloqueos de archivos) se maneja una sola vez en
        // applyUpdate, justo antes de cambiar la carpeta.
        win.showProgress();
        win.phase("Preparando actualización…");
        win.setProgress(-1);
        win.stats("Consultando el servidor…");
        startThread("update-job", () -> {
            try {
                // 1) Comprobar que venga una versión fresca.
                var art = AppUpdateExecutor.pickFresh(app, f -> f.update, "No hay actualización disponible.");
                // 2) ¿Ya está en caché EXACTAMENTE esa versión (validada por sha)? → se usa directo.
                java.nio.file.Path file = AppUpdateExecutor.cachedIfMatches(app.id, art.sha256);
                // A cached file is used only when its sha256 matches the fresh artifact. A null
                // result means no exact match, so the file is downloaded into a new temp
                // directory.
                if (file == null) {
                    java.nio.file.Path tmpDir = java.nio.file.Files.createTempDirectory("corvana-upd-");
                    java.nio.file.Path dest = tmpDir.resolve(app.id + "-update.7z");
                    file = AppUpdateExecutor.downloadWithRetry(app, dest, "Descargando actualización…", art,
                            f -> f.update, "No hay actualización disponible.", win.asProgressSink());
                }
                // file is reassigned above, so the lambda needs this effectively final copy.
                java.nio.file.Path applyFile = file;
                Platform.runLater(() -> proceedUpdate(win, installDir, applyFile));
            } catch (Exception e) {
                Platform.runLater(() -> {
                    btnAction.setDisable(false);
                    finishJobError(win, e, "Error al actualizar: ", updateRetry(), reinstallRetry());
                });
            }
        });
    }

    /** Pasa directo a aplicar; el cierre coordinado ocurre dentro de {@link #applyUpdate}
     *  mediante {@link #closeUi}. */
    private void proceedUpdate(AppActionController win, java.nio.file.Path installDir, java.nio.file.Path file) {
        applyUpdate(win, installDir, file);
    }

    private void applyUpdate(AppActionController win, java.nio.file.Path installDir, java.nio.file.Path file) {
        // Cancelling while the update file was being fetched stops here, before the progress view
        // or the apply thread starts. The action button that startUpdateJob disabled is enabled
        // again.
        if (win.isCancelled()) { btnAction.setDisable(false); return; } // canceló durante el cierre coordinado
        // Cerrar y aplicar la actualización viven en AppUpdateExecutor.apply.
        // La ventana de acción cuenta el cierre y muestra la decisión si la app
        // avisa que tiene datos sin cerrar (se cierra a la fuerza con confirmación).
        win.showProgress();
        startThread("apply-update", () -> {
            // The target version is read before apply, so the success or failure is recorded
            // against the version that was attempted.
            String targetVersion = app.update != null ? app.update.version : null;
            try {
                // closeUi(win) lets the close step ask the user through this window. Its askForce
                // blocks this worker thread, not the FX thread.
                var r = AppUpdateExecutor.apply(app, installDir, file, closeUi(win), win.asProgressSink());
                gt.asistec.toolbox.service.UpdateAttempts.recordSuccess(app.id, targetVersion);
                Platform.runLater(() -> {
                    btnAction.setDisable(false);
                    win.finishOk();
                    render();
                    notifyInstalled(app.name, r.manifest().version, true);
                    gt.asistec.toolbox.service.InventoryService.reportAsync();
                });
            } catch (InstallerService.UpdateAbortedException aborted) {
                // No se aplicó nada (cierre pospuesto o no logrado). No es un
                // fallo: no se registra intento.
                Platform.runLater(() -> {
                    btnAction.setDisable(false);
                    render();
                    // A postponed close applied nothing and is not recorded as an attempt. The
                    // window just closes, as if it had been cancelled earlier.
                    if (aborted.pospuesto()) {
                        win.close(); // el usuario pospuso: mismo comportamiento que cancelar antes
                    } else {
                        win.finishError(gt.asistec.toolbox.service.AppCloseService
                                .porQueNoSePudo(aborted.outcome, app.name), updateRetry(), null);
                    }
                });
            } catch (Exception e) {
                // Fallo real: cuenta contra la app.
                gt.asistec.toolbox.service.UpdateAttempts.recordFailure(app.id, targetVersion);
                Platform.runLater(() -> {
                    btnAction.setDisable(false);
                    render();
                    finishJobError(win, e, "Error al actualizar: ", updateRetry(), null);
                });
            }
        });
    }

    /** Puente de UI del cierre coordinado hacia la ventana de acción. */
    private gt.asistec.toolbox.service.AppCloseService.CloseUi closeUi(AppActionController win) {
        return new gt.asistec.toolbox.service.AppCloseService.CloseUi() {
            @Override public void closing(String appName) {
                // La ventana de acción ya muestra progreso; aquí no se abre otra.
                Platform.runLater(() -> win.showClosing(appName, null));
            }
            @Override public void countdown(int segundos) {
                Platform.runLater(() -> win.tickClosing(segundos));
            }
            @Override public boolean cancelled() { return win.isCancelled(); }
            @Override public gt.asistec.toolbox.service.AppCloseService.ForceDecision
                    askForce(java.util.List<String> alive) {
                // The queue holds one answer. offer() never blocks the FX callbacks, and it drops
                // any second answer while the first is still waiting.
                java.util.concurrent.ArrayBlockingQueue<gt.asistec.toolbox.service.AppCloseService.ForceDecision>
                        respuesta = new java.util.concurrent.ArrayBlockingQueue<>(1);
                Platform.runLater(() -> win.showForcePrompt(app.name, alive,
                        () -> respuesta.offer(gt.asistec.toolbox.service.AppCloseService.ForceDecision.WAIT_MORE),
                        // Forzar exige la CLAVE ADMIN (acción destructiva, pierde datos):
                        // se reutiliza el diálogo de autorización con texto propio.
                        () -> win.beginAuthCustom(
                                "Forzar el cierre de " + app.name,
                                "Vas a cerrar " + app.name + " a la fuerza. Todo lo que no esté "
                                + "guardado (órdenes o mesas sin cobrar) se perderá. "
                                + "Ingresa la clave de Corvana para confirmar.",
                                "Forzar el cierre",
                                () -> respuesta.offer(
                                        gt.asistec.toolbox.service.AppCloseService.ForceDecision.FORCE),
                                false),
                        () -> respuesta.offer(gt.asistec.toolbox.service.AppCloseService.ForceDecision.POSTPONE)));
                // Polls in 300 ms steps instead of blocking on take(), so a cancelled window is
                // noticed while no button has been pressed. This blocks the calling thread until
                // there is an answer. It must never run on the FX thread, because the answers
                // arrive through callbacks that run there.
                try {
                    do {
                        gt.asistec.toolbox.service.AppCloseService.ForceDecision d =
                                respuesta.poll(300, java.util.concurrent.TimeUnit.MILLISECONDS);
                        if (d != null) {
                            // Si canceló la ventana mientras se preguntaba, se pospone.
                            return win.isCancelled() ? gt.asistec.toolbox.service.AppCloseService
                                    .ForceDecision.POSTPONE : d;
                        }
                        // Loops only while the window stays open. A cancel ends the wait with
                        // POSTPONE below.
                    } while (!win.isCancelled());
                    return gt.asistec.toolbox.service.AppCloseService.ForceDecision.POSTPONE;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller. An interruption counts as
                    // POSTPONE, so nothing is forced.
                    Thread.currentThread().interrupt();
                    return gt.asistec.toolbox.service.AppCloseService.ForceDecision.POSTPONE;
                }
            }
        };
    }

    /** Reintento de actualización usado por el botón "Reintentar". */
    private Runnable updateRetry() { return () -> requireAuth(AppActionController.Action.UPDATE, this::startUpdateJob); }

    /** Reinstalación ofrecida como alternativa tras un error. */
    private Runnable reinstallRetry() {
        return () -> requireAuth(AppActionController.Action.INSTALL, this::startInstallJob);
    }

    /**
     * Starts a new daemon thread for each job, named after the job so it can be told apart in
     * thread dumps.
     */
    private static void startThread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void onOpen() {
        setStatus("Abriendo…", null);
        startThread("open-app", () -> {
            try {
                // 0) Resolver dependencias antes de abrir.
                new gt.asistec.toolbox.service.DependencyResolver().ensure(app, false,
                        msg -> Platform.runLater(() -> setStatus(msg, null)));

                AppManifest manifest = InstallerService.loadManifest(app.id);
                InstallerService.launch(app.id, manifest);
                Platform.runLater(() -> setStatus("Instalado", "badge-installed"));
            } catch (Exception e) {
                Platform.runLater(() -> setStatus("Error al abrir: " + e.getMessage(), null));
            }
        });
    }

    // ── Desinstalación ────────────────────────────────────────

    @FXML
    private void onUninstallClicked() {
        requireAuth(AppActionController.Action.UNINSTALL, this::startUninstallJob);
    }

    private void startUninstallJob(AppActionController win) {
        btnAction.setDisable(true);
        btnUninstall.setDisable(true);
        win.phase("Desinstalando " + app.name + "…");
        win.setProgress(-1);
        win.stats("");
        CARD_POOL.submit(() -> {
            try {
                InstallerService.uninstall(app.id);
                // Cleared before render() runs on the FX thread, so the card no longer shows an
                // installed version.
                app.installedVersion = null;
                Platform.runLater(() -> {
                    win.finishOk();
                    render(); // vuelve a "Instalar"
                    notifyUninstalled(app.name);
                    // Reportar la desinstalación al servidor — best-effort, sin bloquear.
                    gt.asistec.toolbox.service.InventoryService.reportAsync();
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    // render() re-enables the uninstall button, and btnAction is re-enabled here.
                    btnAction.setDisable(false);
                    render();
                    win.finishError("Error al desinstalar: " + e.getMessage(), null, null);
                });
            }
        });
    }

    /** Notificación nativa de desinstalación completa. */
    private void notifyUninstalled(String name) {
        var svc = gt.asistec.toolbox.service.UpdateService.get();
        if (svc != null) {
            svc.notifyTray("Desinstalación completa",
                    name + " se quitó del equipo. Puedes reinstalarlo cuando quieras.",
                    java.awt.TrayIcon.MessageType.INFO);
        }
    }

    // ── Acciones con ventana propia + autorización admin ──

    /** Abre una AppActionController pre-cargada con la app, o null si no se abrió. */
    private AppActionController openWindow() {
        AppActionController ctrl = AppActionController.openWindow();
        if (ctrl != null) ctrl.setApp(app);
        return ctrl;
    }

    /** Abre la ventana y pide autorización admin antes de ejecutar la acción. */
    private void requireAuth(AppActionController.Action action, java.util.function.Consumer<AppActionController> onOk) {
        // If the window could not be opened, the action is silently skipped.
        AppActionController win = openWindow();
        if (win == null) return;
        // The job runs only after authorization succeeds, and it receives the same window to
        // report into.
        win.beginAuth(action, () -> onOk.accept(win));
    }

    /** Cierra la ventana con error; si la sesión expiró, cierra sesión y pide volver a iniciarla. */
    private void finishJobError(AppActionController win, Throwable e, String prefix,
                                Runnable onRetry, Runnable onReinstall) {
        Throwable t = e;
        // Walks the whole cause chain, so a SessionExpiredException wrapped at any depth is still
        // recognised.
        while (t != null && !(t instanceof gt.asistec.toolbox.service.AppRegistryService.SessionExpiredException)) {
            t = t.getCause();
        }
        // On an expired session the retry and reinstall actions are dropped, because repeating the
        // job would fail the same way until the user signs in again.
        if (t != null) {
            // A failing logout is ignored, so the session message is still shown.
            try { AuthService.logout(); } catch (Exception ignored) { /* ya expirada */ }
            win.finishError("Tu sesión expiró. Cerrá esta ventana y volvé a iniciar sesión para continuar.",
                    null, null);
        } else {
            win.finishError(prefix + e.getMessage(), onRetry, onReinstall);
        }
    }

    // ── Respaldo / Restaurar ────────────────────────────────────────

    @FXML private void onBackup()  { requireAuth(AppActionController.Action.BACKUP, this::startBackupJob); }

    @FXML private void onRestore() { requireAuth(AppActionController.Action.RESTORE, this::startRestoreJob); }

    private void startBackupJob(AppActionController win) {
        win.showProgress();
        win.phase("Respaldando " + app.name + "…");
        win.setProgress(-1);
        win.stats("Preparando y subiendo la copia…");
        startThread("backup-job", () -> {
            try {
                gt.asistec.toolbox.service.BackupService.backup(app.id);
                Platform.runLater(() -> win.finishOk());
            } catch (Exception e) {
                Platform.runLater(() -> finishJobError(win, e, "Error al respaldar: ", null, null));
            }
        });
    }

    private void startRestoreJob(AppActionController win) {
        win.showProgress();
        win.phase("Restaurando " + app.name + "…");
        win.setProgress(-1);
        win.stats("Descargando la copia…");
        startThread("restore-job", () -> {
            try {
                gt.asistec.toolbox.service.BackupService.restore(app.id);
                Platform.runLater(() -> win.finishOk());
            } catch (Exception e) {
                Platform.runLater(() -> finishJobError(win, e, "Error al restaurar: ", null, null));
            }
        });
    }

    // ── Actualizar bin completo (sección Recursos) ───────────────────

    /** Actualiza el artefacto completo con overlay en la ventana de acción. */
    private void startUtilityUpdate() {
        requireAuth(AppActionController.Action.UPDATE, win -> {
            String os = PlatformUtil.osKey();
            // Módulo compartido = "libs" (sin platform); App Utils = platform bin-<os>.
            java.util.function.Function<AppInfo, Artifact> pick = app.isLibs() ? f -> f.update : f -> f.installerFor(os);
            String none = app.isLibs() ? "No hay actualización disponible." : "Sin versión para tu sistema (" + os + ").";
            runUtilityOverlay(win, pick, none, "Actualizando");
        });
    }

    /** Reinstala aplicando el instalador como overlay. */
    @FXML private void onReinstallUtilClicked() {
        requireAuth(AppActionController.Action.REINSTALL, this::startUtilityReinstall);
    }

    private void startUtilityReinstall(AppActionController win) {
        String os = PlatformUtil.osKey();
        java.util.function.Function<AppInfo, Artifact> pick = f -> f.installerFor(os);
        String none = "Sin versión para tu sistema (" + os + ").";
        runUtilityOverlay(win, pick, none, "Reinstalando");
    }

    /** Reinstalación limpia de App Utils: descarga el instalador (con reintentos en la
     *  capa de descarga) y lo instala en modo limpio. */
    @FXML private void onCleanReinstallUtilClicked() {
        requireAuth(AppActionController.Action.REINSTALL, this::startUtilityCleanReinstall);
    }

    private void startUtilityCleanReinstall(AppActionController win) {
        String os = PlatformUtil.osKey();
        // App Utils = sistema completo: platform bin-<os> de la última versión.
        java.util.function.Function<AppInfo, Artifact> pick = f -> f.installerFor(os);
        String none = "Sin versión para tu sistema (" + os + ").";
        win.showProgress();
        win.phase("Reinstalación limpia de " + app.name + "…");
        win.setProgress(-1);
        win.stats("");
        startThread("util-clean", () -> {
            java.nio.file.Path tmpDir = null;
            try {
                // 1) Versión fresca + descarga con reintentos (capa de descarga).
                var art = AppUpdateExecutor.pickFresh(app, pick, none);
                tmpDir = java.nio.file.Files.createTempDirectory("corvana-util-");
                java.nio.file.Path dest = tmpDir.resolve(app.id + "-util.7z");
                var file = AppUpdateExecutor.downloadWithRetry(app, dest, "Descargando " + app.name + "…",
                        art, pick, none, win.asProgressSink());

                // 2) Extracción LIMPIA.
                app.installedVersion = InstallerService.install(file, app.id, app.folderName(), app.isShared(), true,
                        p -> Platform.runLater(() -> { win.setProgress(p); win.stats(Math.round(p * 100) + "%"); })).version;

                Platform.runLater(() -> { win.finishOk(); render();
                    gt.asistec.toolbox.service.InventoryService.reportAsync(); });
            } catch (Exception e) {
                Platform.runLater(() -> finishJobError(win, e, "Error: ", null, null));
            } finally {
                // The temp directory is removed whether the clean reinstall succeeded or failed.
                if (tmpDir != null) InstallerService.cleanup(tmpDir);
            }
        });
    }

    /** Descarga el bin completo y lo aplica como overlay, con progreso en la ventana. */
    private void runUtilityOverlay(AppActionController win,
                                   java.util.function.Function<AppInfo, Artifact> pick,
                                   String none, String phaseVerb) {
        win.showProgress();
        win.phase(phaseVerb + " " + app.name + "…");
        win.setProgress(-1);
        win.stats("");
        startThread("util-overlay", () -> {
            java.nio.file.Path tmpDir = null;
            try {
                var art = AppUpdateExecutor.pickFresh(app, pick, none);
                tmpDir = java.nio.file.Files.createTempDirectory("corvana-util-");
                java.nio.file.Path dest = tmpDir.resolve(app.id + "-util.7z");
                var file = AppUpdateExecutor.downloadWithRetry(app, dest, "Descargando " + app.name + "…",
                        art, pick, none, win.asProgressSink());
                // Se aplica sobre la instalación existente.
                app.installedVersion = InstallerService.applyUpdate(file, app.id, app.folderName(), app.isShared(), true,
                        p -> Platform.runLater(() -> { win.setProgress(p); win.stats(Math.round(p * 100) + "%"); })).version;
                Platform.runLater(() -> { win.finishOk(); render();
                    gt.asistec.toolbox.service.InventoryService.reportAsync(); });
            } catch (Exception e) {
                Platform.runLater(() -> finishJobError(win, e, "Error: ", null, null));
            } finally {
                // Same cleanup as the clean reinstall: removed in both cases.
                if (tmpDir != null) InstallerService.cleanup(tmpDir);
            }
        });
    }

    /** Pone texto, clase de estado, icono duotono y acción en el botón de acción. */
    private void setButton(String text, String styleClass, Runnable action) {
        btnAction.setText(text);
        btnAction.setDisable(false);
        // Un render anterior (BACKUP, o UTILITY sin actualización) pudo ocultarlo.
        btnAction.setVisible(true);
        btnAction.setManaged(true);
        // Removes all three action classes before adding one, so the button never carries two
        // competing styles.
        java.util.List.of("btn-install", "btn-update", "btn-open")
                .forEach(btnAction.getStyleClass()::remove);
        btnAction.getStyleClass().add(styleClass);
        btnAction.setGraphic(actionIcon(styleClass));
        btnAction.setGraphicTextGap(6);
        btnAction.setOnAction(e -> action.run());
    }

    private void setStatus(String text, String styleClass) {
        lblStatus.setText(text);
        // Same rule for the status chip: at most one badge class at a time. A null styleClass
        // leaves none.
        lblStatus.getStyleClass().removeAll("badge-installed", "badge-update");
        if (styleClass != null) lblStatus.getStyleClass().add(styleClass);
        // statusIcon returns null for other classes, which removes any earlier icon.
        lblStatus.setGraphic(statusIcon(styleClass));
        lblStatus.setGraphicTextGap(5);
    }

    /** Icono duotono del botón de acción, según su tipo (blanco sobre el azul). */
    private static DuotoneIcon actionIcon(String styleClass) {
        String name = switch (styleClass) {
            case "btn-update" -> "arrows-rotate";
            case "btn-open"   -> "up-right-from-square";
            // Any class other than update or open gets the download icon.
            default           -> "download";            // btn-install
        };
        DuotoneIcon d = new DuotoneIcon(name);
        d.setSize(14);
        d.getStyleClass().add("ic-onblue");
        return d;
    }

    /** Icono duotono del chip de estado, según su clase. */
    private static DuotoneIcon statusIcon(String styleClass) {
        if ("badge-installed".equals(styleClass)) {
            DuotoneIcon d = new DuotoneIcon("circle-check");
            d.setSize(13);
            d.getStyleClass().add("ic-success");
            return d;
        }
        if ("badge-update".equals(styleClass)) {
            DuotoneIcon d = new DuotoneIcon("circle-up");
            d.setSize(13);
            d.getStyleClass().add("ic-update");
            return d;
        }
        return null;
    }

    // Notificaciones de instalación (variantes alegres, elegidas al azar).
    private static final String[] MSG_UPDATED = {
        "%s ahora va en la v%s. ¡Recién actualizado!",
        "%s se puso al día: v%s lista para usar.",
        "%s saltó a la v%s. ¡A disfrutarlo!"
    };
    private static final String[] MSG_INSTALLED = {
        "%s v%s quedó instalado y a la orden.",
        "%s v%s listo. ¡Que lo disfrutes!",
        "%s v%s instalado sin contratiempos."
    };

    private void notifyInstalled(String name, String version, boolean isUpdate) {
        var svc = gt.asistec.toolbox.service.UpdateService.get();
        // Without UpdateService no notification is shown. Install and update still count as done.
        if (svc == null) return;
        String[] pool = isUpdate ? MSG_UPDATED : MSG_INSTALLED;
        // Math.random() is in [0, 1), so with 3 messages the index is 0 to 2 and never out of
        // range.
        String msg = String.format(pool[(int) (Math.random() * pool.length)], name, version);
        String title = isUpdate ? "Actualización completa" : "Instalación completa";
        svc.notifyTray(title, msg, java.awt.TrayIcon.MessageType.INFO);
    }

    // ── Icono desde iconUrl (asíncrono) o placeholder ──

    private void renderIcon() {
        // Guards against a card whose FXML has no icon box.
        if (iconBox == null) return;
        iconBox.getChildren().clear();
        String url = app.iconUrl != null ? gt.asistec.toolbox.service.ApiService.resolveUrl(app.iconUrl) : null;
        // A missing or blank URL shows the placeholder right away, without a fetch.
        if (url == null || url.isBlank()) { showIconPlaceholder(); return; }

        ImageView iv = new ImageView();
        iv.setFitWidth(34);
        iv.setFitHeight(34);
        iv.setPreserveRatio(true);
        iv.setSmooth(true);
        iconBox.getChildren().add(iv);

        java.util.concurrent.CompletableFuture
                .supplyAsync(() -> gt.asistec.toolbox.service.DownloadService.fetchBytes(url, 2 * 1024 * 1024))
                .thenAccept(bytes -> Platform.runLater(() -> {
                    // Si la card se reusó para otra app mientras se bajaba, descarta.
                    if (iv.getParent() != iconBox) return;
                    if (bytes == null || bytes.length == 0) { showIconPlaceholder(); return; }
                    // Decoded at no more than 64x64 with the aspect ratio kept, then shown at 34
                    // px. A large source image is not held at full size.
                    Image img = new Image(new java.io.ByteArrayInputStream(bytes), 64, 64, true, true);
                    // Bytes that cannot be decoded fall back to the placeholder, the same as an
                    // empty download.
                    if (img.isError()) { showIconPlaceholder(); return; }
                    iv.setImage(img);
                }));
    }

    private void showIconPlaceholder() {
        // Clears any ImageView first, so only the placeholder is left.
        iconBox.getChildren().clear();
        // Placeholder con duotono local.
        DuotoneIcon cube = new DuotoneIcon("cube");
        cube.setSize(26);
        cube.getStyleClass().add("ic-neutral");
        iconBox.getChildren().add(cube);
    }
}
