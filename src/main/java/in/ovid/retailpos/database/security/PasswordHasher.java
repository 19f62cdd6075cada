/*
 * Turns a password into a string of four dollar-separated fields (scheme tag, iteration count,
 * salt and derived key) and later checks a password against such a string. hash and verify share
 * deriveKey, which runs PBKDF2 with HMAC-SHA256 through a SecretKeyFactory. New hashes use the
 * fixed constants below. verify instead takes the count and salt from the stored string, so older
 * hashes still check after ITERATIONS changes.
 */
package in.ovid.retailpos.database.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Creates and verifies password hashes with Java's built-in PBKDF2 implementation.
 */
public final class PasswordHasher {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";

    private static final int ITERATIONS =
            210_000;

    /**
     * Salt size in bytes; 16 bytes encode to 22 characters in unpadded URL-safe Base64.
     */
    private static final int SALT_LENGTH =
            16;

    /**
     * Derived key length in bits, so 32 bytes, which encode to 43 characters.
     */
    private static final int KEY_LENGTH =
            256;

    private static final SecureRandom RANDOM =
            new SecureRandom();

    private PasswordHasher() {
    }

    /**
     * Generates a new password hash.
     *
     * The returned string contains the algorithm,
     * iteration count, salt, and derived key.
     */
    public static String hash(
            String password
    ) {

        // A fresh random salt on each call makes two hashes of the same password differ.
        byte[] salt =
                new byte[SALT_LENGTH];

        RANDOM.nextBytes(salt);

        byte[] hash =
                deriveKey(
                        password,
                        salt,
                        ITERATIONS
                );

        Base64.Encoder encoder =
                Base64.getUrlEncoder()
                        .withoutPadding();

        // Example shape: "pbkdf2-sha256$210000$", then the 22-character salt, "$" and the
        // 43-character key; the URL-safe alphabet has no "$", so verify can split on it.
        return "pbkdf2-sha256"
                + "$"
                + ITERATIONS
                + "$"
                + encoder.encodeToString(
                salt
        )
                + "$"
                + encoder.encodeToString(
                hash
        );
    }

    /**
     * Verifies a plain password against a
     * stored hash.
     */
    public static boolean verify(
            String password,
            String storedHash
    ) {

        if (
                password == null
                        || storedHash == null
        ) {
            return false;
        }

        try {

            // A limit of -1 keeps trailing empty fields, so "x$1$s$" still yields four parts and
            // is judged by the checks below instead of being miscounted.
            String[] parts =
                    storedHash.split(
                            "\\$",
                            -1
                    );

            if (parts.length != 4) {
                return false;
            }

            if (!"pbkdf2-sha256".equals(
                    parts[0]
            )) {
                return false;
            }

            // A non-numeric count throws NumberFormatException, which is an
            // IllegalArgumentException and so ends in the catch below.
            int iterations =
                    Integer.parseInt(
                            parts[1]
                    );

            // Bounds the work a stored string can demand from deriveKey.
            if (
                    iterations < 1
                            || iterations > 2_000_000
            ) {
                return false;
            }

            Base64.Decoder decoder =
                    Base64.getUrlDecoder();

            byte[] salt =
                    decoder.decode(
                            parts[2]
                    );

            byte[] expected =
                    decoder.decode(
                            parts[3]
                    );

            // Rejects salts under 8 bytes, and below, empty key fields, before any derivation
            // runs.
            if (salt.length < 8) {
                return false;
            }

            if (expected.length == 0) {
                return false;
            }

            // The key is always derived at KEY_LENGTH, so a stored key of any other length fails
            // the comparison.
            byte[] actual =
                    deriveKey(
                            password,
                            salt,
                            iterations
                    );

            // isEqual returns false for different lengths and examines all bytes, so its time
            // depends on length rather than on where the arrays differ.
            return MessageDigest.isEqual(
                    expected,
                    actual
            );

        } catch (
                IllegalArgumentException e
        ) {

            // Only parse and decode failures land here; an IllegalStateException from deriveKey is
            // not caught and reaches the caller.
            return false;
        }
    }

    private static byte[] deriveKey(
            String password,
            byte[] salt,
            int iterations
    ) {

        // password.toCharArray() throws NullPointerException for null, so hash needs a non-null
        // password; verify filters null first.
        PBEKeySpec spec =
                new PBEKeySpec(
                        password.toCharArray(),
                        salt,
                        iterations,
                        KEY_LENGTH
                );

        try {

            SecretKeyFactory factory =
                    SecretKeyFactory.getInstance(
                            ALGORITHM
                    );

            SecretKey key =
                    factory.generateSecret(
                            spec
                    );

            return key.getEncoded();

        } catch (
                GeneralSecurityException e
        ) {

            throw new IllegalStateException(
                    "Unable to process password hash",
                    e
            );

        } finally {

            // Runs on success and failure alike, clearing the spec's copy of the password
            // characters.
            spec.clearPassword();
        }
    }
}
