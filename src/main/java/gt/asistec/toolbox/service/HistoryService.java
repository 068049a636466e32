package gt.asistec.toolbox.service;

import gt.asistec.toolbox.db.LocalDatabase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Historial local: una fila por acción (INSTALL, REINSTALL, UPDATE, UNINSTALL, POSTPONED). */
public final class HistoryService {

    private HistoryService() {}

    /** Registra la acción; un fallo de la base solo se anota en el log, nunca interrumpe al llamador. */
    public static void record(String appId, String appName, String action, String version,
                              boolean ok, String error) {
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "INSERT INTO history (app_id, app_name, action, version, ok, error, at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, appId);
            ps.setString(2, appName);
            ps.setString(3, action);
            ps.setString(4, version);
            ps.setInt(5, ok ? 1 : 0);
            ps.setString(6, error);
            ps.setLong(7, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("[historial] no se pudo registrar " + action + " de " + appId + ": " + e.getMessage());
        }
    }
}
