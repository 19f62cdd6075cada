/*
 * Offers starter products for a business's types, turns chosen ones into product rows, and keeps a
 * restaurant's cuisine choice, which narrows the restaurant suggestions. Each public call opens
 * its own connection and checks the PRODUCTS permission and an active business. Writes also take
 * the inventory write lock inside a transaction that rolls back on any SQL or runtime failure.
 * Inserts re-run the suggestion query and accept only selections equal to a current suggestion, so
 * suggestions must be listed before they are added.
 */
package in.ovid.retailpos.service;

import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import in.ovid.retailpos.database.RetailDatabase;

public final class ProductCatalogService {
    /**
     * Record equality covers every field, including exists and group; insertSuggestions relies on
     * this to detect stale selections.
     */
    public record StarterSuggestion(String name,String unit,String kind,boolean exists,String group){
        /**
         * Perishable means the group is one of the fixed names in the set. toString joins group,
         * name, unit and a kind label (RAW shows as material / consumption, SERVICE as service,
         * anything else as product), then appends notes for perishable and already existing items.
         */
        public boolean perishable(){return group!=null&&java.util.Set.of("Fresh milk","Long-life and flavoured milk","Curd and yogurt","Dairy beverages","Paneer and cheese","Butter ghee and cream","Ice cream and desserts","Ice cream and desserts - packs","Pantry and milk powder","Loose dairy","Ingredients - dairy and preparation").contains(group);} @Override public String toString(){return (group==null?"":group+" · ")+name+"  ·  "+unit+"  ·  "+(kind.equals("RAW")?"material / consumption":kind.equals("SERVICE")?"service":"product")+(perishable()?" · labelled expiry required":"")+(exists?"  ·  already in products":"");}}

    public List<StarterSuggestion> listSuggestions(long businessId,Long userId)throws SQLException{
        // This is a read-only path: the checks run on the same connection before the query, with
        // no transaction or write lock.
        try(var connection=RetailDatabase.openConnection()){Jdbc.requirePermission(connection,userId,"PRODUCTS");Jdbc.requireActiveBusiness(connection,businessId,false);return querySuggestions(connection,businessId);}}

    public record RestaurantCuisine(String code,String name,boolean selected){@Override public String toString(){return name;}}

    /**
     * Every cuisine is listed with a flag for whether this business chose it. This happens only
     * when the business has the RESTAURANT type; otherwise the outer EXISTS is false and the list
     * is empty.
     */
    public List<RestaurantCuisine> listRestaurantCuisines(long businessId,Long userId)throws SQLException{try(var connection=RetailDatabase.openConnection()){Jdbc.requirePermission(connection,userId,"PRODUCTS");Jdbc.requireActiveBusiness(connection,businessId,false);var result=new ArrayList<RestaurantCuisine>();try(var statement=connection.prepareStatement("SELECT code,name,EXISTS(SELECT 1 FROM business_restaurant_cuisine b WHERE b.business_id=? AND b.cuisine_code=code) FROM restaurant_cuisine WHERE EXISTS(SELECT 1 FROM business_subcategory WHERE business_id=? AND business_type_code='RESTAURANT') ORDER BY name")){statement.setLong(1,businessId);statement.setLong(2,businessId);try(var rows=statement.executeQuery()){while(rows.next())result.add(new RestaurantCuisine(rows.getString(1),rows.getString(2),rows.getBoolean(3)));}}return result;}}

