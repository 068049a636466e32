package gt.asistec.toolbox.service;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;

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
}
