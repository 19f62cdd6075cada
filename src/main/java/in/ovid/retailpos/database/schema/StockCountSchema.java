/*
 * Creates the stock count tables: a header per count tied to a stock location and the creating
 * user, and one line per product holding system, counted and difference quantities. Items belong
 * to their count through a cascading foreign key, and indexes cover the header's location, date,
 * status and user columns and the item's count and product columns. The CREATE statements have no
 * IF NOT EXISTS, so a second call on the same database fails at the first table.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class StockCountSchema {
    private StockCountSchema() {}

    public static void createStockCountSchema(
            final Connection connection
    )
            throws SQLException {
        // try-with-resources closes the statement even when a CREATE fails; this method does not
        // undo statements that already ran.
        try (Statement statement = connection.createStatement()) {
            // count_number is unique without regard to case, so 'SC-1' and 'sc-1' clash. status is
            // limited to four values and defaults to DRAFT, but nothing here restricts the order
            // of moves between them. count_date, created_at and updated_at default to the insert
            // time, and no trigger here refreshes updated_at on later changes.
            // completed_by_user_id and completed_at stay null until a caller sets them.
            statement.execute(
                    """
                    CREATE TABLE stock_count (
                    
                        stock_count_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,
                    
                        count_number TEXT NOT NULL
                            COLLATE NOCASE,
                    
                        stock_location_id INTEGER NOT NULL,
                    
                        count_date TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,
                    
                        status TEXT NOT NULL
                            DEFAULT 'DRAFT',
                    
                        notes TEXT,
                    
                        created_by_user_id INTEGER NOT NULL,
                    
                        completed_by_user_id INTEGER,
                    
                        completed_at TEXT,
                    
                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,
                    
                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,
                    
                        FOREIGN KEY (stock_location_id)
                            REFERENCES stock_location(
                                stock_location_id
                            ),
                    
                        FOREIGN KEY (created_by_user_id)
                            REFERENCES app_user(
                                user_id
                            ),
                    
                        FOREIGN KEY (completed_by_user_id)
                            REFERENCES app_user(
                                user_id
                            ),
                    
                        UNIQUE(count_number),
                    
                        CHECK (
                            status IN (
                                'DRAFT',
                                'IN_PROGRESS',
                                'COMPLETED',
                                'CANCELLED'
                            )
                        )
                    )
                    """
            );

            // Supports listing the counts taken at one location.
            statement.execute(
                    """
                    CREATE INDEX ix_stock_count_location
                    
                    ON stock_count(stock_location_id)
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_stock_count_date
                    
                    ON stock_count(count_date)
                    """
            );

            // Supports filtering counts by status, such as listing the IN_PROGRESS ones.
            statement.execute(
                    """
                    CREATE INDEX ix_stock_count_status
                    
                    ON stock_count(status)
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_stock_count_created_by
                    
                    ON stock_count(created_by_user_id)
                    """
            );

            // completed_by_user_id is null until completion, so many rows share the null key here.
            statement.execute(
                    """
                    CREATE INDEX ix_stock_count_completed_by
                    
                    ON stock_count(completed_by_user_id)
                    """
            );

            // UNIQUE(stock_count_id, product_id) allows each product once per count. ON DELETE
            // CASCADE removes a count's items together with the count when foreign keys are
            // enforced. system_quantity and counted_quantity cannot be negative, while
            // difference_quantity has no check and may be; it is stored exactly as written, since
            // no trigger or generated column derives it. All three default to 0.
            statement.execute(
                    """
                    CREATE TABLE stock_count_item (
                    
                        stock_count_item_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,
                    
                        stock_count_id INTEGER NOT NULL,
                    
                        product_id INTEGER NOT NULL,
                    
                        system_quantity NUMERIC NOT NULL
                            DEFAULT 0,
                    
                        counted_quantity NUMERIC NOT NULL
                            DEFAULT 0,
                    
                        difference_quantity NUMERIC NOT NULL
                            DEFAULT 0,
                    
                        notes TEXT,
                    
                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,
                    
                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,
                    
                        FOREIGN KEY (stock_count_id)
                            REFERENCES stock_count(
                                stock_count_id
                            )
                            ON DELETE CASCADE,
                    
                        FOREIGN KEY (product_id)
                            REFERENCES product(
                                product_id
                            ),
                    
                        UNIQUE(
                            stock_count_id,
                            product_id
                        ),
                    
                        CHECK (
                            system_quantity >= 0
                        ),
                    
                        CHECK (
                            counted_quantity >= 0
                        )
                    )
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_stock_count_item_count
                    
                    ON stock_count_item(stock_count_id)
                    """
            );

            // Finds every count line for a product without scanning all counts.
            statement.execute(
                    """
                    CREATE INDEX ix_stock_count_item_product
                    
                    ON stock_count_item(product_id)
                    """
            );
        }
    }
}
