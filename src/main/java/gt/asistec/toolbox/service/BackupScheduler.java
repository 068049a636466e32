package gt.asistec.toolbox.service;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Respaldo diario de la configuración de todas las apps instaladas, solo con sesión
 * iniciada. La primera vuelta corre unos minutos después del arranque.
 */
public class BackupScheduler {

    private static final long FIRST_DELAY_MINUTES = 5;
    private static final long INTERVAL_MINUTES = 24 * 60;

    /** Daemon: no retiene la JVM al salir aunque falte shutdown(). */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "backup-scheduler");
                t.setDaemon(true);
                return t;
            });

    public void start() {
        scheduler.scheduleAtFixedRate(this::backupAll, FIRST_DELAY_MINUTES, INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    public void shutdown() { scheduler.shutdownNow(); }

    /** Una app que falla se registra y las demás siguen; nada escapa (cancelaría las vueltas futuras). */
    private void backupAll() {
        try {
            if (!AuthService.isLoggedIn()) return;
            for (String appId : InstallerService.installedAppIds()) {
                try {
                    BackupService.backup(appId);
                    System.out.println("Respaldo programado de " + appId + ": OK");
                } catch (Exception e) {
                    System.err.println("Respaldo programado de " + appId + " omitido: " + e.getMessage());
                }
            }
        } catch (Throwable t) {
            System.err.println("Ciclo de respaldo programado falló: " + t);
        }
    }
}
