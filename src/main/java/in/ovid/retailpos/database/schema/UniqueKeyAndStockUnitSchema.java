/*
 * Adds a partial unique index on purchase request keys and a trigger that blocks unit changes on
 * stocked products.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** Unique purchase request key index and stock unit protection trigger. */
public final class UniqueKeyAndStockUnitSchema {
    private UniqueKeyAndStockUnitSchema() {}

    public static void createUniqueKeyAndStockUnitGuard(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Only non-NULL request_key values are indexed, so many purchases may omit the key,
            // but each given key appears at most once.
            statement.execute("CREATE UNIQUE INDEX ux_purchase_request_key ON purchase(request_key) WHERE request_key IS NOT NULL");
            // Aborts when unit_id changes and the product has a non-zero balance or any ledger
            // line. If either unit_id is NULL, the <> test is not true and the trigger does not
            // fire.
            statement.execute("""
CREATE TRIGGER trg_product_protect_stock_unit
BEFORE UPDATE OF unit_id ON product
WHEN NEW.unit_id <> OLD.unit_id AND (
    EXISTS(SELECT 1 FROM stock_balance b WHERE b.product_id=OLD.product_id AND b.quantity<>0)
    OR EXISTS(SELECT 1 FROM stock_transaction_item i WHERE i.product_id=OLD.product_id)
)
BEGIN
    SELECT RAISE(ABORT, 'Cannot change the stock unit of an item with stock or stock history. Create a new item for the new unit.');
END
""");
        }
    }
}
