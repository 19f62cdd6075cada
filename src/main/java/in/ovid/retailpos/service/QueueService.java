/*
 * Runs the shared-device order queue for a restaurant branch. It holds the branch's queue
 * settings, routes products to stations and issues device secrets. It also keeps the per-order
 * work rows that kitchen and packing screens read and complete. Orders enter queue_order through
 * enqueueOrder or moveOrder, and applyOrderEvent rebuilds their queue_work rows from the order's
 * lines. Devices authenticate by hashing the presented secret, and listOrders and completeOrder
 * both begin that way. isOrderSettled decides readiness: every work row must be done and, where
 * packing is on, the order must be packed; applyOrderEvent and completeOrder both pass that result
 * on to the order's status.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import lombok.SneakyThrows;

/** Device-token workflows for kitchen, packing and read-only queue displays. */
public final class QueueService {
/** Shared-device identity used for filtering and audit attribution. */
public record Device(long id, long business, String name, String role, String station, String service, long owner) {}

/** Administration-safe device metadata; secret hashes never leave the service. */
public record DeviceSummary(long id, String name, String role, String station) { @Override public String toString() { return name + " · " + role + " " + station; } }
/**
 * Grouping key for applyOrderEvent: order lines that share station, product, preparation JSON and
 * notes add their quantities into one work row. These fields match the conflict columns of the
 * queue_work upsert. On a rebuild, done is capped with MIN, so a quantity cut from 3 to 2 leaves
 * at most 2 done.
 */
private record WorkKey(String station, long product, String preparation, String notes) {}
/** One visible production line. */
public record WorkLine(String station, String name, String options, String notes, BigDecimal quantity, BigDecimal remaining) {}
/**
 * Card for kitchen and packing roles. The revision is sent back to completeOrder, which refuses
 * the action if the order's revision has moved on. change carries the action of the order's latest
 * event. actionable is always false for cancelled orders.
 */
public record OrderCard(long id, int revision, String token, String service, String stage, String entered, String table, String change, java.util.List<WorkLine> items, boolean actionable) {}
/**
 * Reduced view for roles other than KITCHEN and PACKING: only the token and a stage of "Ready" or
 * "Preparing". Cancelled orders never reach this view, because the query admits them only when the
 * kitchen flag is true.
 */
public record OrderStatus(String token, String stage) {}
/**
 * Binds the arguments in order through CatalogService.bindParameters and returns the affected row
 * count. Callers rely on that count: assignStation expects exactly 1 and completeOrder expects
 * more than 0.
 */
static int executeUpdate(Connection c,String s,Object...a) throws SQLException { try(var p=c.prepareStatement(s)){CatalogService.bindParameters(p,a);return p.executeUpdate();}}

/** Reports whether a branch records and displays packing completion. */
@SneakyThrows
public static boolean isPackingEnabled(long businessId, Long actorUserId) {
  // The permission check runs before the read. A branch with no queue_config row reports false,
  // the same as one with packing turned off.
  try(var c=RetailDatabase.openConnection()){CatalogService.requirePermission(c,actorUserId,"SETTINGS");return CatalogService.queryForLong(c,"SELECT COUNT(*) FROM queue_config WHERE business_id=? AND packing=1",businessId)>0;}
}


/** Reports whether a branch operates one shared kitchen production line. */
@SneakyThrows
public static boolean isSharedKitchenEnabled(long businessId,Long actorUserId){
 // Same pattern as the packing check. saveQueueConfig updates this flag only when a value is
 // supplied, so a new branch keeps the column's default until one is.
 try(var c=RetailDatabase.openConnection()){CatalogService.requirePermission(c,actorUserId,"SETTINGS");return CatalogService.queryForLong(c,"SELECT COUNT(*) FROM queue_config WHERE business_id=? AND shared_kitchen=1",businessId)>0;}
}

/** Enables or disables the separate packing completion stage. */
public static void setPacking(long businessId,boolean packing,Long actorUserId){
 // Passing null for the shared kitchen flag leaves the stored value untouched, so toggling packing
 // never resets it.
 saveQueueConfig(businessId,packing,null,actorUserId);
}

/** Saves queue settings, changing the shared kitchen flag only when supplied; enrols open orders the first time a branch is configured. */
@SneakyThrows
public static void saveQueueConfig(long businessId,boolean packing,Boolean sharedKitchen,Long actorUserId){
 // All of this runs in one transaction that is committed at the end, under the inventory write
 // lock. created is read before the upsert because afterwards a row always exists. The upsert
 // writes only packing; shared_kitchen is set separately and only when given. On first
 // configuration, queued-eligible orders that are open, preparing or ready in the two supported
 // flows are enrolled. Their ids are collected first so the result set is closed before loadOrder
 // and the per-order writes reuse the connection. The ENROL event then rebuilds their work, and
 // orders already READY start fully done and packed.
 try(var c=RetailDatabase.openConnection()){c.setAutoCommit(false);InventoryService.acquireWriteLock(c);CatalogService.requirePermission(c,actorUserId,"SETTINGS");CatalogService.requireActiveBusiness(c,businessId,false);boolean created=CatalogService.queryForLong(c,"SELECT COUNT(*) FROM queue_config WHERE business_id=?",businessId)==0;executeUpdate(c,"INSERT INTO queue_config(business_id,packing) VALUES(?,?) ON CONFLICT(business_id) DO UPDATE SET packing=excluded.packing",businessId,packing);if(sharedKitchen!=null)executeUpdate(c,"UPDATE queue_config SET shared_kitchen=? WHERE business_id=?",sharedKitchen,businessId);if(created){var ids=new java.util.ArrayList<Long>();try(var q=c.prepareStatement("SELECT restaurant_order_id FROM restaurant_order WHERE business_id=?\nAND status IN ('OPEN','PREPARING','READY') AND flow IN ('BILL_FIRST','ORDER_FIRST')\nAND restaurant_order_id NOT IN (SELECT order_id FROM queue_order)\n")){CatalogService.bindParameters(q,businessId);try(var r=q.executeQuery()){while(r.next())ids.add(r.getLong(1));}}for(long orderId:ids){var order=new FoodOrderService().loadOrder(c,orderId);enqueueOrder(c,orderId,businessId);applyOrderEvent(c,order,"ENROL");}}c.commit();}
}

/** Routes a canonical SKU to a free-text station without extra secondary data. */
@SneakyThrows
public static void assignStation(long businessId,String sku,String station,Long actorUserId){
 // A blank station is rejected before any database work. The INSERT ... SELECT yields a row only
 // when an active product has the stripped SKU, so an unknown or inactive SKU affects 0 rows and
 // raises the error. An existing route for the product gets its station replaced. resolveStation
 // consults this route only after any station the order's work already uses.
 if(station.isBlank())throw new IllegalArgumentException("Enter a station name.");try(var c=RetailDatabase.openConnection()){CatalogService.requirePermission(c,actorUserId,"SETTINGS");CatalogService.requireActiveBusiness(c,businessId,false);if(executeUpdate(c,"INSERT INTO queue_route SELECT ?,product_id,? FROM product WHERE sku=? AND active=1\nON CONFLICT(business_id,product_id) DO UPDATE SET station=excluded.station\n",businessId,station.strip(),sku.strip())!=1)throw new IllegalArgumentException("Select an active product SKU.");}
}

/** Creates a device capability and returns its secret exactly once. */
@SneakyThrows
public static String createDevice(long businessId,String name,String role,String station,String service,Long actorUserId){
 // Validation requires a non-blank name, a non-blank station for KITCHEN devices, and one of the
 // four service filters. The secret is 32 SecureRandom bytes in URL-safe Base64 without padding,
 // which gives 43 characters. Only its SHA-256 hash is stored, so the plain value returned here
 // cannot be read back later. granted_by records the acting user, and authenticateDevice requires
 // that user to stay active.
 if(name.isBlank()||(role.equals("KITCHEN")&&station.isBlank())||!Set.of("ALL","TAKEAWAY","DELIVERY","DINE_IN").contains(service))throw new IllegalArgumentException("Enter a device name, station and service filter.");byte[] b=new byte[32];new java.security.SecureRandom().nextBytes(b);String secret=Base64.getUrlEncoder().withoutPadding().encodeToString(b);try(var c=RetailDatabase.openConnection()){CatalogService.requirePermission(c,actorUserId,"SETTINGS");CatalogService.requireActiveBusiness(c,businessId,false);executeUpdate(c,"INSERT INTO queue_device(business_id,name,role,station,service,secret_hash,granted_by) VALUES(?,?,?,?,?,?,?)",businessId,name.strip(),role,station.strip(),service,hashSecret(secret),actorUserId);}return secret;
}

/**
 * Gives the lowercase hex SHA-256 of the UTF-8 bytes, 64 characters. Because the same secret
 * always hashes to the same value, authenticateDevice can look devices up by hash. Every Java
 * platform must provide SHA-256, so the checked exception is only wrapped.
 */
private static String hashSecret(String secret){try{return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(secret.getBytes(java.nio.charset.StandardCharsets.UTF_8)));}catch(java.security.NoSuchAlgorithmException e){throw new IllegalStateException(e);}}

