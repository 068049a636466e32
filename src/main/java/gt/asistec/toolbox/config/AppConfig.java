package gt.asistec.toolbox.config;

import gt.asistec.toolbox.util.FilePermissions;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.TokenStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

/** Configuración local del ToolBox (config.properties en el directorio de datos). */
public class AppConfig {

    /**
     * Versión del ToolBox tomada del Implementation-Version del manifiesto. Si no
     * hay manifiesto queda el marcador "0.0.0-dev".
     */
    public static final String TOOLBOX_VERSION = resolveVersion();
    /**
     * getImplementationVersion() is null when the classes run outside a JAR carrying that manifest
     * attribute. The catch also covers a null package.
     */
    private static String resolveVersion() {
        try {
            String v = AppConfig.class.getPackage().getImplementationVersion();
            return (v == null || v.isBlank()) ? "0.0.0-dev" : v;
        } catch (Exception e) {
            return "0.0.0-dev";
        }
    }

    /**
     * These strings are the keys stored in config.properties. Renaming one orphans values already
     * saved on existing machines.
     */
    public static final String SERVER_URL      = "serverUrl";
    public static final String AUTO_UPDATE     = "autoUpdate";
    public static final String SILENT_UPDATE   = "silentUpdate";
    public static final String AUTO_START      = "autoStart";
    /**
     * Legacy, solo para migración: el token ahora vive cifrado en
     * {@link #AUTH_TOKEN_ENC} (TokenStore). Si un config.properties previo trae
     * el token en texto plano, load() lo lee, lo guarda cifrado y lo borra.
     */
    public static final String AUTH_TOKEN      = "authToken";
    /** Token cifrado, ver TokenStore. */
    public static final String AUTH_TOKEN_ENC  = "authTokenEnc";
    public static final String FIRST_RUN       = "firstRun";
    /** Canal con el que se instaló el ToolBox. */
    public static final String CHANNEL         = "channel";
    /** Cuenta asignada al cliente. */
    public static final String ACCOUNT         = "account";
    /** Nombre del usuario del equipo. */
    public static final String USER_NAME       = "userName";
    /** Descripción para identificar el equipo en el server. */
    public static final String DEVICE_DESC     = "deviceDescription";
    public static final String DEVICE_ID       = "deviceId";
    /** Versión objetivo del último intento de auto-actualización del ToolBox. */
    public static final String LAST_SELFUPDATE_ATTEMPT = "lastSelfUpdateAttempt";
    /** Ruta absoluta del JAR con el que se hizo {@link #LAST_SELFUPDATE_ATTEMPT}. */
    public static final String LAST_SELFUPDATE_JAR     = "lastSelfUpdateJar";

    /** Servidor por defecto. */
    private static final String DEFAULT_SERVER =
            "https://server.example";

    /**
     * Every access goes through synchronized static methods, so the class lock guards props,
     * plainToken and permsRestricted.
     */
    private static final Properties props = new Properties();
    private static Path configFile;
    /** Token en claro solo en memoria; en disco va cifrado (AUTH_TOKEN_ENC). */
    private static String plainToken = "";
    /** Se restringe el config.properties una vez por proceso (al primer save). */
    private static boolean permsRestricted = false;

    /**
     * This must run before save(), which needs configFile. Loaded keys merge into props without
     * clearing it, so a second call keeps keys that are absent from the file.
     */
    public static synchronized void load() throws IOException {
        Path dir = PlatformUtil.getAppDataDir();
        Files.createDirectories(dir);
        configFile = dir.resolve("config.properties");
        if (Files.exists(configFile)) {
            try (InputStream in = Files.newInputStream(configFile)) {
                props.load(in);
            }
        }
        // Token: preferir el cifrado; si solo hay el legacy en claro, migrarlo
        // acá mismo → se cifra y se borra el texto plano.
        String enc = props.getProperty(AUTH_TOKEN_ENC);
        String legacy = props.getProperty(AUTH_TOKEN);
        boolean migrated = false;
        if (enc != null && !enc.isBlank()) {
            // A non-blank encrypted value wins even when a legacy plain token is also present. The
            // legacy key is still purged below.
            plainToken = TokenStore.unprotect(enc);
        } else if (legacy != null && !legacy.isBlank()) {
            plainToken = legacy;
            props.setProperty(AUTH_TOKEN_ENC, TokenStore.protect(legacy));
            migrated = true;
        } else {
            plainToken = "";
        }
        // Limpieza defensiva: cualquier authToken en claro se purga de disco.
        if (props.remove(AUTH_TOKEN) != null) migrated = true;
        if (migrated) {
            // If the save fails, the migration exists only in memory until the next successful
            // save().
            try { save(); } catch (IOException ignored) {}
        }
    }