    /**
     * Replaces the whole selection: an empty collection clears it, and null is rejected. Exactly
     * one RESTAURANT subcategory row is required. Codes are de-duplicated by the HashSet, and each
     * one is inserted through a SELECT from restaurant_cuisine. An unknown code therefore inserts
     * zero rows and throws, which also undoes the delete.
     */
    public void saveRestaurantCuisines(long businessId,Long userId,Collection<String> cuisines)throws SQLException{if(cuisines==null)throw new IllegalArgumentException("Choose restaurant cuisines.");try(var connection=RetailDatabase.openConnection()){connection.setAutoCommit(false);try{InventoryService.acquireWriteLock(connection);Jdbc.requirePermission(connection,userId,"PRODUCTS");Jdbc.requireActiveBusiness(connection,businessId,false);try(var check=connection.prepareStatement("SELECT count(*) FROM business_subcategory WHERE business_id=? AND business_type_code='RESTAURANT'")){check.setLong(1,businessId);try(var rows=check.executeQuery()){rows.next();if(rows.getInt(1)!=1)throw new IllegalArgumentException("Choose the restaurant business type first.");}}try(var delete=connection.prepareStatement("DELETE FROM business_restaurant_cuisine WHERE business_id=?")){delete.setLong(1,businessId);delete.executeUpdate();}try(var insert=connection.prepareStatement("INSERT INTO business_restaurant_cuisine(business_id,cuisine_code) SELECT ?,code FROM restaurant_cuisine WHERE code=?")){for(String cuisine:new HashSet<>(cuisines)){insert.setLong(1,businessId);insert.setString(2,cuisine);if(insert.executeUpdate()!=1)throw new IllegalArgumentException("Unknown restaurant cuisine: "+cuisine);}}connection.commit();}catch(SQLException|RuntimeException exception){connection.rollback();throw exception;}}}

    /**
     * The cuisine choice is committed in its own transaction before any product is added, so it
     * stays saved even if the later insert fails. An empty choice only clears the selection and
     * returns 0.
     */
    public int addRestaurantStarterProducts(long businessId,Long userId,Collection<String> cuisines)throws SQLException{saveRestaurantCuisines(businessId,userId,cuisines);if(cuisines.isEmpty())return 0;var names=new HashSet<String>();try(var connection=RetailDatabase.openConnection();var statement=connection.prepareStatement("SELECT name FROM starter_product WHERE type_code='RESTAURANT'");var rows=statement.executeQuery())
        {while(rows.next())names.add(rows.getString(1).toLowerCase(java.util.Locale.ROOT));}
        // Suggestions are listed again after the save, so they already reflect the new cuisines.
        // Only restaurant starter names (compared in lower case) that are not yet present as
        // products are kept.
        var missing=listSuggestions(businessId,userId).stream().filter(v->names.contains(v.name().toLowerCase(java.util.Locale.ROOT))&&!v.exists()).toList();
        // With materialsOnly true, only RAW items get inventory tracking in this path.
        return missing.isEmpty()?0:insertSuggestions(businessId,userId,missing,null,true);}

    /**
     * Joins the starter products of every type linked to the business. A restaurant item shows
     * when it has no cuisine mapping, when the business chose MULTI, or when one of its cuisines
     * is chosen. Rows are grouped by name ignoring case, unit and kind, with max picking one group
     * name. exists is true when a product already has the same trimmed name, ignoring case.
     */
    private List<StarterSuggestion> querySuggestions(Connection connection,long businessId)throws SQLException{
        var result=new ArrayList<StarterSuggestion>();
        try(PreparedStatement statement=connection.prepareStatement("""
                SELECT sp.name,sp.unit_code,sp.kind,EXISTS(SELECT 1 FROM product p WHERE trim(p.name)=trim(sp.name) COLLATE NOCASE), max(g.group_name)
                FROM starter_product sp JOIN business_subcategory b ON b.business_type_code=sp.type_code
                LEFT JOIN starter_product_group g ON g.type_code=sp.type_code AND g.name=sp.name
                WHERE b.business_id=? AND (sp.type_code<>'RESTAURANT'
                  OR NOT EXISTS(SELECT 1 FROM starter_restaurant_cuisine rc WHERE rc.name=sp.name)
                  OR EXISTS(SELECT 1 FROM business_restaurant_cuisine bc WHERE bc.business_id=b.business_id AND bc.cuisine_code='MULTI')
                  OR EXISTS(SELECT 1 FROM starter_restaurant_cuisine rc JOIN business_restaurant_cuisine bc ON bc.cuisine_code=rc.cuisine_code WHERE rc.name=sp.name AND bc.business_id=b.business_id)) GROUP BY sp.name COLLATE NOCASE,sp.unit_code,sp.kind ORDER BY sp.name COLLATE NOCASE
                """)){
                statement.setLong(1,businessId);
                try(var rows=statement.executeQuery()){while(rows.next())result.add(new StarterSuggestion(rows.getString(1),rows.getString(2),rows.getString(3),rows.getBoolean(4),rows.getString(5)));}
        }
        return result;
    }

