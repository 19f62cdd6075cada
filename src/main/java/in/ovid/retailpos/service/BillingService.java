/*
 * Looks up sellable products for the billing screen and records a completed sale in one database
 * transaction. Product searches run one parameterised query and attach a per-row price, stock
 * figure, lot and condition text. The result feeds SellableProduct and CartLine records, which
 * carry the priced lines into completeSale. completeSale validates the cart, computes totals with
 * Discounts, then runs under a write lock: re-checks taxes, settles any food ticket or held bill,
 * checks channel rules, and writes the sale, items, stock movement and payment. Everything commits
 * together or is rolled back.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.BillingSettingsService.BillingSettings;
import in.ovid.retailpos.service.Discounts.BillTotals;
import in.ovid.retailpos.service.Discounts.Discount;
import in.ovid.retailpos.service.FoodOrderService.TicketRef;
import in.ovid.retailpos.service.SalesChannelService.ExternalOrderRef;
import in.ovid.retailpos.service.TaxCalculator.TaxResult;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds no fields, so one instance can be shared across calls. Each public method opens its own
 * connection from RetailDatabase.
 */
public class BillingService {

    /**
     * Free-text search capped at 15 rows, with no channel, business, category, product or
     * favourites filter and no exact-barcode check.
     */
    public List<SellableProduct> searchProducts(String query, Long stockLocationId) throws SQLException {
        return queryProducts(query, stockLocationId, false, null, null, null, null, false, 15, 0);
    }

    /**
     * Same as searchProducts, but hides products marked unavailable on the channel and prices rows
     * from the channel's price list when it has one.
     */
    public List<SellableProduct> searchProductsForChannel(String query,Long stockLocationId,Long channelId)throws SQLException{
        return queryProducts(query,stockLocationId,false,channelId,null,null,null,false,15,0);
    }

    /**
     * A blank or null barcode returns an empty list without touching the database. Otherwise the
     * text must still match a product barcode, a lot barcode or a manufacturer GTIN exactly,
     * ignoring case for the first two.
     */
    public List<SellableProduct> findProductsByBarcode(String barcode, Long stockLocationId) throws SQLException {
        if (barcode == null || barcode.isBlank()) return List.of();
        return queryProducts(barcode, stockLocationId, true, null, null, null, null, false, 15, 0);
    }

    /**
     * Channel-aware form of findProductsByBarcode: blank input gives an empty list, and channel
     * unavailability and channel prices apply.
     */
    public List<SellableProduct> findProductsByBarcodeForChannel(String barcode,Long stockLocationId,Long channelId)throws SQLException{
        if(barcode==null||barcode.isBlank())return List.of();
        return queryProducts(barcode,stockLocationId,true,channelId,null,null,null,false,15,0);
    }

    /**
     * Package-private entry for the quick billing grid. A non-null businessId sorts rows by that
     * business's saved quick_billing_order position before match rank. favoritesOnly keeps only
     * that business's favourites.
     */
    List<SellableProduct> listQuickBillingProducts(long businessId,Long categoryId,boolean favoritesOnly,Long productId,Long stockLocationId,Long channelId,String query,int limit,int offset)throws SQLException{
        return queryProducts(query,stockLocationId,false,channelId,businessId,categoryId,productId,favoritesOnly,limit,offset);
    }

