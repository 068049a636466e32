package gt.asistec.toolbox.service;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.PowerShellUtil;
import gt.asistec.toolbox.util.ThemeAccent;
import gt.asistec.toolbox.util.VersionComparator;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

/**
 * Autoinstalación del ToolBox en el directorio fijo por OS desde el propio artefacto en ejecución.
 *
 * - {@link #shouldShowInstaller()}: true sólo cuando el JAR actual NO está ya en el directorio
 *   de instalación (i.e. el usuario lo abrió desde Descargas/Escritorio). Si ya corre desde
 *   allí, no muestra el diálogo.
 * - {@link #install(boolean, Consumer)}: copia el JAR a {@link PlatformUtil#getInstallDir()}/
 *   asistec-toolbox.jar, opcionalmente configura el inicio con el OS y crea accesos directos
 *   (Windows: menú Inicio + escritorio vía .lnk/PowerShell; macOS: .command lanzador en
 *   ~/Applications).
 * - {@link #launchInstalled(Path)}: arranca el ToolBox instalado desacoplado de este proceso.
 */
public class SelfInstallService {

    /**
     * Fixed name shared by installedJarPath, the copy target, the startup registration and the
     * shortcuts.
     */
    public static final String INSTALLED_JAR_NAME = "asistec-toolbox.jar";

    /** La autoinstalación sólo está soportada en Windows y macOS. */
    private static boolean selfInstallSupported() {
        return PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS
                || PlatformUtil.CURRENT == PlatformUtil.OS.MAC;
    }

    /** True si conviene mostrar el instalador al arrancar desde un JAR externo (p.ej. un artefacto en Descargas). */
    public static boolean shouldShowInstaller() {
        // Every doubtful case returns false: dev runs, an unsupported OS, an unresolvable or
        // directory code source, or a file not ending in .jar.
        if (PlatformUtil.isDev()) return false;
        if (!selfInstallSupported()) return false;
        Path source;
        try { source = SelfUpdateService.resolveCurrentJar(); }
        catch (Exception e) { return false; }
        if (source == null) return false;
        if (Files.isDirectory(source)) return false;
        if (!source.getFileName().toString().toLowerCase().endsWith(".jar")) return false;
        Path runningDir = source.toAbsolutePath().normalize().getParent();
        Path installDir = PlatformUtil.getInstallDir().toAbsolutePath().normalize();
        // A root path has no parent.
        if (runningDir == null) return false;
        return !sameDir(runningDir, installDir);
    }

    /**
     * isSameFile is tried only when both paths exist. Otherwise the normalized strings are
     * compared ignoring case.
     */
    private static boolean sameDir(Path a, Path b) {
        try {
            if (Files.exists(a) && Files.exists(b) && Files.isSameFile(a, b)) return true;
        } catch (IOException ignored) {}
        return a.toString().equalsIgnoreCase(b.toString());
    }

    public static Path installedJarPath() {
        return PlatformUtil.getInstallDir().resolve(INSTALLED_JAR_NAME);
    }

