package gt.asistec.toolbox.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Detección de plataforma y rutas estándar por sistema operativo (Windows,
 * Linux y macOS). Centraliza aquí todo lo que cambia entre plataformas para que
 * el resto del código se mantenga multiplataforma.
 */
public class PlatformUtil {

    /** Sistemas operativos cubiertos por la ToolBox. */
    public enum OS { WINDOWS, LINUX, MAC, UNKNOWN }

    /**
     * Resolved once at class load from os.name. Every method below switches on it, so an UNKNOWN
     * system takes each method's default branch.
     */
    public static OS CURRENT = detect();

    /** Opciones de JVM con las que arranca la ToolBox. */
    public static final List<String> TOOLBOX_JVM_ARGS = List.of("-Xms64m", "-Xmx256m", "-XX:+UseSerialGC");

    /** Las opciones de la ToolBox como una sola cadena, separadas por espacios. */
    public static String toolboxJvmArgsString() { return String.join(" ", TOOLBOX_JVM_ARGS); }

    /**
     * Entorno activo de la ToolBox: {@code dev} o {@code prod}. En dev los
     * directorios de datos, apps y runtime llevan su propio sufijo para quedar
     * aislados de prod.
     *
     * <p>Se fija con la propiedad {@code asistec.env} o la variable de entorno
     * {@code ASISTEC_ENV}; por defecto {@code prod}.
     */
    public static final String ENVIRONMENT = detectEnv();

    /**
     * A non-blank asistec.env property takes precedence over ASISTEC_ENV. Only "dev", in any
     * letter case, selects dev: "DEV" gives dev, while "develop", a typo or no value gives prod.
     */
    private static String detectEnv() {
        String v = System.getProperty("asistec.env");
        if (v == null || v.isBlank()) v = System.getenv("ASISTEC_ENV");
        return (v != null && v.equalsIgnoreCase("dev")) ? "dev" : "prod";
    }

    /** ¿Corrida de desarrollo? Datos aislados bajo sufijo {@code -dev}. */
    public static boolean isDev() { return "dev".equals(ENVIRONMENT); }

    /** Nombre del directorio propio del entorno: {@code base} en prod, {@code base-dev} en dev. */
    private static String envDir(String base) { return isDev() ? base + "-dev" : base; }