    /**
     * Each null filter argument disables its condition through the "? IS NULL OR ..." form in the
     * SQL. The LEFT JOIN on inventory_lot gives one row per eligible lot, so a product with two
     * sellable lots appears twice, and LIMIT and OFFSET count those rows rather than products. A
     * product with a product_detail row is listed only when it is not archived, has an eligible
     * lot and its business has the FASHION module enabled.
     */
    private List<SellableProduct> queryProducts(String query, Long stockLocationId, boolean exactBarcode, Long channelId,Long businessId,Long categoryId,Long productId,boolean favoritesOnly,int limit,int offset) throws SQLException {
        // A null query is treated as empty. The pattern then becomes "%%", which matches every
        // name, so a null or blank query lists all products that pass the other filters.
        String normalizedQuery = query == null ? "" : query.trim();
        String sql = """
                SELECT p.product_id, p.name, p.sku, EXISTS(SELECT 1 FROM food_sold_out a WHERE a.product_id=p.product_id) sold_out, COALESCE(l.barcode,p.barcode) barcode, p.unit_id, u.code AS unit_code,
                       COALESCE(l.selling_price,p.selling_price) selling_price, COALESCE(l.unit_cost,p.purchase_price) purchase_price,
                       l.lot_id, l.condition, l.defect, l.quantity lot_quantity,
                       (SELECT MIN(c.tax_id) FROM tax_group_component c
                        WHERE c.tax_group_id = p.tax_group_id) AS tax_id,
                       COALESCE((SELECT SUM((SELECT r.rate
                                             FROM tax_rate r
                                             WHERE r.tax_id = t.tax_id AND r.active = 1
                                               AND r.valid_from <= date('now')
                                               AND (r.valid_to IS NULL OR r.valid_to >= date('now'))
                                             ORDER BY r.valid_from DESC, r.tax_rate_id DESC LIMIT 1))
                                 FROM tax_group_component c
                                 JOIN tax t ON t.tax_id = c.tax_id AND t.active = 1
                                 WHERE c.tax_group_id = p.tax_group_id
                       ), 0) AS tax_rate,
                       p.track_inventory,
                       CASE WHEN p.track_inventory = 1 AND ? IS NOT NULL THEN
                           COALESCE((SELECT b.quantity FROM stock_balance b
                                     WHERE b.stock_location_id = ? AND b.product_id = p.product_id), 0)
                       ELSE 0 END AS available_quantity
                FROM product p
                JOIN unit u ON u.unit_id = p.unit_id
                LEFT JOIN product_detail d ON d.product_id=p.product_id
                LEFT JOIN inventory_lot l ON l.product_id=p.product_id AND l.stock_location_id=?
                    AND l.quantity>0 AND l.condition<>'QUARANTINE'
                    AND EXISTS(SELECT 1 FROM inventory_lot_quality q
                      JOIN inventory_quality_grade g ON g.code=q.grade_code
                      JOIN inventory_disposition disp ON disp.code=q.disposition_code
                      WHERE q.lot_id=l.lot_id AND g.sale_allowed=1 AND disp.sale_allowed=1)
                WHERE (d.product_id IS NULL OR (d.lifecycle<>'ARCHIVED' AND l.lot_id IS NOT NULL
                    AND EXISTS(SELECT 1 FROM business_module bm JOIN module m USING(module_id)
                        WHERE bm.business_id=d.business_id AND bm.enabled=1 AND m.code='FASHION' AND m.active=1)))
                  AND p.active = 1 AND p.is_sellable = 1
                  AND (? IS NULL OR NOT EXISTS(SELECT 1 FROM sales_channel_product_unavailable x WHERE x.sales_channel_id=? AND x.product_id=p.product_id))
                  AND (? IS NULL OR p.category_id=?) AND (? IS NULL OR p.product_id=?)
                  AND (?=0 OR EXISTS(SELECT 1 FROM quick_billing_favorite f WHERE f.business_id=? AND f.product_id=p.product_id))
                  AND (p.name LIKE ? COLLATE NOCASE OR COALESCE(p.sku, '') LIKE ? COLLATE NOCASE
                       OR COALESCE(p.barcode, '') LIKE ? COLLATE NOCASE OR l.barcode=? COLLATE NOCASE OR d.manufacturer_gtin=?)
                  AND (? = 0 OR p.barcode = ? COLLATE NOCASE OR l.barcode = ? COLLATE NOCASE
                       OR d.manufacturer_gtin = ?)
                ORDER BY CASE WHEN ? IS NULL THEN 2147483647 ELSE COALESCE((SELECT qo.position FROM quick_billing_order qo WHERE qo.business_id=? AND qo.product_id=p.product_id),2147483647) END,
                         CASE WHEN p.barcode = ? THEN 0
                              WHEN p.sku = ? COLLATE NOCASE THEN 1
                              WHEN p.name = ? COLLATE NOCASE THEN 2 ELSE 3 END,
                         p.name COLLATE NOCASE,p.product_id,l.lot_id
                LIMIT ? OFFSET ?
                """;
        // Wraps the query for a substring match. "tea" becomes "%tea%", which matches a name like
        // "Green Tea" because the comparisons use NOCASE.
        String pattern = "%" + normalizedQuery + "%";
        try (Connection conn = RetailDatabase.openConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // Parameters 1 and 2 feed the available_quantity CASE. With no location the CASE
            // yields 0 instead of reading stock_balance.
            if (stockLocationId == null) ps.setNull(1, java.sql.Types.INTEGER);
            else ps.setLong(1, stockLocationId);
            if (stockLocationId == null) ps.setNull(2, java.sql.Types.INTEGER);
            else ps.setLong(2, stockLocationId);
            // Parameter 3 restricts lots to the selected location. With a null location no lot
            // matches, so products that have a product_detail row drop out of the results.
            ps.setObject(3, stockLocationId);
            // Parameters 4 and 5 are the channel pair. A null channel turns off the
            // unavailable-product exclusion.
            ps.setObject(4,channelId);
            ps.setObject(5,channelId);
            ps.setObject(6,categoryId);
            ps.setObject(7,categoryId);
            ps.setObject(8,productId);
            ps.setObject(9,productId);
            // The favourites flag is bound as 1 or 0 because the SQL compares it with 0. Parameter
            // 11 is the business whose favourites are checked.
            ps.setInt(10,favoritesOnly?1:0);
            ps.setObject(11,businessId);
            // Parameters 12 to 14 are substring patterns for name, SKU and product barcode.
            // Parameters 15 and 16 need an exact lot barcode or GTIN match, so a lot or GTIN is
            // found only when the full code is typed.
            ps.setString(12, pattern);
            ps.setString(13, pattern);
            ps.setString(14, pattern);
            ps.setString(15, normalizedQuery);
            ps.setString(16, normalizedQuery);
            // When exactBarcode is 1, parameters 18 to 20 also require an exact product barcode,
            // lot barcode or GTIN match. A name that merely contains the text is then filtered
            // out.
            ps.setInt(17, exactBarcode ? 1 : 0);
            ps.setString(18, normalizedQuery);
            ps.setString(19, normalizedQuery);
            ps.setString(20, normalizedQuery);
            // Parameters 21 and 22 drive the first sort key. Without a business every row gets
            // 2147483647, so order falls to the match rank.
            ps.setObject(21,businessId);
            ps.setObject(22,businessId);
            // Match rank: an exact product barcode sorts first (0), then an exact SKU (1), then an
            // exact name (2), then everything else (3). Ties are broken by name, product id and
            // lot id. For query "A100" equal to a SKU, that product precedes products whose names
            // only contain "A100".
            ps.setString(23,normalizedQuery);
            ps.setString(24,normalizedQuery);
            ps.setString(25,normalizedQuery);
            ps.setInt(26,limit);
            ps.setInt(27,offset);
            // The statement and connection stay open while rows are read, because
            // resolveSellingPrice, ExpiryStockService and the lot lookups reuse conn for each row.
            try (ResultSet rs = ps.executeQuery()) {
                List<SellableProduct> products = new ArrayList<>();
                while (rs.next()) {
                    // getLong returns 0 for SQL NULL, so wasNull keeps a product with no tax group
                    // component as a null taxId rather than id 0.
                    long taxIdValue = rs.getLong("tax_id");
                    Long taxId = rs.wasNull() ? null : taxIdValue;
                    // Quantity is chosen in order. A lot row uses the lot's own quantity. A
                    // tracked product at a known location asks ExpiryStockService for eligible
                    // stock. Otherwise the SQL column is used, which in those remaining cases is
                    // always 0. Lot id and condition disclosure are null when the row has no lot.
                    products.add(new SellableProduct(
                            rs.getLong("product_id"),
                            rs.getString("name"),
                            rs.getString("sku"),
                            rs.getString("barcode"),
                            rs.getLong("unit_id"),
                            rs.getString("unit_code"),
                            resolveSellingPrice(conn,channelId,rs.getLong("product_id"),rs.getBigDecimal("selling_price")),
                            rs.getBigDecimal("purchase_price"),
                            taxId,
                            rs.getBigDecimal("tax_rate"),
                            rs.getInt("track_inventory") == 1,
                            rs.getObject("lot_id")!=null?rs.getBigDecimal("lot_quantity"):rs.getInt("track_inventory") == 1 && stockLocationId != null
                                    ? ExpiryStockService.eligibleStockQuantity(conn,rs.getLong("product_id"),stockLocationId):rs.getBigDecimal("available_quantity"),
                            rs.getObject("lot_id")==null?null:rs.getLong("lot_id"),
                            rs.getObject("lot_id")==null?null:ExceptionService.conditionDisclosure(conn,CatalogService.loadInventoryLot(conn,rs.getLong("lot_id"))),
                            rs.getBoolean("sold_out")
                    ));
                }
                // An empty list means nothing matched; the method never returns null.
                return products;
            }
        }
    }

