package in.ovid.retailpos.auth;

import in.ovid.retailpos.maintenance.DatabaseBackups;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

/**
 * The installation's own settings file (~/.ovid/retailpos/installation.properties, owner-only):
 * its identity (installationId and an Ed25519 device key pair) and what Central granted it
 * (permission, businessId, branchId, licenseId, lastSeen, denied and the secure-clock mark).
 */
public final class LocalSettings {
    /**
     * Resolved once, when the class loads, from user.home.
     */
    private static final Path settingsFile =
            Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "installation.properties");

    /**
     * Creates the installation identity once: a random installationId and a device key pair whose
     * public half (Base64 X.509, the same form as the Central key) Central binds into the
     * permission. An existing identity is kept.
     */
    public void prepare() throws GeneralSecurityException {
        Properties properties = load();
        // All three entries must be present. If any one is missing, a new installationId and key
        // pair replace all three.
        if (properties.containsKey("installationId") && properties.containsKey("publicKey")
                && properties.containsKey("privateKey")) return;
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        properties.setProperty("installationId", UUID.randomUUID().toString());
        properties.setProperty("publicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        // The private key is stored as Base64 PKCS#8, the form sign() decodes with
        // PKCS8EncodedKeySpec.
        properties.setProperty("privateKey", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        save(properties);
    }

    /** A fresh copy of the saved settings; empty when nothing was saved yet. */
    public Properties load() {
        // A new Properties each call, so callers change their own copy and hand it to save.
        Properties properties = new Properties();
        if (!Files.exists(settingsFile)) return properties;
        try (var input = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
            properties.load(input);
            return properties;
        } catch (IOException exception) {
            throw new UncheckedIOException("Unable to read the installation settings.", exception);
        }
    }

    /**
     * Replaces the saved settings with the given ones. The file is written beside the old one and
     * renamed over it, so a crash never leaves a half-written file.
     */
    public void save(Properties properties) {
        try {
            Files.createDirectories(settingsFile.getParent());
            // Created in the settings directory so the rename stays on one file system, where an
            // atomic move is possible.
            Path temporary = Files.createTempFile(settingsFile.getParent(), "installation", ".tmp");
            try {
                // Restricted before anything is written, so the private key never sits in a more
                // widely readable file.
                DatabaseBackups.restrictPermissions(temporary, false);
                try (var output = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                    properties.store(output, "OVID POS installation");
                }
                try {
                    Files.move(temporary, settingsFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    // Where the file system cannot move atomically, a plain replace is used
                    // instead.
                    Files.move(temporary, settingsFile, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move this finds nothing; after a failure it removes the
                // leftover temporary file.
                Files.deleteIfExists(temporary);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Unable to save the installation settings.", exception);
        }
    }

    /** Ed25519 signature of the UTF-8 message with the device key, base64url as Central's own. */
    public String sign(String message) throws GeneralSecurityException {
        String privateKey = load().getProperty("privateKey", "");
        // prepare() must have run first.
        if (privateKey.isBlank()) throw new IllegalStateException("This installation has no device key yet.");
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
        signer.update(message.getBytes(StandardCharsets.UTF_8));
        // Base64url without padding, unlike the standard Base64 used for the stored keys.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
    }
}