    /**
     * The checks run in this order and the first match wins. An empty or unrecognised os.name
     * gives UNKNOWN. For example, "Windows 10" gives WINDOWS and "Linux" gives LINUX.
     */
    private static OS detect() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("win")) return OS.WINDOWS;    // "darwin" también contiene "win"
        if (os.contains("mac") || os.contains("darwin")) return OS.MAC;
        if (os.contains("nux") || os.contains("nix") || os.contains("aix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    // ---------- Clave de plataforma para el manifest remoto (win/linux/mac) ----------

    /** Clasificador compacto ("win"/"linux"/"mac"); "win" si el SO es desconocido. */
    public static String platformClassifier() {
        // An unknown system is reported as Windows here and in osKey, so manifest lookups always
        // get one of the three keys.
        return switch (CURRENT) {
            case WINDOWS -> "win";
            case LINUX   -> "linux";
            case MAC     -> "mac";
            default      -> "win";
        };
    }

    /** Clave de plataforma del manifest remoto: "windows", "linux" o "mac". */
    public static String osKey() {
        return switch (CURRENT) {
            case WINDOWS -> "windows";
            case LINUX   -> "linux";
            case MAC     -> "mac";
            default      -> "windows";
        };
    }

    /** Bits del sistema: 32 o 64. */
    public static int archBits() {
        // The JVM's own data model is read first. When it is absent, any os.arch containing "64"
        // counts as 64 bits: "amd64" and "aarch64" give 64, and "x86" gives 32.
        String bits = System.getProperty("sun.arch.data.model");
        if ("32".equals(bits)) return 32;
        if ("64".equals(bits)) return 64;
        String arch = System.getProperty("os.arch", "").toLowerCase();
        return arch.contains("64") ? 64 : 32;
    }

    /** ¿CPU ARM de 64 bits? */
    public static boolean isAarch64() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        return arch.equals("aarch64") || arch.equals("arm64");
    }

    /**
     * Clave de arquitectura del runtime remoto: x86 / x64 en Windows y Linux,
     * y aarch64 / x64 en macOS.
     */
    public static String archKey() {
        // Only macOS distinguishes ARM here. On Windows and Linux the key depends on bitness
        // alone.
        if (CURRENT == OS.MAC) return isAarch64() ? "aarch64" : "x64";
        return archBits() == 64 ? "x64" : "x86";
    }

    // ---------- Nombres amigables para mensajes al usuario ----------

    /**
     * Nombre del sistema operativo en lenguaje común ("Windows", "Linux",
     * "macOS") para los mensajes que ve el usuario.
     */
    public static String osDisplayName() {
        return switch (CURRENT) {
            case WINDOWS -> "Windows";
            case LINUX   -> "Linux";
            case MAC     -> "macOS";
            default      -> "tu equipo";
        };
    }

    /** {@code true} solo en Windows con versión 6.x (Windows 7 / Server 2008 y afines). */
    public static boolean isLegacyWindows() {
        if (CURRENT != OS.WINDOWS) return false;
        // Any version beginning with "6." counts, e.g. "6.1"; "10.0" does not.
        return System.getProperty("os.version", "").startsWith("6.");
    }

    /** Identificación del equipo en una línea: "nombre versión (arquitectura)". */
    public static String platformSummary() {
        return System.getProperty("os.name", "?") + " " + System.getProperty("os.version", "?")
                + " (" + archKey() + ")";
    }

    // ---------- Directorios ----------

    /**
     * Datos de la aplicación. En dev (ver {@link #ENVIRONMENT}) se usa
     * {@code toolbox-dev} para no compartir datos con la instalación prod.
     */
    public static Path getAppDataDir() {
        return switch (CURRENT) {
            case WINDOWS -> Paths.get(getenv("APPDATA"), "AsisTec", envDir("toolbox"));
            case LINUX   -> Paths.get(home(), ".config", "asistec", envDir("toolbox"));
            case MAC     -> Paths.get(home(), "Library", "Application Support", "AsisTec", envDir("toolbox"));
            default      -> Paths.get(home(), ".asistec", envDir("toolbox"));
        };
    }

    /**
     * Base de los directorios de las apps que descarga la ToolBox. En dev cuelga
     * {@code apps-dev} de la misma base, aislado de prod.
     */
    public static Path getAppsBaseDir() {
        // The same per-OS base is repeated in getSharedBaseDir and getInstallDir. Keep the three
        // switches in step so that apps, runtime and install stay side by side. In prod the apps
        // live directly in the base.
        Path base = switch (CURRENT) {
            case WINDOWS -> Paths.get(getenv("LOCALAPPDATA"), "AsisTec");
            case LINUX   -> Paths.get(home(), ".local", "share", "AsisTec");
            case MAC     -> Paths.get(home(), "Library", "Application Support", "AsisTec");
            default      -> Paths.get(home(), ".asistec");
        };
        return isDev() ? base.resolve("apps-dev") : base;
    }

    /**
     * Directorio común del entorno activo para activos compartidos:
     * {@code runtime} en prod y {@code runtime-dev} en dev.
     */
    public static Path getSharedBaseDir() {
        Path base = switch (CURRENT) {
            case WINDOWS -> Paths.get(getenv("LOCALAPPDATA"), "AsisTec");
            case LINUX   -> Paths.get(home(), ".local", "share", "AsisTec");
            case MAC     -> Paths.get(home(), "Library", "Application Support", "AsisTec");
            default      -> Paths.get(home(), ".asistec");
        };
        return base.resolve(isDev() ? "runtime-dev" : "runtime");
    }

    /** Directorio de instalación de la ToolBox, igual para ambos entornos. */
    public static Path getInstallDir() {
        // This path is not passed through envDir, so dev and prod share this directory.
        return switch (CURRENT) {
            case WINDOWS -> Paths.get(getenv("LOCALAPPDATA"), "AsisTec", "AsisTec ToolBox");
            case LINUX   -> Paths.get(home(), ".local", "share", "AsisTec", "AsisTec ToolBox");
            case MAC     -> Paths.get(home(), "Library", "Application Support", "AsisTec", "AsisTec ToolBox");
            default      -> Paths.get(home(), ".asistec", "AsisTec ToolBox");
        };
    }

    /**
     * Carpeta de autoinicio del usuario actual: la carpeta Startup en Windows,
     * {@code LaunchAgents} en macOS y {@code autostart} (XDG) en Linux.
     */
    public static Path getStartupDir() {
        return switch (CURRENT) {
            case WINDOWS -> Paths.get(
                    getenv("APPDATA"), "Microsoft", "Windows", "Start Menu",
                    "Programs", "Startup");
            case LINUX   -> Paths.get(home(), ".config", "autostart");
            case MAC     -> Paths.get(home(), "Library", "LaunchAgents");
            default      -> Paths.get(home(), ".asistec", "startup");
        };
    }

    /**
     * Resuelve variables de una ruta del manifest. Soporta {@code %APPDATA%}
     * y {@code ~} (carpeta del usuario).
     */
    public static String resolvePath(String rawPath) {
        if (rawPath == null) return null;
        // Every "%APPDATA%" and every "~" in the string is replaced, not only a leading one. With
        // APPDATA unset, the token becomes empty.
        String appdata = getenv("APPDATA");
        return rawPath
                .replace("%APPDATA%", appdata != null ? appdata : "")
                .replace("~", home());
    }

    private static String home() {
        return System.getProperty("user.home");
    }

    /**
     * Unset variables come back as "" instead of null, so Paths.get and String.replace never
     * receive null.
     */
    private static String getenv(String name) {
        String val = System.getenv(name);
        return val == null ? "" : val;
    }
}
