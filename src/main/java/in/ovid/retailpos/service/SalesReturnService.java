/*
 * Lists the still-returnable lines of a completed sale and records a return against one sale line
 * inside a single database transaction. createSalesReturn validates the request and fingerprints
 * it, and uses the caller's reference number as an idempotency key: a repeat with identical
 * details gets the earlier return number back. It prices the return from the original line's
 * taxable and tax amounts and changes stock according to how the sale line was linked to it: a
 * tagged lot, a measured stock movement, or neither. It adds a refund payment when the total is
 * positive, then records food-order refund details through recordFoodRefund; any SQL or runtime
 * failure rolls everything back.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class SalesReturnService {
    /**
     * One sale line as offered for return; sold is the billed quantity and returned sums only
     * COMPLETED returns, so sold minus returned is what can still be returned.
     */
    public static record ReturnableLine(long id, String invoice, String name, String barcode, BigDecimal sold,
            BigDecimal returned, BigDecimal price, String stage, String options, boolean platform) {
        @Override public String toString() {
            // Display text ends with the unreturned quantity; a line sold 3 with 1 returned reads
            // "remaining 2".
            return invoice + " · " + name + " " + options + " · " + barcode + " · remaining " + sold.subtract(returned);
        }
    }

    /**
     * Checks SALES_RETURN permission, then reads every item of the COMPLETED sale with this
     * invoice number in item-id order; an unknown or uncompleted invoice yields an empty list. The
     * LEFT JOINs leave stage null and platform 0 for lines with no restaurant order or channel
     * charge.
     */
    public List<ReturnableLine> listReturnableLines(String invoice, Long userId) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(connection, userId, "SALES_RETURN");
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT i.*,s.invoice_number,o.status stage,COALESCE(ch.platform,0) platform,
                COALESCE((SELECT SUM(ri.quantity) FROM sales_return_item ri
                          JOIN sales_return sr USING(sales_return_id) WHERE ri.sales_item_id=i.sales_item_id AND sr.status='COMPLETED'),0) returned
                FROM sales_item i JOIN sales s USING(sales_id)
                LEFT JOIN restaurant_order_item oi ON oi.billed_item_id=i.sales_item_id
                LEFT JOIN restaurant_order o USING(restaurant_order_id)
                LEFT JOIN sales_channel_charge ch ON ch.sales_id=s.sales_id
                WHERE s.invoice_number=? AND s.status='COMPLETED' ORDER BY i.sales_item_id
                """)) {
                statement.setString(1, invoice);
                try (ResultSet rs = statement.executeQuery()) {
                    List<ReturnableLine> result = new ArrayList<>();
                    // The options text is the summary of the item's food_options JSON, parsed by
                    // ItemOptions.
                    while (rs.next()) result.add(new ReturnableLine(rs.getLong("sales_item_id"),
                        rs.getString("invoice_number"), rs.getString("product_name"),
                        rs.getString("barcode"), rs.getBigDecimal("quantity"),
                        rs.getBigDecimal("returned"), rs.getBigDecimal("unit_price"), rs.getString("stage"),
                        ItemOptions.fromJson(rs.getString("food_options")).summary(),
                        rs.getBoolean("platform")));
                    return result;
                }
            }
        }
    }

    /**
     * Shop-counter overload with no food stage or decision; recordFoodRefund then derives stage,
     * decision and refunding party itself, replacing the "SHOP" passed here when both stage and
     * decision are null.
     */
    public String createSalesReturn(long business, long line, BigDecimal quantity, long paymentMethod,
            String reason, String condition, String defect, Long userId, String referenceNumber) throws SQLException {
        return createSalesReturn(business, line, quantity, paymentMethod, reason, condition, defect,
            userId, referenceNumber, null, null, "SHOP");
    }

    /**
     * Main return path; quantity, reason, reference number and condition are validated before any
     * connection is opened.
     */
    public String createSalesReturn(long business, long line, BigDecimal quantity, long paymentMethod,
            String reason, String condition, String defect, Long userId, String referenceNumber,
            String foodStage, String foodDecision, String foodRefundedBy) throws SQLException {
        // Only the NO_RESTOCK condition stops stock from being put back; GOOD and QUARANTINE both
        // restock.
        boolean restock = !"NO_RESTOCK".equals(condition); InventoryService.validateQuantity(quantity);
        if (reason == null || reason.isBlank() || referenceNumber == null || referenceNumber.isBlank()) throw new IllegalArgumentException("Enter a reason and save reference.");
        // A null condition never reaches the message below, because Set.of throws
        // NullPointerException when asked about null.
        if (!java.util.Set.of("GOOD", "QUARANTINE", "NO_RESTOCK").contains(condition)) throw new IllegalArgumentException("Return stock as good or quarantine for inspection.");
        if (condition.equals("QUARANTINE") && (defect == null || defect.isBlank())) throw new IllegalArgumentException("Describe the returned defect.");
        // The fingerprint captures every detail that must match on a retry.
        // quantity.stripTrailingZeros makes 2.50 and 2.5 identical, and the reason's length prefix
        // keeps a reason containing "|" from colliding with a different split of fields. The
        // reference number is left out because it is the lookup key.
        String fingerprint = business + "|" + line + "|" + quantity.stripTrailingZeros().toPlainString()
            + "|" + paymentMethod + "|" + userId + "|" + condition + "|" + reason.length()
            + ":" + reason + "|" + defect;
        // Food fields join the fingerprint only when a food stage was supplied, so shop returns
        // keep the shorter form.
        if (foodStage != null) fingerprint += "|" + foodStage + "|" + foodDecision + "|" + foodRefundedBy;
        // Auto-commit is off so the return, stock, payment and food rows all commit or roll back
        // together.
        try (Connection connection = RetailDatabase.openConnection()) { connection.setAutoCommit(false);
            // The write lock is taken before anything is read, so the duplicate lookup and the
            // returned-quantity sums below are read after it.
            try { InventoryService.acquireWriteLock(connection); CatalogService.requireActiveBusiness(connection, business, false);
                CatalogService.requirePermission(connection, userId, "SALES_RETURN");
                try (PreparedStatement duplicate = connection.prepareStatement(
                    "SELECT return_number,request_fingerprint FROM sales_return WHERE request_key=?")) {
                    duplicate.setString(1, referenceNumber);
                    try (ResultSet existing = duplicate.executeQuery()) {
                        // A stored return with the same key and fingerprint is a retry: commit the
                        // read-only transaction and return its number without writing anything. A
                        // different fingerprint throws, and the catch below rolls back.
                        if (existing.next()) { if (!fingerprint.equals(existing.getString(2))) throw new IllegalArgumentException("Return reference already used with different details."); String number = existing.getString(1); connection.commit(); return number; }
                    }
                }
                // The refund method must exist and be active; the count must be exactly 1.
                if (CatalogService.queryForLong(connection,
                    "SELECT COUNT(*) FROM payment_method WHERE payment_method_id=? AND active=1",
                    paymentMethod) != 1) throw new IllegalArgumentException("Select an active refund payment method.");
                // Besides the sale line, sums quantity, tax and taxable amount already refunded by
                // COMPLETED returns of this line, for the quantity cap and the cumulative pricing
                // below.
                try (PreparedStatement lookup = connection.prepareStatement("""
                SELECT i.*,s.customer_id,s.status sale_status,s.billing_snapshot,
                  COALESCE((SELECT SUM(ri.quantity) FROM sales_return_item ri JOIN sales_return sr USING(sales_return_id)
                    WHERE ri.sales_item_id=i.sales_item_id AND sr.status='COMPLETED'),0) returned,
                  COALESCE((SELECT SUM(ri.tax_amount) FROM sales_return_item ri JOIN sales_return sr USING(sales_return_id)
                    WHERE ri.sales_item_id=i.sales_item_id AND sr.status='COMPLETED'),0) refunded_tax,
                  COALESCE((SELECT SUM(ri.taxable_amount) FROM sales_return_item ri JOIN sales_return sr USING(sales_return_id)
                    WHERE ri.sales_item_id=i.sales_item_id AND sr.status='COMPLETED'),0) refunded_taxable
                FROM sales_item i JOIN sales s USING(sales_id) WHERE sales_item_id=?
                """)) {
                lookup.setLong(1, line);
                try (ResultSet row = lookup.executeQuery()) {
                    // A missing line and a line whose sale is not COMPLETED get the same
                    // rejection.
                    if (!row.next() || !row.getString("sale_status").equals("COMPLETED")) throw new IllegalArgumentException("Select a completed sale line.");
                    // A sale line with a lot id is treated as individual even if it also has a
                    // stock movement id; otherwise a movement id makes it measured, and a line
                    // with neither is unlinked.
                    boolean individual = row.getObject("inventory_lot_id") != null;
                    boolean measured = row.getObject("stock_transaction_item_id") != null;
                    CatalogService.InventoryLot lot = individual ? CatalogService.loadInventoryLot(connection, row.getLong("inventory_lot_id"))
                        : measured
                        ? loadMeasuredReturnLot(connection, business, row.getLong("stock_transaction_item_id"), row.getLong("product_id"), row.getString("barcode"), row.getBigDecimal("unit_price"))
                        : loadUnlinkedReturnLot(connection, business, row.getLong("product_id"), row.getLong("sales_id"), row.getString("barcode"), row.getBigDecimal("unit_price"));
                    // Grade and defect codes are collected only for a restocked individual lot
                    // that was quality-assessed, so they can be copied to the lot that receives
                    // the stock.
                    String grade = null; java.util.List<String> defects = new java.util.ArrayList<>();
                    if (individual && restock) {
                        try (PreparedStatement quality = connection.prepareStatement(
                            "SELECT grade_code FROM inventory_lot_quality WHERE lot_id=? AND assessed=1")) {
                            CatalogService.bindParameters(quality, lot.id());
                            try (ResultSet graded = quality.executeQuery()) { if (graded.next()) grade = graded.getString(1); }
                        }
                        if (grade != null) {
                            // Once a lot has an assessed grade it may only come back as
                            // QUARANTINE; GOOD is rejected.
                            if (!condition.equals("QUARANTINE")) throw new IllegalArgumentException("Quality-assessed stock must return to quarantine. Reassess it in Stock Exceptions before sale.");
                            try (PreparedStatement defectLookup = connection.prepareStatement(
                                "SELECT defect_code FROM inventory_lot_defect WHERE lot_id=?")) {
                                CatalogService.bindParameters(defectLookup, lot.id());
                                try (ResultSet found = defectLookup.executeQuery()) {
                                    while (found.next()) defects.add(found.getString(1));
                                }
                            }
                        }
                    }
                    // Only individual lines may restock as QUARANTINE; restocked measured or
                    // unlinked lines must be GOOD, while NO_RESTOCK is allowed for any line.
                    if (restock && !individual && !condition.equals("GOOD")) throw new IllegalArgumentException("Standard returns restore original stock; use tagged catalog items for quarantine and defects.");
                    // For measured and unlinked lines the lot's business is the requested one, so
                    // this check only has effect for individual lots.
                    if (lot.business() != business) throw new IllegalArgumentException("Sale belongs to a different business.");
                    // The request may not exceed sold minus already returned, and individual lines
                    // need a whole number. With 3 sold and 2 returned, 1.5 is rejected; with 1
                    // sold, 0.5 fails the scale test while 1.00 strips to scale 0 and passes.
                    if (quantity.compareTo(row.getBigDecimal("quantity").subtract(row.getBigDecimal("returned"))) > 0
                        || individual && quantity.stripTrailingZeros().scale() > 0) throw new IllegalArgumentException("Return quantity exceeds unreturned whole garments.");
                    if (measured && restock) InventoryService.requireActiveLocation(connection, lot.location());
                    if (individual && restock) CatalogService.verifyStockMatchesLots(connection, lot.product(), lot.location());
                    // Amounts are worked out on the cumulative returned quantity, including this
                    // request.
                    BigDecimal totalSold = row.getBigDecimal("quantity"); BigDecimal totalReturn = quantity.add(row.getBigDecimal("returned"));
                    BillingSettingsService.BillingSettings billing = SnapshotFormatter.settingsFromSnapshot(row.getString("billing_snapshot"));
                    // Each amount is the original line's share for the cumulative quantity,
                    // rounded per the sale's own billing snapshot, minus what earlier returns
                    // refunded, so rounding never drifts. Taxable 10.00 over 3 units at two
                    // digits, half-up: first unit 3.33, second 6.67 − 3.33 = 3.34, third 10.00 −
                    // 6.67 = 3.33, totalling exactly 10.00.
                    BigDecimal taxable = row.getBigDecimal("taxable_amount").multiply(totalReturn).divide(totalSold,
                        billing.fractionDigits(), billing.rounding()).subtract(row.getBigDecimal("refunded_taxable"));
                    BigDecimal tax = row.getBigDecimal("tax_amount").multiply(totalReturn).divide(totalSold,
                        billing.fractionDigits(), billing.rounding()).subtract(row.getBigDecimal("refunded_tax"));
                    // Return numbers come from a random UUID rather than a sequence.
                    BigDecimal total = taxable.add(tax); String number = "RET-" + UUID.randomUUID();
                    // Both subtotal and taxable_amount receive the taxable value; request key and
                    // fingerprint are stored for the duplicate check above.
                    long returnId = CatalogService.executeUpdate(connection, """
                    INSERT INTO sales_return(return_number,sales_id,customer_id,created_by_user_id,subtotal,taxable_amount,
                      tax_amount,total_amount,reason,request_key,request_fingerprint) VALUES(?,?,?,?,?,?,?,?,?,?,?)
                    """, number, row.getLong("sales_id"), row.getObject("customer_id"), userId, taxable, taxable,
                        tax, total, reason, referenceNumber, fingerprint);
                    long restocked = lot.id();
                    // A single-garment lot is reactivated in place at quantity 1, with the
                    // returned condition and defect and its selling price cleared; it must
                    // currently hold nothing.
                    if (restock && individual && lot.individual()) {
                        if (lot.quantity().signum() != 0) throw new IllegalArgumentException("This garment is already in stock.");
                        CatalogService.executeSingleUpdate(connection,
                            "UPDATE inventory_lot SET quantity=1,condition=?,defect=?,selling_price=NULL WHERE lot_id=?",
                            condition, defect, restocked);
                    } else if (restock && individual) {
                        restocked = CatalogService.executeUpdate(connection, """
                        INSERT INTO inventory_lot(business_id,product_id,stock_location_id,barcode,purchase_item_id,receipt_stock_item_id,
                          parent_lot_id,individual,received_quantity,quantity,unit_cost,condition,defect)
                        SELECT business_id,product_id,stock_location_id,?,purchase_item_id,receipt_stock_item_id,lot_id,0,?,?,unit_cost,?,?
                        FROM inventory_lot WHERE lot_id=?
                        """, CatalogService.nextSku(connection, business, "I"), quantity, quantity, condition, defect, lot.id());
                    }
                    // grade is only set for restocked individual lines, so this copies the grade
                    // and defect codes onto the receiving lot and forces its disposition to
                    // QUARANTINE with a bumped revision.
                    if (grade != null) {
                        CatalogService.executeSingleUpdate(connection,
                            "UPDATE inventory_lot_quality SET grade_code=?,disposition_code='QUARANTINE',assessed=1,revision=revision+1 WHERE lot_id=?",
                            grade, restocked);
                        for (String returnedDefect : defects) CatalogService.executeUpdate(connection,
                            "INSERT INTO inventory_lot_defect(lot_id,defect_code) VALUES(?,?)", restocked, returnedDefect);
                    }
                    // The return line points at the receiving lot only for individual lines;
                    // measured and unlinked lines store null.
                    CatalogService.executeUpdate(connection, """
                    INSERT INTO sales_return_item(sales_return_id,sales_item_id,product_id,product_name,sku,barcode,unit_id,
                        quantity,unit_price,taxable_amount,tax_id,tax_rate,tax_amount,line_total,reason,inventory_lot_id)
                    VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                    """, returnId, line, lot.product(), row.getString("product_name"), row.getString("sku"),
                        lot.barcode(), row.getLong("unit_id"), quantity, row.getBigDecimal("unit_price"),
                        taxable, row.getObject("tax_id"), row.getBigDecimal("tax_rate"), tax, total, reason,
                        individual ? restocked : null);
                    // Measured restocks open a DRAFT stock transaction, restore batches and
                    // on-hand stock, then mark it COMPLETED. The idempotency key is derived from
                    // the return id.
                    if (measured && restock) {
                        long transaction = CatalogService.executeUpdate(connection, """
                        INSERT INTO stock_transaction(transaction_number,transaction_type,reference_type,reference_id,idempotency_key,
                            stock_location_id,status,notes) VALUES(?,'SALES_RETURN_IN','SALES_RETURN',?,?,?,'DRAFT',?)
                        """, "STK-" + number, returnId, "RETURN:" + returnId, lot.location(), reason);
                        long transactionItem = CatalogService.executeUpdate(connection, """
                        INSERT INTO stock_transaction_item(stock_transaction_id,product_id,stock_location_id,movement_type,quantity,
                            unit_id,base_quantity,unit_cost,inventory_lot_id,notes) VALUES(?,?,?,'IN',?,?,?,?,?,?)
                        """, transaction, lot.product(), lot.location(), quantity, row.getLong("unit_id"), quantity,
                            lot.cost(), individual ? restocked : null, reason);
                        // Batch balances are restored only when there is no individual lot to
                        // carry the stock.
                        if (!individual) restockBatches(connection, row.getLong("stock_transaction_item_id"), line,
                            lot.location(), quantity, transactionItem);
                        InventoryService.addStock(connection, lot.location(), lot.product(), quantity);
                        CatalogService.executeSingleUpdate(connection,
                            "UPDATE stock_transaction SET status='COMPLETED' WHERE stock_transaction_id=?", transaction);
                    }
                    // A zero total writes no payment and needs no open drawer; a positive total
                    // needs an open drawer for the chosen method and is allocated in full to this
                    // return.
                    if (total.signum() > 0) {
                        CashDrawerService.requireOpenDrawer(connection, paymentMethod);
                        long payment = CatalogService.executeUpdate(connection, """
                        INSERT INTO payment(payment_number,payment_direction,payment_type,payment_method_id,customer_id,
                          created_by_user_id,amount,reference_number) VALUES(?,'PAYMENT','REFUND',?,?,?,?,?)
                        """, "REFUND-" + number, paymentMethod, row.getObject("customer_id"), userId, total, number);
                        CatalogService.executeUpdate(connection,
                            "INSERT INTO payment_allocation(payment_id,sales_return_id,allocated_amount) VALUES(?,?,?)",
                            payment, returnId, total);
                    }
                    // Runs for every return and may still throw, rolling back everything written
                    // so far.
                    recordFoodRefund(connection, returnId, line, quantity, paymentMethod, foodStage, foodDecision,
                        foodRefundedBy, restock, reason, userId);
                    connection.commit(); return number;
                }
            } } catch (SQLException | RuntimeException error) { connection.rollback(); throw error; }
        }
    }

    /**
     * Finds the restaurant order item billed from this sale line. Without one, only a restocking
     * return with no food stage succeeds, so a NO_RESTOCK return of a non-food line is rejected.
     */
    private static void recordFoodRefund(Connection connection, long returnId, long line, BigDecimal quantity,
            long paymentMethod, String stage, String decision, String refundedBy, boolean restock,
            String reason, Long userId) throws SQLException {
        try (PreparedStatement lookup = connection.prepareStatement("""
            SELECT oi.restaurant_order_item_id,o.restaurant_order_id,o.status,COALESCE(ch.platform,0) platform,COALESCE(ch.platform_collected,0) platform_collected
            FROM restaurant_order_item oi JOIN restaurant_order o USING(restaurant_order_id)
            LEFT JOIN sales_channel_charge ch ON ch.sales_id=o.sales_id
            WHERE oi.billed_item_id=?
            """)) {
            CatalogService.bindParameters(lookup, line);
            try (ResultSet food = lookup.executeQuery()) {
                if (!food.next()) {
                    if (restock && stage == null) return;
                    throw new IllegalArgumentException("Select a billed food order line.");
                }
                String current = food.getString("status");
                // The method counts as a platform refund only when its code is PLATFORM.
                boolean platformMethod = CatalogService.queryForLong(connection,
                    "SELECT COUNT(*) FROM payment_method WHERE payment_method_id=? AND code='PLATFORM'", paymentMethod) == 1;
                // With no stage or decision given, the current stage is taken, fulfilment
                // continues, and the refunding party follows the payment method, so the matching
                // and stage checks below always pass.
                if (stage == null && decision == null) { stage = current; decision = "CONTINUE";
                    refundedBy = platformMethod ? "PLATFORM" : "SHOP"; }
                if ("PLATFORM".equals(refundedBy) && !food.getBoolean("platform")) throw new IllegalArgumentException("This bill has no delivery platform.");
                // A platform payment method requires the platform as refunder, and any other
                // method requires the shop.
                if (platformMethod != "PLATFORM".equals(refundedBy)) throw new IllegalArgumentException("Match the refund method to the party issuing the refund.");
                // The caller's stage must equal the order's current status, which catches a screen
                // that went stale while the order moved on.
                if (!current.equals(stage)) throw new IllegalArgumentException("Reload the original bill and review its current food service stage.");
                // Orders already SERVED, COMPLETED or CANCELLED are recorded as CLOSED whatever
                // was chosen; open orders need STOP or CONTINUE.
                if (java.util.Set.of("SERVED", "COMPLETED", "CANCELLED").contains(current)) decision = "CLOSED";
                else if (!"STOP".equals(decision) && !"CONTINUE".equals(decision)) throw new IllegalArgumentException("Choose whether to stop or continue fulfilment.");
                if (!"SHOP".equals(refundedBy) && !"PLATFORM".equals(refundedBy)) throw new IllegalArgumentException("Choose who refunded the customer.");
                // The stored stage is the order's current status, and no_restock is the inverse of
                // the restock flag.
                CatalogService.executeUpdate(connection, """
                    INSERT INTO food_refund(sales_return_id,restaurant_order_item_id,quantity,decision,stage,refunded_by,no_restock)
                    VALUES(?,?,?,?,?,?,?)
                    """, returnId, food.getLong(1), quantity, decision, current, refundedBy, !restock);
                // STOP has FoodOrderService run refundCorrection on the whole order through the
                // same connection, so it joins this transaction.
                if ("STOP".equals(decision)) new FoodOrderService().refundCorrection(connection, food.getLong(2), reason, userId);
            }
        }
    }

    /** Puts returned quantity back into the batches the sale consumed, skipping what earlier returns already restored. */
    private static void restockBatches(Connection connection, long sourceItem, long returnLine,
            long location, BigDecimal quantity, long returnTransactionItem) throws SQLException {
        // remaining counts down as batches absorb quantity; the loop stops once it reaches zero or
        // the batches run out.
        BigDecimal remaining = quantity;
        // Lists the batches the original sale movement drew from, in batch-id order, each with the
        // amount that COMPLETED returns of the same sale line have put back; this return's own
        // transaction is still DRAFT and is not counted.
        try (PreparedStatement queue = connection.prepareStatement("""
        SELECT m.product_batch_id,m.quantity,COALESCE((SELECT SUM(bm.quantity) FROM stock_batch_movement bm
          JOIN stock_transaction_item bi USING(stock_transaction_item_id) JOIN stock_transaction bt USING(stock_transaction_id)
          JOIN sales_return sr ON sr.sales_return_id=bt.reference_id AND bt.reference_type='SALES_RETURN'
          JOIN sales_return_item ri USING(sales_return_id)
          WHERE ri.sales_item_id=? AND bm.product_batch_id=m.product_batch_id AND bt.status='COMPLETED'),0) restored
        FROM stock_batch_movement m WHERE m.stock_transaction_item_id=? ORDER BY m.product_batch_id
        """)) {
            // The first placeholder is in the restored subquery and takes the sale line; the
            // second filters the sale movement.
            CatalogService.bindParameters(queue, returnLine, sourceItem);
            try (ResultSet rows = queue.executeQuery()) {
                while (rows.next() && remaining.signum() > 0) {
                    // A batch sold 3 with 1 restored offers 2; returning 4 puts 2 back there and
                    // carries 2 to the next batch.
                    BigDecimal available = rows.getBigDecimal("quantity").subtract(rows.getBigDecimal("restored"));
                    if (available.signum() <= 0) continue;
                    BigDecimal restore = remaining.min(available); long batch = rows.getLong("product_batch_id");
                    // Adds to any existing balance for the location and batch, rounding the sum to
                    // nine decimals.
                    try (PreparedStatement balance = connection.prepareStatement("""
                    INSERT INTO stock_batch_balance(stock_location_id,product_batch_id,quantity) VALUES(?,?,?)
                    ON CONFLICT(stock_location_id,product_batch_id) DO UPDATE SET quantity=ROUND(quantity+excluded.quantity,9)
                    """)) {
                        CatalogService.bindParameters(balance, location, batch, restore); balance.executeUpdate(); }
                    // These movement rows are what later returns read as restored once this
                    // transaction completes.
                    CatalogService.executeUpdate(connection, "INSERT INTO stock_batch_movement(stock_transaction_item_id,product_batch_id,quantity) VALUES(?,?,?)",
                        returnTransactionItem, batch, restore);
                    remaining = remaining.subtract(restore);
                }
            }
        }
    }

    private static CatalogService.InventoryLot loadMeasuredReturnLot(Connection connection, long business,
            long sourceItem, long product, String barcode, BigDecimal price) throws SQLException {
        try (PreparedStatement source = connection.prepareStatement(
            "SELECT stock_location_id,unit_cost FROM stock_transaction_item WHERE stock_transaction_item_id=?")) {
            source.setLong(1, sourceItem);
            try (ResultSet row = source.executeQuery()) {
                if (!row.next()) throw new IllegalArgumentException("Original stock movement unavailable.");
                return new CatalogService.InventoryLot(0, business, product,
                    row.getLong(1), barcode, BigDecimal.ZERO, row.getBigDecimal(2), "GOOD", null, null, price, false);
            }
        }
    }

    private static CatalogService.InventoryLot loadUnlinkedReturnLot(Connection connection, long business,
            long product, long sale, String barcode, BigDecimal price) throws SQLException {
        if (CatalogService.queryForLong(connection, """
            SELECT COUNT(*) FROM stock_transaction t JOIN stock_transaction_item i USING(stock_transaction_id)
            WHERE t.reference_type='SALES' AND t.reference_id=? AND i.product_id=?
            """, sale, product) > 0) throw new IllegalArgumentException("This historical sale lacks a precise stock-line link; reconcile it before returning.");
        return new CatalogService.InventoryLot(0, business, product, 0, barcode, BigDecimal.ZERO,
            BigDecimal.ZERO, "GOOD", null, null, price, false);
    }
}
