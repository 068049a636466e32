package gt.asistec.toolbox.service;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.util.PlatformUtil;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
        files.put("manifest.json", "{\"id\":\"demo\",\"name\":\"Demo\",\"version\":\"1.2.0\","
                + "\"mainJar\":\"lib/demo.jar\",\"desconocido\":true}");
        files.put("lib/demo.jar", "contenido");
        List<Double> progress = new ArrayList<>();

        AppManifest m = InstallerService.install(sevenZ("demo.7z", files), "demo", null, progress::add);

        Path dir = PlatformUtil.getAppsBaseDir().resolve("demo");
        assertEquals("1.2.0", m.version);
        assertEquals("contenido", Files.readString(dir.resolve("lib/demo.jar")));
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
        files.put("../" + escaped, "x");
        Path pkg = sevenZ("evil.7z", files);

        assertThrows(IOException.class, () -> InstallerService.install(pkg, "evil", null, null));

        assertFalse(Files.exists(Path.of(System.getProperty("java.io.tmpdir"), escaped)));
        assertFalse(InstallerService.isInstalled("evil"));
        assertEquals("INSTALL 0 ", lastHistory("evil"));
    }

    private static Path sevenZ(String name, Map<String, String> files) throws IOException {
        Path file = home.resolve(name);
        try (SevenZOutputFile out = new SevenZOutputFile(file.toFile())) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                SevenZArchiveEntry e = new SevenZArchiveEntry();
                e.setName(f.getKey());
                out.putArchiveEntry(e);
                out.write(f.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    private static String lastHistory(String appId) throws Exception {
        return one("SELECT action || ' ' || ok || ' ' || ifnull(version, '') FROM history"
                + " WHERE app_id = ? ORDER BY id DESC LIMIT 1", appId);
    }

    private static String one(String sql, String appId) throws Exception {
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(sql)) {
            ps.setString(1, appId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
