/*
 * Creates the purchase header and its purchase_item lines in SQLite, each followed by the indexes
 * that serve its filters. The header must exist before purchase_item because each line's foreign
 * key, with ON DELETE CASCADE, refers to it. Plain CREATE TABLE means a second call on the same
 * database fails with SQLException.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class PurchaseSchema {

    private PurchaseSchema() {
    }

    /**
     * Uses the caller's connection and leaves it open; only the Statement is closed, by
     * try-with-resources, also when an SQLException is thrown midway.
     */
    public static void createPurchaseTables(
            Connection connection)
            throws SQLException {

        try (Statement statement =
                     connection.createStatement()) {

            // A purchase starts as DRAFT unless a status is given, and the CHECK limits status to
            // DRAFT, RECEIVED or CANCELLED, compared case-sensitively. purchase_number must be
            // unique; supplier, invoice fields and creator are optional. request_key and
            // request_fingerprint are nullable text with no uniqueness or index in this method.
            // Amounts default to 0 and are stored as given; nothing here derives total_amount from
            // the other columns.
            statement.execute("""
                              CREATE TABLE purchase (

                                  purchase_id
                                      INTEGER PRIMARY KEY AUTOINCREMENT,

                                  purchase_number TEXT NOT NULL,
                                  request_key TEXT,
                                  request_fingerprint TEXT,

                                  supplier_id INTEGER,

                                  purchase_date TEXT NOT NULL
                                      DEFAULT CURRENT_TIMESTAMP,

                                  supplier_invoice_number TEXT,

                                  supplier_invoice_date TEXT,

                                  status TEXT NOT NULL
                                      DEFAULT 'DRAFT',

                                  subtotal NUMERIC NOT NULL DEFAULT 0,

                                  discount_amount NUMERIC NOT NULL DEFAULT 0,

                                  taxable_amount NUMERIC NOT NULL DEFAULT 0,

                                  tax_amount NUMERIC NOT NULL DEFAULT 0,

                                  other_charges NUMERIC NOT NULL DEFAULT 0,

                                  round_off NUMERIC NOT NULL DEFAULT 0,

                                  total_amount NUMERIC NOT NULL DEFAULT 0,

                                  notes TEXT,

                                  created_by_user_id INTEGER,

                                  created_at TEXT NOT NULL
                                      DEFAULT CURRENT_TIMESTAMP,

                                  updated_at TEXT NOT NULL
                                      DEFAULT CURRENT_TIMESTAMP,

                                  FOREIGN KEY (supplier_id)

                    REFERENCES supplier(
                        supplier_id
                    ),

                FOREIGN KEY (created_by_user_id)

                    REFERENCES app_user(
                        user_id
                    ),

                                  UNIQUE(purchase_number),

                                  CHECK (
                                      status IN (
                                          'DRAFT',
                                          'RECEIVED',
                                          'CANCELLED'
                                      )
                                  )
                              )
                    """);

            // One index per common filter: supplier, date, status, supplier invoice number and
            // creator.
            statement.execute("""
                    CREATE INDEX ix_purchase_supplier

                    ON purchase(supplier_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_purchase_date

                    ON purchase(purchase_date)
                    """);

            statement.execute("""
                    CREATE INDEX ix_purchase_status

                    ON purchase(status)
                    """);

            // Not unique, so several purchases may carry the same supplier invoice number.
            statement.execute("""
                    CREATE INDEX ix_purchase_supplier_invoice

                    ON purchase(supplier_invoice_number)
                    """);

            statement.execute("""
                    CREATE INDEX ix_purchase_created_by
                    ON purchase(created_by_user_id)
                    """);

            // Each line keeps its own copy of product_name, sku and barcode beside product_id.
            // quantity defaults to 0 and has no CHECK on its sign, so, unlike
            // purchase_return_item, a zero quantity is stored as given. tax_rate and tax_amount
            // are kept per line alongside an optional tax_id. ON DELETE CASCADE removes a
            // purchase's lines with it when SQLite foreign key enforcement is on.
            statement.execute("""
                    CREATE TABLE purchase_item (

                        purchase_item_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        purchase_id INTEGER NOT NULL,

                        product_id INTEGER NOT NULL,

                        product_name TEXT NOT NULL,

                        sku TEXT,

                        barcode TEXT,

                        unit_id INTEGER,

                        quantity NUMERIC NOT NULL DEFAULT 0,

                        unit_price NUMERIC NOT NULL DEFAULT 0,

                        discount_amount NUMERIC NOT NULL DEFAULT 0,

                        taxable_amount NUMERIC NOT NULL DEFAULT 0,

                        tax_id INTEGER,

                        tax_rate NUMERIC NOT NULL DEFAULT 0,

                        tax_amount NUMERIC NOT NULL DEFAULT 0,

                        line_total NUMERIC NOT NULL DEFAULT 0,

                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        FOREIGN KEY (purchase_id)

                            REFERENCES purchase(
                                purchase_id
                            )

                            ON DELETE CASCADE,

                        FOREIGN KEY (product_id)

                            REFERENCES product(
                                product_id
                            ),

                        FOREIGN KEY (unit_id)

                            REFERENCES unit(
                                unit_id
                            ),

                        FOREIGN KEY (tax_id)

                            REFERENCES tax(
                                tax_id
                            )
                    )
                    """);

            // Serves loading one purchase's lines and the cascade delete from purchase.
            statement.execute("""
                    CREATE INDEX ix_purchase_item_purchase

                    ON purchase_item(purchase_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_purchase_item_product

                    ON purchase_item(product_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_purchase_item_unit

                    ON purchase_item(unit_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_purchase_item_tax

                    ON purchase_item(tax_id)
                    """);
        }
    }
}
