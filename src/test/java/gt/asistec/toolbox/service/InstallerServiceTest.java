/*
 * Tests InstallerService install, launch and uninstall on 7z packages that TestSupport builds
 * under a temporary home. Each test builds a package from a name-to-content map and installs it.
 * It then inspects the app folder, the installed_apps row and the latest history row through a
 * small query helper. The local database stays open across tests and is closed once at the end, so
 * rows written by earlier tests remain visible.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.util.PlatformUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class InstallerServiceTest {

    @TempDir static Path home;

    @BeforeAll
    static void openDb() throws Exception {
        TestSupport.useHome(home);
    }

    @AfterAll
    static void closeDb() { LocalDatabase.close(); }

    @Test
    void packageInstallRegistersRowAndHistory() throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        // The unknown field checks that install tolerates extra manifest keys. mainJar points at a
        // file shipped inside the package.
        files.put("manifest.json", "{\"id\":\"demo\",\"name\":\"Demo\",\"version\":\"1.2.0\","
                + "\"mainJar\":\"lib/demo.jar\",\"desconocido\":true}");
        files.put("lib/demo.jar", "contenido");
        List<Double> progress = new ArrayList<>();

        AppManifest m = InstallerService.install(sevenZ("demo.7z", files), "demo", null, progress::add);

        Path dir = PlatformUtil.getAppsBaseDir().resolve("demo");
        assertEquals("1.2.0", m.version);
        assertEquals("contenido", Files.readString(dir.resolve("lib/demo.jar")));
        // Compared with the absolute path, so installedDir returns the folder under the apps base
        // directory in absolute form.
        assertEquals(dir.toAbsolutePath(), InstallerService.installedDir("demo"));
        assertEquals("1.2.0", one("SELECT version FROM installed_apps WHERE app_id = ?", "demo"));
        assertEquals("INSTALL 1 1.2.0", lastHistory("demo"));
        assertEquals(1.0, progress.get(progress.size() - 1));
    }

    @Test
    void escapingArchiveEntryIsRefusedAndRecordedAsFailed() throws Exception {
        String escaped = "asistec-escape-" + UUID.randomUUID() + ".txt";
        Map<String, String> files = new LinkedHashMap<>();
        files.put("manifest.json", "{\"id\":\"evil\",\"name\":\"Evil\",\"version\":\"1.0\"}");
        // The random name keeps leftovers from earlier runs from affecting the check below. The
        // ../ prefix aims one level above the extraction target.
        files.put("../" + escaped, "x");
        Path pkg = sevenZ("evil.7z", files);

        assertThrows(IOException.class, () -> InstallerService.install(pkg, "evil", null, null));

        // The escaped entry would land in the system temp directory, so its absence there shows
        // nothing was written outside the target.
        assertFalse(Files.exists(Path.of(System.getProperty("java.io.tmpdir"), escaped)));
        assertFalse(InstallerService.isInstalled("evil"));
        // A failed install is still recorded, with ok 0 and an empty version, because lastHistory
        // maps a null version to an empty string.
        assertEquals("INSTALL 0 ", lastHistory("evil"));
    }

    /** Abrir: el lanzador del manifest corre como proceso hijo, con la carpeta de la app como directorio. */
    @Test
    void openStartsTheLauncherFromTheManifest() throws Exception {
        // Before reporting, the launcher writes 300000 bytes each to stdout and stderr, more than
        // a pipe holds, so the script blocks unless launch drains or redirects the child's output.
        // It then writes its pid and working directory to a temporary file and renames it, so the
        // test never reads a half-written file, and it stays alive by exec-ing sleep.
        InstallerService.install(sevenZ("abrir.7z", Map.of(
                "manifest.json", "{\"id\":\"abrir\",\"name\":\"Abrir\",\"version\":\"1.0.0\","
                        + "\"launch\":{\"linux\":\"run.sh\",\"mac\":\"run.sh\",\"windows\":\"run.sh\"}}",
                // Antes de avisar, la app llena la consola: más de lo que cabe en una tubería.
                "run.sh", "#!/bin/sh\nhead -c 300000 /dev/zero; head -c 300000 /dev/zero >&2\n"
                        + "echo \"$$ $(pwd)\" > abierta.tmp && mv abierta.tmp abierta.txt\nexec sleep 60\n")),
                "abrir", null, null);
        Path dir = InstallerService.installedDir("abrir"), seen = dir.resolve("abierta.txt");

        InstallerService.launch("abrir", InstallerService.loadManifest("abrir"));

        // Polls for up to 10 s. If the file never appears, readString below fails the test.
        long end = System.currentTimeMillis() + 10_000;
        while (!Files.exists(seen) && System.currentTimeMillis() < end) Thread.sleep(50);
        String[] pidAndDir = Files.readString(seen).trim().split(" ", 2);
        ProcessHandle app = ProcessHandle.of(Long.parseLong(pidAndDir[0])).orElseThrow();
        try {
            assertTrue(app.isAlive());
            // The script execs sleep, so the pid it wrote belongs to the launched process itself,
            // and that process's parent must be this JVM.
            assertEquals(ProcessHandle.current().pid(), app.parent().orElseThrow().pid());
            // Compared with the real path so that symlinks in the temporary directory do not break
            // the match.
            assertEquals(dir.toRealPath().toString(), pidAndDir[1]);
        } finally {
            // Kills the sleeping child even when an assertion fails.
            app.destroyForcibly();
        }
    }

    @Test
    void uninstallRemovesFolderAndRowAndRecordsIt() throws Exception {
        InstallerService.install(sevenZ("quitar.7z", Map.of(
                "manifest.json", "{\"id\":\"quitar\",\"name\":\"Quitar\",\"version\":\"2.0.0\"}",
                "datos/a.txt", "a")), "quitar", null, null);
        Path dir = InstallerService.installedDir("quitar");

        InstallerService.uninstall("quitar");

        assertFalse(Files.exists(dir));
        assertNull(one("SELECT version FROM installed_apps WHERE app_id = ?", "quitar"));
        assertEquals("UNINSTALL 1 2.0.0", lastHistory("quitar"));
    }

    /** Desinstalar un complemento que vive en la carpeta de otra app instalada no borra esa carpeta. */
    @Test
    void uninstallingAComponentKeepsTheFolderItSharesWithAnotherApp() throws Exception {
        InstallerService.install(sevenZ("anfitrion.7z", Map.of(
                "manifest.json", "{\"id\":\"anfitrion\",\"name\":\"Anfitrion\",\"version\":\"1.0.0\"}",
                "datos/a.txt", "a")), "anfitrion", "comun", null);
        InstallerService.install(sevenZ("complemento.7z", Map.of(
                "manifest.json", "{\"id\":\"complemento\",\"name\":\"Complemento\",\"version\":\"1.0.0\"}",
                "plugin.txt", "p")), "complemento", "comun", false, true, null);
        Path dir = InstallerService.installedDir("anfitrion");

        // The component shares the host's folder, so uninstalling it must drop its own
        // registration while leaving the host's files and manifest in place.
        InstallerService.uninstall("complemento");

        assertFalse(InstallerService.isInstalled("complemento"));
        assertEquals("a", Files.readString(dir.resolve("datos/a.txt")));
        assertTrue(Files.readString(dir.resolve("manifest.json")).contains("anfitrion"));
    }

    private static Path sevenZ(String name, Map<String, String> files) throws IOException {
        return TestSupport.sevenZ(home.resolve(name), files);
    }

    private static String lastHistory(String appId) throws Exception {
        // Returns the app's latest row as action, ok and version separated by spaces. ifnull turns
        // a null version into an empty string, so the text still ends in a space.
        return one("SELECT action || ' ' || ok || ' ' || ifnull(version, '') FROM history"
                + " WHERE app_id = ? ORDER BY id DESC LIMIT 1", appId);
    }

    /**
     * Returns the first column of the first row, or null when no row matches, and closes both the
     * statement and the result set.
     */
    private static String one(String sql, String appId) throws Exception {
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(sql)) {
            ps.setString(1, appId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