    /**
     * This is the bulk path: no price is given, so products are created inactive with a zero
     * selling price.
     */
    public int addSuggestions(long businessId,Long userId,Collection<StarterSuggestion> selected)throws SQLException{return insertSuggestionsAtPrice(businessId,userId,selected,null);}

    /**
     * Quick-sell path for one finished product, which is created active at the given price.
     */
    public int addSingleSuggestion(long businessId,Long userId,StarterSuggestion suggestion,java.math.BigDecimal price)throws SQLException{
        if(suggestion==null||!suggestion.kind().equals("GOODS"))throw new IllegalArgumentException("Choose one finished product to sell.");
        // Perishable items are refused here because they need expiry-labelled stock before sale. A
        // zero or negative price is refused next.
        if(suggestion.perishable())throw new IllegalArgumentException("Add this as a draft, configure its price and tax, activate it, then receive stock with the labelled expiry before selling.");
        if(price==null||price.signum()<=0)throw new IllegalArgumentException("Enter a selling price greater than zero.");
        return insertSuggestionsAtPrice(businessId,userId,List.of(suggestion),price);
    }

    private int insertSuggestionsAtPrice(long businessId,Long userId,Collection<StarterSuggestion> selected,java.math.BigDecimal sellingPrice)throws SQLException{return insertSuggestions(businessId,userId,selected,sellingPrice,false);}

