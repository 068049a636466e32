package gt.asistec.toolbox.util;

import gt.asistec.toolbox.service.FileInUseException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Transacción de una actualización superpuesta: los archivos que se reemplazan o borran se
 * apartan (rename) a una carpeta hermana de la instalación, y los que se crean se anotan.
 * Todo queda en un diario en disco ANTES de tocar nada, para que un corte (ToolBox cerrada a
 * la fuerza, apagón) se deshaga en el siguiente arranque con {@link #replayPending()}.
 *
 * <p>Diario ({@code <datos>/overlay-tx/<appId>.journal}), una línea por paso, campos
 * separados por tabulador: {@code B appId versión carpeta apartados}, luego {@code S ruta}
 * (apartado) y {@code C ruta} (creado).</p>
 */
public final class OverlayTx implements AutoCloseable {

    private final String appId;
    private final Path installDir;
    private final Path aside;
    private final Path journal;
    private final BufferedWriter out;
    private boolean committed;

    private OverlayTx(String appId, Path installDir, Path aside, Path journal, BufferedWriter out) {
        this.appId = appId;
        this.installDir = installDir;
        this.aside = aside;
        this.journal = journal;
        this.out = out;
    }

    /** Abre la transacción: escribe el diario antes de tocar la instalación. */
    public static OverlayTx begin(String appId, String version, Path installDir) throws IOException {
        Path dir = installDir.toAbsolutePath().normalize();
        // Hermana de la instalación: mismo volumen (rename), y fuera de la carpeta que se
        // puede borrar entera en una reinstalación.
        Path aside = dir.resolveSibling("." + dir.getFileName() + ".asistec-old");
        Path journal = journalDir().resolve(
                appId.replaceAll("[^A-Za-z0-9._-]", "_") + ".journal");
        // Un diario que quedó de antes se deshace primero; si no se puede, no se sigue.
        if (Files.exists(journal) && !rollback(journal)) {
            throw new IOException("Una actualización anterior de " + appId
                    + " quedó a medias y no se pudo deshacer.");
        }
        // Restos de un commit que no alcanzó a limpiar.
        deleteTree(aside);
        Files.createDirectories(journal.getParent());
        BufferedWriter w = Files.newBufferedWriter(journal, StandardCharsets.UTF_8);
        OverlayTx tx = new OverlayTx(appId, dir, aside, journal, w);
        tx.line("B", appId + "\t" + version + "\t" + dir + "\t" + aside);
        AppCloseLog.log(appId, "transacción abierta para la v" + version + " en " + dir);
        return tx;
    }

    /**
     * Aparta cada archivo (y cada carpeta) que existe. Si uno no se puede mover porque está en
     * uso, lo ya apartado en esta llamada vuelve a su lugar y se lanza {@link FileInUseException}.
     */
    public void stageAside(List<Path> targets, List<Path> dirs) throws IOException, FileInUseException {
        List<Path> all = new ArrayList<>(targets);
        all.addAll(dirs);
        List<Path> moved = new ArrayList<>();
        for (Path t : all) {
            Path src = t.toAbsolutePath().normalize();
            if (!Files.exists(src, LinkOption.NOFOLLOW_LINKS)) continue;
            Path dst = aside.resolve(installDir.relativize(src));
            Files.createDirectories(dst.getParent());
            line("S", src.toString());   // primero el diario, después el movimiento
            try {
                Files.move(src, dst);
                moved.add(src);
            } catch (FileSystemException e) {
                for (int i = moved.size() - 1; i >= 0; i--) {
                    Path back = moved.get(i);
                    try {
                        Files.move(aside.resolve(installDir.relativize(back)), back,
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ex) {
                        AppCloseLog.log(appId, "no se pudo devolver " + back + ": " + ex.getMessage());
                    }
                }
                AppCloseLog.log(appId, "archivo en uso, no se pudo apartar: " + src + " (" + e.getMessage() + ")");
                throw new FileInUseException(src, e);
            }
        }
        AppCloseLog.log(appId, "apartados " + moved.size() + " archivos");
    }

    /** Anota un archivo nuevo: se borra si la transacción vuelve atrás. */
    public void trackCreated(Path path) throws IOException {
        line("C", path.toAbsolutePath().normalize().toString());
    }

    /** Confirma: se borra el diario (punto de no retorno) y luego los apartados. */
    public void commit() throws IOException {
        out.close();
        Files.delete(journal);
        committed = true;
        try {
            deleteTree(aside);
        } catch (IOException e) {
            AppCloseLog.log(appId, "no se pudieron borrar los archivos apartados: " + e.getMessage());
        }
        AppCloseLog.log(appId, "transacción confirmada");
    }

    /** Sin commit, vuelve atrás: quita lo creado, restaura lo apartado y borra el diario. */
    @Override
    public void close() {
        if (committed) return;
        try { out.close(); } catch (IOException ignored) { }
        rollback(journal);
    }

    /**
     * Archivos que ahora no se pueden apartar (en uso). Se prueba con un rename de ida y
     * vuelta; todos quedan en su lugar.
     */
    public static List<Path> probeAside(List<Path> targets) {
        List<Path> locked = new ArrayList<>();
        for (Path t : targets) {
            if (!Files.exists(t, LinkOption.NOFOLLOW_LINKS)) continue;
            Path probe = t.resolveSibling(t.getFileName() + ".asistec-probe");
            try {
                Files.move(t, probe);
            } catch (IOException e) {
                locked.add(t);
                continue;
            }
            try {
                Files.move(probe, t);
            } catch (IOException e) {
                // Un antivirus puede tomar el archivo recién renombrado: un reintento breve.
                try {
                    Thread.sleep(500);
                    Files.move(probe, t);
                } catch (Exception again) {
                    System.err.println("[overlay] no se pudo devolver " + probe + " → " + t + ": " + again.getMessage());
                    locked.add(t);
                }
            }
        }
        return locked;
    }

    /** Al arrancar: deshace cada transacción que un corte dejó abierta. */
    public static void replayPending() {
        Path dir = journalDir();
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.journal")) {
            for (Path j : ds) rollback(j);
        } catch (IOException e) {
            System.err.println("[overlay] no se pudo revisar " + dir + ": " + e.getMessage());
        }
    }

    private static Path journalDir() {
        return PlatformUtil.getAppDataDir().resolve("overlay-tx");
    }

    private void line(String kind, String value) throws IOException {
        out.write(kind + "\t" + value);
        out.newLine();
        out.flush();
    }

    /** Deshace lo que dice el diario. true si todo volvió a su lugar (y el diario se borró). */
    private static boolean rollback(Path journal) {
        String appId = journal.getFileName().toString().replaceFirst("\\.journal$", "");
        try {
            List<String> lines = Files.readAllLines(journal, StandardCharsets.UTF_8);
            String[] head = lines.isEmpty() ? new String[0] : lines.get(0).split("\t");
            if (head.length < 5 || !"B".equals(head[0])) {
                // Diario sin cabecera completa: el corte fue antes de tocar nada.
                Files.delete(journal);
                return true;
            }
            appId = head[1];
            Path installDir = Path.of(head[3]);
            Path aside = Path.of(head[4]);
            List<Path> staged = new ArrayList<>();
            List<Path> created = new ArrayList<>();
            for (String l : lines.subList(1, lines.size())) {
                int tab = l.indexOf('\t');
                if (tab < 0) continue;   // línea cortada por el corte
                Path p = Path.of(l.substring(tab + 1));
                if (l.startsWith("S\t")) staged.add(p);
                else if (l.startsWith("C\t")) created.add(p);
            }
            boolean ok = true;
            for (int i = created.size() - 1; i >= 0; i--) {
                try { Files.deleteIfExists(created.get(i)); }
                catch (IOException e) { ok = false; AppCloseLog.log(appId, "no se pudo quitar " + created.get(i) + ": " + e.getMessage()); }
            }
            int restored = 0;
            for (int i = staged.size() - 1; i >= 0; i--) {
                Path orig = staged.get(i);
                Path from = aside.resolve(installDir.relativize(orig));
                if (!Files.exists(from, LinkOption.NOFOLLOW_LINKS)) continue;
                try {
                    Files.createDirectories(orig.getParent());
                    Files.move(from, orig, StandardCopyOption.REPLACE_EXISTING);
                    restored++;
                } catch (IOException e) {
                    ok = false;
                    AppCloseLog.log(appId, "no se pudo restaurar " + orig + ": " + e.getMessage());
                }
            }
            if (!ok) {
                // Se deja el diario: el próximo arranque lo vuelve a intentar.
                AppCloseLog.log(appId, "vuelta atrás INCOMPLETA de la v" + head[2] + "; se reintentará");
                return false;
            }
            deleteTree(aside);
            Files.delete(journal);
            AppCloseLog.log(appId, "vuelta atrás de la v" + head[2] + ": " + restored
                    + " archivos restaurados, " + created.size() + " nuevos quitados");
            return true;
        } catch (IOException e) {
            AppCloseLog.log(appId, "no se pudo deshacer la transacción " + journal + ": " + e.getMessage());
            return false;
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        List<Path> all;
        try (Stream<Path> s = Files.walk(dir)) { all = new ArrayList<>(s.toList()); }
        all.sort(Comparator.reverseOrder());
        for (Path p : all) Files.deleteIfExists(p);
    }
}
