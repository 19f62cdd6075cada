/*
 * Keeps food print stations, item-to-station routes and a durable queue of print jobs in the
 * database. Station and route changes run under the inventory write lock and need SETTINGS
 * permission plus food orders or food tickets enabled. enqueuePrintJobs works inside the caller's
 * connection and splits a confirmed order into one PENDING job per station, with unrouted lines
 * kept as one FAILED job. submitNextJob marks the lowest-id PENDING job SENDING in one
 * transaction, calls the submitter with no transaction open, then records SUBMITTED or UNKNOWN in
 * a second transaction. retryJob puts a finished or uncertain job back to PENDING,
 * markJobUncertain moves a stuck SENDING job to UNKNOWN, and countUnfinishedJobs counts FAILED,
 * UNKNOWN and SENDING jobs of active businesses.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Assigns item-specific kitchen/packing tickets and tracks their durable delivery state. */
public final class FoodPrintService {

    /**
     * A station row joined with its printer's columns; fallback holds is_default, and systemName
     * is never null because a missing system printer name is read as an empty string.
     */
    public record StationConfig(long id, long business, String name,
            long printerId, String printerName, String systemName, String paper,
            double width, double height, String kind, boolean fallback,
            boolean automatic, boolean active) {
        @Override
        public String toString() {
            return name + " · " + printerName;
        }
    }

    /**
     * One food_print_job row: station is the stored station_name and printer is the stored
     * system_printer_name, copied when the job was created, so later station edits do not change
     * queued jobs.
     */
    public record PrintJob(long id, long order, int revision, String station,
            String printer, String paper, double width, double height,
            String payload, String state, String error, int attempts) {}

    /**
     * The printer call used by submitNextJob; it runs with no transaction open, and any exception
     * it throws is recorded as an UNKNOWN outcome.
     */
    @FunctionalInterface
    public interface PrintJobSubmitter {
        void submit(PrintJob job);
    }

    /** Station and route changes need settings access and food orders or food tickets enabled. */
    private static void requireFoodOrdersEnabled(Connection con, long business,
            Long currentUser) throws SQLException {
        // SETTINGS is checked here, while reads and queue actions elsewhere check BILLING.
        Jdbc.requirePermission(con, currentUser, "SETTINGS");
        Jdbc.requireActiveBusiness(con, business, false);
        BusinessFeatures features = new BusinessFeatures();
        // Either feature is enough; the call fails only when both are off.
        if (!features.isEnabled(con, business, "FOOD_ORDERS")
                && !features.isEnabled(con, business, "FOOD_TICKETS"))
            throw new IllegalArgumentException(
                    "Enable food orders or paid food tickets first.");
    }

    /**
     * Needs only BILLING permission and returns inactive and manual stations too, ordered by name
     * without case.
     */
    public List<StationConfig> listStations(long business, Long currentUser)
            throws SQLException {
        try (Connection con = RetailDatabase.openConnection()) {
            Jdbc.requirePermission(con, currentUser, "BILLING");
            Jdbc.requireActiveBusiness(con, business, false);
            return queryStations(con, business);
        }
    }

    private static List<StationConfig> queryStations(Connection con,
            long business) throws SQLException {
        // The inner join drops any station whose printer row is missing.
        try (var ps = con.prepareStatement("""
                SELECT s.*,p.printer_name,p.system_printer_name,
                       p.paper_size,p.paper_width,p.paper_height
                  FROM food_print_station s JOIN printer p USING(printer_id)
                 WHERE s.business_id=? ORDER BY s.name COLLATE NOCASE""")) {
            Jdbc.bindParameters(ps, business);
            try (var rs = ps.executeQuery()) {
                var out = new ArrayList<StationConfig>();
                while (rs.next()) out.add(new StationConfig(
                        rs.getLong("station_id"),business,rs.getString("name"),
                        rs.getLong("printer_id"),rs.getString("printer_name"),
                        Objects.toString(rs.getString("system_printer_name"),""),
                        rs.getString("paper_size"),rs.getDouble("paper_width"),
                        rs.getDouble("paper_height"),rs.getString("kind"),
                        rs.getBoolean("is_default"),rs.getBoolean("automatic"),
                        rs.getBoolean("active")));
                return out;
            }
        }
    }