    /**
     * Returns how many products were actually inserted; skipped items are not counted. Any failure
     * rolls back every insert in the batch.
     */
    private int insertSuggestions(long businessId,Long userId,Collection<StarterSuggestion> selected,java.math.BigDecimal sellingPrice,boolean materialsOnly)throws SQLException{
        if(selected==null||selected.isEmpty())throw new IllegalArgumentException("Select at least one item.");
        try(Connection connection=RetailDatabase.openConnection()){
            connection.setAutoCommit(false);
            try{
                InventoryService.acquireWriteLock(connection);
                Jdbc.requirePermission(connection,userId,"PRODUCTS");
                Jdbc.requireActiveBusiness(connection,businessId,false);
                if(sellingPrice!=null) {
                    var rounding=BillingSettingsService.readSettings(connection);
                    // The price must already fit the configured decimals. With 2 digits, 12.5
                    // becomes 12.50, but 12.345 fails instead of being rounded.
                    try{sellingPrice=sellingPrice.setScale(rounding.fractionDigits(),RoundingMode.UNNECESSARY);}
                    catch(ArithmeticException exception){throw new IllegalArgumentException("Enter a price using the configured currency precision.");}
                }
                // A fresh catalog is read while the lock is held. A selection that equals no
                // current entry, for example one whose exists flag has since changed, aborts the
                // whole batch.
                var catalog=new HashSet<>(querySuggestions(connection,businessId));int added=0;
                for(StarterSuggestion selectedSuggestion:selected){
                    if(!catalog.contains(selectedSuggestion))throw new IllegalArgumentException("The suggestions changed. Refresh and select them again.");
                    // Suggestions already marked as existing are skipped without error.
                    if(selectedSuggestion.exists())continue;
                    // Counts matching starter rows from non-fashion types only. Zero means the
                    // item comes only from the listed fashion types, which are shown for reference
                    // and not created here.
                    try(var check=connection.prepareStatement("SELECT COUNT(*) FROM starter_product sp JOIN business_subcategory b ON b.business_type_code=sp.type_code\nWHERE b.business_id=? AND sp.name=? AND sp.unit_code=? AND sp.kind=? AND sp.type_code NOT IN ('GARMENTS','FOOTWEAR','FASHION_BOUTIQUE','WOMENSWEAR','MENSWEAR','KIDSWEAR','BRIDAL_OCCASIONWEAR','FASHION_ACCESSORIES')\n")){
                        check.setLong(1,businessId);check.setString(2,selectedSuggestion.name());check.setString(3,selectedSuggestion.unit());check.setString(4,selectedSuggestion.kind());
                        try(var rows=check.executeQuery()){rows.next();if(rows.getInt(1)==0)throw new IllegalArgumentException("Use Fashion Catalog to create garment styles and variants; these suggestions are a reference.");}
                    }
                    // Rechecks by trimmed, case-insensitive name, because the catalog's exists
                    // flags were read before this loop. This also skips a second suggestion with
                    // the same name but another unit once the first has been inserted.
                    try(PreparedStatement duplicate=connection.prepareStatement("SELECT 1 FROM product WHERE trim(name)=trim(?) COLLATE NOCASE")){
                        duplicate.setString(1,selectedSuggestion.name());try(var found=duplicate.executeQuery()){if(found.next())continue;}
                    }
                    Long categoryId=null;
                    // A null or blank group leaves the category null.
                    if(selectedSuggestion.group()!=null&&!selectedSuggestion.group().isBlank()){
                        try(PreparedStatement create=connection.prepareStatement("INSERT OR IGNORE INTO category(name) VALUES(?)")){create.setString(1,selectedSuggestion.group());create.executeUpdate();}
                        // Only an active top-level category with exactly this name is used; if
                        // none is found, the product is saved without a category.
                        try(PreparedStatement find=connection.prepareStatement("SELECT category_id FROM category WHERE parent_category_id IS NULL AND name=? AND active=1")){find.setString(1,selectedSuggestion.group());try(var rows=find.executeQuery()){if(rows.next())categoryId=rows.getLong(1);}}
                    }
                    // SKU and barcode numbers are taken on the same connection, using today's
                    // date.
                    String sku=new in.ovid.retailpos.service.DocumentNumberService().allocateNumber(connection,"SKU",java.time.LocalDate.now());
                    String barcode=new in.ovid.retailpos.service.DocumentNumberService().allocateNumber(connection,"BARCODE",java.time.LocalDate.now());
                    // Product type and unit are resolved by code through INSERT ... SELECT over
                    // active rows. If either is missing or inactive, no row is inserted, the count
                    // check below throws, and the batch rolls back.
                    try(PreparedStatement insert=connection.prepareStatement("""
                        INSERT INTO product(sku,barcode,name,product_type_id,unit_id,category_id,is_purchasable,is_sellable,is_raw_material,is_consumable,is_packaging,track_inventory,purchase_price,selling_price,active,perishability_mode)
                        SELECT ?,?,?,pt.product_type_id,u.unit_id,?,?,?,?,?,?,?,0,?,?,? FROM product_type pt,unit u
                        WHERE pt.code=? AND pt.active=1 AND u.code=? AND u.active=1
                        """)){
                        // Flags come from kind and group. Items are purchasable unless SERVICE and
                        // sellable unless RAW. RAW items outside "Packaging and decorations" are
                        // raw material, every RAW item is consumable, and that group sets
                        // packaging. Inventory is tracked only when no price is given, never for
                        // services, and in materialsOnly mode only for RAW. Active means a price
                        // was given, and RAW is stored under product type GOODS. Example: a RAW
                        // packaging item with no price is consumable, packaging and tracked, but
                        // not sellable, and is inactive at price 0.
                        insert.setString(1,sku);insert.setString(2,barcode);insert.setString(3,selectedSuggestion.name());boolean material=selectedSuggestion.kind().equals("RAW");boolean service=selectedSuggestion.kind().equals("SERVICE");boolean packaging="Packaging and decorations".equals(selectedSuggestion.group());if(categoryId==null)insert.setNull(4,java.sql.Types.INTEGER);else insert.setLong(4,categoryId);insert.setBoolean(5,!service);insert.setBoolean(6,!material);insert.setBoolean(7,material&&!packaging);insert.setBoolean(8,material);insert.setBoolean(9,packaging);insert.setBoolean(10,!service&&sellingPrice==null&&(!materialsOnly||material));insert.setBigDecimal(11,sellingPrice==null?java.math.BigDecimal.ZERO:sellingPrice);insert.setBoolean(12,sellingPrice!=null);insert.setString(13,selectedSuggestion.perishable()?"PERISHABLE":"INHERIT");insert.setString(14,service?"SERVICE":"GOODS");insert.setString(15,selectedSuggestion.unit());
                        if(insert.executeUpdate()!=1)throw new IllegalArgumentException("The required unit or product type is unavailable: "+selectedSuggestion.name());added++;
                    }
                }
                connection.commit();return added;
            }catch(SQLException|RuntimeException exception){connection.rollback();throw exception;}
        }
    }
}
