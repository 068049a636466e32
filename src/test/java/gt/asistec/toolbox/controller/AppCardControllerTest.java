/*
 * Exercises an app card in Recursos mode end to end, with real 7z packages installed into a
 * temporary home and a loopback server that serves the registry, accepts any password and hands
 * out packages by path. The old version is installed directly with InstallerService, the app is
 * read back through AppRegistryService, and the card is loaded from its FXML with that app.
 * Buttons are then pressed through runWithPassword, which finds the window each press opens, types
 * a password and waits for it to close or show an error. Assertions read labels and button state
 * on the JavaFX thread and the files left in the install folder.
 */
package gt.asistec.toolbox.controller;

import static gt.asistec.toolbox.controller.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.controller.AppCardController.CardMode;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.service.AppRegistryService;
import gt.asistec.toolbox.service.InstallerService;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class AppCardControllerTest {

    /** Recursos: actualizar desde la card deja la versión nueva sin volver a ofrecerla; reinstalar
     *  superpone el paquete (lo ajeno queda) y la reinstalación limpia lo quita. */
    @Test
    void utilityUpdateShowsTheNewVersionAndReinstallsKeepOrWipeForeignFiles() throws Exception {
        start();
        // start() has already pointed user.home at a fresh temporary folder; reading it back and
        // passing it to useHome reopens the local database there, so installs and their rows share
        // one home.
        Path home = Path.of(System.getProperty("user.home"));
        TestSupport.useHome(home);
        Path v100 = TestSupport.sevenZ(home.resolve("u100.7z"), Map.of("manifest.json", manifest("utils", "1.0.0"), "bin/u.sh", "1.0.0"));
        byte[] v110 = Files.readAllBytes(TestSupport.sevenZ(home.resolve("u110.7z"),
                Map.of("manifest.json", manifest("utils", "1.1.0"), "bin/u.sh", "1.1.0")));
        // The catalog offers only an "any" installer at 1.1.0 whose hash is taken from the exact
        // v110 bytes, so the card over installed 1.0.0 should offer an update.
        HttpServer srv = serve("{\"apps\":[{\"id\":\"utils\",\"name\":\"Utils\",\"kind\":\"utility\",\"installers\":{\"any\":"
                + artifact("utils", "1.1.0", v110) + "}}]}", Map.of("/files/utils-1.1.0.7z", v110));
        try {
            var ns = installedUtilityCard(v100, "utils");
            Label version = (Label) ns.get("lblVersion");
            Button action = (Button) ns.get("btnAction");
            assertEquals("v1.0.0", version.getText());
            // The action text is expected to end with the target version, for example "v1.1.0",
            // which is how the offered update is recognized.
            assertTrue(action.isVisible() && action.getText().endsWith("v1.1.0"), action.getText());

            runWithPassword(action);
            assertEquals("v1.1.0", onFx(version::getText));
            // Once installed equals the offered 1.1.0, the card must hide the action instead of
            // offering the same version again.
            assertFalse(onFx(action::isVisible));
            Path dir = InstallerService.installedDir("utils");
            assertEquals("1.1.0", Files.readString(dir.resolve("bin/u.sh")));

            // A file the package does not contain tells an overlay reinstall, which keeps it, from
            // a clean reinstall, which removes it.
            Files.writeString(dir.resolve("ajeno.txt"), "no viene en el paquete");
            runWithPassword((Button) ns.get("btnReinstallUtil"));
            assertTrue(Files.exists(dir.resolve("ajeno.txt")));
            runWithPassword((Button) ns.get("btnCleanReinstallUtil"));
            assertFalse(Files.exists(dir.resolve("ajeno.txt")));
            assertEquals("1.1.0", Files.readString(dir.resolve("bin/u.sh")));
            assertEquals("v1.1.0", onFx(version::getText));
        } finally {
            srv.stop(0);
        }
    }

    /** Módulo compartido (libs): reinstalar deja el instalador, más viejo que la actualización, y la
     *  card vuelve a ofrecer "Actualizar" aunque el render anterior lo había ocultado. */
    @Test
    void libsReinstallBringsBackTheUpdateButton() throws Exception {
        start();
        Path home = Path.of(System.getProperty("user.home"));
        TestSupport.useHome(home);
        Path v100 = TestSupport.sevenZ(home.resolve("l100.7z"), Map.of("manifest.json", manifest("libs", "1.0.0")));
        byte[] v100b = Files.readAllBytes(v100);
        byte[] v110 = Files.readAllBytes(TestSupport.sevenZ(home.resolve("l110.7z"), Map.of("manifest.json", manifest("libs", "1.1.0"))));
        // Here the catalog separates the installer at 1.0.0 from the update at 1.1.0. After
        // updating, installed is 1.1.0 and the button hides; reinstalling puts back the 1.0.0
        // installer, so 1.1.0 must be offered again.
        HttpServer srv = serve("{\"apps\":[{\"id\":\"libs\",\"name\":\"Libs\",\"kind\":\"libs\",\"installers\":{\"any\":"
                + artifact("libs", "1.0.0", v100b) + "},\"update\":" + artifact("libs", "1.1.0", v110) + "}]}",
                Map.of("/files/libs-1.0.0.7z", v100b, "/files/libs-1.1.0.7z", v110));
        try {
            var ns = installedUtilityCard(v100, "libs");
            Button action = (Button) ns.get("btnAction");

            runWithPassword(action);
            assertFalse(onFx(action::isVisible));
            runWithPassword((Button) ns.get("btnReinstallUtil"));
            assertEquals("v1.0.0", onFx(((Label) ns.get("lblVersion"))::getText));
            assertTrue(onFx(action::isVisible));
        } finally {
            srv.stop(0);
        }
    }

    /** Instala el paquete, trae la app del registro y la muestra en una card de Recursos; devuelve sus nodos. */
    private static Map<String, Object> installedUtilityCard(Path pkg, String id) throws Exception {
        // The package is installed before the app is read, so the card starts from the state that
        // install leaves.
        InstallerService.install(pkg, id, null, null);
        AppInfo app = new AppRegistryService().loadAppFresh(id);
        FXMLLoader loader = new FXMLLoader(AppCardControllerTest.class.getResource("/gt/asistec/toolbox/fxml/app-card.fxml"));
        // The controller is taken and given the app in the same JavaFX task that loads the FXML,
        // with UTILITY selecting the Recursos layout.
        onFx(() -> { loader.load(); loader.<AppCardController>getController().setApp(app, CardMode.UTILITY); return null; });
        return loader.getNamespace();
    }

    private static String manifest(String id, String version) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"version\":\"" + version + "\"}";
    }

    private static String artifact(String id, String version, byte[] pkg) throws Exception {
        return "{\"version\":\"" + version + "\",\"url\":\"/files/" + id + "-" + version + ".7z\",\"sha256\":\""
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pkg)) + "\"}";
    }

    /** Servidor de prueba: el registro, la clave siempre aceptada y los paquetes por ruta. */
    private static HttpServer serve(String registry, Map<String, byte[]> files) throws Exception {
        // One context at "/" catches every path: the registry and password paths are matched
        // first, any path in the files map is served as a package, and the rest get 404.
        return server("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] pkg = files.get(path);
            if (path.equals("/api/registry")) reply(ex, 200, registry);
            else if (path.equals("/api/auth/verify")) reply(ex, 200, "");
            else if (pkg == null) reply(ex, 404, "");
            else {
                // Packages are written as raw bytes with their exact length instead of through
                // reply, which takes a String and would re-encode the body.
                ex.sendResponseHeaders(200, pkg.length);
                ex.getResponseBody().write(pkg);
                ex.close();
            }
        });
    }

    /** Pulsa el botón, da la clave en la ventana de acción que abre y espera a que cierre con éxito. */
    private static void runWithPassword(Button button) throws Exception {
        Parent win = onFx(() -> {
            // The list of open windows is copied before the click and compared within the same
            // JavaFX task, so the new window is the one the button opened; orElseThrow fails the
            // case if none appeared.
            List<Window> before = List.copyOf(Window.getWindows());
            button.fire();
            return Window.getWindows().stream().filter(w -> !before.contains(w)).findFirst().orElseThrow()
                    .getScene().getRoot();
        });
        Label error = (Label) win.lookup("#lblJobError");
        onFx(() -> {
            ((PasswordField) win.lookup("#txtPassword")).setText("clave");
            ((Button) win.lookup("#btnConfirm")).fire();
            return null;
        });
        // Success is the window closing. An error shown instead stops the wait, and the next
        // assertion then fails with that error text as its message.
        waitFor(() -> !win.getScene().getWindow().isShowing() || error.isVisible());
        assertFalse(error.isVisible(), error.getText());
    }
}