    /**
     * A channel price overrides the fallback only when a price row exists for this product and the
     * channel is active. With no channel, no row or an inactive channel, the lot or product price
     * read by the main query is kept. The query runs once per product row on the caller's open
     * connection.
     */
    private static BigDecimal resolveSellingPrice(Connection c,Long channelId,long productId,BigDecimal fallback)throws SQLException{
        if(channelId==null)return fallback;
        try(PreparedStatement p=c.prepareStatement("SELECT p.price FROM sales_channel_product_price p JOIN sales_channel s USING(sales_channel_id) WHERE p.sales_channel_id=? AND p.product_id=? AND s.active=1")){
            p.setLong(1,channelId);p.setLong(2,productId);
            try(ResultSet r=p.executeQuery()){return r.next()?r.getBigDecimal(1):fallback;}
        }
    }

    /**
     * Lists active customers alphabetically without regard to case. The connection is closed
     * before the list is returned.
     */
    public List<Customer> listCustomers() throws SQLException {
        String sql = "SELECT customer_id, name, phone FROM customer WHERE active = 1 ORDER BY name COLLATE NOCASE";
        try (Connection conn = RetailDatabase.openConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            List<Customer> customers = new ArrayList<>();
            while (rs.next()) customers.add(new Customer(rs.getLong("customer_id"), rs.getString("name"), rs.getString("phone")));
            return customers;
        }
    }

    /**
     * Active payment methods in their configured display order, then by name.
     */
    public List<PaymentMethod> listPaymentMethods() throws SQLException {
        String sql = "SELECT payment_method_id, code, name FROM payment_method WHERE active = 1 ORDER BY display_order, name COLLATE NOCASE";
        try (Connection conn = RetailDatabase.openConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            List<PaymentMethod> methods = new ArrayList<>();
            while (rs.next()) methods.add(new PaymentMethod(rs.getLong("payment_method_id"), rs.getString("code"), rs.getString("name")));
            return methods;
        }
    }

    /**
     * Prefers the default active location and breaks ties by lowest id. Returns null when no
     * location is active, which callers pass on as "no location".
     */
    public Long findDefaultStockLocationId() throws SQLException {
        String sql = "SELECT stock_location_id FROM stock_location WHERE active = 1 ORDER BY is_default DESC, stock_location_id LIMIT 1";
        try (Connection conn = RetailDatabase.openConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : null;
        }
    }

    /**
     * The default location comes first, the rest follow by name. Only active locations are listed.
     */
    public List<StockLocation> listStockLocations() throws SQLException {
        String sql = "SELECT stock_location_id, name, is_default FROM stock_location WHERE active = 1 ORDER BY is_default DESC, name COLLATE NOCASE";
        try (Connection conn = RetailDatabase.openConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            List<StockLocation> locations = new ArrayList<>();
            while (rs.next()) locations.add(new StockLocation(rs.getLong("stock_location_id"), rs.getString("name"), rs.getInt("is_default") == 1));
            return locations;
        }
    }

    /**
     * Plain sale with no held bill, food ticket, channel order or bill discount. Each overload
     * below adds one argument and passes null or Discount.NONE for the rest.
     */
    public void completeSale(String billNumber, Long customerId, long paymentMethodId, Long createdByUserId,
                             Long stockLocationId, List<CartLine> cartLines) throws SQLException {
        completeSale(billNumber, customerId, paymentMethodId, createdByUserId, stockLocationId, cartLines, null);
    }

    public void completeSale(String billNumber, Long customerId, long paymentMethodId, Long createdByUserId,
                             Long stockLocationId, List<CartLine> cartLines, Long heldBillId) throws SQLException {
        completeSale(billNumber,customerId,paymentMethodId,createdByUserId,stockLocationId,cartLines,heldBillId,null);
    }

