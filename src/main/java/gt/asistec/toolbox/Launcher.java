package gt.asistec.toolbox;

import gt.asistec.toolbox.util.PlatformUtil;

import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Punto de entrada del ToolBox: redirige el log, arranca MainApp y, si el
 * arranque falla, reporta el error.
 */
public class Launcher {

    public static void main(String[] args) {
        // headless=false para poder mostrar diálogos Swing.
        System.setProperty("java.awt.headless", "false");

        // Captured before redirectLogToFile() runs, because the failure path compares System.err
        // with this exact object.
        PrintStream originalErr = System.err;
        try {
            // redirectLogToFile() reemplaza System.err por el log: se conserva
            // el err original para saber después si el log llegó a abrirse.
            MainApp.redirectLogToFile();
            System.out.println("[Plataforma] " + PlatformUtil.platformSummary());

            MainApp.main(args);
        } catch (Throwable t) {
            // This catches Throwable, not Exception, because native load failures arrive as Errors
            // such as UnsatisfiedLinkError.
            reportFatalStartupError(t, originalErr);
        }
    }

    /**
     * Si el ToolBox no pudo arrancar, se deja el error en el log y, si la causa
     * es una falla de enlace nativo (típicamente por instalar la arquitectura
     * equivocada), se le avisa al usuario con un diálogo en vez de cerrar en
     * silencio.
     */
    private static void reportFatalStartupError(Throwable t, PrintStream originalErr) {
        System.err.println("[FATAL] El ToolBox no pudo arrancar ("
                + PlatformUtil.platformSummary() + "):");
        // This goes to System.err, which is toolbox.log when the redirect worked and the console
        // otherwise.
        t.printStackTrace();

        // Si el log a archivo nunca abrió, System.err sigue siendo el original:
        // se intenta escribir el error directamente en toolbox.log.
        if (System.err == originalErr) {
            tryLogToFileDirectly(t);
        }

        if (isNativeLinkFailure(t)) {
            String msg = """
                    AsisTec ToolBox no pudo iniciar la interfaz gráfica en este equipo
                    (%s).

                    Esto suele pasar cuando se instaló la versión de arquitectura equivocada
                    (64 bits en un Windows de 32 bits, o viceversa).

                    Contacte a soporte de AsisTec.""".formatted(PlatformUtil.platformSummary());
            try {
                // invokeAndWait blocks until the modal dialog is dismissed, so System.exit(1)
                // below cannot close it before the user sees it.
                SwingUtilities.invokeAndWait(() ->
                        JOptionPane.showMessageDialog(null, msg,
                                "AsisTec ToolBox — error de arranque",
                                JOptionPane.ERROR_MESSAGE));
            } catch (Exception ignored) {
                // Ya estamos muriendo por otro fallo: no hay segunda oportunidad útil.
            }
        }
        // Exit code 1 on every startup failure, whether or not a dialog was shown.
        System.exit(1);
    }

    /** Escribe el error en toolbox.log si el log normal nunca llegó a abrirse. */
    private static void tryLogToFileDirectly(Throwable t) {
        try {
            Path dir = PlatformUtil.getAppDataDir();
            Files.createDirectories(dir);
            // Opened in append mode, so earlier log content is kept.
            try (PrintWriter pw = new PrintWriter(
                    new FileWriter(dir.resolve("toolbox.log").toFile(), true))) {
                pw.println("[FATAL] El ToolBox no pudo arrancar ("
                        + PlatformUtil.platformSummary() + "):");
                t.printStackTrace(pw);
            }
        } catch (Exception ignored) {
            // Sin acceso a disco no hay nada que persistir.
        }
    }

    /**
     * True when t or any cause below it is a link or class-definition error.
     */
    private static boolean isNativeLinkFailure(Throwable t) {
        // Se recorre la cadena de causas.
        Throwable c = t;
        while (c != null) {
            // The first match anywhere in the chain decides, and a NoClassDefFoundError for any
            // class also counts.
            if (c instanceof UnsatisfiedLinkError || c instanceof NoClassDefFoundError) {
                return true;
            }
            c = c.getCause();
        }
        return false;
    }
}
