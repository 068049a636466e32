package gt.asistec.toolbox.service;

import gt.asistec.toolbox.util.PathMatch;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.ProcessSnapshot;
import gt.asistec.toolbox.util.ProcessSnapshot.Proc;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Detecta los procesos que pertenecen a una app instalada, leyendo la tabla de
 * procesos del SO (vía {@link ProcessSnapshot}) y filtrando por la carpeta de
 * instalación.
 *
 * <p>Como respaldo, {@link ProcessHandle#allProcesses()} recorre los procesos
 * visibles al usuario por su ejecutable; ambos resultados se fusionan por PID.</p>
 */
public final class AppProcessService {

    private AppProcessService() {}

    /** Un proceso que se atribuye a la app (pid + nombre + ejecutable). */
    public record Owned(long pid, String name, String exePath, long started, boolean hasWindow, boolean root,
                        boolean probable) {
        /** Atribución por ruta exacta (caso común). */
        public Owned(long pid, String name, String exePath, long started, boolean hasWindow, boolean root) {
            this(pid, name, exePath, started, hasWindow, root, false);
        }

        /** "Nombre (PID n)" o "Nombre (PID n, probable)" si la atribución es solo probable. */
        public String label() {
            return name + " (PID " + pid + (probable ? ", probable)" : ")");
        }
    }

    /**
     * Resultado de una consulta de dueños. {@code state} distingue un snapshot sano
     * (pudimos leer la tabla, aunque esté vacío) de uno <b>ilegible</b> ({@code UNKNOWN}).
     */
    public record Owners(ProcessSnapshot.SnapState state, List<Owned> list) {
        public boolean isEmpty() { return list.isEmpty(); }
        public boolean unknown() { return state == ProcessSnapshot.SnapState.UNKNOWN; }
        public java.util.List<Owned> roots() {
            return list.stream().filter(Owned::root).toList();
        }
        public java.util.List<String> labels() {
            return list.stream().map(Owned::label).toList();
        }
    }

    /** Lanzadores genéricos de Java: no delatan por sí solos a qué app pertenecen. */
    private static final Set<String> JAVA_LAUNCHERS_WIN = Set.of("java.exe", "javaw.exe");

    /** Shells/servicios del sistema de macOS que nunca son el cliente. */
    private static final Set<String> MAC_SHELL = Set.of(
        "Finder", "Dock", "WindowServer", "loginwindow", "SystemUIServer");

    private static boolean isJavaLauncher(String name) {
        if (name == null) return false;
        // Lower-cased first; outside Windows only exactly "java" counts, so "javaw" does not.
        String n = name.toLowerCase();
        return PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS
            ? JAVA_LAUNCHERS_WIN.contains(n)
            : n.equals("java");
    }

    /**
     * Procesos de la app en su carpeta de instalación (su "árbol"), cada uno con la
     * marca {@code root} que indica si es la <b>raíz</b> (su padre no está dentro del
     * árbol) o un subproceso.
     *
     * <p>Combina el snapshot del SO (por ejecutable, por los argumentos de los
     * lanzadores Java y por su árbol de hijos) con {@link #fromProcessHandle(Path)}.
     * Las raíces van primero.</p>
     */
    public static Owners owners(Path installDir, long maxAgeMs) {
        // UNKNOWN rather than OK-empty, so callers do not conclude the app is closed.
        if (installDir == null) return new Owners(ProcessSnapshot.SnapState.UNKNOWN, List.of());

        ProcessSnapshot.Snapshot snap = ProcessSnapshot.get(maxAgeMs);
        // When the snapshot is not OK, only ProcessHandle results remain, and the state stays
        // non-OK so isRunningDeep still reports running on UNKNOWN.
        List<Owned> viaSnapshot = snap.state() == ProcessSnapshot.SnapState.OK
                ? fromSnapshot(snap.procs(), installDir) : List.of();
        List<Owned> viaJdk = fromProcessHandle(installDir);

        // Fusiona por PID (gana el snapshot del SO) y ordena con las raíces primero.
        Map<Long, Owned> merged = new HashMap<>();
        for (Owned o : viaJdk) merged.put(o.pid(), o);
        // The snapshot is put second so that for a shared PID it overwrites the fallback entry,
        // keeping its root, probable and window flags instead of the fallback's always-root,
        // no-window values.
        for (Owned o : viaSnapshot) merged.put(o.pid(), o);

        List<Owned> all = new ArrayList<>(merged.values());
        // List.sort is stable, but the input comes from HashMap iteration, so only
        // roots-before-children is guaranteed, not any PID or start order.
        all.sort((a, b) -> Boolean.compare(b.root(), a.root()));
        // El estado refleja el snapshot del SO; viaJdk no lo altera.
        return new Owners(snap.state(), all);
    }

    /**
     * ¿Se ve algún proceso vivo de la app vía {@link ProcessHandle}? {@code true} si no
     * hay carpeta (no asumir cerrado).
     */
    public static boolean isRunning(Path installDir) {
        // Only executables under installDir count here; a Java launcher outside the folder running
        // a JAR from it is seen only by isRunningDeep.
        if (installDir == null) return true;
        return !fromProcessHandle(installDir).isEmpty();
    }

    /**
     * Como {@link #isRunning}, pero usando {@link #owners}: si el snapshot del SO es
     * ilegible ({@code UNKNOWN}) devuelve {@code true} en vez de asumir "cerrada".
     */
    public static boolean isRunningDeep(Path installDir) {
        if (installDir == null) return true;
        Owners o = owners(installDir, ProcessSnapshot.DEFAULT_TTL_MS);
        if (o.unknown()) return true;                 // snapshot de SO ilegible → en duda, se asume en marcha
        return !o.isEmpty();
    }

    /** Atribución desde el snapshot del SO: por ejecutable, por argumentos y por árbol de hijos. */
    private static List<Owned> fromSnapshot(List<Proc> procs, Path installDir) {
        // Excluye a la toolbox y a sus ancestros.
        Set<Long> excluded = selfAndAncestors(procs);

        Map<Long, Proc> byPid = new HashMap<>();
        for (Proc p : procs) byPid.put(p.pid(), p);

        // PIDs atribuidos, en orden de descubrimiento.
        Set<Long> owned = new LinkedHashSet<>();
        // PIDs atribuidos solo porque un lanzador Java genérico carga un JAR por ruta
        // relativa: se marcan "probables" para que quien confirma lo sepa.
        Set<Long> probable = new HashSet<>();

        // Clasifica cada proceso: por el ejecutable bajo la carpeta o, si es un
        // lanzador Java, por sus argumentos / línea de comandos.
        for (Proc p : procs) {
            if (!eligible(p, excluded)) continue;
            boolean javaLauncher = isJavaLauncher(p.name());
            boolean exeInside = PathMatch.isInside(p.exePath(), installDir);
            // Atribución por argumentos, con respaldo de línea de comandos si no hay argumentos.
            boolean argsMatch = javaLauncher && (p.args().isEmpty()
                    ? PathMatch.cmdRefersTo(p.cmdLine(), installDir)
                    : PathMatch.argsReferTo(p.args(), installDir));
            // An exact path match wins, so a process that also matches a relative JAR is never
            // marked probable.
            if (exeInside || argsMatch) {
                owned.add(p.pid());                // atribución por ruta exacta: confiable
            } else if (javaLauncher && (p.args().isEmpty()
                    ? PathMatch.cmdRefersToRelativeJar(p.cmdLine(), installDir)
                    : PathMatch.argsReferToRelativeJar(p.args(), installDir))) {
                owned.add(p.pid());
                probable.add(p.pid());             // por JAR relativo: probable, no probado
            }
        }
        if (owned.isEmpty()) return List.of();

        // Propaga la atribución a los hijos de los dueños (iniciados después del padre).
        boolean grew = true;
        // Repeats whole passes until one adds nothing, so a grandchild listed before its parent is
        // still caught on a later pass. Every pass that continues adds at least one PID, so the
        // loop ends.
        while (grew) {
            grew = false;
            for (Proc p : procs) {
                if (owned.contains(p.pid()) || !eligible(p, excluded)) continue;
                Proc parent = byPid.get(p.ppid());
                // A process that started before the owned PID cannot be its child, so its ppid is
                // taken as a reused PID and it is skipped. A start time of 0 or below means
                // unknown and does not block the match.
                if (parent != null && owned.contains(parent.pid())
                        && (p.started() <= 0 || parent.started() <= 0
                            || p.started() >= parent.started())) {
                    owned.add(p.pid());
                    grew = true;
                }
            }
        }

        List<Owned> out = new ArrayList<>();
        for (long pid : owned) {
            Proc p = byPid.get(pid);
            if (p == null) continue;
            // Root means the parent was not attributed. Children added by propagation are never
            // marked probable, even when their parent is.
            boolean root = !owned.contains(p.ppid());
            out.add(new Owned(p.pid(), p.name(), p.exePath(), p.started(), p.hasWindow(), root,
                    probable.contains(pid)));
        }
        return out;
    }

    /**
     * Respaldo vía {@link ProcessHandle} (JDK): enumera cada proceso visible al
     * usuario y atribuye por la ruta de su <em>ejecutable</em>. Todos se marcan raíz.
     * Best‑effort: ante cualquier fallo devuelve lo acumulado hasta entonces.
     */
    private static List<Owned> fromProcessHandle(Path installDir) {
        final long myPid = ProcessHandle.current().pid();
        List<Owned> out = new ArrayList<>();
        try {
            for (ProcessHandle ph : ProcessHandle.allProcesses().toList()) {
                if (ph.pid() == myPid || ph.pid() == 0 || ph.pid() == 4) continue; // toolbox / System Idle / System (kernel): nunca se lista como cliente
                String cmd = ph.info().command().orElse("");
                if (cmd.isBlank()) continue;
                if (!PathMatch.isInside(cmd, installDir)) continue;
                // Los binarios del SO no son el cliente.
                if (isSystemPath(cmd)) continue;
                // 0 when unknown, the same convention fromSnapshot treats as no start time.
                long started = ph.info().startInstant().map(java.time.Instant::toEpochMilli).orElse(0L);
                String name = java.nio.file.Path.of(cmd).getFileName().toString();
                // ProcessHandle gives no window or parent info here, so hasWindow is false and
                // root is true.
                out.add(new Owned(ph.pid(), name, cmd, started, false, true));
            }
        } catch (Exception e) {
            System.err.println("[procesos] no se pudo recorrer ProcessHandle: " + e.getMessage());
        }
        return out;
    }

    /** Excluye el sistema/shells y a la toolbox y sus ancestros. */
    private static boolean eligible(Proc p, Set<Long> excluded) {
        if (p.pid() == 0 || p.pid() == 4) return false;          // System Idle / System (kernel): nunca son el cliente
        if (excluded.contains(p.pid())) return false;
        if (p.exePath() == null || p.exePath().isBlank()) return false; // sin ruta no se puede atribuir
        if (isSystemPath(p.exePath())) return false;           // binario del SO
        if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
            return !"explorer.exe".equalsIgnoreCase(p.name());
        }
        // PID 1 is excluded only outside Windows.
        if (p.pid() == 1) return false;
        return !MAC_SHELL.contains(p.name());
    }

    /**
     * El binario pertenece al <em>sistema</em>: en Windows, bajo {@code SystemRoot};
     * en macOS, bajo {@code /System/}, {@code /usr/libexec/}, {@code /usr/sbin/} o {@code /sbin/}.
     */
    private static boolean isSystemPath(String exePath) {
        if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
            String w = System.getenv("SystemRoot");
            if (w == null || w.isBlank()) w = "C:\\Windows";
            try { return PathMatch.isInside(exePath, java.nio.file.Path.of(w)); }
            catch (Exception e) { return false; }
        }
        String p = exePath == null ? "" : exePath;
        return p.startsWith("/System/") || p.startsWith("/usr/libexec/")
            || p.startsWith("/usr/sbin/") || p.startsWith("/sbin/");
    }

    /** PIDs de la toolbox y su cadena de ancestros (no se auto-atribuyen). */
    private static Set<Long> selfAndAncestors(List<Proc> procs) {
        Set<Long> out = new HashSet<>();
        Map<Long, Long> parentOf = new HashMap<>();
        for (Proc p : procs) parentOf.put(p.pid(), p.ppid());
        long cur = ProcessHandle.current().pid();
        // Stops after 32 steps, at PID 4 or below, on a repeated PID (add returns false, which
        // breaks a ppid cycle), or when the parent is missing from the snapshot.
        for (int i = 0; i < 32 && cur > 4 && out.add(cur); i++) {
            Long next = parentOf.get(cur);
            if (next == null) break;
            cur = next;
        }
        // Respaldo por ProcessHandle por si el parentOf quedó incompleto.
        java.util.Optional<ProcessHandle> ph = java.util.Optional.of(ProcessHandle.current());
        // The ProcessHandle chain is also capped at 32 and adds ancestors the snapshot may lack.
        for (int i = 0; ph.isPresent() && i < 32; i++) {
            out.add(ph.get().pid());
            ph = ph.get().parent();
        }
        return out;
    }

}
