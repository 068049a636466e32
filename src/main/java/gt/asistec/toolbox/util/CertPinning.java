package gt.asistec.toolbox.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Pinning del certificado del servidor. La lista {@code security/cert-pins.txt} trae, una por
 * línea, el SHA-256 en base64 de la clave pública (SubjectPublicKeyInfo) aceptada. Con entradas,
 * en https solo se acepta un certificado de servidor válido para el sistema cuya clave esté en la
 * lista; sin entradas, rige solo el almacén de confianza del sistema. El http por loopback no
 * usa TLS y no se ve afectado.
 */
public final class CertPinning {

    private static final String PINS = "/gt/asistec/toolbox/security/cert-pins.txt";

    private CertPinning() {}

    public static HttpClient.Builder apply(HttpClient.Builder builder) {
        Set<String> pins = loadPins();
        if (pins.isEmpty()) return builder;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager system = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager x) system = x;
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { pinned(system, pins) }, null);
            return builder.sslContext(ctx);
        } catch (GeneralSecurityException e) {
            // Sin contexto propio no se puede garantizar el pin: se falla, no se degrada.
            throw new IllegalStateException("No se pudo preparar el pinning de certificados", e);
        }
    }

    private static X509TrustManager pinned(X509TrustManager system, Set<String> pins) {
        return new X509TrustManager() {
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                system.checkServerTrusted(chain, authType);
                if (!pins.contains(pinOf(chain[0]))) {
                    throw new CertificateException("El certificado del servidor no coincide con el pin de AsisTec");
                }
            }
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return system.getAcceptedIssuers(); }
        };
    }

    private static String pinOf(X509Certificate cert) throws CertificateException {
        try {
            byte[] spki = cert.getPublicKey().getEncoded();
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(spki));
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    /** Líneas no vacías de la lista; '#' inicia un comentario. */
    private static Set<String> loadPins() {
        Set<String> pins = new HashSet<>();
        try (InputStream in = CertPinning.class.getResourceAsStream(PINS)) {
            if (in == null) return pins;
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                int hash = line.indexOf('#');
                String pin = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (!pin.isEmpty()) pins.add(pin);
            }
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo leer la lista de pins", e);
        }
        return pins;
    }
}
