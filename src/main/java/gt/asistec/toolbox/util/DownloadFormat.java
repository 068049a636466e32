package gt.asistec.toolbox.util;

import gt.asistec.toolbox.service.DownloadService;

/** Texto de progreso de una descarga: "12.3 MB / 45.6 MB · 1.2 MB/s · 27 s restantes". */
public final class DownloadFormat {

    private DownloadFormat() {}

    public static String stats(DownloadService.Progress p) {
        if (p == null) return "";
        StringBuilder sb = new StringBuilder(size(p.bytesRead()));
        // Tamaño total, velocidad y tiempo restante solo cuando se conocen.
        if (p.totalBytes() > 0) sb.append(" / ").append(size(p.totalBytes()));
        if (p.bytesPerSec() > 0) sb.append(" · ").append(size((long) p.bytesPerSec())).append("/s");
        if (p.etaSeconds() > 0) sb.append(" · ").append(time(p.etaSeconds())).append(" restantes");
        return sb.toString();
    }

    private static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = bytes;
        int u = -1;
        while (v >= 1024 && u < units.length - 1) { v /= 1024; u++; }
        return String.format("%.1f %s", v, units[u]);
    }

    private static String time(long s) {
        if (s < 60) return s + " s";
        if (s < 3600) return (s / 60) + " min " + (s % 60) + " s";
        return (s / 3600) + " h " + (s % 3600 / 60) + " min";
    }
}
