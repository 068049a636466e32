package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.controller.AppCardController.CardMode;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.service.AppRegistryService;
import gt.asistec.toolbox.service.AuthService;
import gt.asistec.toolbox.service.StartupService;
import gt.asistec.toolbox.util.AppLifecycle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * La tienda: la ventana que abre el ícono de la bandeja. Muestra el catálogo por
 * secciones, el inicio/cierre de sesión y los controles que en Windows y Linux no
 * tienen menú en la bandeja (buscar actualizaciones, inicio con el sistema, salir).
 */
public class PopupController {

    @FXML private VBox          loginPane;
    @FXML private TextField     txtUser;
    @FXML private PasswordField txtLoginPassword;
    @FXML private Label         lblLoginError;
    @FXML private Button        btnLogin;
    @FXML private HBox          sessionPane;
    @FXML private Label         lblAccount;
    @FXML private Label         lblNotice;
    @FXML private VBox          catalogBox;
    @FXML private CheckBox      chkStartup;

    private final AppRegistryService registry = new AppRegistryService();
    /** "Buscar actualizaciones": la acción que MainApp le da a TrayService. */
    private Runnable onCheckUpdates;
    /** Número de la última carga pedida: una carga vieja que termina tarde se descarta. */
    private int loadSeq;

    /** Una sección del catálogo: título, modo de sus cards y sus apps. */
    record Section(String title, CardMode mode, List<AppInfo> apps) {}

    /** Resultado de una carga: las apps, un aviso (o null) y el mensaje de sesión expirada (o null). */
    private record Catalog(List<AppInfo> apps, String notice, String expired) {}

    /**
     * Reparte el catálogo: "Aplicaciones" (apps), "Recursos" (utilidades y módulos
     * compartidos) y, con sesión, "Respaldo" (las apps instaladas, salvo el propio
     * ToolBox). Las secciones vacías no se muestran.
     */
    static List<Section> sections(List<AppInfo> apps, boolean signedIn) {
        List<AppInfo> main = new ArrayList<>(), resources = new ArrayList<>(), backup = new ArrayList<>();
        for (AppInfo a : apps) {
            if (a.isUtility()) {   // incluye los módulos compartidos (libs)
                resources.add(a);
            } else {
                main.add(a);
                if (signedIn && a.isInstalled() && !"asistec-toolbox".equals(a.id)) backup.add(a);
            }
        }
        List<Section> out = new ArrayList<>();
        if (!main.isEmpty())      out.add(new Section("Aplicaciones", CardMode.FULL, main));
        if (!resources.isEmpty()) out.add(new Section("Recursos", CardMode.UTILITY, resources));
        if (!backup.isEmpty())    out.add(new Section("Respaldo", CardMode.BACKUP, backup));
        return out;
    }

    public void setOnCheckUpdates(Runnable action) { this.onCheckUpdates = action; }

    /** Cada vez que se muestra la ventana: estado de la sesión, del inicio automático y catálogo. */
    public void onPopupShown() {
        chkStartup.setSelected(StartupService.isEnabled());
        showSession();
        loadCatalog();
    }

    /** Recarga el catálogo fuera del hilo de JavaFX y pinta sus secciones al terminar. */
    private void loadCatalog() {
        int seq = ++loadSeq;
        boolean signedIn = AuthService.isLoggedIn();
        Thread t = new Thread(() -> {
            Catalog c = fetch(signedIn);
            Platform.runLater(() -> { if (seq == loadSeq) render(c); });
        }, "popup-catalog");
        t.setDaemon(true);
        t.start();
    }

    /** Con sesión, el catálogo del servidor; sin sesión (o si el servidor falla), el de ejemplo. */
    private Catalog fetch(boolean signedIn) {
        String notice = null, expired = null;
        try {
            if (signedIn) {
                try {
                    return new Catalog(registry.loadFromServer(), null, null);
                } catch (AppRegistryService.SessionExpiredException e) {
                    AuthService.logout();
                    expired = e.getMessage();
                } catch (Exception e) {
                    notice = "No se pudo conectar con el servidor (" + e.getMessage()
                            + "). Se muestra el catálogo de ejemplo.";
                }
            }
            return new Catalog(registry.loadFromMock(), notice, expired);
        } catch (Exception e) {
            return new Catalog(List.of(), "No se pudo cargar el catálogo: " + e.getMessage(), expired);
        }
    }

    private void render(Catalog c) {
        showSession();
        if (c.expired() != null) showLoginError(c.expired());
        showNotice(c.notice());
        catalogBox.getChildren().clear();
        for (Section s : sections(c.apps(), AuthService.isLoggedIn())) {
            Label title = new Label(s.title());
            title.getStyleClass().add("section-title");
            catalogBox.getChildren().add(title);
            for (AppInfo app : s.apps()) catalogBox.getChildren().add(card(app, s.mode()));
        }
    }

    private Node card(AppInfo app, CardMode mode) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/gt/asistec/toolbox/fxml/app-card.fxml"));
            Node node = loader.load();
            loader.<AppCardController>getController().setApp(app, mode);
            return node;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ── Sesión ──

    private void showSession() {
        boolean in = AuthService.isLoggedIn();
        toggle(loginPane, !in);
        toggle(sessionPane, in);
        String account = AppConfig.get(AppConfig.ACCOUNT, "");
        lblAccount.setText("Sesión: " + AppConfig.userName() + (account.isBlank() ? "" : " · " + account));
    }

    @FXML
    private void onLogin() {
        String user = txtUser.getText();
        String pwd = txtLoginPassword.getText();
        btnLogin.setDisable(true);
        toggle(lblLoginError, false);
        Thread t = new Thread(() -> {
            String err = AuthService.login(user, pwd);
            Platform.runLater(() -> {
                btnLogin.setDisable(false);
                txtLoginPassword.clear();
                if (err != null) { showLoginError(err); return; }
                txtUser.clear();
                showSession();
                loadCatalog();
            });
        }, "popup-login");
        t.setDaemon(true);
        t.start();
    }

    @FXML
    private void onLogout() {
        AuthService.logout();
        showSession();
        loadCatalog();
    }

    private void showLoginError(String msg) {
        lblLoginError.setText(msg);
        toggle(lblLoginError, true);
    }

    // ── Controles de la ventana ──

    @FXML
    private void onCheckUpdates() {
        if (onCheckUpdates != null) onCheckUpdates.run();
        showNotice("Buscando actualizaciones…");
    }

    /** Activa o quita el inicio automático; si falla, el interruptor vuelve a su estado. */
    @FXML
    private void onToggleStartup() {
        boolean on = chkStartup.isSelected();
        Thread t = new Thread(() -> {
            try {
                if (on) StartupService.enable(); else StartupService.disable();
            } catch (Exception e) {
                Platform.runLater(() -> {
                    chkStartup.setSelected(!on);
                    showNotice("No se pudo cambiar el inicio con el sistema: " + e.getMessage());
                });
            }
        }, "popup-startup");
        t.setDaemon(true);
        t.start();
    }

    @FXML
    private void onHide() { catalogBox.getScene().getWindow().hide(); }

    @FXML
    private void onExit() { AppLifecycle.exit(); }

    private void showNotice(String msg) {
        lblNotice.setText(msg == null ? "" : msg);
        toggle(lblNotice, msg != null);
    }

    private static void toggle(Node n, boolean on) {
        n.setVisible(on);
        n.setManaged(on);
    }
}
