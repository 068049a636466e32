package gt.asistec.toolbox.service;

import gt.asistec.toolbox.config.AppConfig;

import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reporte de UNA descarga al backend: tras verificarse el SHA-256, {@link DownloadService} llama a
 * {@link #report} con los bytes REALES + duración. Fire-and-forget: hilo demonio, nunca bloquea la
 * descarga; ante fallo de red o 5xx reintenta UNA vez pasados 800 ms y, si vuelve a fallar, se pierde.
 * Solo se llama si hay sesión (lo decide DownloadService).
 */
public final class DownloadTelemetryService {

    private static final int MAX_INTENTOS = 2;   // intento + 1 reintento

    private DownloadTelemetryService() {}

    /**
     * @param t           contexto de la descarga (app, versión, archivo)
     * @param bytes       bytes realmente leídos de la red
     * @param durationMs  ms de la lectura+escritura del stream (sin el checksum)
     */
    public static void report(DownloadService.Telemetry t, long bytes, long durationMs) {
        // A download with zero bytes is never reported.
        if (t == null || bytes <= 0) return;
        // The body, including deviceId, is built on the caller's thread before the worker starts,
        // so retries send identical data.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("deviceId", AppConfig.deviceId());
        body.put("appId", t.appId());
        body.put("archivo", t.archivo());
        body.put("version", t.version());
        body.put("bytes", bytes);
        body.put("durationMs", Math.max(1, durationMs));

        Thread hilo = new Thread(() -> {
            for (int intento = 1; intento <= MAX_INTENTOS; intento++) {
                try {
                    HttpResponse<String> resp = ApiService.post("/api/toolbox/descarga", body);
                    int sc = resp.statusCode();
                    // 200 and 4xx end the loop. Any other status, mainly 5xx, falls through to the
                    // retry.
                    if (sc == 200 || (sc >= 400 && sc < 500)) {
                        if (sc != 200) System.out.println("[telemetria] POST descarga rechazado ("
                                + sc + ") para " + t.archivo());
                        return;   // 4xx no se reintenta
                    }
                    // 5xx → reintentar
                } catch (Exception e) {
                    // Only an exception on the last attempt is logged. A 5xx on the last attempt
                    // ends silently.
                    if (intento == MAX_INTENTOS)
                        System.out.println("[telemetria] no se pudo reportar la descarga de " + t.archivo() + ": " + e.getMessage());
                }
                // The pause happens only between attempts. An interrupt abandons the pending retry
                // and keeps the interrupt flag set.
                if (intento < MAX_INTENTOS) {
                    try { Thread.sleep(800); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }, "download-telemetry");
        // As a daemon, the thread does not delay JVM exit, so a report still in flight at shutdown
        // is lost.
        hilo.setDaemon(true);
        hilo.start();
    }
}
