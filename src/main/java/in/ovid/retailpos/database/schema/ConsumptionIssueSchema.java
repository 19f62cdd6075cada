/*
 * Creates the internal consumption record, which links to exactly one stock transaction that
 * carries the quantities. An insert trigger lets a row in only when the business is active and has
 * an enabled, active CONSUMPTION module. The linked transaction must be a completed, non-reversal
 * CONSUMPTION with at least one line, and every line must move OUT from the header's location. Two
 * more triggers reject every update and delete, so rows are write-once.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Internal consumption issue records and guards. Quantities live on the
 * linked stock transaction.
 */
public final class ConsumptionIssueSchema {
    private ConsumptionIssueSchema() {
    }

    /**
     * Plain CREATE statements are used, so calling this twice throws SQLException on the existing
     * table.
     */
    public static void createConsumptionIssueTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // The UNIQUE stock_transaction_id allows at most one issue per transaction, and
            // RESTRICT keeps referenced business, transaction and user rows from being deleted.
            statement.execute("""
                    CREATE TABLE consumption_issue (
                        consumption_issue_id INTEGER PRIMARY KEY AUTOINCREMENT,
                        business_id INTEGER NOT NULL,
                        stock_transaction_id INTEGER NOT NULL UNIQUE,
                        issued_by_user_id INTEGER NOT NULL,
                        issued_to TEXT,
                        purpose TEXT,
                        created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                        FOREIGN KEY (business_id) REFERENCES business(business_id) ON DELETE RESTRICT,
                        FOREIGN KEY (stock_transaction_id)
                            REFERENCES stock_transaction(stock_transaction_id) ON DELETE RESTRICT,
                        FOREIGN KEY (issued_by_user_id) REFERENCES app_user(user_id) ON DELETE RESTRICT
                    )
                    """);
            // Speeds lookups of issues by business and transaction.
            statement.execute("""
                    CREATE INDEX ix_consumption_issue_business
                    ON consumption_issue(business_id, stock_transaction_id)
                    """);
            // The EXISTS rejects a transaction with no lines, and the NOT EXISTS rejects any line
            // that is not OUT or that uses another location. A transaction with two OUT lines at
            // its own location passes. One IN line, or one line at a different location, aborts
            // the insert.
            statement.execute("""
                    CREATE TRIGGER trg_consumption_issue_validate
                    BEFORE INSERT ON consumption_issue
                    BEGIN
                        SELECT RAISE(ABORT, 'Internal consumption is not enabled for this business')
                        WHERE NOT EXISTS (
                            SELECT 1 FROM business_module bm
                            JOIN module m ON m.module_id = bm.module_id
                            JOIN business b ON b.business_id = bm.business_id
                            WHERE bm.business_id = NEW.business_id AND bm.enabled = 1
                              AND m.code = 'CONSUMPTION' AND m.active = 1 AND b.active = 1
                        );
                        SELECT RAISE(ABORT, 'Consumption requires a completed outward stock issue')
                        WHERE NOT EXISTS (
                            SELECT 1 FROM stock_transaction t
                            WHERE t.stock_transaction_id = NEW.stock_transaction_id
                              AND t.transaction_type = 'CONSUMPTION' AND t.status = 'COMPLETED'
                              AND t.reversal_of_stock_transaction_id IS NULL
                              AND EXISTS (SELECT 1 FROM stock_transaction_item i
                                  WHERE i.stock_transaction_id = t.stock_transaction_id)
                              AND NOT EXISTS (SELECT 1 FROM stock_transaction_item i
                                  WHERE i.stock_transaction_id = t.stock_transaction_id
                                    AND (i.movement_type <> 'OUT'
                                         OR i.stock_location_id <> t.stock_location_id))
                        );
                    END
                    """);
            // Any update is aborted, whatever the columns.
            statement.execute("""
                    CREATE TRIGGER trg_consumption_issue_no_update
                    BEFORE UPDATE ON consumption_issue
                    BEGIN
                        SELECT RAISE(ABORT, 'Posted consumption history cannot be edited');
                    END
                    """);
            statement.execute("""
                    CREATE TRIGGER trg_consumption_issue_no_delete
                    BEFORE DELETE ON consumption_issue
                    BEGIN
                        SELECT RAISE(ABORT, 'Posted consumption history cannot be deleted');
                    END
                    """);
        }
    }
}
