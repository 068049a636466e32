/*
 * Checks two download protections in DownloadService against one loopback server: a redirect to a
 * different host is refused, and a detached Ed25519 signature is checked against the bytes
 * actually received. The server records every requested path together with its Authorization
 * header in a shared list. It redirects one path to the same port under another host name, and
 * serves either the original or the altered payload. Static setup points the configuration at the
 * server by IP address and sets a bearer token once for the whole class.
 */
package gt.asistec.toolbox.service;

import com.sun.net.httpserver.HttpServer;

import gt.asistec.toolbox.config.AppConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.*;

/** Descargas contra un servidor loopback: redirects ajenos y firma de los paquetes. */
class DownloadSecurityTest {

    /**
     * Both payloads have the same length and different content, so only the hash and the signature
     * can tell them apart.
     */
    static final byte[] PAQUETE = "paquete original".getBytes(StandardCharsets.UTF_8);
    static final byte[] ALTERADO = "paquete alterado".getBytes(StandardCharsets.UTF_8);

    @TempDir static Path home;
    @TempDir Path dir;
    static HttpServer server;
    /**
     * Guarded by synchronized blocks because the server thread appends while the test thread
     * reads.
     */
    static final List<String> seen = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("user.home", home.toString());
        AppConfig.load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int port = server.getAddress().getPort();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            synchronized (seen) { seen.add(path + " " + ex.getRequestHeaders().getFirst("Authorization")); }
            if (path.equals("/files/redir")) {
                // Mismo puerto, otro host: no es el servidor configurado.
                ex.getResponseHeaders().set("Location", "http://localhost:" + port + "/files/fuga");
                // A redirect with no body, hence length -1.
                ex.sendResponseHeaders(302, -1);
            } else {
                byte[] b = path.equals("/files/alterado.7z") ? ALTERADO : PAQUETE;
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        server.start();
        AppConfig.set(AppConfig.SERVER_URL, "http://127.0.0.1:" + port);
        AppConfig.set(AppConfig.AUTH_TOKEN, "secreto");
    }

    @AfterAll
    static void stop() { server.stop(0); }

    @Test
    void redirectToAnotherHostIsRefusedBeforeTheTokenIsSent() {
        ExecutionException e = assertThrows(ExecutionException.class, () ->
                DownloadService.download("/files/redir", sha(PAQUETE), dir.resolve("x.7z"), null).get());
        assertTrue(e.getCause().getMessage().contains("no confiable"), e.getCause().getMessage());
        synchronized (seen) {
            // The first request carried the token, but the redirect target was never requested, so
            // the token was never sent to the other host.
            assertTrue(seen.contains("/files/redir Bearer secreto"));
            assertTrue(seen.stream().noneMatch(s -> s.startsWith("/files/fuga")), seen.toString());
        }
        // A failed download must not leave its partial file behind.
        assertFalse(Files.exists(dir.resolve("x.7z.part")));
    }

    @Test
    void signatureIsCheckedOnTheDownloadedBytes() throws Exception {
        String firma = sign(PAQUETE);
        // In this overload the base64 signature sits between the hash and the target path. The
        // future yields the saved path.
        Path ok = DownloadService.download("/files/demo.7z", sha(PAQUETE), firma, dir.resolve("ok.7z"), null).get();
        assertArrayEquals(PAQUETE, Files.readAllBytes(ok));

        // Bytes cambiados (con su SHA-256 al día) pero la firma del original: se rechaza.
        Path bad = dir.resolve("bad.7z");
        // The hash matches the altered bytes, so only the signature check can reject them. The
        // cause must be a SecurityException, and neither the target nor its .part file may remain.
        ExecutionException e = assertThrows(ExecutionException.class, () ->
                DownloadService.download("/files/alterado.7z", sha(ALTERADO), firma, bad, null).get());
        assertInstanceOf(SecurityException.class, e.getCause());
        assertFalse(Files.exists(bad));
        assertFalse(Files.exists(dir.resolve("bad.7z.part")));

        // Sin firma solo rige el SHA-256.
        assertTrue(Files.exists(DownloadService.download("/files/alterado.7z", sha(ALTERADO), " ",
                dir.resolve("blank.7z"), null).get()));
    }

    private static String sha(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    /** Firma con la clave privada del servidor sustituto (stubs/), par de la pública del ToolBox. */
    private static String sign(byte[] b) throws Exception {
        // Strips the PEM armour lines and all whitespace, leaving the base64 PKCS#8 body.
        String pem = Files.readString(Path.of("stubs", "signing-key.pem"))
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        Signature s = Signature.getInstance("Ed25519");
        // Ed25519 signs the whole message in one pass, so a single update over all the bytes is
        // enough.
        s.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        s.update(b);
        return Base64.getEncoder().encodeToString(s.sign());
    }
}
