package gt.asistec.toolbox.service;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.util.AppLifecycle;
import gt.asistec.toolbox.util.PlatformUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Servicio de self-update del propio ToolBox.
 *
 * Flujo compartido: resolveCurrentJar → descarga → verifyArchOrThrow, y luego por OS:
 *   - Windows: .bat que espera a que el PID viejo muera, copia el jar nuevo encima y
 *              relanza la versión nueva.
 *   - Resto:   reemplazo atómico (temp + move) del jar en la misma ruta y un script bash
 *              (con setsid si existe) que espera a que muera el PID viejo y relanza.
 * Al final el proceso actual se cierra con {@link AppLifecycle#exit()}.
 *
 * Guard de arquitectura (verifyArchOrThrow): se rechaza el reemplazo si el "Target-Arch" del
 * manifest falta o no coincide con PlatformUtil.archKey(), o si el "Target-OS" no coincide con
 * PlatformUtil.osKey(). Un JAR sin Target-OS sólo se acepta en Windows.
 */
public class SelfUpdateService {

    /**
     * App id under which the update download is reported in telemetry.
     */
    public static final String TOOLBOX_APP_ID = "asistec-toolbox";

    /**
     * Self-update habilitado en Windows y macOS; en los demás OS depende del flag
     * {@code toolbox.selfupdate.osaware}.
     */
    public static boolean selfUpdateAllowedHere() {
        if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) return true;  // Windows siempre habilitado
        if (PlatformUtil.CURRENT == PlatformUtil.OS.MAC)     return true;  // macOS siempre habilitado
        return AppConfig.getBoolean("toolbox.selfupdate.osaware", false);
    }

    /** JAR en uso resuelto desde el code source. */
    public static Path resolveCurrentJar() throws Exception {
        // Uses toURI rather than the raw URL path, so percent-encoded characters such as spaces
        // decode into a usable path. When running from unpacked classes this is a directory.
        return Path.of(SelfUpdateService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** Ejecutable de la JVM actual: javaw.exe en Windows, bin/java en el resto; si no existe, el nombre a secas. */
    private static String resolveLauncher(boolean windows) {
        // A missing or blank java.home falls back to the bare name, resolved by the PATH.
        String home = System.getProperty("java.home");
        if (home != null && !home.isBlank()) {
            Path p = Path.of(home, "bin", windows ? "javaw.exe" : "java");
            if (Files.exists(p)) return p.toAbsolutePath().toString();
        }
        return windows ? "javaw" : "java";
    }

    /**
     * Descarga y verifica el JAR nuevo, deja lanzado el proceso que lo instala/relanza y
     * cierra el proceso actual.
     *
     * @param downloadUrl URL del JAR nuevo
     * @param checksum checksum esperado de la descarga
     * @param onProgress callback de progreso
     */
    public static void applyUpdate(String downloadUrl, String checksum, String signature,
                                   String version,
                                   Consumer<DownloadService.Progress> onProgress) throws Exception {
        Path currentJar = resolveCurrentJar();
        // On Windows the batch script later copies the jar from this folder, so the folder must
        // outlive this process.
        Path tempDir = Files.createTempDirectory("toolbox-update-");
        Path newJar = tempDir.resolve("asistec-toolbox-new.jar");

        // Descarga con telemetría bajo el appId del ToolBox.
        DownloadService.downloadTracked(downloadUrl, checksum, signature, newJar, onProgress,
                new DownloadService.Telemetry(TOOLBOX_APP_ID, version,
                        DownloadService.fileName(downloadUrl))).get();  // espera a que termine la descarga
        // Runs before any replacement, so a rejected artifact leaves the installed jar untouched.
        verifyArchOrThrow(newJar);                                      // bloqueo por arch/OS incompatible

        // On Windows the jar is copied only after this process exits, by the batch script.
        // Elsewhere the jar is replaced while it is still running, and the script only relaunches.
        switch (PlatformUtil.CURRENT) {
            case WINDOWS -> launchWindowsUpdater(currentJar, newJar);
            default      -> { replaceJarAtomically(currentJar, newJar); launchUnixRelauncher(currentJar); }
        }
        // Cierre del proceso actual; el script lanzado espera a que muera y relanza.
        AppLifecycle.exit();
    }

    /** Huella del JAR en uso: "tamaño:mtime". Vacía si no se puede resolver. */
    public static String jarFingerprint() {
        try {
            Path jar = resolveCurrentJar();
            // A 2048-byte jar gives "2048:" followed by its modification time in milliseconds. An
            // empty string means the jar could not be read.
            return Files.size(jar) + ":" + Files.getLastModifiedTime(jar).toMillis();
        } catch (Exception e) {
            return ""; // no resoluble
        }
    }

    /**
     * Reemplazo atómico del JAR: copia al temporal {@code <jar>.new} del mismo directorio y lo
     * mueve con ATOMIC_MOVE sobre el jar actual. Si algo falla, borra el temporal.
     */
    private static void replaceJarAtomically(Path currentJar, Path newJar) throws Exception {
        // The new jar is staged next to the current one so that the move is a rename within one
        // directory. ATOMIC_MOVE fails rather than falling back to copy-and-delete, which a move
        // straight from the temp folder could need.
        Path staged = currentJar.resolveSibling(currentJar.getFileName() + ".new");
        try {
            Files.copy(newJar, staged, StandardCopyOption.REPLACE_EXISTING);
            Files.move(staged, currentJar, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // The original exception is rethrown. If the move did not happen, the old jar stays in
            // place.
            try { Files.deleteIfExists(staged); } catch (Exception ignored) {}
            throw e;
        }
    }

    /**
     * Bloquea el reemplazo si el artefacto descargado no corre en este equipo: {@code Target-Arch}
     * debe existir y coincidir con {@link PlatformUtil#archKey()}, y {@code Target-OS}, si está,
     * con {@link PlatformUtil#osKey()}. Un JAR sin {@code Target-OS} sólo se acepta en Windows.
     * Cualquier rechazo lanza {@link SecurityException}.
     */
    private static void verifyArchOrThrow(Path jar) throws Exception {
        String targetArch, targetOs;
        try (JarFile jf = new JarFile(jar.toFile())) {
            Manifest mf = jf.getManifest();
            // A jar without a manifest is treated like one without Target-Arch and is rejected.
            targetArch = mf != null ? mf.getMainAttributes().getValue("Target-Arch") : null;
            targetOs   = mf != null ? mf.getMainAttributes().getValue("Target-OS") : null;
        }
        String thisArch = PlatformUtil.archKey();
        String thisOs   = PlatformUtil.osKey();
        if (targetArch == null || targetArch.isBlank()) {
            throw new SecurityException("El artefacto descargado no declara Target-Arch (se esperaba "
                    + thisArch + ") — se rechaza el reemplazo.");
        }
        if (!targetArch.equalsIgnoreCase(thisArch)) {
            throw new SecurityException("El artefacto descargado es para " + targetArch
                    + " pero este equipo es " + thisArch
                    + " — se rechaza el reemplazo (evita dejar el equipo sin ToolBox).");
        }
        // Sin Target-OS: se acepta sólo en Windows.
        if (targetOs == null || targetOs.isBlank()) {
            // Windows accepts an artifact without Target-OS once the arch check above has passed.
            if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) return;
            throw new SecurityException("El artefacto descargado no declara Target-OS (se esperaba "
                    + thisOs + ") — se rechaza el reemplazo.");
        }
        if (!targetOs.equalsIgnoreCase(thisOs)) {
            throw new SecurityException("El artefacto descargado es para " + targetOs
                    + " pero este equipo es " + thisOs + " — se rechaza el reemplazo.");
        }
    }

    // ----------- Windows: .bat relaunch (espera a que muera el PID viejo, copia el jar nuevo, relanza) -----------

    private static void launchWindowsUpdater(Path currentJar, Path newJar) throws Exception {
        long pid = ProcessHandle.current().pid();
        Path script = newJar.getParent().resolve("toolbox-update.bat");

        String javaw = resolveLauncher(true);
        // Log del updater al lado del jar.
        String log = currentJar.toAbsolutePath().getParent().resolve("toolbox-update.log").toString();
        // Uses CRLF line endings for cmd, and set "VAR=value" keeps spaces in paths. The first log
        // line overwrites the log and later ones append. The wait loop polls about 20 times, one
        // second apart, then runs taskkill /F and waits 2 s. The copy loop makes up to 15 attempts
        // 2 s apart, about 30 s. After the last failed copy, the script falls through to :launch
        // and restarts the unchanged old jar, then deletes itself. The pauses use ping to the
        // loopback address (one second between echoes), because timeout quits at once when its
        // input is a pipe, as it is for a script started from here.
        String bat = "@echo off\r\n"
            + "set \"PID=" + pid + "\"\r\n"
            + "set \"NEWJAR=" + newJar.toAbsolutePath() + "\"\r\n"
            + "set \"CURJAR=" + currentJar.toAbsolutePath() + "\"\r\n"
            + "set \"JAVAW=" + javaw + "\"\r\n"
            + "set \"LOG=" + log + "\"\r\n"
            + "echo [%date% %time%] inicio update, esperando PID %PID% > \"%LOG%\"\r\n"
            // Sondear con tasklist hasta que muera el PID viejo; a los ~20s se fuerza con taskkill.
            + "set /a TRIES=0\r\n"
            + ":waitloop\r\n"
            + "tasklist /FI \"PID eq %PID%\" 2>NUL | find /I \"%PID%\" >NUL\r\n"
            + "if errorlevel 1 goto dead\r\n"
            + "set /a TRIES+=1\r\n"
            + "if %TRIES% geq 20 goto forcekill\r\n"
            + "ping -n 2 127.0.0.1 >NUL\r\n"
            + "goto waitloop\r\n"
            + ":forcekill\r\n"
            + "echo [%time%] el PID no murio en 20s; taskkill /F >> \"%LOG%\"\r\n"
            + "taskkill /F /PID %PID% >NUL 2>&1\r\n"
            + "ping -n 3 127.0.0.1 >NUL\r\n"
            + ":dead\r\n"
            + "echo [%time%] proceso viejo cerrado; copiando jar nuevo >> \"%LOG%\"\r\n"
            // Copia con reintentos: el antivirus puede retener el .jar unos segundos.
            + "ping -n 2 127.0.0.1 >NUL\r\n"
            + "set /a CTRIES=0\r\n"
            + ":copyloop\r\n"
            + "copy /Y \"%NEWJAR%\" \"%CURJAR%\" >NUL 2>>\"%LOG%\"\r\n"
            + "if not errorlevel 1 goto copyok\r\n"
            + "set /a CTRIES+=1\r\n"
            + "echo [%time%] copy intento %CTRIES% fallo (antivirus reteniendo el jar?) >> \"%LOG%\"\r\n"
            + "if %CTRIES% geq 15 goto copyfail\r\n"
            + "ping -n 3 127.0.0.1 >NUL\r\n"
            + "goto copyloop\r\n"
            + ":copyok\r\n"
            + "echo [%time%] copy OK; relanzando version nueva >> \"%LOG%\"\r\n"
            + "goto launch\r\n"
            // Falla definitiva: se relanza el jar anterior, que quedó intacto.
            + ":copyfail\r\n"
            + "echo [%time%] copy FALLO tras 15 intentos; relanzo la version ANTERIOR (revisar antivirus) >> \"%LOG%\"\r\n"
            // Relanzar con --updated y borrar el propio .bat.
            + ":launch\r\n"
            + "start \"\" \"%JAVAW%\" " + PlatformUtil.toolboxJvmArgsString() + " -jar \"%CURJAR%\" --updated\r\n"
            + "del \"%~f0\"\r\n";
        // The script is written before it is started. cmd start /b runs it without a new window,
        // apart from this process.
        Files.writeString(script, bat);

        // Se lanza aparte del proceso actual.
        new ProcessBuilder("cmd.exe", "/c", "start", "/b", "\"\"", script.toAbsolutePath().toString())
                .start();
    }

    // ----------- macOS/Linux: relaunch detached que espera a que el PID viejo MUERA y relanza -----------

    /** Espera en bash a que muera el PID VIEJO y relanza el JAR recién instalado (fail-safe:
     *  el update YA quedó instalado aunque el relaunch falle). */
    private static void launchUnixRelauncher(Path currentJar) throws Exception {
        long pid = ProcessHandle.current().pid();
        // The script gets its own temp folder, and it removes itself with rm before exec.
        Path script = Files.createTempDirectory("toolbox-relaunch-").resolve("toolbox-relaunch.sh");

        String javaPath = resolveLauncher(false);
        // Single quotes are escaped as '\'' so that the paths can be embedded in single-quoted
        // bash strings.
        String jarQuoted = currentJar.toAbsolutePath().toString().replace("'", "'\\''");
        String javaQuoted = javaPath.replace("'", "'\\''");
        String log = currentJar.toAbsolutePath().getParent().resolve("toolbox-update.log").toString()
                .replace("'", "'\\''");
        // Como en Windows: esperar a que muera el PID viejo antes de relanzar, dejando log.
        String sh = "#!/bin/bash\n"
            + "PID=" + pid + "\n"
            + "LOG='" + log + "'\n"
            + "say() { echo \"[$(date '+%Y-%m-%d %H:%M:%S')] $1\" >> \"$LOG\" 2>/dev/null; }\n"
            + ": > \"$LOG\" 2>/dev/null\n"
            + "say \"jar nuevo YA instalado; esperando a que muera el PID $PID para relanzar\"\n"
            + "i=0\n"
            + "while kill -0 \"$PID\" 2>/dev/null; do\n"
            + "  i=$((i+1))\n"
            + "  if [ \"$i\" -ge 20 ]; then say \"el PID no murio en 20s; kill -9\"; kill -9 \"$PID\" 2>/dev/null; sleep 2; break; fi\n"
            + "  sleep 1\n"
            + "done\n"
            + "sleep 1\n"
            + "say \"proceso viejo cerrado; relanzando la version nueva\"\n"
            + "rm -- \"$0\"\n"
            + "exec '" + javaQuoted + "' " + PlatformUtil.toolboxJvmArgsString()
            + " -jar '" + jarQuoted + "' --updated\n";
        // In the script, kill -0 polls once a second. After 20 polls it sends kill -9 and waits 2
        // s. exec replaces bash with the JVM, so no shell stays behind. The log is truncated at
        // the start.
        Files.writeString(script, sh);
        script.toFile().setExecutable(true);

        // setsid → sesión nueva, separada del proceso viejo (si setsid existe).
        String scriptPath = script.toAbsolutePath().toString();
        // setsid starts bash in a new session so it is not tied to this process. Without
        // /usr/bin/setsid, bash is started directly.
        ProcessBuilder pb = Files.isExecutable(Path.of("/usr/bin/setsid"))
                ? new ProcessBuilder("/usr/bin/setsid", "bash", scriptPath)
                : new ProcessBuilder("bash", scriptPath);
        // Output is discarded so that no pipe fills up waiting for this process to read it.
        // start() returns without waiting.
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .redirectError(ProcessBuilder.Redirect.DISCARD)
          .start(); // NO waitFor() → no bloquea
    }

}
