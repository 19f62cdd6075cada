/*
 * Parks a billing cart in the held_bill and held_bill_item tables so it can be reopened later, and
 * cancels parked carts by hand or after a configurable number of days. Each write opens its own
 * connection, turns off auto-commit, takes InventoryService's write lock first, and rolls back on
 * any SQLException or RuntimeException before rethrowing. saveHeldBill recomputes totals through
 * Discounts, writes the header through insertHeldBill or updateHeldBill, then writes the item
 * rows; loadHeldBill rebuilds the cart from those rows. Cancellation writes a
 * held_bill_cancellation row, plus a held_bill_auto_cancellation marker for automatic ones, which
 * listHeldBillsByState reads to show 'Automatic' as the canceller.
 */
package in.ovid.retailpos.service;

import static in.ovid.retailpos.database.RetailDatabase.openConnection;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Stores and retrieves one billing cart without recording a sale. */
public class HeldBillService {
    /**
     * One row of listHeldBillsByState: customer falls back to 'Walk-in customer', and the three
     * cancellation fields are empty strings rather than null for bills with no cancellation
     * record.
     */
    public record HeldBillSummary(
            long id, String number, String customer, String heldAt,
            String operator, BigDecimal total, String status,
            String cancelledAt, String cancelledBy, String cancelReason) {}

    /**
     * Reads the single settings row with id 1; setExpiryDays keeps this value within 0 to 3650,
     * where 0 means automatic cancellation is off.
     */
    public int getExpiryDays() throws SQLException {
        try (var c = openConnection()) {
            return (int) CatalogService.queryForLong(c,
                    "SELECT days FROM held_bill_expiry_settings WHERE id=1");
        }
    }

    /**
     * Accepts 0 to 3650 days; 0 makes cancelExpiredHeldBills commit and return 0 without
     * cancelling anything.
     */
    public void setExpiryDays(int days, Long userId) throws SQLException {
        if (days < 0 || days > 3650) throw new IllegalArgumentException(
                "Enter a number of days from 0 to 3650; 0 disables automatic cancellation.");
        try (var c = openConnection()) {
            c.setAutoCommit(false);
            try {
                // The lock and the SETTINGS permission check both run inside the transaction, so a
                // refused permission rolls back and leaves the setting unchanged.
                InventoryService.acquireWriteLock(c);
                CatalogService.requirePermission(c, userId, "SETTINGS");
                CatalogService.executeSingleUpdate(c,
                        "UPDATE held_bill_expiry_settings SET days=? WHERE id=1", days);
                c.commit();
            } catch (SQLException | RuntimeException exception) {
                c.rollback();
                throw exception;
            }
        }
    }

