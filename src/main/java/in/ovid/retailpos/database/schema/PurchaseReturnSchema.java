/*
 * Creates the tables that record returns made against an earlier purchase: a purchase_return
 * header with its money totals and status, and purchase_return_item lines, each tied to the
 * header, to the purchase_item line it refers to and to a product. The header is created and
 * indexed first because the lines' foreign key and cascade point at it. Plain CREATE TABLE means a
 * second call on the same database fails with SQLException at the first statement.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class PurchaseReturnSchema {

    private PurchaseReturnSchema() {
    }

    /**
     * Uses the caller's connection and leaves it open; try-with-resources closes only the
     * Statement, also when an SQLException is thrown midway.
     */
    public static void createPurchaseReturnTables(
            Connection connection)
            throws SQLException {

        try (Statement statement =
                     connection.createStatement()) {

            // Every return must name a purchase, while supplier_id, return_reason_id and
            // created_by_user_id may be NULL. status defaults to COMPLETED, so a row inserted
            // without a status counts as completed; the CHECK allows only DRAFT, COMPLETED and
            // CANCELLED and compares case-sensitively, so "completed" is refused. return_number is
            // unique and, without NOCASE, case-sensitive. The free-text reason and the
            // return_reason_id link are separate columns and either may be empty. Amount columns
            // default to 0.
            statement.execute("""
                              CREATE TABLE purchase_return (

                                  purchase_return_id
                                      INTEGER PRIMARY KEY AUTOINCREMENT,

                                  return_number TEXT NOT NULL,

                                  purchase_id INTEGER NOT NULL,

                                  supplier_id INTEGER,

                                  return_date TEXT NOT NULL
                                      DEFAULT CURRENT_TIMESTAMP,

                                  status TEXT NOT NULL
                                      DEFAULT 'COMPLETED',

                                  subtotal NUMERIC NOT NULL DEFAULT 0,

                                  discount_amount NUMERIC NOT NULL DEFAULT 0,

                                  taxable_amount NUMERIC NOT NULL DEFAULT 0,

                                  tax_amount NUMERIC NOT NULL DEFAULT 0,

                                  other_charges NUMERIC NOT NULL DEFAULT 0,

                                  round_off NUMERIC NOT NULL DEFAULT 0,

                                  total_amount NUMERIC NOT NULL DEFAULT 0,

                                  reason TEXT,

                                  return_reason_id INTEGER,

                                  notes TEXT,

                                  created_by_user_id INTEGER,

                                  created_at TEXT NOT NULL
                                      DEFAULT CURRENT_TIMESTAMP,

                                  updated_at TEXT NOT NULL
                                      DEFAULT CURRENT_TIMESTAMP,

                                  FOREIGN KEY (purchase_id)
                    REFERENCES purchase(purchase_id),

                FOREIGN KEY (supplier_id)
                    REFERENCES supplier(supplier_id),

                FOREIGN KEY (created_by_user_id)
                    REFERENCES app_user(user_id),

                   FOREIGN KEY (return_reason_id)
                    REFERENCES return_reason(
                        return_reason_id
                    ),

                                  UNIQUE(return_number),

                                  CHECK (
                                      status IN (
                                          'DRAFT',
                                          'COMPLETED',
                                          'CANCELLED'
                                      )
                                  )
                              )
                    """);

            // Each of these single-column indexes serves filtering returns by one field;
            // return_date values written by the CURRENT_TIMESTAMP default share one fixed text
            // layout, so they sort in time order.
            statement.execute("""
                    CREATE INDEX ix_purchase_return_purchase
                    ON purchase_return(purchase_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_purchase_return_supplier
                    ON purchase_return(supplier_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_purchase_return_date
                    ON purchase_return(return_date)
                    """);

            statement.execute("""
                    CREATE INDEX ix_purchase_return_status
                    ON purchase_return(status)
                    """);

            statement.execute("""
                    CREATE INDEX ix_purchase_return_created_by
                    ON purchase_return(created_by_user_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_purchase_return_reason
                    ON purchase_return(return_reason_id)
                    """);

            // Each line keeps its own copy of product_name, sku and barcode next to product_id, so
            // the line's text is stored apart from the product row. quantity must be above zero,
            // so a line for 0 or -2 units is refused. ON DELETE CASCADE removes a return's lines
            // with its header when SQLite foreign key enforcement is on for the connection.
            // purchase_item_id is required, so every line points back to one purchase line.
            statement.execute("""
                    CREATE TABLE purchase_return_item (

                        purchase_return_item_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        purchase_return_id INTEGER NOT NULL,

                        purchase_item_id INTEGER NOT NULL,

                        product_id INTEGER NOT NULL,

                        product_name TEXT NOT NULL,

                        sku TEXT,

                        barcode TEXT,

                        unit_id INTEGER,

                        quantity NUMERIC NOT NULL,

                        unit_price NUMERIC NOT NULL DEFAULT 0,

                        discount_amount NUMERIC NOT NULL DEFAULT 0,

                        taxable_amount NUMERIC NOT NULL DEFAULT 0,

                        tax_id INTEGER,

                        tax_rate NUMERIC NOT NULL DEFAULT 0,

                        tax_amount NUMERIC NOT NULL DEFAULT 0,

                        line_total NUMERIC NOT NULL DEFAULT 0,

                        reason TEXT,

                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        FOREIGN KEY (purchase_return_id)
                            REFERENCES purchase_return(
                                purchase_return_id
                            )
                            ON DELETE CASCADE,

                        FOREIGN KEY (purchase_item_id)
                            REFERENCES purchase_item(
                                purchase_item_id
                            ),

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
                            ),

                        CHECK (quantity > 0)
                    )
                    """);

            // Serves loading one return's lines and the cascade delete from purchase_return.
            statement.execute("""
                    CREATE INDEX ix_purchase_return_item_return
                    ON purchase_return_item(
                        purchase_return_id
                    )
                    """);

            // Lets all return lines recorded against one purchase line be found without a table
            // scan.
            statement.execute("""
                    CREATE INDEX ix_purchase_return_item_purchase_item
                    ON purchase_return_item(
                        purchase_item_id
                    )
                    """);

            statement.execute("""
                    CREATE INDEX ix_purchase_return_item_product
                    ON purchase_return_item(
                        product_id
                    )
                    """);
        }
    }
}
