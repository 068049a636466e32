/*
 * Exercises UpdateService's private snooze and auto-close logic through reflection, with one
 * temporary home set before all tests and the local database closed after them. The snooze test
 * schedules a snooze on one instance and reads the stored deadline straight from
 * config.properties. It then checks that a fresh instance honours that deadline, and that once the
 * deadline has passed the snooze is cleared to 0 and the app is queued. The failure test records
 * attempts through UpdateAttempts and reads autoCloseAllowed from the same AppInfo after each
 * evaluation.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.Artifact;
import gt.asistec.toolbox.util.PlatformUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

/** Pospuesta del aviso de actualización y circuit breaker del cierre automático. */
class UpdateServiceTest {

    @TempDir static Path home;

    @BeforeAll
    static void openDb() throws Exception {
        // Both tests share this home and its config, and they use different app ids ("pos" and
        // "caja"), so their snooze and attempt records stay separate.
        TestSupport.useHome(home);
    }

    @AfterAll
    static void closeDb() { LocalDatabase.close(); }

    @Test
    void snoozeSurvivesRestartUntilItExpires() throws Exception {
        AppInfo app = app("pos", "2.0");
        UpdateService before = new UpdateService();
        call(before, "scheduleSnooze", app);                    // "Recordar en 30 minutos"
        // The instance is shut down before the file is read, so the check covers only what was
        // written to disk and outlives the instance.
        before.shutdown();
        Properties disk = new Properties();
        try (InputStream in = Files.newInputStream(PlatformUtil.getAppDataDir().resolve("config.properties"))) {
            disk.load(in);
        }
        long until = Long.parseLong(disk.getProperty("snooze.until.pos"));
        // A 30-minute snooze passes this check only if less than a minute has gone by since
        // scheduling: scheduled at t, until is t+30min, which exceeds now+29min only while now is
        // before t+1min.
        assertTrue(until > System.currentTimeMillis() + 29 * 60_000L);

        // Tras reiniciar (servicio nuevo, sin memoria) y con otro aviso abierto: la pospuesta ni
        // pregunta ni espera turno; vencida, se limpia y vuelve a la cola.
        UpdateService after = new UpdateService();
        ((AtomicBoolean) field(after, "promptShowing")).set(true);
        call(after, "maybeAutoUpdateOrPrompt", app);
        // An unchanged deadline and an empty queue show that the snoozed app neither prompted nor
        // queued, even though another prompt is marked as showing.
        assertEquals(until, AppConfig.snoozedUntil("pos"));
        assertTrue(((Collection<?>) field(after, "promptQueue")).isEmpty());

        // A deadline 1 ms in the past counts as expired.
        AppConfig.setSnoozedUntil("pos", System.currentTimeMillis() - 1);
        call(after, "maybeAutoUpdateOrPrompt", app);
        assertEquals(0, AppConfig.snoozedUntil("pos"));
        // promptShowing is still true from above, so the expired app waits in promptQueue, and the
        // queue size is exactly 1.
        assertEquals(1, ((Collection<?>) field(after, "promptQueue")).size());
        after.shutdown();
    }

    @Test
    void twoFailuresOfOneVersionStopAutoCloseUntilASuccess() throws Exception {
        UpdateService svc = new UpdateService();
        // Failures are counted per app id and version. After one failure of 3.1 auto-close is
        // still allowed, after the second it is not, and recordSuccess on the same pair allows it
        // again.
        UpdateAttempts.recordFailure("caja", "3.1");
        assertTrue(checked(svc, app("caja", "3.1")).autoCloseAllowed());
        UpdateAttempts.recordFailure("caja", "3.1");
        assertFalse(checked(svc, app("caja", "3.1")).autoCloseAllowed());
        assertTrue(checked(svc, app("caja", "3.2")).autoCloseAllowed());   // otra versión arranca de cero
        UpdateAttempts.recordSuccess("caja", "3.1");
        assertTrue(checked(svc, app("caja", "3.1")).autoCloseAllowed());
        svc.shutdown();
    }

    /** La app pasa por la evaluación que sigue a cada pre-descarga (no instalada: no abre ventana). */
    private static AppInfo checked(UpdateService svc, AppInfo app) throws Exception {
        call(svc, "maybeAutoUpdateOrPrompt", app);
        return app;
    }

    private static AppInfo app(String id, String version) {
        AppInfo a = new AppInfo();
        a.id = id;
        a.name = id;
        a.kind = "app";
        a.installedVersion = "1.0";
        a.update = new Artifact();
        a.update.version = version;
        return a;
    }

    /**
     * getDeclaredMethod only finds methods declared in UpdateService itself. Renaming or changing
     * the signature of the private method breaks this helper at run time with
     * NoSuchMethodException, not at compile time.
     */
    private static void call(UpdateService svc, String method, AppInfo app) throws Exception {
        Method m = UpdateService.class.getDeclaredMethod(method, AppInfo.class);
        m.setAccessible(true);
        m.invoke(svc, app);
    }

    /**
     * As with call, a renamed private field shows up here only as NoSuchFieldException when the
     * test runs.
     */
    private static Object field(UpdateService svc, String name) throws Exception {
        Field f = UpdateService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(svc);
    }
}
