/*
 * Stores and changes restaurant food orders in the database, covering order views with their
 * lines, online-platform details, history, check splits and merges, status actions, billing links
 * and refund corrections. Public entry points open their own connection and check the BILLING
 * permission. Write paths turn off auto-commit, take the inventory write lock, validate, change
 * rows, then commit, or roll back on any SQL or runtime exception. Package-level methods take the
 * caller's connection and leave the commit to the caller. Changes to an existing order bump its
 * revision, which loadEditableOrder checks against the caller's copy, and recordEvent writes a
 * history row with a kitchen ticket and queues print jobs.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import lombok.SneakyThrows;

public class FoodOrderService {

    /**
     * Feature flags for the single active business; getBusinessFeatures returns a null businessId
     * and all flags false when there is not exactly one active business.
     */
    public record BusinessFeatures(Long businessId, boolean orders, boolean tickets, boolean tables, boolean waiters, boolean tableServiceEntry) {}
    /**
     * toString returns only the name, so a list that renders these entries shows the label; the
     * leading entry from queryOptions has a null id and stands for no selection.
     */
    public record NamedOption(Long id, String name) {@Override public String toString() {return name;}}

    public record OnlineDetails(String orderedAt, String platformStatus, String courier, String modifiers,
            BigDecimal customerCharges, BigDecimal merchantOffer, BigDecimal platformOffer, BigDecimal reimbursement) {
        /**
         * Blank texts and zero amounts, so a missing stored row or a null argument still passes
         * the nonnegative and precision checks in saveOnlineDetails.
         */
        public static OnlineDetails empty() {
            return new OnlineDetails("", "", "", "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        }
    }

    /**
     * waiterId is signed: a positive value is an app_user id, and a negative value is a negated
     * restaurant_waiter id, e.g. -7 means waiter row 7. A value of 0 is rejected by
     * validateOrderDetails.
     */
    public record OrderDetails(long businessId, Long customerId, String type, Long tableId, Long waiterId, String notes,
                               Long channelId, String externalNumber, OnlineDetails online) {
        /**
         * Shorter form with no sales channel, an empty external number and null online details.
         */
        public OrderDetails(long businessId, Long customerId, String type, Long tableId, Long waiterId, String notes) {
            this(businessId, customerId, type, tableId, waiterId, notes, null, "", null);
        }
        /**
         * Shorter form with a channel and external number but null online details; saveOrder then
         * falls back to the existing order's online details.
         */
        public OrderDetails(long businessId, Long customerId, String type, Long tableId, Long waiterId, String notes,
                Long channelId, String externalNumber) {
            this(businessId, customerId, type, tableId, waiterId, notes, channelId, externalNumber, null);
        }
    }
    /**
     * Read-only snapshot built by loadOrder; lines holds only the quantities not stopped by
     * refunds.
     */
    public record OrderView(long id, String number, int revision, String flow, String status, boolean confirmed,
                            Long salesId, String invoice, OrderDetails details, String table, String waiter,
                            String source, List<BillingService.CartLine> lines) {
        /**
         * OPEN is shown as DRAFT or CONFIRMED depending on the confirmed flag; any other status is
         * shown unchanged.
         */
        public String state() {
            if ("OPEN".equals(status)) return confirmed ? "CONFIRMED" : "DRAFT";
            return status;
        }
        /**
         * The same closed test (cancelled, completed, or served with a sale) is written out in SQL
         * in searchOrders, validateTable and releaseTable, so a change here needs the same change
         * there.
         */
        public boolean closed() {
            return "CANCELLED".equals(status) || "COMPLETED".equals(status)
                || ("SERVED".equals(status) && salesId != null);
        }
        /**
         * Sums each line's lineTotal; an order with no lines totals zero.
         */
        public BigDecimal total() {
            return lines.stream().map(BillingService.CartLine::lineTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }

    /**
     * SneakyThrows lets SQLException escape unchecked from this method, which does not declare it.
     */
    @SneakyThrows
    public BusinessFeatures getBusinessFeatures() {
        try (var c = RetailDatabase.openConnection()) {
            // Exactly one active business is required; with none or several, the method gives up
            // and reports every feature off.
            if (CatalogService.queryForLong(c, "SELECT COUNT(*) FROM business WHERE active=1") != 1)
                return new BusinessFeatures(null, false, false, false, false, false);
            long id = CatalogService.queryForLong(c, "SELECT business_id FROM business WHERE active=1");
            // Fully qualified name because the nested record of the same name shadows the service
            // class.
            var features = new in.ovid.retailpos.service.BusinessFeatures();
            // table_service_entry is stored as a number, and any nonzero value counts as on.
            return new BusinessFeatures(id,
                features.isEnabled(c, id, "FOOD_ORDERS"), features.isEnabled(c, id, "FOOD_TICKETS"),
                features.isEnabled(c, id, "FOOD_TABLES"), features.isEnabled(c, id, "FOOD_WAITERS"),
                CatalogService.queryForLong(c, "SELECT table_service_entry FROM business WHERE business_id=?", id) != 0);
        }
    }
    /**
     * True when food orders or tickets are enabled, or when any order row exists at all, so past
     * orders stay reachable after the features are turned off.
     */
    @SneakyThrows
    public boolean hasFoodActivity(Long requestingUserId) {
        try (Connection c = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(c, requestingUserId, "BILLING");
            // getBusinessFeatures opens a second connection of its own while c stays open.
            var f = getBusinessFeatures();
            return f.orders() || f.tickets()
                || CatalogService.queryForLong(c, "SELECT COUNT(*) FROM restaurant_order") > 0;
        }
    }
    /**
     * Labels combine name and status, e.g. "T1 (OCCUPIED)", ordered by display order, then by
     * name.
     */
    public List<NamedOption> listTables() { return queryOptions(
        "SELECT restaurant_table_id,table_name||' ('||status||')' FROM restaurant_table WHERE active=1 ORDER BY display_order,table_name"); }
    /**
     * Waiter rows are negated so they share one id space with user ids, matching the sign rule of
     * OrderDetails.waiterId. Both kinds are sorted together by name.
     */
    public List<NamedOption> listWaiters() { return queryOptions("""
        SELECT -restaurant_waiter_id,name FROM restaurant_waiter WHERE active=1
        UNION ALL SELECT user_id,display_name FROM app_user WHERE active=1 ORDER BY 2"""); }
    @SneakyThrows
    private List<NamedOption> queryOptions(String sql) {
        try (var c = RetailDatabase.openConnection(); var st = c.createStatement(); var rs = st.executeQuery(sql)) {
            // The first entry is always the null-id "None" option, ahead of the query rows.
            var list = new ArrayList<NamedOption>(); list.add(new NamedOption(null, "None"));
            while (rs.next()) list.add(new NamedOption(rs.getLong(1), rs.getString(2))); return list;
        }
    }
    /**
     * The trimmed search text is wrapped in % and matched against order number, table name,
     * invoice and external number; an empty search matches every row. When includeClosed is false,
     * closed orders are filtered out, and results come newest first.
     */
    public List<OrderView> searchOrders(String search, boolean includeClosed, Long requestingUserId) throws java.sql.SQLException {
        try (var c = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(c, requestingUserId, "BILLING");
            var ids = new ArrayList<Long>(); try (var ps = c.prepareStatement("""
                SELECT o.restaurant_order_id FROM restaurant_order o
                LEFT JOIN restaurant_table t USING(restaurant_table_id)
                LEFT JOIN sales s USING(sales_id)
                WHERE (? OR (o.status NOT IN ('CANCELLED','COMPLETED') AND NOT(o.status='SERVED' AND o.sales_id IS NOT NULL)))
                  AND (o.order_number LIKE ? OR COALESCE(t.table_name,'') LIKE ? OR COALESCE(s.invoice_number,'') LIKE ? OR COALESCE(o.external_order_number,'') LIKE ?)
                ORDER BY o.restaurant_order_id DESC
                """)) { CatalogService.bindParameters(ps,includeClosed,"%"+search.trim()+"%","%"+search.trim()+"%","%"+search.trim()+"%","%"+search.trim()+"%");
                // Ids are collected first and the statement closed before each order is loaded,
                // since loadOrder runs several queries of its own on the same connection.
                try (var rs=ps.executeQuery()) { while(rs.next()) ids.add(rs.getLong(1));} }
            var list=new ArrayList<OrderView>(); for(long id:ids) list.add(loadOrder(c,id)); return list;
        }
    }

    @SneakyThrows
    public OrderView getOrder(long id, Long requestingUserId) {
        // Permission is checked on the same connection before the order is read.
        try (var c=RetailDatabase.openConnection()) { CatalogService.requirePermission(c,requestingUserId,"BILLING"); return loadOrder(c,id);}
    }
    /**
     * The waiter label prefers the restaurant_waiter name over the user's display name; lines and
     * online details come from separate queries on the same connection.
     */
    OrderView loadOrder(Connection c, long id) throws java.sql.SQLException {
        try (var ps=c.prepareStatement("""
            SELECT o.*,t.table_name,COALESCE(w.name,u.display_name) display_name,s.invoice_number,ch.name source_name FROM restaurant_order o
            LEFT JOIN restaurant_table t USING(restaurant_table_id)
            LEFT JOIN app_user u ON u.user_id=o.waiter_user_id LEFT JOIN restaurant_waiter w ON w.restaurant_waiter_id=o.restaurant_waiter_id LEFT JOIN sales s USING(sales_id) LEFT JOIN sales_channel ch ON ch.sales_channel_id=o.sales_channel_id
            WHERE o.restaurant_order_id=?
            """)) { CatalogService.bindParameters(ps,id); try (var rs=ps.executeQuery()) {
                // An unknown id surfaces as IllegalArgumentException, not as a null view.
                if(!rs.next()) throw new IllegalArgumentException("Order not found.");
                return new OrderView(id,rs.getString("order_number"),rs.getInt("revision"),rs.getString("flow"),rs.getString("status"),
                    rs.getBoolean("confirmed"),readNullableLong(rs,"sales_id"),rs.getString("invoice_number"),new OrderDetails(
                        rs.getLong("business_id"),readNullableLong(rs,"customer_id"),rs.getString("order_type"),readNullableLong(rs,"restaurant_table_id"),
                        readWaiterId(rs),rs.getString("notes"),readNullableLong(rs,"sales_channel_id"),rs.getString("external_order_number"),loadOnlineDetails(c,id)),
                        rs.getString("table_name"),rs.getString("display_name"),rs.getString("source_name"),loadLines(c,id));
        }}}

    /**
     * Returns OnlineDetails.empty() when the order has no stored online row.
     */
    private OnlineDetails loadOnlineDetails(Connection c, long orderId) throws java.sql.SQLException {
        try (var ps = c.prepareStatement("SELECT * FROM food_online_details WHERE restaurant_order_id=?")) {
            CatalogService.bindParameters(ps, orderId);
            try (var rs = ps.executeQuery()) {
                return rs.next() ? new OnlineDetails(
                        rs.getString("platform_ordered_at"), rs.getString("platform_status"),
                        rs.getString("courier"), rs.getString("item_modifiers"),
                        rs.getBigDecimal("customer_charges"), rs.getBigDecimal("merchant_offer"),
                        rs.getBigDecimal("platform_offer"), rs.getBigDecimal("reimbursement")) : OnlineDetails.empty();
            }
        }
    }

    /**
     * A null details argument is stored as the empty record. Texts are trimmed before checking and
     * storing.
     */
    private void saveOnlineDetails(Connection c, long orderId, OnlineDetails details, Long userId) throws java.sql.SQLException {
        var value = details == null ? OnlineDetails.empty() : details;
        if (!trimOrEmpty(value.orderedAt()).isEmpty()) {
            // A space between date and time is turned into 'T' so input in the YYYY-MM-DD HH:MM
            // form parses as an ISO local date-time; a blank value skips parsing.
            try { LocalDateTime.parse(trimOrEmpty(value.orderedAt()).replace(' ', 'T')); }
            catch (java.time.DateTimeException e) { throw new IllegalArgumentException("Enter the platform order time as YYYY-MM-DD HH:MM."); }
        }
        // Each of the three free texts is limited to 1000 characters after trimming.
        for (String text : List.of(trimOrEmpty(value.platformStatus()), trimOrEmpty(value.courier()),
                trimOrEmpty(value.modifiers())))
            if (text.length() > 1_000) throw new IllegalArgumentException("Online order details must be at most 1000 characters each.");
        // Precision check: with 2 fraction digits, 12.50 strips to 12.5 (scale 1) and passes,
        // while 1.005 has scale 3 and fails. Arrays.asList is used because List.of throws on null
        // elements, and the null check below is needed to report a missing amount.
        int fractionDigits = BillingSettingsService.loadConfiguredSettings(c).fractionDigits();
        for (var amount : Arrays.asList(value.customerCharges(), value.merchantOffer(),
                value.platformOffer(), value.reimbursement()))
            if (amount == null || amount.signum() < 0 || amount.stripTrailingZeros().scale() > fractionDigits)
                throw new IllegalArgumentException("Online amounts must be nonnegative and use the configured currency precision.");
        // Upsert keyed on the order id, so repeated saves overwrite one current row.
        CatalogService.executeSingleUpdate(c, """
            INSERT INTO food_online_details(restaurant_order_id,platform_ordered_at,platform_status,courier,item_modifiers,
              customer_charges,merchant_offer,platform_offer,reimbursement)
            VALUES(?,?,?,?,?,?,?,?,?)
            ON CONFLICT(restaurant_order_id) DO UPDATE SET
              platform_ordered_at=excluded.platform_ordered_at,platform_status=excluded.platform_status,
              courier=excluded.courier,item_modifiers=excluded.item_modifiers,customer_charges=excluded.customer_charges,
              merchant_offer=excluded.merchant_offer,platform_offer=excluded.platform_offer,reimbursement=excluded.reimbursement
            """, orderId, trimOrEmpty(value.orderedAt()), trimOrEmpty(value.platformStatus()), trimOrEmpty(value.courier()),
            trimOrEmpty(value.modifiers()), value.customerCharges(), value.merchantOffer(),
            value.platformOffer(), value.reimbursement());
        // INSERT...SELECT copies the order's current revision into the audit row; when there is no
        // matching order row, no event is written.
        CatalogService.executeUpdate(c, """
            INSERT INTO food_online_details_event(restaurant_order_id,revision,user_id,platform_ordered_at,platform_status,courier,
              item_modifiers,customer_charges,merchant_offer,platform_offer,reimbursement)
            SELECT restaurant_order_id,revision,?,?,?,?,?,?,?,?,? FROM restaurant_order WHERE restaurant_order_id=?
            """, userId, trimOrEmpty(value.orderedAt()), trimOrEmpty(value.platformStatus()),
            trimOrEmpty(value.courier()), trimOrEmpty(value.modifiers()), value.customerCharges(),
            value.merchantOffer(), value.platformOffer(), value.reimbursement(), orderId);
    }

    /**
     * remaining is the ordered quantity minus quantities stopped by STOP refunds, rounded to 9
     * places; fully stopped lines are left out. Example: quantity 3 with 1 stopped gives a line of
     * 2.
     */
    private List<BillingService.CartLine> loadLines(Connection c, long id) throws java.sql.SQLException {
        try (var ps=c.prepareStatement("""
            SELECT i.*, ROUND(i.quantity-COALESCE((SELECT SUM(f.quantity) FROM food_refund f
                WHERE f.restaurant_order_item_id=i.restaurant_order_item_id AND f.decision='STOP'),0),9) remaining
            FROM restaurant_order_item i WHERE restaurant_order_id=? AND remaining>0 ORDER BY restaurant_order_item_id
            """)) { CatalogService.bindParameters(ps,id); try (var rs=ps.executeQuery()) { var list=new ArrayList<BillingService.CartLine>();
                // A line whose remaining quantity differs from the ordered one loses its line and
                // bill discounts, since those were set for the full quantity. The returned list is
                // an immutable copy.
                while(rs.next()) list.add(new BillingService.CartLine(new BillingService.SellableProduct(
                rs.getLong("product_id"),rs.getString("product_name"),rs.getString("sku"),rs.getString("barcode"),rs.getLong("unit_id"),
                rs.getString("unit_code"),rs.getBigDecimal("unit_price"),rs.getBigDecimal("purchase_price"),readNullableLong(rs,"tax_id"),
                rs.getBigDecimal("tax_rate"),rs.getBoolean("track_inventory"),BigDecimal.ZERO,readNullableLong(rs,"inventory_lot_id"),rs.getString("condition_disclosure")),
                rs.getBigDecimal("remaining"),rs.getBigDecimal("remaining").compareTo(rs.getBigDecimal("quantity"))!=0
                ? Discounts.Discount.NONE : new Discounts.Discount(Discounts.DiscountType.fromCode(rs.getString("line_discount_type")),rs.getBigDecimal("line_discount_value")),
                rs.getBigDecimal("remaining").compareTo(rs.getBigDecimal("quantity"))!=0
                ? BigDecimal.ZERO : rs.getBigDecimal("bill_discount_amount"),
                ItemOptions.fromJson(rs.getString("food_options")))); return List.copyOf(list);} }
    }
    /**
     * getLong returns 0 for SQL NULL, so wasNull tells a real 0 apart from a missing value.
     */
    private static Long readNullableLong(ResultSet rs, String column) throws java.sql.SQLException {
        var value = rs.getLong(column); return rs.wasNull()?null:value;
    }

    /**
     * Checks permission, then that the business is active, then the feature. The message names
     * Food orders for FOOD_ORDERS and paid food tickets for any other key.
     */
    private void requireFeature(Connection c, long businessId, String key, Long userId) throws java.sql.SQLException {
        CatalogService.requirePermission(c, userId, "BILLING");
        CatalogService.requireActiveBusiness(c, businessId, false);
        if(!new in.ovid.retailpos.service.BusinessFeatures().isEnabled(c,businessId,key)) throw new IllegalArgumentException(
            "Enable "+(key.equals("FOOD_ORDERS")?"Food orders before billing":"Paid food tickets")+" in Business Features first.");
    }

    /**
     * Checks run in this order: legacy flow is read-only, the flow's feature must be on, the
     * revision must match, the order must be open, and it must not yet be billed unless
     * allowBilled is true. Example: the caller holds revision 4 but the row is at 5, so the edit
     * is refused.
     */
    private OrderView loadEditableOrder(Connection c, long id, int revision, Long requestingUserId, boolean allowBilled)
            throws java.sql.SQLException {
        var order = loadOrder(c, id);
        if(order.flow().equals("LEGACY")) throw new IllegalArgumentException("This legacy order is available as read-only history.");
        // ORDER_FIRST orders need FOOD_ORDERS, and any other flow needs FOOD_TICKETS.
        requireFeature(c, order.details().businessId(), order.flow().equals("ORDER_FIRST")?"FOOD_ORDERS":"FOOD_TICKETS", requestingUserId);
        if(order.revision()!=revision) throw new IllegalArgumentException("This order changed in another tab. Reload it before continuing.");
        if(order.closed()) throw new IllegalArgumentException("This order is closed.");
        if(!allowBilled && order.salesId()!=null) throw new IllegalArgumentException("This order is already billed. Use the original bill's return/refund process.");
        return order;
    }
    /**
     * Builds the signed waiter id: a restaurant_waiter id comes back negated, otherwise the user
     * id is returned, or null when both are null.
     */
    private static Long readWaiterId(ResultSet rs) throws java.sql.SQLException {
        var waiterId=readNullableLong(rs,"restaurant_waiter_id");
        return waiterId==null?readNullableLong(rs,"waiter_user_id"):Long.valueOf(-waiterId);
    }
    /**
     * Splits a signed waiter id into its user column: 12 gives 12, while -7, 0 and null give null.
     */
    private static Long positiveOrNull(Long value) { return value==null||value<=0?null:value; }
    /**
     * Splits a signed waiter id into its waiter-row column: -7 gives 7, while 12, 0 and null give
     * null.
     */
    private static Long negativeOrNull(Long value) { return value==null||value>=0?null:-value; }

    /**
     * existing is null for new orders. Table and waiter features are only required when the
     * assignment changes, so an unchanged assignment stays valid after a feature is turned off.
     */
    private void validateOrderDetails(Connection c, OrderDetails d, OrderView existing) throws java.sql.SQLException {
        if(!Set.of("DINE_IN","TAKEAWAY","DELIVERY").contains(d.type())) throw new IllegalArgumentException("Select dine-in, takeaway or delivery.");
        if(d.customerId()!=null && CatalogService.queryForLong(c,"SELECT COUNT(*) FROM customer WHERE customer_id=? AND active=1",d.customerId())!=1) throw new IllegalArgumentException("Select an active customer.");
        var features=new in.ovid.retailpos.service.BusinessFeatures();
        if(d.tableId()!=null) {
            if(!d.type().equals("DINE_IN")) throw new IllegalArgumentException("Only dine-in orders can have a table.");
            // For an unchanged table, the order's own id is passed so validateTable skips the
            // AVAILABLE check and ignores orders in the same split group.
            boolean unchanged = existing!=null && Objects.equals(existing.details().tableId(), d.tableId());
            if(!unchanged && !features.isEnabled(c,d.businessId(),"FOOD_TABLES")) throw new IllegalArgumentException("Enable Food Tables before assigning a table.");
            validateTable(c,d.tableId(),unchanged?existing.id():0L);
        }
        if(d.waiterId()!=null) {
            boolean unchanged = existing!=null && Objects.equals(existing.details().waiterId(), d.waiterId());
            if(!unchanged && !features.isEnabled(c,d.businessId(),"FOOD_WAITERS")) throw new IllegalArgumentException("Enable Food Waiters before assigning a waiter.");
            // 0 is rejected outright; a positive id must be an active user, and a negative id,
            // negated, must be an active restaurant_waiter row.
            if(d.waiterId()==0 || (d.waiterId()>0
                ? CatalogService.queryForLong(c,"SELECT COUNT(*) FROM app_user WHERE user_id=? AND active=1",d.waiterId())
                : CatalogService.queryForLong(c,"SELECT COUNT(*) FROM restaurant_waiter WHERE restaurant_waiter_id=? AND active=1",-d.waiterId()))!=1) throw new IllegalArgumentException("Select an active waiter.");
        }
    }
    /**
     * Runs the new-assignment checks with ownOrderId 0. Any IllegalArgumentException becomes
     * false, while SQL errors still propagate through SneakyThrows.
     */
    @SneakyThrows
    public boolean isTableFree(long tableId) {
        try (var c=RetailDatabase.openConnection()) { validateTable(c,tableId,0); return true;} catch(IllegalArgumentException ignored){return false;}
    }
    /**
     * ownOrderId 0 means a new assignment. Otherwise the table is already held by that order's
     * split group.
     */
    private void validateTable(Connection c, long tableId, long ownOrderId) throws java.sql.SQLException {
        if(CatalogService.queryForLong(c,"SELECT COUNT(*) FROM restaurant_table WHERE restaurant_table_id=? AND active=1 AND status NOT IN ('RESERVED','OUT_OF_SERVICE')",tableId)!=1)
            throw new IllegalArgumentException("The selected table is inactive, reserved or out of service.");
        // Only a new assignment needs the table marked AVAILABLE, because an order keeping its
        // table has already set it to OCCUPIED.
        if(ownOrderId==0 && CatalogService.queryForLong(c,"SELECT COUNT(*) FROM restaurant_table WHERE restaurant_table_id=? AND status='AVAILABLE'",tableId)!=1)
            throw new IllegalArgumentException("The selected table is occupied.");
        // Orders sharing the split root (split_root_id, or the order's own id) are not counted.
        // With ownOrderId 0 the subquery finds no row, so the comparison is against 0.
        if(CatalogService.queryForLong(c, """
                SELECT COUNT(*) FROM restaurant_order WHERE restaurant_table_id=?
                AND COALESCE(split_root_id,restaurant_order_id)<>COALESCE((SELECT COALESCE(split_root_id,restaurant_order_id) FROM restaurant_order WHERE restaurant_order_id=?),0)
                AND status NOT IN ('CANCELLED','COMPLETED') AND NOT(status='SERVED' AND sales_id IS NOT NULL)""",tableId,ownOrderId)>0)
            throw new IllegalArgumentException("Another open order already uses this table.");
    }
    /**
     * Each line must pass its options' currency check, an inventory SALE movement check and
     * nonnegative price and tax.
     */
    private void validateLines(Connection c, List<BillingService.CartLine> lines) throws java.sql.SQLException {
        if(lines==null || lines.isEmpty()) throw new IllegalArgumentException("Add at least one item.");
        for(var line:lines) { line.options().validateCurrency();
            var product=line.product(); InventoryService.validateMovement(c,product.productId(),product.unitId(),product.trackInventory(),line.quantity(),InventoryService.MovementType.SALE);
            if(product.sellingPrice().signum()<0||product.taxRate().signum()<0) throw new IllegalArgumentException("Price and tax cannot be negative."); }
    }

    /**
     * A null id creates a new ORDER_FIRST order; otherwise the order is replaced after the
     * revision check. reason is required only when editing a confirmed order.
     */
    public OrderView saveOrder(Long id, int revision, OrderDetails details, List<BillingService.CartLine> lines,
                               Long requestingUserId, String reason) throws java.sql.SQLException {
        try (var c=RetailDatabase.openConnection()) { c.setAutoCommit(false);
            // The write lock is taken before any read or validation so concurrent writers cannot
            // act on the same state.
            try { InventoryService.acquireWriteLock(c); requireFeature(c,details.businessId(),"FOOD_ORDERS",requestingUserId);
            // allowBilled is false, so billed orders cannot be edited here.
            var existing=id==null?null:loadEditableOrder(c,id,revision,requestingUserId,false);
            if(existing!=null && existing.details().businessId()!=details.businessId()) throw new IllegalArgumentException("Order business cannot change.");
            // Confirmed orders need an ORDER_EDIT reason. The sold-out check receives the
            // confirmed order's current lines, or an empty list otherwise, and the external-number
            // uniqueness check excludes this order's own id.
            if(existing!=null && existing.confirmed()) OperationReasons.findReason(c,"ORDER_EDIT",reason); validateOrderDetails(c,details,existing); requireActiveChannel(c, details, requestingUserId); requireUniqueExternalOrder(c, details, id, null); validateLines(c,lines); SoldOutService.validateSoldOutItems(c,lines,existing!=null&&existing.confirmed()?existing.lines():List.of()); OptionService.validateProductOptions(c,lines);
            // insertOrder already writes lines, online details, queue entry and table status for a
            // new order, so the update block below runs only for edits.
            long orderId=id==null?insertOrder(c,details,lines,requestingUserId,"ORDER_FIRST"):id;
            // Changed content sends a READY or SERVED order back to PREPARING, and the revision is
            // bumped.
            if(id!=null) { CatalogService.executeSingleUpdate(c,"""
                UPDATE restaurant_order SET customer_id=?,order_type=?,restaurant_table_id=?,waiter_user_id=?,restaurant_waiter_id=?,notes=?,
                 sales_channel_id=?,external_order_number=?,revision=revision+1,
                 status=CASE WHEN status IN ('READY','SERVED') THEN 'PREPARING' ELSE status END,updated_at=CURRENT_TIMESTAMP WHERE restaurant_order_id=?""",
                details.customerId(),details.type(),details.tableId(),positiveOrNull(details.waiterId()),negativeOrNull(details.waiterId()),trimOrEmpty(details.notes()),
                details.channelId(),trimOrEmpty(details.externalNumber()),orderId);
              // Lines are replaced as a whole rather than merged.
              try(var ps=c.prepareStatement("DELETE FROM restaurant_order_item WHERE restaurant_order_id=?")){CatalogService.bindParameters(ps,orderId);ps.executeUpdate();}
              insertLines(c,orderId,lines); }
            // When no online details are given, the existing ones are saved again, which still
            // adds an audit row at the new revision. The new table is occupied before the old one
            // is released.
            if(existing!=null) saveOnlineDetails(c, orderId, details.online()==null?existing.details().online():details.online(), requestingUserId); occupyTable(c,details.tableId());
            // releaseTable frees the old table only if no open order still uses it, so an
            // unchanged table stays OCCUPIED.
            if(existing!=null) releaseTable(c,existing.details().tableId());
            // Event action is DRAFT for a new order, REPLACE ORDER for a confirmed edit and EDIT
            // DRAFT otherwise; REPLACE ORDER makes recordEvent look up the ORDER_EDIT reason.
            recordEvent(c,orderId,existing==null?"DRAFT":existing.confirmed()?"REPLACE ORDER":"EDIT DRAFT",reason,requestingUserId);
            // The view is reloaded inside the transaction, so the caller gets exactly what is
            // committed.
            var saved=loadOrder(c,orderId); c.commit(); return saved;
            } catch(java.sql.SQLException|RuntimeException e){c.rollback();throw e;}
        }
    }

    /**
     * newQuantities gives, for each current line in order, how much moves to the new check: 0
     * keeps the line, the full quantity moves it, and anything between splits it. Returns the new
     * check's id.
     */
    public long splitCheck(long id, int revision, List<BigDecimal> newQuantities, Long requestingUserId) throws java.sql.SQLException {
        try (var c=RetailDatabase.openConnection()) { c.setAutoCommit(false); try {
            InventoryService.acquireWriteLock(c); var source=loadUnpaidDineIn(c,id,revision,requestingUserId);
            // A size mismatch means the caller's line list is stale.
            if(newQuantities.size()!=source.lines().size()) throw new IllegalArgumentException("Reload the check.");
            var newLines=new ArrayList<BillingService.CartLine>(); var remainingLines=new ArrayList<BillingService.CartLine>();
            for(int i=0;i<newQuantities.size();i++) { var line=source.lines().get(i); var quantity=newQuantities.get(i);
                if(quantity==null||quantity.signum()<0||quantity.compareTo(line.quantity())>0) throw new IllegalArgumentException("Enter a quantity within the original line quantity.");
                if(quantity.signum()==0) remainingLines.add(line); else if(quantity.compareTo(line.quantity())==0) newLines.add(line); else {
                    InventoryService.validateQuantity(quantity);
                    // A fractional quantity is allowed only when the line's unit permits decimals,
                    // e.g. 1.5 of a whole-unit item is refused.
                    if(quantity.stripTrailingZeros().scale()>0 && CatalogService.queryForLong(c,"SELECT decimal_allowed FROM unit WHERE unit_id=?",line.product().unitId())==0)
                        throw new IllegalArgumentException("Use whole units for "+line.product().name());
                    var newDiscount=line.discount(); var remainingDiscount=newDiscount;
                    // Amount discounts are split in proportion, and the remaining line keeps the
                    // difference so the total is preserved. Example: discount 10 on quantity 3,
                    // moving 1 at two digits with half-up rounding, gives 3.33 moved and 6.67
                    // kept. Other discount types are copied to both lines, and bill discounts
                    // reset to zero.
                    if(newDiscount.type()==Discounts.DiscountType.AMOUNT) {
                        var settings=line.pricing().settings();
                        var moved=newDiscount.value().multiply(quantity).divide(line.quantity(),settings.fractionDigits(),settings.rounding());
                        remainingDiscount=new Discounts.Discount(newDiscount.type(),newDiscount.value().subtract(moved));
                        newDiscount=new Discounts.Discount(newDiscount.type(),moved);
                    }
                    newLines.add(new BillingService.CartLine(line.product(),quantity,newDiscount,BigDecimal.ZERO,line.options())); remainingLines.add(new BillingService.CartLine(line.product(),line.quantity().subtract(quantity),remainingDiscount,BigDecimal.ZERO,line.options()));
                }}
            // Each check must keep at least one line.
            if(remainingLines.isEmpty()||newLines.isEmpty()) throw new IllegalArgumentException("Leave at least one item on each check.");
            // The new check reuses the source's details (table, waiter, channel). insertOrder
            // creates it as an unconfirmed ORDER_FIRST order, and the next update copies the
            // source's status and confirmation.
            long checkId=insertOrder(c,source.details(),newLines,requestingUserId,"ORDER_FIRST");
            // split_root_id points at the source's root so validateTable treats both checks as one
            // table user.
            CatalogService.executeSingleUpdate(c,"UPDATE restaurant_order SET split_root_id=(SELECT COALESCE(split_root_id,restaurant_order_id) FROM restaurant_order WHERE restaurant_order_id=?),status=?,confirmed=? WHERE restaurant_order_id=?",id,source.status(),source.confirmed(),checkId);
            replaceLines(c,id,remainingLines); var oldNumber=source.number(); var newNumber=loadOrder(c,checkId).number();
            String reason="Check split from "+oldNumber+" to "+newNumber+". Already ordered items. Do not prepare twice.";
            // Queue entries follow the moved lines, and both checks get a revision bump and a
            // CHECK SPLIT event carrying the kitchen warning.
            QueueService.moveOrder(c,id,checkId); QueueService.mergeLines(c,id,checkId,newLines,null); touchOrder(c,id,"CHECK SPLIT",reason,requestingUserId); touchOrder(c,checkId,"CHECK SPLIT",reason,requestingUserId); c.commit(); return checkId;
            }catch(java.sql.SQLException|RuntimeException e){c.rollback();throw e;} }
    }
    /**
     * Moves every line of the source check onto the target and cancels the source. Both revisions
     * are checked.
     */
    public void mergeChecks(long sourceId,int sourceRevision,long targetId,int targetRevision,Long requestingUserId) throws java.sql.SQLException {
        if(sourceId==targetId) throw new IllegalArgumentException("Choose a different destination check.");
        try (var c=RetailDatabase.openConnection()) { c.setAutoCommit(false); try {
            InventoryService.acquireWriteLock(c); var source=loadUnpaidDineIn(c,sourceId,sourceRevision,requestingUserId); var target=loadUnpaidDineIn(c,targetId,targetRevision,requestingUserId);
            // Checks must share business, sales channel, confirmation state and status.
            if(source.details().businessId()!=target.details().businessId()||!Objects.equals(source.details().channelId(),target.details().channelId())||source.confirmed()!=target.confirmed()||!source.status().equals(target.status())) throw new IllegalArgumentException("Choose checks with the same sales source and preparation stage.");
            insertLines(c,targetId,source.lines()); var notes=target.details().notes();
            // The source's notes are appended with its number when nonblank and different, e.g.
            // target "No onions" plus source O-12 "Extra spicy" gives "No onions O-12: Extra
            // spicy".
            if(!trimOrEmpty(source.details().notes()).isEmpty()&&!Objects.equals(notes,source.details().notes())) notes=trimOrEmpty(notes)+" "+source.number()+": "+source.details().notes();
            CatalogService.executeSingleUpdate(c,"UPDATE restaurant_order SET notes=? WHERE restaurant_order_id=?",trimOrEmpty(notes),targetId);
            // The source is cancelled and linked to the target through merged_into_id.
            CatalogService.executeSingleUpdate(c,"UPDATE restaurant_order SET status='CANCELLED',merged_into_id=? WHERE restaurant_order_id=?",targetId,sourceId);
            String reason="Move "+source.number()+" onto "+target.number()+". Already ordered items. Use the destination check only.";
            // Queue instructions are the merged notes plus the target's online item modifiers, if
            // any.
            var instructions=trimOrEmpty(notes);
            if(target.details().online()!=null&&!trimOrEmpty(target.details().online().modifiers()).isEmpty()) instructions+=" "+target.details().online().modifiers();
            QueueService.mergeLines(c,sourceId,targetId,source.lines(),instructions);
            // A served source is logged as CHECK MERGED AFTER SERVICE, otherwise as CHECK MERGED
            // OUT. Its table is freed only when no other open order uses it.
            touchOrder(c,sourceId,source.status().equals("SERVED")?"CHECK MERGED AFTER SERVICE":"CHECK MERGED OUT",reason,requestingUserId); touchOrder(c,targetId,"CHECK MERGED IN",reason,requestingUserId); releaseTable(c,source.details().tableId());
            c.commit();}catch(java.sql.SQLException|RuntimeException e){c.rollback();throw e;} }
    }
    /**
     * Split and merge only accept open, unbilled dine-in checks with no external order number.
     */
    private OrderView loadUnpaidDineIn(Connection c,long id,int revision,Long requestingUserId) throws java.sql.SQLException {
        var order=loadEditableOrder(c,id,revision,requestingUserId,false);
        if(!order.details().type().equals("DINE_IN")||!trimOrEmpty(order.details().externalNumber()).isEmpty())
            throw new IllegalArgumentException("Choose an unpaid dine-in check without an external order reference.");
        return order;
    }
    private void replaceLines(Connection c,long id,List<BillingService.CartLine> lines) throws java.sql.SQLException {
        try(var ps=c.prepareStatement("DELETE FROM restaurant_order_item WHERE restaurant_order_id=?")){CatalogService.bindParameters(ps,id);ps.executeUpdate();}
        insertLines(c,id,lines);
    }
    /**
     * Bumps revision and timestamp, then records the event at the new revision.
     */
    private void touchOrder(Connection c,long id,String action,String reason,Long userId) throws java.sql.SQLException {
        CatalogService.executeSingleUpdate(c,"UPDATE restaurant_order SET revision=revision+1,updated_at=CURRENT_TIMESTAMP WHERE restaurant_order_id=?",id);
        recordEvent(c,id,action,reason,userId);
    }

    /**
     * Creates the order row, its queue entry, lines, online details and table occupation on the
     * caller's connection. BILL_FIRST orders are stored as confirmed from the start.
     */
    private long insertOrder(Connection c, OrderDetails d, List<BillingService.CartLine> lines, Long userId, String flow)
            throws java.sql.SQLException {
        // The order number is allocated from the FOOD_ORDER sequence keyed by today's date.
        String number=new DocumentNumberService().allocateNumber(c,"FOOD_ORDER",LocalDate.now());
        long id=CatalogService.executeUpdate(c, """
            INSERT INTO restaurant_order(order_number,business_id,customer_id,order_type,restaurant_table_id,waiter_user_id,
                                         restaurant_waiter_id,notes,created_by_user_id,flow,confirmed,
                                         sales_channel_id,external_order_number)
            VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)""", number,d.businessId(),d.customerId(),d.type(),d.tableId(),
                positiveOrNull(d.waiterId()),negativeOrNull(d.waiterId()),trimOrEmpty(d.notes()),userId,flow,flow.equals("BILL_FIRST"),
                d.channelId(),trimOrEmpty(d.externalNumber()));
        // The queue entry is created before lines are written.
        QueueService.enqueueOrder(c,id,d.businessId());
        insertLines(c,id,lines); saveOnlineDetails(c, id, d.online(), userId); occupyTable(c,d.tableId()); return id;
    }
    /**
     * Each line stores a copy of the product's price, tax, unit, lot and option fields, so later
     * catalog changes leave saved orders unchanged.
     */
    private void insertLines(Connection c, long id, List<BillingService.CartLine> lines) throws java.sql.SQLException {
        for(var line:lines) { var product=line.product(); CatalogService.executeUpdate(c, """
            INSERT INTO restaurant_order_item(restaurant_order_id,product_id,product_name,quantity,unit_price,tax_amount,line_total,
              unit_id,unit_code,sku,barcode,tax_id,tax_rate,purchase_price,track_inventory,inventory_lot_id,condition_disclosure,discount_amount,
              line_discount_type,line_discount_value,bill_discount_amount,food_options)
            VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            """, id,product.productId(),product.name(),line.quantity(),product.sellingPrice(),line.taxAmount(),line.lineTotal(),
                product.unitId(),product.unitCode(),product.sku(),product.barcode(),product.taxId(),product.taxRate(),
                product.purchasePrice(),product.trackInventory(),product.inventoryLotId(),product.conditionDisclosure(),line.discountAmount(),
                line.discount().type().name(),line.discount().value(),line.billDiscountAmount(),line.options().json());
        }
    }

    /**
     * CANCEL rejects billed orders; the other actions are allowed on billed orders that are still
     * open.
     */
    public OrderView applyOrderAction(long id, int revision, String action, Long tableId, Long waiterId,
                                      Long requestingUserId, String reason) throws java.sql.SQLException {
        try (var c=RetailDatabase.openConnection()) { c.setAutoCommit(false);
            try { InventoryService.acquireWriteLock(c); var order=loadEditableOrder(c,id,revision,requestingUserId,!action.equals("CANCEL"));
            switch(action){
                // Confirming re-runs the sold-out and line checks against the saved lines.
                case "CONFIRM"->{ if(order.confirmed()) throw new IllegalArgumentException("Order is already confirmed."); SoldOutService.validateSoldOutItems(c,order.lines(),List.of()); validateLines(c,order.lines()); CatalogService.executeSingleUpdate(c,"UPDATE restaurant_order SET confirmed=1 WHERE restaurant_order_id=?",id);}
                case "CANCEL"->{ OperationReasons.findReason(c,"ORDER_CANCEL",reason); CatalogService.executeSingleUpdate(c,"UPDATE restaurant_order SET status='CANCELLED' WHERE restaurant_order_id=?",id);}
                // TRANSFER revalidates only the new table and waiter against the existing details,
                // then occupies the new table.
                case "TRANSFER"->{ var existing=order.details(); OperationReasons.findReason(c,"ORDER_TRANSFER",reason); validateOrderDetails(c,new OrderDetails(existing.businessId(),existing.customerId(),existing.type(),tableId,waiterId,existing.notes()),order);
                    CatalogService.executeSingleUpdate(c,"UPDATE restaurant_order SET restaurant_table_id=?,waiter_user_id=?,restaurant_waiter_id=? WHERE restaurant_order_id=?",tableId,positiveOrNull(waiterId),negativeOrNull(waiterId),id); occupyTable(c,tableId);}
                // Stages move forward only: PREPARING (index 1) to READY (2) passes, while READY
                // to PREPARING or READY again fails. READY and SERVED also need the queue work
                // settled.
                case "PREPARING","READY","SERVED"->{ if(!order.confirmed()) throw new IllegalArgumentException("Confirm the order first."); if(!action.equals("PREPARING")&&!QueueService.isOrderSettled(c,id)) throw new IllegalArgumentException("Complete kitchen and required packing work before handoff."); var states=List.of("OPEN","PREPARING","READY","SERVED"); if(states.indexOf(action)<=states.indexOf(order.status())) throw new IllegalArgumentException("The order has already reached this stage."); CatalogService.executeSingleUpdate(c,"UPDATE restaurant_order SET status=? WHERE restaurant_order_id=?",action,id);}
                default->throw new IllegalArgumentException("Unknown order action.");
            }
            // Releasing after every action frees the old table once no open order uses it, e.g.
            // after a cancel, a transfer, or serving a billed order.
            CatalogService.executeSingleUpdate(c,"UPDATE restaurant_order SET revision=revision+1,updated_at=CURRENT_TIMESTAMP WHERE restaurant_order_id=?",id); releaseTable(c,order.details().tableId());
            recordEvent(c,id,action,reason,requestingUserId); var saved=loadOrder(c,id); c.commit(); return saved;
            }catch(java.sql.SQLException|RuntimeException e){c.rollback();throw e;}
        }
    }

    /**
     * With a null source id, a new BILL_FIRST ticket is created from the given details and lines.
     * Otherwise the saved order must be confirmed and match the bill's customer and lines. Returns
     * the order id either way.
     */
    long billOrder(Connection c, TicketRef source, Long customerId,
                   List<BillingService.CartLine> lines, Long requestingUserId, Long heldBillId) throws java.sql.SQLException {
        if(source.id()==null) { var d=source.details(); if(d==null) throw new IllegalArgumentException("Food ticket details are missing.");
            requireFeature(c,d.businessId(),"FOOD_TICKETS",requestingUserId); if(!Objects.equals(customerId,d.customerId())) throw new IllegalArgumentException("Ticket customer does not match the bill.");
            // The external-number uniqueness check excludes the held bill being converted.
            validateOrderDetails(c,d,null); requireActiveChannel(c, d, requestingUserId); requireUniqueExternalOrder(c, d, null, heldBillId); validateLines(c,lines); return insertOrder(c,d,lines,requestingUserId,"BILL_FIRST");}
        var order=loadEditableOrder(c,source.id(),source.revision(),requestingUserId,false); if(!order.confirmed()) throw new IllegalArgumentException("Confirm the order before billing.");
        // Lines are compared by lineSignature, so any change of product, price, tax, quantity, lot
        // or options forces a save first.
        if(!Objects.equals(customerId,order.details().customerId())||!lineSignature(lines).equals(lineSignature(order.lines()))) throw new IllegalArgumentException("The bill differs from the saved order. Edit and save the order before billing it.");
        return order.id();
    }

    /**
     * Does nothing when no sales channel is set.
     */
    private void requireActiveChannel(Connection c, OrderDetails d, Long userId) throws java.sql.SQLException {
        if(d.channelId()!=null) new SalesChannelService().requireActiveChannel(c,new SalesChannelService.ExternalOrderRef(d.businessId(),d.channelId(),d.externalNumber()),userId);
    }

    /**
     * Does nothing when no sales channel is set; exceptOrderId and exceptHeldBillId keep the order
     * or held bill from matching itself.
     */
    private void requireUniqueExternalOrder(Connection c, OrderDetails d, Long exceptOrderId, Long exceptHeldBillId) throws java.sql.SQLException {
        if(d.channelId()!=null) new SalesChannelService().requireUniqueExternalOrder(c,new SalesChannelService.ExternalOrderRef(d.businessId(),d.channelId(),d.externalNumber()),exceptOrderId,exceptHeldBillId);
    }

    /**
     * Null when the order has no sales channel.
     */
    SalesChannelService.ExternalOrderRef channelRef(Connection c,long orderId) throws java.sql.SQLException {
        var d=loadOrder(c,orderId).details(); return d.channelId()==null?null:new SalesChannelService.ExternalOrderRef(d.businessId(),d.channelId(),d.externalNumber());
    }

    /**
     * Replaces the order's lines with the billed lines and links each to its sale item. The
     * caller's transaction is expected to roll back on failure.
     */
    void markPaid(Connection c, long orderId, long saleId, Long requestingUserId, List<BillingService.CartLine> billedLines) throws java.sql.SQLException {
        // The order is read before its lines are deleted, so its table id is known for release.
        var order=loadOrder(c,orderId); try(var ps=c.prepareStatement("DELETE FROM restaurant_order_item WHERE restaurant_order_id=?")){CatalogService.bindParameters(ps,orderId);ps.executeUpdate();}
        insertLines(c,orderId,billedLines);
        // Pair each food row with the bill row at the same position.
        try(var ps=c.prepareStatement("""
            WITH bill AS (SELECT sales_item_id, row_number() OVER (ORDER BY sales_item_id) n
              FROM sales_item WHERE sales_id=?),
                 food AS (SELECT restaurant_order_item_id, row_number() OVER (ORDER BY restaurant_order_item_id) n
              FROM restaurant_order_item WHERE restaurant_order_id=?)
            UPDATE restaurant_order_item SET billed_item_id=(
                SELECT sales_item_id FROM bill JOIN food USING(n)
                WHERE food.restaurant_order_item_id=restaurant_order_item.restaurant_order_item_id)
            WHERE restaurant_order_id=?
            """)) { CatalogService.bindParameters(ps,saleId,orderId,orderId); ps.executeUpdate(); }
        // Every billed line must have received a sale item; when the two row counts differ, the
        // SQLException makes the caller roll back.
        if(CatalogService.queryForLong(c,"SELECT COUNT(billed_item_id) FROM restaurant_order_item WHERE restaurant_order_id=?",orderId)!=billedLines.size())
            throw new java.sql.SQLException("Unable to link billed food items.");
        // The sale is attached only if none is set yet, so a second payment cannot replace the
        // first link.
        CatalogService.executeSingleUpdate(c,"UPDATE restaurant_order SET sales_id=?,revision=revision+1,updated_at=CURRENT_TIMESTAMP WHERE restaurant_order_id=? AND sales_id IS NULL",saleId,orderId);
        releaseTable(c,order.details().tableId()); { recordEvent(c,orderId,"PAID","",requestingUserId); }
    }

    /**
     * Reloads the order with refunded STOP quantities already subtracted. If no line remains, the
     * order is cancelled and its table released; otherwise only the revision moves and the status
     * is kept.
     */
    void refundCorrection(Connection c, long orderId, String reason, Long requestingUserId) throws java.sql.SQLException {
        var order=loadOrder(c,orderId);boolean empty=order.lines().isEmpty();
        CatalogService.executeSingleUpdate(c,"UPDATE restaurant_order SET revision=revision+1,status=?,updated_at=CURRENT_TIMESTAMP WHERE restaurant_order_id=?",empty?"CANCELLED":order.status(),orderId);
        if(empty) releaseTable(c,order.details().tableId()); recordEvent(c,orderId,"REFUND CORRECTION",reason,requestingUserId);
    }

    /**
     * Builds a comparable text per line from product, unit, lot, price, tax, tracking, quantity
     * and options JSON, with trailing zeros stripped so 2.50 equals 2.5. Line order matters; names
     * and discounts are not compared.
     */
    private String lineSignature(List<BillingService.CartLine> lines) {
        return lines.stream().map(l->{var p=l.product();return java.util.List.of(p.productId(),p.unitId(),Objects.toString(p.inventoryLotId(),""),
            p.sellingPrice().stripTrailingZeros(),p.taxRate().stripTrailingZeros(),
            p.trackInventory(),l.quantity().stripTrailingZeros(),l.options().json()).toString();}).toList().toString();
    }
    /**
     * Null table ids are ignored.
     */
    private void occupyTable(Connection c,Long tableId) throws java.sql.SQLException { if(tableId!=null) CatalogService.executeSingleUpdate(c,"UPDATE restaurant_table SET status='OCCUPIED',updated_at=CURRENT_TIMESTAMP WHERE restaurant_table_id=?",tableId); }
    /**
     * Frees the table only when no open order uses it, and only from OCCUPIED, so RESERVED or
     * OUT_OF_SERVICE tables keep their status.
     */
    private void releaseTable(Connection c,Long tableId) throws java.sql.SQLException {
        if(tableId!=null&&CatalogService.queryForLong(c,"SELECT COUNT(*) FROM restaurant_order WHERE restaurant_table_id=? AND status NOT IN ('CANCELLED','COMPLETED') AND NOT(status='SERVED' AND sales_id IS NOT NULL)",tableId)==0)
            try(var ps=c.prepareStatement("UPDATE restaurant_table SET status='AVAILABLE',updated_at=CURRENT_TIMESTAMP WHERE restaurant_table_id=? AND status='OCCUPIED'")){CatalogService.bindParameters(ps,tableId);ps.executeUpdate();}
    }

    /**
     * Called from kitchen stations on the caller's connection, with no revision check. BILL_FIRST
     * orders need FOOD_TICKETS, and every other flow needs FOOD_ORDERS here.
     */
    void setKitchenStatus(Connection c, long id, Long requestingUserId, String reason, boolean ready) throws java.sql.SQLException {
        var order=loadOrder(c,id); requireFeature(c,order.details().businessId(),order.flow().equals("BILL_FIRST")?"FOOD_TICKETS":"FOOD_ORDERS",requestingUserId);
        CatalogService.executeSingleUpdate(c,"UPDATE restaurant_order SET status=?,revision=revision+1 WHERE restaurant_order_id=?",ready?"READY":"PREPARING",id);
        recordEvent(c,id,ready?"DISPLAY READY":"STATION COMPLETE",reason,requestingUserId);
    }

    private void recordEvent(Connection c, long id, String action, String reason, Long userId) throws java.sql.SQLException {
        // The queue may change the order while applying the event; the view is reloaded then so
        // the ticket reflects the change.
        var order=loadOrder(c,id); if(QueueService.applyOrderEvent(c,order,action)) order=loadOrder(c,id);
        // Only replace, cancel and transfer map to a configured reason type that must be found.
        String operationKey=switch(action){case "REPLACE ORDER"->"ORDER_EDIT";case "CANCEL"->"ORDER_CANCEL";case "TRANSFER"->"ORDER_TRANSFER";default->null;};
        var operation=operationKey==null?null:OperationReasons.findReason(c,operationKey,reason);
        // Refund corrections, check events and station events keep the free-text reason. Other
        // actions store the configured reason's name, or an empty string.
        String storedReason=action.equals("REFUND CORRECTION")||action.startsWith("CHECK ")||action.equals("DISPLAY READY")||action.equals("STATION COMPLETE")?reason:operation==null?"":operation.name();
        // The ticket text stored with the event is built from the order as it stands after this
        // change.
        CatalogService.executeUpdate(c,"INSERT INTO food_order_event(restaurant_order_id,revision,action,reason,operation_reason_id,user_id,ticket) VALUES(?,?,?,?,?,?,?)",id,order.revision(),action,storedReason,operation==null?null:operation.id(),userId,
                buildKitchenTicket(order,action,storedReason));
        new FoodPrintService().enqueuePrintJobs(c,order,action,storedReason);
    }
    /**
     * toString joins revision, action, time and operator for display in a history list.
     */
    public record OrderEvent(int revision, String action, String at, String operator, String ticket) {
        @Override public String toString() {return "Revision "+revision+" · "+action+" · "+at+" · "+operator;}
    }
    /**
     * A null id means a new ticket described by details; otherwise id and revision name a saved
     * order.
     */
    public record TicketRef(Long id, int revision, OrderDetails details) {}
    /**
     * Newest revision first; the inner join leaves out events whose user row is missing.
     */
    public List<OrderEvent> listHistory(long id, Long requestingUserId) throws java.sql.SQLException {
        try (var c=RetailDatabase.openConnection()) { CatalogService.requirePermission(c,requestingUserId,"BILLING");try(var ps=c.prepareStatement("""
                SELECT e.*,u.display_name FROM food_order_event e JOIN app_user u ON u.user_id=e.user_id
                WHERE restaurant_order_id=? ORDER BY revision DESC
                """)){CatalogService.bindParameters(ps,id);try(var rs=ps.executeQuery()){var list=new ArrayList<OrderEvent>();
            while(rs.next()) list.add(new OrderEvent(rs.getInt("revision"),rs.getString("action"),rs.getString("created_at"),rs.getString("display_name"),rs.getString("ticket"))); return list;}}
        }
    }
    /**
     * Formats each online-details audit row as a text block, newest revision first.
     */
    public String onlineHistoryText(long orderId, Long requestingUserId) throws java.sql.SQLException {
        try (var c = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(c, requestingUserId, "BILLING");
            var out = new StringBuilder();
            try (var ps = c.prepareStatement("""
                    SELECT e.*,u.display_name FROM food_online_details_event e
                    JOIN app_user u ON u.user_id=e.user_id WHERE restaurant_order_id=? ORDER BY revision DESC""")) {
                CatalogService.bindParameters(ps, orderId);
                try (var rs = ps.executeQuery()) { while (rs.next())
                    out.append("Revision ").append(rs.getInt("revision")).append(" · ").append(rs.getString("created_at"))
                            .append(" · ").append(rs.getString("display_name")).append('\n')
                            .append("Platform order time: ").append(rs.getString("platform_ordered_at"))
                            .append(" · Status: ").append(rs.getString("platform_status")).append('\n')
                            .append("Courier: ").append(rs.getString("courier")).append('\n')
                            .append("Item instructions: ").append(rs.getString("item_modifiers")).append('\n')
                            .append("Customer charges: ").append(rs.getString("customer_charges"))
                            .append(" · Merchant offer: ").append(rs.getString("merchant_offer"))
                            .append(" · Platform offer: ").append(rs.getString("platform_offer"))
                            .append(" · Reimbursement: ").append(rs.getString("reimbursement")).append("\n\n");
                } }
            // Returns a fixed message when there are no rows.
            return out.isEmpty() ? "No recorded online order details." : out.toString();
        }
    }

    /**
     * getOrder opens its own connection and checks permission; the order must already have a sale
     * and invoice.
     */
    public String buildBillToken(long id, Long requestingUserId) throws java.sql.SQLException {
        var order=getOrder(id,requestingUserId);
        if(order.salesId()==null||order.invoice()==null) throw new IllegalArgumentException("This order has not been billed yet.");
        // Sums completed returns against the sale; any positive total adds the refund warning
        // below.
        BigDecimal refunded=BigDecimal.ZERO; try(var c=RetailDatabase.openConnection();var ps=c.prepareStatement("SELECT COALESCE(SUM(total_amount),0) FROM sales_return WHERE sales_id=? AND status='COMPLETED'")){CatalogService.bindParameters(ps,order.salesId());try(var rs=ps.executeQuery()){rs.next();refunded=rs.getBigDecimal(1);}}
        var b=new StringBuilder(LanguageManager.translateMultiline("PAID BILL / COLLECTION TOKEN\nTOKEN: ")).append(order.number()).append(LanguageManager.translateMultiline("\nService: ")).append(serviceLabel(order.details().type())).append('\n');
        if(order.table()!=null) b.append(LanguageManager.translateMultiline("Table: ")).append(order.table()).append('\n'); if(order.waiter()!=null) b.append(LanguageManager.translateMultiline("Waiter: ")).append(order.waiter()).append('\n');
        if(order.source()!=null) b.append(LanguageManager.translateMultiline("Source: ")).append(order.source()).append('\n');
        if(!trimOrEmpty(order.details().externalNumber()).isBlank()) b.append(LanguageManager.translateMultiline("External order: ")).append(order.details().externalNumber()).append('\n');
        // A closed order gets a do-not-prepare warning ahead of the invoice text.
        if(order.closed()) b.append(LanguageManager.translateMultiline("ALREADY SERVED / CLOSED — DO NOT PREPARE AGAIN\n"));
        if(refunded.signum()>0) b.append(LanguageManager.translateMultiline("REFUND RECORDED — VERIFY BEFORE FULFILMENT\nOriginal bill follows; see sales returns for refund details.\n"));
        // The customer invoice text follows the header, and the order notes and item instructions
        // come last.
        b.append('\n').append(new SnapshotFormatter().invoiceTextForCustomer(order.invoice(),requestingUserId));
        if(!trimOrEmpty(order.details().notes()).isBlank()) b.append(LanguageManager.translateMultiline("\nInstructions: ")).append(order.details().notes()).append('\n');
        if(order.details().online()!=null&&!trimOrEmpty(order.details().online().modifiers()).isBlank()) b.append(LanguageManager.translateMultiline("Item instructions: ")).append(order.details().online().modifiers()).append('\n');
        return b.toString();
    }

    /**
     * Pure text builder from an order view, with no database access; recordEvent stores its result
     * with each event.
     */
    public static String buildKitchenTicket(OrderView order, String action, String reason) {
        var b=new StringBuilder(LanguageManager.translateMultiline("KITCHEN / PARCEL TICKET\n")).append(order.number()).append(LanguageManager.translateMultiline(" · Revision ")).append(order.revision()).append("\n").append(LanguageManager.translate(action)).append("\n");
        if(action.equals("REFUND CORRECTION")) b.append(LanguageManager.translateMultiline("Stop preparation and handoff of removed quantities. Discard earlier tickets.\n"));
        // Merged-out checks take the first warning, then cancelled orders, then drafts; any other
        // order is marked as the full current order.
        if(action.equals("CHECK MERGED OUT")) b.append(LanguageManager.translateMultiline("CHECK CLOSED — MOVE EXISTING ITEMS TO DESTINATION. DO NOT DISCARD OR PREPARE AGAIN.\n"));
        else if(order.status().equals("CANCELLED")) b.append(LanguageManager.translateMultiline("CANCELLED — STOP THIS ORDER\n"));
        else if(!order.confirmed()) b.append(LanguageManager.translateMultiline("DRAFT — DO NOT PREPARE\n"));
        else b.append(LanguageManager.translateMultiline("FULL CURRENT ORDER — NOT ADDITIONAL ITEMS\nUse the latest revision only.\n"));
        if(order.source()!=null) b.append(LanguageManager.translateMultiline("Source: ")).append(order.source()).append("\n");
        if(!trimOrEmpty(order.details().externalNumber()).isBlank()) b.append(LanguageManager.translateMultiline("External order: ")).append(order.details().externalNumber()).append("\n");
        b.append(serviceLabel(order.details().type())).append(" · ").append(LanguageManager.translate(order.state())).append("\n");
        if(order.table()!=null) b.append(LanguageManager.translateMultiline("Table: ")).append(order.table()).append("\n");
        if(order.waiter()!=null) b.append(LanguageManager.translateMultiline("Waiter: ")).append(order.waiter()).append("\n");
        b.append(order.salesId()==null?LanguageManager.translate("NOT BILLED"):LanguageManager.translateMultiline("PAID · Bill ")+order.invoice()).append("\n\n");
        // Quantities lose trailing zeros, e.g. 2.000 prints as 2, and option summaries follow on
        // an indented line.
        for(var l:order.lines()){b.append(l.quantity().stripTrailingZeros().toPlainString()).append(" × ").append(l.product().name()).append("\n");if(!l.options().empty())b.append("  ").append(l.options().summary()).append("\n");}
        if(!trimOrEmpty(order.details().notes()).isBlank()) b.append(LanguageManager.translateMultiline("\nInstructions: ")).append(order.details().notes()).append("\n");
        if(order.details().online()!=null&&!trimOrEmpty(order.details().online().modifiers()).isBlank()) b.append(LanguageManager.translateMultiline("Item instructions: ")).append(order.details().online().modifiers()).append("\n");
        if(!trimOrEmpty(reason).isBlank()) b.append(LanguageManager.translateMultiline("\nReason: ")).append(reason).append("\n");
        return b.append(LanguageManager.translateMultiline("\nFulfilment ticket; not a tax invoice.\n")).toString();
    }
    /**
     * Turns the underscore into a space and translates it, e.g. DINE_IN becomes "DINE IN". When no
     * translation exists, the raw code is returned.
     */
    private static String serviceLabel(String type) {var raw=type.replace('_',' ');var translated=LanguageManager.translate(raw);return translated.equals(raw)?type:translated;}
    /**
     * Null becomes an empty string, so callers can call isEmpty or isBlank without null checks.
     */
    private static String trimOrEmpty(String value) {return value==null?"":value.trim();}
}
