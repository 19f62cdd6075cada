/*
 * Creates the SQLite customer_group lookup table and its indexes on active and display_order
 * through one Statement that the try block closes. No statement uses IF NOT EXISTS, so running it
 * against a database that already has the table throws SQLException.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class CustomerGroupSchema {

    private CustomerGroupSchema() {
    }

    public static void createCustomerGroupTable(
            Connection connection

    )

            throws SQLException {

        try (

                Statement statement =
                        connection.createStatement()

        ) {

            // code and name are each unique under NOCASE collation, so 'VIP' and 'vip' collide.
            // Inserts that omit active or display_order get 1 and 0.
            statement.execute("""
CREATE TABLE customer_group (

    customer_group_id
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
CREATE INDEX ix_customer_group_active

ON customer_group(active)
""");

            statement.execute("""
CREATE INDEX ix_customer_group_order

ON customer_group(display_order)
""");

        }

    }

}
