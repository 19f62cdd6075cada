package in.ovid.retailpos.util;

import java.util.regex.Pattern;

public final class InputSafety {

    private static final Pattern unsafeCharsPattern =
            Pattern.compile("[;&@%^*]");

    private InputSafety() {
    }


    // Returns true when a field does not contain blocked characters.
    public static boolean isSafe(String text) {
        // Null and empty input pass, so a missing optional field is never rejected here.
        if (text == null || text.isEmpty())
            return true;

        return !unsafeCharsPattern.matcher(text).find();
    }

    // Extracts the unique invalid characters for validation feedback.
    public static String extractUnsafeChars(String text) {
        if (text == null || text.isEmpty())
            return "";

        StringBuilder invalidChars = new StringBuilder();

        for (char c : text.toCharArray()) {
            // Each character is listed once, in order of first appearance, so "a;;b&;" gives ";&".
            if (";&@%^*#!".indexOf(c) >= 0 && invalidChars.indexOf(String.valueOf(c)) < 0) {
                invalidChars.append(c);
            }
        }

        return invalidChars.toString();
    }


    // Builds the shared user message for unsafe characters.
    public static String unsafeCharsMessage(String text) {
        String invalidChars = extractUnsafeChars(text);

        // An empty result means nothing was found, and callers get an empty message.
        if (invalidChars.isEmpty())
            return "";

        return "Invalid character(s): " + invalidChars + "\nPlease remove them before saving.";
    }
}
