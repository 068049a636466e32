package gt.asistec.toolbox.service;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.PowerShellUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Iniciar con el sistema: la entrada de autoinicio bajo el home temporal. */
class StartupServiceTest {

    @TempDir static Path home;

    @AfterAll
    static void closeDb() { LocalDatabase.close(); }

    @Test
    void enableWritesMinimizedEntryAMissingOneNeedsRefreshAndDisableRemovesIt() throws Exception {
        TestSupport.useHome(home);
        Path entry = home.resolve(".config/autostart/asistec-toolbox.desktop");

        StartupService.enable("/opt/asistec/asistec-toolbox.jar");
        assertTrue(Files.readString(entry).contains(
                "-jar \"/opt/asistec/asistec-toolbox.jar\" --minimized"), Files.readString(entry));
        // Arranca con la misma java que corre ahora, no con la del PATH.
        assertTrue(Files.readString(entry).contains(
                "Exec=\"" + ProcessHandle.current().info().command().orElseThrow() + "\" "), Files.readString(entry));
        assertTrue(AppConfig.autoStart());
        assertFalse(StartupService.needsRefresh());

        Files.delete(entry);
        assertTrue(StartupService.needsRefresh());
        StartupService.refresh("/opt/asistec/asistec-toolbox.jar");
        assertTrue(Files.exists(entry));

        StartupService.disable();
        assertFalse(Files.exists(entry));
        assertFalse(AppConfig.autoStart());
        assertFalse(StartupService.needsRefresh());
    }

    /** macOS: el LaunchAgent se regenera si el jar ya no está donde dice. */
    @Test
    void macEntryNeedsRefreshOnceTheJarMoved() throws Exception {
        TestSupport.useHome(home);
        PlatformUtil.OS real = PlatformUtil.CURRENT;
        PlatformUtil.CURRENT = PlatformUtil.OS.MAC;
        try {
            Path jar = Files.writeString(home.resolve("asistec-toolbox.jar"), "jar");
            StartupService.refresh(jar.toString());
            assertFalse(StartupService.needsRefresh());

            Files.move(jar, home.resolve("movido.jar"));
            assertTrue(StartupService.needsRefresh());
        } finally {
            PlatformUtil.CURRENT = real;
        }
    }

    /** Los accesos directos de Windows van entre comillas simples de PowerShell, también las tipográficas. */
    @Test
    void powerShellQuoteDoublesEverySingleQuote() {
        assertEquals("C:\\O''Brien\\D\u2019\u2019Arcy\u2018\u2018", PowerShellUtil.quote("C:\\O'Brien\\D\u2019Arcy\u2018"));
    }
}
