/*
 * Runs close-for-update against real Linux processes: each app is a copy of /bin/sleep placed in
 * the app's bin folder, so detection by folder finds it. One static temporary home and local
 * database serve the whole class, so each case uses its own app id and folder. Ui scripts the
 * user's answers and counts prompts and close notices. The cooperative cases also publish an
 * instance file under .adinsoft_private with the port, pid and folder, and answer on a local
 * socket. Children are force-killed after each case.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.util.PlatformUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Cierre para actualizar contra un proceso real (una copia de sleep dentro de la carpeta de la app). */
class AppCloseServiceTest {

    @TempDir static Path home;
    private final List<Process> children = new ArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.useHome(home);
        // A 2-second wait keeps the forced and fallback paths short; the 10-second bound in
        // silentPeerFallsBackToNormalClose depends on it.
        AppCloseService.esperaSegundos = 2;
    }

    @AfterAll
    static void closeDb() { LocalDatabase.close(); }

    @AfterEach
    void killChildren() {
        for (Process p : children) {
            // Descendants are killed before the parent so none is left behind once the parent is
            // gone.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        }
    }

    @Test
    void runningAppIsForcedUpdatedAndRelaunched() throws Exception {
        Path dir = installV1("forzada");
        Process app = startApp(dir, true);
        // The app ignores TERM, so an ordinary close cannot end it and the user is asked once,
        // answering FORCE.
        Ui ui = new Ui(AppCloseService.ForceDecision.FORCE);

        AppUpdateExecutor.ApplyResult r = AppUpdateExecutor.apply(info("forzada"), dir,
                pkg("forzada", "2.0"), ui, null);

        // Passing means the service closed the app itself, the 2.0 files replaced v1.0, the old
        // process ended within 5 seconds and exactly one prompt was shown.
        assertTrue(r.weClosedIt());
        assertEquals("2.0", r.manifest().version);
        assertEquals("v2.0", Files.readString(dir.resolve("lib/app.jar")));
        assertTrue(app.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(1, ui.asked);
    }

    @Test
    void postponeOrCancelLeavesOldVersionAndAppRunning() throws Exception {
        Path dir = installV1("pospuesta");
        Process app = startApp(dir, true);

        // POSTPONE aborts the update with pospuesto set, leaving the 1.0 files and the running
        // process untouched.
        InstallerService.UpdateAbortedException e = assertThrows(InstallerService.UpdateAbortedException.class,
                () -> AppUpdateExecutor.apply(info("pospuesta"), dir, pkg("pospuesta", "2.0"),
                        new Ui(AppCloseService.ForceDecision.POSTPONE), null));
        assertTrue(e.pospuesto());
        assertEquals("v1.0", Files.readString(dir.resolve("lib/app.jar")));
        assertTrue(app.isAlive());

        // Cancelled before the call: the outcome is CANCELLED, writing is not allowed, and the
        // user is never asked to force.
        Ui cancel = new Ui(AppCloseService.ForceDecision.FORCE);
        cancel.cancelled = true;
        var r = AppCloseService.closeForUpdate("pospuesta", "Pospuesta", dir, List.of(), cancel);
        assertEquals(AppCloseService.CloseOutcome.CANCELLED, r.outcome());
        assertFalse(r.canWrite());
        assertEquals(0, cancel.asked);
        assertTrue(app.isAlive());
    }

    @Test
    void closedAppUpdatesWithoutAsking() throws Exception {
        Path dir = installV1("cerrada");

        // A null decision makes any askForce call fail the case; nothing is running, so closing
        // must never be announced either.
        Ui ui = new Ui(null);
        var r = AppUpdateExecutor.apply(info("cerrada"), dir, pkg("cerrada", "2.0"), ui, null);

        assertFalse(r.weClosedIt());
        assertEquals("v2.0", Files.readString(dir.resolve("lib/app.jar")));
        assertEquals(0, ui.closings);
    }

    @Test
    void cooperativePeerThatAcceptsClosesTheApp() throws Exception {
        // This folder was never installed; startApp creates bin/app in it.
        Path dir = home.resolve("coop-ok");
        // Ignora SIGTERM: solo el canal cooperativo puede cerrarla.
        Process app = startApp(dir, true);
        try (ServerSocket ss = peer(dir, app)) {
            // The peer speaks a line protocol in ASCII: it answers "ADINSOFT?" with "ADINSOFT
            // 9.1", then answers "QUIT-FOR-UPDATE" with "OK" and kills the process, standing in
            // for an app that quits on request.
            Thread t = new Thread(() -> {
                try (Socket s = ss.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    OutputStream out = s.getOutputStream();
                    if ("ADINSOFT?".equals(in.readLine())) out.write("ADINSOFT 9.1\n".getBytes(StandardCharsets.US_ASCII));
                    if ("QUIT-FOR-UPDATE".equals(in.readLine())) {
                        out.write("OK\n".getBytes(StandardCharsets.US_ASCII));
                        app.destroyForcibly();
                    }
                } catch (IOException ignored) { }
            });
            t.start();
            Ui ui = new Ui(null);

            var r = AppCloseService.closeForUpdate("adinsoft", "AdinSoft", dir, List.of(), ui);

            assertEquals(AppCloseService.CloseOutcome.CLOSED, r.outcome());
            assertTrue(r.weClosedIt() && r.canWrite());
            // Exactly one close notice is expected, and the service reports it closed the app and
            // may write.
            assertEquals(1, ui.closings);
            // Joined before the socket closes so the peer thread does not outlive the case.
            t.join(5000);
        }
    }

    @Test
    void silentPeerFallsBackToNormalClose() throws Exception {
        Path dir = home.resolve("coop-mudo");
        // TERM is not ignored here, so the ordinary close can still end the app once the silent
        // peer has been given up on.
        Process app = startApp(dir, false);
        // Acepta la conexión (backlog) pero nunca contesta.
        try (ServerSocket ss = peer(dir, app)) {
            long t0 = System.nanoTime();

            var r = AppCloseService.closeForUpdate("adinsoft", "AdinSoft", dir, List.of(), new Ui(null));

            assertEquals(AppCloseService.CloseOutcome.CLOSED, r.outcome());
            assertTrue(r.weClosedIt());
            assertFalse(app.isAlive());
            // Finishing in under 10 seconds shows the silent peer is dropped on a timeout instead
            // of blocking the close.
            assertTrue(System.nanoTime() - t0 < 10_000_000_000L);
        }
    }

    /** Canal publicado por la "app" para esta carpeta, en el descubrimiento de CoopCloseService. */
    private static ServerSocket peer(Path dir, Process app) throws IOException {
        // With a backlog of 5, the OS completes connections in its queue even though accept is
        // never called, which is how a peer that never answers is simulated.
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Named after the process id; for pid 4321 and port 40000 the file is instance-4321.info
        // holding the lines port=40000, pid=4321 and dir=<folder>.
        Path info = home.resolve(".adinsoft_private/instance-" + app.pid() + ".info");
        Files.createDirectories(info.getParent());
        Files.writeString(info, "port=" + ss.getLocalPort() + "\npid=" + app.pid() + "\ndir=" + dir + "\n");
        return ss;
    }

    /** Arranca {@code dir/bin/app} (copia de sleep) y espera a que sea visible como proceso de la app. */
    private Process startApp(Path dir, boolean ignoreTerm) throws Exception {
        Path exe = dir.resolve("bin/app");
        Files.createDirectories(exe.getParent());
        // Copied only when absent, so a folder used again keeps its executable; the mode is then
        // set because the copy is not asked to keep attributes.
        if (!Files.exists(exe)) Files.copy(Path.of("/bin/sleep"), exe);
        exe.toFile().setExecutable(true);
        // exec makes the shell's process become the sleep copy with the same pid; TERM ignored by
        // trap stays ignored across exec, which is what makes the app deaf to an ordinary close.
        Process p = new ProcessBuilder("/bin/sh", "-c",
                (ignoreTerm ? "trap '' TERM; " : "") + "exec '" + exe + "' 600").start();
        children.add(p);
        // Polls for up to 100 times 50 ms, about 5 seconds, until the process command is the
        // copied path, so the exec has happened before detection is checked.
        for (int i = 0; i < 100 && !p.info().command().orElse("").equals(exe.toString()); i++) Thread.sleep(50);
        assertTrue(AppProcessService.isRunningDeep(dir));
        return p;
    }

    private static Path installV1(String id) throws Exception {
        // Installs version 1.0 into the apps base folder under the id, the folder the cases then
        // update.
        InstallerService.install(pkg(id, "1.0"), id, null, null);
        return PlatformUtil.getAppsBaseDir().resolve(id);
    }

    private static AppInfo info(String id) {
        AppInfo a = new AppInfo();
        a.id = id;
        a.name = id;
        return a;
    }

    /**
     * Each package launches bin/app on linux and holds lib/app.jar whose text is "v" plus the
     * version, for example "v2.0", which the cases read back to tell versions apart.
     */
    private static Path pkg(String id, String version) throws IOException {
        return TestSupport.sevenZ(home.resolve(id + "-" + version + ".7z"), Map.of(
                "manifest.json", "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"version\":\"" + version
                        + "\",\"launch\":{\"linux\":\"bin/app\"}}",
                "lib/app.jar", "v" + version));
    }

    /** Respuestas fijas del usuario; con {@code decision == null} preguntar es un error. */
    private static final class Ui implements AppCloseService.CloseUi {
        final AppCloseService.ForceDecision decision;
        /**
         * volatile because the service may read cancelled from a thread other than the one that
         * set it.
         */
        volatile boolean cancelled;
        int asked, closings;

        Ui(AppCloseService.ForceDecision decision) { this.decision = decision; }

        @Override public void closing(String appName) { closings++; }
        @Override public void countdown(int secondsLeft) { }
        @Override public boolean cancelled() { return cancelled; }
        @Override public AppCloseService.ForceDecision askForce(List<String> alive) {
            assertNotNull(decision, "no debía preguntar si se fuerza");
            assertFalse(alive.isEmpty());
            // Solo la primera respuesta es la dada; luego se pospone (un fallo no cuelga la prueba).
            return asked++ == 0 ? decision : AppCloseService.ForceDecision.POSTPONE;
        }
    }
}
