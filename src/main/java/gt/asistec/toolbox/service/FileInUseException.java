package gt.asistec.toolbox.service;

import java.nio.file.Path;

/** Un archivo de la app está en uso (otro proceso lo tiene abierto) y no se pudo reemplazar. */
public class FileInUseException extends Exception {

    private final Path file;

    public FileInUseException(Path file, Throwable cause) {
        super("Archivo en uso: " + file, cause);
        this.file = file;
    }

    /** El archivo ocupado. */
    public Path file() { return file; }

    /** Mensaje para el usuario: qué archivo de la app sigue ocupado. */
    public String userMessage(String appName) {
        return "No se pudo actualizar " + appName + ": el archivo "
                + (file != null && file.getFileName() != null ? file.getFileName() : file)
                + " está en uso por otro programa.";
    }
}
