package gt.asistec.toolbox;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.Map;

/** Apoyo de las pruebas: datos en un home temporal y un servidor de prueba en 127.0.0.1. */
public final class TestSupport {

    private TestSupport() {}

    /** Home temporal: config cargada y base local abierta ahí. */
    public static void useHome(Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        AppConfig.load();
        LocalDatabase.close();
        LocalDatabase.initialize();
    }

    /** Servidor en loopback con un manejador en {@code path}; AppConfig queda apuntando a él con {@code token}. */
    public static HttpServer server(String path, HttpHandler handler, String token) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext(path, handler);
        s.start();
        AppConfig.set(AppConfig.SERVER_URL, "http://127.0.0.1:" + s.getAddress().getPort());
        AppConfig.set(AppConfig.AUTH_TOKEN, token);
        return s;
    }

    /** Fila de app instalada, como la deja InstallerService. */
    public static void registerInstalled(String appId, String version, Path dir) throws Exception {
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "INSERT OR REPLACE INTO installed_apps (app_id, app_name, version, install_path, installed_at) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, appId); ps.setString(2, appId); ps.setString(3, version);
            ps.setString(4, dir.toString()); ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /** Paquete .7z en {@code file} con pares ruta/contenido. */
    public static Path sevenZ(Path file, Map<String, String> files) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(file.toFile())) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                SevenZArchiveEntry e = new SevenZArchiveEntry();
                e.setName(f.getKey());
                out.putArchiveEntry(e);
                out.write(f.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        return file;
    }
}
