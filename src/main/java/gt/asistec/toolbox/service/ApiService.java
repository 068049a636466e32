package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.util.CertPinning;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Acceso al servidor de AsisTec ({@link AppConfig#serverUrl()}): JSON por Jackson y el token de la
 * sesión como Bearer. El token solo sale hacia el servidor configurado (ver {@link #requireTrusted}).
 */
public final class ApiService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Mismo pinning que DownloadService; sin redirects (una API no debe saltar a otro host). */
    private static final HttpClient HTTP = CertPinning.apply(
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
    ).build();

    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    private ApiService() {}

    public static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return HTTP.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    /** POST en JSON: un String se envía tal cual; cualquier otro objeto se serializa con Jackson. */
    public static HttpResponse<String> post(String path, Object body) throws IOException, InterruptedException {
        String json = body instanceof String s ? s : MAPPER.writeValueAsString(body);
        return HTTP.send(request(path)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    /** PUT de un zip (respaldos). */
    public static HttpResponse<String> put(String path, byte[] body) throws IOException, InterruptedException {
        return HTTP.send(request(path)
                .header("Content-Type", "application/zip")
                .PUT(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<byte[]> getBytes(String path) throws IOException, InterruptedException {
        return HTTP.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static HttpRequest.Builder request(String path) throws IOException {
        URI uri = URI.create(resolveUrl(path));
        requireTrusted(uri);
        HttpRequest.Builder rb = HttpRequest.newBuilder(uri).timeout(TIMEOUT)
            .header("Accept", "application/json");
        String token = AppConfig.get(AppConfig.AUTH_TOKEN, "");
        if (token != null && !token.isBlank()) rb.header("Authorization", "Bearer " + token);
        return rb;
    }

    /** Relativa → en el servidor configurado; absoluta → tal cual; null → null. */
    public static String resolveUrl(String url) {
        if (url == null) return null;
        String low = url.toLowerCase();
        if (low.startsWith("http://") || low.startsWith("https://")) return url;
        String base = AppConfig.serverUrl();
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + (url.startsWith("/") ? "" : "/") + url;
    }

    /** Rechaza toda URI que no sea el servidor configurado (esquema, host y puerto). */
    public static void requireTrusted(URI uri) throws IOException {
        URI server = URI.create(AppConfig.serverUrl());
        if (uri == null || uri.getScheme() == null || uri.getHost() == null
                || !uri.getScheme().equalsIgnoreCase(server.getScheme())
                || !uri.getHost().equalsIgnoreCase(server.getHost())
                || port(uri) != port(server)) {
            throw new IOException("Destino no confiable (no es el servidor de AsisTec): " + uri);
        }
    }

    private static int port(URI u) {
        if (u.getPort() != -1) return u.getPort();
        return "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    /** Cuerpo JSON de la respuesta como {@code type}; null si viene vacío. */
    public static <T> T parseBody(HttpResponse<String> response, Class<T> type) throws IOException {
        String body = response.body();
        if (body == null || body.isBlank()) return null;
        return MAPPER.readValue(body, type);
    }
}
