/*
 * Checks that TokenStore encrypts tokens reversibly and that it returns an empty string, without
 * throwing, for data it cannot read.
 */
package gt.asistec.toolbox.util;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

class TokenStoreTest {

    @TempDir static Path home;

    @BeforeAll
    static void tempHome() { System.setProperty("user.home", home.toString()); }

    @Test
    void tokenRoundTripsEncryptedWithOwnerOnlyKey() throws Exception {
        String enc = TokenStore.protect("tok-123");
        assertNotEquals("tok-123", enc);
        assertFalse(enc.contains("tok-123"));
        assertEquals("tok-123", TokenStore.unprotect(enc));
        assertNotEquals(enc, TokenStore.protect("tok-123"));   // IV nuevo cada vez
        Path key = PlatformUtil.getAppDataDir().resolve("token.key");
        // getPosixFilePermissions throws UnsupportedOperationException on file systems without
        // POSIX attributes, such as Windows, so this check only passes on POSIX systems.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(key)));
    }

    @Test
    void unreadableDataUnprotectsToEmpty() {
        byte[] raw = Base64.getDecoder().decode(TokenStore.protect("tok-123"));
        // Flipping the lowest bit of the last byte spoils the ciphertext, and unprotect must then
        // give "" rather than throw.
        raw[raw.length - 1] ^= 1;
        assertEquals("", TokenStore.unprotect(Base64.getEncoder().encodeToString(raw)));
        // Text that is not valid Base64 also gives "".
        assertEquals("", TokenStore.unprotect("esto no es base64!"));
    }
}
