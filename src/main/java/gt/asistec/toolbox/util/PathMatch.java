package gt.asistec.toolbox.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * ¿Un ejecutable o una línea de comandos apunta dentro de una carpeta de instalación?
 * Compara por segmentos de ruta ({@code /apps/a} no contiene {@code /apps/ab}); en
 * Windows sin distinguir mayúsculas, como las rutas del propio SO.
 */
public final class PathMatch {

    private PathMatch() {}

    /** La ruta absoluta {@code path} es {@code dir} o está dentro de ella. */
    public static boolean isInside(String path, Path dir) {
        if (path == null || dir == null) return false;
        String s = path.trim();
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        if (s.isEmpty()) return false;
        try {
            Path p = Path.of(s);
            // Una ruta relativa depende del directorio de trabajo del otro proceso: no prueba nada.
            return p.isAbsolute() && p.normalize().startsWith(dir.toAbsolutePath().normalize());
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /** Algún argumento (o el valor de un {@code -opción=valor}, o una entrada de un classpath) está dentro de {@code dir}. */
    public static boolean argsReferTo(List<String> args, Path dir) {
        if (args == null) return false;
        for (String a : args) {
            if (a == null) continue;
            int eq = a.indexOf('=');
            String v = a.startsWith("-") && eq > 0 ? a.substring(eq + 1) : a;
            for (String piece : v.split(Pattern.quote(File.pathSeparator))) {
                if (isInside(piece, dir)) return true;
            }
        }
        return false;
    }

    /** Como {@link #argsReferTo} sobre una línea de comandos completa (con comillas dobles). */
    public static boolean cmdRefersTo(String cmdLine, Path dir) {
        return argsReferTo(tokenize(cmdLine), dir);
    }

    /** {@code -jar X} con X relativo que existe dentro de {@code dir}: probable, no probado. */
    public static boolean argsReferToRelativeJar(List<String> args, Path dir) {
        if (args == null || dir == null) return false;
        Path root = dir.toAbsolutePath().normalize();
        for (int i = 0; i + 1 < args.size(); i++) {
            if (!"-jar".equals(args.get(i)) || args.get(i + 1) == null) continue;
            try {
                Path jar = Path.of(args.get(i + 1));
                if (jar.isAbsolute()) continue;
                Path r = root.resolve(jar).normalize();
                if (r.startsWith(root) && Files.isRegularFile(r)) return true;
            } catch (InvalidPathException ignored) {
                // argumento que no es una ruta
            }
        }
        return false;
    }

    public static boolean cmdRefersToRelativeJar(String cmdLine, Path dir) {
        return argsReferToRelativeJar(tokenize(cmdLine), dir);
    }

    /** Parte una línea de comandos por espacios, respetando lo que va entre comillas dobles. */
    private static List<String> tokenize(String cmdLine) {
        List<String> out = new ArrayList<>();
        if (cmdLine == null) return out;
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, any = false;
        for (char c : cmdLine.toCharArray()) {
            if (c == '"') { quoted = !quoted; any = true; }
            else if (Character.isWhitespace(c) && !quoted) {
                if (any) out.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else { cur.append(c); any = true; }
        }
        if (any) out.add(cur.toString());
        return out;
    }
}
