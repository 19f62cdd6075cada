/*
 * Adds batch and expiry tracking to SQLite: a single-row expiry policy, batch movements per stock
 * transaction item, expiry assignments, disposals, and the triggers that guard them. Triggers are
 * also declared on product and stock_batch_balance, so those tables must already exist. The tables
 * created here are made before the triggers that name them.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class ExpiryStockSchema {

    private ExpiryStockSchema() {
    }

    public static void createExpiryStockTables(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {

            // CHECK(settings_id=1) limits the table to one row. The insert that follows seeds it
            // with BLOCK and 7 warning days, and warning_days must stay within 0 to 3650.
            s.execute("""
                    CREATE TABLE inventory_expiry_policy (
                        settings_id INTEGER PRIMARY KEY CHECK(settings_id=1),
                        expired_stock_policy TEXT NOT NULL DEFAULT 'BLOCK' CHECK(expired_stock_policy IN ('BLOCK','WARN')),
                        warning_days INTEGER NOT NULL DEFAULT 7 CHECK(warning_days BETWEEN 0 AND 3650)
                    )
                    """);
            s.execute("INSERT INTO inventory_expiry_policy(settings_id) VALUES(1)");

            // The composite key allows one row per transaction item and batch, so an item drawn
            // from two batches has two rows. quantity must be positive, and RESTRICT blocks
            // deleting an item or batch that has movements.
            s.execute("""
                    CREATE TABLE stock_batch_movement (
                        stock_transaction_item_id INTEGER NOT NULL REFERENCES stock_transaction_item(stock_transaction_item_id) ON DELETE RESTRICT,
                        product_batch_id INTEGER NOT NULL REFERENCES product_batch(product_batch_id) ON DELETE RESTRICT,
                        quantity NUMERIC NOT NULL CHECK(quantity>0),
                        PRIMARY KEY(stock_transaction_item_id,product_batch_id)
                    )
                    """);
            s.execute("CREATE INDEX ix_batch_movement_batch ON stock_batch_movement(product_batch_id)");

            s.execute("""
                    CREATE TABLE expiry_stock_assignment (
                        assignment_id INTEGER PRIMARY KEY AUTOINCREMENT,
                        product_batch_id INTEGER NOT NULL REFERENCES product_batch(product_batch_id) ON DELETE RESTRICT,
                        stock_location_id INTEGER NOT NULL REFERENCES stock_location(stock_location_id) ON DELETE RESTRICT,
                        quantity NUMERIC NOT NULL CHECK(quantity>0),
                        assigned_by_user_id INTEGER NOT NULL REFERENCES app_user(user_id) ON DELETE RESTRICT,
                        created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
                    )
                    """);

            // UNIQUE on stock_transaction_id allows at most one disposal per transaction. The
            // reason must keep at least one character after trimming.
            s.execute("""
                    CREATE TABLE stock_disposal (
                        stock_disposal_id INTEGER PRIMARY KEY AUTOINCREMENT,
                        stock_transaction_id INTEGER NOT NULL UNIQUE REFERENCES stock_transaction(stock_transaction_id) ON DELETE RESTRICT,
                        disposed_by_user_id INTEGER NOT NULL REFERENCES app_user(user_id) ON DELETE RESTRICT,
                        reason TEXT NOT NULL CHECK(length(trim(reason))>0),
                        created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
                    )
                    """);

            // This trigger fires only when unit_id actually changes; if either value is NULL, the
            // comparison is NULL and the update passes. It aborts when any batch of the product
            // has a non-zero balance, any batch movement, or any expiry assignment.
            s.execute("""
                    CREATE TRIGGER trg_product_protect_batch_unit BEFORE UPDATE OF unit_id ON product
                    WHEN NEW.unit_id<>OLD.unit_id AND (
                        EXISTS(SELECT 1 FROM stock_batch_balance s JOIN product_batch b USING(product_batch_id)
                            WHERE b.product_id=OLD.product_id AND s.quantity<>0)
                        OR EXISTS(SELECT 1 FROM stock_batch_movement m JOIN product_batch b USING(product_batch_id)
                            WHERE b.product_id=OLD.product_id)
                        OR EXISTS(SELECT 1 FROM expiry_stock_assignment a JOIN product_batch b USING(product_batch_id)
                            WHERE b.product_id=OLD.product_id)
                    ) BEGIN SELECT RAISE(ABORT,'Cannot change the stock unit of an item with stock or stock history. Create a new item for the new unit.'); END
                    """);

            // Negative batch quantities are rejected on both insert and quantity update, so a
            // balance may reach 0 but never -1.
            s.execute("""
                    CREATE TRIGGER trg_batch_balance_no_negative_insert BEFORE INSERT ON stock_batch_balance
                    WHEN NEW.quantity<0 BEGIN SELECT RAISE(ABORT,'Batch stock cannot be negative'); END
                    """);
            s.execute("""
                    CREATE TRIGGER trg_batch_balance_no_negative_update BEFORE UPDATE OF quantity ON stock_batch_balance
                    WHEN NEW.quantity<0 BEGIN SELECT RAISE(ABORT,'Batch stock cannot be negative'); END
                    """);

            // Each operation gets one guard trigger that aborts changes to movements whose
            // transaction is COMPLETED. Movements must therefore be written while the transaction
            // is still open.
            for (String op : new String[] { "INSERT", "UPDATE", "DELETE" }) {
                // DELETE triggers only have OLD, so they test OLD; INSERT and UPDATE test NEW. For
                // example, op DELETE builds trg_batch_movement_guard_delete, which tests
                // OLD.stock_transaction_item_id.
                String t = op.equals("DELETE") ? "OLD" : "NEW";
                // For UPDATE the OLD row is also tested, so a row can be moved neither into nor
                // out of a completed transaction. A missing item yields NULL, which does not
                // abort.
                s.execute("CREATE TRIGGER trg_batch_movement_guard_" + op.toLowerCase() + " BEFORE " + op
                        + " ON stock_batch_movement WHEN (SELECT t.status FROM stock_transaction_item i JOIN stock_transaction t USING(stock_transaction_id) WHERE i.stock_transaction_item_id=" + t + ".stock_transaction_item_id)='COMPLETED' "
                        + (op.equals("UPDATE")
                                ? "OR (SELECT t.status FROM stock_transaction_item i JOIN stock_transaction t USING(stock_transaction_id) WHERE i.stock_transaction_item_id=OLD.stock_transaction_item_id)='COMPLETED' "
                                : "")
                        + "BEGIN SELECT RAISE(ABORT,'Completed batch history is immutable'); END");
            }

            // A disposal is accepted only for a COMPLETED ADJUSTMENT_OUT transaction with
            // reference_type DISPOSAL that has at least one OUT item with batch movements. The
            // disposal row therefore comes after that transaction is completed.
            s.execute("""
                    CREATE TRIGGER trg_disposal_validate BEFORE INSERT ON stock_disposal
                    WHEN NOT EXISTS(SELECT 1 FROM stock_transaction t WHERE t.stock_transaction_id=NEW.stock_transaction_id
                        AND t.status='COMPLETED' AND t.transaction_type='ADJUSTMENT_OUT' AND t.reference_type='DISPOSAL'
                        AND EXISTS(SELECT 1 FROM stock_transaction_item i JOIN stock_batch_movement m USING(stock_transaction_item_id)
                            WHERE i.stock_transaction_id=t.stock_transaction_id AND i.movement_type='OUT'))
                    BEGIN SELECT RAISE(ABORT,'Disposal must reference completed batch stock removal'); END
                    """);
            // UPDATE and DELETE on assignments and disposals always abort, which leaves both
            // tables insert-only.
            for (String op : new String[] { "UPDATE", "DELETE" }) {
                s.execute("CREATE TRIGGER trg_expiry_assignment_no_" + op.toLowerCase() + " BEFORE " + op
                        + " ON expiry_stock_assignment BEGIN SELECT RAISE(ABORT,'Existing-stock expiry assignments are immutable'); END");
                s.execute("CREATE TRIGGER trg_disposal_no_" + op.toLowerCase() + " BEFORE " + op
                        + " ON stock_disposal BEGIN SELECT RAISE(ABORT,'Disposal history is immutable'); END");
            }
        }
    }
}