    /** Create or update a station, including inactive stations for history. */
    public void saveStation(long business, Long id, String name, long printer,
            String kind, boolean fallback, boolean automatic, boolean active,
            Long currentUser) throws SQLException {
        // The limit applies to the trimmed name, which is also what gets stored.
        if (name == null || name.isBlank() || name.trim().length() > 100)
            throw new IllegalArgumentException(
                    "Enter a station name (up to 100 characters).");
        // Kind must be KITCHEN or PACKING, and only a KITCHEN station may be the default.
        if (!Set.of("KITCHEN","PACKING").contains(kind) || (fallback && !kind.equals("KITCHEN")))
            throw new IllegalArgumentException("Only a kitchen station can be the default.");
        // enqueuePrintJobs only considers active automatic stations, so a default that was
        // inactive or manual would never be picked.
        if (fallback && (!active || !automatic))
            throw new IllegalArgumentException(
                    "The default kitchen station must be active and automatic.");
        try (var con = RetailDatabase.openConnection()) {
            // Autocommit is off so every check and write below commits or rolls back together.
            con.setAutoCommit(false);
            try {
                // The lock is taken before the counts so no other writer can change stations
                // between a check and the write it guards.
                InventoryService.acquireWriteLock(con);
                requireFoodOrdersEnabled(con,business,currentUser);
                // Exactly one matching printer row is required: active, with positive paper width
                // and height and a non-blank system printer name.
                if (Jdbc.queryForLong(con, """
                        SELECT COUNT(*) FROM printer
                         WHERE printer_id=? AND is_active=1
                           AND paper_width>0 AND paper_height>0
                           AND COALESCE(trim(system_printer_name),'')<>''""",
                        printer) != 1)
                    throw new IllegalArgumentException(
                            "Select an active printer with a system printer name "
                            + "and paper dimensions.");
                // A station that already has jobs keeps its printer and kind; name and flags may
                // still change, and a new station is needed for a different printer or kind.
                if (id != null && Jdbc.queryForLong(con, """
                        SELECT COUNT(*) FROM food_print_station s
                         WHERE s.station_id=? AND s.business_id=?
                           AND (s.printer_id<>? OR s.kind<>?)
                           AND EXISTS(SELECT 1 FROM food_print_job j
                                       WHERE j.station_id=s.station_id)""",
                        id,business,printer,kind) > 0)
                    throw new IllegalArgumentException(
                            "This station has printed orders. Create another "
                            + "station to change its printer or type, so corrections "
                            + "can still reach the original printer.");
                // Making this station the default clears the flag on every other station of the
                // business; a new station binds -1 in place of its id.
                if (fallback) try (var ps = con.prepareStatement(
                        "UPDATE food_print_station SET is_default=0 "
                        + "WHERE business_id=? AND is_default=1 "
                        + "AND station_id<>?")) {
                    Jdbc.bindParameters(ps,business,id==null?-1:id); ps.executeUpdate(); }
                // Clearing the default flag on the current default is refused while another active
                // automatic kitchen station exists; if none exists it is allowed.
                if (!fallback && id != null && Jdbc.queryForLong(con,
                        "SELECT COUNT(*) FROM food_print_station WHERE station_id=? "
                        + "AND business_id=? AND is_default=1",id,business) > 0
                        && Jdbc.queryForLong(con,
                                "SELECT COUNT(*) FROM food_print_station "
                                + "WHERE business_id=? AND station_id<>? AND kind='KITCHEN' "
                                + "AND active=1 AND automatic=1",business,id) > 0)
                    throw new IllegalArgumentException(
                            "Choose another default kitchen station first.");
                // An active automatic kitchen station saved as non-default needs some other active
                // automatic default; for example, the first kitchen station of a business saved
                // without the default flag fails here.
                if (!fallback && kind.equals("KITCHEN") && active && automatic
                        && Jdbc.queryForLong(con,
                                "SELECT COUNT(*) FROM food_print_station WHERE "
                                + "business_id=? AND is_default=1 AND active=1 AND "
                                + "automatic=1 AND station_id<>?",
                                business,id==null?-1:id) == 0)
                    throw new IllegalArgumentException(
                            "Configure an active automatic default kitchen station first.");
                // A null id inserts a new station; otherwise the row is updated only when it
                // belongs to this business.
                if (id == null) Jdbc.executeUpdate(con, """
                        INSERT INTO food_print_station(
                          business_id,name,printer_id,kind,is_default,automatic,
                          active)
                        VALUES(?,?,?,?,?,?,?)""",
                        business,name.trim(),printer,kind,fallback,automatic,active);
                else Jdbc.executeSingleUpdate(con, """
                        UPDATE food_print_station SET
                          name=?,printer_id=?,kind=?,is_default=?,automatic=?,
                          active=?
                         WHERE station_id=? AND business_id=?""",
                        name.trim(),printer,kind,fallback,automatic,active,id,business);
                // Once an existing station is no longer an active automatic kitchen station, its
                // routes are deleted, so setRoute's rule that routes only point at such stations
                // still holds and those items fall back to the default.
                if (id != null && (!active || !automatic
                        || !kind.equals("KITCHEN"))) {
                    try (var ps = con.prepareStatement("DELETE FROM "
                            + "food_print_route WHERE business_id=? "
                            + "AND station_id=?")) {
                        Jdbc.bindParameters(ps,business,id); ps.executeUpdate(); }
                }
                con.commit();
            } catch (SQLException | RuntimeException e) { con.rollback(); throw e; }
        }
    }

