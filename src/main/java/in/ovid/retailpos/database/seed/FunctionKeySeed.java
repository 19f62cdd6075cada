/*
 * Holds the fixed mapping from function keys F1 to F12 to screen IDs and writes it to
 * function_key_binding. The map is built once at class load, is exposed read-only, and is replayed
 * in key order by the seeding method.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines seeded F1-F12 screen bindings.
 */
public final class FunctionKeySeed {
    /**
     * LinkedHashMap keeps insertion order, so entries run F1 through F12. F7 to F12 are present
     * with a null screen, and the unmodifiable wrapper rejects any change.
     */
    private static final Map<String, String> functionKeyScreens; static {
        LinkedHashMap<String, String> bindings = new LinkedHashMap<>();
        bindings.put("F1", "billing");
        bindings.put("F2", "products");
        bindings.put("F3", "customers");
        bindings.put("F4", "new-purchase");
        bindings.put("F5", "payments-collections");
        bindings.put("F6", "expenses");
        for (int i = 7; i <= 12; i++) {
            bindings.put("F" + i, null);
        }
        functionKeyScreens = Collections.unmodifiableMap(bindings);
    }

    private FunctionKeySeed() {
    }

    /**
     * Exposes immutable screen-ID bindings; null screen values
     * remain unbound.
     */
    public static Map<String, String> getFunctionKeyScreens() {
        return functionKeyScreens;
    }

    /**
     * Inserts every binding, including the unbound ones; existing bindings
     * are left as they are.
     */
    public static void seedFunctionKeyBindings(Connection connection) throws SQLException {
        try (PreparedStatement statement
            = connection.prepareStatement(
                "INSERT OR IGNORE INTO function_key_binding(function_key,screen_id) VALUES(?,?)")) {
            for (Map.Entry<String, String> entry
                : functionKeyScreens.entrySet()) {
                statement.setString(1, entry.getKey());
                statement.setString(2, entry.getValue());
                // All twelve rows go in one batch. INSERT OR IGNORE keeps any stored row that a
                // key clashes with, so re-seeding leaves existing bindings as they are.
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }
}
