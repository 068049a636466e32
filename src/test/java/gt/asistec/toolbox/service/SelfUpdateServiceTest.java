/*
 * Tests two parts of the self-update: refusing a downloaded jar whose manifest targets another
 * architecture or OS, and how UpdateService.start handles the marker left by an earlier update
 * attempt. A loopback server serves jars held in memory, keyed by path. The generated jars contain
 * only a manifest carrying Target-Arch and Target-OS. The running jar's fingerprint is compared
 * before and after to show that nothing was replaced. The attempt marker lives in AppConfig, and
 * results are read from the shared history table.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.TestSupport;
import com.sun.net.httpserver.HttpServer;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.util.PlatformUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.*;

/** Auto-actualización del ToolBox: rechazo por arch/OS y el marcador del intento al arrancar. */
class SelfUpdateServiceTest {

    @TempDir static Path home;
    static HttpServer server;
    static final Map<String, byte[]> jars = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        TestSupport.useHome(home);
        server = TestSupport.server("/files/", ex -> {
            // Unknown paths get an empty body with status 200.
            byte[] b = jars.getOrDefault(ex.getRequestURI().getPath(), new byte[0]);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        }, "");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        LocalDatabase.close();
    }

    @Test
    void jarForAnotherArchOrOsIsRefusedAndTheRunningOneStays() throws Exception {
        // Picks a value that always differs from the running platform, so each case is a mismatch.
        String otherArch = PlatformUtil.archKey().equals("x64") ? "x86" : "x64";
        String otherOs = PlatformUtil.osKey().equals("windows") ? "linux" : "windows";
        Path current = SelfUpdateService.resolveCurrentJar();
        String before = SelfUpdateService.jarFingerprint();
        // Each row holds path, arch and OS. A null leaves that manifest attribute out.
        String[][] cases = {
                {"/files/otro-so.jar", PlatformUtil.archKey(), otherOs},
                {"/files/otra-arch.jar", otherArch, PlatformUtil.osKey()},
                {"/files/sin-arch.jar", null, PlatformUtil.osKey()},
                {"/files/sin-so.jar", PlatformUtil.archKey(), null},   // sin Target-OS: solo Windows
        };
        for (String[] c : cases) {
            // On Windows a missing Target-OS is not a mismatch, so that case is skipped there.
            if (c[2] == null && PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) continue;
            byte[] jar = jar(c[1], c[2]);
            jars.put(c[0], jar);
            SecurityException e = assertThrows(SecurityException.class, () ->
                    SelfUpdateService.applyUpdate(c[0], sha(jar), null, "9.9.9", null), c[0]);
            assertTrue(e.getMessage().contains("se rechaza el reemplazo"), e.getMessage());
        }
        assertEquals(before, SelfUpdateService.jarFingerprint());
        // No staged .new copy may be left next to the running jar.
        assertFalse(Files.exists(current.resolveSibling(current.getFileName() + ".new")));
    }

    @Test
    void startClearsTheMarkerOfAnAttemptThatDidNotTakeAndRecordsOneThatDid() throws Exception {
        // El JAR no cambió desde el intento: se limpia para que el próximo chequeo reintente.
        startWithMarker("9.9.9", SelfUpdateService.jarFingerprint());
        // The default x tells a value set to empty apart from a missing key, so this checks the
        // marker was cleared rather than never written.
        assertEquals("", AppConfig.get(AppConfig.LAST_SELFUPDATE_ATTEMPT, "x"));
        assertEquals("", AppConfig.get(AppConfig.LAST_SELFUPDATE_JAR, "x"));

        // El JAR cambió pero la versión no es la intentada: el marcador queda y no se reintenta.
        startWithMarker("9.9.9", "1:1");
        assertEquals("9.9.9", AppConfig.get(AppConfig.LAST_SELFUPDATE_ATTEMPT, ""));

        // Corre la versión intentada: queda en el historial y se limpia el marcador.
        startWithMarker(AppConfig.TOOLBOX_VERSION, "1:1");
        assertEquals("", AppConfig.get(AppConfig.LAST_SELFUPDATE_ATTEMPT, "x"));
        assertEquals("", AppConfig.get(AppConfig.LAST_SELFUPDATE_JAR, "x"));
        // Exactly one UPDATE row with ok 1 is expected for the ToolBox id. The first two starts
        // must not have added any.
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "SELECT action, version, ok FROM history WHERE app_id = ? ORDER BY id")) {
            ps.setString(1, SelfUpdateService.TOOLBOX_APP_ID);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("UPDATE " + AppConfig.TOOLBOX_VERSION + " 1",
                    rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3));
            assertFalse(rs.next());
        }
    }

    /**
     * Both marker keys are written before start, so it reads them as one attempt.
     */
    private static void startWithMarker(String attempted, String fingerprint) {
        AppConfig.set(AppConfig.LAST_SELFUPDATE_ATTEMPT, attempted);
        AppConfig.set(AppConfig.LAST_SELFUPDATE_JAR, fingerprint);
        // Sin shutdown(): su shutdownNow interrumpiría el primer chequeo (hilo daemon, sin bandeja)
        // a media carga de clases; ese chequeo no toca el marcador (auto-update apagado en Linux).
        new UpdateService().start(null);
    }

    /**
     * Builds a jar that holds only a manifest. JarOutputStream writes the manifest when it is
     * opened, so closing it right away gives a valid archive.
     */
    private static byte[] jar(String arch, String os) throws Exception {
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (arch != null) a.putValue("Target-Arch", arch);
        if (os != null) a.putValue("Target-OS", os);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JarOutputStream(out, mf).close();
        return out.toByteArray();
    }

    /**
     * Lowercase hex SHA-256, the form passed to applyUpdate as the expected hash.
     */
    private static String sha(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }
}
