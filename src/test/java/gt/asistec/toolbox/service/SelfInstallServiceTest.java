/*
 * Runs the self-install on the macOS path under a temporary home. It checks the copied jar, the
 * launcher script, the launch agent, the stored autostart flag and the last step reported.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.util.PlatformUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Autoinstalación del ToolBox por la ruta de macOS, bajo un home temporal. */
class SelfInstallServiceTest {

    @TempDir Path home;

    @Test
    void macInstallCopiesTheJarWritesLauncherAndLaunchAgentAndRecordsAutoStart() throws Exception {
        // CURRENT is shared static state. The finally block restores it so other tests see the
        // real platform.
        PlatformUtil.OS before = PlatformUtil.CURRENT;
        PlatformUtil.CURRENT = PlatformUtil.OS.MAC;
        try {
            TestSupport.useHome(home);
            Path base = home.resolve("Library/Application Support/AsisTec");
            List<String> steps = new ArrayList<>();

            // The true argument matches the autoStart=true checked below. steps collects the
            // progress messages in order.
            Path jar = SelfInstallService.install(true, steps::add);

            assertEquals(base.resolve("AsisTec ToolBox/asistec-toolbox.jar"), jar);
            assertTrue(Files.exists(jar));
            String launcher = Files.readString(home.resolve("Applications/AsisTec ToolBox.command"));
            // The jar path is single-quoted in the launcher because the Application Support folder
            // name contains a space.
            assertTrue(launcher.contains(" -jar '" + jar + "'"), launcher);
            String agent = Files.readString(home.resolve("Library/LaunchAgents/gt.asistec.toolbox.plist"));
            assertTrue(agent.contains("<string>" + jar + "</string>"), agent);
            assertTrue(agent.contains("<string>--minimized</string>"), agent);
            assertTrue(Files.readString(base.resolve("toolbox/config.properties")).contains("autoStart=true"));
            assertEquals("Iniciando AsisTec ToolBox...", steps.get(steps.size() - 1));
        } finally {
            PlatformUtil.CURRENT = before;
            LocalDatabase.close();
        }
    }
}
