package gt.asistec.toolbox.service;

import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.util.ManifestSecurity;
import gt.asistec.toolbox.util.PlatformUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Respaldo de la configuración de una app instalada en el servidor: un zip con lo que
 * declara {@code configPaths} del manifest para este sistema ({@code PUT/GET /api/backup/{appId}}).
 * Cada fallo sale como excepción con el motivo en español.
 */
public final class BackupService {

    private BackupService() {}

    /** Comprime la configuración de la app y la sube al servidor. */
    public static void backup(String appId) throws Exception {
        requireSession();
        Path config = configPath(appId);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int count = 0;
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            if (Files.exists(config)) {
                // Los nombres van relativos a la carpeta que contiene la ruta: "config/app.properties".
                Path base = config.getParent();
                try (Stream<Path> walk = Files.walk(config)) {
                    for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                        zip.putNextEntry(new ZipEntry(base.relativize(f).toString().replace('\\', '/')));
                        Files.copy(f, zip);
                        zip.closeEntry();
                        count++;
                    }
                }
            }
        }
        if (count == 0) throw new Exception("No hay configuración que respaldar (" + config + ").");
        HttpResponse<String> r = ApiService.put("/api/backup/" + appId, buf.toByteArray());
        checkStatus(r.statusCode(), "El servidor rechazó el respaldo");
    }

    /** Descarga el último respaldo y lo escribe sobre las mismas rutas. */
    public static void restore(String appId) throws Exception {
        requireSession();
        Path config = configPath(appId);
        HttpResponse<byte[]> r = ApiService.getBytes("/api/backup/" + appId);
        if (r.statusCode() == 404) throw new Exception("No hay ningún respaldo guardado de esta app.");
        checkStatus(r.statusCode(), "El servidor no entregó el respaldo");

        // Se valida TODO el zip antes de escribir: una entrada que escapa no deja nada a medias.
        Path base = config.getParent();
        Map<Path, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path target = base.resolve(e.getName()).normalize();
                if (!target.startsWith(config)) {
                    throw new SecurityException("El respaldo trae un archivo fuera de la configuración: " + e.getName());
                }
                files.put(target, zip.readAllBytes());
            }
        }
        if (files.isEmpty()) throw new Exception("El respaldo está vacío.");
        for (Map.Entry<Path, byte[]> f : files.entrySet()) {
            Files.createDirectories(f.getKey().getParent());
            Files.write(f.getKey(), f.getValue());
        }
    }

    /** Ruta de configuración de la app para este sistema (relativa a su carpeta, o con %APPDATA% / ~). */
    private static Path configPath(String appId) throws Exception {
        AppManifest manifest = InstallerService.loadManifest(appId);
        String raw = manifest.configPaths == null ? null : manifest.configPaths.get(PlatformUtil.osKey());
        if (raw == null || raw.isBlank()) {
            throw new Exception((manifest.name != null ? manifest.name : appId)
                    + " no declara configuración para respaldar en " + PlatformUtil.osDisplayName() + ".");
        }
        String resolved = PlatformUtil.resolvePath(raw.trim());
        Path p = Path.of(resolved);
        return (p.isAbsolute() ? p : ManifestSecurity.safeResolve(InstallerService.installedDir(appId), resolved))
                .toAbsolutePath().normalize();
    }

    private static void requireSession() throws Exception {
        if (!AuthService.isLoggedIn()) throw new Exception("Inicia sesión para usar los respaldos.");
    }

    private static void checkStatus(int status, String what) throws Exception {
        if (status == 401) {
            throw new AppRegistryService.SessionExpiredException("Sesión expirada. Inicie sesión nuevamente.");
        }
        if (status != 200) throw new Exception(what + " (" + status + ").");
    }
}
