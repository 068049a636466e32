package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.model.Registry;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Sesión con el servidor de AsisTec. El token vive en AppConfig (AUTH_TOKEN, cifrado en disco);
 * el nombre y la cuenta del usuario, en USER_NAME y ACCOUNT.
 */
public final class AuthService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String SIN_CONEXION =
            "No se pudo conectar con el servidor de AsisTec. Revisa tu conexión e intenta de nuevo.";

    private AuthService() {}

    public static boolean isLoggedIn() {
        String t = AppConfig.get(AppConfig.AUTH_TOKEN, "");
        return t != null && !t.isBlank();
    }

    /** Inicia sesión. Devuelve null si quedó iniciada; si no, el mensaje para el usuario. */
    public static String login(String user, String password) {
        if (user == null || user.isBlank() || password == null || password.isEmpty()) {
            return "Ingresa tu usuario y contraseña.";
        }
        try {
            HttpResponse<String> r = ApiService.post("/api/auth/login", Map.of(
                    "user", user.trim(), "password", password, "deviceId", AppConfig.deviceId()));
            if (r.statusCode() == 401) return "Usuario o contraseña incorrectos.";
            if (r.statusCode() != 200) return errorServidor(r.statusCode());
            JsonNode n = MAPPER.readTree(r.body());
            String token = n.path("token").asText("");
            if (token.isBlank()) return "El servidor no entregó una sesión válida. Intenta de nuevo.";
            AppConfig.set(AppConfig.AUTH_TOKEN, token);
            JsonNode u = n.get("user");
            refreshSession(u == null || u.isNull() ? null : MAPPER.treeToValue(u, Registry.User.class));
            AppConfig.save();
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return SIN_CONEXION;
        } catch (IOException e) {
            return SIN_CONEXION;
        }
    }

    /** Cierra la sesión: borra token, nombre y cuenta, y lo guarda. */
    public static void logout() {
        AppConfig.set(AppConfig.AUTH_TOKEN, "");
        AppConfig.set(AppConfig.USER_NAME, "");
        AppConfig.set(AppConfig.ACCOUNT, "");
        try {
            AppConfig.save();
        } catch (IOException e) {
            System.err.println("[sesion] no se pudo guardar el cierre de sesión: " + e.getMessage());
        }
    }

    /** Actualiza el nombre y la cuenta guardados con los que manda el servidor. */
    public static void refreshSession(Registry.User user) {
        if (user == null) return;
        boolean changed = false;
        if (user.name != null && !user.name.equals(AppConfig.get(AppConfig.USER_NAME, ""))) {
            AppConfig.set(AppConfig.USER_NAME, user.name);
            changed = true;
        }
        if (user.account != null && !user.account.equals(AppConfig.get(AppConfig.ACCOUNT, ""))) {
            AppConfig.set(AppConfig.ACCOUNT, user.account);
            changed = true;
        }
        if (changed) {
            try { AppConfig.save(); } catch (IOException ignored) { }
        }
    }

    /** Confirma la contraseña de la cuenta con el servidor: null si es correcta; si no, el mensaje. */
    public static String verifyPassword(String password) {
        if (!isLoggedIn()) return "Inicia sesión primero para continuar.";
        try {
            HttpResponse<String> r = ApiService.post("/api/auth/verify", Map.of("password", password));
            return switch (r.statusCode()) {
                case 200 -> null;
                case 403 -> "Contraseña incorrecta.";
                case 401 -> "Tu sesión expiró. Vuelve a iniciar sesión.";
                default -> errorServidor(r.statusCode());
            };
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return SIN_CONEXION;
        } catch (IOException e) {
            return SIN_CONEXION;
        }
    }

    private static String errorServidor(int status) {
        return "El servidor de AsisTec respondió con un error (" + status + "). Intenta más tarde.";
    }
}