/** Returns a branch's active shared-device capabilities. */
@SneakyThrows
public static java.util.List<DeviceSummary> listDevices(long businessId,Long actorUserId){
 // Only active devices are listed, ordered by name. secret_hash is never selected, so no hash
 // reaches the summaries.
 try(var c=RetailDatabase.openConnection()){CatalogService.requirePermission(c,actorUserId,"SETTINGS");try(var p=c.prepareStatement("SELECT id,name,role,station FROM queue_device WHERE business_id=? AND active=1 ORDER BY name")){CatalogService.bindParameters(p,businessId);var result=new java.util.ArrayList<DeviceSummary>();try(var r=p.executeQuery()){while(r.next())result.add(new DeviceSummary(r.getLong(1),r.getString(2),r.getString(3),r.getString(4)));}return result;}}
}

/** Revokes a shared-device capability without deleting its audit history. */
@SneakyThrows
public static void deactivateDevice(long businessId,long deviceId,Long actorUserId){try(var c=RetailDatabase.openConnection()){CatalogService.requirePermission(c,actorUserId,"SETTINGS");executeUpdate(c,"UPDATE queue_device SET active=0 WHERE id=? AND business_id=?",deviceId,businessId);} }

/**
 * The secret is hashed and matched against an active device whose business and granting user are
 * both active. Deactivating that user therefore locks out every device they created. A failed
 * match throws SecurityException. owner holds granted_by, which completeOrder passes as the acting
 * user when it updates the kitchen status.
 */