    /**
     * Versión del JAR ya instalado en el directorio fijo, leída de su
     * {@code Implementation-Version}. null si no hay instalación o no puede leerse.
     */
    public static String installedVersion() {
        Path jar = installedJarPath();
        if (jar == null || !Files.exists(jar)) return null;
        try (JarFile jf = new JarFile(jar.toFile())) {
            Manifest mf = jf.getManifest();
            if (mf == null) return null;
            String v = mf.getMainAttributes().getValue("Implementation-Version");
            // A blank attribute counts as no version, and a present one is trimmed.
            return (v == null || v.isBlank()) ? null : v.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True si la versión instalada es más nueva que la que se está corriendo. Evita un downgrade
     * por re-instalación accidental desde un artefacto viejo. Sin versión instalada legible
     * devuelve false.
     */
    public static boolean newerVersionInstalled() {
        // An install whose version cannot be read never blocks a reinstall.
        String installed = installedVersion();
        if (installed == null) return false;
        String running = AppConfig.TOOLBOX_VERSION;
        return VersionComparator.isNewer(installed, running);
    }

    public static void showInstaller(Stage stage) {
        try {
            URL fxml = SelfInstallService.class.getResource("/gt/asistec/toolbox/fxml/installer.fxml");
            FXMLLoader loader = new FXMLLoader(fxml);
            Scene scene = new Scene(loader.load());
            URL css = SelfInstallService.class.getResource("/gt/asistec/toolbox/css/dark-theme.css");
            if (css != null) scene.getStylesheets().add(css.toExternalForm());
            ThemeAccent.apply(scene);

            // initStyle is only allowed before the stage is first shown, so it must stay ahead of
            // show(). The scene fill is cleared to match the transparent window.
            stage.initStyle(StageStyle.TRANSPARENT);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.setResizable(false);
            stage.setAlwaysOnTop(true);
            stage.setTitle("Instalar AsisTec ToolBox");
            AppIcon.apply(stage);
            stage.centerOnScreen();
            stage.show();
        } catch (Exception e) {
            throw new RuntimeException("No se pudo abrir el instalador", e);
        }
    }

    /**
     * Copia este JAR al directorio fijo por OS y configura accesos/inicio según las
     * opciones elegidas.
     *
     * @param autoStart true para configurar el inicio con el OS; false para quitarlo
     * @param onStatus mensajes de progreso para la UI (puede ser null)
     * @return la ruta del JAR instalado
     */
    public static Path install(boolean autoStart, Consumer<String> onStatus) throws Exception {
        // Guard anti-downgrade: nunca instalar un artefacto de versión inferior a la ya instalada.
        if (newerVersionInstalled()) {
            throw new IllegalStateException(
                    "Ya hay instalada una versión más reciente (" + installedVersion()
                            + "). No se instala la " + AppConfig.TOOLBOX_VERSION
                            + " para evitar una regresión de versión.");
        }

        Path source = SelfUpdateService.resolveCurrentJar();
        Path dest = PlatformUtil.getInstallDir();
        Files.createDirectories(dest);

        Path target = dest.resolve(INSTALLED_JAR_NAME);

        // Cerrar las instancias que corren el JAR instalado antes de sobrescribirlo.
        status(onStatus, "Cerrando instancias en ejecución...");
        // Runs before the copy so that no instance keeps the target jar open while it is
        // overwritten.
        closeRunningInstances(target);

        status(onStatus, "Copiando archivos...");
        copyWithRetry(source, target);

        status(onStatus, "Preparando ícono...");
        Path ico = null;
        // The icon is optional. Any failure leaves ico null, and the shortcuts are then created
        // without IconLocation.
        if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
            try {
                ico = dest.resolve("icon.ico");
                writeIcoFromPng(ico);
            } catch (Exception ignored) {
                ico = null;
            }
        }

        // A failing enable aborts the install before any shortcuts are made. A failing disable is
        // ignored.
        if (autoStart) {
            status(onStatus, "Configurando inicio con " + PlatformUtil.osDisplayName() + "...");
            StartupService.enable(target.toString());
        } else {
            // Sin inicio automático: quitarlo si estaba activo.
            try { StartupService.disable(); } catch (Exception ignored) {}
        }

        status(onStatus, "Creando accesos directos...");
        createShortcuts(target, ico);

        status(onStatus, "Iniciando AsisTec ToolBox...");
        return target;
    }

    /** Arranca el ToolBox desde su ruta instalada, desacoplado de este proceso (sin PowerShell). */
    public static void launchInstalled(Path installedJar) throws IOException {
        // installedJar must have a parent directory, which becomes the child's working directory.
        // The child is started without waiting for it.
        String javaw = resolveLauncherExecutable();
        List<String> cmd = new ArrayList<>();
        cmd.add(javaw);
        cmd.addAll(PlatformUtil.TOOLBOX_JVM_ARGS);
        cmd.add("-jar");
        cmd.add(installedJar.toString());
        cmd.add("--minimized");
        new ProcessBuilder(cmd)
                .directory(installedJar.getParent().toFile())
                .start();
    }

    /** Cierra las demás instancias que corren el JAR dado (matchean por su ruta en la línea de comandos). */
    public static void closeOtherInstancesOf(Path jar) {
        closeRunningInstances(jar);
    }

    private static void closeRunningInstances(Path installedJar) {
        // Matched case-insensitively as a substring of each command line. Processes whose command
        // line cannot be read are skipped. This process is excluded, so installing over its own
        // path does not kill the installer.
        final String needle = installedJar.toAbsolutePath().toString().toLowerCase();
        final long myPid = ProcessHandle.current().pid();
        ProcessHandle.allProcesses()
                .filter(ph -> ph.pid() != myPid)
                .filter(ph -> ph.info().commandLine()
                        .map(c -> c.toLowerCase().contains(needle))
                        .orElse(false))
                .forEach(ph -> {
                    // A graceful stop comes first, then a forced one. Each wait is 8 s, so one
                    // process can hold the install for about 16 s, and processes are handled one
                    // after another.
                    ph.destroy();
                    try {
                        ph.onExit().get(8, TimeUnit.SECONDS);
                    } catch (Exception ex) {
                        // No terminó en 8s con destroy(): forzar.
                        ph.destroyForcibly();
                        try { ph.onExit().get(8, TimeUnit.SECONDS); } catch (Exception ignored) {}
                    }
                });
    }

    /** Copia con reintentos: el antivirus o un disco lento pueden retener el .jar durante segundos. */
    private static void copyWithRetry(Path source, Path target) throws IOException {
        IOException last = null;
        // At most 10 attempts with a 1.2 s pause after each failure, about 12 s in the worst case.
        // An interrupt restores the flag and rethrows the last copy error. last is always set when
        // the throw is reached.
        for (int i = 1; i <= 10; i++) {
            try {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e) {
                last = e;
                System.err.println("[install] copia intento " + i + "/10 falló (antivirus/HDD lento?): " + e.getMessage());
                try { Thread.sleep(1200); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            }
        }
        throw last;
    }

    /** Convierte tray-icon.png a un .ico con una entrada PNG. */
    private static void writeIcoFromPng(Path icoPath) throws IOException {
        try (InputStream in = SelfInstallService.class.getResourceAsStream(
                "/gt/asistec/toolbox/images/tray-icon.png")) {
            if (in == null) throw new IOException("recurso tray-icon.png no encontrado");
            BufferedImage src = ImageIO.read(in);
            if (src == null) throw new IOException("PNG inválido");

            // Una sola entrada a 256x256.
            int size = 256;
            // The directory entry below stores width and height as 0, which the ICO format reads
            // as 256. A different size needs its real value written in those two bytes.
            BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, size, size, null);
            g.dispose();

            ByteArrayOutputStream pngBuf = new ByteArrayOutputStream();
            ImageIO.write(scaled, "png", pngBuf);
            byte[] png = pngBuf.toByteArray();

            ByteArrayOutputStream ico = new ByteArrayOutputStream();
            // ICONDIR: reservado(0), tipo(1 = icon), número de imágenes(1)
            writeLE16(ico, 0); writeLE16(ico, 1); writeLE16(ico, 1);
            // ICONDIRENTRY: width(0=256), height(0=256), colors(0), reserved(0)
            ico.write(0); ico.write(0); ico.write(0); ico.write(0);
            writeLE16(ico, 1);   // planes
            writeLE16(ico, 32);  // bits per pixel
            // Must equal the number of PNG bytes written right after the header.
            writeLE32(ico, png.length);
            // Image data follows the 6-byte ICONDIR and one 16-byte ICONDIRENTRY. Each extra entry
            // adds 16 bytes, so two entries would put the data at 38.
            writeLE32(ico, 22);  // offset de los datos de imagen (6 dir + 16 entry)
            ico.write(png);

            Files.write(icoPath, ico.toByteArray());
        }
    }

    /**
     * Writes the low 16 bits little-endian, so 32 becomes the bytes 0x20, 0x00.
     */
    private static void writeLE16(OutputStream o, int v) throws IOException {
        o.write(v & 0xFF); o.write((v >> 8) & 0xFF);
    }

    /**
     * Writes all 32 bits little-endian, so 22 becomes 0x16, 0x00, 0x00, 0x00.
     */
    private static void writeLE32(OutputStream o, int v) throws IOException {
        o.write(v & 0xFF); o.write((v >> 8) & 0xFF);
        o.write((v >> 16) & 0xFF); o.write((v >> 24) & 0xFF);
    }

    private static void createShortcuts(Path installedJar, Path ico) {
        switch (PlatformUtil.CURRENT) {
            case WINDOWS -> createWindowsShortcuts(installedJar, ico);
            case MAC -> {
                try { createMacLauncher(installedJar); }
                catch (Exception e) { System.err.println("[install] no se pudo crear el lanzador de macOS: " + e.getMessage()); }
            }
            // Other OSes get no shortcuts, but the install itself still completes.
            default -> { /* sin accesos directos */ }
        }
    }

    private static void createWindowsShortcuts(Path installedJar, Path ico) {
        String javaw = resolveLauncherExecutable();
        // JVM args come first, then -jar and the jar path in double quotes so that spaces in the
        // path survive.
        String args = PlatformUtil.toolboxJvmArgsString() + " -jar \"" + installedJar.toAbsolutePath() + "\"";
        String workDir = installedJar.getParent().toAbsolutePath().toString();
        // Each value goes through PowerShellUtil.quote before being placed between single quotes
        // in the script.
        String iconLine = ico != null
                ? "$s.IconLocation='" + PowerShellUtil.quote(ico.toAbsolutePath().toString()) + "';" : "";
        // The same shortcut is written to the Start Menu Programs folder and to the Desktop.
        // Saving over an existing .lnk of that name rewrites it, so a reinstall updates both.
        String script =
                "$w=New-Object -ComObject WScript.Shell;"
                        + "$progs=[Environment]::GetFolderPath('Programs');"
                        + "$desk=[Environment]::GetFolderPath('Desktop');"
                        + "foreach($p in @(" +
                        "(Join-Path $progs 'AsisTec ToolBox.lnk')," +
                        "(Join-Path $desk 'AsisTec ToolBox.lnk'))){" +
                        "$s=$w.CreateShortcut($p);" +
                        "$s.TargetPath='" + PowerShellUtil.quote(javaw) + "';" +
                        "$s.Arguments='" + PowerShellUtil.quote(args) + "';" +
                        "$s.WorkingDirectory='" + PowerShellUtil.quote(workDir) + "';" +
                        "$s.Description='AsisTec ToolBox';" +
                        iconLine +
                        "$s.Save();}";
        PowerShellUtil.run(script);
    }

    /** En macOS se deja un lanzador .command en ~/Applications. */
    private static void createMacLauncher(Path installedJar) throws IOException {
        Path dir = Path.of(System.getProperty("user.home"), "Applications");
        Files.createDirectories(dir);
        Path cmd = dir.resolve("AsisTec ToolBox.command");
        String javaPath = resolveLauncherExecutable();
        // nohup, output sent to /dev/null and a trailing & detach the JVM, and exit 0 ends the
        // script at once.
        String sh = "#!/bin/bash\n"
                + "# Generado por AsisTec ToolBox — no editar a mano.\n"
                + "nohup '" + shq(javaPath) + "' " + PlatformUtil.toolboxJvmArgsString() + " -jar '" + shq(installedJar.toAbsolutePath().toString()) + "' "
                + ">/dev/null 2>&1 &\n"
                + "exit 0\n";
        Files.writeString(cmd, sh);
        cmd.toFile().setExecutable(true);
    }

    /**
     * Escapes a value for use inside single quotes: a'b becomes a'\''b, which closes the quote,
     * adds a literal quote and reopens. null gives an empty string.
     */
    private static String shq(String s) { return s == null ? "" : s.replace("'", "'\\''"); }

    /**
     * Ejecutable para lanzar el ToolBox. Fuera de Windows: bin/java de {@code java.home}, o "java".
     * En Windows busca javaw.exe (sin consola) en este orden:
     *   1) el ejecutable del proceso actual si ya es javaw.exe, o su hermano javaw.exe si es java.exe;
     *   2) bin\javaw.exe de {@code java.home};
     *   3) literal "javaw", resuelto por el PATH.
     */
    private static String resolveLauncherExecutable() {
        // Outside Windows plain java is used, falling back to the bare name resolved by the PATH.
        if (PlatformUtil.CURRENT != PlatformUtil.OS.WINDOWS) {
            Path p = Path.of(System.getProperty("java.home"), "bin", "java");
            return Files.exists(p) ? p.toAbsolutePath().toString() : "java";
        }
        // 1) ejecutable reportado por ProcessHandle.
        String cmd = ProcessHandle.current().info().command().orElse(null);
        if (cmd != null) {
            String lc = cmd.toLowerCase();
            if (lc.endsWith("javaw.exe")) {
                return cmd;
            } else if (lc.endsWith("java.exe")) {
                // Swaps only the file name and keeps the directory's original case, so
                // C:\jdk\bin\java.exe becomes C:\jdk\bin\javaw.exe.
                String javaw = cmd.substring(0, cmd.length() - "java.exe".length()) + "javaw.exe";
                if (Files.exists(Path.of(javaw)))
                    return javaw;
            }
        }
        // 2) javaw de la JVM que está corriendo, por java.home.
        Path jh = Path.of(System.getProperty("java.home"), "bin", "javaw.exe");
        if (Files.exists(jh)) return jh.toString();
        // 3) fallback: "javaw" del PATH.
        return "javaw";
    }

    /**
     * onStatus may be null, in which case messages are dropped.
     */
    private static void status(Consumer<String> onStatus, String msg) {
        if (onStatus != null) onStatus.accept(msg);
    }
}
