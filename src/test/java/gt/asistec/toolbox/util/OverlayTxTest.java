/*
 * Tests OverlayTx, the undo journal behind in-place updates, once through InstallerService and
 * once directly. Both tests share one temporary home and close the local database after all tests.
 * Each test ends by requiring the overlay-tx folder under the app data dir to be empty, so any
 * journal left behind fails the test.
 */
package gt.asistec.toolbox.util;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.service.InstallerService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class OverlayTxTest {

    @TempDir static Path home;

    @BeforeAll
    static void openDb() throws Exception {
        TestSupport.useHome(home);
    }

    @AfterAll
    static void closeDb() { LocalDatabase.close(); }

    @Test
    void failedWriteRollsBackTheUpdate() throws Exception {
        // Version 1.0 installs "datos" as a plain file holding "viejo", which the 2.0 package
        // later needs as a folder.
        InstallerService.install(pkg("v1.7z", "1.0", "lib/app.jar", "v1", "datos", "viejo"), "tx", null, null);
        Path dir = PlatformUtil.getAppsBaseDir().resolve("tx");
        // El paquete nuevo trae "datos" como carpeta: la instalación tiene ahí un archivo y la
        // escritura falla a mitad de camino.
        Path v2 = pkg("v2.7z", "2.0", "lib/app.jar", "v2", "nuevo.txt", "n", "datos/x", "x");

        // applyUpdate must pass the IOException on to the caller. The checks after it show that
        // jar, datos and manifest are back at 1.0, and nuevo.txt, which comes before datos/x in
        // the archive because pkg keeps insertion order, has been removed.
        assertThrows(IOException.class, () -> InstallerService.applyUpdate(v2, "tx", null, null));

        assertEquals("v1", Files.readString(dir.resolve("lib/app.jar")));
        assertEquals("viejo", Files.readString(dir.resolve("datos")));
        assertTrue(Files.readString(dir.resolve("manifest.json")).contains("\"1.0\""));
        assertFalse(Files.exists(dir.resolve("nuevo.txt")));
        // The sibling folder that holds the set-aside originals must not outlive the rollback.
        assertFalse(Files.exists(dir.resolveSibling(".tx.asistec-old")));
        assertNoJournal();
    }

    @Test
    void journalLeftByACrashIsReplayedAtStart() throws Exception {
        Path dir = home.resolve("crash");
        Files.createDirectories(dir.resolve("lib"));
        Files.writeString(dir.resolve("lib/app.jar"), "v1");
        Files.writeString(dir.resolve("leeme.txt"), "sin tocar");

        OverlayTx tx = OverlayTx.begin("crash", "2.0", dir);
        // Only lib/app.jar, the file about to be overwritten, is set aside, and the second list is
        // empty. leeme.txt is never staged and must come through the replay untouched.
        tx.stageAside(List.of(dir.resolve("lib/app.jar")), List.of());
        Files.writeString(dir.resolve("lib/app.jar"), "v2");
        // Each file is tracked right after it is written: the rewritten jar and the new nuevo.txt.
        tx.trackCreated(dir.resolve("lib/app.jar"));
        Files.writeString(dir.resolve("nuevo.txt"), "n");
        tx.trackCreated(dir.resolve("nuevo.txt"));
        // Corte: ni commit ni close. El siguiente arranque lo deshace.

        OverlayTx.replayPending();

        // Replay restores the staged v1, deletes the tracked nuevo.txt and leaves the untracked
        // leeme.txt as it was.
        assertEquals("v1", Files.readString(dir.resolve("lib/app.jar")));
        assertEquals("sin tocar", Files.readString(dir.resolve("leeme.txt")));
        assertFalse(Files.exists(dir.resolve("nuevo.txt")));
        assertFalse(Files.exists(dir.resolveSibling(".crash.asistec-old")));
        assertNoJournal();
    }

    private static void assertNoJournal() throws IOException {
        Path j = PlatformUtil.getAppDataDir().resolve("overlay-tx");
        // Files.list throws if the folder does not exist, so this helper needs the journal folder
        // to exist and be empty.
        try (Stream<Path> s = Files.list(j)) { assertEquals(0, s.count()); }
    }

    /** Paquete .7z con manifest de la versión dada y pares ruta/contenido. */
    private static Path pkg(String name, String version, String... files) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        // The manifest id is always "tx" whatever the archive name; only the version changes.
        entries.put("manifest.json", "{\"id\":\"tx\",\"name\":\"Tx\",\"version\":\"" + version + "\"}");
        // Arguments are read in pairs of path and content: ("lib/app.jar", "v1", "datos", "viejo")
        // gives two entries, and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2) entries.put(files[i], files[i + 1]);
        return TestSupport.sevenZ(home.resolve(name), entries);
    }
}
