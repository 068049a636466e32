package gt.asistec.toolbox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Arranque real del ToolBox: Launcher en una JVM hija con el classpath de las pruebas y un home temporal. */
class LauncherTest {

    @TempDir Path home;

    private Path dataDir() { return home.resolve(".config/asistec/toolbox"); }

    private Process start() throws Exception {
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                Launcher.class.getName(), "--minimized")
                .redirectErrorStream(true)
                .redirectOutput(home.resolve("consola.txt").toFile())
                .start();
    }

    private String log() throws Exception {
        Path log = dataDir().resolve("toolbox.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }

    /** Modo bandeja; un segundo arranque ve la instancia viva y sale con 0. */
    @Test
    void startsInTrayModeAndASecondStartLeavesTheFirstOne() throws Exception {
        Files.createDirectories(dataDir());
        // Servidor en loopback sin nadie escuchando: el arranque no sale de este equipo.
        Files.writeString(dataDir().resolve("config.properties"), "serverUrl=http://127.0.0.1:1\n");
        Process first = start(), second = null;
        try {
            long end = System.currentTimeMillis() + 60_000;
            while (!Files.exists(dataDir().resolve("toolbox.lock")) && System.currentTimeMillis() < end) {
                assertTrue(first.isAlive(), log());
                Thread.sleep(100);
            }
            assertTrue(log().contains(">>> MODO BANDEJA"), log());

            second = start();
            assertTrue(second.waitFor(60, TimeUnit.SECONDS), log());
            assertEquals(0, second.exitValue(), log());
            assertTrue(log().contains(">>> Ya hay una instancia viva"), log());
            assertTrue(first.isAlive(), log());
        } finally {
            for (Process p : new Process[] {first, second}) if (p != null) p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** Una base local que no se puede abrir: código 1 y el reporte [FATAL] en toolbox.log. */
    @Test
    void unopenableDatabaseEndsWithExitCodeOneAndAFatalReport() throws Exception {
        Files.createDirectories(dataDir().resolve("toolbox.db"));
        Process p = start();
        try {
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), log());
        } finally {
            p.destroyForcibly();
        }
        assertEquals(1, p.exitValue(), log());
        assertTrue(log().contains("[FATAL] El ToolBox no pudo arrancar"), log());
    }
}
