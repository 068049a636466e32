package gt.asistec.toolbox.service;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.util.CertPinning;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.SignatureVerifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Servicio de descarga de archivos con:
 *  - Progreso en % (para la barra de download en el update)
 *  - Verificación SHA-256
 *  - Soporte para archivos grandes (streaming, no carga todo en RAM)
 *  - Archivo temporal separado hasta verificar checksum
 *  - Watchdog de stall en el STREAMING DE CUERPO (además del connect-timeout del cliente): cada
 *    lectura resetea un reloj; si no hay un solo byte en {@link #STALL_TIMEOUT_NANOS} el stream se
 *    cierra, el {@code .part} se borra y el future falla con un mensaje explícito.
 */
public class DownloadService {

    /**
     * Certificate pinning is applied to the builder, so every request from this client goes
     * through it.
     */
    private static final HttpClient HTTP = CertPinning.apply(
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            // Redirect.NEVER: los redirects se siguen a mano (sendFollowingTrustedRedirects) para que
            // el Bearer nunca se reenvíe a un host no confiable.
            .followRedirects(HttpClient.Redirect.NEVER)
    ).build();
    private static final int MAX_REDIRECTS = 5;

    /** Watchdog de stalls: sin lecturas por este tiempo, se aborta el download. */
    private static final long STALL_TIMEOUT_NANOS = 90_000_000_000L;
    /**
     * A single daemon thread is shared by all downloads and does not keep the JVM alive.
     */
    private static final ScheduledExecutorService WATCHDOG =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "download-watchdog");
            t.setDaemon(true);
            return t;
        });

    /** Progreso de descarga: bytes, velocidad promedio y tiempo restante estimado. */
    public record Progress(long bytesRead, long totalBytes, double fraction,
                           double bytesPerSec, long etaSeconds) {}

    /** Telemetría por descarga: contexto para el POST a {@code /api/toolbox/descarga}.
     *  Solo se reporta si hay sesión. */
    public record Telemetry(String appId, String version, String archivo) {}

    /**
     * Descarga un archivo en background Thread.
     *
     * @param url       URL del archivo a descargar
     * @param checksum  SHA-256 esperado (sin checksum válido solo se acepta en dev)
     * @param destFile  ruta destino final (un .part temporal se crea al lado)
     * @param onProgress callback con progreso 0.0–1.0 (null = sin callback)
     * @return CompletableFuture con Path del archivo descargado y verificado
     */
    public static CompletableFuture<Path> download(String url, String checksum, Path destFile,
                                                    Consumer<Double> onProgress) {
        return download(url, checksum, null, destFile, onProgress);
    }

    /** Variante que ADEMÁS verifica la firma del archivo (SignatureVerifier) tras el SHA-256 y
     *  antes de promover el .part. */
    public static CompletableFuture<Path> download(String url, String checksum, String signature,
                                                    Path destFile, Consumer<Double> onProgress) {
        return download(url, checksum, signature, destFile, onProgress, null);
    }

    /** Variante con TELEMETRÍA (solo dispara con sesión): tras verificar el SHA-256 notifica una
     *  vez a {@code /api/toolbox/descarga} con los bytes reales + duración. Fire-and-forget. */
    public static CompletableFuture<Path> download(String url, String checksum, String signature,
                                                    Path destFile, Consumer<Double> onProgress,
                                                    Telemetry telemetry) {
        // Adaptador sobre la variante con tiempo restante: cero duplicación de I/O, y los callers
        // que solo quieren el % no cambian nada.
        return downloadTracked(url, checksum, signature, destFile,
            onProgress == null ? null : p -> onProgress.accept(p.fraction() < 0 ? 0.0 : p.fraction()),
            telemetry);
    }

    /**
     * Variante rica para barras de progreso con tiempo restante. Misma semántica que
     * {@link #download}: .part+SHA-256, firma, watchdog de stalls, telemetría, rename final —
     * solo cambia el callback con velocidad y ETA. fraction es -1 cuando el servidor no
     * informó Content-Length.
     */
    public static CompletableFuture<Path> downloadTracked(String url, String checksum, Path destFile,
                                                           Consumer<Progress> onProgress) {
        return downloadTracked(url, checksum, null, destFile, onProgress);
    }

    /** Variante rica que ADEMÁS verifica la firma del archivo. */
    public static CompletableFuture<Path> downloadTracked(String url, String checksum, String signature,
                                                           Path destFile, Consumer<Progress> onProgress) {
        return downloadTracked(url, checksum, signature, destFile, onProgress, null);
    }

    /** Variante rica + TELEMETRÍA (solo dispara con sesión). */
    public static CompletableFuture<Path> downloadTracked(String url, String checksum, String signature,
                                                           Path destFile, Consumer<Progress> onProgress,
                                                           Telemetry telemetry) {
        // Evaluated once, on the calling thread. A session change during the download does not
        // change whether it is reported.
        final boolean doTelemetry = telemetry != null && AuthService.isLoggedIn();
        return CompletableFuture.supplyAsync(() -> {
            // For example, app.7z downloads to app.7z.part in the same folder, so the final move
            // never crosses directories.
            Path part = destFile.resolveSibling(destFile.getFileName().toString() + ".part");
            try {
                String absUrl = appendDeviceId(ApiService.resolveUrl(url));
                // The telemetry flag is added after deviceId, so a '?' is always already present
                // at this point.
                if (doTelemetry) absUrl += (absUrl.contains("?") ? "&" : "?") + "telemetria=1";

                HttpResponse<InputStream> resp =
                    sendFollowingTrustedRedirects(absUrl);
                if (resp.statusCode() != 200) {
                    try { resp.body().close(); } catch (Exception ignored) {}   // libera la conexión
                    throw new IOException("HTTP " + resp.statusCode() + " descargando: " + absUrl);
                }

                // -1 marks a missing Content-Length. It drives the -1 fraction and ETA below.
                long contentLength = resp.headers().firstValueAsLong("Content-Length").orElse(-1L);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                Files.createDirectories(destFile.getParent());

                long downloaded = 0;
                long start      = System.nanoTime();
                long lastT      = start; // ráfagas de 200 ms para la velocidad (suaviza el ruido)
                long lastB      = 0;
                InputStream body = resp.body();

                // Watchdog de stall: si pasan STALL_TIMEOUT_NANOS sin una lectura, el stream se cierra
                // y el in.read() de abajo lanza IOException. El flag distingue ese cierre deliberado
                // del corte de red genérico para que el mensaje sea explícito.
                AtomicLong lastRead = new AtomicLong(System.nanoTime());
                AtomicBoolean stalled = new AtomicBoolean(false);
                // The check runs every 10 s, so an abort happens after roughly 90–100 s without
                // data. compareAndSet ensures the stream is closed only once.
                ScheduledFuture<?> guard = WATCHDOG.scheduleWithFixedDelay(() -> {
                    if (System.nanoTime() - lastRead.get() > STALL_TIMEOUT_NANOS
                            && stalled.compareAndSet(false, true)) {
                        try { body.close(); } catch (Exception ignored) {}
                    }
                }, 10, 10, TimeUnit.SECONDS);

                try (InputStream in = body;
                     OutputStream out = Files.newOutputStream(part)) {

                    byte[] buf = new byte[32_768];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        // Updated after every successful read, so only complete silence triggers
                        // the watchdog, not slow progress.
                        lastRead.set(System.nanoTime());
                        out.write(buf, 0, len);
                        digest.update(buf, 0, len);
                        downloaded += len;
                        long now = System.nanoTime();

                        // Callbacks fire at most once every 200 ms. Example: 5 MB in a 0.25 s
                        // burst gives 20 MB/s, and with 100 MB left the ETA is 5 s.
                        if (onProgress != null && (now - lastT) >= 200_000_000L) {
                            double dt    = (now - lastT) / 1_000_000_000.0;
                            double speed = (downloaded - lastB) / dt; // B/s promedio de la ráfaga
                            double frac  = contentLength > 0
                                ? Math.min((double) downloaded / contentLength, 1.0) : -1.0;
                            // ETA desde el promedio de ráfaga, no el de toda la descarga: una caída
                            // de velocidad se nota en segundos y no al final del archivo.
                            long eta = (contentLength > 0 && speed > 1)
                                ? (long) ((contentLength - downloaded) / speed) : -1;
                            onProgress.accept(new Progress(downloaded, contentLength, frac, speed, eta));
                            lastT = now;
                            lastB = downloaded;
                        }
                    }
                } catch (IOException ioe) {
                    // Only a close triggered by the watchdog gets the stall message. Other I/O
                    // errors are rethrown unchanged.
                    if (stalled.get()) {
                        throw new IOException(
                            "La descarga se quedó sin datos por más de "
                            + (STALL_TIMEOUT_NANOS / 1_000_000_000L) + "s y se abortó: " + absUrl, ioe);
                    }
                    throw ioe;
                } finally {
                    // The guard is cancelled on every exit path, so a finished download is never
                    // closed by a later tick.
                    guard.cancel(false);
                }
                // Duración en ms para el POST de telemetría (lectura+escritura, sin el checksum).
                long durationMs = Math.max(1, (System.nanoTime() - start) / 1_000_000L);

                if (onProgress != null) {
                    // The last callback reports the whole-download average with ETA 0. The 1 ms
                    // floor avoids division by zero.
                    double totalDt = Math.max((System.nanoTime() - start) / 1_000_000_000.0, 0.001);
                    onProgress.accept(new Progress(downloaded, contentLength,
                        contentLength > 0 ? 1.0 : -1.0, downloaded / totalDt, 0));
                }

                // Verificar checksum
                verifyChecksum(digest, checksum, part);

                // Telemetría ANTES de promover el .part (si el checksum falla la descarga
                // aborta y aquí no se llega). Solo con sesión.
                if (doTelemetry && downloaded > 0) {
                    DownloadTelemetryService.report(telemetry, downloaded, durationMs);
                }

                // Firma embebida: sobre el archivo descargado, antes de promoverlo.
                SignatureVerifier.verify(part, signature, absUrl);

                // Promover .part → destino final
                Files.move(part, destFile, StandardCopyOption.REPLACE_EXISTING);
                return destFile;

            } catch (IOException | InterruptedException | NoSuchAlgorithmException e) {
                try { Files.deleteIfExists(part); } catch (Exception ignored) {}
                throw new RuntimeException(e);
            } catch (RuntimeException re) {
                // Fallos de la firma (y cualquier runtime): misma limpieza.
                try { Files.deleteIfExists(part); } catch (Exception ignored) {}
                throw re;
            }
        });
    }

    /** Send GET seguido de redirects MANUALES (Redirect.NEVER del cliente): requireTrusted se aplica
     *  en CADA salto, así el bearer nunca va a un host ajeno. */
    private static HttpResponse<InputStream> sendFollowingTrustedRedirects(String absUrl)
            throws IOException, InterruptedException {
        URI uri = URI.create(absUrl);
        // hop 0 through MAX_REDIRECTS allows up to 6 requests, that is, 5 redirects. A redirect on
        // the last request ends in the error below.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // Checked before the token is attached, on every hop, including the first URL.
            ApiService.requireTrusted(uri);
            HttpRequest.Builder rb = HttpRequest.newBuilder(uri).GET();
            String token = AppConfig.get("authToken", "");
            if (token != null && !token.isBlank()) rb.header("Authorization", "Bearer " + token);
            HttpRequest req = rb.build();
            HttpResponse<InputStream> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
            int sc = resp.statusCode();
            // Any other status, including 3xx codes not listed here, is returned as-is for the
            // caller to judge.
            if (sc != 301 && sc != 302 && sc != 303 && sc != 307 && sc != 308) return resp;
            // The redirect body is closed so its connection is released before the next request,
            // or before the error when there is no Location.
            try { resp.body().close(); } catch (Exception ignored) {}
            String loc = resp.headers().firstValue("Location").orElseThrow(() ->
                new IOException("Redirect " + sc + " sin cabecera Location"));
            // A relative Location is resolved against the current hop's URI, not the original URL.
            uri = uri.resolve(loc);
        }
        throw new IOException("Demasiados redirects (" + MAX_REDIRECTS + ") descargando: " + absUrl);
    }

    /** Agrega deviceId a la URL.
     *  Usa URLEncoder para evitar que caracteres especiales rompan el query string. */
    private static String appendDeviceId(String url) {
        if (url == null) return null;
        // Encoding keeps characters like '&' or '=' in the deviceId from splitting the query
        // string.
        String q = "deviceId=" + URLEncoder.encode(AppConfig.deviceId(), StandardCharsets.UTF_8);
        return url + (url.contains("?") ? "&" : "?") + q;
    }

    /** GET síncrono de un recurso pequeño (≤ maxBytes) con los mismos guards que {@link #download}
     *  ({@link ApiService#resolveUrl}, {@link #appendDeviceId}, redirects confiables). Devuelve su
     *  contenido, o null ante HTTP≠200 / error / exceso de tamaño. */
    public static byte[] fetchBytes(String url, int maxBytes) {
        if (url == null || url.isBlank()) return null;
        try {
            String absUrl = appendDeviceId(ApiService.resolveUrl(url));
            HttpResponse<InputStream> resp =
                sendFollowingTrustedRedirects(absUrl);
            if (resp.statusCode() != 200) {
                try { resp.body().close(); } catch (Exception ignored) {}
                return null;
            }
            try (InputStream in = resp.body();
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int len, total = 0;
                while ((len = in.read(buf)) != -1) {
                    total += len;
                    // The limit is checked before writing, so exactly maxBytes is accepted and one
                    // byte more returns null. The stream is closed by the try block.
                    if (total > maxBytes) return null;           // exceso de tamaño
                    bos.write(buf, 0, len);
                }
                return bos.toByteArray();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Devuelve el nombre de archivo de una URL descartando parámetros ?query.
     *  Sin '/' devuelve el token completo. */
    public static String fileName(String url) {
        if (url == null || url.isBlank()) return "";
        String u = url;
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        int slash = u.lastIndexOf('/');
        return slash >= 0 ? u.substring(slash + 1) : u;
    }

    /**
     * Verifica el SHA-256 de un archivo YA descargado. Sin checksum válido solo se acepta en dev.
     *
     * @param file     archivo a verificar
     * @param checksum checksum tal como lo entrega el backend ("sha256:…" o hex)
     * @return true si el archivo es válido
     */
    public static boolean verifyFile(Path file, String checksum) {
        try {
            if (file == null || !Files.exists(file)) return false;
            String hex = normalizeHex(checksum);
            if (hex == null) {
                if (PlatformUtil.isDev()) return true;
                // Prod: un archivo sin checksum no fue verificado y no se acepta.
                return false;
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[32_768];
                int len;
                while ((len = in.read(buf)) != -1) digest.update(buf, 0, len);
            }
            // The comparison ignores case, so upper- and lower-case hex checksums both match.
            return HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(hex);
        } catch (Exception e) {
            return false;
        }
    }

    /** Extrae el hex si el checksum viene como "sha256:<64 hex>" o hex plano; null si no es válido. */
    private static String normalizeHex(String checksum) {
        if (checksum == null || checksum.isBlank()) return null;
        // The "sha256:" prefix must be lower-case. What remains must be exactly 64 hex characters,
        // or the checksum counts as missing.
        String hex = checksum.startsWith("sha256:") ? checksum.substring(7) : checksum;
        return hex.matches("[0-9a-fA-F]{64}") ? hex : null;
    }

    private static void verifyChecksum(MessageDigest digest, String expected, Path file)
        throws IOException {
        String hex = normalizeHex(expected);
        if (hex == null) {
            // Dev tolera descargas sin checksum. PROD falla CERRADO: una descarga sin checksum
            // SHA-256 válido no se acepta.
            if (PlatformUtil.isDev()) return;
            // In production the unverified .part is deleted before failing. The catch in the
            // download task then finds nothing left to remove.
            Files.deleteIfExists(file);
            throw new IOException("Descarga crítica sin checksum SHA-256 válido del servidor (recibido: "
                    + expected + ").");
        }
        String actual = HexFormat.of().formatHex(digest.digest());
        if (!actual.equalsIgnoreCase(hex)) {
            Files.deleteIfExists(file);
            throw new IOException("Checksum SHA-256 no coincide.\n"
                + "Esperado: " + hex + "\nObtenido:  " + actual);
        }
    }
}
