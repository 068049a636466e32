package gt.asistec.toolbox.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Ejecución de scripts de PowerShell.
 *
 * <ul>
 *   <li>El script se escribe a un archivo temporal {@code .ps1} con BOM UTF-8
 *       y se invoca con {@code -File} y {@code -ExecutionPolicy Bypass}.</li>
 *   <li>La ejecución está acotada por timeout; si se excede, el proceso se
 *       destruye.</li>
 *   <li>En {@link #runCapture}, STDOUT y STDERR se leen en hilos separados;
 *       solo STDOUT se devuelve y STDERR se registra en el log.</li>
 * </ul>
 *
 * <p>{@link #run} descarta la salida; {@link #runCapture} se usa cuando hace
 * falta leer valores del sistema.
 */
public final class PowerShellUtil {

    /** Orden de bytes UTF-8 (BOM). */
    private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    /**
     * Used by run and runCapture when no timeout is given; ProcessSnapshot passes its own.
     */
    public static final int DEFAULT_TIMEOUT_SEC = 20;

    /**
     * Daemon threads, so a reader still blocked on a pipe never keeps the JVM from exiting.
     */
    private static final ExecutorService READERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "powershell-reader");
        t.setDaemon(true);
        return t;
    });

    private PowerShellUtil() {}

    /** Escapa un valor para incrustarlo entre comillas simples en PowerShell. */
    public static String quote(String s) {
        // Inside single quotes PowerShell escapes a quote by doubling it, so it's becomes it''s.
        // PowerShell also closes the literal with the typographic single quotes (‘ ’ ‚ ‛), so each
        // of them is doubled the same way. This is valid only for single-quoted literals. A null
        // value gives "".
        return s == null ? "" : s.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }

    /** Ejecuta un script descartando su salida y espera, con timeout, a que termine. */
    public static void run(String script) {
        run(script, DEFAULT_TIMEOUT_SEC);
    }

    public static void run(String script, int timeoutSec) {
        Path tmp = null;
        Process p = null;
        try {
            tmp = writeScript(script);
            p = startDiscarding(tmp);
            // On timeout the process is killed in finally. Any exception is swallowed, so callers
            // get no indication of failure.
            if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                System.err.println("[powershell] timeout de " + timeoutSec + "s; proceso terminado");
            }
        } catch (Exception e) {
            // se ignora
        } finally {
            if (p != null && p.isAlive()) p.destroyForcibly();
            deleteQuietly(tmp);
        }
    }

    /**
     * Ejecuta un script que retorna valores (stdout). {@code stdin} puede ser
     * {@code null} si no necesita entrada. Devuelve {@code null} en cualquier
     * error o timeout.
     */
    public static String runCapture(String script, String stdin) {
        return runCapture(script, stdin, DEFAULT_TIMEOUT_SEC);
    }

    public static String runCapture(String script, String stdin, int timeoutSec) {
        Path tmp = null;
        Process p = null;
        try {
            // La salida se pide en UTF-8, que es como se decodifica abajo (sin esto sale en la
            // página de códigos OEM de la consola).
            tmp = writeScript("[Console]::OutputEncoding = [Text.Encoding]::UTF8\n" + script);
            p = start(tmp);

            // Closing stdin even when nothing is written gives the script end-of-input instead of
            // leaving it waiting.
            try (OutputStream os = p.getOutputStream()) {
                if (stdin != null) os.write(stdin.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ioe) {
                // el proceso pudo salir antes de leer la entrada
            }

            // STDERR se drena en segundo plano para no bloquear el script.
            final Process proc = p;
            // Both pipes are read concurrently. If STDERR filled its buffer unread, the process
            // could block and STDOUT would never close.
            Future<?> err = READERS.submit(() -> {
                try (InputStream es = proc.getErrorStream()) {
                    byte[] b = es.readAllBytes();
                    if (b.length > 0) {
                        System.err.println("[powershell] stderr: "
                                + new String(b, StandardCharsets.UTF_8).trim());
                    }
                } catch (IOException ignored) {}
            });

            Future<String> out = READERS.submit(() -> {
                try (InputStream is = proc.getInputStream()) {
                    return new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
            });

            String result;
            try {
                // The timeout covers reading STDOUT up to end of stream, which happens when the
                // process exits or closes it.
                result = out.get(timeoutSec, TimeUnit.SECONDS);
            } catch (Exception e) {
                out.cancel(true);
                err.cancel(true);
                p.destroyForcibly();
                System.err.println("[powershell] timeout/fallo de lectura tras " + timeoutSec + "s → null (desconocido)");
                return null;
            }
            // STDOUT is already complete at this point. The short wait only gives the process time
            // to exit before it is killed.
            if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly();
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            if (p != null && p.isAlive()) p.destroyForcibly();
            deleteQuietly(tmp);
        }
    }

    // ---------- Interno ----------

    /** Escribe el script con BOM UTF-8 a un .ps1 temporal. */
    private static Path writeScript(String script) throws IOException {
        // Each call gets a unique name, so concurrent scripts don't collide. Both callers delete
        // the file in finally.
        Path tmp = Files.createTempFile("asistec-", ".ps1");
        try (OutputStream out = Files.newOutputStream(tmp)) {
            // The BOM makes Windows PowerShell read the file as UTF-8 instead of the ANSI code
            // page, keeping non-ASCII text intact.
            out.write(UTF8_BOM);
            out.write(script.getBytes(StandardCharsets.UTF_8));
        }
        return tmp;
    }

    private static ProcessBuilder builder(Path script) {
        // -NoProfile keeps user profiles from running or adding output. -NonInteractive makes
        // prompts fail instead of waiting for input.
        return new ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-File",
                script.toAbsolutePath().toString());
    }

    private static Process start(Path script) throws IOException {
        return builder(script).start();
    }

    private static Process startDiscarding(Path script) throws IOException {
        return builder(script)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    private static void deleteQuietly(Path tmp) {
        if (tmp != null) try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
    }
}
