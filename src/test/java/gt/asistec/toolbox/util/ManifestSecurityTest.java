/*
 * Checks ManifestSecurity against hostile manifest values: safeResolve must throw
 * SecurityException for absolute paths and for paths that climb out of the base folder, and
 * safeJvmArgs must keep only plain options.
 */
package gt.asistec.toolbox.util;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ManifestSecurityTest {

    private final Path base = Path.of("/opt/apps/demo");

    @Test
    void safeResolveRefusesAbsolutePathsAndEscapes() {
        // Backslash forms, a drive path and a blank string are all refused, and each input is
        // passed as the assertion message so a failure names it.
        for (String bad : List.of("../x", "bin/../../x", "..\\x", "/etc/passwd", "\\x", "C:\\Windows\\x.exe", " ")) {
            assertThrows(SecurityException.class, () -> ManifestSecurity.safeResolve(base, bad), bad);
        }
        // Backslashes count as separators, and a ".." that stays inside the base is allowed:
        // bin\..\bin/app ends up as bin/app.
        assertEquals(base.resolve("bin/app"), ManifestSecurity.safeResolve(base, "bin\\..\\bin/app"));
    }

    @Test
    void safeJvmArgsKeepsPlainOptionsOnly() {
        List<String> in = List.of("-Xmx512m", "-Dmodo=pos", "-XX:+UseSerialGC",
                "-javaagent:/tmp/a.jar", "-agentlib:jdwp=x", "-cp", "/tmp", "@opts",
                "-Xbootclasspath/a:/tmp/x.jar", "-XX:OnOutOfMemoryError=sh", "-Dx=1 -javaagent:/tmp/a.jar");
        // Both "-cp" and its value "/tmp" are dropped, as is a single argument that hides a second
        // option after a space; a null list gives an empty list.
        assertEquals(List.of("-Xmx512m", "-Dmodo=pos", "-XX:+UseSerialGC"), ManifestSecurity.safeJvmArgs(in));
        assertEquals(List.of(), ManifestSecurity.safeJvmArgs(null));
    }
}
