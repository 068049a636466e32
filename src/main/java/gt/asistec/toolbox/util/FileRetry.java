package gt.asistec.toolbox.util;

import gt.asistec.toolbox.service.FileInUseException;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Copia que reintenta cuando el destino está ocupado (app abierta, antivirus, disco lento). */
public final class FileRetry {

    private static final int ATTEMPTS = 6;
    private static final long WAIT_MS = 1000;

    private FileRetry() {}

    /** Copia {@code src} sobre {@code target}; si sigue ocupado tras los reintentos → FileInUseException. */
    public static void copyWithRetry(Path src, Path target) throws IOException, FileInUseException {
        FileSystemException last = null;
        for (int i = 1; i <= ATTEMPTS; i++) {
            try {
                Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (NoSuchFileException e) {
                throw e;                                  // falta el origen o la carpeta: no es "ocupado"
            } catch (FileSystemException e) {
                last = e;
                System.err.println("[copia] " + target + " ocupado (intento " + i + "/" + ATTEMPTS + "): "
                        + e.getMessage());
                if (i == ATTEMPTS) break;
                try {
                    Thread.sleep(WAIT_MS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw new FileInUseException(target, last);
    }
}
