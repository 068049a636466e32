package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.util.PlatformUtil;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inventario técnico del equipo ({@code POST /api/inventory}): deviceId, versión del ToolBox,
 * plataforma y apps instaladas con su versión. Solo con sesión. Un reporte que no se pudo
 * entregar queda en el directorio de datos y {@link #reportHeartbeat()} lo reenvía.
 */
public final class InventoryService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private InventoryService() {}

    /** Reporta el inventario actual en un hilo demonio, sin bloquear al llamador. */
    public static void reportAsync() {
        Thread t = new Thread(() -> {
            try {
                if (AuthService.isLoggedIn()) send(MAPPER.writeValueAsString(snapshot()));
            } catch (Exception e) {
                System.out.println("[inventario] no se pudo armar el reporte: " + e.getMessage());
            }
        }, "inventory-report");
        t.setDaemon(true);
        t.start();
    }

    /** En cada chequeo de actualizaciones: reenvía el reporte pendiente, si quedó alguno. */
    public static synchronized void reportHeartbeat() {
        Path pending = pendingFile();
        if (!Files.exists(pending) || !AuthService.isLoggedIn()) return;
        try {
            send(Files.readString(pending));
        } catch (Exception e) {
            System.out.println("[inventario] no se pudo leer el reporte pendiente: " + e.getMessage());
        }
    }

    /** Entregado → se borra el pendiente; si no, este reporte queda como pendiente. */
    private static synchronized void send(String json) throws Exception {
        Path pending = pendingFile();
        try {
            HttpResponse<String> r = ApiService.post("/api/inventory", json);
            if (r.statusCode() == 200) {
                Files.deleteIfExists(pending);
                return;
            }
            System.out.println("[inventario] el servidor respondió " + r.statusCode() + "; queda pendiente");
        } catch (Exception e) {
            System.out.println("[inventario] sin conexión, queda pendiente: " + e);
        }
        Files.createDirectories(pending.getParent());
        Files.writeString(pending, json);
    }

    private static Map<String, Object> snapshot() throws Exception {
        List<Map<String, String>> apps = new ArrayList<>();
        try (Statement s = LocalDatabase.get().createStatement();
             ResultSet rs = s.executeQuery("SELECT app_id, version, install_path FROM installed_apps")) {
            while (rs.next()) {
                String id = rs.getString("app_id");
                apps.add(Map.of("id", id, "version", String.valueOf(AppRegistryService.resolveInstalledVersion(
                        id, rs.getString("install_path"), rs.getString("version")))));
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("deviceId", AppConfig.deviceId());
        body.put("toolboxVersion", AppConfig.TOOLBOX_VERSION);
        body.put("platform", PlatformUtil.platformSummary());
        body.put("apps", apps);
        return body;
    }

    private static Path pendingFile() {
        return PlatformUtil.getAppDataDir().resolve("inventory-pending.json");
    }
}
