package gt.asistec.toolbox;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.service.BackupScheduler;
import gt.asistec.toolbox.service.InventoryService;
import gt.asistec.toolbox.service.SelfInstallService;
import gt.asistec.toolbox.service.SelfUpdateService;
import gt.asistec.toolbox.service.StartupService;
import gt.asistec.toolbox.service.TrayService;
import gt.asistec.toolbox.service.UpdateService;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.OverlayTx;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.SingleInstance;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Aplicación JavaFX del ToolBox.
 */
public class MainApp extends Application {

    /**
     * These are created only in tray mode. They stay null in installer mode and on the early-exit
     * paths, which is why stop() checks them.
     */
    private TrayService trayService;
    private UpdateService updateService;
    private BackupScheduler backupScheduler;

    @Override
    public void init() throws Exception {
        // Bitácora de arranque.
        System.out.println("=== AsisTec ToolBox v" + AppConfig.TOOLBOX_VERSION
                + " | entorno=" + PlatformUtil.ENVIRONMENT
                + " | datos=" + PlatformUtil.getAppDataDir()
                + " | apps=" + PlatformUtil.getAppsBaseDir() + " ===");
        // This must run before serverUrl() below and before any save(), because save() has no file
        // to write until load() sets the config path.
        AppConfig.load();
        LocalDatabase.initialize();
        System.out.println("Servidor configurado: " + AppConfig.serverUrl());
    }

