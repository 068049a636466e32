package gt.asistec.toolbox.util;

import gt.asistec.toolbox.model.AppManifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Restaura el permiso de ejecución en los archivos de una instalación en
 * Linux/macOS. Se marcan los archivos que cumplen {@link #shouldBeExecutable}
 * y los que el manifiesto declara en {@code launch} y {@code java} para el SO
 * actual. En Windows no hace nada.
 */
public final class PosixExec {

    private PosixExec() {}

    public static void makeExecutable(Path installDir, AppManifest manifest) {
        // Windows has no POSIX permission bits, so nothing is done there. A missing or
        // non-directory installDir is also a no-op.
        if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) return;
        if (installDir == null || !Files.isDirectory(installDir)) return;
        int n = 0;
        try (Stream<Path> walk = Files.walk(installDir)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                if (!Files.isRegularFile(p)) continue;
                // Separators are normalised to '/' so the patterns in shouldBeExecutable match on
                // every platform.
                String rel = installDir.relativize(p).toString().replace('\\', '/');
                if (shouldBeExecutable(rel) && addExecBit(p)) n++;
            }
        } catch (Exception e) {
            // A failed walk is only logged; the manifest entries are still processed afterwards.
            System.err.println("[install] no se pudo recorrer para +x: " + e.getMessage());
        }
        // n counts successful changes, so a file matched both by the walk and by the manifest
        // counts twice.
        n += fromManifest(installDir, manifest);
        if (n > 0) System.out.println("[install] permiso de ejecución restaurado en " + n + " archivo(s)");
    }

    /** Qué archivos deben quedar ejecutables (rutas relativas con '/', sin distinguir mayúsculas). */
    static boolean shouldBeExecutable(String rel) {
        // For example, "jdk/bin/java", "run.sh" and "lib/jli/libjli.so" match, while
        // "lib/libjava.so" does not.
        String low = rel.toLowerCase();
        // Cualquier archivo bajo un directorio bin/.
        if (low.equals("bin") || low.startsWith("bin/") || low.contains("/bin/")) return true;
        // Scripts de lanzamiento.
        if (low.endsWith(".sh") || low.endsWith(".command")) return true;
        // Ejecutables de un bundle .app de macOS.
        if (low.contains("contents/macos/")) return true;
        // Binarios del runtime Java.
        if (low.endsWith("/jspawnhelper") || low.equals("lib/jspawnhelper")) return true;
        if (low.endsWith("/jexec") || low.equals("lib/jexec")) return true;
        if (low.contains("/lib/jli/") || low.startsWith("lib/jli/")) return true;
        return false;
    }

    /** Añade el bit de ejecución allí donde ya hay permiso de lectura. */
    private static boolean addExecBit(Path f) {
        try {
            Set<PosixFilePermission> p = new HashSet<>(Files.getPosixFilePermissions(f));
            // Execute is granted only to classes that can already read, so rw-r----- becomes
            // rwxr-x---. The method returns true even if the set did not change.
            if (p.contains(PosixFilePermission.OWNER_READ))  p.add(PosixFilePermission.OWNER_EXECUTE);
            if (p.contains(PosixFilePermission.GROUP_READ))  p.add(PosixFilePermission.GROUP_EXECUTE);
            if (p.contains(PosixFilePermission.OTHERS_READ)) p.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(f, p);
            return true;
        } catch (UnsupportedOperationException | IOException e) {
            // Filesystems without POSIX attributes end up here, and the file is not counted.
            return false;
        }
    }

    /** Marca ejecutables las rutas de launch/java del manifiesto para el SO actual. */
    private static int fromManifest(Path installDir, AppManifest manifest) {
        if (manifest == null) return 0;
        String os = PlatformUtil.osKey();
        int n = 0;
        for (Map<String, String> m : List.of(
                manifest.launch != null ? manifest.launch : Map.<String, String>of(),
                manifest.java != null ? manifest.java : Map.<String, String>of())) {
            // The keys are osKey() values, so only the entry for this OS is used. Blank or absent
            // entries are skipped.
            String rel = m.get(os);
            if (rel == null || rel.isBlank()) continue;
            try {
                Path target = ManifestSecurity.safeResolve(installDir, rel);
                if (Files.isRegularFile(target) && addExecBit(target)) n++;
            } catch (SecurityException ignored) {
                // ruta rechazada: se omite
            }
        }
        return n;
    }
}
