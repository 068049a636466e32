package gt.asistec.toolbox.util;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Inventario de procesos del sistema.
 *
 * <p>Un inventario incompleto no se trata como vacío: si la captura no
 * completa (WMI sin respuesta, inventario corto) el resultado es
 * {@link SnapState#UNKNOWN}, y se asume que la app sigue corriendo.
 */
public final class ProcessSnapshot {

    /** Marcador de fin de salida: si no aparece, el inventario se descarta. */
    private static final String EOF = "__ASISTEC_EOF__";
    /**
     * These are the ASCII unit and record separators. They are control characters not expected in
     * names, paths or command lines, so fields can be split without quoting.
     */
    private static final char FS = (char) 31; // separador de campo
    private static final char RS = (char) 30; // separador de registro
    /**
     * Passed to runCapture in place of its 20 s default.
     */
    private static final int TIMEOUT_SEC = 15;

    /** Un proceso observado. {@code args} solo se llena en Linux/macOS. */
    public record Proc(long pid, long ppid, String name, String exePath,
                       String cmdLine, long started, boolean hasWindow, List<String> args) {
        public Proc(long pid, long ppid, String name, String exePath,
                    String cmdLine, long started, boolean hasWindow) {
            this(pid, ppid, name, exePath, cmdLine, started, hasWindow, List.of());
        }
    }

    public enum SnapState { OK, UNKNOWN }

    public record Snapshot(SnapState state, List<Proc> procs) {
        public boolean unknown() { return state == SnapState.UNKNOWN; }
    }

    /** TTL por defecto del caché de una captura. */
    public static final long DEFAULT_TTL_MS = 4000;
    private static volatile Snapshot cached;
    private static volatile long cachedAt;

    private ProcessSnapshot() {}

    /** Script PowerShell: un registro por proceso; {@code h=1} si tiene ventana principal. */
    private static String script() {
        // Fields are emitted as pid, ppid, creation date, name, path, command line and window
        // flag. captureWindows reads them by these positions, so the date is at index 2 and the
        // name at index 3. PowerShellUtil.runCapture asks for UTF-8 output itself. Line breaks
        // become spaces, and processes without a creation date are left out.
        return "$ErrorActionPreference = 'SilentlyContinue'\n"
            + "$w = @{}\n"
            + "Get-Process | Where-Object { $_.MainWindowHandle -ne 0 } | "
            + "ForEach-Object { $w[[int]$_.Id] = 1 }\n"
            + "Get-CimInstance Win32_Process -Property ProcessId,ParentProcessId,Name,ExecutablePath,CommandLine,CreationDate |\n"
            + "  Where-Object { $_.CreationDate } |\n"
            + "  ForEach-Object {\n"
            + "    $h = '0'; if ($w.ContainsKey([int]$_.ProcessId)) { $h = '1' }\n"
            + "    [string]::Join([char]31, @(\n"
            + "      $_.ProcessId, $_.ParentProcessId,\n"
            + "      $_.CreationDate.ToUniversalTime().ToString('yyyyMMddHHmmssfff'),\n"
            + "      $_.Name,\n"
            + "      ($_.ExecutablePath -replace '[\\r\\n]',' '),\n"
            + "      ($_.CommandLine    -replace '[\\r\\n]',' '),\n"
            + "      $h)) + [char]30\n"
            + "  }\n"
            + "Write-Output '__ASISTEC_EOF__'\n";
    }

    // ---------- Captura (despacho por plataforma) ----------

    public static Snapshot capture() {
        return switch (PlatformUtil.CURRENT) {
            case WINDOWS -> captureWindows();
            case MAC, LINUX -> captureUnix();
            default -> new Snapshot(SnapState.UNKNOWN, List.of());
        };
    }

    private static Snapshot captureWindows() {
        String out = PowerShellUtil.runCapture(script(), null, TIMEOUT_SEC);
        // The marker is written last, so output cut short by a timeout or a killed process lacks
        // it and nothing partial is used.
        if (out == null || !out.contains(EOF)) {
            System.err.println("[procesos] WMI no respondió completo → estado DESCONOCIDO"
                    + " (se asume que la app corre)");
            return new Snapshot(SnapState.UNKNOWN, List.of());
        }
        List<Proc> procs = new ArrayList<>();
        String body = out.substring(0, out.indexOf(EOF));
        // Whatever follows the last separator is only whitespace, and the empty check skips it.
        for (String rec : body.split(String.valueOf(RS))) {
            String r = rec.trim();
            if (r.isEmpty()) continue;
            // Limit -1 keeps trailing empty fields, so a record with an empty command line still
            // has 7 fields.
            String[] f = r.split(String.valueOf(FS), -1);
            if (f.length < 7) continue;
            try {
                procs.add(new Proc(
                        Long.parseLong(f[0].trim()),
                        Long.parseLong(f[1].trim()),
                        f[3].trim(),
                        f[4].trim(),
                        f[5].trim(),
                        parseWmiDate(f[2].trim()),
                        "1".equals(f[6].trim())));
            } catch (Exception skip) {
                // registro mal formado: se omite, no aborta el inventario
            }
        }
        // An empty list is taken as a failed capture, never as "nothing is running".
        if (procs.isEmpty()) return new Snapshot(SnapState.UNKNOWN, List.of());
        return new Snapshot(SnapState.OK, procs);
    }

    /**
     * Snapshot con caché: reutiliza la última captura OK si no tiene más de
     * {@code maxAgeMs} ms. Con {@code maxAgeMs <= 0} siempre captura de nuevo.
     * Solo se guardan en caché las capturas OK.
     */
    public static synchronized Snapshot get(long maxAgeMs) {
        Snapshot c = cached;
        // Example: cached at 10 000 ms, now 13 500 ms, maxAgeMs 4000. The age of 3 500 is within
        // the limit, so the cached copy is returned; at 14 001 a new capture runs.
        if (c != null && maxAgeMs > 0 && System.currentTimeMillis() - cachedAt <= maxAgeMs
                && c.state() == SnapState.OK) {
            return c;
        }
        Snapshot fresh = capture();
        // UNKNOWN results are not cached, so the next call retries, and the previous OK entry
        // stays in place.
        if (fresh.state() == SnapState.OK) {
            cached = fresh;
            cachedAt = System.currentTimeMillis();
        }
        return fresh;
    }

    /** Descarta la captura en caché. */
    public static synchronized void invalidate() {
        // cachedAt is left unchanged; a null entry alone forces the next get to capture.
        cached = null;
    }

    private static Snapshot captureUnix() {
        long me = ProcessHandle.current().pid();
        List<Proc> procs = new ArrayList<>();
        boolean sawSelfWithPath = false;
        try {
            for (ProcessHandle ph : ProcessHandle.allProcesses().toList()) {
                ProcessHandle.Info in = ph.info();
                String exe = in.command().orElse("");
                // Other users' processes may withhold their info. Such fields become "" and
                // started becomes 0, instead of the process being dropped.
                List<String> args = List.of(in.arguments().orElse(new String[0]));
                long started = in.startInstant().map(Instant::toEpochMilli).orElse(0L);
                String name = exe.isBlank() ? "" : Path.of(exe).getFileName().toString();
                if (ph.pid() == me && !exe.isBlank()) sawSelfWithPath = true;
                procs.add(new Proc(
                        ph.pid(),
                        ph.parent().map(ProcessHandle::pid).orElse(0L),
                        name,
                        exe,
                        in.commandLine().orElse(""),
                        started,
                        false,
                        args));
            }
        } catch (Exception e) {
            System.err.println("[procesos] ProcessHandle falló → estado DESCONOCIDO: " + e.getMessage());
            return new Snapshot(SnapState.UNKNOWN, List.of());
        }
        // Señal de lista real y no una porción: nuestro propio proceso con su
        // ruta, y un inventario de tamaño razonable.
        if (!sawSelfWithPath || procs.size() < 20) {
            System.err.println("[procesos] inventario incompleto (self=" + sawSelfWithPath
                    + ", n=" + procs.size() + ") → estado DESCONOCIDO"
                    + " (se asume que la app corre)");
            return new Snapshot(SnapState.UNKNOWN, List.of());
        }
        return new Snapshot(SnapState.OK, procs);
    }

    /** Convierte una fecha UTC {@code yyyyMMddHHmmssfff} a epoch ms; 0 si no es válida. */
    private static long parseWmiDate(String s) {
        try {
            // Layout: 0-3 year, 4-5 month, 6-7 day, 8-9 hour, 10-11 minute, 12-13 second, 14-16
            // ms. Milliseconds times 1 000 000 give nanoseconds, so "123" becomes 123 000 000 ns.
            // Shorter input, non-digits or out-of-range fields give 0. Characters past position 17
            // are ignored.
            if (s.length() < 17) return 0;
            return LocalDateTime.of(
                    Integer.parseInt(s.substring(0, 4)),
                    Integer.parseInt(s.substring(4, 6)),
                    Integer.parseInt(s.substring(6, 8)),
                    Integer.parseInt(s.substring(8, 10)),
                    Integer.parseInt(s.substring(10, 12)),
                    Integer.parseInt(s.substring(12, 14)),
                    Integer.parseInt(s.substring(14, 17)) * 1_000_000)
                    .toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }
}