    /** Route an item to one automatic kitchen station or to the default. */
    public void setRoute(long business, long product, Long station,
            Long currentUser) throws SQLException {
        try (var con = RetailDatabase.openConnection()) {
            con.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(con);
                requireFoodOrdersEnabled(con,business,currentUser);
                // The product must be active and sellable; this count is not limited by business.
                if (Jdbc.queryForLong(con, "SELECT COUNT(*) FROM product WHERE "
                        + "product_id=? AND active=1 AND is_sellable=1",product)!=1)
                    throw new IllegalArgumentException("Select an active sellable item.");
                // Routes may only point at an active automatic kitchen station of the same
                // business.
                if (station != null && Jdbc.queryForLong(con, """
                        SELECT COUNT(*) FROM food_print_station
                         WHERE station_id=? AND business_id=?
                           AND kind='KITCHEN' AND active=1 AND automatic=1""",
                        station,business)!=1)
                    throw new IllegalArgumentException(
                            "Select an active automatic kitchen station.");
                // A null station removes the route, so the item goes to the default kitchen
                // station.
                if (station == null) try (var ps = con.prepareStatement("DELETE "
                        + "FROM food_print_route WHERE business_id=? AND product_id=?")) {
                    Jdbc.bindParameters(ps,business,product); ps.executeUpdate(); }
                else try (var ps = con.prepareStatement("""
                        INSERT INTO food_print_route(business_id,product_id,station_id)
                        VALUES(?,?,?)
                        ON CONFLICT(business_id,product_id)
                        DO UPDATE SET station_id=excluded.station_id""")) {
                    Jdbc.bindParameters(ps,business,product,station);
                    ps.executeUpdate(); }
                con.commit();
            } catch (SQLException | RuntimeException e) { con.rollback(); throw e; }
        }
    }

    /**
     * Returns the routed station id, or null when the item has no route and so uses the default.
     */
    public Long findRouteStation(long business, long product,
            Long currentUser) throws SQLException {
        try (var con = RetailDatabase.openConnection()) {
            Jdbc.requirePermission(con, currentUser, "BILLING");
            Jdbc.requireActiveBusiness(con, business, false);
            try (var ps = con.prepareStatement("SELECT station_id FROM "
                    + "food_print_route WHERE business_id=? AND product_id=?")) {
                Jdbc.bindParameters(ps,business,product);
                try (var rs=ps.executeQuery()) { return rs.next()?rs.getLong(1):null; }
            }
        }
    }

    /** Split an order best-effort. Invalid routes become reprint-only failures. */
    void enqueuePrintJobs(Connection con, FoodOrderService.OrderView order,
            String event, String reason) throws SQLException {
        // A merge after service, or any CHECK event on an order already SERVED, prints nothing.
        if (event.equals("CHECK MERGED AFTER SERVICE")
                || (event.startsWith("CHECK ") && order.status().equals("SERVED")))
            return;
        // Only CHECK events, refund correction, confirm, replace, transfer and cancel print; PAID
        // prints only for BILL_FIRST orders.
        if (!event.startsWith("CHECK ") && !event.equals("REFUND CORRECTION")
                && !event.equals("CONFIRM") && !event.equals("REPLACE ORDER")
                && !event.equals("TRANSFER") && !event.equals("CANCEL")
                && !(event.equals("PAID") && order.flow().equals("BILL_FIRST")))
            return;
        // An order that is not confirmed never produces tickets.
        if (!order.confirmed()) return;
        long business=order.details().businessId();
        // Only active automatic stations receive new tickets.
        var stations=queryStations(con,business).stream()
                .filter(station->station.active()&&station.automatic()).toList();
        var supersededStations=new LinkedHashMap<Long,StationConfig>();
        // For correction events, each station that already holds a sending, submitted, failed or
        // unknown job is collected so it can get a final ticket; newest jobs come first, so
        // putIfAbsent keeps each station's latest stored name and printer details in a snapshot
        // with printer id 0.
        if (!event.equals("CONFIRM") && !event.equals("PAID")) try (var ps = con.prepareStatement("""
                SELECT * FROM food_print_job
                 WHERE restaurant_order_id=? AND station_id IS NOT NULL
                   AND state IN ('SENDING','SUBMITTED','FAILED','UNKNOWN')
                 ORDER BY job_id DESC""")) {
            Jdbc.bindParameters(ps,order.id());
            try (var rs=ps.executeQuery()) { while (rs.next()) {
                long id=rs.getLong("station_id");
                supersededStations.putIfAbsent(id,new StationConfig(id,business,
                        rs.getString("station_name"),0,rs.getString("station_name"),
                        rs.getString("system_printer_name"),rs.getString("paper_size"),
                        rs.getDouble("paper_width"),rs.getDouble("paper_height"),
                        "KITCHEN",false,true,true));
            }}
        }
        // This runs after the query above, so FAILED jobs are still seen as earlier tickets before
        // every PENDING or FAILED job of the order, including an old unrouted job, becomes
        // SUPERSEDED.
        try (var ps=con.prepareStatement("UPDATE food_print_job SET state='SUPERSEDED',"
                + "updated_at=CURRENT_TIMESTAMP WHERE restaurant_order_id=? "
                + "AND state IN ('PENDING','FAILED')")) {
            Jdbc.bindParameters(ps,order.id()); ps.executeUpdate(); }
        // With no live stations and no earlier tickets to correct, there is nothing to queue.
        if (stations.isEmpty() && supersededStations.isEmpty()) return;

        // Live station configs go in first, so a station that is still active uses its current
        // printer; snapshots only fill in stations that are no longer live.
        var activeById=new LinkedHashMap<Long,StationConfig>();
        for (StationConfig station:stations) activeById.put(station.id(),station);
        supersededStations.forEach(activeById::putIfAbsent);
        Map<Long,List<BillingService.CartLine>> bucket=new LinkedHashMap<>();
        // Each packing station gets its own copy of every line of the order.
        for (StationConfig station:stations) if (station.kind().equals("PACKING"))
            bucket.put(station.id(),new ArrayList<>(order.lines()));
        // The default is the first active automatic kitchen station flagged default, in name
        // order.
        StationConfig fallback=stations.stream()
                .filter(station->station.kind().equals("KITCHEN")&&station.fallback())
                .findFirst().orElse(null);
        var unrouted=new ArrayList<BillingService.CartLine>();
        // Without any live kitchen station, lines are neither routed nor reported unrouted;
        // packing stations still get them.
        boolean hasKitchens=stations.stream().anyMatch(s->s.kind().equals("KITCHEN"));
        for (BillingService.CartLine line : order.lines()) {
            if (!hasKitchens) continue;
            Long desired=null;
            // The route is looked up once per line on the caller's connection.
            try (var ps=con.prepareStatement("SELECT station_id FROM "
                    + "food_print_route WHERE business_id=? AND product_id=?")) {
                Jdbc.bindParameters(ps,business,line.product().productId());
                try (var rs=ps.executeQuery()) { if (rs.next()) desired=rs.getLong(1); } 
            }
            // A line with no route uses the default. A route to an inactive station may resolve to
            // a snapshot, which fails stations.contains because records compare by value and the
            // snapshot has printer id 0. Such a line, like one with no target, becomes unrouted.
            StationConfig target=desired==null?fallback:activeById.get(desired);
            if (target==null || !stations.contains(target) || !target.kind().equals("KITCHEN"))
                unrouted.add(line);
            else bucket.computeIfAbsent(target.id(),key->new ArrayList<>()).add(line);
        }
        // Create emptied superseded baskets too, so discarded tickets have one final marker.
        if (!event.equals("CONFIRM") && !event.equals("PAID"))
            for (Long id : supersededStations.keySet())
                bucket.computeIfAbsent(id,key->new ArrayList<>());
        // Each bucket becomes one PENDING job headed by the station name, storing the printer
        // details as they are now.
        for (var entry : bucket.entrySet()) {
            StationConfig station=activeById.get(entry.getKey());
            // The view copies the order but holds only this station's lines.
            var subset=new FoodOrderService.OrderView(order.id(),order.number(),order.revision(),
                    order.flow(),order.status(),order.confirmed(),order.salesId(),
                    order.invoice(), order.details(),order.table(),order.waiter(),
                    order.source(),List.copyOf(entry.getValue()));
            String payload=LanguageManager.translateMultiline(
                    "STATION: ")+station.name()+"\n"+FoodOrderService.buildKitchenTicket(subset,event,reason);
            // An empty bucket, such as a superseded station whose items all moved, gets a marker
            // telling staff to discard earlier tickets.
            if (entry.getValue().isEmpty()) payload += "NO ITEMS REMAIN FOR THIS STATION. DISCARD PRIOR TICKETS.\n";
            Jdbc.executeUpdate(con,"""
                    INSERT INTO food_print_job(restaurant_order_id,revision,
                      station_id,station_name,system_printer_name,paper_size,
                      paper_width,paper_height,payload,state)
                    VALUES(?,?,?,?,?,?,?,?,?,'PENDING')""",
                    order.id(),order.revision(),station.id(),station.name(),
                    station.systemName(),station.paper(),station.width(),station.height(),payload);
        }
        // Unrouted lines become one FAILED job with no station id and blank printer fields;
        // retryJob requires a station id, so this job cannot be put back in the queue.
        if (!unrouted.isEmpty()) {
            var subset=new FoodOrderService.OrderView(order.id(),order.number(),order.revision(),
                    order.flow(),order.status(),order.confirmed(),order.salesId(),
                    order.invoice(), order.details(),order.table(),order.waiter(),
                    order.source(),List.copyOf(unrouted));
            Jdbc.executeUpdate(con,"""
                    INSERT INTO food_print_job(restaurant_order_id,revision,
                      station_name,system_printer_name,paper_size,payload,state,error)
                    VALUES(?,?,?,'','',?,'FAILED',?)""",
                    order.id(),order.revision(),"Unrouted items",
                    FoodOrderService.buildKitchenTicket(subset,event,reason),
                    "Assign these items to an active automatic kitchen station "
                    + "or configure a default station.");
        }
    }

    /**
     * Returns the newest 250 jobs of the business, highest job id first.
     */
    public List<PrintJob> listPrintJobs(long business, Long currentUser)
            throws SQLException {
        try (var con = RetailDatabase.openConnection()) {
            Jdbc.requirePermission(con, currentUser, "BILLING");
            Jdbc.requireActiveBusiness(con, business, false);
            try (var ps = con.prepareStatement("""
                    SELECT j.* FROM food_print_job j
                      JOIN restaurant_order o USING(restaurant_order_id)
                     WHERE o.business_id=? ORDER BY j.job_id DESC LIMIT 250""")) {
                Jdbc.bindParameters(ps,business);
                try (var rs=ps.executeQuery()) {
                    var out=new ArrayList<PrintJob>();
                    while (rs.next()) out.add(new PrintJob(rs.getLong("job_id"),
                            rs.getLong("restaurant_order_id"),rs.getInt("revision"),
                            rs.getString("station_name"),rs.getString("system_printer_name"),
                            rs.getString("paper_size"),rs.getDouble("paper_width"),
                            rs.getDouble("paper_height"),rs.getString("payload"),
                            rs.getString("state"),rs.getString("error"),
                            rs.getInt("attempts")));
                    return out;
                }
            }
        }
    }

    /**
     * Reserve the next job, release the database write lock, call the printer,
     * then record a durable terminal outcome. A failed submission is recorded as
     * UNKNOWN so automatic retry cannot create an unexplained duplicate.
     */
    public PrintJob submitNextJob(PrintJobSubmitter submitter) throws SQLException {
        // The attempt number comes from the reserved row and later guards the outcome update.
        PrintJob reserved; int attempt;
        try (var con = RetailDatabase.openConnection()) {
            con.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(con);
                // Picks the lowest-id PENDING job of any business.
                try (var ps = con.prepareStatement("SELECT * FROM food_print_job "
                        + "WHERE state='PENDING' ORDER BY job_id LIMIT 1");
                        var rs=ps.executeQuery()) {
                    // An empty queue commits and returns null.
                    if (!rs.next()) { con.commit(); return null; }
                    reserved=readPrintJob(rs);
                }
                attempt=reserved.attempts()+1;
                // Only a job still PENDING moves to SENDING, and attempts rises in the same
                // statement, so it matches the attempt computed above.
                Jdbc.executeSingleUpdate(con,"UPDATE food_print_job SET "
                        + "state='SENDING',attempts=attempts+1,updated_at=CURRENT_TIMESTAMP "
                        + "WHERE job_id=? AND state='PENDING'",reserved.id());
                // Each reservation also logs an attempt row, so every try keeps its own outcome.
                Jdbc.executeUpdate(con,"INSERT INTO food_print_attempt(job_id,"
                        + "attempt_number,state) VALUES(?,?,'SENDING')",
                        reserved.id(),attempt);
                // Committing releases the write lock before the printer call, so a slow printer
                // does not block other writes.
                con.commit();
            } catch (SQLException | RuntimeException e) { con.rollback(); throw e; }
        }
        String state="SUBMITTED", error="";
        // The submitter gets the row as it was read, with the attempts count before the increment.
        try { submitter.submit(reserved); }
        catch (Exception e) {
            state="UNKNOWN";
            // Uses the exception message, or the class name when the message is null, cut to 500
            // characters.
            error=Objects.toString(e.getMessage(),e.getClass().getSimpleName());
            if (error.length()>500) error=error.substring(0,500);
        }
        try (var con=RetailDatabase.openConnection()) {
            con.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(con);
                // The outcome is written only if the job is still SENDING with this attempt count;
                // if an operator marked it uncertain meanwhile, nothing changes and the stored
                // state wins.
                try (var ps=con.prepareStatement("UPDATE food_print_job SET "
                        + "state=?,error=?,updated_at=CURRENT_TIMESTAMP "
                        + "WHERE job_id=? AND state='SENDING' AND attempts=?")) {
                    Jdbc.bindParameters(ps,state,error,reserved.id(),attempt);
                    ps.executeUpdate();
                }
                try (var ps=con.prepareStatement("UPDATE food_print_attempt "
                        + "SET state=?,error=?,updated_at=CURRENT_TIMESTAMP "
                        + "WHERE job_id=? AND attempt_number=? AND state='SENDING'")) {
                    Jdbc.bindParameters(ps,state,error,reserved.id(),attempt);
                    ps.executeUpdate();
                }
                // The job is read back so the caller sees the state actually stored, not the one
                // computed here.
                try (var ps=con.prepareStatement("SELECT * FROM food_print_job "
                        + "WHERE job_id=?")) {
                    Jdbc.bindParameters(ps,reserved.id());
                    try (var rs=ps.executeQuery()) {
                        // A job deleted during the printer call fails the outcome transaction,
                        // which rolls back.
                        if (!rs.next()) throw new SQLException(
                                "Print job disappeared during submission.");
                        var out=readPrintJob(rs); con.commit(); return out;
                    }
                }
            } catch (SQLException | RuntimeException e) { con.rollback(); throw e; }
        }
    }

    /**
     * Maps the current result set row to a PrintJob using the stored station and printer columns.
     */
    private static PrintJob readPrintJob(ResultSet rs) throws SQLException {
        return new PrintJob(rs.getLong("job_id"),rs.getLong("restaurant_order_id"),
                rs.getInt("revision"),rs.getString("station_name"),
                rs.getString("system_printer_name"),rs.getString("paper_size"),
                rs.getDouble("paper_width"),rs.getDouble("paper_height"),
                rs.getString("payload"),rs.getString("state"),
                rs.getString("error"),rs.getInt("attempts"));
    }

    public void retryJob(long business, long job, boolean processConfirmed,
            Long currentUser) throws SQLException {
        // The caller must confirm that the earlier ticket was checked, since resending may
        // duplicate a ticket that already printed.
        if (!processConfirmed) throw new IllegalArgumentException(
                "Check whether the previous ticket printed before retrying.");
        try (var con = RetailDatabase.openConnection()) {
            con.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(con);
                Jdbc.requirePermission(con, currentUser, "BILLING");
                Jdbc.requireActiveBusiness(con, business, false);
                // The job must belong to this business, have a station, be SUBMITTED, UNKNOWN or
                // FAILED, and no job for the same order and station may have a higher revision.
                if (Jdbc.queryForLong(con,"""
                        SELECT COUNT(*) FROM food_print_job j
                          JOIN restaurant_order o USING(restaurant_order_id)
                         WHERE j.job_id=? AND o.business_id=?
                           AND j.station_id IS NOT NULL
                           AND j.state IN ('SUBMITTED','UNKNOWN','FAILED')
                           AND NOT EXISTS(SELECT 1 FROM food_print_job newer
                                           WHERE newer.restaurant_order_id=j.restaurant_order_id
                                             AND newer.station_id=j.station_id
                                             AND newer.revision>j.revision)""",
                        job,business)!=1)
                    throw new IllegalArgumentException(
                            "Only the latest submitted or uncertain station ticket can be retried. Check the queue and current order.");
                // The job goes back to PENDING with its error cleared; attempts is kept, so the
                // next attempt number follows on.
                Jdbc.executeSingleUpdate(con,"UPDATE food_print_job SET state='PENDING',"
                        + "error='',updated_at=CURRENT_TIMESTAMP WHERE job_id=?",job);
                con.commit();
            } catch(SQLException | RuntimeException e){con.rollback();throw e;}
        }
    }

    public void markJobUncertain(long business,long job,boolean confirm,Long currentUser)
            throws SQLException {
        // The caller must confirm the printer was checked and no other POS instance is still
        // sending.
        if (!confirm) throw new IllegalArgumentException(
                "Check the printer and stop any other POS instance before continuing.");
        try (var con=RetailDatabase.openConnection()) {
            con.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(con);
                Jdbc.requirePermission(con,currentUser,"BILLING");
                Jdbc.requireActiveBusiness(con,business,false);
                // Only a job of this business still in SENDING can be marked.
                if (Jdbc.queryForLong(con,"SELECT COUNT(*) FROM food_print_job j "
                        + "JOIN restaurant_order o USING(restaurant_order_id) WHERE "
                        + "j.job_id=? AND o.business_id=? AND j.state='SENDING'",
                        job,business)!=1)
                    throw new IllegalArgumentException("This job is no longer being sent.");
                // UNKNOWN keeps the job out of automatic sending; it can only be sent again
                // through retryJob, and the outcome write in submitNextJob then matches no row.
                Jdbc.executeSingleUpdate(con,"UPDATE food_print_job SET state='UNKNOWN',"
                        + "error='Operator marked interrupted submission uncertain',"
                        + "updated_at=CURRENT_TIMESTAMP WHERE job_id=? AND "
                        + "state='SENDING'",job);
                // The open attempt row gets the same uncertain outcome so the attempt log agrees
                // with the job.
                try(var ps=con.prepareStatement("UPDATE food_print_attempt SET "
                        + "state='UNKNOWN',error='Operator marked interrupted submission uncertain',"
                        + "updated_at=CURRENT_TIMESTAMP "
                        + "WHERE job_id=? AND state='SENDING'")){
                    Jdbc.bindParameters(ps,job);ps.executeUpdate();}
                con.commit();
            } catch(SQLException|RuntimeException e){con.rollback();throw e;}
        }
    }

    /**
     * Checks no permission and counts jobs of every active business, while unrouted FAILED jobs
     * also count.
     */
    public long countUnfinishedJobs() throws SQLException {
        try (var con=RetailDatabase.openConnection()) {
            return Jdbc.queryForLong(con,"SELECT COUNT(*) FROM food_print_job "
                    + "j JOIN restaurant_order o USING(restaurant_order_id) "
                    + "JOIN business b USING(business_id) WHERE b.active=1 "
                    + "AND j.state IN ('FAILED','UNKNOWN','SENDING')");
        }
    }

}
