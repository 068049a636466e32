package gt.asistec.toolbox.service;

import gt.asistec.toolbox.controller.PopupController;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.AppLifecycle;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.ThemeAccent;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TrayService {

    /**
     * The title is computed once, when the class loads.
     */
    private static final String BASE_TITLE =
            "AsisTec ToolBox" + (PlatformUtil.isDev() ? " [DEV]" : "");

    private final Stage primaryStage;
    private Stage popupStage;
    private PopupController popupController;
    private TrayIcon trayIcon;
    /**
     * The original is kept so every badge is drawn on it and clearBadge can restore it.
     */
    private Image baseIcon;  // ícono original sin badge
    private Runnable onCheckUpdates;

    public TrayService(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    public void setOnCheckUpdates(Runnable callback) {
        this.onCheckUpdates = callback;
    }

    /**
     * Inicializa el ícono en la bandeja del sistema.
     *
     * Todas las plataformas: clic izquierdo abre/cierra el popup.
     * macOS: además un menú AWT con "Abrir" y "Salir", y el ACTION_EVENT abre el popup.
     */
    public void initialize() {
        // This throws before any tray state is created, so callers must handle systems without a
        // tray.
        if (!SystemTray.isSupported()) {
            throw new UnsupportedOperationException("System tray no soportado en este sistema operativo");
        }

        baseIcon = loadTrayIcon();
        trayIcon = new TrayIcon(baseIcon, BASE_TITLE);
        // Auto-size scales the image to the size the tray uses.
        trayIcon.setImageAutoSize(true);

        // Clic izquierdo en cualquier plataforma abre el popup de la tienda
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click fires once with count 1 and again with count 2. Only the first
                // toggles.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
                    // AWT events arrive off the FX thread, so the stage is touched only through
                    // runLater.
                    Platform.runLater(TrayService.this::togglePopup);
                }
            }
        });

        if (PlatformUtil.CURRENT == PlatformUtil.OS.MAC) {
            // Menú AWT con acceso a la tienda y a la salida.
            PopupMenu menu = new PopupMenu();
            MenuItem abrir = new MenuItem("Abrir la tienda de AsisTec");
            abrir.addActionListener(e -> Platform.runLater(this::showPopup));
            MenuItem salir = new MenuItem("Salir");
            salir.addActionListener(e -> AppLifecycle.exit());
            menu.add(abrir);
            menu.addSeparator();
            menu.add(salir);
            trayIcon.setPopupMenu(menu);
            // Evento de acción → abrir la tienda (complementa el MouseListener de arriba).
            trayIcon.addActionListener(e -> Platform.runLater(this::showPopup));
        }

        addToTrayWithRetry();
    }

    /** Agrega el ícono con retry hasta que el system tray esté disponible (5 intentos, 1s entre cada uno). */
    private void addToTrayWithRetry() {
        AWTException last = null;
        // There are up to 5 attempts. Each failure, including the last, sleeps 1 s. An interrupt
        // stops early and restores the interrupt flag.
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                SystemTray.getSystemTray().add(trayIcon);
                return;
            } catch (AWTException e) {
                last = e;
                try { Thread.sleep(1000); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Clearing trayIcon turns the badge, tooltip and notification methods into no-ops.
        trayIcon = null;
        throw new RuntimeException("No se pudo agregar ícono a la bandeja del sistema", last);
    }

    // ── Ventana popup ─────────────────────────────────────────────────────────

    public void showPopup() {
        // The stage is built once and reused. Building it also sets popupController.
        if (popupStage == null) {
            popupStage = buildPopupStage();
        }
        // The controller is notified on every show, before the window appears.
        if (popupController != null) popupController.onPopupShown();

        // Mostrar la ventana y, en el siguiente pulso de FX, posicionarla y traerla al frente con foco.
        popupStage.show();
        // Positioning waits a pulse because the stage's width and height are only known after show
        // lays out the scene.
        Platform.runLater(() -> {
            positionNearTray(popupStage);
            popupStage.toFront();
            popupStage.requestFocus();
            System.out.println("[ToolBox] popup abierto: showing=" + popupStage.isShowing()
                    + " x=" + popupStage.getX() + " y=" + popupStage.getY());
        });
    }

    public void hidePopup() {
        if (popupStage != null && popupStage.isShowing()) {
            popupStage.hide();
        }
    }

    // ── Badge de actualizaciones ──────────────────────────────────────────────

    /**
     * Muestra un badge rojo con el número de actualizaciones disponibles.
     * Hace REPLACE del ícono (no chained): se dibuja siempre sobre el original sin badge,
     * así que no hay opacidad acumulada.
     */
    public void showUpdateBadge(int count) {
        // This is a no-op before initialize or after a failed tray add. The count is not checked,
        // so 0 or a negative number is drawn as is.
        if (trayIcon == null) return;
        Image badged = generateBadgeIcon(baseIcon, count);
        trayIcon.setImage(badged);
        trayIcon.setToolTip(BASE_TITLE + " — " + count + " actualización(es) disponible(s)");
    }

    public void clearBadge() {
        if (trayIcon == null) return;
        trayIcon.setImage(baseIcon);
        trayIcon.setToolTip(BASE_TITLE);
    }

    // ── Utilidades ────────────────────────────────────────────────────────────

    public void showNotification(String title, String message, TrayIcon.MessageType type) {
        if (trayIcon != null) trayIcon.displayMessage(title, message, type);
    }

    public void setTooltip(String text) {
        if (trayIcon != null) trayIcon.setToolTip(text);
    }

    // ── Construcción de la ventana popup ──────────────────────────────────────

    private void togglePopup() {
        if (popupStage != null && popupStage.isShowing()) {
            popupStage.hide();
        } else {
            showPopup();
        }
    }

    private Stage buildPopupStage() {
        try {
            URL fxml = getClass().getResource("/gt/asistec/toolbox/fxml/popup.fxml");
            FXMLLoader loader = new FXMLLoader(fxml);
            // A missing or broken fxml is wrapped in a RuntimeException. popupStage stays null, so
            // the next show tries again.
            Scene scene = new Scene(loader.load());
            popupController = loader.getController();
            popupController.setOnCheckUpdates(onCheckUpdates);

            URL css = getClass().getResource("/gt/asistec/toolbox/css/dark-theme.css");
            // A missing stylesheet is tolerated. A missing fxml is not.
            if (css != null) scene.getStylesheets().add(css.toExternalForm());
            ThemeAccent.apply(scene);

            // Fondo de la escena transparente (ventana StageStyle.TRANSPARENT): la apariencia
            // la pinta el contenido del fxml.
            scene.setFill(Color.TRANSPARENT);

            Stage stage = new Stage(StageStyle.TRANSPARENT);
            stage.setScene(scene);
            stage.setAlwaysOnTop(true);
            stage.setResizable(false);
            AppIcon.apply(stage);

            return stage;
        } catch (Exception e) {
            throw new RuntimeException("Error creando ventana popup", e);
        }
    }

    /** Posiciona el popup en la esquina inferior derecha (Windows) / superior derecha (macOS). */
    private void positionNearTray(Stage stage) {
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        // This leaves a 16 px margin from the right edge.
        double x = screen.getMaxX() - stage.getWidth() - 16;
        double y;

        // Linux: minY>0 indica un panel arriba; si no, se usa maxY como en Windows.
        switch (PlatformUtil.CURRENT) {
            case MAC   -> y = screen.getMinY() + 28;
            case LINUX -> y = screen.getMinY() > 0
                              ? screen.getMinY() + 8
                              : screen.getMaxY() - stage.getHeight() - 16;
            default    -> y = screen.getMaxY() - stage.getHeight() - 16;
        }

        // Clamping keeps the popup on screen. For example, a 1920 px wide screen and a 400 px
        // stage give x = 1920 - 400 - 16 = 1504.
        x = Math.max(screen.getMinX(), Math.min(x, screen.getMaxX() - stage.getWidth()));
        y = Math.max(screen.getMinY(), Math.min(y, screen.getMaxY() - stage.getHeight()));

        stage.setX(x);
        stage.setY(y);
    }

    // ── Generación de íconos ──────────────────────────────────────────────────

    private Image loadTrayIcon() {
        URL iconUrl = getClass().getResource("/gt/asistec/toolbox/images/tray-icon.png");
        if (iconUrl != null) {
            // The image loads lazily. Only a missing resource switches to the generated icon.
            return Toolkit.getDefaultToolkit().getImage(iconUrl);
        }
        return generateFallbackIcon();
    }

    private Image generateFallbackIcon() {
        int size = 32;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new java.awt.Color(0x1E6FD9));
        g.fillRoundRect(0, 0, size, size, 8, 8);
        g.setColor(java.awt.Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, 18));
        FontMetrics fm = g.getFontMetrics();
        g.drawString("A", (size - fm.stringWidth("A")) / 2,
                (size + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
        return img;
    }

    private Image generateBadgeIcon(Image base, int count) {
        // The badge always starts from a fresh 32x32 image, never from the currently shown one.
        int size = 32;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(base, 0, 0, size, size, null);

        int bSize = 13;
        // A 13 px badge in the top-right corner with a 1 px margin: bx = 32 - 13 - 1 = 18.
        int bx = size - bSize - 1;
        int by = 1;
        g.setColor(new java.awt.Color(0xC0392B));
        g.fillOval(bx, by, bSize, bSize);
        g.setColor(java.awt.Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, 8));
        // Counts above 9 show "9+" so the label fits in 13 px.
        String label = count > 9 ? "9+" : String.valueOf(count);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(label,
                bx + (bSize - fm.stringWidth(label)) / 2,
                by + bSize - fm.getDescent() - 1);
        g.dispose();
        return img;
    }
}