private static Device authenticateDevice(Connection c,String secret) throws SQLException{try(var p=c.prepareStatement("SELECT d.* FROM queue_device d JOIN business b USING(business_id)\nJOIN app_user u ON u.user_id=d.granted_by WHERE secret_hash=? AND d.active=1 AND b.active=1 AND u.active=1\n")){CatalogService.bindParameters(p,hashSecret(secret));try(var r=p.executeQuery()){if(!r.next())throw new SecurityException("Device access denied.");return new Device(r.getLong("id"),r.getLong("business_id"),r.getString("name"),r.getString("role"),r.getString("station"),r.getString("service"),r.getLong("granted_by"));}}}


/** Adds an order to the queue with its branch's queue settings. */
static void enqueueOrder(Connection c,long orderId,long businessId)throws SQLException{executeUpdate(c,"INSERT OR IGNORE INTO queue_order(order_id,packing,shared_kitchen,entered_at)\nSELECT ?,packing,shared_kitchen,COALESCE((SELECT MIN(created_at) FROM food_order_event\n    WHERE restaurant_order_id=? AND action IN ('CONFIRM','PAID')),CURRENT_TIMESTAMP)\nFROM queue_config WHERE business_id=?\n",orderId,orderId,businessId);}


/** Preserves queue identity and FIFO age while moving a confirmed order to a table. */
static void moveOrder(Connection c,long fromOrderId,long toOrderId)throws SQLException{executeUpdate(c,"DELETE FROM queue_order WHERE order_id=?",toOrderId);executeUpdate(c,"INSERT INTO queue_order(order_id,packing,shared_kitchen,packed,entered_at)\nSELECT ?,packing,shared_kitchen,packed,entered_at FROM queue_order WHERE order_id=?\n",toOrderId,fromOrderId);}

