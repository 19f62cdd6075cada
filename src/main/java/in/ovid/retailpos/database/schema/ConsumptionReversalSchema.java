/*
 * Creates the record of a full consumption reversal, using IF NOT EXISTS so a repeat call skips
 * objects already present. Keying on consumption_issue_id allows at most one reversal per issue.
 * The insert check requires a completed ADJUSTMENT_IN transaction that reverses the issue's own
 * stock transaction and refers back to the issue. Other triggers make rows write-once.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** Reversal of an entire internal consumption. */
public final class ConsumptionReversalSchema {
    private ConsumptionReversalSchema() {}

    public static void createConsumptionReversalTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // A reason is required, and each stock transaction can back only one reversal.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS consumption_reversal (
                     consumption_issue_id INTEGER PRIMARY KEY REFERENCES consumption_issue(consumption_issue_id),
                     stock_transaction_id INTEGER NOT NULL UNIQUE REFERENCES stock_transaction(stock_transaction_id),
                     reversed_by INTEGER NOT NULL REFERENCES app_user(user_id),reason TEXT NOT NULL,
                     created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)
                    """);
            statement.execute("CREATE TRIGGER IF NOT EXISTS consumption_reversal_no_update BEFORE UPDATE ON consumption_reversal BEGIN SELECT RAISE(ABORT,'Consumption reversal history is immutable'); END");
            statement.execute("CREATE TRIGGER IF NOT EXISTS consumption_reversal_no_delete BEFORE DELETE ON consumption_reversal BEGIN SELECT RAISE(ABORT,'Consumption reversal history is immutable'); END");
            // Both the transaction's reversal link and its CONSUMPTION_REVERSAL reference must
            // point at this issue. For issue 7 on transaction 40, the adjustment needs
            // reversal_of_stock_transaction_id 40 and reference_id 7.
            statement.execute("""
                    CREATE TRIGGER IF NOT EXISTS consumption_reversal_validate BEFORE INSERT ON consumption_reversal
                    WHEN NOT EXISTS(SELECT 1 FROM consumption_issue i JOIN stock_transaction t ON t.stock_transaction_id=NEW.stock_transaction_id
                      WHERE i.consumption_issue_id=NEW.consumption_issue_id AND t.status='COMPLETED' AND t.transaction_type='ADJUSTMENT_IN'
                        AND t.reversal_of_stock_transaction_id=i.stock_transaction_id AND t.reference_type='CONSUMPTION_REVERSAL'
                        AND t.reference_id=i.consumption_issue_id)
                    BEGIN SELECT RAISE(ABORT,'Consumption reversal requires the linked completed stock transaction'); END
                    """);
        }
    }
}
