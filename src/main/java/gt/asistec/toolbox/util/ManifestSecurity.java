package gt.asistec.toolbox.util;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Validación de lo que el manifest.json de un paquete pide abrir o ejecutar. */
public final class ManifestSecurity {

    private ManifestSecurity() {}

    /**
     * Resuelve {@code rel} dentro de {@code base}. SecurityException si es absoluta
     * (/x, \x, C:\x) o si sale de la carpeta ("../x", "a/../../x").
     */
    public static Path safeResolve(Path base, String rel) {
        if (rel == null || rel.isBlank()) throw new SecurityException("Ruta vacía en el manifest.");
        String r = rel.trim().replace('\\', '/');
        if (r.startsWith("/") || (r.length() > 1 && r.charAt(1) == ':')) {
            throw new SecurityException("Ruta absoluta no permitida en el manifest: " + rel);
        }
        Path root = base.toAbsolutePath().normalize();
        Path p;
        try {
            p = root.resolve(r).normalize();
        } catch (InvalidPathException e) {
            throw new SecurityException("Ruta inválida en el manifest: " + rel);
        }
        if (!p.startsWith(root)) throw new SecurityException("Ruta fuera de la carpeta de la app: " + rel);
        return p;
    }

    /**
     * Solo opciones simples -X… y -D… sin espacios ni comillas. Se descartan agentes,
     * classpath/módulos, {@code @archivos} y las -X que cambian lo que se ejecuta.
     */
    public static List<String> safeJvmArgs(List<String> jvmArgs) {
        List<String> out = new ArrayList<>();
        if (jvmArgs == null) return out;
        for (String a : jvmArgs) {
            if (a != null && allowed(a)) out.add(a);
            else if (a != null && !a.isBlank()) System.err.println("[manifest] jvmArg descartado: " + a);
        }
        return out;
    }

    private static boolean allowed(String a) {
        if (a.length() < 3 || a.chars().anyMatch(c -> Character.isWhitespace(c) || c == '"' || c == '\'')) return false;
        if (a.startsWith("-D")) return true;
        if (!a.startsWith("-X")) return false;
        String l = a.toLowerCase(Locale.ROOT);
        return !(l.startsWith("-xbootclasspath") || l.startsWith("-xrun")
                || l.startsWith("-xx:on") || l.startsWith("-xx:flags") || l.startsWith("-xx:vmoptionsfile"));
    }
}