/** Rebuilds a queued order's work after an order event and syncs its ready status. */
static boolean applyOrderEvent(Connection c,FoodOrderService.OrderView o,String action)throws SQLException{if(!o.confirmed()||o.closed()||o.status().equals("SERVED"))return false;long business=o.details().businessId();if(CatalogService.queryForLong(c,"SELECT COUNT(*) FROM queue_order WHERE order_id=?",o.id())==0)return false;if(action.equals("CONFIRM"))executeUpdate(c,"UPDATE queue_order SET entered_at=CURRENT_TIMESTAMP WHERE order_id=?",o.id());boolean shared=CatalogService.queryForLong(c,"SELECT shared_kitchen FROM queue_order WHERE order_id=?",o.id())!=0;var desired=new java.util.LinkedHashMap<WorkKey,BigDecimal>();for(var l:o.lines()){long product=l.product().productId();String station=resolveStation(c,o.id(),business,product,shared);String note=Objects.toString(o.details().notes(),"");if(o.details().online()!=null&&!Objects.toString(o.details().online().modifiers(),"").isBlank())note+=" "+o.details().online().modifiers();desired.merge(new WorkKey(station,product,l.options().json(),note),l.quantity(),(a,b)->a.add(b));}executeUpdate(c,"UPDATE queue_work SET quantity=0 WHERE order_id=?",o.id());for(var e:desired.entrySet()){var k=e.getKey();executeUpdate(c,"INSERT INTO queue_work(order_id,station,product_id,preparation,notes,quantity) VALUES(?,?,?,?,?,?)\nON CONFLICT(order_id,station,product_id,preparation,notes) DO UPDATE SET\nquantity=excluded.quantity,done=MIN(done,excluded.quantity)\n",o.id(),k.station(),k.product(),k.preparation(),k.notes(),e.getValue());}executeUpdate(c,"DELETE FROM queue_work WHERE order_id=? AND quantity=0",o.id());if(action.equals("REPLACE ORDER")||action.equals("REFUND CORRECTION"))executeUpdate(c,"UPDATE queue_order SET packed=0 WHERE order_id=?",o.id());if(action.equals("ENROL")&&o.status().equals("READY")){executeUpdate(c,"UPDATE queue_work SET done=quantity WHERE order_id=?",o.id());executeUpdate(c,"UPDATE queue_order SET packed=1 WHERE order_id=?",o.id());}boolean settled=isOrderSettled(c,o.id());if(o.status().equals("READY")&&!settled)executeUpdate(c,"UPDATE restaurant_order SET status='PREPARING' WHERE restaurant_order_id=?",o.id());else if(o.status().equals("READY")||!settled)return false;else executeUpdate(c,"UPDATE restaurant_order SET status='READY' WHERE restaurant_order_id=?",o.id());return true;}

/**
 * With a shared kitchen every product goes to "Kitchen". Otherwise the first non-null of these
 * wins: the station this order's work already uses for the product, which keeps rebuilds stable
 * after a route changes; the queue route; the station of an active print route; the branch's
 * active default print station; and finally "Kitchen". Example: no existing work, no queue route,
 * and a print route to an active station named Grill gives "Grill". COALESCE always yields one
 * row, so r.next() needs no check. Seven parameters are bound in placeholder order.
 */
private static String resolveStation(Connection c,long orderId,long business,long product,boolean shared)throws SQLException{if(shared)return"Kitchen";try(var q=c.prepareStatement("SELECT COALESCE((SELECT station FROM queue_work WHERE order_id=? AND product_id=? LIMIT 1),\n  (SELECT station FROM queue_route WHERE business_id=? AND product_id=?),\n  (SELECT s.name FROM food_print_route r JOIN food_print_station s USING(station_id)\n   WHERE r.business_id=? AND r.product_id=? AND s.active=1),\n  (SELECT name FROM food_print_station WHERE business_id=? AND active=1 AND is_default=1),'Kitchen')\n")){CatalogService.bindParameters(q,orderId,product,business,product,business,product,business);try(var r=q.executeQuery()){r.next();return r.getString(1);}}}

