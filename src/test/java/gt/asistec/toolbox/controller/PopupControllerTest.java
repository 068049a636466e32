/*
 * Checks how the popup groups the catalog into sections and how it reacts when the registry fails.
 * The first case calls the static sections helper directly, with no JavaFX needed. The second
 * loads popup.fxml on the JavaFX thread against a loopback registry whose status code an
 * AtomicInteger switches between two popup openings.
 */
package gt.asistec.toolbox.controller;

import static gt.asistec.toolbox.controller.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.controller.AppCardController.CardMode;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.service.AuthService;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

class PopupControllerTest {

    private static AppInfo app(String id, String kind, String installed) {
        AppInfo a = new AppInfo();
        a.id = id; a.name = id; a.kind = kind; a.installedVersion = installed;
        return a;
    }

    @Test
    void catalogSplitsIntoSectionsAndBackupNeedsASession() {
        // The five apps cover an installed app, an uninstalled app, the ToolBox itself, an
        // installed utility and an uninstalled libs module.
        AppInfo pos = app("pos", "app", "1.0"), crm = app("crm", "app", null),
                toolbox = app("asistec-toolbox", "app", "2.0"),
                utils = app("utils", "utility", "1.0"), runtime = app("runtime", "libs", null);
        List<AppInfo> all = List.of(pos, crm, toolbox, utils, runtime);

        // With a session there are three sections in this order, each keeping input order. utility
        // and libs both fall under Recursos, and Respaldo keeps only pos: crm is not installed,
        // utils is not an app, and asistec-toolbox is left out.
        var in = PopupController.sections(all, true);
        assertEquals(List.of("Aplicaciones", "Recursos", "Respaldo"), in.stream().map(s -> s.title()).toList());
        assertEquals(List.of(CardMode.FULL, CardMode.UTILITY, CardMode.BACKUP), in.stream().map(s -> s.mode()).toList());
        assertEquals(List.of(pos, crm, toolbox), in.get(0).apps());
        assertEquals(List.of(utils, runtime), in.get(1).apps());
        assertEquals(List.of(pos), in.get(2).apps());   // instaladas, sin el propio ToolBox

        // Without a session the Respaldo section is dropped and the other two stay.
        assertEquals(List.of("Aplicaciones", "Recursos"),
                PopupController.sections(all, false).stream().map(s -> s.title()).toList());
    }

    /** Error del servidor → catálogo de ejemplo con aviso; sesión expirada → cierra sesión y pide iniciarla. */
    @Test
    void serverErrorFallsBackToMockAndExpiredSessionSignsOut() throws Exception {
        start();
        // The status is shared with the server thread, so it is atomic; the body is always "{}"
        // and only the code changes the outcome.
        AtomicInteger status = new AtomicInteger(500);
        HttpServer srv = server("/api/registry", ex -> reply(ex, status.get(), "{}"));
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/gt/asistec/toolbox/fxml/popup.fxml"));
            PopupController popup = onFx(() -> { loader.load(); return loader.getController(); });
            var ns = loader.getNamespace();
            Label notice = (Label) ns.get("lblNotice"), loginError = (Label) ns.get("lblLoginError");
            VBox catalog = (VBox) ns.get("catalogBox");

            onFx(() -> { popup.onPopupShown(); return null; });
            // Waits for both the notice and a non-empty catalog, since the fallback catalog and
            // its notice appear asynchronously after onPopupShown.
            waitFor(() -> notice.isVisible() && !catalog.getChildren().isEmpty());
            assertTrue(notice.getText().contains("catálogo de ejemplo"), notice.getText());
            // server() stored a token, so a session exists; a 500 must fall back to the sample
            // catalog without ending it.
            assertTrue(AuthService.isLoggedIn());
            assertTrue(onFx(() -> catalog.getChildren().stream().anyMatch(PopupControllerTest::isSectionTitle)));

            // The same popup is reopened with 401, which is expected to sign out and switch to the
            // login pane with the expired-session message.
            status.set(401);
            onFx(() -> { popup.onPopupShown(); return null; });
            waitFor(loginError::isVisible);
            assertFalse(AuthService.isLoggedIn());
            assertEquals("Sesión expirada. Inicie sesión nuevamente.", loginError.getText());
            assertTrue(((Node) ns.get("loginPane")).isVisible());
            assertFalse(((Node) ns.get("sessionPane")).isVisible());
        } finally {
            srv.stop(0);
        }
    }

    /**
     * A Label reading "Aplicaciones" marks that the sections were rendered into the catalog box.
     */
    private static boolean isSectionTitle(Node n) {
        return n instanceof Label l && "Aplicaciones".equals(l.getText());
    }
}
