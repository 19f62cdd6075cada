/*
 * Creates the SQLite delivery_method lookup table with indexes on active and display_order, all
 * through one Statement that the try block closes. It lacks IF NOT EXISTS, so it throws
 * SQLException if the table already exists.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class DeliveryMethodSchema {

    private DeliveryMethodSchema() {
    }

    public static void createDeliveryMethodTable(
            Connection connection

    )

            throws SQLException {

        try (

                Statement statement =
                        connection.createStatement()

        ) {

            // The unique code and name use NOCASE, so 'POST' and 'post' count as the same value.
            // Omitted active and display_order become 1 and 0.
            statement.execute("""
CREATE TABLE delivery_method (

    delivery_method_id
        INTEGER PRIMARY KEY AUTOINCREMENT,

    code TEXT NOT NULL
        COLLATE NOCASE,

    name TEXT NOT NULL
        COLLATE NOCASE,

    description TEXT,

    active INTEGER NOT NULL
        DEFAULT 1,

    display_order INTEGER NOT NULL
        DEFAULT 0,

    created_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    updated_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    UNIQUE(code),

    UNIQUE(name)
)
""");

            statement.execute("""
CREATE INDEX ix_delivery_method_active

ON delivery_method(active)
""");

            statement.execute("""
CREATE INDEX ix_delivery_method_order

ON delivery_method(display_order)
""");

        }

    }

}
