package gt.asistec.toolbox.db;

import gt.asistec.toolbox.util.PlatformUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base local SQLite (toolbox.db en el directorio de datos): apps instaladas,
 * intentos de actualización fallidos e historial. Una sola conexión por proceso.
 */
public final class LocalDatabase {

    private static Connection conn;

    private LocalDatabase() {}

    /** Abre la base y crea las tablas que falten. Sin efecto si ya está abierta. */
    public static synchronized void initialize() throws IOException, SQLException {
        if (conn != null) return;
        Path dir = PlatformUtil.getAppDataDir();
        Files.createDirectories(dir);
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("toolbox.db"));
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS installed_apps ("
                    + "app_id TEXT PRIMARY KEY, app_name TEXT, version TEXT, "
                    + "install_path TEXT, installed_at INTEGER)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS update_attempts ("
                    + "app_id TEXT NOT NULL, version TEXT NOT NULL, fails INTEGER NOT NULL DEFAULT 0, "
                    + "last_at INTEGER, UNIQUE(app_id, version))");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS history ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT, app_name TEXT, action TEXT, "
                    + "version TEXT, ok INTEGER, error TEXT, at INTEGER)");
        } catch (SQLException e) {
            c.close();
            throw e;
        }
        conn = c;
    }

    /** La conexión abierta; SQLException si la base no está inicializada (o ya se cerró). */
    public static synchronized Connection get() throws SQLException {
        if (conn == null) throw new SQLException("La base local no está abierta.");
        return conn;
    }

    public static synchronized void close() {
        if (conn == null) return;
        try {
            conn.close();
        } catch (SQLException e) {
            System.err.println("[db] error al cerrar la base local: " + e.getMessage());
        }
        conn = null;
    }
}
