/*
 * Tests BackupService backup and restore of an installed app's configuration folder against a
 * loopback server that keeps uploaded zips in memory per app id. Static setup uses a temporary
 * home, starts the server, writes a demo manifest whose configPaths point at a config folder on
 * every OS, and registers that app as installed. All tests share the stored map, the config folder
 * and the token, so each test first sets up the state it depends on.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.TestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** Respaldo/restauración contra un servidor loopback que guarda los zips por app (token "tok-b"). */
class BackupServiceTest {

    @TempDir static Path home;
    static HttpServer server;
    /**
     * Holds uploads keyed by the URL path after the backup prefix. It is a concurrent map because
     * the server's handler thread writes to it while tests read and clear it.
     */
    static final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    static Path config;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.useHome(home);
        server = TestSupport.server("/api/backup/", BackupServiceTest::handle, "tok-b");

        Path dir = home.resolve("apps/demo");
        config = dir.resolve("config");
        Files.createDirectories(config.resolve("sub"));
        Files.writeString(dir.resolve("manifest.json"), "{\"id\":\"demo\",\"name\":\"Demo\",\"version\":\"1.0\","
                + "\"configPaths\":{\"linux\":\"config\",\"windows\":\"config\",\"mac\":\"config\"}}");
        TestSupport.registerInstalled("demo", "1.0", dir);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        LocalDatabase.close();
    }

    static void handle(HttpExchange ex) throws IOException {
        // For example, /api/backup/demo yields the key demo.
        String app = ex.getRequestURI().getPath().substring("/api/backup/".length());
        byte[] out = new byte[0];
        int status = 200;
        // Checks run in this order: a wrong or missing token gives 401. Otherwise a PUT stores the
        // body. Any other method returns the stored zip, or 404 when nothing was uploaded for that
        // app.
        if (!"Bearer tok-b".equals(ex.getRequestHeaders().getFirst("Authorization"))) status = 401;
        else if ("PUT".equals(ex.getRequestMethod())) stored.put(app, ex.getRequestBody().readAllBytes());
        else if (stored.containsKey(app)) out = stored.get(app);
        else status = 404;
        // A length of -1 sends no body, as used for 401, 404 and PUT replies. A length of 0 would
        // instead announce a chunked body.
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    @Test
    void backupThenRestoreBringsTheSavedConfigurationBack() throws Exception {
        // Clears an upload left by another test, so the first restore finds no backup.
        stored.remove("demo");
        Files.writeString(config.resolve("app.properties"), "modo=guardado");
        Files.writeString(config.resolve("sub/extra.txt"), "x");
        // With nothing stored the server answers 404, and restore fails with the no-backup
        // message.
        Exception none = assertThrows(Exception.class, () -> BackupService.restore("demo"));
        assertTrue(none.getMessage().contains("No hay ningún respaldo"));

        BackupService.backup("demo");
        Files.writeString(config.resolve("app.properties"), "modo=cambiado");
        Files.delete(config.resolve("sub/extra.txt"));
        BackupService.restore("demo");

        assertEquals("modo=guardado", Files.readString(config.resolve("app.properties")));
        assertEquals("x", Files.readString(config.resolve("sub/extra.txt")));
    }

    @Test
    void restoreRefusesAnEntryOutsideTheConfigurationAndWritesNothing() throws Exception {
        Files.writeString(config.resolve("app.properties"), "original");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            // The second entry name climbs out of the config folder and resolves to the manifest
            // beside it.
            for (String name : new String[] {"config/app.properties", "config/../manifest.json"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("pisado".getBytes());
                zip.closeEntry();
            }
        }
        stored.put("demo", buf.toByteArray());

        assertThrows(SecurityException.class, () -> BackupService.restore("demo"));
        // The valid first entry must not be written either. Restore is expected to reject the
        // whole archive before touching any file.
        assertEquals("original", Files.readString(config.resolve("app.properties")));
        assertTrue(Files.readString(config.resolveSibling("manifest.json")).contains("configPaths"));
    }

    @Test
    void anUnknownTokenIsAnExpiredSession() throws Exception {
        AppConfig.set(AppConfig.AUTH_TOKEN, "revocado");
        try {
            Files.writeString(config.resolve("app.properties"), "x");
            assertThrows(AppRegistryService.SessionExpiredException.class, () -> BackupService.backup("demo"));
        } finally {
            // Restores the class token in finally so later tests in this class still authenticate.
            AppConfig.set(AppConfig.AUTH_TOKEN, "tok-b");
        }
    }
}
