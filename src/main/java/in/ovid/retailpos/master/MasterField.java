package in.ovid.retailpos.master;

import java.util.List;

/**
 * One field of a master screen: its key in the record, grid label, table column, kind, whether it
 * is required or editable, the allowed choices and the column width.
 */
public record MasterField(String key, String label, String column, FieldType type, boolean required,
                          boolean editable, List<String> choices, double width) {

    public enum FieldType { TEXT, CHOICE, INTEGER, DECIMAL, BOOLEAN }

    public static MasterField text(String key, String label, boolean required, int width) {
        // The table column has the same name as the key.
        return mappedText(key, label, key, required, width);
    }

    public static MasterField mappedText(String key, String label, String column, boolean required, int width) {
        return new MasterField(key, label, column, FieldType.TEXT, required, true, List.of(), width);
    }

    /** A generated code (party masters): shown but never typed in. */
    public static MasterField readOnlyMappedText(String key, String label, String column, int width) {
        // Not required, since the user never types it.
        return new MasterField(key, label, column, FieldType.TEXT, false, false, List.of(), width);
    }

    /** Choice columns are NOT NULL, so a choice is always required. */
    public static MasterField choice(String key, String label, List<String> choices, int width) {
        // The choices are copied into an unmodifiable list, so later changes to the caller's list
        // do not reach the field.
        return new MasterField(key, label, key, FieldType.CHOICE, true, true, List.copyOf(choices), width);
    }

    /** Shown only; the table sets the value (e.g. a restaurant table's status), so new rows leave it empty. */
    public static MasterField readOnlyChoice(String key, String label, List<String> choices, int width) {
        // Neither required nor editable, since the user never sets it.
        return new MasterField(key, label, key, FieldType.CHOICE, false, false, List.copyOf(choices), width);
    }

    public static MasterField integer(String key, String label, boolean required, int width) {
        return new MasterField(key, label, key, FieldType.INTEGER, required, true, List.of(), width);
    }

    public static MasterField decimal(String key, String label, boolean required, int width) {
        return new MasterField(key, label, key, FieldType.DECIMAL, required, true, List.of(), width);
    }

    public static MasterField bool(String key, String label, int width) {
        // Never required: an unticked box is itself a value.
        return new MasterField(key, label, key, FieldType.BOOLEAN, false, true, List.of(), width);
    }
}
