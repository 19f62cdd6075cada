/*
 * Builds a signed release envelope inside the test and checks that UpdateService refuses to
 * download it for two installed versions. A fresh Ed25519 key signs a JSON payload for version
 * 2.0.0. The payload and signature are base64url-encoded without padding into an envelope, which
 * ReleaseManifest.verify accepts against the matching public key. Download is then called with a
 * progress callback that does nothing.
 */
package in.ovid.retailpos.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class UpdateServiceTest {
    /**
     * A signed release (signed here with a throw-away key given as the override key) is refused
     * before any download when the installed version is not major.minor.patch, or is not older.
     */
    @Test
    void downloadRefusesBadOrNotOlderInstalledVersion() throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // publishedAt is the current epoch second, and the single package's sha256 is 64 hex
        // characters, the length of a SHA-256 digest.
        String payload = "{\"app\":\"OVID_POS_DESKTOP\",\"channel\":\"STABLE\",\"version\":\"2.0.0\",\"publishedAt\":"
                + Instant.now().getEpochSecond() + ",\"packages\":[{\"platform\":\"LINUX\",\"architecture\":\"X86_64\","
                + "\"type\":\"deb\",\"url\":\"https://updates.example/downloads/ovid-pos/ovid-pos-linux-x64.deb\","
                + "\"size\":10,\"sha256\":\"" + "a".repeat(64) + "\"}]}";
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key.getPrivate());
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String envelope = "{\"payload\":\"" + url.encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + "\",\"signature\":\"" + url.encodeToString(signer.sign()) + "\"}";
        // The public key goes in as standard base64 of its encoded form, unlike the URL-safe
        // encoding used inside the envelope.
        String publicKey = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
        ReleaseManifest manifest = ReleaseManifest.verify(envelope, publicKey);

        // "development" is not in major.minor.patch form, so the installed version itself is
        // rejected with IllegalArgumentException.
        assertEquals("Release versions must use major.minor.patch.", assertThrows(IllegalArgumentException.class,
                () -> new UpdateService("development", publicKey).download(manifest, manifest.packages().get(0), p -> { }))
                .getMessage());
        // An installed 2.0.0 equals the release version rather than being older, so the refusal is
        // an IllegalStateException.
        assertEquals("Only a newer release can be downloaded.", assertThrows(IllegalStateException.class,
                () -> new UpdateService("2.0.0", publicKey).download(manifest, manifest.packages().get(0), p -> { }))
                .getMessage());
    }
}