/** Transfers progress for one exact preparation, tolerating quantity split or join. */
static void mergeLines(Connection c,long fromOrderId,long toOrderId,java.util.List<BillingService.CartLine> lines,String notes)throws SQLException{if(CatalogService.queryForLong(c,"SELECT COUNT(*) FROM queue_order WHERE order_id=?",fromOrderId)==0)return;executeUpdate(c,"INSERT OR IGNORE INTO queue_order(order_id,packing,packed,shared_kitchen) SELECT ?,packing,packed,shared_kitchen FROM queue_order WHERE order_id=?",toOrderId,fromOrderId);executeUpdate(c,"UPDATE queue_order SET packed=MIN(packed,(SELECT packed FROM queue_order WHERE order_id=?)) WHERE order_id=?",fromOrderId,toOrderId);if(notes!=null)executeUpdate(c,"UPDATE queue_work SET notes=? WHERE order_id=?",notes,toOrderId);boolean shared=CatalogService.queryForLong(c,"SELECT shared_kitchen FROM queue_order WHERE order_id=?",toOrderId)!=0;long business=CatalogService.queryForLong(c,"SELECT business_id FROM restaurant_order WHERE restaurant_order_id=?",toOrderId);for(var l:lines){long product=l.product().productId();String prep=l.options().json();try(var q=c.prepareStatement("SELECT station,notes,done FROM queue_work WHERE order_id=? AND product_id=? AND preparation=?")){CatalogService.bindParameters(q,fromOrderId,product,prep);try(var r=q.executeQuery()){if(!r.next()) continue;String sourceStation=r.getString(1),sourceNotes=r.getString(2);BigDecimal transfer=r.getBigDecimal(3).min(l.quantity());String target=resolveStation(c,toOrderId,business,product,shared);executeUpdate(c,"UPDATE queue_work SET done=ROUND(done-?,9) WHERE order_id=? AND product_id=? AND preparation=? AND station=? AND notes=?",transfer,fromOrderId,product,prep,sourceStation,sourceNotes);executeUpdate(c,"INSERT INTO queue_work VALUES(?,?,?,?,?,?,?)\nON CONFLICT(order_id,station,product_id,preparation,notes) DO UPDATE SET\nquantity=quantity+excluded.quantity,done=ROUND(done+excluded.done,9)\n",toOrderId,target,product,prep,notes==null?sourceNotes:notes,l.quantity(),transfer);}}}}

/** True when every visible station and the enabled packing gate are complete. */
static boolean isOrderSettled(Connection c,long orderId)throws SQLException{return CatalogService.queryForLong(c,"SELECT COUNT(*) FROM queue_order WHERE order_id=? AND\n(EXISTS(SELECT 1 FROM queue_work WHERE order_id=? AND done<quantity) OR (packing=1 AND packed=0))\n",orderId,orderId)==0;}

/** Lists one device's current work plus recently cancelled correction windows. */
public static Map<String,Object> listOrders(String secret) throws SQLException {
 // kitchen is true for KITCHEN and PACKING devices and is bound into the SQL. Only those roles see
 // orders cancelled within the last two minutes, and those orders are never actionable. Orders
 // come out oldest first by entered_at, then by id. PARCEL devices skip dine-in orders and prefer
 // a non-blank external order number; other non-kitchen roles show every order. Kitchen and
 // packing orders with no visible lines are skipped, and so are orders without packing when shown
 // on a packing device. Example: remaining values of 0 and 2 make the card actionable for the
 // kitchen but not for packing. Packing becomes actionable only once nothing remains and the order
 // is unpacked. The transaction exists only to read consistently and is committed before
 // returning.
 try(var c=RetailDatabase.openConnection()){c.setAutoCommit(false);var d=authenticateDevice(c,secret);boolean kitchen=Set.of("KITCHEN","PACKING").contains(d.role());var orders=new java.util.ArrayList<Object>();try(var q=c.prepareStatement("SELECT o.*,t.table_name,q.entered_at,q.packing,q.packed,\n  (SELECT action FROM food_order_event e WHERE e.restaurant_order_id=o.restaurant_order_id ORDER BY revision DESC LIMIT 1) change\nFROM queue_order q JOIN restaurant_order o ON o.restaurant_order_id=q.order_id\nLEFT JOIN restaurant_table t USING(restaurant_table_id)\nWHERE o.business_id=? AND o.confirmed=1 AND (o.status IN ('OPEN','PREPARING','READY') OR\n  (? AND o.status='CANCELLED' AND datetime(o.updated_at)>=datetime('now','-2 minutes')))\nAND (?='ALL' OR o.order_type=?) ORDER BY q.entered_at,q.order_id\n")){CatalogService.bindParameters(q,d.business(),kitchen,d.service(),d.service());try(var r=q.executeQuery()){while(r.next()){long id=r.getLong("restaurant_order_id");String token=r.getString("order_number"),service=r.getString("order_type"),status=r.getString("status");if(!kitchen){if(d.role().equals("PARCEL")){if(service.equals("DINE_IN"))continue;String external=r.getString("external_order_number");if(external!=null&&!external.isBlank())token=external;}orders.add(new OrderStatus(token,status.equals("READY")?"Ready":"Preparing"));continue;}var lines=loadLines(c,id,d);if(lines.isEmpty()||d.role().equals("PACKING")&&!r.getBoolean("packing"))continue;boolean hasWork=lines.stream().anyMatch(l->l.remaining().signum()>0),action=d.role().equals("KITCHEN")?hasWork:(!hasWork&&!r.getBoolean("packed"));orders.add(new OrderCard(id,r.getInt("revision"),token,service,status,r.getString("entered_at"),r.getString("table_name"),r.getString("change"),lines,action&&!status.equals("CANCELLED")));}}}c.commit();return Map.of("role",d.role(),"orders",orders);}}
