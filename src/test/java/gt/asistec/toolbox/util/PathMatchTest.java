/*
 * Checks how PathMatch decides whether a path, an argument list or a command line points inside a
 * folder, using a fresh temp dir for each test.
 */
package gt.asistec.toolbox.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PathMatchTest {

    @TempDir Path tmp;

    @Test
    void matchesWholeSegmentsOfAbsolutePathsOnly() {
        Path dir = tmp.resolve("apps/a");
        assertTrue(PathMatch.isInside(dir.resolve("bin/app").toString(), dir));
        // "apps/ab" starts with the text "apps/a" but is a different segment, so it must not
        // match.
        assertFalse(PathMatch.isInside(tmp.resolve("apps/ab/app").toString(), dir));
        // The text starts with dir, but the ".." leads out of it, so it must not count.
        assertFalse(PathMatch.isInside(dir.resolve("../b/app").toString(), dir));
        // A relative path is refused by isInside.
        assertFalse(PathMatch.isInside("bin/app", dir));
        // A match inside a classpath value counts when it follows the ":" separator; the next line
        // shows the same after "=".
        assertTrue(PathMatch.argsReferTo(List.of("-cp", "/lib/x.jar:" + dir.resolve("app.jar"), "Main"), dir));
        assertTrue(PathMatch.argsReferTo(List.of("-Dapp.home=" + dir), dir));
        // A quoted path containing a space still matches, while the sibling folder "ab" on the
        // next line does not.
        assertTrue(PathMatch.cmdRefersTo("java -jar \"" + dir.resolve("mi app.jar") + "\"", dir));
        assertFalse(PathMatch.cmdRefersTo("java -jar " + tmp.resolve("apps/ab/x.jar"), dir));
    }

    @Test
    void relativeJarCountsOnlyWhenTheFolderHasIt() throws Exception {
        Files.createDirectories(tmp.resolve("lib"));
        Files.writeString(tmp.resolve("lib/app.jar"), "x");
        // A relative jar counts only after "-jar" and only if the file exists under the folder:
        // otra.jar is missing, and the last case has no "-jar".
        assertTrue(PathMatch.argsReferToRelativeJar(List.of("-Xmx1g", "-jar", "lib/app.jar"), tmp));
        assertTrue(PathMatch.cmdRefersToRelativeJar("java -jar \"lib/app.jar\"", tmp));
        assertFalse(PathMatch.argsReferToRelativeJar(List.of("-jar", "otra.jar"), tmp));
        assertFalse(PathMatch.argsReferToRelativeJar(List.of("lib/app.jar"), tmp));
    }
}
