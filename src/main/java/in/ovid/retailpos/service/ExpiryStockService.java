/*
 * Tracks perishable stock as dated batches kept next to the plain per-location stock balance, and
 * decides how much of that stock may be used under the shop's expiry policy. A product's
 * perishability and shelf life come from its own settings, with gaps filled by walking up its
 * category chain. Receipts create or reuse batches, and issues draw them down earliest-expiry
 * first. Existing undated stock can be given an expiry, and expired batches can be written off as
 * disposals. Every write first checks that the EXPIRY business feature is on. Stock that has no
 * batch row counts as the gap between the plain balance and the sum of the batch balances.
 */
package in.ovid.retailpos.service;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import in.ovid.retailpos.database.RetailDatabase;

/**
 * Static methods take a caller's Connection so they can run inside the caller's transaction;
 * instance methods open and close their own connection.
 */
public class ExpiryStockService 
{
	public record PerishabilityPolicy(boolean perishable, Integer shelfLifeDays) {}
	/**
	 * Only the exact value BLOCK blocks expired stock; any other stored value, including null,
	 * behaves as a warning-only policy.
	 */
	public record ExpiryPolicy(String expiredStockPolicy, int warningDays) { public boolean blockExpired(){return "BLOCK".equals(expiredStockPolicy);} }
	public record StockBatchRow(long productId,Long batchId,long locationId,String product,String batch,String location,String unit,LocalDate expiry,BigDecimal quantity,String status) {}
	public record DisposalRecord(String number,String date,String product,String batch,String unit,BigDecimal quantity,String operator,String reason){}
	/**
	 * One batch's positive balance at a location, with its parsed expiry and whether the batch row
	 * is active.
	 */
	private record BatchBalance(long id,BigDecimal quantity,LocalDate expiry,boolean active){}
/**
 * A null mode is treated as INHERIT, and any unrecognised value also falls through to the inherit
 * label.
 */
public static String perishabilityLabel(String mode){return switch(mode==null?"INHERIT":mode){case "PERISHABLE"->"Perishable";case "NON_PERISHABLE"->"Not perishable";default->"Inherit defaults";};}

public static Integer parseShelfLifeDays(Object value){
if(value==null||value.toString().isBlank()) return null;
// BigDecimal parsing accepts "7" or "7.0" as 7, while "7.5" or a value beyond int range makes
// intValueExact throw. Zero is folded into blank, meaning no shelf life.
try{int d=new BigDecimal(value.toString()).intValueExact(); if(d==0)return null; if(d<0||d>365_000)throw new ArithmeticException(); return d;}
catch(ArithmeticException | NumberFormatException ex){throw new IllegalArgumentException("Shelf life must be a whole number of days between 1 and 365000, or blank.");}
}

public static void validatePerishabilitySettings(String mode,Integer shelfLifeDays){
// Only the three listed modes are accepted; the label method above shows any other value as
// inherit.
if(!List.of("INHERIT","PERISHABLE","NON_PERISHABLE").contains(mode)) throw new IllegalArgumentException("Choose a valid perishability setting.");
if(shelfLifeDays!=null&&(shelfLifeDays<=0||shelfLifeDays>365_000)) throw new IllegalArgumentException("Enter a positive whole number of shelf-life days.");
}

public static PerishabilityPolicy loadProductPolicy(Connection c,long productId)throws SQLException{
// The product row is read first, and its own non-INHERIT mode or non-null shelf life wins over
// anything found on categories.
String mode; Integer days; Long cat;
try(var ps=c.prepareStatement("SELECT perishability_mode,shelf_life_days,category_id FROM product WHERE product_id=?")){
ps.setLong(1,productId); try(var r=ps.executeQuery()){ if(!r.next()) throw new IllegalArgumentException("Item is unavailable."); mode=r.getString(1); days=readNullableInt(r,2); long ci=r.getLong(3); cat=r.wasNull()?null:ci; }}
Set<Long> seen=new HashSet<>();
// The seen set stops the walk if the parent links form a loop, and a missing category row ends it
// early. The mode is fixed by the first non-INHERIT category, while the walk continues until a
// shelf life is found. Example: product INHERIT with no days, category NON_PERISHABLE with no
// days, parent PERISHABLE with 30 days gives not perishable with 30 days.
while(cat!=null&&seen.add(cat)){
try(var ps=c.prepareStatement("SELECT perishability_mode,shelf_life_days,parent_category_id FROM category WHERE category_id=?")){
ps.setLong(1,cat); try(var r=ps.executeQuery()){ if(!r.next()) break; if("INHERIT".equals(mode)&&!"INHERIT".equals(r.getString(1))) mode=r.getString(1); if(days==null) days=readNullableInt(r,2); long pi=r.getLong(3); cat=r.wasNull()?null:pi; }}
}
// A chain that stays INHERIT to the top resolves to not perishable.
return new PerishabilityPolicy("PERISHABLE".equals(mode),days);
}
public PerishabilityPolicy findProductPolicy(long productId)throws SQLException{try(var c=RetailDatabase.openConnection()){return loadProductPolicy(c,productId);}}

public boolean isExpiryTrackingEnabled()throws SQLException{try(var c=RetailDatabase.openConnection()){return isExpiryTrackingEnabled(c);}}
private static Integer readNullableInt(ResultSet resultSet,int column)throws SQLException{int value=resultSet.getInt(column);return resultSet.wasNull()?null:value;}

public static boolean isExpiryTrackingEnabled(Connection connection)throws SQLException{
// The feature flag is read for the lowest-numbered active business; with no active business,
// tracking counts as off.
try(var statement=connection.createStatement();var resultSet=statement.executeQuery("SELECT business_id FROM business WHERE active=1 ORDER BY business_id LIMIT 1")){
return resultSet.next()&&new BusinessFeatures().isEnabled(connection,resultSet.getLong(1),"EXPIRY");}}

public boolean hasExpiryData()throws SQLException{
try(var c=RetailDatabase.openConnection()){
// Even when tracking is off, this still reports true if any batch row was ever recorded.
if(isExpiryTrackingEnabled(c)) return true;
try(var statement=c.createStatement();var r=statement.executeQuery("SELECT 1 FROM product_batch LIMIT 1")){return r.next();}
}}
private static void requireExpiryTracking(Connection c)throws SQLException{
if(!isExpiryTrackingEnabled(c)) throw new IllegalArgumentException("Enable Expiry Tracking in Business Features before recording perishable stock or disposal.");
}

public static ExpiryPolicy loadExpiryPolicy(Connection c)throws SQLException{
// Policy settings live in a single row with id 1; a missing row is a hard error, not a default.
try(var s=c.createStatement();var r=s.executeQuery("SELECT expired_stock_policy,warning_days FROM inventory_expiry_policy WHERE settings_id=1")){
if(!r.next()) throw new SQLException("Expiry policy is unavailable."); return new ExpiryPolicy(r.getString(1),r.getInt(2));}
}
public ExpiryPolicy getExpiryPolicy()throws SQLException{try(var c=RetailDatabase.openConnection()){return loadExpiryPolicy(c);}}
public void saveExpiryPolicy(String policy,int days)throws SQLException{
// Warning days run from 0, which means warn only on the expiry day itself, up to 3650.
if(!List.of("BLOCK","WARN").contains(policy)||days<0||days>3650) throw new IllegalArgumentException("Choose a valid expiry policy and warning days between 0 and 3650.");
// The feature check runs on the same connection before the update, so nothing is written while
// tracking is off.
try(var c=RetailDatabase.openConnection();var ps=c.prepareStatement("UPDATE inventory_expiry_policy SET expired_stock_policy=?,warning_days=? WHERE settings_id=1")){requireExpiryTracking(c);ps.setString(1,policy);ps.setInt(2,days);ps.executeUpdate();}
}

private static BigDecimal loadStockQuantity(Connection c,long product,long location)throws SQLException{
try(var ps=c.prepareStatement("SELECT ROUND(quantity,9) FROM stock_balance WHERE product_id=? AND stock_location_id=?")){
// No balance row means zero stock. Values are rounded to 9 places so they compare consistently
// with batch sums.
ps.setLong(1,product);ps.setLong(2,location);try(var r=ps.executeQuery()){return r.next()?r.getBigDecimal(1):BigDecimal.ZERO;}}
}
private static List<BatchBalance> loadBatchBalances(Connection c,long product,long location)throws SQLException{
// The order is dated batches by earliest expiry, then undated batches last, with ties broken by
// batch id. consumeStockFifo relies on this order to draw the earliest-expiring stock first.
try(var ps=c.prepareStatement("""
SELECT b.product_batch_id,ROUND(b.quantity,9),p.expiry_date,p.active
FROM stock_batch_balance b JOIN product_batch p USING(product_batch_id)
WHERE p.product_id=? AND b.stock_location_id=? AND b.quantity>0
ORDER BY p.expiry_date IS NULL,p.expiry_date,b.product_batch_id
""")){
ps.setLong(1,product);ps.setLong(2,location);try(var r=ps.executeQuery()){List<BatchBalance>list=new ArrayList<>();while(r.next())list.add(new BatchBalance(r.getLong(1),
r.getBigDecimal(2),parseExpiryDate(r.getString(3)),r.getBoolean(4)));return list;}}
}
private static boolean isBatchEligible(BatchBalance b,boolean perishable,ExpiryPolicy policy,LocalDate today){
// Inactive batches are never usable. Under WARN every active batch is usable. Under BLOCK, a dated
// batch is usable through its expiry day, and an undated one only if the product is not
// perishable.
return b.active()&&(!policy.blockExpired()||(b.expiry()!=null?!b.expiry().isBefore(today):!perishable));
}
/**
 * Usable quantity is the eligible batch balances plus the stock not held in any batch, where that
 * unbatched remainder counts only when the product is not perishable or the policy does not block.
 */
public static BigDecimal eligibleStockQuantity(Connection c,long product,long location)throws SQLException{
PerishabilityPolicy perishability=loadProductPolicy(c,product);ExpiryPolicy expiryPolicy=loadExpiryPolicy(c);List<BatchBalance>batches=loadBatchBalances(c,product,location);
BigDecimal total=loadStockQuantity(c,product,location),batchTotal=BigDecimal.ZERO,eligible=BigDecimal.ZERO;
for(BatchBalance b:batches){batchTotal=batchTotal.add(b.quantity());if(isBatchEligible(b,perishability.perishable(),expiryPolicy,LocalDate.now()))eligible=eligible.add(b.quantity());}
// Batch balances must never exceed the plain balance; if they do, the remainder would be negative,
// so posting is refused.
if(batchTotal.compareTo(total)>0)throw new IllegalArgumentException("Batch stock exceeds total stock for this item. Review its stock records before posting.");
if(!perishability.perishable()||!expiryPolicy.blockExpired()) eligible=eligible.add(total.subtract(batchTotal).max(BigDecimal.ZERO));
// Example: total 10 with an expired batch of 4 and an in-date batch of 3. Under BLOCK for a
// perishable item the result is 3; under WARN it is 4+3+3=10. Clamping keeps the result between 0
// and the total.
return eligible.min(total).max(BigDecimal.ZERO);
}
public String expiryWarning(long product,long location)throws SQLException{
try(var c=RetailDatabase.openConnection()){
// The warning window includes both today and the limit day. With 7 warning days, stock expiring
// exactly 7 days from now warns, while stock expiring 8 days from now does not.
ExpiryPolicy policy=loadExpiryPolicy(c);LocalDate today=LocalDate.now(),limit=today.plusDays(policy.warningDays());
// The first matching batch in expiry order decides the message, so an expired batch is reported
// before one that is only expiring soon.
for(BatchBalance b:loadBatchBalances(c,product,location)){
if(!b.active())continue;
// Under BLOCK, undated and expired batches produce no message here, because they are already
// excluded from eligible stock.
if(b.expiry()==null&&!policy.blockExpired())return "Expiry is missing for some stock. Check the batch before use.";
if(b.expiry()!=null&&b.expiry().isBefore(today)&&!policy.blockExpired())return "Expired stock is present. The current policy allows it; check the batch before proceeding.";
if(b.expiry()!=null&&!b.expiry().isBefore(today)&&!b.expiry().isAfter(limit))return "Stock expires on "+b.expiry()+". Use the first-expiring batch and check its label.";
}
return null;
}}
private static LocalDate parseExpiryDate(String value){
if(value==null||value.isBlank())return null;
// Stored dates are parsed as ISO yyyy-MM-dd. A bad stored value stops the whole read rather than
// being skipped.
try{return LocalDate.parse(value);}catch(DateTimeParseException ex){throw new IllegalArgumentException("A batch has an invalid expiry date. Correct its expiry information before posting.");}
}
/**
 * SQLite's last_insert_rowid is per connection, so this must run on the inserting connection right
 * after its INSERT.
 */
public static long lastInsertRowId(Connection c)throws SQLException{try(var s=c.createStatement();var r=s.executeQuery("SELECT last_insert_rowid()")){r.next();return r.getLong(1);}}
private static void insertBatchMovement(Connection c,long transactionItemId,long batchId,BigDecimal quantity)throws SQLException{
try(var ps=c.prepareStatement("INSERT INTO stock_batch_movement(stock_transaction_item_id,product_batch_id,quantity) VALUES(?,?,?)")){ps.setLong(1,transactionItemId);ps.setLong(2,batchId);ps.setBigDecimal(3,quantity);ps.executeUpdate();}
}
private static long findOrCreateBatch(Connection c,long product,String number,LocalDate manufacture,LocalDate expiry,BigDecimal cost,long supplierId)throws SQLException{
try(var ps=c.prepareStatement("SELECT product_batch_id,manufacturing_date,expiry_date FROM product_batch WHERE product_id=? AND batch_number=? COLLATE NOCASE")){
// The batch number is matched case-insensitively within the product. An existing batch must have
// the same expiry (both may be null), and its manufacturing date is compared only when one is
// supplied.
ps.setLong(1,product);ps.setString(2,number);try(var r=ps.executeQuery()){if(r.next()){if(!Objects.equals(parseExpiryDate(r.getString(3)),expiry)||(manufacture!=null&&!Objects.equals(parseExpiryDate(r.getString(2)),manufacture)))throw new IllegalArgumentException("This batch number already has different dates. Check the label or use a different batch number.");return r.getLong(1);}}}
// Dates are stored as ISO text, and a supplierId of zero or less is stored as NULL.
try(var ps=c.prepareStatement("""
INSERT INTO product_batch(product_id,batch_number,manufacturing_date,expiry_date,purchase_price,supplier_id)
VALUES(?,?,?,?,?,?)
""")){ps.setLong(1,product);ps.setString(2,number);ps.setString(3,manufacture==null?null:manufacture.toString());ps.setString(4,expiry==null?null:expiry.toString());ps.setBigDecimal(5,cost);if(supplierId>0L)ps.setLong(6,supplierId);else ps.setNull(6,java.sql.Types.INTEGER);ps.executeUpdate();return lastInsertRowId(c);}
}
private static void addBatchBalance(Connection c,long location,long batch,BigDecimal quantity)throws SQLException{
// The upsert adds to an existing location/batch balance instead of failing on the duplicate key.
try(var ps=c.prepareStatement("""
INSERT INTO stock_batch_balance(stock_location_id,product_batch_id,quantity) VALUES(?,?,?)
ON CONFLICT(stock_location_id,product_batch_id) DO UPDATE SET quantity=ROUND(quantity+excluded.quantity,9),updated_at=CURRENT_TIMESTAMP
""")){ps.setLong(1,location);ps.setLong(2,batch);ps.setBigDecimal(3,quantity);ps.executeUpdate();}}

/** Records a batch for a received line when the item is perishable or batch details were given. */
public static void receivePerishableStock(Connection c,PurchaseService.PurchaseLine line,LocalDate receiptDate,String receiptNumber,
							long supplierId,long location,long transactionItemId)throws SQLException{
PerishabilityPolicy policy=loadProductPolicy(c,line.product().productId());
// Any expiry, manufacturing date or non-blank batch number counts as supplied batch detail.
boolean supplied=line.expiryDate()!=null||line.manufacturingDate()!=null||(line.batchNumber()!=null&&!line.batchNumber().isBlank());
if(!policy.perishable()&&!supplied)return;
requireExpiryTracking(c);
if(!line.product().trackInventory())throw new IllegalArgumentException("Expiry-tracked items must track inventory.");
LocalDate manufacture=line.manufacturingDate();LocalDate expiry=line.expiryDate();
if(manufacture!=null&&manufacture.isAfter(receiptDate))throw new IllegalArgumentException("Manufacturing date cannot be after the receipt date.");
// Shelf life counts from the manufacturing date, or from the receipt date when none is given.
// Example: made 10 days before receipt with a 30-day shelf life gives an expiry 20 days after
// receipt.
if(expiry==null&&policy.shelfLifeDays()!=null)expiry=(manufacture==null?receiptDate:manufacture).plusDays(policy.shelfLifeDays());
if(expiry==null)throw new IllegalArgumentException("Enter an expiry date or shelf life for perishable stock.");
if(manufacture!=null&&expiry.isBefore(manufacture))throw new IllegalArgumentException("Expiry cannot be before manufacturing date.");
// A blank batch number gets one built from the receipt number and transaction item id.
String number=line.batchNumber()==null||line.batchNumber().isBlank()?"RCV-"+receiptNumber+"-"+transactionItemId:line.batchNumber().trim();
long batchId=findOrCreateBatch(c,line.product().productId(),number,manufacture,expiry,line.unitCost(),supplierId);
// The balance and the movement both use the line quantity and tie the batch to this receipt's
// transaction item.
addBatchBalance(c,location,batchId,line.quantity());insertBatchMovement(c,transactionItemId,batchId,line.quantity());
}
private static void reduceBatchBalance(Connection c,long location,long batchId,BigDecimal quantity)throws SQLException{
// The WHERE guard updates the row only when the rounded balance covers the quantity, so a batch
// balance cannot go below zero.
try(var ps=c.prepareStatement("""
UPDATE stock_batch_balance SET quantity=ROUND(quantity-?,9),updated_at=CURRENT_TIMESTAMP
WHERE stock_location_id=? AND product_batch_id=? AND ROUND(quantity,9)>=CAST(? AS NUMERIC)
""")){ps.setBigDecimal(1,quantity);ps.setLong(2,location);ps.setLong(3,batchId);ps.setBigDecimal(4,quantity);
// Zero rows means either the location/batch balance is missing or it is too small; both cases are
// reported as not enough stock.
if(ps.executeUpdate()!=1)throw new IllegalArgumentException("Not enough stock in the selected batch.");}}
public static void consumeStockFifo(Connection c,long product,long location,BigDecimal quantity,long itemId)throws SQLException{
// The eligibility check runs before any batch is touched, so a shortfall fails without partial
// writes from this method.
if(eligibleStockQuantity(c,product,location).compareTo(quantity)<0)throw new IllegalArgumentException("Not enough eligible stock. Expired, inactive or undated perishable stock cannot be used under the current expiry policy.");
PerishabilityPolicy perishability=loadProductPolicy(c,product);ExpiryPolicy expiry=loadExpiryPolicy(c);
BigDecimal remaining=quantity;
// Example: 5 requested with eligible batches of 3 and 4 in expiry order takes 3 and then 2. Any
// amount left after the loop comes from eligible unbatched stock and gets no batch movement.
for(BatchBalance b:loadBatchBalances(c,product,location)){
if(!isBatchEligible(b,perishability.perishable(),expiry,LocalDate.now())||remaining.signum()==0)continue;
// Only batch balances and batch movements are written here; the plain stock balance is not changed
// by this method.
BigDecimal part=remaining.min(b.quantity());reduceBatchBalance(c,location,b.id(),part);insertBatchMovement(c,itemId,b.id(),part);remaining=remaining.subtract(part);
}}
private static void requireActiveUser(Connection c,Long userId)throws SQLException{
if(userId==null)throw new IllegalArgumentException("Sign in before recording stock changes.");
try(var ps=c.prepareStatement("SELECT 1 FROM app_user WHERE user_id=? AND active=1")){ps.setLong(1,userId);try(var r=ps.executeQuery()){if(!r.next())throw new IllegalArgumentException("Sign in with an active user.");}}
}
public void assignExistingStock(long product,long location,BigDecimal quantity,LocalDate expiry,Long userId)throws SQLException{
InventoryService.validateQuantity(quantity);if(expiry==null)throw new IllegalArgumentException("Enter the labelled expiry date for this stock.");
// All checks and writes share one transaction; any SQL or runtime failure rolls everything back
// and rethrows.
try(var c=RetailDatabase.openConnection()){c.setAutoCommit(false);try{
InventoryService.acquireWriteLock(c);requireExpiryTracking(c);requireActiveUser(c,userId);InventoryService.requireActiveLocation(c,location);
BigDecimal assigned=loadBatchBalances(c,product,location).stream().map(BatchBalance::quantity).reduce(BigDecimal.ZERO,BigDecimal::add);
// Only stock not yet in a batch can be given an expiry. Example: balance 10 with 6 already in
// batches allows at most 4.
if(loadStockQuantity(c,product,location).subtract(assigned).compareTo(quantity)<0)throw new IllegalArgumentException("Quantity exceeds stock whose expiry is not yet recorded.");
// The product must track inventory. For units without decimals, stripTrailingZeros makes 3.00 pass
// as 3, while 2.50 becomes 2.5 with scale 1 and is rejected.
try(var ps=c.prepareStatement("SELECT u.decimal_allowed FROM product p JOIN unit u ON u.unit_id=p.unit_id WHERE p.product_id=? AND p.track_inventory=1")){ps.setLong(1,product);try(var r=ps.executeQuery()){if(!r.next())throw new IllegalArgumentException("Select a stock-tracked item.");if(!r.getBoolean(1)&&quantity.stripTrailingZeros().scale()>0)throw new IllegalArgumentException("This unit requires a whole quantity.");}}
// The random batch number means the lookup never matches, so each assignment creates a new batch
// with zero cost and no supplier.
long batch=findOrCreateBatch(c,product,"EXISTING-"+UUID.randomUUID(),null,expiry,BigDecimal.ZERO,0L);addBatchBalance(c,location,batch,quantity);
// The audit row records which user gave this stock its expiry.
try(var ps=c.prepareStatement("INSERT INTO expiry_stock_assignment(product_batch_id,stock_location_id,quantity,assigned_by_user_id) VALUES(?,?,?,?)")){ps.setLong(1,batch);ps.setLong(2,location);ps.setBigDecimal(3,quantity);ps.setLong(4,userId);ps.executeUpdate();}
c.commit();
}catch(SQLException|RuntimeException e){c.rollback();throw e;}}
}

public List<StockBatchRow> listStockBatches(boolean eligibleOnly,String search)throws SQLException{
try(var c=RetailDatabase.openConnection()){
// Expiry status is judged against today and the end of the warning window.
LocalDate today=LocalDate.now(),warningDate=today.plusDays(loadExpiryPolicy(c).warningDays());List<StockBatchRow>rows=new ArrayList<>();
String term=search==null?"":search.trim().toLowerCase(Locale.ROOT);
// All categories are loaded once so each product's mode can be resolved in memory rather than with
// a query per row.
record Policy(String mode,Long parent){}Map<Long,Policy>policies=new HashMap<>();
try(var categories=c.createStatement();var r=categories.executeQuery("SELECT category_id,perishability_mode,parent_category_id FROM category")){
while(r.next()){long parent=r.getLong(3);policies.put(r.getLong(1),new Policy(r.getString(2),r.wasNull()?null:parent));}}
record BatchKey(long product,long location){}record RowBatch(long id,String number,LocalDate expiry,BigDecimal quantity,boolean active){}Map<BatchKey,List<RowBatch>>batches=new HashMap<>();
// Batches are grouped by product and location for lookup while stock rows are read below.
try(var batchRows=c.createStatement();var r=batchRows.executeQuery("""
SELECT p.product_id,b.stock_location_id,p.product_batch_id,p.batch_number,
       p.expiry_date,ROUND(b.quantity,9),p.active
FROM stock_batch_balance b JOIN product_batch p USING(product_batch_id)
WHERE b.quantity>0 ORDER BY p.expiry_date,p.product_batch_id
""")){while(r.next())batches.computeIfAbsent(new BatchKey(r.getLong(1),r.getLong(2)),k->new ArrayList<>()).add(new RowBatch(
		r.getLong(3),
		r.getString(4),
		parseExpiryDate(r.getString(5)), 
		r.getBigDecimal(6),
		r.getBoolean(7)
		)
	);}
try(var s=c.createStatement();var r=s.executeQuery("""
SELECT b.stock_location_id,p.product_id,p.name,u.code,l.name,ROUND(b.quantity,9),
       p.perishability_mode,p.category_id
FROM stock_balance b JOIN product p USING(product_id) JOIN unit u ON u.unit_id=p.unit_id
JOIN stock_location l USING(stock_location_id) WHERE b.quantity>0 ORDER BY p.name,l.name
""")){while(r.next()){
// Batches are listed only for product/location pairs that have a positive plain balance.
long location=r.getLong(1),product=r.getLong(2);String itemName=r.getString(3),unit=r.getString(4),locationName=r.getString(5);BigDecimal batchTotal=BigDecimal.ZERO;
for(RowBatch b:batches.getOrDefault(new BatchKey(product,location),List.of())){
	batchTotal=batchTotal.add(b.quantity());
	// Past expiry shows Expired, beyond the warning date shows In date, and anything in between,
	// inclusive, shows Expires soon. An inactive batch overrides the date-based status.
	LocalDate e=b.expiry();String status=e==null?"Expiry missing":e.isBefore(today)?"Expired":e.isAfter(warningDate)?"In date":"Expires soon";
	if(!b.active())status="Inactive batch";
	StockBatchRow row=new StockBatchRow(product,b.id(),location,itemName,b.number(),locationName,unit,e,b.quantity(),status);
	// With eligibleOnly set, only rows in In date status are dropped; expired, expiring, undated
	// and inactive rows stay.
	if(eligibleOnly&&"In date".equals(status))continue;
	if(matchesSearch(row,term))rows.add(row);
	}
String mode=r.getString(7);long catId=r.getLong(8);Long cat=r.wasNull()?null:catId;Set<Long>seen=new HashSet<>();
// Mode resolution stops at the first non-INHERIT mode, a missing category, or a repeated category.
while("INHERIT".equals(mode)&&cat!=null&&seen.add(cat)){Policy p=policies.get(cat);if(p==null)break;mode=p.mode();cat=p.parent();}
BigDecimal untracked=r.getBigDecimal(6).subtract(batchTotal);
// Stock not covered by batches shows as a single undated row with no batch id, and only for
// perishable items.
if(untracked.signum()>0&&"PERISHABLE".equals(mode)){StockBatchRow row=new StockBatchRow(product,null,location,itemName,"Unrecorded expiry",locationName,unit,null,untracked,"Expiry missing");if(matchesSearch(row,term))rows.add(row);}
}}return rows;}}
/**
 * An empty term is contained in every string, so a blank search keeps every row.
 */
private static boolean matchesSearch(StockBatchRow row,String term){return(row.product()+" "+row.batch()+" "+row.location()+" "+row.status()).toLowerCase(Locale.ROOT).contains(term);}

public String recordDisposal(long batchId,long location,BigDecimal quantity,LocalDate date,String reason,Long userId,String reference)throws SQLException{
InventoryService.validateQuantity(quantity);if(date==null||date.isAfter(LocalDate.now()))throw new IllegalArgumentException("Enter a disposal date on or before today.");
if(reason==null||reason.isBlank())throw new IllegalArgumentException("Enter the disposal reason.");
// The reference becomes the transaction's idempotency key, so repeating a save with the same
// reference does not dispose twice.
if(reference==null||reference.isBlank())throw new IllegalArgumentException("A disposal save reference is required.");
String key="DISPOSAL:"+reference,safeReason=reason.trim();
try(var c=RetailDatabase.openConnection()){c.setAutoCommit(false);try{
InventoryService.acquireWriteLock(c);requireExpiryTracking(c);requireActiveUser(c,userId);InventoryService.requireActiveLocation(c,location);
// A prior save with this key is looked up inside the transaction, after the lock and the feature,
// user and location checks.
try(var ps=c.prepareStatement("""
SELECT t.transaction_number,t.transaction_date,i.quantity,m.product_batch_id,d.reason,t.stock_location_id
FROM stock_disposal d JOIN stock_transaction t USING(stock_transaction_id)
JOIN stock_transaction_item i USING(stock_transaction_id)
JOIN stock_batch_movement m USING(stock_transaction_item_id)
WHERE t.idempotency_key=?
""")){ps.setString(1,key);try(var r=ps.executeQuery()){if(r.next()){if(!date.toString().equals(r.getString(2))||quantity.compareTo(r.getBigDecimal(3))!=0||batchId!=r.getLong(4)||!safeReason.equals(r.getString(5))||location!=r.getLong(6))
throw new IllegalArgumentException("This disposal reference was already saved with different details.");
// An identical replay returns the existing number without writing, while any differing detail,
// compared after trimming the reason, is refused above.
String number=r.getString(1);c.commit();return number;}}}
long product,unit;String name;BigDecimal cost;
try(var ps=c.prepareStatement("""
SELECT b.product_id,p.unit_id,p.name,b.purchase_price,b.expiry_date,u.decimal_allowed
FROM product_batch b JOIN product p USING(product_id) JOIN unit u ON u.unit_id=p.unit_id
WHERE b.product_batch_id=?
""")){ps.setLong(1,batchId);try(var r=ps.executeQuery()){if(!r.next())throw new IllegalArgumentException("Select an expired batch.");
// The batch must have expired strictly before the disposal date; a batch whose expiry day equals
// the disposal date is refused.
LocalDate expiry=parseExpiryDate(r.getString(5));if(expiry==null||!expiry.isBefore(date))throw new IllegalArgumentException("The selected batch was not expired on the disposal date.");
product=r.getLong(1);unit=r.getLong(2);name=r.getString(3);cost=r.getBigDecimal(4);if(!r.getBoolean(6)&&quantity.stripTrailingZeros().scale()>0)throw new IllegalArgumentException("This item requires a whole-number quantity.");}}
// The document number is allocated on the same connection, so a rollback below also undoes it.
String number=new DocumentNumberService().allocateNumber(c,"DISPOSAL",date);long txn;
// The transaction is inserted as DRAFT and only set to COMPLETED after every stock change
// succeeds.
try(var ps=c.prepareStatement("""
INSERT INTO stock_transaction(transaction_number,transaction_date,transaction_type,
    reference_type,idempotency_key,stock_location_id,notes,status)
VALUES (?,?,'ADJUSTMENT_OUT','DISPOSAL',?,?,?,'DRAFT')
""")){ps.setString(1,number);ps.setString(2,date.toString());ps.setString(3,key);ps.setLong(4,location);ps.setString(5,safeReason);ps.executeUpdate();txn=lastInsertRowId(c);}
long item;try(var ps=c.prepareStatement("""
INSERT INTO stock_transaction_item(stock_transaction_id,product_id,stock_location_id,movement_type,
    quantity,unit_id,base_quantity,unit_cost) VALUES(?,?,?,'OUT',?,?,?,?)
""")){ps.setLong(1,txn);ps.setLong(2,product);ps.setLong(3,location);ps.setBigDecimal(4,quantity);
// Base quantity equals the entered quantity, and the unit cost is taken from the batch's purchase
// price.
ps.setLong(5,unit);ps.setBigDecimal(6,quantity);ps.setBigDecimal(7,cost);ps.executeUpdate();item=lastInsertRowId(c);}
// The batch balance is reduced before the plain stock-out, and a shortfall in the batch aborts the
// whole disposal.
reduceBatchBalance(c,location,batchId,quantity);InventoryService.recordStockOut(c,location,product,quantity,name);
insertBatchMovement(c,item,batchId,quantity);
try(var ps=c.prepareStatement("UPDATE stock_transaction SET status='COMPLETED' WHERE stock_transaction_id=?")){ps.setLong(1,txn);ps.executeUpdate();}
// The disposal row links the completed transaction to the user and the trimmed reason that replays
// are checked against.
try(var ps=c.prepareStatement("INSERT INTO stock_disposal(stock_transaction_id,disposed_by_user_id,reason) VALUES(?,?,?)")){ps.setLong(1,txn);ps.setLong(2,userId);ps.setString(3,safeReason);ps.executeUpdate();}
c.commit();return number;
}catch(SQLException|RuntimeException e){c.rollback();throw e;}}
}
public List<DisposalRecord>searchDisposals(String query)throws SQLException{
// The query is matched as a case-insensitive substring of the number, item, batch and reason, with
// a blank query listing every disposal. Results are newest date first.
try(var c=RetailDatabase.openConnection();var ps=c.prepareStatement("""
SELECT t.transaction_number,t.transaction_date,p.name,b.batch_number,u.code,i.quantity,a.display_name,d.reason
FROM stock_disposal d JOIN stock_transaction t USING(stock_transaction_id)
JOIN stock_transaction_item i USING(stock_transaction_id)
JOIN stock_batch_movement m USING(stock_transaction_item_id)
JOIN product_batch b USING(product_batch_id) JOIN product p ON p.product_id=i.product_id
JOIN unit u ON u.unit_id=i.unit_id JOIN app_user a ON a.user_id=d.disposed_by_user_id
WHERE instr(lower(t.transaction_number||' '||p.name||' '||b.batch_number||' '||d.reason),lower(?))>0
ORDER BY t.transaction_date DESC,d.stock_disposal_id DESC
""")){ps.setString(1,query==null?"":query.trim());try(var r=ps.executeQuery()){List<DisposalRecord>rows=new ArrayList<>();while(r.next())rows.add(new DisposalRecord(r.getString(1),r.getString(2),r.getString(3),r.getString(4),r.getString(5),r.getBigDecimal(6),r.getString(7),r.getString(8)));return rows;}}
}

}
