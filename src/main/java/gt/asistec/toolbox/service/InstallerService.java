package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.util.FileRetry;
import gt.asistec.toolbox.util.ManifestSecurity;
import gt.asistec.toolbox.util.OverlayTx;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.PosixExec;
import gt.asistec.toolbox.util.SevenZipUtil;
import gt.asistec.toolbox.util.ShortcutUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class InstallerService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static AppManifest install(Path archivePath, String appId, String installFolder,
                                      Consumer<Double> onProgress) throws Exception {
        return install(archivePath, appId, installFolder, false, false, onProgress);
    }

    /** @param shared si true, la app va a la base COMPARTIDA (no por usuario). */
    public static AppManifest install(Path archivePath, String appId, String installFolder,
                                      boolean shared, Consumer<Double> onProgress) throws Exception {
        return install(archivePath, appId, installFolder, shared, false, onProgress);
    }

    /**
     * @param shared true → base compartida; @param component true → componente que puede
     *        compartir carpeta con otra app instalada (se preserva el manifest de esa app).
     */
    public static AppManifest install(Path archivePath, String appId, String installFolder,
                                      boolean shared, boolean component,
                                      Consumer<Double> onProgress) throws Exception {
        // Instalación LIMPIA (wipe): la app se instala desde cero, sin restos previos.
        return doInstall(archivePath, appId, installFolder, shared, onProgress, true, component);
    }

    /** Aplica una ACTUALIZACIÓN: descomprime y valida el paquete antes de tocar la carpeta
     *  existente y superpone los archivos sin borrar la carpeta. Para instalación limpia usar
     *  {@link #install}. */
    public static AppManifest applyUpdate(Path archivePath, String appId, String installFolder,
                                          Consumer<Double> onProgress) throws Exception {
        return applyUpdate(archivePath, appId, installFolder, false, false, onProgress);
    }

    public static AppManifest applyUpdate(Path archivePath, String appId, String installFolder,
                                          boolean shared, Consumer<Double> onProgress) throws Exception {
        return applyUpdate(archivePath, appId, installFolder, shared, false, onProgress);
    }

    public static AppManifest applyUpdate(Path archivePath, String appId, String installFolder,
                                          boolean shared, boolean component,
                                          Consumer<Double> onProgress) throws Exception {
        return doInstall(archivePath, appId, installFolder, shared, onProgress, false, component, null);
    }

    /** Actualización con puerta previa: {@code preWrite} se ejecuta con la lista de targets ANTES
     *  de abrir la transacción. Si devuelve false → {@link UpdateAbortedException}
     *  (no se modificó nada). */
    public static AppManifest applyUpdate(Path archivePath, String appId, String installFolder,
                                          boolean shared, boolean component,
                                          Consumer<Double> onProgress, PreWrite preWrite) throws Exception {
        return doInstall(archivePath, appId, installFolder, shared, onProgress, false, component, preWrite);
    }

    private static AppManifest doInstall(Path archivePath, String appId, String installFolder,
                                         boolean shared, Consumer<Double> onProgress,
                                         boolean wipe, boolean component) throws Exception {
        return doInstall(archivePath, appId, installFolder, shared, onProgress, wipe, component, null);
    }

    private static AppManifest doInstall(Path archivePath, String appId, String installFolder,
                                         boolean shared, Consumer<Double> onProgress,
                                         boolean wipe, boolean component, PreWrite preWrite) throws Exception {
        // Acción que registrará el historial: la app ya existía → UPDATE (o REINSTALL si es instalación limpia).
        boolean hadVersion = previousVersion(appId) != null;
        // The label is decided from the database before anything is written, so a failed run is
        // still recorded as INSTALL, REINSTALL or UPDATE. If the lookup fails, previousVersion
        // returns null and the run counts as a fresh install.
        String action = !hadVersion ? "INSTALL" : (wipe ? "REINSTALL" : "UPDATE");

        Path tempExtract = Files.createTempDirectory("asistec-install-" + appId + "-");
        AppManifest manifest = null;
        try {
            // 1. Descomprimir a temporal — sin tocar la instalación anterior. Si el paquete está
            //    corrupto, el error salta AQUÍ y la instalación existente queda intacta.
            SevenZipUtil.extract(archivePath, tempExtract,
                    onProgress == null ? null : p -> onProgress.accept(p * 0.60));

            // 2. Leer y validar manifest
            Path manifestFile = tempExtract.resolve("manifest.json");
            if (!Files.exists(manifestFile)) {
                throw new IOException("El paquete no contiene manifest.json");
            }
            manifest = MAPPER.readValue(manifestFile.toFile(), AppManifest.class);
            if (manifest == null || manifest.id == null || manifest.id.isBlank()
                    || manifest.name == null || manifest.name.isBlank()) {
                throw new IOException("El manifest.json del paquete está incompleto (faltan id/name).");
            }

            // 3. Carpeta de destino (compartida si shared=true, si no por usuario)
            String folder = (installFolder != null && !installFolder.isBlank())
                ? installFolder : manifest.id;
            Path baseDir = shared ? PlatformUtil.getSharedBaseDir() : PlatformUtil.getAppsBaseDir();
            Path installDir = baseDir.resolve(folder);
            if (installFolder == null || installFolder.isBlank()) {
                // El id del manifest debe quedar dentro de la carpeta base.
                Path base = baseDir.toAbsolutePath().normalize();
                Path resolved = installDir.toAbsolutePath().normalize();
                // Rejects an id that escapes the base, such as "../x", and an id like "." that
                // resolves to the base itself, which a wipe would then delete entirely. This check
                // only runs when the folder name comes from manifest.id.
                if (!resolved.startsWith(base) || resolved.equals(base)) {
                    throw new IOException("El id del manifest no es un nombre de carpeta válido: " + manifest.id);
                }
            }

            // 4. Limpieza segura: si la carpeta comparte ubicación con OTRA app o tiene datos
            //    protegidos, NO se borra (degrada a superposición).
            boolean degradedToOverlay = false;
            // A wipe is downgraded to an overlay when the folder holds protected data or overlaps
            // another registered app. In that case doWipe below is false, so nothing is deleted
            // wholesale.
            if (wipe && Files.exists(installDir)
                    && (containsProtectedData(installDir, manifest)
                        || hasCoLocatedComponent(installDir, appId))) {
                System.err.println("[install] " + installDir + " contiene datos o librerías de otro "
                    + "componente → no se borra la carpeta; se superpone.");
                degradedToOverlay = true;
            }
            Files.createDirectories(installDir);

            // Componente instalado en la misma carpeta que otra app: no se sobrescribe el
            // manifest.json de esa app.
            boolean preserveHostManifest = component && hasExactCoLocatedApp(installDir, appId);

            // Puerta previa: solo si ya había una versión instalada. Los targets son los mismos
            // que luego usará la transacción.
            boolean guard = hadVersion && Files.isDirectory(installDir);
            // Targets are only files that already exist under installDir. New files in the package
            // are not listed; copyDirectory tracks those through trackCreated instead.
            List<Path> targets = guard
                    ? overlayTargets(tempExtract, installDir, preserveHostManifest)
                    : List.of();
            if (guard) {
                // targets = archivos del paquete que ya existen + archivos que borrarán los globs "remove".
                List<Path> extra = removalTargets(installDir, manifest);
                if (!extra.isEmpty()) {
                    targets = new ArrayList<>(targets);
                    targets.addAll(extra);
                }
            }
            // The gate only runs for updates over an existing folder. It receives the same target
            // list that stageAside uses. A false return throws before any write, and the catch
            // below then records the attempt as failed.
            if (guard && preWrite != null && !preWrite.beforeWrite(targets, installDir)) {
                // Cancelado ANTES de escribir: versión anterior intacta
                // (el finally borra el temp y el historial lo registra como fallido).
                throw new UpdateAbortedException("La actualización se canceló antes de modificar nada.");
            }

            // 5. Aplicar. Con versión previa va por OverlayTx: copia+prune+script+registro juntos
            //    o todo vuelve atrás. Sin versión previa, borrar+copiar directo.
            boolean doWipe = wipe && Files.exists(installDir) && !degradedToOverlay;
            if (guard) {
                try (OverlayTx tx = OverlayTx.begin(appId, manifest.version, installDir)) {
                    // Se apartan los archivos que se reemplazan o borran; con doWipe, todos los
                    // de la carpeta (la vuelta atrás también devuelve lo que el paquete no trae)
                    // y el borrado de la carpeta va dentro de la transacción.
                    List<Path> aside = targets;
                    if (doWipe) try (Stream<Path> all = Files.walk(installDir)) {
                        aside = all.filter(p -> !Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)).toList();
                    }
                    tx.stageAside(aside, List.of());
                    if (doWipe) deleteDirectory(installDir);
                    Files.createDirectories(installDir);
                    writeAll(tempExtract, installDir, appId, manifest, onProgress,
                            preserveHostManifest, tx);
                    // Commit is the last statement in the block. Any exception from the wipe, the
                    // copy, the script, the DB write or the shortcuts leaves the transaction
                    // closed without a commit.
                    tx.commit();
                }
            } else {
                // Without a previous registered version there is no transaction, so a failure here
                // can leave a partly written folder. The temp directory is still removed in
                // finally.
                if (doWipe) deleteDirectory(installDir);      // doWipe implica no-degradado
                Files.createDirectories(installDir);
                writeAll(tempExtract, installDir, appId, manifest, onProgress,
                        preserveHostManifest, null);
            }

            if (onProgress != null) onProgress.accept(1.0);
            HistoryService.record(appId, manifest.name, action, manifest.version, true, null);
            return manifest;
        } catch (Exception e) {
            // manifest is still null if extraction or parsing failed, so the history falls back to
            // appId as the name and to a null version.
            HistoryService.record(appId, manifest != null ? manifest.name : appId,
                    action, manifest != null ? manifest.version : null, false, e.getMessage());
            throw e;
        } finally {
            cleanup(tempExtract);
        }
    }

    /** Escritura de la instalación: copia + ejecutables + prune + script + registro + accesos
     *  directos. Con {@code tx} los archivos creados se registran para el rollback. */
    private static void writeAll(Path tempExtract, Path installDir, String appId, AppManifest manifest,
            Consumer<Double> onProgress, boolean preserveHostManifest, OverlayTx tx) throws Exception {
        // Progress is split across three stages: extraction covers 0–0.60, the copy covers
        // 0.60–0.98, and 1.0 is sent only after writeAll returns. For example, a copy that is half
        // done reports 0.60 + 0.5 × 0.38 = 0.79.
        copyDirectory(tempExtract, installDir,
                onProgress == null ? null : p -> onProgress.accept(0.60 + p * 0.38),
                preserveHostManifest, tx);
        PosixExec.makeExecutable(installDir, manifest);
        // Prune runs after the copy. A "remove" glob can therefore also delete files that were
        // just copied from the package, except the root manifest.json and protected paths.
        pruneRemovals(installDir, manifest);                 // borra lo que el manifest nuevo marca en "remove"
        runInstallScript(installDir);                        // hook post-copia (avisa si falla)
        // The row is written only after the copy and the script. A failure before this point
        // leaves any previous row, with its version and path, unchanged.
        registerInDatabase(appId, manifest, installDir);     // INSERT OR REPLACE (update = misma fila)
        createAppShortcuts(installDir, manifest);
    }

    /** Abortada ANTES de escribir: versión anterior intacta. {@code outcome} dice cómo acabó el
     *  cierre de la app (null = no hubo cierre, tratado como cancelación). */
    public static class UpdateAbortedException extends Exception {
        public final AppCloseService.CloseOutcome outcome;

        public UpdateAbortedException(String m) { this(m, null); }

        public UpdateAbortedException(String m, AppCloseService.CloseOutcome outcome) {
            super(m);
            this.outcome = outcome;
        }

        /** true si no hubo cierre o el cierre se canceló. */
        public boolean pospuesto() {
            // A null outcome means no app close was attempted. It counts as postponed, like an
            // explicit cancellation.
            return outcome == null || outcome == AppCloseService.CloseOutcome.CANCELLED;
        }
    }

    /** Antes de escribir: si {@code beforeWrite} devuelve false se aborta limpio (UpdateAbortedException). */
    public interface PreWrite {
        boolean beforeWrite(List<Path> targets, Path installDir) throws Exception;
    }

    /** Versión ya registrada de la app (null si no hay). Decide el label del historial. */
    private static String previousVersion(String appId) {
        try (PreparedStatement ps = LocalDatabase.get()
                .prepareStatement("SELECT version FROM installed_apps WHERE app_id = ?")) {
            ps.setString(1, appId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString("version") : null;
            }
        } catch (SQLException e) {
            // A database error is treated as "no previous version", which makes the caller label
            // the run INSTALL and skip the pre-write gate.
            return null;
        }
    }

    // ── Carga y lanzamiento ───────────────────────────────────────────────────

    public static AppManifest loadManifest(String appId) throws IOException {
        Path manifestFile = installedDir(appId).resolve("manifest.json");
        return MAPPER.readValue(manifestFile.toFile(), AppManifest.class);
    }

    public static void launch(String appId, AppManifest manifest) throws IOException {
        Path installDir = installedDir(appId);
        String osKey = PlatformUtil.osKey();

        // 1. Ejecutable nativo para el SO actual (launch.<os>)
        String exe = (manifest.launch != null) ? manifest.launch.get(osKey) : null;
        List<String> cmd = new ArrayList<>();
        if (exe != null && !exe.isBlank()) {
            Path target = ManifestSecurity.safeResolve(installDir, exe);
            if (!Files.exists(target)) {
                throw new IOException("Ejecutable no encontrado: " + target);
            }
            cmd.add(target.toAbsolutePath().toString());
        } else if (manifest.mainJar != null && !manifest.mainJar.isBlank()) {
            // 2. Fallback: empaquetado como JAR ejecutable
            Path jar = ManifestSecurity.safeResolve(installDir, manifest.mainJar);
            if (!Files.exists(jar)) {
                throw new IOException("JAR no encontrado: " + jar);
            }
            cmd.add(resolveJava(installDir, manifest));
            cmd.addAll(ManifestSecurity.safeJvmArgs(manifest.jvmArgs));
            cmd.add("-jar");
            cmd.add(jar.toAbsolutePath().toString());
        } else {
            throw new IOException("No hay ejecutable para tu sistema (" + osKey + ").");
        }

        // The process is started with the install folder as its working directory and is not
        // waited on. Only failures to start it are reported. Its output is discarded and its input
        // closed, so a chatty app never blocks on a pipe that nobody reads.
        new ProcessBuilder(cmd).directory(installDir.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start().getOutputStream().close();
    }

    /**
     * Resuelve el binario de Java a usar. En Windows se prefiere {@code javaw}
     * (sin consola) en vez de {@code java.exe}. Se busca en este orden:
     *   1. {@code manifest.java.<os>} — si trae ese binario, úsalo.
     *   2. {@code runtime\bin\javaw(.exe)} — JRE por convención junto al JAR.
     *   3. {@code javaw} / {@code java} del PATH.
     */
    private static String resolveJava(Path installDir, AppManifest manifest) {
        boolean win = "windows".equals(PlatformUtil.osKey());
        if (manifest.java != null) {
            String rel = manifest.java.get(PlatformUtil.osKey());
            if (rel != null && !rel.isBlank()) {
                try {
                    Path p = ManifestSecurity.safeResolve(installDir, rel);
                    // A path that exists but fails safeResolve raises SecurityException. The code
                    // then falls back to the bundled runtime and then to the PATH; it does not
                    // abort.
                    if (Files.exists(p)) return p.toAbsolutePath().toString();
                } catch (SecurityException se) {
                    System.err.println("[install] manifest.java ignorado por seguridad: "
                            + se.getMessage()); // sigue al fallback local, no se ejecuta el binario externo
                }
            }
        }
        // Windows uses javaw.exe so that no console window opens. Other systems use
        // runtime/bin/java.
        Path conv = installDir.resolve("runtime").resolve("bin")
            .resolve(win ? "javaw.exe" : "java");
        if (Files.exists(conv)) return conv.toAbsolutePath().toString();
        return win ? "javaw" : "java";
    }

    // ── Desinstalación ────────────────────────────────────────────────────────

    public static void uninstall(String appId) throws Exception {
        Path installDir = installedDir(appId);
        // The history name and version are captured before anything is deleted. If the lookup
        // fails, appId and a null version are used.
        String histName = appId, histVersion = null;
        try (PreparedStatement ps = LocalDatabase.get()
                .prepareStatement("SELECT app_name, version FROM installed_apps WHERE app_id = ?")) {
            ps.setString(1, appId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) { histName = rs.getString("app_name"); histVersion = rs.getString("version"); }
            }
        } catch (SQLException ignore) { /* nombre de historial best-effort */ }
        try {
            // Borra los accesos directos del escritorio/menú que esta app creó (Windows).
            try {
                Path mf = installDir.resolve("manifest.json");
                // Shortcuts are removed before the folder is deleted, because the shortcut name is
                // read from the installed manifest.json.
                if (Files.exists(mf)) {
                    AppManifest m = MAPPER.readValue(mf.toFile(), AppManifest.class);
                    String name = (m.shortcuts != null && m.shortcuts.name != null && !m.shortcuts.name.isBlank())
                            ? m.shortcuts.name : m.name;
                    if (name != null && !name.isBlank()) ShortcutUtil.removeWindows(name);
                }
            } catch (Exception ignore) { /* manifest ausente o ilegible */ }
            // The folder is deleted before the row is removed. If deletion throws, the app stays
            // registered and the failure is recorded in the history. A folder shared with another
            // installed app is kept, as in a clean install (hasCoLocatedComponent).
            if (!hasCoLocatedComponent(installDir, appId)) deleteDirectory(installDir);
            unregister(appId);
            HistoryService.record(appId, histName, "UNINSTALL", histVersion, true, null);
        } catch (Exception e) {
            HistoryService.record(appId, histName, "UNINSTALL", histVersion, false, e.getMessage());
            throw e;
        }
    }

    /** Quita el registro de la app de la base local (la carpeta la borra el llamador). */
    public static void unregister(String appId) throws SQLException {
        try (PreparedStatement ps = LocalDatabase.get()
                .prepareStatement("DELETE FROM installed_apps WHERE app_id = ?")) {
            ps.setString(1, appId);
            ps.executeUpdate();
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    public static void cleanup(Path dir) {
        // Errors are swallowed, so a temp folder that cannot be removed never hides the real
        // outcome of install.
        try { deleteDirectory(dir); } catch (IOException ignored) {}
    }

    public static Path installedDir(String appId) throws IOException {
        try (PreparedStatement ps = LocalDatabase.get()
                .prepareStatement("SELECT install_path FROM installed_apps WHERE app_id = ?")) {
            ps.setString(1, appId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String p = rs.getString("install_path");
                    // A row with a blank install_path is treated the same as a missing row.
                    if (p != null && !p.isBlank()) return Path.of(p);
                }
            }
        } catch (SQLException e) {
            throw new IOException("No se pudo leer la instalación de " + appId + ": " + e.getMessage(), e);
        }
        throw new IOException("No hay registro de instalación para " + appId);
    }

    /** True si la aplicación está registrada en la base local (instalada). */
    public static boolean isInstalled(String appId) {
        try (PreparedStatement ps = LocalDatabase.get()
                .prepareStatement("SELECT 1 FROM installed_apps WHERE app_id = ?")) {
            ps.setString(1, appId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /** Ids de todas las apps registradas en la base local. */
    public static List<String> installedAppIds() {
        List<String> ids = new ArrayList<>();
        try (PreparedStatement ps = LocalDatabase.get()
                .prepareStatement("SELECT app_id FROM installed_apps");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) ids.add(rs.getString(1));
        } catch (SQLException e) {
            // On error the list may be empty or only partly filled; no exception reaches the
            // caller.
            System.err.println("No se pudieron listar las apps instaladas: " + e.getMessage());
        }
        return ids;
    }

    /**
     * Crea (o re-crea) los accesos directos del escritorio/menú para la app recién
     * instalada. No-op si el manifest no trae la sección "shortcuts" o no pide ninguno.
     * Las rutas (launch/icon) se validan para que no escapen la carpeta de instalación.
     */
    private static void createAppShortcuts(Path installDir, AppManifest manifest) {
        if (manifest.shortcuts == null) return;
        AppManifest.Shortcuts sc = manifest.shortcuts;
        if (!sc.desktop && !sc.startMenu) return;

        String name = (sc.name != null && !sc.name.isBlank()) ? sc.name : manifest.name;
        String osKey = PlatformUtil.osKey();
        String exe = (manifest.launch != null) ? manifest.launch.get(osKey) : null;

        String target, arguments = "", icon;
        try {
            if (exe != null && !exe.isBlank()) {
                target = ManifestSecurity.safeResolve(installDir, exe).toAbsolutePath().toString();
            } else if (manifest.mainJar != null && !manifest.mainJar.isBlank()) {
                target = resolveJava(installDir, manifest);
                Path jar = ManifestSecurity.safeResolve(installDir, manifest.mainJar);
                StringBuilder argsBuilder = new StringBuilder();
                for (String j : ManifestSecurity.safeJvmArgs(manifest.jvmArgs))
                    argsBuilder.append(j).append(' ');
                // The jar path is quoted because it may contain spaces. JVM arguments are joined
                // with single spaces and are not quoted.
                argsBuilder.append("-jar \"").append(jar.toAbsolutePath()).append('"');
                arguments = argsBuilder.toString();
            } else {
                return;
            }
            icon = (sc.icon != null && !sc.icon.isBlank())
                    ? ManifestSecurity.safeResolve(installDir, sc.icon).toAbsolutePath().toString()
                    : "";
        } catch (SecurityException se) {
            // Un path malicioso en el manifest: omitimos los accesos directos, no abortamos
            // la instalación (los archivos ya se copiaron antes de llegar acá).
            System.err.println("[install] accesos directos omitidos por seguridad: " + se.getMessage());
            return;
        }

        ShortcutUtil.createWindows(name, sc.desktop, sc.startMenu,
                target, arguments, installDir.toAbsolutePath().toString(), icon);
    }

    private static void registerInDatabase(String appId, AppManifest manifest, Path installDir)
            throws SQLException {
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "INSERT OR REPLACE INTO installed_apps\n" +
                "    (app_id, app_name, version, install_path, installed_at)\n" +
                "VALUES (?, ?, ?, ?, ?)\n")) {
            ps.setString(1, appId);
            ps.setString(2, manifest.name);
            ps.setString(3, manifest.version);
            ps.setString(4, installDir.toAbsolutePath().toString());
            // installed_at is stored as epoch milliseconds. INSERT OR REPLACE makes an update
            // overwrite the same app_id row.
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    private static void runInstallScript(Path installDir) {
        String scriptName = switch (PlatformUtil.CURRENT) {
            case WINDOWS        -> "install-win.bat";
            case LINUX, MAC     -> "install-unix.sh";
            // On any other platform no script runs, even if one is present.
            default             -> null;
        };
        if (scriptName == null) return;

        Path scriptPath = installDir.resolve(scriptName);
        if (!Files.exists(scriptPath)) return;

        try {
            ProcessBuilder builder = switch (PlatformUtil.CURRENT) {
                case WINDOWS -> new ProcessBuilder("cmd.exe", "/c", scriptPath.toString());
                default      -> new ProcessBuilder("bash", scriptPath.toString());
            };
            // waitFor blocks until the script ends, so the database registration does not happen
            // until then. The exit code is ignored, and only exceptions are logged.
            builder.directory(installDir.toFile())
                   .inheritIO()
                   .start()
                   .waitFor();
        } catch (Exception e) {
            System.err.println("Advertencia: error en script de instalación: " + e.getMessage());
        }
    }

    /**
     * Targets de un overlay = archivos del paquete que YA EXISTEN en la instalación. Los
     * archivos nuevos del paquete no existen aún y no se incluyen. El manifest.json raíz queda
     * excluido cuando se preserva el de la app co-ubicada (coherente con copyDirectory).
     */
    static List<Path> overlayTargets(Path extractedRoot, Path installDir,
                                     boolean skipRootManifest) throws IOException {
        List<Path> out = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(extractedRoot)) {
            for (Path src : (Iterable<Path>) walk::iterator) {
                if (!Files.isRegularFile(src)) continue;
                Path rel = extractedRoot.relativize(src);
                if (skipRootManifest && rel.toString().equals("manifest.json")) continue;
                Path target = installDir.resolve(rel);
                if (Files.isRegularFile(target)) out.add(target);
            }
        }
        return out;
    }

    /**
     * Archivos existentes que los globs "remove" del manifest borrarían: mismas guardas,
     * mismos globs (globMatch) y mismos protegidos (isProtected) que pruneRemovals.
     */
    static List<Path> removalTargets(Path installDir, AppManifest manifest) {
        List<Path> out = new ArrayList<>();
        if (manifest.remove == null || manifest.remove.isEmpty()) {
            return out;
        }
        Path root = installDir.toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) return out;
        Set<String> prot = protectedPrefixes(manifest);
        for (String entry : manifest.remove) {
            if (entry == null || entry.isBlank()) continue;
            String glob = entry.replace('\\', '/').trim();
            // Mismas guardas que pruneRemovals: rutas absolutas o con '..' se ignoran.
            if (glob.startsWith("/") || glob.contains("..")
                    || (glob.length() > 1 && glob.charAt(1) == ':')) continue;
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    // Only regular files are listed. Directories matched by a glob are not added
                    // as targets themselves.
                    if (p.equals(root) || !Files.isRegularFile(p)) continue;
                    String rel = root.relativize(p).toString().replace('\\', '/');
                    if (globMatch(glob, rel) && !isProtected(rel, prot)) out.add(p);
                }
            } catch (IOException ignore) {
                /* mismo criterio que pruneRemovals: un error recorriendo se avisa ahí */
            }
        }
        return out;
    }

    /** Raíces PROTEGIDAS bajo la carpeta de instalación: el prune nunca las borra y su
     *  presencia impide borrar la carpeta en una instalación limpia. */
    private static final List<String> PROTECTED_PREFIXES = List.of(
            "bin/inf", "bin/key", "var", "config");

    private static Set<String> protectedPrefixes(AppManifest manifest) {
        Set<String> prot = new HashSet<>(PROTECTED_PREFIXES);
        if (manifest.configPaths != null) {
            for (String v : manifest.configPaths.values()) {
                if (v == null || v.isBlank()) continue;
                String rel = v.replace('\\', '/').trim();
                // solo rutas relativas a la carpeta de instalación
                if (rel.startsWith("/") || (rel.length() > 1 && rel.charAt(1) == ':')) continue;
                prot.add(rel);
            }
        }
        return prot;
    }

    /** True si la carpeta ya contiene alguna ruta protegida (fijas o configPaths del manifest). */
    private static boolean containsProtectedData(Path installDir, AppManifest manifest) {
        List<String> prefixes = new ArrayList<>(PROTECTED_PREFIXES);
        if (manifest.configPaths != null) {
            for (String v : manifest.configPaths.values()) {
                if (v == null || v.isBlank()) continue;
                String rel = v.replace('\\', '/').trim();
                if (rel.startsWith("/") || (rel.length() > 1 && rel.charAt(1) == ':')) continue;
                prefixes.add(rel);
            }
        }
        for (String pre : prefixes) {
            Path p = installDir;
            // Empty segments are skipped, so "config/" and "bin//inf" resolve the same as "config"
            // and "bin/inf".
            for (String seg : pre.split("/")) if (!seg.isEmpty()) p = p.resolve(seg);
            if (Files.exists(p)) return true;
        }
        return false;
    }

    /** Alguna OTRA app instalada vive en esta carpeta, dentro de ella o en una carpeta que la contiene. */
    private static boolean hasCoLocatedComponent(Path installDir, String selfAppId) {
        Path self = installDir.toAbsolutePath().normalize();
        try (PreparedStatement ps = LocalDatabase.get()
                .prepareStatement("SELECT install_path FROM installed_apps WHERE app_id <> ?")) {
            ps.setString(1, selfAppId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String p = rs.getString("install_path");
                    if (p == null || p.isBlank()) continue;
                    Path other = Path.of(p).toAbsolutePath().normalize();
                    // Path.startsWith compares whole segments, so /apps/a overlaps /apps/a/sub and
                    // /apps, but not /apps/ab. On a database error this method returns false, so
                    // the check does not block a wipe.
                    if (other.equals(self) || other.startsWith(self) || self.startsWith(other)) {
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            System.err.println("[install] no se pudo verificar co-ubicación: " + e.getMessage());
        }
        return false;
    }

    /** Otra app instalada vive EXACTAMENTE en esta carpeta. */
    private static boolean hasExactCoLocatedApp(Path installDir, String selfAppId) {
        Path self = installDir.toAbsolutePath().normalize();
        try (PreparedStatement ps = LocalDatabase.get()
                .prepareStatement("SELECT install_path FROM installed_apps WHERE app_id <> ?")) {
            ps.setString(1, selfAppId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String p = rs.getString("install_path");
                    // Only an exact folder match counts here. A component nested inside another
                    // app's folder still writes its own manifest.json.
                    if (p != null && !p.isBlank()
                            && Path.of(p).toAbsolutePath().normalize().equals(self)) return true;
                }
            }
        } catch (SQLException e) {
            System.err.println("[install] no se pudo verificar carpeta compartida: " + e.getMessage());
        }
        return false;
    }

    /**
     * Borra lo que el manifest NUEVO dice que ya no debe estar ("remove": globs relativos
     * a la carpeta de instalación; '*' = un segmento, '**' = recursivo). Seguridad:
     *  - jamás se toca lo "protected" ni el manifest.json del paquete;
     *  - solo rutas relativas dentro de la carpeta (rechaza absolutas y '..');
     *  - borrado best-effort por archivo: si uno falla se registra y SE CONTINÚA con el resto.
     */
    private static void pruneRemovals(Path installDir, AppManifest manifest) throws IOException {
        if (manifest.remove == null || manifest.remove.isEmpty()) return;
        Path root = installDir.toAbsolutePath().normalize();
        Set<String> protectedPrefixes = protectedPrefixes(manifest);
        for (String entry : manifest.remove) {
            if (entry == null || entry.isBlank()) continue;
            String glob = entry.replace('\\', '/').trim();
            if (glob.startsWith("/") || glob.contains("..") || (glob.length() > 1 && glob.charAt(1) == ':')) {
                System.err.println("[prune] ignorado (ruta no permitida): " + entry);
                continue;
            }
            // Se recolectan los matches antes de borrar, para no modificar el árbol mientras se recorre.
            List<Path> matches = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    if (p.equals(root)) continue;
                    String rel = root.relativize(p).toString().replace('\\', '/');
                    if (!globMatch(glob, rel)) continue;
                    if (isProtected(rel, protectedPrefixes)) continue;
                    matches.add(p);
                }
            } catch (IOException e) {
                System.err.println("[prune] error recorriendo para '" + entry + "': " + e.getMessage());
                continue;
            }
            // Rutas más largas (más profundas) primero: los hijos se borran antes que sus padres.
            matches.sort(Comparator.<Path>comparingInt(p -> p.toString().length()).reversed());
            for (Path m : matches) {
                try {
                    if (Files.isDirectory(m)) deleteDirectory(m);
                    else Files.deleteIfExists(m);
                } catch (IOException e) {
                    // No-fatal: se sigue con el resto.
                    System.err.println("[prune] no se pudo quitar '" + root.relativize(m) + "' (¿en uso?): "
                            + e.getMessage() + " — se continúa, puede quedar una versión vieja");
                }
            }
        }
    }

    /** True si la ruta está bajo (o es) alguno de los prefijos protegidos, o el manifest propio. */
    private static boolean isProtected(String rel, Set<String> prefixes) {
        // The root manifest.json is never pruned, whatever the globs say, so loadManifest and
        // uninstall can still read it.
        if (rel.equals("manifest.json")) return true;   // nunca tocar el manifest del paquete
        for (String pre : prefixes) {
            // The "/" suffix keeps the match segment-based: "var" protects "var" and
            // "var/log.txt", but not "var2/x".
            if (rel.equals(pre) || rel.startsWith(pre + "/")) return true;
        }
        return false;
    }

    /** Glob con '*' (un segmento), '**' (recursivo) y '?' (un carácter), sobre rutas con '/'. */
    private static boolean globMatch(String glob, String path) {
        StringBuilder re = new StringBuilder("^");
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            switch (c) {
                case '*' -> {
                    if (i + 1 < glob.length() && glob.charAt(i + 1) == '*') { re.append(".*"); i++; }
                    else re.append("[^/]*");
                }
                case '?' -> re.append("[^/]");
                case '.', '(', ')', '+', '|', '^', '$', '{', '}', '[', ']', '\\' ->
                        re.append('\\').append(c);
                default -> re.append(c);
            }
        }
        re.append('$');
        try { return path.matches(re.toString()); } catch (Exception e) { return false; }
    }

    private static void copyDirectory(Path source, Path dest, Consumer<Double> onProgress,
                                      boolean skipRootManifest, OverlayTx tx) throws IOException, FileInUseException {
        // Fase 0: tamaño total de los archivos a copiar
        long total = 0;
        // The total is measured only when someone listens for progress. When total is 0, for
        // example when the package has only empty files, no copy progress is reported.
        if (onProgress != null) {
            try (Stream<Path> s = Files.walk(source)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    if (Files.isRegularFile(p)) total += Files.size(p);
                }
            }
        }
        long copied = 0;
        double lastPct = 0.0;

        // Fase 1: copia reportando progreso por bytes (throttle ~1%)
        try (Stream<Path> stream = Files.walk(source)) {
            // Files.walk visits a directory before its contents, so parent folders are created
            // before their files are copied.
            for (Path src : (Iterable<Path>) stream::iterator) {
                Path rel = source.relativize(src);
                // Se conserva el manifest.json de la app co-ubicada.
                if (skipRootManifest && rel.toString().equals("manifest.json")) continue;
                Path target = dest.resolve(rel);
                if (Files.isDirectory(src)) {
                    Files.createDirectories(target);
                } else {
                    // Rollback: lo que NO existía antes se borra al volver atrás.
                    // Se anota antes de copiar: un corte a mitad de la copia también se deshace.
                    boolean existed = Files.exists(target);
                    if (tx != null && !existed) tx.trackCreated(target);
                    FileRetry.copyWithRetry(src, target);
                    if (onProgress != null && total > 0) {
                        copied += Files.size(src);
                        double pct = Math.min((double) copied / total, 1.0);
                        // Throttles progress to steps of at least 1%. For example, with 1,000,000
                        // bytes in total, a report is sent only after roughly 10,000 more bytes
                        // have been copied. The final 100% is always sent.
                        if (pct - lastPct >= 0.01 || pct >= 1.0) {
                            onProgress.accept(pct);
                            lastPct = pct;
                        }
                    }
                }
            }
        }
    }

    private static void deleteDirectory(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        // Colectar todo ANTES de borrar y borrar en orden inverso (hojas primero).
        List<Path> all = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) stream::iterator) all.add(p);
        }
        // Sorting in reverse lexical order places "/a/b" before "/a", so every entry is deleted
        // after its children.
        all.sort(Comparator.reverseOrder());
        for (Path p : all) Files.deleteIfExists(p);
    }
}
