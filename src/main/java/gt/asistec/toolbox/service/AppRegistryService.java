package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.Registry;

import java.net.http.HttpResponse;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppRegistryService {

    private static final ObjectMapper mapper = new ObjectMapper();

    public List<AppInfo> loadFromServer() throws Exception {
        HttpResponse<String> response = ApiService.get("/api/registry");

        // Checked before the generic non-200 case so callers can tell an expired session apart and
        // ask for login.
        if (response.statusCode() == 401) {
            throw new SessionExpiredException("Sesión expirada. Inicie sesión nuevamente.");
        }
        if (response.statusCode() != 200) {
            throw new Exception("Error al obtener registro del servidor (" + response.statusCode() + ")");
        }

        Registry registry = mapper.readValue(response.body(), Registry.class);

        // Sincronizar sesión local con datos frescos del servidor
        if (registry.user != null) {
            // Runs only after the body parsed; a parse error throws before the session is touched,
            // and the refresh happens before enrich.
            gt.asistec.toolbox.service.AuthService.refreshSession(registry.user);
        }

        enrich(registry.apps);
        return registry.apps;
    }

    /**
     * Recarga el registro (servidor si hay sesión, mock si no) y devuelve la app con
     * ese id, o {@code null} si no está.
     */
    public AppInfo loadAppFresh(String appId) throws Exception {
        List<AppInfo> apps = gt.asistec.toolbox.service.AuthService.isLoggedIn()
            ? loadFromServer() : loadFromMock();
        for (AppInfo a : apps) {
            // A null appId never matches, so the result is null.
            if (appId != null && appId.equals(a.id)) return a;
        }
        return null;
    }

    public List<AppInfo> loadFromMock() throws Exception {
        try (var in = getClass().getResourceAsStream("/gt/asistec/toolbox/mock/registry.json")) {
            if (in == null) throw new IllegalStateException("registry.json mock no encontrado");
            Registry registry = mapper.readValue(in, Registry.class);
            enrich(registry.apps);
            return registry.apps;
        }
    }

    private record Installed(String version, String installPath) {}

    /**
     * Cruza el registro con lo instalado localmente (la BD del equipo): versión
     * instalada (reconciliada con el disco para las apps self-updating), marca
     * {@code selfUpdates} y política de cierre por defecto.
     */
    private void enrich(List<AppInfo> apps) {
        Map<String, Installed> installed = loadInstalled();
        for (AppInfo app : apps) {
            if ("asistec-toolbox".equals(app.id)) {
                // La toolbox no tiene fila propia en installed_apps; su versión es la de compilación.
                app.installedVersion = gt.asistec.toolbox.config.AppConfig.TOOLBOX_VERSION;
            } else {
                Installed row = installed.get(app.id);
                // Without a row, installedVersion keeps whatever the registry JSON set.
                if (row != null) app.installedVersion = reconcile(app.id, row);
            }
            // Doble fuente: lo que dice el servidor o lo conocido localmente.
            app.selfUpdates = app.selfUpdates || isSelfUpdating(app.id);
            // Sin política declarada, las apps que cierran solas para actualizarse usan "graceful".
            if (app.closePolicy == null || app.closePolicy.isBlank()) {
                if (cierraSolaParaActualizar(app.id)) app.closePolicy = "graceful";
            }
        }
    }

    /** Apps que cierran solas para actualizarse pero no declaran un cierre. */
    private static boolean cierraSolaParaActualizar(String id) {
        return "adinsoft".equals(id);
    }

    private Map<String, Installed> loadInstalled() {
        Map<String, Installed> result = new HashMap<>();
        try (Statement s = gt.asistec.toolbox.db.LocalDatabase.get().createStatement();
             ResultSet rs = s.executeQuery("SELECT app_id, version, install_path FROM installed_apps")) {
            while (rs.next()) {
                // If app_id repeats, the last row read wins.
                result.put(rs.getString("app_id"), new Installed(rs.getString("version"), rs.getString("install_path")));
            }
        } catch (SQLException ignored) { }
        return result;
    }

    private static String reconcile(String appId, Installed row) {
        return resolveInstalledVersion(appId, row.installPath(), row.version());
    }

    /**
     * Versión instalada de una app según lo real en disco. Solo para apps
     * self-updating: lee {@code version.txt} de la carpeta de instalación. Para el
     * resto, o si el archivo no existe, está vacío o no se puede leer, devuelve
     * {@code fallbackVersion}.
     */
    public static String resolveInstalledVersion(String appId, String installPath, String fallbackVersion) {
        if (!isSelfUpdating(appId)) return fallbackVersion;
        if (installPath == null || installPath.isBlank()) return fallbackVersion;
        try {
            java.nio.file.Path vt = java.nio.file.Path.of(installPath).resolve("version.txt");
            if (!java.nio.file.Files.isRegularFile(vt)) return fallbackVersion;
            String v = java.nio.file.Files.readString(vt).trim();
            // The content is trimmed, so a whitespace-only file falls back as well.
            return v.isBlank() ? fallbackVersion : v;
        } catch (Exception e) {
            return fallbackVersion;
        }
    }

    /** Apps que se autoactualizan con su instalador: la versión real sale del disco. */
    private static boolean isSelfUpdating(String id) {
        // Both the underscore and the hyphen spelling of the id are accepted.
        return "orange_server".equals(id) || "orange-server".equals(id);
    }

    public static class SessionExpiredException extends Exception {
        public SessionExpiredException(String msg) { super(msg); }
    }
}