    public void completeSale(String billNumber,Long customerId,long paymentMethodId,Long createdByUserId,
                             Long stockLocationId,List<CartLine> cartLines,Long heldBillId,TicketRef ticket)
            throws SQLException {completeSale(billNumber,customerId,paymentMethodId,createdByUserId,stockLocationId,
            cartLines,heldBillId,ticket,null);}

    public void completeSale(String billNumber,Long customerId,long paymentMethodId,Long createdByUserId,
                             Long stockLocationId,List<CartLine> cartLines,Long heldBillId,TicketRef ticket,
                             ExternalOrderRef channel)throws SQLException{
        completeSale(billNumber,customerId,paymentMethodId,createdByUserId,stockLocationId,cartLines,heldBillId,ticket,channel,Discount.NONE);}

    /**
     * Checks run in two phases. Argument and cart checks come before any connection is opened.
     * Database checks and all writes then share one transaction, so a failure at any step leaves
     * no sale, stock movement or payment behind.
     */
    public void completeSale(String billNumber,Long customerId,long paymentMethodId,Long createdByUserId,
                             Long stockLocationId,List<CartLine> cartLines,Long heldBillId,TicketRef ticket,
                             ExternalOrderRef channel,Discount billDiscount) throws SQLException {
        // A ticket with an id settles a food order, which may itself release a held bill through
        // FoodOrderService. Passing both a ticket id and a held bill here is refused.
        if (ticket!=null&&ticket.id()!=null&&heldBillId!=null) throw new IllegalArgumentException("An order cannot also release a held bill.");
        if (billNumber == null || billNumber.isBlank()) throw new IllegalArgumentException("The bill number is missing.");
        if (paymentMethodId <= 0) throw new IllegalArgumentException("Select a payment method.");
        if (cartLines == null || cartLines.isEmpty()) throw new IllegalArgumentException("Add at least one product or service to the bill.");
        for (CartLine line : cartLines) {
            if (line == null || line.product() == null) throw new IllegalArgumentException("Select a valid item.");
            line.options().validateCurrency();
            // Cart lines must be rejected before totals are computed, since a null product would
            // fail inside Discounts.calculate.
            InventoryService.validateQuantity(line.quantity());
        }
        // Stock movements need a location, so a cart with any tracked product and no location
        // stops here before totals are computed.
        if (cartLines.stream().anyMatch(l -> l.product().trackInventory()) && stockLocationId == null)
            throw new IllegalArgumentException("Set up an active stock location before selling inventory products.");
        // Totals are computed once, outside the transaction. The later tax re-checks compare
        // against these values and fail if settings or rates changed in between.
        BillTotals totals = Discounts.calculate(cartLines,billDiscount);
        BigDecimal taxable = totals.taxable();
        BigDecimal tax = totals.tax();
        BigDecimal total = totals.total();
        // A total of zero or less is rejected, for example a cart whose discounts cancel the full
        // amount.
        if (total.signum() <= 0) throw new IllegalArgumentException("The bill total must be greater than zero.");
        try (Connection conn = RetailDatabase.openConnection()) {
            // The caller's auto-commit mode is saved so the finally block can restore it on the
            // shared connection, whether the sale commits or rolls back.
            boolean previousAutoCommit = conn.getAutoCommit();
            try {
                conn.setAutoCommit(false);
                // The write lock is taken before any read that the writes depend on, so checks and
                // inserts see a consistent state.
                InventoryService.acquireWriteLock(conn);
                BillingSettingsService.loadConfiguredSettings(conn);
                // Sold-out and option checks run only for direct sales. A food ticket with an id
                // skips them here and is settled through FoodOrderService.billOrder instead.
                if (ticket==null||ticket.id()==null){
                    SoldOutService.validateSoldOutItems(conn,cartLines,List.of());
                    OptionService.validateProductOptions(conn,cartLines);
                }
                // First re-check: each original line is re-priced with today's taxes and only its
                // own line discount, and must equal the pricing it was quoted with.
                for (CartLine line : cartLines) {
                    if (!TaxCalculator.calculateProductTaxOn(conn,line.product().productId(),
                            line.unitPrice(),line.quantity(),line.lineDiscountAmount(),LocalDate.now()).equals(line.pricing()))
                        throw new IllegalArgumentException("Billing settings or product taxes changed. Reload the items and review the bill before payment.");
                }
                // Second pass uses the lines produced by Discounts.calculate, which carry their share
                // of the bill discount. These are the lines actually stored.
                List<CartLine> billLines=totals.lines();
                // Unlike the first pass, the discount here includes each line's bill-discount
                // share.
                for (CartLine line : billLines) {
                    if (!TaxCalculator.calculateProductTaxOn(conn,line.product().productId(),
                            line.unitPrice(),line.quantity(),line.discountAmount(),LocalDate.now()).equals(line.pricing()))
                        throw new IllegalArgumentException("Billing settings or taxes changed. Review the bill again.");
                }
                // Only a ticket produces an order id. That id later decides the sale channel and
                // whether the order is marked paid.
                Long resultingOrderId=ticket==null?null:new FoodOrderService()
                        .billOrder(conn,ticket,customerId,billLines,createdByUserId,heldBillId);
                // Each line is checked as a SALE movement and given a lot through CatalogService
                // before the held bill, channel and sale rows are written.
                for (CartLine line : billLines) {
                    InventoryService.validateMovement(conn, line.product().productId(), line.product().unitId(),
                            line.product().trackInventory(), line.quantity(), InventoryService.MovementType.SALE);
                    CatalogService.resolveLotForSale(conn,line,stockLocationId,createdByUserId);
                }
                // Confirms inside the lock that the location is still active, even though it was
                // non-null when checked earlier.
                if (billLines.stream().anyMatch(line -> line.product().trackInventory())) InventoryService.requireActiveLocation(conn, stockLocationId);
                // The held bill is released only if its hold number equals this bill number and it
                // is still HELD. Zero updated rows means it was already released or did not match,
                // and the whole sale rolls back.
                if (heldBillId != null) {
                    try (PreparedStatement release = conn.prepareStatement("""
                            UPDATE held_bill SET status='RELEASED', released_at=CURRENT_TIMESTAMP,
                                released_by_user_id=?, updated_at=CURRENT_TIMESTAMP
                            WHERE held_bill_id=? AND hold_number=? AND status='HELD'
                            """)) {
                        release.setObject(1, createdByUserId);
                        release.setLong(2, heldBillId);
                        release.setString(3, billNumber);
                        if (release.executeUpdate() != 1) throw new SQLException("This held bill has already been released.");
                    }
                }
                // A food order's own channel takes precedence over the channel argument.
                ExternalOrderRef saleChannel=resultingOrderId==null?channel:new FoodOrderService().channelRef(conn,resultingOrderId);
                if(saleChannel!=null){
                    SalesChannelService channels=new SalesChannelService();
                    channels.requireActiveChannel(conn,saleChannel,createdByUserId);
                    channels.requireUniqueExternalOrder(conn,saleChannel,resultingOrderId,heldBillId);
                }
                // Payments collected by a platform need an order source.
                if(saleChannel==null&&CatalogService.queryForLong(conn,"SELECT COUNT(*) FROM payment_method WHERE payment_method_id=? AND code='PLATFORM'",paymentMethodId)>0)
                    throw new IllegalArgumentException("Select a platform order source before recording payment collected by a platform.");
                // Sales with no channel are attributed to the active STORE channel, and the sale
                // fails if none is configured.
                long salesId = insertSale(conn, billNumber, customerId, createdByUserId,
                        saleChannel==null?findStoreSalesChannelId(conn):saleChannel.channelId(),
                        totals.subtotal(),totals.discount(),taxable,tax,total,billDiscount);
                // Links the released held bill to the new sale. This needs the sale id, so it can
                // only run after insertSale.
                if(heldBillId!=null)
                    try(PreparedStatement link=conn.prepareStatement("UPDATE held_bill SET sales_id=? WHERE held_bill_id=?")){
                        link.setLong(1,salesId);link.setLong(2,heldBillId);link.executeUpdate();
                    }
                // Sale items must be inserted before the stock transaction, because
                // insertStockTransaction reads back their ids to link each one to its stock
                // movement.
                insertSaleItems(conn, salesId, billLines);
                if(saleChannel!=null)new SalesChannelService()
                        .recordChannelCharge(conn,saleChannel,salesId,paymentMethodId,billLines,taxable,total,createdByUserId);
                // Only tracked lines move stock. A sale made up only of services or untracked
                // goods writes no stock transaction at all.
                List<CartLine> trackedLines = billLines.stream().filter(line -> line.product().trackInventory()).toList();
                if (!trackedLines.isEmpty()) insertStockTransaction(conn, salesId, billNumber, stockLocationId, trackedLines);
                // One payment covers the whole total and is fully allocated to this sale, so the
                // sale is settled in full by a single method.
                long paymentId = insertPayment(conn, billNumber, customerId, paymentMethodId, createdByUserId, total);
                insertPaymentAllocation(conn, paymentId, salesId, total);
                if(resultingOrderId!=null)new FoodOrderService()
                        .markPaid(conn,resultingOrderId,salesId,createdByUserId,billLines);
                // Nothing is visible to other connections until this commit, including the held
                // bill release and the order status change.
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                // Rolls back on database errors and on the IllegalArgumentException and
                // IllegalStateException style checks above, then rethrows the same exception to
                // the caller.
                conn.rollback();
                throw e;
            } finally {
                // Runs after commit or rollback, so a pooled or reused connection returns in the
                // mode it arrived in.
                conn.setAutoCommit(previousAutoCommit);
            }
        }
    }

