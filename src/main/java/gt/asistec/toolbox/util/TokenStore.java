package gt.asistec.toolbox.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * El token de sesión en reposo. Windows: DPAPI del usuario (vía PowerShellUtil).
 * Resto: AES-GCM con una clave por instalación ({@code token.key} en el directorio
 * de datos, solo para el dueño). Lo que no se puede descifrar vale "".
 */
public final class TokenStore {

    private static final SecureRandom RNG = new SecureRandom();
    private static final int IV_LEN = 12;

    private TokenStore() {}

    public static String protect(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            byte[] data = plain.getBytes(StandardCharsets.UTF_8);
            if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) return dpapi("Protect", data);
            byte[] iv = new byte[IV_LEN];
            RNG.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(data);
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LEN + ct.length).put(iv).put(ct).array());
        } catch (Exception e) {
            System.err.println("[token] no se pudo cifrar el token: " + e.getMessage());
            return "";
        }
    }

    public static String unprotect(String enc) {
        if (enc == null || enc.isBlank()) return "";
        try {
            if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
                String b64 = dpapi("Unprotect", Base64.getDecoder().decode(enc.trim()));
                return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
            }
            byte[] all = Base64.getDecoder().decode(enc.trim());
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, IV_LEN));
            return new String(c.doFinal(all, IV_LEN, all.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[token] token guardado ilegible → se descarta: " + e.getMessage());
            return "";
        }
    }

    /** Protect/Unprotect de DPAPI (CurrentUser); entrada y salida en base64 por stdin/stdout. */
    private static String dpapi(String op, byte[] data) {
        String script = "Add-Type -AssemblyName System.Security\n"
                + "$d = [Convert]::FromBase64String([Console]::In.ReadToEnd().Trim())\n"
                + "$r = [Security.Cryptography.ProtectedData]::" + op + "($d, $null, 'CurrentUser')\n"
                + "[Console]::Out.Write([Convert]::ToBase64String($r))\n";
        String out = PowerShellUtil.runCapture(script, Base64.getEncoder().encodeToString(data));
        if (out == null || out.isBlank()) throw new IllegalStateException("DPAPI " + op + " no respondió");
        return out.trim();
    }

    /** Clave AES de esta instalación; se crea (solo para el dueño) la primera vez. */
    private static synchronized SecretKey key() throws Exception {
        Path f = PlatformUtil.getAppDataDir().resolve("token.key");
        if (Files.isRegularFile(f)) {
            byte[] k = Files.readAllBytes(f);
            if (k.length == 32) return new SecretKeySpec(k, "AES");
            Files.delete(f);                                   // clave dañada: se reemplaza
        }
        Files.createDirectories(f.getParent());
        byte[] k = new byte[32];
        RNG.nextBytes(k);
        // createTempFile ya nace rw------- en POSIX: la clave nunca queda legible para otros.
        Path tmp = Files.createTempFile(f.getParent(), "token", ".tmp");
        try {
            Files.write(tmp, k);
            FilePermissions.restrictToOwner(tmp);
            Files.move(tmp, f);
        } catch (FileAlreadyExistsException race) {
            // Otro proceso la creó a la vez: se usa la suya.
            Files.deleteIfExists(tmp);
            return new SecretKeySpec(Files.readAllBytes(f), "AES");
        }
        return new SecretKeySpec(k, "AES");
    }
}
