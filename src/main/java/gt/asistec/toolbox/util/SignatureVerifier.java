package gt.asistec.toolbox.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Firma de los archivos descargados: Ed25519 sobre los bytes del archivo, en base64, verificada
 * con la clave pública que trae el ToolBox ({@code security/signing-key.pub}, PEM).
 */
public final class SignatureVerifier {

    private static final String PUBLIC_KEY = "/gt/asistec/toolbox/security/signing-key.pub";

    private SignatureVerifier() {}

    /**
     * Firma en blanco: no hay nada que verificar (el SHA-256 ya se comprobó). Firma que no
     * corresponde al archivo: SecurityException con la url.
     */
    public static void verify(Path file, String signature, String url) throws IOException {
        if (signature == null || signature.isBlank()) return;
        boolean ok;
        try {
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(publicKey());
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[32_768];
                int len;
                while ((len = in.read(buf)) != -1) sig.update(buf, 0, len);
            }
            ok = sig.verify(Base64.getDecoder().decode(signature.trim()));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Firma mal formada (base64 o largo inválido): cuenta como firma que no coincide.
            ok = false;
        }
        if (!ok) throw new SecurityException("La firma del archivo no es válida: " + url);
    }

    private static PublicKey publicKey() throws IOException, GeneralSecurityException {
        try (InputStream in = SignatureVerifier.class.getResourceAsStream(PUBLIC_KEY)) {
            if (in == null) throw new IOException("Falta la clave pública de firmas: " + PUBLIC_KEY);
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }
}