    /**
     * Chooses one active channel coded STORE. When none exists it throws, which fails the sale
     * rather than storing it without a channel.
     */
    private static long findStoreSalesChannelId(Connection c)throws SQLException{
        try(PreparedStatement p=c.prepareStatement("SELECT sales_channel_id FROM sales_channel WHERE code = 'STORE' AND active = 1 LIMIT 1");
            ResultSet r=p.executeQuery()){
            if(r.next())return r.getLong(1);
        }
        throw new SQLException("The Store sales channel is not configured.");
    }

    /**
     * Writes the sale header as COMPLETED with the current timestamp and zero other charges and
     * round-off. Returns the generated sales id, which every later insert keys on.
     */
    private static long insertSale(Connection conn, String invoiceNumber, Long customerId, Long createdByUserId,
                                   long salesChannelId, BigDecimal subtotal, BigDecimal discount, BigDecimal taxable,
                                   BigDecimal tax, BigDecimal total,Discount billDiscount) throws SQLException {
        String sql = """
                INSERT INTO sales (invoice_number, customer_id, created_by_user_id,
                    sales_channel_id, sales_date, status, subtotal, discount_amount,
                    taxable_amount, tax_amount, other_charges, round_off, total_amount,billing_snapshot,bill_discount_type,bill_discount_value)
                VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP, 'COMPLETED', ?, ?, ?, ?, 0, 0, ?, ?, ?, ?)
                """;
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, invoiceNumber);
            if (customerId == null) ps.setNull(2, java.sql.Types.INTEGER); else ps.setLong(2, customerId);
            if (createdByUserId == null) ps.setNull(3, java.sql.Types.INTEGER); else ps.setLong(3, createdByUserId);
            ps.setLong(4, salesChannelId);
            ps.setBigDecimal(5, subtotal);
            ps.setBigDecimal(6, discount);
            ps.setBigDecimal(7, taxable);
            ps.setBigDecimal(8, tax);
            ps.setBigDecimal(9, total);
            // Stores the billing snapshot text from SnapshotFormatter for this customer alongside
            // the figures. A null customer is passed through unchanged.
            ps.setString(10,SnapshotFormatter.billingSnapshot(conn,customerId));
            // billDiscount must not be null here, since its type name and value are stored. The
            // overloads pass Discount.NONE when no bill discount is given.
            ps.setString(11,billDiscount.type().name());
            ps.setBigDecimal(12,billDiscount.value());
            ps.executeUpdate();
            // If the driver returns no generated key, execution falls through to the exception
            // below even though the row was inserted. The surrounding rollback then removes that
            // row.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getLong(1);
            }
        }
        throw new SQLException("The database did not return the new sale ID.");
    }

    /**
     * Uses INSERT ... SELECT so that name, SKU, unit and tax id come from the product row at sale
     * time. A product that has since become inactive or unsellable inserts nothing and fails the
     * sale.
     */
    private static void insertSaleItems(Connection conn, long salesId, List<CartLine> cartLines) throws SQLException {
        String sql = """
                INSERT INTO sales_item (sales_id, product_id, product_name, sku, barcode,
                    unit_id, quantity, unit_price, discount_amount, taxable_amount,
                    tax_id, tax_rate, tax_amount, line_total,inventory_lot_id,condition_disclosure,tax_snapshot,line_discount_type,line_discount_value,bill_discount_amount,food_options)
                SELECT ?, p.product_id, p.name, p.sku, ?, p.unit_id, ?, ?, ?,
                       ?, (SELECT MIN(c.tax_id) FROM tax_group_component c WHERE c.tax_group_id = p.tax_group_id), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?
                FROM product p
                WHERE p.product_id = ? AND p.active = 1 AND p.is_sellable = 1
                """;
        // One prepared statement is reused for every line. All parameters are rebound on each
        // pass, so no value carries over from the previous line.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (CartLine line : cartLines) {
                ps.setLong(1, salesId);
                // Barcode, tax rate and lot come from the cart's product, so a lot row records the
                // lot barcode and lot-specific values.
                ps.setString(2, line.product().barcode());
                ps.setBigDecimal(3, line.quantity());
                ps.setBigDecimal(4, line.unitPrice());
                ps.setBigDecimal(5, line.discountAmount());
                ps.setBigDecimal(6, line.taxableAmount());
                ps.setBigDecimal(7, line.product().taxRate());
                ps.setBigDecimal(8, line.taxAmount());
                ps.setBigDecimal(9, line.lineTotal());
                ps.setObject(10,line.product().inventoryLotId());
                ps.setString(11,line.product().conditionDisclosure());
                ps.setString(12, SnapshotFormatter.taxBreakdownJson(line.pricing()));
                ps.setString(13,line.discount().type().name());
                ps.setBigDecimal(14,line.discount().value());
                ps.setBigDecimal(15,line.billDiscountAmount());
                ps.setString(16,line.options().json());
                // The product id is the last parameter because it belongs to the WHERE clause,
                // after all the selected values.
                ps.setLong(17, line.product().productId());
                // Exactly one row per line is expected. Zero means the product filter rejected it.
                if (ps.executeUpdate() != 1) throw new SQLException("A selected product is no longer active or sellable.");
            }
        }
    }

    /**
     * Writes one stock transaction per sale with one OUT item per tracked line. Each item is
     * linked back to its sale item, and lot, FIFO and balance consumption happen per line. The
     * header is created as DRAFT and is only moved to COMPLETED once every line has been
     * processed.
     */
    private static void insertStockTransaction(Connection conn, long salesId, String invoiceNumber,
                                               Long stockLocationId, List<CartLine> trackedLines) throws SQLException {
        // For invoice "B-10" the number becomes "STK-SALE-B-10". The idempotency key below uses
        // the sales id, so for sale 42 it is "SALE:42".
        String transactionNumber = "STK-SALE-" + invoiceNumber;
        long transactionId;
        String transactionSql = """
                INSERT INTO stock_transaction (transaction_number, transaction_date,
                    transaction_type, reference_type, reference_id, idempotency_key,
                    stock_location_id, status)
                VALUES (?, CURRENT_TIMESTAMP, 'SALE', 'SALES', ?, ?, ?, 'DRAFT')
                """;
        try (PreparedStatement ps = conn.prepareStatement(transactionSql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, transactionNumber);
            ps.setLong(2, salesId);
            ps.setString(3, "SALE:" + salesId);
            ps.setLong(4, stockLocationId);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (!keys.next()) throw new SQLException("Unable to create the stock transaction.");
                transactionId = keys.getLong(1);
            }
        }
        String itemSql = """
                INSERT INTO stock_transaction_item (stock_transaction_id, product_id,
                    stock_location_id, movement_type, quantity, unit_id,
                    base_quantity, unit_cost, notes)
                VALUES (?, ?, ?, 'OUT', ?, ?, ?, ?, ?)
                """;
        // Tracked sale items in insertion order, matched one by one to the tracked lines below.
        List<Long> saleItemIds=new ArrayList<>();
        // Reads this sale's tracked items in id order. The list lines up position by position with
        // trackedLines, since both follow billLines order filtered to tracked products.
        try(PreparedStatement p=conn.prepareStatement("SELECT i.sales_item_id FROM sales_item i JOIN product p USING(product_id) WHERE i.sales_id=? AND p.track_inventory=1 ORDER BY i.sales_item_id")){
            p.setLong(1,salesId);try(ResultSet r=p.executeQuery()){while(r.next())saleItemIds.add(r.getLong(1));}
        }
        // Walks saleItemIds in step with the loop, so the n-th tracked cart line links to the n-th
        // tracked sale item.
        int saleItemIndex=0;
        try (PreparedStatement ps = conn.prepareStatement(itemSql)) {
            for (CartLine line : trackedLines) {
                ps.setLong(1, transactionId);
                ps.setLong(2, line.product().productId());
                ps.setLong(3, stockLocationId);
                ps.setBigDecimal(4, line.quantity());
                ps.setLong(5, line.product().unitId());
                // Base quantity equals the sold quantity, so no unit conversion happens here.
                ps.setBigDecimal(6, line.quantity());
                ps.setBigDecimal(7, line.product().purchasePrice());
                ps.setString(8, "Sale " + invoiceNumber);
                ps.executeUpdate();
                // The new item's id is read from the connection's last inserted row id right after
                // the insert. It must be read before any other insert on this connection changes
                // that value.
                long stockItemId=ExpiryStockService.lastInsertRowId(conn);
                // Stores the stock item id on the matching sale item. executeSingleUpdate is used
                // for this single-row update.
                CatalogService.executeSingleUpdate(conn,"UPDATE sales_item SET stock_transaction_item_id=? WHERE sales_item_id=?",stockItemId,saleItemIds.get(saleItemIndex++));
                // Stock is consumed in three places for each line: the chosen lot, FIFO stock for
                // the product at this location, and the running location balance.
                CatalogService.consumeInventoryLot(conn,line,stockItemId);
                ExpiryStockService.consumeStockFifo(conn,line.product().productId(),stockLocationId,line.quantity(),stockItemId);
                InventoryService.recordStockOut(conn,stockLocationId,line.product().productId(),line.quantity(),line.product().name());
            }
        }
        // The DRAFT guard means the header is completed only once. Any other update count aborts
        // the sale.
        try (PreparedStatement ps = conn.prepareStatement("UPDATE stock_transaction SET status = 'COMPLETED', updated_at = CURRENT_TIMESTAMP WHERE stock_transaction_id = ? AND status = 'DRAFT'")) {
            ps.setLong(1, transactionId);
            if (ps.executeUpdate() != 1) throw new SQLException("Unable to complete the stock transaction.");
        }
    }

    /**
     * Records the receipt for the full bill total. An open cash drawer is required for this
     * payment method before anything is written.
     */
    private static long insertPayment(Connection conn, String invoiceNumber, Long customerId,
                                      long paymentMethodId, Long createdByUserId, BigDecimal total) throws SQLException {
        // Checked before the insert, so a closed drawer fails the sale with no payment row.
        CashDrawerService.requireOpenDrawer(conn,paymentMethodId);
        String sql = """
                INSERT INTO payment (payment_number, payment_date, payment_direction,
                    payment_type, payment_method_id, customer_id, created_by_user_id,
                    amount, reference_number, status)
                VALUES (?, CURRENT_TIMESTAMP, 'RECEIPT', 'SALES', ?, ?, ?, ?, ?, 'COMPLETED')
                """;
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // For invoice "B-10" the payment number is "RCPT-B-10". The invoice number itself is
            // stored as the reference.
            ps.setString(1, "RCPT-" + invoiceNumber);
            ps.setLong(2, paymentMethodId);
            if (customerId == null) ps.setNull(3, java.sql.Types.INTEGER); else ps.setLong(3, customerId);
            if (createdByUserId == null) ps.setNull(4, java.sql.Types.INTEGER); else ps.setLong(4, createdByUserId);
            ps.setBigDecimal(5, total);
            ps.setString(6, invoiceNumber);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getLong(1);
            }
        }
        throw new SQLException("The database did not return the payment ID.");
    }

    /**
     * Ties the payment to the sale for the given amount. completeSale passes the bill total, so
     * the sale is allocated in full.
     */
    private static void insertPaymentAllocation(Connection conn, long paymentId, long salesId, BigDecimal amount) throws SQLException {
        String sql = "INSERT INTO payment_allocation (payment_id, sales_id, allocated_amount) VALUES (?, ?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, paymentId);
            ps.setLong(2, salesId);
            ps.setBigDecimal(3, amount);
            ps.executeUpdate();
        }
    }

    /**
     * One search result row: a product, or a specific lot of it when inventoryLotId is set. Its
     * price already reflects any channel price, and availableQuantity follows the rules used in
     * queryProducts.
     */
    public record SellableProduct(long productId, String name, String sku, String barcode,
                                  long unitId, String unitCode, BigDecimal sellingPrice,
                                  BigDecimal purchasePrice, Long taxId, BigDecimal taxRate,
                                  boolean trackInventory, BigDecimal availableQuantity,
                                  Long inventoryLotId,String conditionDisclosure,boolean soldOut) {
        /**
         * Shorter form used when sold-out status is unknown, which defaults soldOut to false.
         */
        public SellableProduct(long productId,String name,String sku,String barcode,long unitId,
                               String unitCode,BigDecimal sellingPrice,BigDecimal purchasePrice,Long taxId,
                               BigDecimal taxRate,boolean trackInventory,BigDecimal availableQuantity,
                               Long inventoryLotId,String conditionDisclosure){
            this(productId,name,sku,barcode,unitId,unitCode,sellingPrice,purchasePrice,taxId,taxRate,
                    trackInventory,availableQuantity,inventoryLotId,conditionDisclosure,false);
        }
        /**
         * Non-lot form: lot id and condition disclosure are null and soldOut is false.
         */
        public SellableProduct(long productId, String name, String sku, String barcode, long unitId,
                               String unitCode, BigDecimal sellingPrice, BigDecimal purchasePrice,
                               Long taxId, BigDecimal taxRate, boolean trackInventory, BigDecimal availableQuantity) {
            this(productId,name,sku,barcode,unitId,unitCode,sellingPrice,purchasePrice,taxId,taxRate,
                    trackInventory,availableQuantity,null,null);
        }
        /**
         * Two rows are the same stock when product and lot match. A null lot only equals another
         * null lot, so two lots of one product stay separate.
         */
        public boolean sameStock(SellableProduct other){return productId==other.productId&&Objects.equals(inventoryLotId,other.inventoryLotId);}
        @Override
        public String toString() {
            // Display text such as "Shirt · Sold out · SH-01 · 8901 · Minor defect". The barcode
            // part appears only for lot rows, which identifies which lot was picked.
            return name + (soldOut ? " · Sold out" : "")+(sku == null || sku.isBlank() ? "" : " · " + sku)
                    +(inventoryLotId==null?"":" · "+barcode)+(conditionDisclosure==null?"":" · "+conditionDisclosure);
        }
    }

    /**
     * Shown as the name, followed by " · phone" when a phone number is present.
     */
    public record Customer(long customerId, String name, String phone) {
        @Override public String toString() { return name + (phone == null || phone.isBlank() ? "" : " · " + phone); }
    }

    public record PaymentMethod(long paymentMethodId, String code, String name) {
        @Override public String toString() { return name; }
    }

    /**
     * The default location is marked with a " (Default)" suffix.
     */
    public record StockLocation(long stockLocationId, String name, boolean defaultLocation) {
        @Override public String toString() { return name + (defaultLocation ? " (Default)" : ""); }
    }

    /**
     * A priced cart line. pricing holds the tax result for the line after its line discount plus
     * its share of the bill discount. The accessors derive amounts from it and from the settings
     * it carries.
     */
    public record CartLine(SellableProduct product, BigDecimal quantity, TaxResult pricing,Discount discount,
                           BigDecimal billDiscountAmount,ItemOptions options) {
        /**
         * Chains through the Discount overloads down to quote, with no discount, a zero bill share
         * and no options.
         */
        public CartLine(SellableProduct product, BigDecimal quantity){this(product,quantity,Discount.NONE); }
        /**
         * Uses the supplied pricing as is, without calling quote, so the caller is responsible for
         * it matching the product, quantity and discounts.
         */
        public CartLine(SellableProduct product, BigDecimal quantity,TaxResult pricing){this(product,quantity,pricing,Discount.NONE,BigDecimal.ZERO,ItemOptions.NONE);}
        public CartLine(SellableProduct product,BigDecimal quantity,Discount discount){this(product,quantity,discount,BigDecimal.ZERO);}
        public CartLine(SellableProduct product,BigDecimal quantity,Discount discount,BigDecimal billDiscountAmount){
            this(product,quantity,discount,billDiscountAmount,ItemOptions.NONE);
        }
        public CartLine(SellableProduct product,BigDecimal quantity,Discount discount,BigDecimal billDiscountAmount,ItemOptions options){
            // Computes pricing with quote before the canonical constructor runs, so every line
            // built this way is validated and priced when it is created.
            this(product,quantity,quote(product,quantity,discount,billDiscountAmount,options),discount,billDiscountAmount,options);
        }
        /**
         * Validates quantity, then prices the line with current billing settings. The discount
         * check runs against the rounded gross before taxes are computed.
         */
        private static TaxResult quote(SellableProduct product,BigDecimal quantity,Discount discount,BigDecimal billDiscountAmount,ItemOptions options){
            InventoryService.validateQuantity(quantity);BillingSettings settings=BillingSettingsService.loadSettings();
            // Option charges are added per unit. A price of 100 with a 20 option charge gives a
            // unit price of 120.
            BigDecimal adjustedUnit=product.sellingPrice().add(options.charge());
            // Gross is rounded by the billing settings. At unit price 120 and quantity 2 the gross
            // is 240.
            BigDecimal gross=settings.round(adjustedUnit.multiply(quantity));
            // Total discount is this line's own discount plus its share of the bill discount. A
            // line discount of 30 and a bill share of 10 give 40 against a gross of 240.
            BigDecimal totalDiscount=discount.amount(gross, settings).add(billDiscountAmount);
            // Fails on a negative bill share, or when the combined discount exceeds gross. A
            // discount equal to gross is allowed and leaves zero taxable value.
            if(billDiscountAmount.signum()<0||totalDiscount.compareTo(gross)>0)
                throw new IllegalArgumentException("Discount cannot exceed the item amount.");
            // Tax is computed on the option-adjusted unit price with the full combined discount.
            return TaxCalculator.calculateProductTax(product.productId(),adjustedUnit,quantity,totalDiscount);
        }
        /**
         * Recomputed on each call from the product and options, matching the adjusted unit used in
         * quote.
         */
        public BigDecimal unitPrice(){return product.sellingPrice().add(options.charge());}
        /**
         * Uses the settings stored in pricing rather than reloading them, so values stay
         * consistent with how the line was quoted.
         */
        public BigDecimal grossAmount(){return pricing.settings().round(unitPrice().multiply(quantity));}
        /**
         * The line's own discount only. discountAmount adds the bill share, and the second
         * re-check in completeSale compares against that combined figure.
         */
        public BigDecimal lineDiscountAmount(){return discount.amount(grossAmount(),pricing.settings());}
        public BigDecimal discountAmount(){return lineDiscountAmount().add(billDiscountAmount);}
        public BigDecimal taxableAmount() { return pricing.taxable(); }
        public BigDecimal taxAmount() { return pricing.tax(); }
        public BigDecimal lineTotal() { return pricing.total(); }
    }
}
