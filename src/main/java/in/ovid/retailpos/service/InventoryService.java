package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stock balance in and out, quantity and movement checks, and the stock write lock that every
 * stock-changing transaction takes first.
 */
public final class InventoryService {
    private InventoryService() {}

    public enum MovementType { SALE, PURCHASE, CONSUMPTION }

    /** Product unit, purchase cost and name for a stock-out line whose movement has been checked. */
    public record StockAllocation(long unitId, BigDecimal cost, String name) {}

    /**
     * Takes the database write lock at the start of the caller's transaction, so no other writer
     * can change stock between the checks that follow and the writes. The no-op update changes no
     * row but still starts a write transaction.
     */
    public static void acquireWriteLock(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // WHERE 0 matches no row, so nothing changes. The lock lasts only while the
            // connection's transaction is open, so with auto-commit on it is released as soon as
            // this statement ends.
            statement.executeUpdate("UPDATE stock_balance SET quantity=quantity WHERE 0");
        }
    }

    /** A quantity must be positive with at most three decimal places (0.001 is the smallest step). */
    public static void validateQuantity(BigDecimal quantity) {
        // The check uses the scale after trailing zeros are stripped, so 1.5000 passes as 1.5 and
        // 1.0005 fails. Whole numbers like 100 strip to a negative scale and pass.
        if (quantity == null || quantity.signum() <= 0 || quantity.stripTrailingZeros().scale() > 3)
            throw new IllegalArgumentException("Enter a quantity greater than zero with at most three decimal places.");
    }

    /** Same check as {@link #validateMovement(Connection, long, long, boolean, BigDecimal, MovementType)} on its own connection. */
    public static void validateMovement(long productId, long unitId, boolean trackInventory, BigDecimal quantity,
                                        MovementType movementType) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            validateMovement(connection, productId, unitId, trackInventory, quantity, movementType);
        }
    }

    /**
     * Checks a quantity against the unit (whole numbers only when the unit allows no decimals)
     * and the catalog lifecycle of the product for this kind of movement. Untracked products
     * pass the lifecycle check, because they never move stock.
     */
    public static void validateMovement(Connection connection, long productId, long unitId, boolean trackInventory,
                                        BigDecimal quantity, MovementType movementType) throws SQLException {
        validateQuantity(quantity);
        try (PreparedStatement statement = connection.prepareStatement("SELECT decimal_allowed FROM unit WHERE unit_id=?")) {
            statement.setLong(1, unitId);
            try (ResultSet unit = statement.executeQuery()) {
                if (!unit.next()) throw new IllegalArgumentException("The item's unit is unavailable.");
                // 2.000 strips to scale 0 and is accepted as whole, while 2.5 is refused.
                if (!unit.getBoolean(1) && quantity.stripTrailingZeros().scale() > 0)
                    throw new IllegalArgumentException("This unit requires a whole quantity.");
            }
        }
        if (trackInventory) Jdbc.validateLifecycleForOperation(connection, productId, movementType);
    }

    /** The stock location must exist and be active. */
    public static void requireActiveLocation(Connection connection, Long locationId) throws SQLException {
        // A null location is refused without querying.
        if (locationId == null || Jdbc.queryForLong(connection,
                "SELECT COUNT(*) FROM stock_location WHERE stock_location_id=? AND active=1", locationId) == 0)
            throw new IllegalArgumentException("Select an active stock location.");
    }

    /** Adds quantity to the product's balance at the location, creating the balance row when needed. */
    public static void addStock(Connection connection, long locationId, long productId, BigDecimal quantity) throws SQLException {
        // The upsert needs a unique key on (stock_location_id, product_id). A new row stores the
        // quantity as given, and an existing row's sum is rounded to nine places.
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO stock_balance(stock_location_id,product_id,quantity) VALUES(?,?,?)
                ON CONFLICT(stock_location_id,product_id) DO UPDATE SET quantity=ROUND(quantity+excluded.quantity,9),updated_at=CURRENT_TIMESTAMP
                """)) {
            Jdbc.bindParameters(statement, locationId, productId, quantity);
            statement.executeUpdate();
        }
    }

    /**
     * Takes quantity out of the product's balance at the location. A balance that is missing or
     * too small changes no row, and the stock-out is refused with the product's name.
     */
    public static void recordStockOut(Connection connection, Long locationId, long productId, BigDecimal quantity,
                                      String productName) throws SQLException {
        // The sufficiency check sits in the WHERE clause, so checking and subtracting happen in
        // one statement. With a balance of 2.5 and a quantity of 3, no row is updated, and the
        // balance never goes below zero here.
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE stock_balance SET quantity=ROUND(quantity-?,9),updated_at=CURRENT_TIMESTAMP
                WHERE stock_location_id=? AND product_id=? AND ROUND(quantity,9)>=CAST(? AS NUMERIC)
                """)) {
            // The quantity is bound twice, first for the subtraction and last for the WHERE
            // comparison, so the binding order must follow the placeholders.
            Jdbc.bindParameters(statement, quantity, locationId, productId, quantity);
            // Zero rows means the balance row is missing or too small. Both cases get the same
            // refusal.
            if (statement.executeUpdate() != 1)
                throw new IllegalArgumentException("Not enough stock for " + productName + ".");
        }
    }

    /** Checks the movement and returns the product's unit, purchase cost and name for the stock line. */
    public static StockAllocation allocateStock(Connection connection, long productId, long unitId, boolean trackInventory,
                                                BigDecimal quantity, MovementType movementType) throws SQLException {
        validateMovement(connection, productId, unitId, trackInventory, quantity, movementType);
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT unit_id,COALESCE(purchase_price,0),name FROM product WHERE product_id=? AND active=1")) {
            statement.setLong(1, productId);
            try (ResultSet product = statement.executeQuery()) {
                if (!product.next()) throw new IllegalArgumentException("Item is unavailable.");
                return new StockAllocation(product.getLong(1), product.getBigDecimal(2), product.getString(3));
            }
        }
    }
}
