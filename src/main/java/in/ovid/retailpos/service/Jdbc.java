/*
 * Shared JDBC helpers and two transactional operations for receipt-tracked catalog stock: a
 * product with a product_detail row is stocked and sold through inventory_lot rows, each carrying
 * its own barcode. Small static helpers bind positional parameters, read a single long, and run
 * updates that must touch exactly one row. Higher-level checks build on them for permissions, the
 * single active business, lifecycle state, and agreement between lots and the stock balance.
 * Purchase receipt creates lots, billing resolves and then consumes a lot for each cart line, and
 * changeCondition splits or relabels lots. The static helpers use the caller's connection and
 * leave the commit to the caller, while changeCondition and setProductLifecycle open their own
 * connection, take the write lock, and commit or roll back as one unit.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class Jdbc {
    /**
     * A product counts as receipt-tracked when it has any product_detail row; resolveLotForSale
     * branches on this.
     */
    public static boolean existsProductDetail(Connection cn, long productId) throws SQLException {
        return queryForLong(cn, "SELECT COUNT(*) FROM product_detail WHERE product_id=?", productId) > 0;
    }

    /**
     * Returns the first column of the first row. An empty result is reported as an unavailable
     * record, which cannot happen for the COUNT queries used here because they always return one
     * row.
     */
    static long queryForLong(Connection cn, String sql, Object... args) throws SQLException {
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            bindParameters(st, args);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("Record unavailable.");
                return rs.getLong(1);
            }
        }
    }

    /**
     * Binds to 1-based positions in order, so the number and order of args must match the
     * placeholders in the SQL.
     */
    static void bindParameters(PreparedStatement st, Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
    }

    /**
     * After running the statement, returns ExpiryStockService.lastInsertRowId on the same
     * connection. Callers that insert use this as the new row's id, for example the split lot in
     * changeCondition.
     */
    static long executeUpdate(Connection cn, String sql, Object... args) throws SQLException {
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            bindParameters(st, args);
            st.executeUpdate();
        }
        return ExpiryStockService.lastInsertRowId(cn);
    }

    /**
     * Treats any count other than one as a stale or missing row. When the WHERE clause also checks
     * a condition, such as enough quantity, a failed condition surfaces as this message.
     */
    static void executeSingleUpdate(Connection cn, String sql, Object... args) throws SQLException {
        try (PreparedStatement st = cn.prepareStatement(sql)) {
            bindParameters(st, args);
            if (st.executeUpdate() != 1) throw new IllegalArgumentException("The record changed. Reload and try again.");
        }
    }

    /**
     * A null actor fails without querying. Otherwise at least one joined row must link the active
     * user through an active role to an active permission with this code.
     */
    public static void requirePermission(Connection cn, Long actor, String permission) throws SQLException {
        if (actor == null || queryForLong(cn, """
            SELECT COUNT(*) FROM app_user u JOIN user_role ur USING(user_id)
            JOIN role r USING(role_id) JOIN role_permission rp USING(role_id) JOIN permission p USING(permission_id)
            WHERE u.user_id=? AND u.active=1 AND r.active=1 AND p.active=1 AND p.code=?
            """, actor, permission) == 0) throw new IllegalArgumentException(
                "Permission required: " + permission + ". Sign in with an authorized account.");
    }

    /**
     * Both counts must be exactly one: with two active businesses the call fails even if
     * businessId is one of them. When requireFashion is set, the FASHION feature must also be
     * enabled for that business.
     */
    public static void requireActiveBusiness(Connection cn, long businessId, boolean requireFashion) throws SQLException {
        if (queryForLong(cn, "SELECT COUNT(*) FROM business WHERE active=1") != 1
                || queryForLong(cn, "SELECT COUNT(*) FROM business WHERE business_id=? AND active=1", businessId) != 1)
            throw new IllegalArgumentException("Configure exactly one active business for this installation.");
        if (requireFashion && !new BusinessFeatures().isEnabled(cn, businessId, "FASHION"))
            throw new IllegalArgumentException("Enable Fashion Catalog in Business Features first.");
    }

    // Draws counter values until the generated code is not used by any product or lot.
    static String nextSku(Connection cn, long businessId, String kind) throws SQLException {
        for (;;) {
            long n;
            try (PreparedStatement st = cn.prepareStatement("""
                    INSERT INTO catalog_counter(business_id,kind,value) VALUES(?,?,1)
                    ON CONFLICT(business_id,kind) DO UPDATE SET value=value+1 RETURNING value
                    """)) {
                bindParameters(st, businessId, kind);
                try (ResultSet rs = st.executeQuery()) {
                    rs.next();
                    n = rs.getLong(1);
                }
            }
            String sku = "OVD-" + kind + "-" + businessId + "-" + String.format(Locale.ROOT, "%08d", n);
            if (queryForLong(cn, "SELECT COUNT(*) FROM product WHERE sku=? COLLATE NOCASE OR barcode=? COLLATE NOCASE",
                    sku, sku) == 0 && queryForLong(cn,
                    "SELECT COUNT(*) FROM inventory_lot WHERE barcode=? COLLATE NOCASE", sku) == 0) return sku;
        }
    }

    /**
     * Products without product_detail pass with no checks. For tracked products the business must
     * be active with Fashion enabled. CONSUMPTION is refused in every state, ARCHIVED refuses
     * every movement, and DISCONTINUED refuses only PURCHASE.
     */
    static void validateLifecycleForOperation(Connection cn, long productId,
                                              InventoryService.MovementType movementType) throws SQLException {
        try (PreparedStatement st = cn.prepareStatement("SELECT * FROM product_detail WHERE product_id=?")) {
            st.setLong(1, productId);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) return;
                requireActiveBusiness(cn, rs.getLong("business_id"), true);
                String state = rs.getString("lifecycle");
                if (movementType == InventoryService.MovementType.CONSUMPTION)
                    throw new IllegalArgumentException("Use catalog stock workflows for receipt-tracked items.");
                if (state.equals("ARCHIVED") || movementType == InventoryService.MovementType.PURCHASE
                        && state.equals("DISCONTINUED"))
                    throw new IllegalArgumentException("This catalog item is " + state.toLowerCase()
                            + ". Restore it before this operation.");
            }
        }
    }

    /**
     * Receipts for untracked products create no lots. For tracked products, batch, expiry and
     * manufacturing data are refused. Individually tagged products get one lot of quantity 1 per
     * unit, so a line of 3 creates three lots with three barcodes; other products get a single lot
     * holding the whole quantity. intValueExact throws for a fractional or too-large quantity.
     */
    static void createInventoryLots(Connection cn, PurchaseService.PurchaseLine line, long locationId,
                                    long receiptStockItemId, long purchaseItemId) throws SQLException {
        long productId = line.product().productId();
        try (PreparedStatement p = cn.prepareStatement("SELECT * FROM product_detail WHERE product_id=?")) {
            p.setLong(1, productId);
            try (ResultSet rs = p.executeQuery()) {
                if (!rs.next()) return;
                if (line.expiryDate() != null || line.manufacturingDate() != null
                        || line.batchNumber() != null && !line.batchNumber().isBlank())
                    throw new IllegalArgumentException(
                            "Garment tags use receipt lots; expiry batch entry is not supported for these items.");
                long businessId = rs.getLong("business_id");
                boolean individual = rs.getBoolean("individually_tagged");
                int lotCount = individual ? line.quantity().intValueExact() : 1;
                for (int i = 0; i < lotCount; i++) {
                    BigDecimal qty = individual ? BigDecimal.ONE : line.quantity();
                    executeUpdate(cn, """
                            INSERT INTO inventory_lot(business_id,product_id,stock_location_id,barcode,purchase_item_id,
                                receipt_stock_item_id,individual,received_quantity,quantity,unit_cost)
                            VALUES(?,?,?,?,?,?,?,?,?,?)
                            """, businessId, productId, locationId, nextSku(cn, businessId, "I"), purchaseItemId,
                            receiptStockItemId, individual, qty, qty, line.unitCost());
                }
            }
        }
    }

    public record InventoryLot(long id, long business, long product, long location, String barcode,
                               BigDecimal quantity, BigDecimal cost, String condition, String defect,
                               String image, BigDecimal price, boolean individual) {
    }

    /**
     * The returned price is the lot's own selling price, or the product's selling price when the
     * lot has none.
     */
    public static InventoryLot loadInventoryLot(Connection cn, long id) throws SQLException {
        try (PreparedStatement s = cn.prepareStatement(
                "SELECT l.*,COALESCE(l.selling_price,p.selling_price) price FROM inventory_lot l JOIN product p USING(product_id) WHERE lot_id=?")) {
            s.setLong(1, id);
            try (ResultSet r = s.executeQuery()) {
                if (!r.next()) throw new IllegalArgumentException("Inventory tag unavailable.");
                return new InventoryLot(id, r.getLong("business_id"), r.getLong("product_id"),
                        r.getLong("stock_location_id"), r.getString("barcode"), r.getBigDecimal("quantity"),
                        r.getBigDecimal("unit_cost"), r.getString("condition"), r.getString("defect"),
                        r.getString("image_uri"), r.getBigDecimal("price"), r.getBoolean("individual"));
            }
        }
    }

    /**
     * Returns null for an untracked product, which must not carry a lot id. For a tracked product
     * the actor needs BILLING. The lot must belong to that product and location, must not be in
     * quarantine, must be sellable according to ExceptionService, and must hold at least the line
     * quantity; an individual tag must be sold as exactly 1. Price, cost and condition disclosure
     * must still equal what the cart captured, and lot totals must match the stock balance.
     */
    static InventoryLot resolveLotForSale(
            Connection cn, BillingService.CartLine line, Long location, Long actor) throws SQLException {
        BillingService.SellableProduct product = line.product();
        boolean tracked = existsProductDetail(cn, product.productId());
        if (!tracked) {
            if (product.inventoryLotId() != null) throw new IllegalArgumentException("Unexpected inventory tag.");
            return null;
        }
        requirePermission(cn, actor, "BILLING");
        if (product.inventoryLotId() == null) throw new IllegalArgumentException("Select a receipt tag for this item.");
        var lot = loadInventoryLot(cn, product.inventoryLotId());
        requireActiveBusiness(cn, lot.business(), true);
        if (lot.product() != product.productId() || !Objects.equals(location, lot.location())
                || lot.condition().equals("QUARANTINE") || !ExceptionService.isLotSellable(cn, lot.id())
                || lot.quantity().compareTo(line.quantity()) < 0
                || lot.individual() && line.quantity().compareTo(BigDecimal.ONE) != 0)
            throw new IllegalArgumentException("This tag is unavailable at the selected location or quantity.");
        if (lot.price().compareTo(product.sellingPrice()) != 0
                || lot.cost().compareTo(product.purchasePrice()) != 0
                || !Objects.equals(ExceptionService.conditionDisclosure(cn, lot), product.conditionDisclosure()))
            throw new IllegalArgumentException("Condition or price changed. Remove the item and scan its tag again.");
        verifyStockMatchesLots(cn, lot.product(), lot.location());
        return lot;
    }

    /**
     * GOOD yields null. Any other condition yields the condition followed by the defect text, for
     * example DEFECT: torn seam, with a null defect shown as empty text.
     */
    public static String describeCondition(InventoryLot lot) {
        return lot.condition().equals("GOOD") ? null : lot.condition() + ": " + Objects.toString(lot.defect(), "");
    }

    /**
     * Lines without a lot id are left alone. The quantity test in the WHERE clause keeps the lot
     * from going negative, and when it fails executeSingleUpdate raises the stale-record error.
     * The cart's purchase price is then written as the cost on the stock transaction line.
     */
    static void consumeInventoryLot(Connection cn, BillingService.CartLine line,
                                    long stockTxnItemId) throws SQLException {
        Long lotId = line.product().inventoryLotId();
        if (lotId == null) return;
        executeSingleUpdate(cn,
                "UPDATE inventory_lot SET quantity=ROUND(quantity-?,9) WHERE lot_id=? AND quantity>=CAST(? AS NUMERIC)",
                line.quantity(), lotId, line.quantity());
        executeSingleUpdate(cn, "UPDATE stock_transaction_item SET inventory_lot_id=?,unit_cost=? WHERE stock_transaction_item_id=?",
                lotId, line.product().purchasePrice(), stockTxnItemId);
    }

    /**
     * A missing lot or balance counts as zero, so a product with neither passes. Lots of 3 and 2
     * against a balance of 5 pass, while a balance of 4 fails.
     */
    static void verifyStockMatchesLots(Connection cn, long productId, long locationId) throws SQLException {
        try (PreparedStatement st = cn.prepareStatement("""
                SELECT COALESCE((SELECT SUM(quantity) FROM inventory_lot WHERE product_id=? AND stock_location_id=?),0),
                       COALESCE((SELECT quantity FROM stock_balance WHERE product_id=? AND stock_location_id=?),0)
                """)) {
            bindParameters(st, productId, locationId, productId, locationId);
            try (ResultSet r = st.executeQuery()) {
                r.next();
                if (r.getBigDecimal(1).compareTo(r.getBigDecimal(2)) != 0)
                    throw new IllegalArgumentException(
                            "Receipt tags and physical stock disagree. Reconcile inventory before posting.");
            }
        }
    }

    /**
     * Input checks run before any connection is opened. The quantity must be whole, the condition
     * must be one of three values, a reason is needed unless the condition is GOOD, and the price
     * cannot be negative. Inside one transaction under the write lock, OFFERS is also required
     * when a price is given or the lot already has one. Lots with an assessed quality row are
     * refused.
     */
    public long changeCondition(long businessId, long lotId, BigDecimal quantity, String condition,
                                String defect, String image, BigDecimal price, Long actor) throws SQLException {
        InventoryService.validateQuantity(quantity);
        if (quantity.stripTrailingZeros().scale() > 0)
            throw new IllegalArgumentException("Condition changes require whole garments.");
        if (!Set.of("GOOD", "DEFECT", "QUARANTINE").contains(condition))
            throw new IllegalArgumentException("Select a stock condition.");
        if (!condition.equals("GOOD") && (defect == null || defect.isBlank()))
            throw new IllegalArgumentException("Describe the defect or quarantine reason.");
        if (price != null && price.signum() < 0) throw new IllegalArgumentException("Price cannot be negative.");
        try (Connection connection = RetailDatabase.openConnection()) {
            connection.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(connection);
                requireActiveBusiness(connection, businessId, true);
                requirePermission(connection, actor, "STOCK_ADJUSTMENT");
                if (price != null || in.ovid.retailpos.service.Jdbc.queryForLong(connection,
                        "SELECT COUNT(*) FROM inventory_lot WHERE lot_id=? AND selling_price IS NOT NULL", lotId) > 0)
                    requirePermission(connection, actor, "OFFERS");
                if (in.ovid.retailpos.service.Jdbc.queryForLong(connection,
                        "SELECT COUNT(*) FROM inventory_lot_quality WHERE lot_id=? AND assessed=1", lotId) > 0)
                    throw new IllegalArgumentException("Use Stock Exceptions to reassess this quality-managed lot.");
                InventoryLot lot = in.ovid.retailpos.service.Jdbc.loadInventoryLot(connection, lotId);
                if (lot.business() != businessId || lot.quantity().compareTo(quantity) < 0)
                    throw new IllegalArgumentException("Not enough stock for this condition change.");
                in.ovid.retailpos.service.Jdbc.verifyStockMatchesLots(connection, lot.product(), lot.location());
                long targetLot = lotId;
                // Changing part of a lot splits it. A lot of 5 with 2 changed keeps 3, and a new
                // child lot of 2 becomes the target; it gets a fresh barcode, a parent_lot_id
                // pointing back, individual cleared, and the new condition. Changing the whole lot
                // updates it in place, where a null price clears any lot price.
                if (lot.quantity().compareTo(quantity) > 0) {
                    in.ovid.retailpos.service.Jdbc.executeSingleUpdate(connection,
                            "UPDATE inventory_lot SET quantity=quantity-? WHERE lot_id=?", quantity, lotId);
                    targetLot = in.ovid.retailpos.service.Jdbc.executeUpdate(connection, """
                            INSERT INTO inventory_lot(business_id,product_id,stock_location_id,barcode,purchase_item_id,receipt_stock_item_id,
                                parent_lot_id,individual,received_quantity,quantity,unit_cost,condition,defect,image_uri,selling_price)
                            SELECT business_id,product_id,stock_location_id,?,purchase_item_id,receipt_stock_item_id,lot_id,0,?,?,unit_cost,?,?,?,?
                            FROM inventory_lot WHERE lot_id=?
                            """, in.ovid.retailpos.service.Jdbc.nextSku(connection, businessId, "I"), quantity,
                            quantity, condition, defect, image, price, lotId);
                } else in.ovid.retailpos.service.Jdbc.executeSingleUpdate(connection,
                        "UPDATE inventory_lot SET condition=?,defect=?,image_uri=?,selling_price=? WHERE lot_id=?",
                        condition, defect, image, price, lotId);
                // The event records both the resulting lot and the source lot, with old and new
                // condition and price. For an in-place change both ids are the same.
                in.ovid.retailpos.service.Jdbc.executeUpdate(connection, """
                        INSERT INTO inventory_condition_event(lot_id,source_lot_id,quantity,old_condition,new_condition,defect,image_uri,old_price,new_price,user_id)
                        VALUES(?,?,?,?,?,?,?,?,?,?)
                        """, targetLot, lotId, quantity, lot.condition(), condition, defect, image, lot.price(),
                        price, actor);
                connection.commit();
                return targetLot;
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
        }
    }

    /**
     * Archiving is refused while any location holds positive stock of the product. The update must
     * match exactly one product_detail row for this business, so an untracked product or a
     * different business fails.
     */
    public void setProductLifecycle(long businessId, long productId, String lifecycle, Long actor) throws SQLException {
        if (!Set.of("ACTIVE", "DISCONTINUED", "ARCHIVED").contains(lifecycle))
            throw new IllegalArgumentException("Invalid catalog status.");
        try (Connection connection = RetailDatabase.openConnection()) {
            connection.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(connection);
                requireActiveBusiness(connection, businessId, true);
                requirePermission(connection, actor, "PRODUCTS");
                if (lifecycle.equals("ARCHIVED") && in.ovid.retailpos.service.Jdbc.queryForLong(connection,
                        "SELECT COUNT(*) FROM stock_balance WHERE product_id=? AND quantity>0", productId) > 0)
                    throw new IllegalArgumentException("Sell or resolve remaining stock before archiving.");
                in.ovid.retailpos.service.Jdbc.executeSingleUpdate(connection,
                        "UPDATE product_detail SET lifecycle=? WHERE product_id=? AND business_id=?",
                        lifecycle, productId, businessId);
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
        }
    }

    /**
     * Null or blank input is accepted as no GTIN. For 12345670, the weighted sum of 1234567 is
     * 7*3+6+5*3+4+3*3+2+1*3 = 60, which gives an expected check digit of 0 and matches.
     */
    public static void validateGtin(String gtin) {
        if (gtin == null || gtin.isBlank()) return;
        if (!gtin.matches("(?:[0-9]{8}|[0-9]{12}|[0-9]{13}|[0-9]{14})"))
            throw new IllegalArgumentException("GTIN must contain 8, 12, 13 or 14 digits.");
        // Weights alternate 3,1,3,... starting from the digit left of the check digit.
        int sum = 0;
        int weight = 3;
        for (int i = gtin.length() - 2; i >= 0; i--) {
            sum += (gtin.charAt(i) - '0') * weight;
            // Subtracting from 4 toggles the weight between 3 and 1.
            weight = 4 - weight;
        }
        // The outer modulo maps a sum ending in 0 to check digit 0 rather than 10.
        int expected = (10 - sum % 10) % 10;
        if (expected != gtin.charAt(gtin.length() - 1) - '0')
            throw new IllegalArgumentException("GTIN check digit is invalid.");
    }

}
