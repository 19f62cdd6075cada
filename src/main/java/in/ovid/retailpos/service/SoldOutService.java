/*
 * Tracks which food menu items are sold out for a business and enforces that status during
 * billing. Availability changes are appended as rows in food_availability_event. The item's
 * revision is the highest event id for that business and product, or 0. searchMenuItems returns
 * that revision, and markSoldOut refuses to write unless it still matches, so two terminals cannot
 * overwrite each other's change without noticing. Sold-out state is read from food_sold_out by
 * billing checks, which run either on their own connection or inside the caller's transaction.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SoldOutService {
    /**
     * expiresAt is in epoch seconds and is null when the sold-out mark has no expiry.
     */
    public record MenuItemView(long id, String name,String sku,boolean soldOut,
            Long expiresAt,long revision){
        @Override public String toString(){return name+(sku==null?"":" · "+sku)+(soldOut?" · Sold out":"");}
    }
    /**
     * BILLING permission and an active business are required, and at least one of the two food
     * features must be enabled.
     */
    private static void requireFoodMenuAccess(Connection c,long business,Long user)
            throws SQLException{
        CatalogService.requirePermission(c,user,"BILLING");
        CatalogService.requireActiveBusiness(c,business,false);
        var features=new BusinessFeatures();
        if(!features.isEnabled(c,business,"FOOD_ORDERS")
                &&!features.isEnabled(c,business,"FOOD_TICKETS"))
            throw new IllegalArgumentException(
                    "Enable food orders or paid food tickets to manage the menu.");
    }
    /**
     * The stripped query is matched as a substring of name or SKU, or exactly against the barcode.
     * Results are capped at 200 and sorted by name, ignoring case, then by id. When soldOutOnly is
     * false, the "?=0" test lets every sellable item through.
     */
    public static List<MenuItemView> searchMenuItems(long business,Long user,
            String query,boolean soldOutOnly)throws SQLException{
        try(var c=RetailDatabase.openConnection()){requireFoodMenuAccess(c,business,user);
            try(var s=c.prepareStatement("""
                SELECT p.product_id,p.name,p.sku,a.event_id,a.expires_at,
                   COALESCE((SELECT max(event_id) FROM food_availability_event
                   WHERE business_id=? AND product_id=p.product_id),0) revision
                FROM product p LEFT JOIN food_sold_out a ON a.product_id=p.product_id AND a.business_id=?
                WHERE p.active=1 AND p.is_sellable=1 AND (?=0 OR a.event_id IS NOT NULL)
                AND (p.name LIKE ? OR p.sku LIKE ? OR p.barcode=?)
                ORDER BY p.name COLLATE NOCASE,p.product_id LIMIT 200
                """)){CatalogService.bindParameters(s,business,business,soldOutOnly,
                "%"+query.strip()+"%","%"+query.strip()+"%",query.strip());
                var values=new ArrayList<MenuItemView>();
                // An item counts as sold out when a food_sold_out row joins for this business.
                try(var r=s.executeQuery()){while(r.next())values.add(new MenuItemView(
                    r.getLong(1),r.getString(2),r.getString(3),r.getObject(4)!=null,
                    r.getObject(5)==null?null:r.getLong(5),r.getLong(6)));}
                return values;}}}
    public static void markSoldOut(long business,long product,long expectedRevision,
            boolean soldOut,Instant expiresAt,Long user)throws SQLException{
        // Auto-commit is turned off so the checks and the event insert commit together or not at
        // all.
        try(var c=RetailDatabase.openConnection()){c.setAutoCommit(false);try{
            // The lock is taken before the revision is read, so the read and the insert below
            // happen under it.
            InventoryService.acquireWriteLock(c);
            requireFoodMenuAccess(c,business,user);
            if(CatalogService.queryForLong(c,"SELECT COUNT(*) FROM product WHERE product_id=? AND active=1 AND is_sellable=1",product)!=1)
                throw new IllegalArgumentException("Choose an active menu item.");
            long revision=CatalogService.queryForLong(c,
                "SELECT COALESCE(MAX(event_id),0) FROM food_availability_event WHERE business_id=? AND product_id=?",
                business,product);
            // A mismatch means another change has landed since the caller last read the item. The
            // caller must search again to get the new revision.
            if(revision!=expectedRevision)throw new IllegalArgumentException(
                "Availability changed. Refresh the menu and try again.");
            // An expiry is allowed only when marking sold out and must be later than now, to the
            // second. For example, marking an item available with any expiry is refused. A null
            // expiry is always accepted.
            if(expiresAt!=null&&(!soldOut||expiresAt.getEpochSecond()<=Instant.now().getEpochSecond()))
                throw new IllegalArgumentException("Choose a future expiry for the sold-out item.");
            // The event is appended, never updated in place; its new event id becomes the item's
            // next revision.
            CatalogService.executeUpdate(c,
                "INSERT INTO food_availability_event(business_id,product_id,sold_out,expires_at,user_id) VALUES(?,?,?,?,?)",
                business,product,soldOut,
                expiresAt==null?null:expiresAt.getEpochSecond(),user);
            // Any SQL or runtime failure rolls back before being rethrown, so a failed check
            // leaves no event behind.
            c.commit();}catch(SQLException|RuntimeException e){c.rollback();throw e;}}}
    /**
     * Lists distinct order numbers of confirmed orders for this business that contain the product
     * and are not cancelled, completed or served.
     */
    public static List<String> findOpenOrderNumbers(long business,long product,
            Long user)throws SQLException{try(var c=RetailDatabase.openConnection()){
            requireFoodMenuAccess(c,business,user);try(var s=c.prepareStatement("""
                SELECT DISTINCT o.order_number FROM restaurant_order o JOIN restaurant_order_item i USING(restaurant_order_id)
                WHERE o.business_id=? AND i.product_id=? AND o.confirmed=1
                AND o.status NOT IN ('CANCELLED','COMPLETED','SERVED') ORDER BY o.order_number
                """)){CatalogService.bindParameters(s,business,product);
                var values=new ArrayList<String>();try(var r=s.executeQuery()){
                while(r.next())values.add(r.getString(1));return values;}}}}
    /**
     * Opens its own connection and checks food_sold_out by product id alone, with no business
     * filter and no access check.
     */
    public static void ensureNotSoldOut(in.ovid.retailpos.service.BillingService
            .SellableProduct item)throws SQLException{try(var c=RetailDatabase
            .openConnection()){if(CatalogService.queryForLong(c,
            "SELECT COUNT(*) FROM food_sold_out WHERE product_id=?",item.productId())!=0)
            throw new IllegalArgumentException(item.name()+" is sold out.");}}
    /**
     * Runs on the caller's connection, so it sees the caller's uncommitted state. claimed gives,
     * per product, a quantity that may still be sold while the product is sold out. Lines for
     * products that are not sold out are skipped.
     */
    static void validateSoldOutItems(Connection c,List<BillingService.CartLine> lines,
            List<BillingService.CartLine> claimed)
            throws SQLException{
        // Claimed quantities are totalled per product, so repeated claim lines add up.
        var remaining=new HashMap<Long,BigDecimal>();
        for(var line:claimed)remaining.merge(line.product().productId(),line.quantity(),
            BigDecimal::add);
        try(var s=c.prepareStatement("SELECT 1 FROM food_sold_out WHERE product_id=?")){
            for(var line:lines){long id=line.product().productId();
                CatalogService.bindParameters(s,id);try(var r=s.executeQuery()){
                if(!r.next())continue;}
                // For example, with 2 claimed for a sold-out product, lines of 1 and 1 leave 1 and
                // then 0 and pass; a third line of 1 would reach −1 and be refused.
                var updated=remaining.getOrDefault(id,BigDecimal.ZERO)
                    .subtract(line.quantity());
                if(updated.signum()<0)throw new IllegalArgumentException(
                    line.product().name()+" is sold out.");remaining.put(id,updated);}}}
}
