package gt.asistec.toolbox.util;

/** Comparación de versiones por números separados por puntos ("1.10.0" > "1.9.3"). */
public final class VersionComparator {

    private VersionComparator() {}

    /** true si {@code a} es estrictamente más nueva que {@code b}. Los segmentos que faltan valen 0. */
    public static boolean isNewer(String a, String b) {
        return compare(a, b) > 0;
    }

    /** Solo dígitos y puntos ("1.2.3"); nada de sufijos como "-beta". */
    public static boolean isStrictlyNumeric(String v) {
        return v != null && v.matches("\\d+(\\.\\d+)*");
    }

    static int compare(String a, String b) {
        String[] x = segments(a), y = segments(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            // Sin ceros a la izquierda, el número más largo es el mayor; a igual largo, orden de texto.
            int c = p.length() != q.length() ? Integer.compare(p.length(), q.length()) : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }

    /** Parte numérica inicial de cada segmento ("0-dev" → "0"), sin ceros a la izquierda. */
    private static String[] segments(String v) {
        String[] parts = (v == null ? "" : v.trim()).split("\\.");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            int end = 0;
            while (end < p.length() && Character.isDigit(p.charAt(end))) end++;
            String n = p.substring(0, end).replaceFirst("^0+", "");
            parts[i] = n.isEmpty() ? "0" : n;
        }
        return parts;
    }
}
