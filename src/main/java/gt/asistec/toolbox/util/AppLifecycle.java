package gt.asistec.toolbox.util;

import gt.asistec.toolbox.db.LocalDatabase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Salida ordenada del ToolBox desde cualquier hilo (menú de la bandeja, self-update). */
public final class AppLifecycle {

    private AppLifecycle() {}

    /**
     * Platform.exit() hace que JavaFX llame a MainApp.stop() (servicios y base local) y
     * termine su hilo; después se cierra la JVM, que la bandeja AWT mantendría viva.
     */
    public static void exit() {
        Thread t = new Thread(() -> {
            try {
                Thread fx = fxThread();
                Platform.exit();
                if (fx != null) fx.join(15_000);
            } catch (Throwable e) {
                System.err.println("[salida] cierre de JavaFX: " + e.getMessage());
            }
            LocalDatabase.close();   // por si stop() no llegó a correr
            System.exit(0);
        }, "app-exit");
        t.start();
    }

    /** Hilo de JavaFX, o null si JavaFX no está en marcha. */
    private static Thread fxThread() throws InterruptedException {
        Thread[] fx = {null};
        CountDownLatch latch = new CountDownLatch(1);
        try {
            Platform.runLater(() -> { fx[0] = Thread.currentThread(); latch.countDown(); });
        } catch (IllegalStateException notStarted) {
            return null;
        }
        latch.await(3, TimeUnit.SECONDS);
        return fx[0];
    }
}
