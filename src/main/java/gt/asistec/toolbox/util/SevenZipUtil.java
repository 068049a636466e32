/*
 * Extracts a 7z archive into a destination folder and reports progress as the fraction of
 * uncompressed bytes written. extract first adds up the declared sizes of all non-directory
 * entries to get a total. It then streams each entry through a 64 KiB buffer. Every entry name
 * goes through target, which resolves it against the normalized root and rejects any path that
 * escapes it before anything is written.
 */
package gt.asistec.toolbox.util;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.function.Consumer;

/** Descompresión de paquetes .7z (commons-compress). */
public final class SevenZipUtil {

    private SevenZipUtil() {}

    /**
     * Extrae {@code archive} en {@code dest}, informando progreso 0–1 por bytes (puede ser null).
     * Una entrada que sale de {@code dest} ("../x", "/x") aborta con IOException.
     */
    public static void extract(Path archive, Path dest, Consumer<Double> progress) throws IOException {
        // Normalizing once here lets target compare every entry against the same absolute root.
        Path root = dest.toAbsolutePath().normalize();
        Files.createDirectories(root);
        try (SevenZFile zf = SevenZFile.builder().setPath(archive).get()) {
            long total = 0;
            // Math.max ignores negative sizes; if total stays 0, pct stays 0 and only the final
            // 1.0 is reported.
            for (SevenZArchiveEntry e : zf.getEntries()) if (!e.isDirectory()) total += Math.max(0, e.getSize());
            long done = 0;
            double last = 0;
            byte[] buf = new byte[64 * 1024];
            SevenZArchiveEntry e;
            while ((e = zf.getNextEntry()) != null) {
                // Resolved before the anti-item skip, so even a skipped entry with an escaping
                // name aborts extraction.
                Path out = target(root, e.getName());
                if (e.isAntiItem()) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (OutputStream os = Files.newOutputStream(out)) {
                    int n;
                    while (e.hasStream() && (n = zf.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        done += n;
                        // Avisos cada 1% como mínimo.
                        double pct = total > 0 ? Math.min((double) done / total, 1.0) : 0;
                        // Reports only when pct rose at least 0.01 since the last report: with
                        // last at 0.305, 0.312 is skipped and 0.315 is sent.
                        if (progress != null && pct - last >= 0.01) {
                            progress.accept(pct);
                            last = pct;
                        }
                    }
                }
            }
        }
        // Sent even when total was 0 or the last report was below 1.0, so a listener always sees
        // completion.
        if (progress != null) progress.accept(1.0);
    }

    /** Destino de una entrada; las barras de Windows cuentan como separador. */
    private static Path target(Path root, String name) throws IOException {
        if (name == null || name.isBlank()) throw new IOException("El paquete tiene una entrada sin nombre.");
        try {
            Path p = root.resolve(name.replace('\\', '/')).normalize();
            // The root itself is rejected too: a name like "a/.." normalizes to root and falls
            // through to the exception.
            if (p.startsWith(root) && !p.equals(root)) return p;
        } catch (InvalidPathException ignored) {
            // se rechaza abajo
        }
        throw new IOException("Entrada del paquete fuera de la carpeta destino (rechazada): " + name);
    }
}
