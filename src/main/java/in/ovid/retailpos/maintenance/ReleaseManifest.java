/*
 * Loads and checks signed release metadata for desktop installers, and checks downloaded
 * installers against it. verify decodes an envelope holding a base64 payload and an Ed25519
 * signature, and verifies the signature with a public key, such as the one publicKey reads from
 * the classpath. Only then does it parse the payload and validate the version, app, channel,
 * publish time and every package entry. verifyFile later checks a downloaded file against the size
 * and SHA-256 hash of one PackageInfo, using digest. compare orders two major.minor.patch strings
 * numerically and also serves as the version-format check inside verify.
 */
package in.ovid.retailpos.maintenance;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Signed release metadata describing the installer packages of one version. */
public record ReleaseManifest(String version, long publishedAt,
        List<PackageInfo> packages, String envelope) {
    /**
     * One installer entry from the signed payload; verify builds one only after its url, size,
     * type and hash have passed every check.
     */
    public record PackageInfo(String platform, String architecture, String type,
            URI url, long size, String sha256) {
        /**
         * Joins the lower-cased platform, the first 12 hex characters of the hash and the type;
         * for WINDOWS and exe this gives ovid-pos-windows- plus 12 hex characters plus .exe.
         */
        public String filename() {
            return "ovid-pos-" + platform.toLowerCase(Locale.ROOT)
                    + "-" + versionSafe() + "." + type;
        }
        private String versionSafe() { return sha256.substring(0, 12); }
    }

    public static String publicKey() throws IOException {
        // The resource path is absolute on the classpath, and a missing resource yields null, not
        // an exception. The text is trimmed so that a trailing newline cannot break the later
        // Base64 decode.
        try (InputStream input = ReleaseManifest.class.getResourceAsStream(
                "/ovid-update-public-key.txt")) {
            if (input == null) {
                throw new IllegalStateException("Software update verification is not configured in this build.");
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * SneakyThrows lets checked errors such as IOException or GeneralSecurityException escape
     * without being declared, so callers also see them as unchecked failures.
     */
    @SneakyThrows
    public static ReleaseManifest verify(String json, String encodedPublicKey) {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode envelopeNode = mapper.readTree(json);
        // Both fields use the URL-safe Base64 alphabet. A missing field reads as empty text, which
        // decodes to an empty array and then fails signature verification.
        byte[] payload = Base64.getUrlDecoder().decode(envelopeNode.path("payload").asText());
        byte[] signature = Base64.getUrlDecoder().decode(envelopeNode.path("signature").asText());
        Signature verifier = Signature.getInstance("Ed25519");
        // The key uses the standard Base64 alphabet and X.509 encoding, unlike the URL-safe
        // envelope fields.
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey))));
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new SecurityException("The software update signature is invalid.");

        // The payload is parsed only after the signature has passed, so no field is ever read from
        // unsigned bytes.
        JsonNode root = mapper.readTree(payload);
        String version = root.path("version").asText();
        // Rejects versions that are not major.minor.patch.
        compare(version, version);
        // Seconds since the epoch; a missing value reads as 0 and is rejected. Up to 300 seconds
        // into the future is accepted to allow for clock drift.
        long published = root.path("publishedAt").asLong();
        if (!"OVID_POS_DESKTOP".equals(root.path("app").asText())
                || !"STABLE".equals(root.path("channel").asText())
                || published <= 0 || published > Instant.now().getEpochSecond() + 300) {
            throw new SecurityException("Invalid release metadata.");
        }
        List<PackageInfo> packages = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // A missing packages field iterates as empty, which is rejected after the loop.
        for (JsonNode item : root.path("packages")) {
            String platform = item.path("platform").asText();
            String architecture = item.path("architecture").asText();
            String type = item.path("type").asText();
            URI url = URI.create(item.path("url").asText());
            long size = item.path("size").asLong();
            String hash = item.path("sha256").asText();
            // Any single failure rejects the whole manifest. The size cap is 2,147,483,648 bytes,
            // which is 2 GiB. The hash must be 64 lowercase hex characters, matching what digest
            // produces. seen rejects a second entry with the same platform, architecture and type.
            if (!Set.of("WINDOWS", "LINUX").contains(platform)
                    || !"X86_64".equals(architecture)
                    || !(platform.equals("WINDOWS") ? Set.of("exe", "msi") : Set.of("deb", "rpm")).contains(type)
                    || !"https".equals(url.getScheme()) || !"updates.example".equals(url.getHost())
                    || (url.getPort() != -1 && url.getPort() != 443) || url.getUserInfo() != null
                    || url.getQuery() != null || url.getFragment() != null
                    || !url.getPath().startsWith("/downloads/ovid-pos/") || !url.getPath().endsWith("." + type)
                    || size <= 0 || size > 2_147_483_648L || !hash.matches("[a-f0-9]{64}")
                    || !seen.add(platform + architecture + type)) {
                throw new SecurityException("Invalid update package metadata.");
            }
            packages.add(new PackageInfo(platform, architecture, type, url, size, hash));
        }
        if (packages.isEmpty()) throw new SecurityException("This release has no packages.");
        // The package list is made immutable, and the original envelope JSON, not just the
        // payload, is kept.
        return new ReleaseManifest(version, published, List.copyOf(packages), json);
    }

    /**
     * Returns negative, zero or positive. For example, 1.10.0 against 1.9.3 compares 10 with 9 and
     * is positive, where plain string order would say the opposite. The five-digit limit keeps
     * parseInt from overflowing.
     */
    public static int compare(String first, String second) {
        if (!first.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")
                || !second.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")) {
            throw new IllegalArgumentException("Release versions must use major.minor.patch.");
        }
        String[] left = first.split("\\.");
        String[] right = second.split("\\.");
        for (int index = 0; index < 3; index++) {
            int result = Integer.compare(Integer.parseInt(left[index]), Integer.parseInt(right[index]));
            if (result != 0) return result;
        }
        return 0;
    }

    /**
     * Streams the file in 64 KiB chunks so large installers are never fully held in memory, and
     * returns lowercase hex.
     */
    public static String digest(Path path) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[65_536];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    public static void verifyFile(Path path, PackageInfo info)
            throws IOException, NoSuchAlgorithmException {
        // The checks short-circuit in cost order: file type, then size, and hashing only when both
        // match.
        if (!Files.isRegularFile(path) || Files.size(path) != info.size()
                || !digest(path).equals(info.sha256())) {
            throw new SecurityException("The downloaded installer is incomplete or has changed. Download it again.");
        }
    }
}
