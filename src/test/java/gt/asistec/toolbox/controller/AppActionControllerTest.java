/*
 * Drives the action window built from its FXML against a loopback server that answers the password
 * check, and checks that the protected action runs only once the server accepts the password,
 * never while the window is closed mid-check. Each case calls start() for JavaFX and a temporary
 * home, installs its own handler on /api/auth/verify, and stops the server in finally. Nodes are
 * taken from the loader namespace by fx:id. Every interaction goes through onFx so it runs on the
 * JavaFX thread, and waitFor polls for state that the asynchronous check sets later.
 */
package gt.asistec.toolbox.controller;

import static gt.asistec.toolbox.controller.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.model.AppInfo;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

class AppActionControllerTest {

    /** Vacía o equivocada, la clave se rechaza en la ventana y la acción no corre; la correcta la corre. */
    @Test
    void protectedActionRunsOnlyWithTheRightPassword() throws Exception {
        start();
        // The handler matches the raw request text, so only a body holding exactly
        // "password":"buena" with no spaces gets 200; anything else, including an empty body, gets
        // 403.
        HttpServer srv = server("/api/auth/verify", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(ex, body.contains("\"password\":\"buena\"") ? 200 : 403, "");
        });
        try {
            AtomicBoolean ran = new AtomicBoolean();
            var ns = authWindow(ran);
            PasswordField pwd = (PasswordField) ns.get("txtPassword");
            Button confirm = (Button) ns.get("btnConfirm");
            Label error = (Label) ns.get("lblError");

            // The assertion follows right after the fire with no waitFor, so the empty-field
            // message must already be set by the time the click handler returns.
            onFx(() -> { confirm.fire(); return null; });
            assertTrue(error.isVisible());
            assertEquals("Ingresa tu contraseña.", error.getText());

            onFx(() -> { pwd.setText("mala"); confirm.fire(); return null; });
            // Both conditions are needed: the empty-field error from the previous step could still
            // be visible, so the re-enabled confirm button is what marks that the server's answer
            // has come back.
            waitFor(() -> error.isVisible() && !confirm.isDisabled());
            assertEquals("Contraseña incorrecta.", error.getText());
            // After a rejection the field is expected to be emptied, and the action callback must
            // not have run.
            assertEquals("", pwd.getText());
            assertFalse(ran.get());

            onFx(() -> { pwd.setText("buena"); confirm.fire(); return null; });
            // Only the accepted password lets the callback flip ran, and the progress pane is then
            // expected on screen.
            waitFor(ran::get);
            assertTrue(((VBox) ns.get("progressPane")).isVisible());
        } finally {
            srv.stop(0);
        }
    }

    /** Cancelar mientras se verifica la clave: aunque sea correcta, la acción no corre. */
    @Test
    void cancelWhileThePasswordIsCheckedStopsTheAction() throws Exception {
        start();
        // asked opens once the request reaches the server; answer holds the reply back, so the
        // close click lands strictly while the check is in flight.
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        HttpServer srv = server("/api/auth/verify", ex -> {
            asked.countDown();
            // The wait is capped at 10 seconds so the server thread cannot hang forever if the
            // case fails before answer is released.
            try { answer.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            reply(ex, 200, "");
        });
        try {
            AtomicBoolean ran = new AtomicBoolean();
            var ns = authWindow(ran);
            onFx(() -> { ((PasswordField) ns.get("txtPassword")).setText("buena"); ((Button) ns.get("btnConfirm")).fire(); return null; });
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            // The window is closed before the server is allowed to reply with 200, so a correct
            // password arrives only after the cancel.
            onFx(() -> { ((Button) ns.get("btnTopClose")).fire(); return null; });
            answer.countDown();

            long end = System.currentTimeMillis() + 10_000;
            // Polls for up to 10 seconds until no thread named "auth-verify" remains, meaning the
            // verification worker has finished and posted whatever it leaves for JavaFX.
            while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("auth-verify"))
                    && System.currentTimeMillis() < end) Thread.sleep(20);
            onFx(() -> null);      // lo que la verificación dejó pendiente en el hilo de JavaFX ya corrió
            assertFalse(ran.get());
            assertFalse(((VBox) ns.get("progressPane")).isVisible());
        } finally {
            srv.stop(0);
        }
    }

    /** Ventana de acción (del FXML) que pide la clave para desinstalar POS; la acción marca {@code ran}. */
    private static Map<String, Object> authWindow(AtomicBoolean ran) throws Exception {
        // Loading, setApp and beginAuth all run in one task on the JavaFX thread; the namespace is
        // read only afterwards, once load has filled it.
        FXMLLoader loader = new FXMLLoader(AppActionControllerTest.class.getResource("/gt/asistec/toolbox/fxml/app-action.fxml"));
        onFx(() -> {
            loader.load();
            AppActionController win = loader.getController();
            AppInfo app = new AppInfo();
            app.id = "pos"; app.name = "POS"; app.installedVersion = "1.0";
            win.setApp(app);
            // The action only sets ran, so the cases can see whether it would have run without
            // doing any real uninstall.
            win.beginAuth(AppActionController.Action.UNINSTALL, () -> ran.set(true));
            return null;
        });
        return loader.getNamespace();
    }
}
