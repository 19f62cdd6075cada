/*
 * Creates the table that binds a function key from F1 to F12 to a screen id, one row at most per
 * key. IF NOT EXISTS makes repeated calls harmless.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class FunctionKeySchema {

    private FunctionKeySchema() {}

    public static void createFunctionKeyTables(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {

            // screen_id is nullable, so a key can hold a row with no screen bound to it.
            stmt.execute("CREATE TABLE IF NOT EXISTS function_key_binding (\n"
                    + "    function_key TEXT PRIMARY KEY CHECK(function_key IN (\n"
                    + "        'F1','F2','F3','F4','F5','F6','F7','F8','F9','F10','F11','F12')),\n"
                    + "    screen_id TEXT,\n"
                    + "    is_active INTEGER NOT NULL DEFAULT 1 CHECK(is_active IN (0,1)),\n"
                    + "    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP\n"
                    + ")\n");
        }
    }
}
