package gt.asistec.toolbox.service;

import gt.asistec.toolbox.util.AppCloseLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cierre cooperativo de la app en ejecución por un canal loopback TCP.
 *
 * Reglas:
 *   - loopback (127.0.0.1) y handshake de identificación primero
 *   - descubrimiento por {@code <user.home>\.adinsoft_private\instance-*.info}
 *     filtrando {@code dir=} == installDir
 *   - toda falla (fichero ausente/ilegible, puerto no escucha, handshake inválido,
 *     timeout de conexión/lectura) devuelve UNAVAILABLE.
 * Cada decisión se anota al registro de auditoría por-app {@link AppCloseLog}.
 */
public final class CoopCloseService {
    private CoopCloseService() {}

    public enum CoopResult { ACCEPTED, UNAVAILABLE }

    /** Mensajes del canal QUIT-FOR-UPDATE. */
    private static final String REQ_HELLO   = "ADINSOFT?";
    private static final String REQ_QUIT    = "QUIT-FOR-UPDATE";
    private static final String RESP_OK     = "OK";
    private static final String RESP_PREFIX = "ADINSOFT ";

    /** Descubrimiento de los ficheros *.info publicados por la app. */
    private static final String DISCOVERY_DIR  = ".adinsoft_private";
    private static final String DISCOVERY_GLOB = "instance-*.info";

    /** Timeouts de conexión y lectura. */
    private static final int CONNECT_MS = 500;
    private static final int READ_MS    = 2000;

    private static boolean supportsCoop(String appId) {
        return "adinsoft".equals(appId);
    }

    /**
     * Pide a la app en ejecución que se cierre por el canal cooperativo TCP.
     * Devuelve UNAVAILABLE si la app no publica un canal válido para esta instalación
     * o si no acepta la orden.
     */
    public static CoopResult requestQuit(String appId, Path installDir) {
        // An unsupported appId or a null installDir returns UNAVAILABLE before anything is written
        // to the audit log.
        if (!supportsCoop(appId) || installDir == null) return CoopResult.UNAVAILABLE;
        try {
            Discovery d = findDiscovery(installDir);
            if (d == null) {
                AppCloseLog.log(appId, "cooperativo: no disponible (esta versión de la app no publica su canal)");
                return CoopResult.UNAVAILABLE;
            }
            // Logged before the handshake, so the log shows which published port was tried even
            // when the conversation then fails.
            AppCloseLog.log(appId, "cooperativo: canal encontrado (puerto=" + d.port + ", pid=" + d.pid + ")");
            return talk(appId, d.port);
        } catch (Throwable t) {
            AppCloseLog.log(appId, "cooperativo: no disponible ("
                    + t.getClass().getSimpleName() + ": " + t.getMessage() + ")");
            return CoopResult.UNAVAILABLE;
        }
    }

    /**
     * Un round-trip: conectar, "ADINSOFT?" → "ADINSOFT …", "QUIT-FOR-UPDATE" → "OK".
     * Cualquier fallo → UNAVAILABLE.
     */
    private static CoopResult talk(String appId, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), CONNECT_MS);
            // This is set after connecting, so it limits every readLine. A peer that accepts but
            // stays silent raises a timeout, which is caught below as UNAVAILABLE.
            s.setSoTimeout(READ_MS);
            OutputStream out = s.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));

            // Identification comes first. QUIT-FOR-UPDATE is only sent once the peer answers with
            // the "ADINSOFT " prefix, including the trailing space.
            writeLine(out, REQ_HELLO);
            String hello = readLine(in);
            if (hello == null || !hello.startsWith(RESP_PREFIX)) {
                AppCloseLog.log(appId, "cooperativo: no disponible (el puerto " + port
                        + " no contestó como la app: " + describe(hello) + ")");
                return CoopResult.UNAVAILABLE;
            }

            writeLine(out, REQ_QUIT);
            String ok = readLine(in);
            // equals on the constant also covers a null reply from a closed connection.
            if (!RESP_OK.equals(ok)) {
                AppCloseLog.log(appId, "cooperativo: no disponible (la app no entiende QUIT-FOR-UPDATE)");
                return CoopResult.UNAVAILABLE;
            }

            AppCloseLog.log(appId, "cooperativo: la app aceptó cerrarse (" + hello + ")");
            return CoopResult.ACCEPTED;
        } catch (Exception e) {
            AppCloseLog.log(appId, "cooperativo: no disponible (sin respuesta en el puerto " + port
                    + ": " + e.getMessage() + ")");
            return CoopResult.UNAVAILABLE;
        }
    }

    // ── Descubrimiento ────────────────────────────────────────────────

    private record Discovery(int port, String pid, String dir) {}

    /**
     * Busca el *.info cuyo dir= canonicalizado == installDir canonicalizado.
     * Directorio ausente = no disponible.
     */
    private static Discovery findDiscovery(Path installDir) {
        Path dir = Path.of(System.getProperty("user.home", "")).resolve(DISCOVERY_DIR);
        if (!Files.isDirectory(dir)) return null;
        String want = canon(installDir.toString());
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, DISCOVERY_GLOB)) {
            for (Path f : ds) {
                Discovery d = parse(f);
                // The first matching file wins. Directory stream order is unspecified, so if
                // several files name the same dir, which one is used is not fixed. A missing port
                // parses to 0 and the file is skipped.
                if (d != null && d.port > 0 && canon(d.dir).equals(want)) return d;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** clave=valor por línea (port, pid, dir; otras claves se ignoran). */
    private static Discovery parse(Path f) {
        try {
            Map<String, String> kv = new HashMap<>();
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                // eq > 0 skips lines that start with '=' and lines with no '='. The value keeps
                // any further '=' characters. A repeated key keeps its last value.
                if (eq > 0) kv.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            String dir = kv.get("dir");
            if (dir == null || dir.isBlank()) return null;
            // A non-numeric port throws here, and the file is ignored through the null return.
            return new Discovery(Integer.parseInt(kv.getOrDefault("port", "0")),
                    kv.getOrDefault("pid", "?"), dir);
        } catch (Exception e) {
            return null;
        }
    }

    /** Canonicalización: absoluto, sin barra final, separadores Windows, minúsculas. */
    private static String canon(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // If the text is not a valid path, the trimmed raw string is kept. Relative paths are
        // resolved against the working directory.
        try { s = Path.of(s).toAbsolutePath().normalize().toString(); } catch (Exception ignored) {}
        while (s.endsWith("\\") || s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.replace('/', '\\').toLowerCase();
    }

    // ── Línea = ASCII + "\n" ─

    private static void writeLine(OutputStream out, String s) throws IOException {
        // Flushing here makes the peer receive the line before this side blocks on the reply.
        out.write((s + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String readLine(BufferedReader in) throws IOException {
        String s = in.readLine();
        // Surrounding whitespace in the reply is ignored. null means the peer closed the stream.
        return s == null ? null : s.trim();
    }

    private static String describe(String resp) {
        if (resp == null) return "sin respuesta";
        // Only the first 40 characters of an unexpected reply go into the log.
        return resp.length() > 40 ? resp.substring(0, 40) + "…" : resp;
    }
}
