/*
 * Command-line release tool with two modes. init-key creates an Ed25519 key pair and writes each
 * key as a Base64 file. sign builds a JSON manifest for one version and its installers, signs the
 * exact serialized bytes, and writes an envelope holding the payload and the signature. The sign
 * mode reads the private key that init-key wrote, and buildManifest supplies the payload that run
 * signs.
 */
package in.ovid.retailpos.maintenance;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import lombok.SneakyThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** Release-engineering helpers that keep signing keys outside update artifacts. */
public final class ReleaseTool {
    private ReleaseTool() {
    }

    @SneakyThrows
    public static void run(String[] args) {
        // init-key takes exactly two paths, the private key and then the public key; any other
        // argument shape falls through to the sign check below.
        if (args.length == 3 && args[0].equals("init-key")) {
            Path privateKey = Path.of(args[1]);
            Path publicKey = Path.of(args[2]);
            // Both paths are checked first so that an existing key is never replaced; CREATE_NEW
            // below also fails if either file appears in between.
            if (Files.exists(privateKey) || Files.exists(publicKey)) {
                throw new IllegalStateException("Refusing to replace an existing release key.");
            }
            Files.createDirectories(privateKey.toAbsolutePath().getParent());
            // The key's directory is restricted before the private key is written into it.
            DatabaseBackups.restrictPermissions(privateKey.toAbsolutePath().getParent(), true);
            KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            // The private key is stored as Base64 of its encoded form, which the sign mode decodes
            // as PKCS#8.
            Files.writeString(privateKey,
                    Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()),
                    StandardOpenOption.CREATE_NEW);
            DatabaseBackups.restrictPermissions(privateKey, false);
            Files.writeString(publicKey,
                    Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n",
                    StandardOpenOption.CREATE_NEW);
            System.out.println("Created a private release-signing key and its distributable public key.");
            return;
        }

        // sign needs at least five arguments: PRIVATE, VERSION, OUTPUT, and one or more installers
        // from index 4 onward.
        if (args.length < 5 || !args[0].equals("sign")) {
            throw new IllegalArgumentException(
                    "Usage: init-key PRIVATE PUBLIC | sign PRIVATE VERSION OUTPUT INSTALLER...");
        }
        var payloadMapper = new ObjectMapper();
        byte[] payload = payloadMapper.writeValueAsBytes(buildManifest(args[2],
                Arrays.stream(args, 4, args.length).map(Path::of).toList()));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(
                        Base64.getDecoder().decode(Files.readString(Path.of(args[1])).trim()))));
        // The signature covers exactly these bytes, so the envelope carries them Base64url-encoded
        // rather than as re-serialized JSON.
        signer.update(payload);
        String envelope = payloadMapper.writerWithDefaultPrettyPrinter().writeValueAsString(Map.of(
                "payload", Base64.getUrlEncoder().withoutPadding().encodeToString(payload),
                "signature", Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign())));
        // The envelope is verified against the application's bundled public key before anything is
        // written, so an envelope that fails verification leaves no output file.
        ReleaseManifest.verify(envelope, ReleaseManifest.publicKey());
        Files.writeString(Path.of(args[3]), envelope + "\n");
        System.out.println("Signed release manifest: " + args[3]);
    }

    /**
     * Builds the unsigned manifest; each installer file must exist because its size and sha256 are
     * read from disk.
     */
    @SneakyThrows
    static ObjectNode buildManifest(String version, List<Path> installers) {
        // The result is discarded, so the call matters only for an exception it may raise on this
        // version.
        ReleaseManifest.compare(version, version);
        if (installers.isEmpty()) {
            throw new IllegalArgumentException("At least one installer is required.");
        }
        ObjectNode manifest = new ObjectMapper().createObjectNode()
                .put("app", "OVID_POS_DESKTOP")
                .put("channel", "STABLE")
                .put("version", version)
                .put("publishedAt", Instant.now().getEpochSecond());
        ArrayNode packages = manifest.putArray("packages");
        for (Path installer : installers) {
            var name = installer.getFileName().toString();
            // Only four file names pass. For example, ovid-pos-windows-x64.msi gives type msi (the
            // text after the last dot) and platform WINDOWS, while either linux name gives LINUX.
            if (!name.matches("ovid-pos-(linux-x64\\.(deb|rpm)|windows-x64\\.(exe|msi))")) {
                throw new IllegalArgumentException("Unexpected installer filename: " + name);
            }
            String type = name.substring(name.lastIndexOf('.') + 1);
            String platform = name.contains("windows-x64") ? "WINDOWS" : "LINUX";
            packages.addObject()
                    .put("platform", platform)
                    .put("architecture", "X86_64")
                    .put("type", type)
                    .put("size", Files.size(installer))
                    .put("sha256", ReleaseManifest.digest(installer))
                    .put("url", "https://updates.example/downloads/ovid-pos/" + name);
        }
        return manifest;
    }
}
