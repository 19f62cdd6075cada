package in.ovid.retailpos.service;

import static in.ovid.retailpos.database.Database.openConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Lists sellable products or services and updates their price and tax group. */
public final class ProductService {
    public record ProductSummary(long id,String name,String sku,String barcode,BigDecimal price,
                                 Long taxGroupId,String taxGroup,boolean taxInclusive,boolean receiptTracked){}

    /**
     * Searching requires SETTINGS permission. services selects SERVICE-type products or all other
     * types, and matching on name, SKU or barcode ignores case.
     */
    public List<ProductSummary> searchProducts(boolean services,String query,Long userId) throws SQLException{try(var c=openConnection()){
        CatalogService.requirePermission(c,userId,"SETTINGS");try(var s=c.prepareStatement("""
            SELECT p.product_id,p.name,p.sku,p.barcode,p.selling_price,p.tax_group_id,
                g.name tax_group,g.price_includes_tax,
                EXISTS(SELECT 1 FROM product_detail d WHERE d.product_id=p.product_id) receipt_tracked
            FROM product p JOIN product_type t USING(product_type_id)
            LEFT JOIN tax_group g USING(tax_group_id)
            WHERE p.active=1 AND p.is_sellable=1 AND ((t.code='SERVICE')=?)
                AND (p.name LIKE ? COLLATE NOCASE OR COALESCE(p.sku,'') LIKE ? COLLATE NOCASE
                     OR COALESCE(p.barcode,'') LIKE ? COLLATE NOCASE)
            ORDER BY p.name COLLATE NOCASE,p.product_id
            """)){String p="%"+(query==null?"":query.trim())+"%";s.setBoolean(1,services);
            s.setString(2,p);s.setString(3,p);s.setString(4,p);try(var r=s.executeQuery()){
                var out=new ArrayList<ProductSummary>();while(r.next())out.add(new ProductSummary(
                    r.getLong("product_id"),r.getString("name"),r.getString("sku"),r.getString("barcode"),
                    r.getBigDecimal("selling_price"),r.getObject("tax_group_id")==null?null:r.getLong("tax_group_id"),
                    r.getString("tax_group"),r.getBoolean("price_includes_tax"),r.getBoolean("receipt_tracked")));
                return out;}}}}

    /**
     * Prices one unit with no discount using today's date, without saving anything.
     */
    public TaxCalculator.TaxResult quotePrice(BigDecimal selling,Long taxGroupId)throws SQLException{
        if(selling==null||selling.signum()<0)throw new IllegalArgumentException("Selling price must be zero or greater.");
        try(var c=openConnection()){return TaxCalculator.calculateTaxForGroup(c,taxGroupId,selling,BigDecimal.ONE,
            BigDecimal.ZERO,java.time.LocalDate.now());}}

    public void updateProductPrice(boolean services,ProductSummary itemShown,BigDecimal selling,Long taxGroupId,
                                   Long userId)throws SQLException{
        if(itemShown==null)throw new IllegalArgumentException("Select an item first.");
        if(selling==null||selling.signum()<0)throw new IllegalArgumentException("Selling price must be zero or greater.");
        try(var c=openConnection()){c.setAutoCommit(false);try{
            InventoryService.lockStock(c);CatalogService.requirePermission(c,userId,"SETTINGS");
            // The tax calculation is run here only so that it fails before the update if the group
            // cannot price this amount.
            TaxCalculator.calculateTaxForGroup(c,taxGroupId,selling,BigDecimal.ONE,BigDecimal.ZERO,
                java.time.LocalDate.now());
            if(taxGroupId!=null)try(var s=c.prepareStatement(
                    "SELECT 1 FROM tax_group WHERE tax_group_id=? AND active=1")){s.setLong(1,taxGroupId);
                    try(var r=s.executeQuery()){if(!r.next())throw new IllegalArgumentException(
                            "Choose an active tax group or leave tax empty.");}}
            // This is an optimistic check: the row is updated only if its price and tax group
            // still equal what was shown. Using IS for the tax group lets a null shown group match
            // a null stored group. Any mismatch raises an error asking to refresh.
            try(var s=c.prepareStatement("""
                UPDATE product SET selling_price=?,tax_group_id=?,updated_at=CURRENT_TIMESTAMP
                WHERE product_id=? AND selling_price=? AND tax_group_id IS ? AND active=1 AND is_sellable=1
                  AND product_type_id IN (SELECT product_type_id FROM product_type WHERE ((code='SERVICE')=?))
                """)){s.setBigDecimal(1,selling);s.setObject(2,taxGroupId);s.setLong(3,itemShown.id());
                s.setBigDecimal(4,itemShown.price());s.setObject(5,itemShown.taxGroupId());
                s.setBoolean(6,services);if(s.executeUpdate()!=1)throw new IllegalArgumentException(
                    "The item changed. Refresh and select it again before saving.");}
            c.commit();}catch(SQLException|RuntimeException e){c.rollback();throw e;}}}
}
