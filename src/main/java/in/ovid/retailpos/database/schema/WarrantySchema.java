/*
 * Creates the warranty tables and their indexes: one row per warranty, linked to a product and
 * optionally to a serial, customer, sale and sale item, and the claims raised against a warranty.
 * createTables runs warranty before warranty_claim, since the claim table's foreign key and
 * cascade name it, and creates each index after its table. With no IF NOT EXISTS, it throws
 * SQLException if any of these objects already exists, and earlier statements stay applied unless
 * the caller's transaction undoes them. The product, product_serial, customer, sales and
 * sales_item tables are not created by this method.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class WarrantySchema {

    private WarrantySchema() {
        // Utility class
    }

    public static void createTables(Connection connection) throws SQLException {

        try (Statement statement = connection.createStatement()) {

            // warranty_number is unique and compared case-sensitively. Only product_id is a
            // required link, and the other links may be NULL. The type and status CHECK lists are
            // case-sensitive, so 'active' is rejected. None of these foreign keys cascade, so with
            // enforcement on, deleting a product, customer or sale that a warranty still
            // references is refused. The dates are TEXT, so the end-versus-start CHECK compares
            // strings character by character. It matches calendar order only when both dates use
            // the same zero-padded, year-first form.
            statement.execute("""
                    CREATE TABLE warranty (

                        warranty_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        warranty_number TEXT NOT NULL,

                        product_id INTEGER NOT NULL,

                        product_serial_id INTEGER,

                        customer_id INTEGER,

                        sales_id INTEGER,

                        sales_item_id INTEGER,

                        warranty_type TEXT NOT NULL
                            DEFAULT 'SELLER',

                        warranty_start_date TEXT NOT NULL,

                        warranty_end_date TEXT NOT NULL,

                        status TEXT NOT NULL
                            DEFAULT 'ACTIVE',

                        terms TEXT,

                        notes TEXT,

                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        FOREIGN KEY (product_id)
                            REFERENCES product(product_id),

                        FOREIGN KEY (product_serial_id)
                            REFERENCES product_serial(
                                product_serial_id
                            ),

                        FOREIGN KEY (customer_id)
                            REFERENCES customer(customer_id),

                        FOREIGN KEY (sales_id)
                            REFERENCES sales(sales_id),

                        FOREIGN KEY (sales_item_id)
                            REFERENCES sales_item(sales_item_id),

                        UNIQUE (warranty_number),

                        CHECK (
                            warranty_type IN (
                                'SELLER',
                                'MANUFACTURER',
                                'EXTENDED',
                                'OTHER'
                            )
                        ),

                        CHECK (
                            status IN (
                                'ACTIVE',
                                'EXPIRED',
                                'VOID',
                                'CLAIMED'
                            )
                        ),

                        CHECK (
                            warranty_end_date >=
                            warranty_start_date
                        )
                    )
                    """);

            // This index and the next four cover the foreign key columns, so finding warranties by
            // product, serial, customer, sale or sale item, and the refusal check when a
            // referenced row is deleted, avoid full scans.
            statement.execute("""
                    CREATE INDEX ix_warranty_product
                    ON warranty(product_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_warranty_serial
                    ON warranty(product_serial_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_warranty_customer
                    ON warranty(customer_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_warranty_sales
                    ON warranty(sales_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_warranty_sales_item
                    ON warranty(sales_item_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_warranty_status
                    ON warranty(status)
                    """);

            // Indexes warranty_end_date so that range filters and sorting on the end date can use
            // the index. Because the values are TEXT, the index orders them as strings.
            statement.execute("""
                    CREATE INDEX ix_warranty_end_date
                    ON warranty(warranty_end_date)
                    """);

            // claim_number is unique and complaint is required. claim_date defaults to the insert
            // time, and status starts at 'OPEN' and is limited to six case-sensitive values.
            // received_date and completed_date are free TEXT with no order check. With foreign key
            // enforcement on, deleting a warranty deletes all of its claims.
            statement.execute("""
                    CREATE TABLE warranty_claim (

                        warranty_claim_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        claim_number TEXT NOT NULL,

                        warranty_id INTEGER NOT NULL,

                        claim_date TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        complaint TEXT NOT NULL,

                        diagnosis TEXT,

                        resolution TEXT,

                        status TEXT NOT NULL
                            DEFAULT 'OPEN',

                        received_date TEXT,

                        completed_date TEXT,

                        notes TEXT,

                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        FOREIGN KEY (warranty_id)
                            REFERENCES warranty(warranty_id)
                            ON DELETE CASCADE,

                        UNIQUE (claim_number),

                        CHECK (
                            status IN (
                                'OPEN',
                                'UNDER_INSPECTION',
                                'APPROVED',
                                'REJECTED',
                                'RESOLVED',
                                'CANCELLED'
                            )
                        )
                    )
                    """);

            statement.execute("""
                    CREATE INDEX ix_warranty_claim_warranty
                    ON warranty_claim(warranty_id)
                    """);

            // claim_date holds CURRENT_TIMESTAMP text by default, so this index orders claims by
            // string comparison of that text.
            statement.execute("""
                    CREATE INDEX ix_warranty_claim_date
                    ON warranty_claim(claim_date)
                    """);

            // Indexes claim status so that listing claims in one state, such as 'OPEN', can use
            // the index.
            statement.execute("""
                    CREATE INDEX ix_warranty_claim_status
                    ON warranty_claim(status)
                    """);
        }
    }
}