/**
 * PACKING devices see rows from all stations; other roles see only rows at the device's own
 * station. Rows are sorted by station, then product name. remaining is quantity minus done, so 3
 * ordered with 1 done shows 2. Options are summarised from the stored preparation JSON.
 */
private static java.util.List<WorkLine> loadLines(Connection c,long orderId,Device d)throws SQLException{try(var q=c.prepareStatement("SELECT w.*,p.name FROM queue_work w JOIN product p USING(product_id)\nWHERE order_id=? AND (?='PACKING' OR station=?) ORDER BY station,p.name\n")){CatalogService.bindParameters(q,orderId,d.role(),d.station());var r=new java.util.ArrayList<WorkLine>();try(var rs=q.executeQuery()){while(rs.next())r.add(new WorkLine(rs.getString("station"),rs.getString("name"),ItemOptions.fromJson(rs.getString("preparation")).summary(),rs.getString("notes"),rs.getBigDecimal("quantity"),rs.getBigDecimal("quantity").subtract(rs.getBigDecimal("done"))));}return r;}}

/** Completes the caller's entire visible station (kitchen) or packing step as one idempotent action. */
public static void completeOrder(String secret,long orderId,int revision)throws SQLException{try(var c=RetailDatabase.openConnection()){c.setAutoCommit(false);try{InventoryService.acquireWriteLock(c);Device d=authenticateDevice(c,secret);if(!Set.of("KITCHEN","PACKING").contains(d.role()))throw new SecurityException("Read-only display.");if(CatalogService.queryForLong(c,"SELECT COUNT(*) FROM queue_completion WHERE device_id=? AND order_id=? AND revision=?",d.id(),orderId,revision)>0){c.commit();return;}if(CatalogService.queryForLong(c,"SELECT COUNT(*) FROM restaurant_order WHERE restaurant_order_id=? AND business_id=?\nAND revision=? AND confirmed=1 AND status IN ('OPEN','PREPARING')\nAND (?='ALL' OR order_type=?)\n",orderId,d.business(),revision,d.service(),d.service())!=1)throw new IllegalArgumentException("Order changed. Review the latest instructions.");int changed=d.role().equals("KITCHEN")?executeUpdate(c,"UPDATE queue_work SET done=quantity WHERE order_id=? AND station=? AND done<quantity",orderId,d.station()):executeUpdate(c,"UPDATE queue_order SET packed=1 WHERE order_id=? AND packing=1 AND packed=0\nAND NOT EXISTS(SELECT 1 FROM queue_work WHERE order_id=? AND done<quantity)\n",orderId,orderId);if(changed==0)throw new IllegalArgumentException("No eligible work. Refresh this display.");executeUpdate(c,"INSERT INTO queue_completion(device_id,order_id,revision) VALUES(?,?,?)",d.id(),orderId,revision);new FoodOrderService().setKitchenStatus(c,orderId,d.owner(),d.name(),isOrderSettled(c,orderId));c.commit();}catch(SQLException|RuntimeException e){c.rollback();throw e;}}}

}
