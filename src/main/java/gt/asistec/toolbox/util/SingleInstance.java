package gt.asistec.toolbox.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

/**
 * Garantiza una sola instancia del cliente usando un {@code FileLock} no
 * bloqueante sobre un lockfile dentro del directorio de datos de la app.
 *
 * <p>Sin IPC complicado: la segunda instancia puede escribir un archivo-bandera
 * ({@code show.request}); la primera instancia observa esa bandera con un
 * {@link WatchService} y "trae al frente" la ventana existente.
 *
 * <p><b>Fail-open:</b> ante cualquier error de IO (no se puede escribir el lockfile,
 * el directorio no se puede crear) se ASUME que es la primera instancia y se arranca.
 */
public final class SingleInstance {

    private static final String LOCK_FILE = "toolbox.lock";
    private static final String SHOW_REQUEST = "show.request";
    private static final String INVENTORY_REQUEST = "inventory.request";
    /**
     * Worst case wait is 25 × 100 ms = 2.5 s before deciding another instance is alive.
     */
    private static final int RETRY_ATTEMPTS = 25;      // ~2.5 s
    private static final long RETRY_SLEEP_MS = 100L;

    /**
     * The channel must stay open for the life of the process: closing it releases the lock.
     */
    private static FileChannel channel;
    private static FileLock lock;
    private static final AtomicBoolean watching = new AtomicBoolean(false);

    private SingleInstance() {
    }

    private static Path lockPath() {
        return PlatformUtil.getAppDataDir().resolve(LOCK_FILE);
    }

    private static Path showPath() {
        return PlatformUtil.getAppDataDir().resolve(SHOW_REQUEST);
    }

    private static Path inventoryPath() {
        return PlatformUtil.getAppDataDir().resolve(INVENTORY_REQUEST);
    }

    /**
     * Intenta tomar el lock, con reintentos.
     *
     * @return {@code true} si esta instancia es la primaria (o si hubo un error y se
     * aplica fail-open) y debe continuar arrancando; {@code false} si ya hay otra
     * instancia que mantiene el lock.
     */
    public static boolean acquire() {
        try {
            Files.createDirectories(PlatformUtil.getAppDataDir());
        } catch (Exception e) {
            System.out.println("SingleInstance: no se pudo crear dataDir (" + e + ") -> fail-open");
            return true;
        }

        try {
            // CREATE lets the first start make the file; a leftover file never blocks a start,
            // since only the OS lock counts and the OS drops it when the holding process exits.
            channel = FileChannel.open(lockPath(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.READ);
        } catch (Exception e) {
            System.out.println("SingleInstance: no se pudo abrir lockfile (" + e + ") -> fail-open");
            return true;
        }

        // Reintentos: la otra instancia puede soltar el lock durante la espera.
        for (int i = 0; i < RETRY_ATTEMPTS; i++) {
            try {
                // Non-blocking: returns null at once when another process holds the lock.
                lock = channel.tryLock();
                if (lock != null) {
                    return true; // primera instancia
                }
                // lock == null -> otra instancia lo tiene; reintenta.
            } catch (OverlappingFileLockException e) {
                // Thrown when this same JVM already holds an overlapping lock, e.g. acquire called
                // twice.
                return true; // raro (mismo proceso); continuar
            } catch (IOException e) {
                System.out.println("SingleInstance: tryLock IOException (" + e + ") -> fail-open");
                return true;
            }
            try {
                Thread.sleep(RETRY_SLEEP_MS);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
                return true; // interrumpido -> arrancar igual (fail-open)
            }
        }

        // Agotados los reintentos -> hay otra instancia viva.
        closeQuietly();
        return false;
    }

    /**
     * Deja la bandera para que la instancia primaria "traiga al frente" su ventana.
     */
    public static void signalShow() {
        try {
            Files.createDirectories(PlatformUtil.getAppDataDir());
            // The primary deletes the flag after each request, so every new request recreates it
            // and raises ENTRY_CREATE.
            Files.write(showPath(), new byte[0],
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
            // Best-effort: si no se puede pedir el foco, solo se registra.
            System.out.println("SingleInstance: no se pudo escribir show.request (" + e + ")");
        }
    }

    /**
     * Si existe la bandera {@code show.request}, la borra y devuelve {@code true}.
     * Tambien usado una vez al iniciar la observacion, por si la bandera se
     * escribio antes del primer ciclo del WatchService.
     */
    public static boolean consumePendingShow() {
        try {
            // True only when the file existed and this call deleted it; an IO error counts as no
            // request.
            return java.nio.file.Files.deleteIfExists(showPath());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Si existe la bandera {@code inventory.request}, la borra y devuelve
     * {@code true}.
     */
    public static boolean consumePendingInventory() {
        try {
            return java.nio.file.Files.deleteIfExists(inventoryPath());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Observa el directorio de datos con {@link WatchService} (en un hilo daemon) y
     * atiende DOS banderas: {@code show.request} -> {@code onShowRequested} (en el
     * hilo de JavaFX); {@code inventory.request} -> {@code onInventoryRequested}
     * (en el hilo daemon). Idempotente.
     */
    public static void startWatching(Runnable onShowRequested, Runnable onInventoryRequested) {
        // Only the first call, even among concurrent ones, starts a watcher thread.
        if (!watching.compareAndSet(false, true)) {
            return;
        }
        Thread t = new Thread(() -> watchLoop(onShowRequested, onInventoryRequested), "single-instance-watch");
        // Daemon so the watcher never keeps the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    private static void watchLoop(Runnable onShowRequested, Runnable onInventoryRequested) {
        Path dir = PlatformUtil.getAppDataDir();
        try (WatchService ws = FileSystems.getDefault().newWatchService()) {
            // Events carry only the file name relative to dir, hence the name comparison below.
            dir.register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

            // Cubrir el caso en que la bandera se escribio antes de que entraramos al
            // bucle del WatchService; una bandera de inventario previa solo se descarta.
            if (consumePendingShow()) {
                Platform.runLater(onShowRequested);
            }
            consumePendingInventory();

            while (true) {
                WatchKey key = ws.take();
                // Several events for the same flag in one key collapse into a single callback.
                boolean show = false;
                boolean inventory = false;
                for (WatchEvent<?> ev : key.pollEvents()) {
                    Object ctx = ev.context();
                    if (ctx instanceof Path p) {
                        String name = p.getFileName().toString();
                        if (SHOW_REQUEST.equals(name)) {
                            show = true;
                        } else if (INVENTORY_REQUEST.equals(name)) {
                            inventory = true;
                        }
                    }
                }
                // Without reset the key stops queuing events; resetting before the callbacks keeps
                // events raised during them.
                key.reset();
                // The callback fires only if this thread actually deleted the flag, so a stale
                // event after deletion does nothing.
                if (show && consumePendingShow()) {
                    Platform.runLater(onShowRequested);
                }
                if (inventory && consumePendingInventory()) {
                    // Se ejecuta FUERA del hilo de JavaFX, en este hilo daemon.
                    onInventoryRequested.run();
                }
            }
        } catch (Exception e) {
            // WatchService no disponible -> dejar 'traer al frente' e inventario
            // deshabilitados sin romper el arranque.
            System.out.println("SingleInstance: WatchService inactivo (" + e
                    + ") -> 'traer al frente' / re-reporte de inventario deshabilitados");
        }
    }

    private static void closeQuietly() {
        try {
            if (lock != null) {
                lock.release();
            }
        } catch (Exception ignored) {
        }
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (Exception ignored) {
        }
        // Cleared so a later acquire or close sees no stale handles.
        lock = null;
        channel = null;
    }
}