    /** Cancels expired, never-saved held bills, skipping the ids in the protected set. */
    public int cancelExpiredHeldBills(Set<Long> protectedIds) throws SQLException {
        // A null set is refused rather than treated as empty; callers pass the ids to protect, or
        // an empty set to protect none.
        if (protectedIds == null) throw new IllegalArgumentException("Open bill protection is required.");
        try (var c = openConnection()) {
            c.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(c);
                int days = (int) CatalogService.queryForLong(c,
                        "SELECT days FROM held_bill_expiry_settings WHERE id=1");
                // With expiry off the empty transaction is committed and no bill is touched.
                if (days == 0) { c.commit(); return 0; }
                var expired = new ArrayList<Long>();
                // A bill expires once updated_at plus the configured days has passed: with 7 days
                // and updated_at at 10:00 on day 1, it becomes eligible at 10:00 on day 8.
                // Re-saving an existing bill through saveHeldBill refreshes updated_at, so each
                // save restarts the count. Bills already linked to a sale are excluded.
                try (var s = c.prepareStatement("""
                    SELECT held_bill_id FROM held_bill
                    WHERE status='HELD' AND sales_id IS NULL
                      AND datetime(updated_at, '+' || ? || ' days')<=CURRENT_TIMESTAMP""")) {
                    s.setInt(1, days);
                    try (var rows = s.executeQuery()) {
                        // Protected ids are filtered in Java after the query, so they are skipped
                        // and not counted in the returned total.
                        while (rows.next()) if (!protectedIds.contains(rows.getLong(1)))
                            expired.add(rows.getLong(1));
                    }
                }
                // For each expired bill the status change, the cancellation record and the
                // automatic marker are written in that order in one transaction; a failure on any
                // bill rolls back every bill in this run.
                for (long id : expired) {
                    // The update repeats the HELD and unsaved conditions from the selection query.
                    CatalogService.executeSingleUpdate(c, """
                        UPDATE held_bill SET status='CANCELLED',updated_at=CURRENT_TIMESTAMP
                        WHERE held_bill_id=? AND status='HELD' AND sales_id IS NULL""", id);
                    // The INSERT ... SELECT copies the bill's creator from held_bill as the
                    // canceller; the name shown becomes 'Automatic' through the marker row written
                    // below.
                    try (var s=c.prepareStatement("""
                        INSERT INTO held_bill_cancellation(held_bill_id,cancelled_by,reason)
                        SELECT held_bill_id,created_by_user_id,? FROM held_bill WHERE held_bill_id=?""")) {
                        // For a 30-day setting the stored reason reads 'Automatically cancelled
                        // after 30 days without saving.'
                        s.setString(1, "Automatically cancelled after " + days + " days without saving.");
                        s.setLong(2, id); s.executeUpdate();
                    }
                    CatalogService.executeUpdate(c,
                            "INSERT INTO held_bill_auto_cancellation(held_bill_id) VALUES(?)", id);
                }
                // Returns how many bills were cancelled in this run.
                c.commit(); return expired.size();
            } catch (SQLException | RuntimeException exception) { c.rollback(); throw exception; }
        }
    }

    /** Cancels one held bill and records who cancelled it and why. */
    public void cancelHeldBill(long id, String reason, Long userId) throws SQLException {
        // A null reason becomes empty so it fails the same check as a blank one; the 500-character
        // limit applies after trimming.
        String text = reason == null ? "" : reason.trim();
        if (text.isEmpty() || text.length() > 500)
            throw new IllegalArgumentException("Enter a cancellation reason (up to 500 characters).");
        try (var c = openConnection()) {
            c.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(c);
                // Needs the BILLING permission, checked after the lock within the transaction.
                CatalogService.requirePermission(c, userId, "BILLING");
                try (var s = c.prepareStatement("""
                    UPDATE held_bill SET status='CANCELLED',updated_at=CURRENT_TIMESTAMP
                    WHERE held_bill_id=? AND status='HELD' AND sales_id IS NULL""")) {
                    s.setLong(1, id);
                    // Exactly one row must change: zero means the bill was already cancelled,
                    // already tied to a sale, or has no row, and the exception rolls back before
                    // any cancellation record is written.
                    if (s.executeUpdate() != 1) throw new IllegalArgumentException(
                            "This held bill is no longer available. Refresh the list.");
                }
                try (var s = c.prepareStatement(
                        "INSERT INTO held_bill_cancellation(held_bill_id,cancelled_by,reason) VALUES(?,?,?)")) {
                    // Stores the trimmed reason and the user who cancelled.
                    s.setLong(1, id); s.setLong(2, userId); s.setString(3, text);
                    s.executeUpdate();
                }
                c.commit();
            } catch (SQLException | RuntimeException exception) { c.rollback(); throw exception; }
        }
    }

    /**
     * Cart returned by loadHeldBill; the shorter constructors fill in Discount.NONE for the bill
     * discount and null for food details.
     */
    public record HeldBill(long id, String number, Long customerId, List<BillingService.CartLine> lines,
                           SalesChannelService.ExternalOrderRef source, Discounts.Discount discount,
                           FoodTicketInfo food) {
        public HeldBill(long id, String number, Long customerId, List<BillingService.CartLine> lines,
                        SalesChannelService.ExternalOrderRef source) {
            this(id, number, customerId, lines, source, Discounts.Discount.NONE);
        }
        public HeldBill(long id, String number, Long customerId, List<BillingService.CartLine> lines,
                        SalesChannelService.ExternalOrderRef source, Discounts.Discount discount) {
            this(id, number, customerId, lines, source, discount, null);
        }
    }

    /**
     * Food-service details saved with a bill; loadHeldBill returns null in its place when
     * food_ticket_enabled is NULL in the row.
     */
    public record FoodTicketInfo(boolean ticketEnabled,String serviceType,Long tableId,Long waiterId,String notes){}

    /**
     * Lists bills still in HELD status.
     */
    public List<HeldBillSummary> listHeldBills(String query) throws SQLException {
        return listHeldBillsByState(query, false);
    }
    /**
     * Filters on status HELD or CANCELLED and matches the trimmed query anywhere in the hold
     * number or customer name; a null or blank query gives the pattern '%%', which matches every
     * row, and any % or _ typed acts as a LIKE wildcard. Customer and cancellation joins are LEFT
     * joins so walk-in and uncancelled bills still appear, while the creator join is inner.
     * Results are newest held_at first, higher id first on ties.
     */
    public List<HeldBillSummary> listHeldBillsByState(String query,boolean cancelled) throws SQLException { try(var c=openConnection(); var s=c.prepareStatement("""
        SELECT h.*, COALESCE(c.name, 'Walk-in customer') customer_name,
               u.display_name operator_name, COALESCE(a.cancelled_at,'') cancelled_at,
               CASE WHEN ac.held_bill_id IS NOT NULL THEN 'Automatic' ELSE COALESCE(cu.display_name,'') END cancelled_by_name, COALESCE(a.reason,'') cancel_reason
        FROM held_bill h LEFT JOIN customer c ON c.customer_id=h.customer_id
        JOIN app_user u ON u.user_id=h.created_by_user_id
        LEFT JOIN held_bill_cancellation a ON a.held_bill_id=h.held_bill_id
        LEFT JOIN held_bill_auto_cancellation ac ON ac.held_bill_id=h.held_bill_id
        LEFT JOIN app_user cu ON cu.user_id=a.cancelled_by
        WHERE h.status=? AND (h.hold_number LIKE ? OR COALESCE(c.name,'') LIKE ?)
        ORDER BY h.held_at DESC, h.held_bill_id DESC
        """)){String pattern="%"+(query==null?"":query.trim())+"%";s.setString(1,cancelled?"CANCELLED":"HELD");s.setString(2,pattern);s.setString(3,pattern);try(var r=s.executeQuery()){List<HeldBillSummary> out=new ArrayList<>();while(r.next())out.add(new HeldBillSummary(r.getLong("held_bill_id"),r.getString("hold_number"),r.getString("customer_name"),r.getString("held_at"),r.getString("operator_name"),r.getBigDecimal("total_amount"),r.getString("status"),r.getString("cancelled_at"),r.getString("cancelled_by_name"),r.getString("cancel_reason")));return out;}}}

    /**
     * Saves without an external order source, bill discount or food details.
     */
    public long saveHeldBill(Long existingId, String number, Long customerId, Long userId,
                             List<BillingService.CartLine> lines) throws SQLException {
        return saveHeldBill(existingId,number,customerId,userId,lines,null);
    }

    /**
     * Adds an external order source; no bill discount or food details.
     */
    public long saveHeldBill(Long existingId, String number, Long customerId, Long userId,
                             List<BillingService.CartLine> lines,
                             SalesChannelService.ExternalOrderRef source) throws SQLException {
        return saveHeldBill(existingId,number,customerId,userId,lines,source,Discounts.Discount.NONE);
    }

    /**
     * Adds a bill discount; no food details.
     */
    public long saveHeldBill(Long existingId, String number, Long customerId, Long userId,
                             List<BillingService.CartLine> lines,
                             SalesChannelService.ExternalOrderRef source,
                             Discounts.Discount billDiscount) throws SQLException {
        return saveHeldBill(existingId,number,customerId,userId,lines,source,billDiscount,null);
    }

    public long saveHeldBill(Long existingId, String number, Long customerId, Long userId,
                             List<BillingService.CartLine> lines,
                             SalesChannelService.ExternalOrderRef source,
                             Discounts.Discount billDiscount,FoodTicketInfo food) throws SQLException {
        // Input checks run before any connection is opened; every line needs a positive quantity,
        // so a zero or negative one rejects the whole bill.
        if (userId == null) throw new IllegalArgumentException("Sign in before holding a bill.");
        if (number == null || number.isBlank()) throw new IllegalArgumentException("The bill number is missing.");
        if (lines == null || lines.isEmpty()) throw new IllegalArgumentException("Add at least one product before holding a bill.");
        for (BillingService.CartLine line : lines) if (line.quantity() == null || line.quantity().signum() <= 0)
            throw new IllegalArgumentException("Quantity must be greater than zero.");
        // Discounts.calculate returns the lines with their computed amounts, which replace the
        // caller's list, so each stored item carries the discounted taxable, tax and total
        // figures.
        var totals = Discounts.calculate(lines,billDiscount);
        lines = totals.lines(); BigDecimal taxable = totals.taxable(), tax = totals.tax();
        try (var c = openConnection()) {
            c.setAutoCommit(false);
            try {
                // Taken before the validations, so they and the writes below happen in the same
                // locked transaction.
                InventoryService.acquireWriteLock(c);
                SoldOutService.validateSoldOutItems(c, lines, List.of());
                OptionService.validateProductOptions(c, lines);
                // Channel checks apply only to bills with an external source; existingId is passed
                // so the uniqueness check knows which held bill is being saved.
                if (source != null) {
                    var channels = new SalesChannelService();
                    channels.requireActiveChannel(c, source, userId);
                    channels.requireUniqueExternalOrder(c, source, null, existingId);
                }
                // A null existingId inserts a new header; otherwise the HELD header is updated and
                // its items deleted, so the item loop below replaces them instead of adding to
                // them.
                long id = existingId == null
                        ? insertHeldBill(c, number, customerId, userId, taxable, tax)
                        : updateHeldBill(c, existingId, customerId, taxable, tax);
                // insertHeldBill and updateHeldBill store the taxable amount in subtotal as well;
                // this update overwrites subtotal with the pre-discount figure from Discounts and
                // records the discount amount, type and value.
                try (var s = c.prepareStatement(
                        "UPDATE held_bill SET subtotal=?,discount_amount=?,bill_discount_type=?,bill_discount_value=? WHERE held_bill_id=?")) {
                    s.setBigDecimal(1, totals.subtotal()); s.setBigDecimal(2, totals.discount());
                    s.setString(3, billDiscount.type().name()); s.setBigDecimal(4, billDiscount.value());
                    s.setLong(5, id); s.executeUpdate();
                }
                // Source columns are always written, so re-saving a bill without a source sets
                // them to NULL.
                try (var s = c.prepareStatement(
                        "UPDATE held_bill SET source_business_id=?,sales_channel_id=?,external_order_number=? WHERE held_bill_id=?")) {
                    s.setObject(1, source == null ? null : source.businessId());
                    s.setObject(2, source == null ? null : source.channelId());
                    s.setString(3, source == null ? null : source.reference());
                    s.setLong(4, id); s.executeUpdate();
                }
                // Food columns are likewise set to NULL when food is null, which is how
                // loadHeldBill tells that a bill has no food details.
                try (var s = c.prepareStatement(
                        "UPDATE held_bill SET food_ticket_enabled=?,food_service_type=?,food_table_id=?,food_waiter_id=?,notes=? WHERE held_bill_id=?")) {
                    s.setObject(1, food==null?null:food.ticketEnabled()); s.setString(2, food==null?null:food.serviceType());
                    s.setObject(3, food==null?null:food.tableId()); s.setObject(4, food==null?null:food.waiterId());
                    s.setString(5, food==null?null:food.notes()); s.setLong(6, id); s.executeUpdate();
                }
                // Each cart line becomes one item row in list order; loadHeldBill reads them back
                // ordered by item id.
                try (var item = c.prepareStatement("""
                    INSERT INTO held_bill_item (held_bill_id,product_id,product_name,sku,barcode,unit_id,
                        quantity,unit_price,taxable_amount,tax_id,tax_rate,tax_amount,line_total,inventory_lot_id,condition_disclosure,inventory_unit_cost,discount_amount,line_discount_type,line_discount_value,bill_discount_amount,food_options)
                    VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                    """)) {
                    for (var line : lines) {
                        var product = line.product();
                        item.setLong(1, id); item.setLong(2, product.productId());
                        item.setString(3, product.name()); item.setString(4, product.sku());
                        item.setString(5, product.barcode()); item.setLong(6, product.unitId());
                        item.setBigDecimal(7, line.quantity()); item.setBigDecimal(8, product.sellingPrice());
                        item.setBigDecimal(9, line.taxableAmount()); item.setObject(10, product.taxId());
                        item.setBigDecimal(11, product.taxRate()); item.setBigDecimal(12, line.taxAmount());
                        item.setBigDecimal(13, line.lineTotal());
                        item.setObject(14, product.inventoryLotId());
                        item.setString(15, product.conditionDisclosure());
                        item.setBigDecimal(16,product.purchasePrice());
                        item.setBigDecimal(17,line.discountAmount());
                        item.setString(18,line.discount().type().name());
                        item.setBigDecimal(19,line.discount().value());
                        item.setBigDecimal(20,line.billDiscountAmount());
                        // Item options are stored as JSON and parsed back with
                        // ItemOptions.fromJson in loadHeldBill.
                        item.setString(21,line.options().json());
                        item.executeUpdate();
                    }
                }
                // Returns the new or existing held bill id.
                c.commit();
                return id;
            } catch (SQLException | RuntimeException e) { c.rollback(); throw e; }
        }
    }

    /**
     * The subtotal parameter receives the taxable amount and is stored in both subtotal and
     * taxable_amount; total_amount is taxable plus tax, so 100.00 and 18.00 store 118.00.
     */
    private long insertHeldBill(Connection c, String number, Long customerId, Long userId,
                                BigDecimal subtotal, BigDecimal tax) throws SQLException {
        // The header is tied to the user's open POS session, created when none exists.
        long sessionId = openPosSession(c, userId);
        try (var s = c.prepareStatement("""
            INSERT INTO held_bill (hold_number,pos_session_id,customer_id,created_by_user_id,
                subtotal,taxable_amount,tax_amount,total_amount) VALUES (?,?,?,?,?,?,?,?)
            """, Statement.RETURN_GENERATED_KEYS)) {
            s.setString(1, number); s.setLong(2, sessionId); s.setObject(3, customerId);
            s.setLong(4, userId); s.setBigDecimal(5, subtotal); s.setBigDecimal(6, subtotal);
            s.setBigDecimal(7, tax); s.setBigDecimal(8, subtotal.add(tax));
            s.executeUpdate();
            try (var keys = s.getGeneratedKeys()) {
                if (keys.next()) return keys.getLong(1);
            }
        }
        // Reached only when the insert returned no generated key.
        throw new SQLException("Unable to hold bill.");
    }

    /**
     * Rewrites the header customer and totals and refreshes updated_at, which restarts the expiry
     * count in cancelExpiredHeldBills.
     */
    private long updateHeldBill(Connection c, long id, Long customerId,
                                BigDecimal subtotal, BigDecimal tax) throws SQLException {
        try (var s = c.prepareStatement("""
            UPDATE held_bill SET customer_id=?,subtotal=?,taxable_amount=?,tax_amount=?,total_amount=?,
                updated_at=CURRENT_TIMESTAMP WHERE held_bill_id=? AND status='HELD'
            """)) {
            s.setObject(1, customerId); s.setBigDecimal(2, subtotal); s.setBigDecimal(3, subtotal);
            s.setBigDecimal(4, tax); s.setBigDecimal(5, subtotal.add(tax)); s.setLong(6, id);
            // A cancelled bill or unknown id changes no row; this exception rolls back the whole
            // save in saveHeldBill.
            if (s.executeUpdate() != 1) throw new SQLException("This held bill is no longer available.");
        }
        // Old items are removed so saveHeldBill can insert the current lines.
        try (var s = c.prepareStatement("DELETE FROM held_bill_item WHERE held_bill_id=?")) {
            s.setLong(1, id); s.executeUpdate();
        }
        return id;
    }

    /**
     * Reuses the user's OPEN session with the highest session_id; otherwise inserts one numbered
     * 'POS-' plus a random UUID.
     */
    private long openPosSession(Connection c, long userId) throws SQLException {
        try (var s = c.prepareStatement(
                "SELECT session_id FROM pos_session WHERE user_id=? AND status='OPEN' ORDER BY session_id DESC LIMIT 1")) {
            s.setLong(1, userId); try (var r = s.executeQuery()) { if (r.next()) return r.getLong(1); }
        }
        try (var s = c.prepareStatement(
                "INSERT INTO pos_session (session_number,user_id) VALUES (?,?)", Statement.RETURN_GENERATED_KEYS)) {
            s.setString(1, "POS-" + UUID.randomUUID()); s.setLong(2, userId); s.executeUpdate();
            try (var r = s.getGeneratedKeys()) { if (r.next()) return r.getLong(1); }
        }
        throw new SQLException("Unable to open the POS session.");
    }

    /**
     * Reads without taking the write lock or starting a transaction; only bills in HELD status
     * load.
     */
    public HeldBill loadHeldBill(long id) throws SQLException {
        try (var c = openConnection()) {
            String number; Long customerId; SalesChannelService.ExternalOrderRef source;
            Discounts.Discount bill;
            FoodTicketInfo food;
            try (var s = c.prepareStatement("SELECT hold_number,customer_id,source_business_id,sales_channel_id,external_order_number,bill_discount_type,bill_discount_value,food_ticket_enabled,food_service_type,food_table_id,food_waiter_id,notes FROM held_bill WHERE held_bill_id=? AND status='HELD'")) {
                s.setLong(1, id);
                try (var r = s.executeQuery()) {
                    if (!r.next()) throw new SQLException("This held bill is no longer available.");
                    // The bill discount is rebuilt from the stored type code and value.
                    bill=new Discounts.Discount(Discounts.DiscountType.fromCode(r.getString("bill_discount_type")),r.getBigDecimal("bill_discount_value"));
                    number = r.getString(1); long customer = r.getLong(2);
                    // getLong returns 0 for SQL NULL, so wasNull is checked to keep a walk-in
                    // bill's customer as null; the table and waiter ids below use the same check.
                    customerId = r.wasNull() ? null : customer;
                    // A source exists only when sales_channel_id is set.
                    source=r.getObject("sales_channel_id")==null?null:new SalesChannelService.ExternalOrderRef(
                            r.getLong("source_business_id"),r.getLong("sales_channel_id"),r.getString("external_order_number"));
                    Long table=r.getLong("food_table_id");if(r.wasNull())table=null;
                    Long waiter=r.getLong("food_waiter_id");if(r.wasNull())waiter=null;
                    // food stays null when food_ticket_enabled is NULL, matching saveHeldBill
                    // writing NULL for bills saved without food details.
                    food=r.getObject("food_ticket_enabled")==null?null:new FoodTicketInfo(r.getBoolean("food_ticket_enabled"),r.getString("food_service_type"),table,waiter,r.getString("notes"));
                }
            }
            List<BillingService.CartLine> lines = new ArrayList<>();
            // Joins the current product row for purchase cost, inventory tracking and sellability,
            // and the unit for its code; items come back in their saved order.
            try (var s = c.prepareStatement("""
                SELECT i.*,p.purchase_price,p.track_inventory,p.active,p.is_sellable,u.code unit_code
                FROM held_bill_item i JOIN product p ON p.product_id=i.product_id
                JOIN unit u ON u.unit_id=i.unit_id WHERE i.held_bill_id=? ORDER BY i.held_bill_item_id
                """)) {
                s.setLong(1, id);
                try (var r = s.executeQuery()) {
                    while (r.next()) {
                        // A product deactivated or made unsellable since the bill was held blocks
                        // the whole load.
                        if (r.getInt("active")!=1 || r.getInt("is_sellable")!=1) throw new SQLException(
                                "A held product is no longer sellable: " + r.getString("product_name"));
                        Long taxId = r.getLong("tax_id"); if (r.wasNull()) taxId = null;
                        // Price, tax rate, names and codes come from the saved item, not the
                        // current product. Cost is the saved lot cost when the item has an
                        // inventory lot, otherwise the product's current purchase price.
                        lines.add(new BillingService.CartLine(new BillingService.SellableProduct(
                                r.getLong("product_id"), r.getString("product_name"),
                                r.getString("sku"), r.getString("barcode"),
                                r.getLong("unit_id"), r.getString("unit_code"),
                                r.getBigDecimal("unit_price"),
                                r.getObject("inventory_lot_id")==null
                                        ? r.getBigDecimal("purchase_price")
                                        : r.getBigDecimal("inventory_unit_cost"),
                                taxId, r.getBigDecimal("tax_rate"), r.getInt("track_inventory") == 1, BigDecimal.ZERO,
                                r.getObject("inventory_lot_id")==null?null:r.getLong("inventory_lot_id"),
                                r.getString("condition_disclosure")), r.getBigDecimal("quantity"),
                                new Discounts.Discount(Discounts.DiscountType.fromCode(r.getString("line_discount_type")),
                                        r.getBigDecimal("line_discount_value")), BigDecimal.ZERO,
                                ItemOptions.fromJson(r.getString("food_options"))));
                    }
                }
            }
            // A header with no item rows cannot be loaded.
            if (lines.isEmpty()) throw new SQLException("The held bill has no products.");
            // List.copyOf gives the caller an unmodifiable list.
            return new HeldBill(id, number, customerId, List.copyOf(lines),source,bill,food);
        }
    }
}