    public static synchronized String get(String key, String defaultValue) {
        // El token en claro vive solo en memoria, no en props.
        if (AUTH_TOKEN.equals(key)) {
            // Blank counts as absent, so an empty token returns defaultValue.
            return (plainToken == null || plainToken.isBlank()) ? defaultValue : plainToken;
        }
        return props.getProperty(key, defaultValue);
    }

    /**
     * Only "true" in any letter case yields true. Any other stored text yields false, not
     * defaultValue.
     */
    public static synchronized boolean getBoolean(String key, boolean defaultValue) {
        String val = props.getProperty(key);
        return val == null ? defaultValue : Boolean.parseBoolean(val);
    }

    /**
     * Changes stay in memory until save() is called.
     */
    public static synchronized void set(String key, String value) {
        if (AUTH_TOKEN.equals(key)) {
            plainToken = value == null ? "" : value;
            if (plainToken.isBlank()) props.remove(AUTH_TOKEN_ENC);
            else props.setProperty(AUTH_TOKEN_ENC, TokenStore.protect(plainToken));
            // nunca dejar la clave en texto plano en el properties
            props.remove(AUTH_TOKEN);
            return;
        }
        // The value must not be null, because Properties rejects null values.
        props.setProperty(key, value);
    }

    public static synchronized void set(String key, boolean value) {
        props.setProperty(key, String.valueOf(value));
    }

    public static synchronized void save() throws IOException {
        // This rewrites the whole file, truncating its previous content. Properties.store also
        // adds a timestamp comment line.
        try (OutputStream out = Files.newOutputStream(configFile)) {
            props.store(out, "AsisTec ToolBox");
        }
        // Primera vez que este proceso graba config.properties: se restringe al dueño.
        if (!permsRestricted) {
            FilePermissions.restrictToOwner(configFile);
            permsRestricted = true;
        }
    }

    public static String serverUrl() {
        String u = get(SERVER_URL, DEFAULT_SERVER);
        if (u == null) return DEFAULT_SERVER;
        u = u.trim();
        // Nunca aceptar un serverUrl http:// plano. Fail-safe: en duda, el servidor por defecto.
        if (u.startsWith("https://")) return u;
        // Excepción: desarrollo local por loopback.
        if (isLoopbackHttp(u)) return u;
        return DEFAULT_SERVER;
    }

    /**
     * TRUE solo para http://localhost, http://127.0.0.1 o http://[::1] (el host entero, no un prefijo).
     */
    public static boolean isLoopbackHttp(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase();
        if (!u.startsWith("http://")) return false;
        try {
            String host = URI.create(u).getHost();
            return "localhost".equals(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean autoUpdate()   { return getBoolean(AUTO_UPDATE, true); }
    public static boolean silentUpdate() { return getBoolean(SILENT_UPDATE, false); }
    public static boolean autoStart()    { return getBoolean(AUTO_START, false); }
    public static boolean firstRun()     { return getBoolean(FIRST_RUN, true); }
    public static String channel()       { return get(CHANNEL, ""); }
    public static String userName()      { return get(USER_NAME, ""); }
    public static String deviceDescription() { return get(DEVICE_DESC, ""); }

    /**
     * Identificador de este equipo en el ToolBox: "<clasificador-SO>-<hex8>",
     * generado una vez con UUID aleatorio y persistido.
     */
    public static String deviceId() {
        String id = get(DEVICE_ID, "");
        if (id == null || id.isBlank()) {
            // The id is the platform classifier, a hyphen, then the first 8 hex digits of a random
            // UUID in upper case, e.g. classifier-9F3A61C0.
            id = PlatformUtil.platformClassifier()
                    + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
            set(DEVICE_ID, id);
            // If saving fails, the id lives only in memory and a different one is generated on the
            // next launch.
            try { save(); } catch (IOException ignored) {}
        }
        return id;
    }

    /** Pausa de actualizaciones por app. */
    private static String snoozeKey(String appId) { return "snooze.until." + appId; }
    public static long snoozedUntil(String appId) {
        // Missing or non-numeric values read as 0, meaning no snooze. The value is in epoch
        // milliseconds.
        try { return Long.parseLong(get(snoozeKey(appId), "0")); } catch (NumberFormatException e) { return 0; }
    }
    public static void setSnoozedUntil(String appId, long untilEpochMillis) {
        // Zero or negative clears the snooze by storing "0", which reads back the same as absent.
        if (untilEpochMillis <= 0) set(snoozeKey(appId), "0");
        else set(snoozeKey(appId), String.valueOf(untilEpochMillis));
        // Unlike set(), this persists at once. A failed save leaves the snooze in memory only.
        try { save(); } catch (IOException ignored) {}
    }
}
