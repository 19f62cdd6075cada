/*
 * Creates the SQLite return_reason lookup table and three single-column indexes through one
 * Statement; the plain CREATE statements fail if any of these objects already exists.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Dedicated schema/module for returns.
 */
public final class ReturnReasonSchema {

    private ReturnReasonSchema() {
    }

    public static void createReturnReasonTable(Connection connection)
            throws SQLException {

        try (Statement statement = connection.createStatement()) {

            // return_type has no default, so every insert must supply SALES, PURCHASE or BOTH in
            // upper case. Code and name are each unique regardless of case, so 'Damaged' and
            // 'DAMAGED' cannot both exist, and a reason used on both sides takes BOTH rather than
            // two rows.
            statement.execute("""
                CREATE TABLE return_reason (

                    return_reason_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    code TEXT NOT NULL
                        COLLATE NOCASE,

                    name TEXT NOT NULL
                        COLLATE NOCASE,

                    return_type TEXT NOT NULL,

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

                    UNIQUE(name),

                    CHECK (
                        return_type IN (
                            'SALES',
                            'PURCHASE',
                            'BOTH'
                        )
                    )
                )
                """);

            statement.execute("""
                CREATE INDEX ix_return_reason_type

                ON return_reason(return_type)
                """);

            statement.execute("""
                CREATE INDEX ix_return_reason_active

                ON return_reason(active)
                """);

            // display_order defaults to 0, so reasons inserted without an order tie, and this
            // index does not fix their relative order.
            statement.execute("""
                CREATE INDEX ix_return_reason_order

                ON return_reason(display_order)
                """);
        }
    }
}
