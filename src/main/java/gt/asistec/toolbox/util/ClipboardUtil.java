package gt.asistec.toolbox.util;

import javafx.scene.input.Clipboard;

/** Lectura del portapapeles del sistema. Llamar en el hilo de JavaFX. */
public class ClipboardUtil {

    /** Texto del portapapeles, o null si no tiene texto. */
    public static String readText() {
        Clipboard cb = Clipboard.getSystemClipboard();
        return cb.hasString() ? cb.getString() : null;
    }
}
