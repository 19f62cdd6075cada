/*
 * Creates product batches and the quantity of each batch at each location, then indexes for
 * lookups. A batch belongs to a product and may name a supplier. The CREATE statements have no IF
 * NOT EXISTS, so this runs once per database, and a repeat call fails at the first table.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class InventoryBatchSchema {

    private InventoryBatchSchema() {
    }

    public static void createTables(
            Connection connection
    ) throws SQLException {

        try (Statement statement = connection.createStatement()) {

            // Batch numbers are unique per product without regard to case. 'b1' and 'B1' clash
            // within one product but may repeat across products. Deleting a product cascades to
            // its batches. Both prices default to 0.
            statement.execute("""
    CREATE TABLE product_batch (

        product_batch_id
            INTEGER PRIMARY KEY AUTOINCREMENT,

        product_id INTEGER NOT NULL,

        batch_number TEXT NOT NULL COLLATE NOCASE,

        manufacturing_date TEXT,

        expiry_date TEXT,

        purchase_price
            NUMERIC NOT NULL DEFAULT 0,

        selling_price
            NUMERIC NOT NULL DEFAULT 0,

        supplier_id INTEGER,

        active INTEGER NOT NULL DEFAULT 1,

        notes TEXT,

        created_at TEXT NOT NULL
            DEFAULT CURRENT_TIMESTAMP,

        updated_at TEXT NOT NULL
            DEFAULT CURRENT_TIMESTAMP,

        FOREIGN KEY (product_id)

            REFERENCES product(
                product_id
            )

            ON DELETE CASCADE,

        FOREIGN KEY (supplier_id)

            REFERENCES supplier(
                supplier_id
            ),

        UNIQUE(
            product_id,
            batch_number
        )
    )
    """);

            // The unique pair allows at most one balance row per location and batch, so a second
            // insert for the same pair fails. Deleting the location or the batch removes the row.
            statement.execute("""
    CREATE TABLE stock_batch_balance (

        stock_batch_balance_id
            INTEGER PRIMARY KEY AUTOINCREMENT,

        stock_location_id INTEGER NOT NULL,

        product_batch_id INTEGER NOT NULL,

        quantity NUMERIC NOT NULL DEFAULT 0,

        updated_at TEXT NOT NULL
            DEFAULT CURRENT_TIMESTAMP,

        FOREIGN KEY (stock_location_id)

            REFERENCES stock_location(
                stock_location_id
            )

            ON DELETE CASCADE,

        FOREIGN KEY (product_batch_id)

            REFERENCES product_batch(
                product_batch_id
            )

            ON DELETE CASCADE,

        UNIQUE(
            stock_location_id,
            product_batch_id
        )
    )
    """);

            // The indexes come after both tables because each index needs its table to exist.
            statement.execute("""
    CREATE INDEX ix_product_batch_product

    ON product_batch(product_id)
    """);

            statement.execute("""
    CREATE INDEX ix_product_batch_supplier

    ON product_batch(supplier_id)
    """);

            statement.execute("""
    CREATE INDEX ix_product_batch_expiry

    ON product_batch(expiry_date)
    """);

            statement.execute("""
    CREATE INDEX ix_product_batch_active

    ON product_batch(active)
    """);

            statement.execute("""
    CREATE INDEX ix_stock_batch_balance_location

    ON stock_batch_balance(
        stock_location_id
    )
    """);

            statement.execute("""
    CREATE INDEX ix_stock_batch_balance_batch

    ON stock_batch_balance(
        product_batch_id
    )
    """);

        }
    }
}
