package in.ovid.retailpos.util;

public final class Validations {

    private Validations() {
    }

    // Returns true when a field has a meaningful value.
    public static boolean isFilled(Object value) {
        if (value == null)
            return false;

        // Whitespace-only strings count as empty, so "  " fails the check; any other non-null
        // object, including zero or an empty collection, counts as filled.
        if (value instanceof String text)
            return !text.trim().isEmpty();

        return true;
    }

    // Builds the common message used when one required field is missing.
    public static String requiredMessage(String fieldName) {
        return fieldName + " is required.";
    }
}