    /** Redirige System.out/err al archivo de log. */
    static void redirectLogToFile() {
        // Failures are swallowed and leave System.out and System.err untouched. Launcher detects
        // this by comparing System.err with its saved stream.
        try {
            Files.createDirectories(PlatformUtil.getAppDataDir());
            // Append mode keeps earlier runs. Autoflush makes each println reach the file even if
            // the process dies right after.
            PrintStream ps = new PrintStream(new FileOutputStream(
                    PlatformUtil.getAppDataDir().resolve("toolbox.log").toFile(), true),
                    true, StandardCharsets.UTF_8);
            System.setOut(ps);
            // Both streams share one PrintStream, so stdout and stderr lines interleave in the
            // same file in write order.
            System.setErr(ps);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Set before any window opens, so hiding the last window does not end the JavaFX runtime.
        // It is turned back on only when the tray fails.
        Platform.setImplicitExit(false); // la app vive en la bandeja
        // Retoma actualizaciones interrumpidas (OverlayTx); nunca debe impedir el arranque.
        try {
            OverlayTx.replayPending();
        } catch (Throwable t) {
            System.err.println("Replay de actualizaciones interrumpidas falló: " + t.getMessage());
        }
        // Ícono de la barra de tareas.
        AppIcon.applyTaskbar();

        // Ícono de la ventana principal, antes de mostrarla.
        AppIcon.apply(primaryStage);

        // MODO INSTALADOR: el JAR está fuera de la ruta de instalación.
        if (SelfInstallService.shouldShowInstaller()) {
            // Anti-downgrade: si ya hay una versión más nueva instalada, este JAR
            // viejo no abre el instalador: lanza la versión instalada y se cierra.
            if (SelfInstallService.newerVersionInstalled()) {
                System.out.println(">>> Ya hay una versión MÁS RECIENTE instalada ("
                        + SelfInstallService.installedVersion()
                        + ") -> abro esa y cierro esta copia vieja (anti-downgrade)");
                try {
                    SelfInstallService.launchInstalled(SelfInstallService.installedJarPath());
                } catch (Exception e) {
                    System.err.println("No se pudo abrir la versión instalada: " + e.getMessage());
                }
                // System.exit(0) ends the JVM even if other threads are still running after
                // Platform.exit().
                Platform.exit();
                System.exit(0);
                return;
            }
            System.out.println(">>> MODO INSTALADOR (el JAR está fuera de la ruta de instalación)");
            // This returns before the single-instance lock, tray, updates and backups are set up.
            SelfInstallService.showInstaller(primaryStage);
            return;
        }
        System.out.println(">>> MODO BANDEJA (arranque normal)");

        // Each flag is an exact, case-sensitive match against the raw arguments.
        boolean minimized = getParameters().getRaw().contains("--minimized");
        // Relanzado tras una actualización: arranca en la bandeja, sin mostrar ventana.
        boolean justUpdated = getParameters().getRaw().contains("--updated");

        // Auto-sanación: tras una actualización, se cierran otras instancias que
        // sigan corriendo desde el JAR actual.
        if (justUpdated) {
            try {
                SelfInstallService.closeOtherInstancesOf(
                        SelfUpdateService.resolveCurrentJar());
            } catch (Exception e) {
                System.out.println("Auto-sanación post-update falló: " + e.getMessage());
            }
        }

        // Instancia única: si ya hay un ToolBox abierto, pedirle que muestre la
        // tienda y salir sin crear otro ícono en la bandeja.
        if (!SingleInstance.acquire()) {
            System.out.println(">>> Ya hay una instancia viva -> pido mostrar la tienda y salgo");
            SingleInstance.signalShow();
            Platform.exit();
            System.exit(0);
            return;
        }

        // Regenera el acceso directo de auto-inicio si quedó desactualizado.
        refreshStartupShortcutIfStale();

        trayService = new TrayService(primaryStage);
        // Both services exist before tray initialization, so the menu action is wired even if
        // initialize() fails.
        updateService = new UpdateService();
        // "Buscar actualizaciones" del menú.
        trayService.setOnCheckUpdates(updateService::checkNow);
        // El ícono de la bandeja no es esencial: si su arranque falla, el ToolBox
        // continúa con la ventana abierta pero sin ícono en la bandeja.
        boolean trayOk = false;
        try {
            trayService.initialize();
            trayOk = true;
        } catch (Throwable t) {
            System.err.println("[ToolBox] no se pudo poner el ícono en la bandeja: " + t
                    + " → se continúa SIN ícono, con la ventana abierta.");
        }
        // Update checks start even without a tray icon and receive the same TrayService either
        // way.
        updateService.start(trayService);
        backupScheduler = new BackupScheduler();
        backupScheduler.start();

        // Inventario técnico sin bloquear el arranque, y el watcher de otras
        // instancias para traer la tienda al frente.
        InventoryService.reportAsync();
        SingleInstance.startWatching(() -> trayService.showPopup(), InventoryService::reportAsync);
        // Si otra instancia pidió mostrarse mientras este proceso arrancaba, la
        // señal quedó pendiente y se atiende acá.
        if (SingleInstance.consumePendingShow()) Platform.runLater(() -> trayService.showPopup());

        // Al ejecutarse (doble clic) muestra la ventana; con --minimized o tras
        // actualizar, se queda en la bandeja.
        if (!minimized && !justUpdated) trayService.showPopup();

        // Sin tray no hay forma de reabrir la ventana: se muestra y cerrar la
        // última ventana termina la app.
        if (!trayOk) {
            // With implicit exit back on, closing the window ends the app and stop() runs.
            Platform.setImplicitExit(true);
            // The window is shown even with --minimized or --updated, since without a tray icon
            // there is no other way to reach it.
            Platform.runLater(() -> trayService.showPopup());
        }
    }

    /**
     * Regenera el auto-inicio si los argumentos JVM actuales no coinciden con los
     * grabados. Nunca debe impedir el arranque.
     */
    private static void refreshStartupShortcutIfStale() {
        try {
            // Nothing is rewritten when the recorded JVM arguments still match.
            if (!StartupService.needsRefresh()) return;
            StartupService.refresh(
                    SelfUpdateService.resolveCurrentJar()
                            .toAbsolutePath().toString());
            System.out.println("Auto-inicio regenerado con los argumentos JVM actuales: "
                    + PlatformUtil.toolboxJvmArgsString());
        } catch (Throwable t) {
            System.out.println("No se pudo regenerar el auto-inicio (se conserva el actual): "
                    + t.getMessage());
        }
    }

    @Override
    public void stop() throws Exception {
        if (backupScheduler != null) backupScheduler.shutdown();
        if (updateService != null) updateService.shutdown();
        // The database is closed unconditionally, including installer mode where no services were
        // started.
        LocalDatabase.close();
    }

    public static void main(String[] args) {
        // launch() runs init() on the JavaFX launcher thread and start() on the FX application
        // thread, and returns only when the runtime exits. A failure in init() or start() makes
        // launch() throw, which Launcher reports as fatal.
        launch(args);
    }
}
