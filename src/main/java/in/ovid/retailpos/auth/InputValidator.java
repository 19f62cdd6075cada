/*
 * Validates email or username and password text, returning null when valid or a user-readable
 * error. It also installs JavaFX formatters that reject failing edits and record the last
 * rejection message in a field property. requireValid turns an error string into an
 * IllegalArgumentException.
 */
package in.ovid.retailpos.auth;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public final class InputValidator {
    private static final Pattern USERNAME_PATTERN = Pattern
            .compile("[a-zA-Z0-9@._+\\-]+");
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9_+\\-]+(?:\\.[a-zA-Z0-9_+\\-]+)*@"
                    + "[a-zA-Z0-9]+(?:[a-zA-Z0-9-]*[a-zA-Z0-9])?"
                    + "(?:\\.[a-zA-Z0-9]+(?:[a-zA-Z0-9-]*[a-zA-Z0-9])?)+");
    private static final Pattern PASSWORD_PATTERN = Pattern
            .compile("[a-zA-Z0-9_@$]+");
    private static final String CREDENTIAL_REJECTED_KEY =
            "credentialRejectedEdit";

    private InputValidator() {
    }

    public static String normalizeEmail(String email) {
        // The ROOT locale avoids locale-specific case mappings such as the Turkish dotless i.
        return email.toLowerCase(Locale.ROOT);
    }

    /**
     * When requireCompleteAddress is false, only the shared identifier checks run and their
     * messages use the label "Username".
     */
    public static String validateEmail(String value,
            boolean requireCompleteAddress) {
        String shapeError = validateIdentifier(value, requireCompleteAddress);
        if (shapeError != null) {
            return shapeError;
        }
        if (requireCompleteAddress && !EMAIL_PATTERN.matcher(value).matches()) {
            return "Enter a valid email address, such as owner@example.com.";
        }
        return null;
    }

    /**
     * Checks run in order (empty, whitespace, length over 254, character set), and the first
     * failure is returned.
     */
    private static String validateIdentifier(String value,
            boolean emailLabel) {
        String label = emailLabel ? "Email address" : "Username";
        if (value == null || value.isEmpty()) {
            return label + " is required.";
        }
        if (containsWhitespace(value)) {
            return label + " cannot contain spaces.";
        }
        if (value.length() > 254) {
            return label + " must be 254 characters or fewer.";
        }
        if (!USERNAME_PATTERN.matcher(value).matches()) {
            return label + " can contain only letters A–Z, digits, "
                    + "and @ . _ + -.";
        }
        return null;
    }

    public static String validatePassword(String value, boolean forGuiLogin,
            boolean newPassword) {
        if (value == null || value.isEmpty()) {
            return "Password is required.";
        }
        if (containsWhitespace(value)) {
            return "Password cannot contain spaces.";
        }
        if (!PASSWORD_PATTERN.matcher(value).matches()) {
            return "Password can contain only letters A–Z, digits, _, @, "
                    + "and $.";
        }
        // For example, a 100-character password passes when forGuiLogin is false but fails when it
        // is true.
        int maxLength = forGuiLogin ? 72 : 128;
        if (value.length() > maxLength) {
            return "Password must be " + maxLength + " characters or fewer.";
        }
        // The 12-character minimum applies only to new passwords and is checked after the length
        // cap.
        if (newPassword && value.length() < 12) {
            return "Choose a password with at least 12 characters.";
        }
        return null;
    }

    public static String getRejectedEdit(TextField field) {
        return (String) field.getProperties().get(CREDENTIAL_REJECTED_KEY);
    }

    /**
     * emailField only picks the label; typing is checked against the identifier shape, not the
     * full email pattern, so a partial "owner@" is accepted while typing.
     */
    public static void installFormatter(TextField identifierField,
            boolean emailField, Consumer<String> rejectionListener) {
        installFormatter(identifierField, identifierField,
                v -> validateIdentifier(v, emailField), rejectionListener);
    }

    /**
     * The rejection is recorded on rejectionTarget, which may differ from the field being edited,
     * and the new-password minimum is never applied here.
     */
    static void installFormatter(TextField visibleField,
            TextField rejectionTarget, boolean forGuiLogin,
            Consumer<String> rejectionListener) {
        installFormatter(visibleField, rejectionTarget,
                v -> validatePassword(v, forGuiLogin, false),
                rejectionListener);
    }

    private static void installFormatter(TextField visibleField,
            TextField rejectionTarget, Function<String, String> validator,
            Consumer<String> rejectionListener) {
        visibleField.setTextFormatter(new TextFormatter<String>(change -> {
            // Caret and selection changes pass through untouched.
            if (!change.isContentChange()) {
                return change;
            }
            String next = change.getControlNewText();
            // Empty text is always allowed so the field can be cleared; otherwise the "required"
            // error would block deleting the last character.
            String error = next.isEmpty() ? null : validator.apply(next);
            if (error != null) {
                rejectionTarget.getProperties()
                        .put(CREDENTIAL_REJECTED_KEY, error);
                rejectionListener.accept(error);
                // Returning null discards the edit, so the field keeps its previous text.
                return null;
            }
            // The listener gets "" only when an earlier rejection is being cleared.
            if (rejectionTarget.getProperties()
                    .remove(CREDENTIAL_REJECTED_KEY) != null) {
                rejectionListener.accept("");
            }
            return change;
        }));
    }

    static void requireValid(String validationError) {
        if (validationError != null) {
            throw new IllegalArgumentException(validationError);
        }
    }

    private static boolean containsWhitespace(String value) {
        // isSpaceChar also catches no-break spaces, which isWhitespace excludes.
        return value.codePoints().anyMatch(cp -> Character.isWhitespace(cp)
                || Character.isSpaceChar(cp));
    }
}
