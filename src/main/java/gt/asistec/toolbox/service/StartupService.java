package gt.asistec.toolbox.service;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.PowerShellUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gestiona el inicio automático del ToolBox con el sistema.
 *
 * Windows → acceso directo .lnk en la carpeta Startup del usuario.
 * Linux   → archivo .desktop en la carpeta de autoinicio.
 * macOS   → LaunchAgent plist en la carpeta de agentes.
 */
public class StartupService {

    /**
     * This reads only the saved flag, not whether a startup file exists on disk.
     */
    public static boolean isEnabled() {
        return AppConfig.autoStart();
    }

    /**
     * Argumentos guardados en el acceso directo/unidad actual de inicio, o null si no existe
     * o no se puede leer. Útil para detectar si un acceso directo previo incluye los flags
     * de JVM actuales.
     */
    public static String readShortcutArgs() {
        // On Windows this returns only the Arguments field of the shortcut. Elsewhere it returns
        // the whole file text, so callers search for substrings instead of parsing.
        Path file = getStartupFile();
        if (!Files.exists(file)) return null;
        try {
            if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
                // Un .lnk es binario: se consulta al COM vía PowerShell.
                String ps = "$w=New-Object -ComObject WScript.Shell;$s=$w.CreateShortcut('"
                        + PowerShellUtil.quote(file.toAbsolutePath().toString()) + "');Write-Output $s.Arguments;";
                String out = PowerShellUtil.runCapture(ps, null);
                // Blank output is treated as unreadable, which makes needsRefresh request
                // regeneration.
                return (out == null || out.isBlank()) ? null : out.trim();
            }
            return Files.readString(file); // .bat / .desktop / .plist son texto
        } catch (Exception e) {
            // Any failure, including a PowerShell error, reads as null.
            return null;
        }
    }

    /**
     * Verdadero si conviene REGENERAR el auto-inicio al abrir la app: hay uno activo pero le
     * faltan los flags de JVM (instalación anterior, o el JAR se movió).
     * No regenera nada por sí solo; sólo decide.
     */
    public static boolean needsRefresh() {
        // With auto-start off this never asks for a refresh, even if an old startup file is still
        // on disk.
        if (!AppConfig.autoStart()) return false;
        String args = readShortcutArgs();
        // Null covers both a missing file and a failed read while the config says enabled. Both
        // cases lead to regeneration.
        if (args == null) return true; // hay auto-inicio activo pero no se pudo leer su JVM fija
        if (PlatformUtil.CURRENT != PlatformUtil.OS.MAC) {
            // The whole shared flag string must appear verbatim and in the same order. Changing or
            // reordering the flags triggers one refresh.
            return !args.contains(PlatformUtil.toolboxJvmArgsString()); // flags ausentes (instalación vieja / perfil cambió)
        }
        // En macOS se compara EN LOGICA (no el texto crudo del plist): tienen que estar todos
        // los flags, la clave AbandonProcessGroup, y el binario de ProgramArguments debe existir en disco.
        for (String jvmArg : PlatformUtil.TOOLBOX_JVM_ARGS) {
            // Each flag must be its own string element, as buildContent writes them. Order is not
            // checked here.
            if (!args.contains("<string>" + jvmArg + "</string>")) return true;
        }
        if (!args.contains("<key>AbandonProcessGroup</key>")) return true; // entrada vieja sin abandonar el grupo
        return !macProgramExists(args); // el jar se movió de carpeta
    }

    // Extrae el primer <string> bajo ProgramArguments y el que sigue a -jar, y verifica que
    // ambos existan. Si no se puede leer, no se fuerza recreación (asume válido).
    private static boolean macProgramExists(String plist) {
        try {
            Matcher m = Pattern
                    .compile("<key>ProgramArguments</key>\\s*<array>\\s*<string>(.*?)</string>",
                            Pattern.DOTALL)
                    .matcher(plist);
            // If no ProgramArguments array is found, the path is treated as existing so that an
            // unparsable plist does not force a rewrite on every start.
            if (!m.find()) return true;
            Matcher jar = Pattern.compile("<string>-jar</string>\\s*<string>(.*?)</string>", Pattern.DOTALL)
                    .matcher(plist);
            // The first string buildContent writes in the array is the Java executable, and the
            // one after -jar is the jar, so both paths are checked.
            return Files.exists(Path.of(m.group(1).trim()))
                    && (!jar.find() || Files.exists(Path.of(jar.group(1).trim())));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Uses the jar, or classes directory, that this class was loaded from.
     */
    public static void enable() throws IOException, URISyntaxException {
        enable(resolveJarPath());
    }

    public static void enable(String jarPath) throws IOException {
        enable(jarPath, true);
    }

    /**
     * Regenera el auto-inicio SIN re-arrancar el LaunchAgent en macOS.
     * En Windows/Linux equivale a enable().
     */
    public static void refresh(String jarPath) throws IOException {
        enable(jarPath, false);
    }

    /**
     * The file is written first, launchd is reloaded next, and the config flag is saved last. If
     * writing throws, autoStart keeps its previous value.
     */
    private static void enable(String jarPath, boolean reload) throws IOException {
        if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
            enableWindowsShortcut(jarPath);
        } else {
            String javaExe    = resolveJavaExecutable();
            Path   startupFile = getStartupFile();
            // The startup folder may not exist yet on a fresh profile.
            Files.createDirectories(startupFile.getParent());
            Files.writeString(startupFile, buildContent(javaExe, jarPath));

            // When reload is false, as from refresh(), the plist is rewritten but the loaded agent
            // keeps its old definition until it is next loaded.
            if (reload && PlatformUtil.CURRENT == PlatformUtil.OS.MAC && Files.exists(startupFile)) {
                // Escribir el plist no basta para que launchd aplique cambios en uno ya cargado.
                // Se recarga el agente.
                macReload(startupFile);
            }
        }
        AppConfig.set("autoStart", true);
        AppConfig.save();
    }

    public static void disable() throws IOException {
        Path startupFile = getStartupFile();
        // macOS: quitar el agente cargado ANTES de borrar el plist, para que launchd no lo deje activo.
        if (PlatformUtil.CURRENT == PlatformUtil.OS.MAC && Files.exists(startupFile)) {
            macUnload(startupFile);
        }
        // Deleting a missing file does not throw, so calling disable twice is harmless.
        Files.deleteIfExists(startupFile);
        // En Windows el .lnk reemplaza al .bat legado: se retira si existiera.
        if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
            Files.deleteIfExists(getWindowsLegacyBat());
        }
        AppConfig.set("autoStart", false);
        AppConfig.save();
    }

    // ── Windows: acceso directo .lnk que lanza con javaw ────────────────────
    //
    // Se crea vía PowerShell + WScript.Shell (COM) en lugar de escribir un .bat:
    //  • lanza con javaw.exe → sin ventana de consola;
    //  • el JAR se pasa como argumento entre comillas;
    //  • el acceso directo en la carpeta Startup se autoinicia con Windows.
    private static void enableWindowsShortcut(String jarPath) throws IOException {
        String javaw   = resolveJavaExecutable();                         // javaw.exe en Windows
        // The trailing space joins it to the flags, e.g. "-Dasistec.env=dev " + flags + " -jar
        // \"C:\\x\\tool.jar\" --minimized".
        String envArg  = PlatformUtil.isDev() ? "-Dasistec.env=dev " : "";
        String jvm     = PlatformUtil.toolboxJvmArgsString();             // flags de JVM compartidos
        String args    = envArg + jvm + " -jar \"" + jarPath + "\" --minimized";
        // This is null when the jar path has no parent. In that case neither WorkingDirectory nor
        // IconLocation is set.
        Path   jarDir  = Path.of(jarPath).toAbsolutePath().getParent();
        Path   lnk     = getStartupFile();

        // Se retiran instalaciones previas del esquema .bat (legado).
        Files.deleteIfExists(getWindowsLegacyBat());
        Files.createDirectories(lnk.getParent());

        // The icon is set only when icon.ico sits next to the jar.
        Path ico = jarDir != null ? jarDir.resolve("icon.ico") : null;
        String iconLine = (ico != null && Files.exists(ico))
                ? "$s.IconLocation='" + PowerShellUtil.quote(ico.toAbsolutePath().toString()) + "';" : "";
        String workDir = (jarDir != null)
                ? "$s.WorkingDirectory='" + PowerShellUtil.quote(jarDir.toString()) + "';" : "";

        // Every value goes inside single quotes through PowerShellUtil.quote. Save() writes the
        // .lnk and replaces an existing one at that path.
        String ps =
                "$w=New-Object -ComObject WScript.Shell;" +
                "$s=$w.CreateShortcut('" + PowerShellUtil.quote(lnk.toAbsolutePath().toString()) + "');" +
                "$s.TargetPath='" + PowerShellUtil.quote(javaw) + "';" +
                "$s.Arguments='" + PowerShellUtil.quote(args) + "';" +
                workDir +
                "$s.Description='AsisTec ToolBox';" +
                iconLine +
                "$s.Save();";
        PowerShellUtil.run(ps);
    }

    // Nombre legado del .bat en Windows, que ya no se genera; solo existe para borrarlo.
    private static Path getWindowsLegacyBat() {
        String suffix = PlatformUtil.isDev() ? " (dev)" : "";
        return PlatformUtil.getStartupDir().resolve("AsisTec ToolBox" + suffix + ".bat");
    }

    private static Path getStartupFile() {
        // Dev builds get their own file names so a dev install and a production install can both
        // register auto-start without overwriting each other.
        String suffix = PlatformUtil.isDev() ? " (dev)" : "";
        String slug   = PlatformUtil.isDev() ? "-dev" : "";
        return switch (PlatformUtil.CURRENT) {
            case WINDOWS -> PlatformUtil.getStartupDir().resolve("AsisTec ToolBox" + suffix + ".lnk");
            case LINUX   -> PlatformUtil.getStartupDir().resolve("asistec-toolbox" + slug + ".desktop");
            case MAC     -> PlatformUtil.getStartupDir().resolve("gt.asistec.toolbox" + slug + ".plist");
            default      -> PlatformUtil.getStartupDir().resolve("asistec-toolbox" + slug + ".bat");
        };
    }

    private static String resolveJarPath() throws URISyntaxException {
        // Run from a jar, this is the jar file. Run from a classes directory, it is that
        // directory.
        return Path.of(StartupService.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI()).toAbsolutePath().toString();
    }

    private static String resolveJavaExecutable() {
        // The command may be unavailable, in which case the fallbacks below apply.
        String cmd = ProcessHandle.current().info().command().orElse(null);
        if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
            // The comparison ignores case because Windows paths can be upper-case.
            if (cmd != null && cmd.toLowerCase().endsWith("javaw.exe")) return cmd;
            if (cmd != null && cmd.toLowerCase().endsWith("java.exe")) {
                // For example, "C:\jdk\bin\java.exe" becomes "C:\jdk\bin\javaw.exe". It is used
                // only if that file exists.
                String javaw = cmd.substring(0, cmd.length() - "java.exe".length()) + "javaw.exe";
                if (Files.exists(Path.of(javaw))) return javaw;
            }
            Path jh = Path.of(System.getProperty("java.home"), "bin", "javaw.exe");
            // The last resort is a bare "javaw", resolved through PATH when the shortcut runs.
            return Files.exists(jh) ? jh.toString() : "javaw";
        }
        // Outside Windows this is the running launcher path, or "java" from PATH.
        return cmd != null ? cmd : "java";
    }

    private static String buildContent(String javaExe, String jarPath) {
        String envArg = PlatformUtil.isDev() ? "-Dasistec.env=dev " : "";
        String jvm    = PlatformUtil.toolboxJvmArgsString();   // flags de JVM compartidos
        String label  = PlatformUtil.isDev() ? "gt.asistec.toolbox.dev" : "gt.asistec.toolbox";
        String desktopName    = PlatformUtil.isDev() ? "AsisTec ToolBox (dev)" : "AsisTec ToolBox";
        // macOS necesita cada argumento de JVM como su propio <string> en ProgramArguments.
        StringBuilder macExtra = new StringBuilder();
        // The trailing newline and indentation keep the next string element aligned. The dev flag
        // comes first, then one element per TOOLBOX_JVM_ARGS entry.
        if (PlatformUtil.isDev()) macExtra.append("<string>-Dasistec.env=dev</string>\n            ");
        for (String jvmArg : PlatformUtil.TOOLBOX_JVM_ARGS) {
            macExtra.append("<string>").append(jvmArg).append("</string>\n            ");
        }

        return switch (PlatformUtil.CURRENT) {
            // Batch content uses CRLF line endings for cmd.
            case WINDOWS -> "@echo off\r\n\"" + javaExe + "\" " + envArg + jvm + " -jar \"" + jarPath + "\" --minimized\r\n";

            case LINUX -> """
                [Desktop Entry]
                Type=Application
                Name=%s
                Exec="%s" %s%s -jar "%s" --minimized
                Hidden=false
                NoDisplay=false
                X-GNOME-Autostart-enabled=true
                """.formatted(desktopName, javaExe, envArg, jvm, jarPath);

            // RunAtLoad starts the job when it is loaded at login. AbandonProcessGroup keeps
            // launchd from killing child processes when the job ends.
            case MAC -> """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN"
                    "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                <plist version="1.0">
                <dict>
                    <key>Label</key>
                    <string>%s</string>
                    <key>ProgramArguments</key>
                    <array>
                        <string>%s</string>
                        %s<string>-jar</string>
                        <string>%s</string>
                        <string>--minimized</string>
                    </array>
                    <key>RunAtLoad</key>
                    <true/>
                    <key>AbandonProcessGroup</key>
                    <true/>
                </dict>
                </plist>
                """.formatted(label, javaExe, macExtra.toString(), jarPath);

            default -> "@echo off\r\n\"" + javaExe + "\" " + envArg + jvm + " -jar \"" + jarPath + "\" --minimized\r\n";
        };
    }

    // Aplica un cambio en el plist ya cargado reiniciando el LaunchAgent.
    // Prueba `bootstrap` y, si no está disponible o falla, hace `load`.
    // Si también falla, lo reporta en stderr.
    private static void macReload(Path plist) {
        // Unloading first keeps bootstrap or load from hitting an already loaded job.
        macUnload(plist);
        String uid = uid();
        // The domain form needs a numeric uid. If the uid is unknown or bootstrap fails, this
        // falls back to the older load command.
        if (uid != null && run("launchctl", "bootstrap", "gui/" + uid, plist.toString())) return;
        if (!run("launchctl", "load", plist.toString())) {
            System.err.println("[auto-inicio] launchctl no aceptó " + plist
                    + " — el plist quedó escrito; se cargará en el próximo inicio de sesión.");
        }
    }

    private static void macUnload(Path plist) {
        String uid = uid();
        if (uid != null && run("launchctl", "bootout", "gui/" + uid, plist.toString())) return;
        // The result is ignored because unloading a job that is not loaded is expected to fail.
        run("launchctl", "unload", plist.toString());
    }

    private static String uid() {
        try {
            Process p = new ProcessBuilder("id", "-u").redirectErrorStream(true).start();
            // Output is read before waiting so the pipe cannot fill. It must be all digits to
            // count as a uid.
            String out = new String(p.getInputStream().readAllBytes()).trim();
            return (p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0
                    && out.matches("\\d+")) ? out : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // readAllBytes returns only once the process closes its output, so the timeout applies
            // only after that.
            p.getInputStream().readAllBytes(); // drena la salida para que el proceso no se bloquee
            // A process still running after 10 s counts as a failure.
            return p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
