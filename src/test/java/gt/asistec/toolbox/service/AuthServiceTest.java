/*
 * Exercises AuthService login, password verification and logout against an in-process loopback
 * HTTP server that answers the login, verify and registry endpoints. Static setup points user.home
 * at a temporary directory, loads AppConfig and starts the server on a free port. Before each
 * test, SERVER_URL is reset to that server and the user is logged out, so tests share one config
 * store but always start signed out. The handlers choose status codes only from the request body
 * and the Authorization header, which lets each test drive the success, wrong-password,
 * revoked-token and unreachable-server paths.
 */
package gt.asistec.toolbox.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.util.PlatformUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Sesión contra un servidor loopback que hace de AsisTec (token "tok-1", contraseña "buena"). */
class AuthServiceTest {

    @TempDir static Path home;
    static HttpServer server;
    static String serverUrl;

    @BeforeAll
    static void start() throws Exception {
        // Set before AppConfig.load() so the config read here, and the file later read from the
        // app data directory, live under the temporary home.
        System.setProperty("user.home", home.toString());
        AppConfig.load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Login answers 200 only when the JSON body carries the accepted password, otherwise 401.
        // The same token-and-user payload is sent either way, so the client has to go by the
        // status code.
        server.createContext("/api/auth/login", ex -> reply(ex,
                body(ex).contains("\"password\":\"buena\"") ? 200 : 401,
                "{\"token\":\"tok-1\",\"user\":{\"name\":\"Ana\",\"account\":\"ACME\"}}"));
        // Verify checks the bearer token first and returns 401 for any other token or none. Only
        // then does it check the password, returning 200 or 403. This lets tests tell an expired
        // session apart from a wrong password.
        server.createContext("/api/auth/verify", ex -> reply(ex,
                !"Bearer tok-1".equals(ex.getRequestHeaders().getFirst("Authorization")) ? 401
                        : body(ex).contains("\"buena\"") ? 200 : 403, "{}"));
        server.createContext("/api/registry", ex -> reply(ex, 401, "{}"));
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() { server.stop(0); }

    @BeforeEach
    void signedOutOnThisServer() {
        // Reset for every test because verifyAndLoginErrorPaths points SERVER_URL at a closed
        // port. Logging out clears any token a previous test left.
        AppConfig.set(AppConfig.SERVER_URL, serverUrl);
        AuthService.logout();
    }

    @Test
    void loginStoresTheTokenEncryptedAndVerifyChecksThePassword() throws Exception {
        assertEquals("Usuario o contraseña incorrectos.", AuthService.login("ana", "mala"));
        assertFalse(AuthService.isLoggedIn());

        assertNull(AuthService.login("ana", "buena"));
        // The raw file must not hold the token in clear text. Reloading afterwards shows that the
        // token still round-trips from disk.
        String onDisk = Files.readString(PlatformUtil.getAppDataDir().resolve("config.properties"));
        assertFalse(onDisk.contains("tok-1"));
        AppConfig.load();   // el token vuelve descifrado desde disco
        assertTrue(AuthService.isLoggedIn());
        assertEquals("Ana", AppConfig.get(AppConfig.USER_NAME, ""));
        assertEquals("ACME", AppConfig.get(AppConfig.ACCOUNT, ""));

        assertNull(AuthService.verifyPassword("buena"));
        assertEquals("Contraseña incorrecta.", AuthService.verifyPassword("mala"));
    }

    @Test
    void verifyAndLoginErrorPaths() throws Exception {
        assertTrue(AuthService.verifyPassword("buena").startsWith("Inicia sesión"));

        AppConfig.set(AppConfig.AUTH_TOKEN, "revocado");
        assertTrue(AuthService.verifyPassword("buena").contains("sesión expiró"));

        int closed;
        // Binding a socket and then closing it yields a port that is very likely free, so
        // connections to it are refused and both calls take the connection-error path.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed = s.getLocalPort(); }
        AppConfig.set(AppConfig.SERVER_URL, "http://127.0.0.1:" + closed);
        assertTrue(AuthService.verifyPassword("buena").startsWith("No se pudo conectar"));
        assertTrue(AuthService.login("ana", "buena").startsWith("No se pudo conectar"));

        // http solo por loopback: un host que apenas empieza como 127.0.0.1 no lo es.
        AppConfig.set(AppConfig.SERVER_URL, "http://127.0.0.1.example.com:" + closed);
        // The host only starts with the loopback address, so it counts as remote, and the
        // configured http URL is expected to come back as https.
        assertTrue(AppConfig.serverUrl().startsWith("https://"), AppConfig.serverUrl());
    }

    @Test
    void registry401IsSessionExpired() {
        AppConfig.set(AppConfig.AUTH_TOKEN, "revocado");
        assertThrows(AppRegistryService.SessionExpiredException.class,
                () -> new AppRegistryService().loadFromServer());
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
