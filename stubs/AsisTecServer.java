/*
 * SUSTITUTO del servidor de AsisTec (el real no está disponible aquí). Hace el trabajo de verdad
 * con las rutas /api/… y /files/… que llama el ToolBox, solo en 127.0.0.1:
 *   - usuarios con contraseña de stubs/users.txt; tokens que emite y comprueba (401 si no lo conoce);
 *   - las apps de ejemplo (carpetas en stubs/apps/) se empaquetan en .7z al arrancar, con su SHA-256
 *     y su firma Ed25519 (clave privada stubs/signing-key.pem; la pública es un recurso del ToolBox);
 *     stubs/catalog.json dice qué apps ve cada cuenta;
 *   - /api/toolbox/latest responde con el jar y la versión dados al arrancar (404 si no hay);
 *   - respaldos, inventario y telemetría recibidos quedan en su carpeta de datos.
 *
 * Uso (desde la raíz del repo, con el jar del ToolBox en el classpath por Jackson y commons-compress):
 *   java -cp target/asistec-toolbox.jar stubs/AsisTecServer.java PUERTO
 *        [--data CARPETA] [--toolbox-jar JAR --toolbox-version X.Y.Z]
 * Carpeta de datos por defecto: <tmp>/asistec-stub-PUERTO.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class AsisTecServer {

    record User(String user, String password, String account, String name) {}

    static final ObjectMapper JSON = new ObjectMapper();
    static final SecureRandom RANDOM = new SecureRandom();
    static final Map<String, User> users = new HashMap<>();
    static final Map<String, User> tokens = new ConcurrentHashMap<>();
    /** Cada app del catálogo, ya con sus artefactos, y las cuentas que la ven. */
    static final List<ObjectNode> catalog = new ArrayList<>();
    static ObjectNode latest;
    static Path data, files;
    static PrivateKey key;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Uso: AsisTecServer.java PUERTO [--data DIR] [--toolbox-jar JAR --toolbox-version V]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Map<String, String> opt = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        Path stubs = Path.of(opt.getOrDefault("--stubs", "stubs"));
        data = Path.of(opt.getOrDefault("--data",
                Path.of(System.getProperty("java.io.tmpdir"), "asistec-stub-" + port).toString()));
        files = data.resolve("files");
        Files.createDirectories(files.resolve("packages"));

        String pem = Files.readString(stubs.resolve("signing-key.pem"))
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        key = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));

        for (String line : Files.readAllLines(stubs.resolve("users.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(":", 4);
            users.put(f[0], new User(f[0], f[1], f[2], f[3]));
        }

        // Empaquetar cada app de ejemplo y completar sus artefactos en el catálogo.
        Map<String, ObjectNode> packages = new HashMap<>();
        try (Stream<Path> dirs = Files.list(stubs.resolve("apps"))) {
            for (Path dir : dirs.filter(Files::isDirectory).toList()) {
                String name = dir.getFileName().toString();
                Path archive = files.resolve("packages").resolve(name + ".7z");
                pack(dir, archive);
                String version = JSON.readTree(dir.resolve("manifest.json").toFile()).path("version").asText();
                packages.put(name, artifact(version, "/files/packages/" + name + ".7z", archive));
            }
        }
        for (JsonNode app : JSON.readTree(stubs.resolve("catalog.json").toFile()).path("apps")) {
            ObjectNode a = (ObjectNode) app;
            if (a.has("update")) a.set("update", resolve(a.get("update"), packages));
            if (a.has("installers")) {
                ObjectNode inst = (ObjectNode) a.get("installers");
                inst.fieldNames().forEachRemaining(os -> inst.set(os, resolve(inst.get(os), packages)));
            }
            catalog.add(a);
        }

        if (opt.containsKey("--toolbox-jar")) {
            String v = opt.get("--toolbox-version");
            if (v == null) throw new IllegalArgumentException("--toolbox-jar necesita --toolbox-version");
            Path jar = files.resolve("toolbox").resolve("asistec-toolbox-" + v + ".jar");
            Files.createDirectories(jar.getParent());
            Files.copy(Path.of(opt.get("--toolbox-jar")), jar, StandardCopyOption.REPLACE_EXISTING);
            latest = artifact(v, "/files/toolbox/" + jar.getFileName(), jar);
            latest.remove("changelog");
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", AsisTecServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Servidor sustituto de AsisTec en http://127.0.0.1:" + port
                + " · datos en " + data + " · paquetes: " + packages.keySet()
                + (latest != null ? " · ToolBox " + latest.path("version").asText() : ""));
    }

    /** {"package": carpeta, "changelog"} del catálogo → Artifact con versión, url, sha256 y firma. */
    static JsonNode resolve(JsonNode ref, Map<String, ObjectNode> packages) {
        ObjectNode art = packages.get(ref.path("package").asText()).deepCopy();
        if (ref.has("changelog")) art.set("changelog", ref.get("changelog"));
        return art;
    }

    static ObjectNode artifact(String version, String url, Path file) throws Exception {
        byte[] bytes = Files.readAllBytes(file);
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(key);
        s.update(bytes);
        ObjectNode a = JSON.createObjectNode();
        a.put("version", version);
        a.put("url", url);
        a.put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        a.put("signature", Base64.getEncoder().encodeToString(s.sign()));
        a.putNull("changelog");
        return a;
    }

    static void pack(Path dir, Path archive) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(archive.toFile());
             Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.filter(p -> !p.equals(dir)).sorted().toList()) {
                String rel = dir.relativize(p).toString().replace('\\', '/');
                out.putArchiveEntry(out.createArchiveEntry(p.toFile(), rel));
                if (Files.isRegularFile(p)) out.write(Files.readAllBytes(p));
                out.closeArchiveEntry();
            }
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status;
        try {
            status = route(ex, method, path);
        } catch (Exception e) {
            e.printStackTrace();
            status = send(ex, 500, Map.of("error", String.valueOf(e.getMessage())));
        }
        System.out.println(Instant.now() + " " + method + " " + path + " → " + status);
        ex.close();
    }

    static int route(HttpExchange ex, String method, String path) throws Exception {
        if (path.equals("/api/auth/login") && method.equals("POST")) {
            JsonNode b = JSON.readTree(ex.getRequestBody());
            User u = users.get(b.path("user").asText());
            if (u == null || !u.password().equals(b.path("password").asText())) {
                return send(ex, 401, Map.of("error", "Usuario o contraseña incorrectos"));
            }
            byte[] raw = new byte[24];
            RANDOM.nextBytes(raw);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
            tokens.put(token, u);
            return send(ex, 200, Map.of("token", token, "user", userJson(u)));
        }
        // Todo lo demás exige un token emitido por este servidor.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        User u = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (u == null) return send(ex, 401, Map.of("error", "Sesión no válida"));

        if (path.equals("/api/auth/verify") && method.equals("POST")) {
            boolean ok = u.password().equals(JSON.readTree(ex.getRequestBody()).path("password").asText());
            return ok ? send(ex, 200, Map.of("ok", true)) : send(ex, 403, Map.of("error", "Contraseña incorrecta"));
        }
        if (path.equals("/api/registry") && method.equals("GET")) {
            List<JsonNode> apps = new ArrayList<>();
            for (ObjectNode a : catalog) {
                boolean visible = false;
                for (JsonNode acc : a.path("accounts")) visible |= acc.asText().equals(u.account());
                if (visible) apps.add(a.deepCopy().without("accounts"));
            }
            return send(ex, 200, Map.of("user", userJson(u), "apps", apps));
        }
        if (path.equals("/api/toolbox/latest") && method.equals("GET")) {
            return latest == null ? send(ex, 404, Map.of("error", "No hay versión publicada"))
                                  : send(ex, 200, latest);
        }
        if (path.equals("/api/toolbox/descarga") && method.equals("POST")) return keep(ex, u, "telemetry.jsonl");
        if (path.equals("/api/inventory") && method.equals("POST")) return keep(ex, u, "inventory.jsonl");
        if (path.startsWith("/api/backup/")) {
            String appId = path.substring("/api/backup/".length());
            if (!appId.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) return send(ex, 400, Map.of("error", "appId inválido"));
            Path zip = data.resolve("backups").resolve(u.account()).resolve(appId + ".zip");
            if (method.equals("PUT")) {
                Files.createDirectories(zip.getParent());
                try (InputStream in = ex.getRequestBody()) {
                    Files.copy(in, zip, StandardCopyOption.REPLACE_EXISTING);
                }
                return send(ex, 200, Map.of("ok", true));
            }
            if (method.equals("GET")) {
                if (!Files.isRegularFile(zip)) return send(ex, 404, Map.of("error", "No hay respaldo de " + appId));
                return sendFile(ex, zip, "application/zip");
            }
        }
        if (path.startsWith("/files/") && method.equals("GET")) {
            Path f = files.resolve(path.substring("/files/".length())).normalize();
            if (!f.startsWith(files) || !Files.isRegularFile(f)) return send(ex, 404, Map.of("error", "No existe"));
            return sendFile(ex, f, "application/octet-stream");
        }
        return send(ex, 404, Map.of("error", "Ruta desconocida: " + method + " " + path));
    }

    static Map<String, String> userJson(User u) {
        return Map.of("name", u.name(), "account", u.account());
    }

    /** Guarda un POST en una línea JSON de un archivo de la carpeta de datos. */
    static int keep(HttpExchange ex, User u, String file) throws IOException {
        ObjectNode line = JSON.createObjectNode();
        line.put("at", Instant.now().toString());
        line.put("user", u.user());
        line.put("account", u.account());
        line.set("body", JSON.readTree(ex.getRequestBody()));
        synchronized (AsisTecServer.class) {
            Files.writeString(data.resolve(file), JSON.writeValueAsString(line) + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return send(ex, 200, Map.of("ok", true));
    }

    static int send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        return status;
    }

    static int sendFile(HttpExchange ex, Path f, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, Files.size(f));
        try (OutputStream out = ex.getResponseBody()) { Files.copy(f, out); }
        return 200;
    }
}
