package gt.asistec.toolbox.util;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;

/** Utilidades de color para teñir la ventana de acción con el logo de la app. */
public class ColorUtil {

    /**
     * Color saturado más frecuente entre los píxeles opacos de la imagen, o null
     * si no hay ninguno (logo gris, transparente o imagen sin leer). Los colores se
     * agrupan en cubetas de 16 niveles por canal para que los matices casi iguales
     * cuenten juntos.
     */
    public static Color dominant(Image img) {
        PixelReader pr = img == null ? null : img.getPixelReader();
        if (pr == null) return null;
        Map<Integer, int[]> buckets = new HashMap<>();   // cubeta → {cuenta, argb de muestra}
        int[] best = null;
        for (int y = 0; y < (int) img.getHeight(); y++) {
            for (int x = 0; x < (int) img.getWidth(); x++) {
                int argb = pr.getArgb(x, y);
                if ((argb >>> 24) < 0xE0) continue;                  // no opaco
                Color c = pr.getColor(x, y);
                if (c.getSaturation() < 0.25 || c.getBrightness() < 0.15) continue;  // gris / casi negro
                int key = (argb >> 4) & 0x0F0F0F;
                int[] b = buckets.computeIfAbsent(key, k -> new int[]{0, argb});
                b[0]++;
                if (best == null || b[0] > best[0]) best = b;
            }
        }
        if (best == null) return null;
        int argb = best[1];
        return Color.rgb((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
    }

    public static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** "#rrggbb" del color (sin alfa), para usarlo en estilos CSS. */
    public static String hex(Color c) {
        return String.format("#%02x%02x%02x",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));
    }
}
