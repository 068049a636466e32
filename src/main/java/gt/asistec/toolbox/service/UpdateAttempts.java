package gt.asistec.toolbox.service;

import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.util.AppCloseLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Registro de intentos de actualización fallidos por versión, para el "circuit breaker"
 * de reinicios automáticos: si actualizar a una misma versión falla {@link #MAX_FAILS}
 * veces en este equipo, se deja de cerrar la app automáticamente.
 *
 * La clave es {@code appId + versión}: reintentar una versión nueva arranca de cero, y
 * actualizar con éxito limpia el registro. Vive en la base local ({@link LocalDatabase}),
 * por equipo, y sobrevive a los reinicios.
 */
public final class UpdateAttempts {

    /** Fallos de una misma versión a partir de los cuales se bloquea el reinicio automático. */
    public static final int MAX_FAILS = 2;

    private UpdateAttempts() {}

    /** Registra un intento fallido (suma 1 a los fallos de {@code appId}+{@code version}). */
    public static void recordFailure(String appId, String version) {
        // Null keys record nothing.
        if (appId == null || version == null) return;
        // The upsert needs a unique key on (app_id, version). The first failure inserts 1, later
        // ones add 1 and refresh last_at.
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "INSERT INTO update_attempts (app_id, version, fails, last_at) VALUES (?, ?, 1, ?)\n"
                + "ON CONFLICT(app_id, version) DO UPDATE SET fails = fails + 1, last_at = excluded.last_at\n")) {
            ps.setString(1, appId);
            ps.setString(2, version);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("[update] no se pudo registrar el intento fallido: " + e.getMessage());
            // If the write fails, the breaker check and its log line are skipped.
            return;
        }
        // The count is read back, so the log repeats on every failure from the second onward.
        int f = fails(appId, version);
        if (f >= MAX_FAILS) {
            AppCloseLog.log(appId, "circuit breaker ACTIVADO para la v" + version + " ("
                    + f + " fallos en este equipo): se deja de cerrar la app automáticamente");
        }
    }

    /** Limpia el registro tras una instalación satisfactoria de {@code appId}+{@code version}. */
    public static void recordSuccess(String appId, String version) {
        if (appId == null || version == null) return;
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "DELETE FROM update_attempts WHERE app_id = ? AND version = ?")) {
            ps.setString(1, appId);
            ps.setString(2, version);
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    /** Cuántos fallos lleva {@code appId}+{@code version} (0 si no ha fallado). */
    public static int fails(String appId, String version) {
        if (appId == null || version == null) return 0;
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "SELECT fails FROM update_attempts WHERE app_id = ? AND version = ?")) {
            ps.setString(1, appId);
            ps.setString(2, version);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            // Read errors count as 0, so a database error never blocks the restart.
            return 0;
        }
    }

    /** True si {@code appId}+{@code version} ya falló {@link #MAX_FAILS} veces y no debe reiniciarse solo. */
    public static boolean blocked(String appId, String version) {
        return fails(appId, version) >= MAX_FAILS;
    }
}
