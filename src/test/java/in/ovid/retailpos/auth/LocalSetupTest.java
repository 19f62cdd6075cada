/*
 * Tests the installation identity kept by LocalSettings and the local owner login kept by
 * AuthState. The first test removes installation.properties so prepare must create it, then
 * prepares again and checks a signature against the stored publicKey. The second test starts from
 * a fresh database with no login.
 */
package in.ovid.retailpos.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.service.LoginService;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class LocalSetupTest {
    /** The device identity is made once, and its signatures verify with the public key sent to Central. */
    @Test
    void installationIdentitySignsWithItsPublishedKey() throws Exception {
        Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "installation.properties"));
        LocalSettings settings = new LocalSettings();
        settings.prepare();
        Properties first = settings.load();
        // A second prepare must keep the existing identity, so the loaded Properties stay equal.
        settings.prepare();
        assertEquals(first, settings.load());

        String signature = settings.sign("OVID_POS_ACCESS_STATUS\nmessage");
        Signature verifier = Signature.getInstance("Ed25519");
        // publicKey is standard Base64 of an X.509 encoded Ed25519 key.
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(first.getProperty("publicKey")))));
        verifier.update("OVID_POS_ACCESS_STATUS\nmessage".getBytes(StandardCharsets.UTF_8));
        // The signature is URL-safe Base64, unlike the public key, so each needs its own decoder.
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(signature)));
    }

    /** The owner login made during setup signs in locally; without an activation the POS is not configured. */
    @Test
    void ownerLoginFromSetupSignsInButActivationIsStillNeeded() throws Exception {
        TestDatabase.fresh();
        // A fresh database has no local login, so the true value below comes from
        // createLocalLogin.
        assertFalse(AuthState.hasLocalLogin());
        AuthState.createLocalLogin("owner@shop.example", "Owner", "Owner@Shop.example", "Owner_pass_123");
        assertTrue(AuthState.hasLocalLogin());
        assertTrue(new LoginService().authenticate("owner@shop.example", "Owner_pass_123").isSuccessful());
        // The same username with a different password must fail, so sign-in checks the password
        // and not only that the user exists.
        assertFalse(new LoginService().authenticate("owner@shop.example", "Wrong_pass_123").isSuccessful());
        assertFalse(AuthState.isConfigured());
    }
}
