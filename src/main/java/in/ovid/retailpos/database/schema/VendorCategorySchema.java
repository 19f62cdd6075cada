/*
 * Creates the vendor_category lookup table with indexes on its active flag and its display order.
 * The single createTables call throws SQLException if the table or either index already exists.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class VendorCategorySchema {

    private VendorCategorySchema() {
        // Utility class
    }

    public static void createTables(Connection connection) throws SQLException {

        try (Statement statement = connection.createStatement()) {

            // code and name are each unique while ignoring case, so 'Local' and 'LOCAL' cannot
            // both be stored as names. On insert, active defaults to 1 and display_order to 0.
            statement.execute("""
                    CREATE TABLE vendor_category (

                        vendor_category_id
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
                    """
            );

            statement.execute("""
                    CREATE INDEX ix_vendor_category_active

                    ON vendor_category(active)
                    """
            );

            // Indexes display_order so that listing categories in that order can use the index
            // instead of sorting.
            statement.execute("""
                    CREATE INDEX ix_vendor_category_order

                    ON vendor_category(display_order)
                    """
            );
        }
    }
}
