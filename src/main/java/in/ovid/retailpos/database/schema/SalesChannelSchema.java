package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class SalesChannelSchema {

    private SalesChannelSchema() {
    }

    public static void createSalesChannelTable(Connection connection)
            throws SQLException {

        // This creates the channel table and its indexes in that order. The table must exist
        // before sales_order rows can satisfy their sales_channel_id reference.
        try (Statement statement = connection.createStatement()) {

            // Code and name are unique ignoring ASCII case, so "POS" and "pos" cannot both exist.
            statement.execute("""
                CREATE TABLE sales_channel (
                    sales_channel_id INTEGER PRIMARY KEY AUTOINCREMENT,
                    code TEXT NOT NULL COLLATE NOCASE,
                    name TEXT NOT NULL COLLATE NOCASE,
                    description TEXT,
                    active INTEGER NOT NULL DEFAULT 1,
                    display_order INTEGER NOT NULL DEFAULT 0,
                    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    UNIQUE(code),
                    UNIQUE(name)
                )
                """);

            statement.execute("""
                CREATE INDEX ix_sales_channel_active
                ON sales_channel(active)
                """);

            statement.execute("""
                CREATE INDEX ix_sales_channel_display_order
                ON sales_channel(display_order)
                """);
        }
    }
}
