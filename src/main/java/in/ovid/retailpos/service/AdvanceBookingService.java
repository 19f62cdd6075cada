/*
 * Validates and stores advance bookings, each a customer order with a promised pickup or delivery
 * time and one or more dated production stages, and reads them back either by search or as a
 * single day's schedule. Each public method first runs requireFoodService on its connection, which
 * checks the caller's BILLING permission, the active business, and that food orders or food
 * tickets are switched on. Bookings live in advance_booking and their stages in
 * advance_booking_stage. The two tables are linked by booking_id, and stages keep their saved
 * order through a 1-based sequence. Times are stored as LocalDateTime ISO text, so range filters
 * and sorting compare strings.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class AdvanceBookingService {
    /**
     * One production step; when the booking is saved, starts must not be later than the booking's
     * promised time.
     */
    public record BookingStage(String item,String quantity,String task,java.time.LocalDateTime starts){
        @Override public String toString(){return formatDateTime(starts)+"   "+task+" · "+quantity+" "+item;}
    }
    /**
     * An id of 0 marks a booking not yet stored. revision is the value read from the database and
     * must still match on update, so an edit made from a stale copy changes no row.
     */
    public record Booking(long id,int revision,String customer,String contact,String occasion,String handoff,
                          String address,java.time.LocalDateTime promised,
                          List<BookingStage> stages){
        @Override public String toString(){return "AB-"+id+"   "+customer+" · "+handoff+" "+formatDateTime(promised);}
    }
    /**
     * One line of a day schedule, either a production stage or a handoff. activity holds the stage
     * task or the handoff kind, and details holds the quantity and item or the delivery address.
     */
    public record BookingEntry(long bookingId,String customer,String activity,
                               java.time.LocalDateTime time,String details){
        @Override public String toString(){return time.toLocalTime()+"   "+activity
                +" · "+details+"   (AB-"+bookingId+", "+customer+")";}
    }

    /**
     * LocalDateTime.toString puts a T between date and time, so a value ending in T09:30 prints
     * with a space before 09:30 instead.
     */
    private static String formatDateTime(java.time.LocalDateTime value){
        return value.toString().replace('T', ' ');
    }

    /**
     * The permission and business checks run before the feature flags, so an unauthorised caller
     * fails there first; the booking tools open when either food flag is on.
     */
    private static void requireFoodService(Connection connection,long businessId,
                                           Long userId) throws SQLException {
        Jdbc.requirePermission(connection,userId,"BILLING");
        Jdbc.requireActiveBusiness(connection,businessId,false);
        var flags=new BusinessFeatures();
        if(!flags.isEnabled(connection,businessId,"FOOD_ORDERS")
                &&!flags.isEnabled(connection,businessId,"FOOD_TICKETS"))
            throw new IllegalArgumentException(
                    "Enable food orders or paid tickets to use advance bookings.");
    }

    public static long saveBooking(long businessId,Long createdBy,Booking booking)
            throws SQLException{
        // All field checks run before any connection opens, so bad input never takes the write
        // lock. Handoff must be exactly Pickup or Delivery, and only Delivery needs an address.
        if(booking.customer().isBlank()||booking.contact().isBlank()
                ||booking.promised()==null||!List.of("Pickup","Delivery").contains(booking.handoff())
                ||(booking.handoff().equals("Delivery")&&booking.address().isBlank()))
            throw new IllegalArgumentException("Enter the customer, contact, promised time and any delivery address.");
        if(booking.stages().isEmpty())throw new IllegalArgumentException("Add a production stage.");
        // isAfter lets a stage start exactly at the promised time but rejects one that starts even
        // a minute later.
        for(var stage:booking.stages())
            if(stage.item().isBlank()||stage.quantity().isBlank()||stage.task().isBlank()
                    ||stage.starts()==null||stage.starts().isAfter(booking.promised()))
                throw new IllegalArgumentException("Each stage needs an item, quantity, task and start time at or before handoff.");
        try(var connection=RetailDatabase.openConnection()){
            connection.setAutoCommit(false);
            try{
                // The write lock is taken before the permission check, so both happen inside the
                // same transaction as the writes.
                InventoryService.acquireWriteLock(connection);
                requireFoodService(connection,businessId,createdBy);
                var bookingId=booking.id();
                // An id of 0 inserts a new row, and the value returned by the insert becomes the
                // booking id used for the stage rows below.
                if(bookingId==0){
                    bookingId=Jdbc.executeUpdate(connection,"""
                    INSERT INTO advance_booking(customer,contact,occasion,handoff,address,promised,
                                                updated_by,business_id)VALUES(?,?,?,?,?,?,?,?)""",booking.customer(),
                    booking.contact(),booking.occasion(),booking.handoff(),booking.address(),
                    booking.promised().toString(),createdBy,businessId);
                }else{
                    // Because of the revision condition together with revision=revision+1, two
                    // edits based on the same revision cannot both match. The business_id
                    // condition keeps an id from another business from matching.
                    Jdbc.executeSingleUpdate(connection,"""
                    UPDATE advance_booking SET customer=?,contact=?,occasion=?,handoff=?,address=?,
                           promised=?,updated_by=?,revision=revision+1 WHERE business_id=?
                       AND id=? AND revision=?""",booking.customer(),booking.contact(),
                    booking.occasion(),booking.handoff(),booking.address(),booking.promised().toString(),
                    createdBy,businessId,bookingId,booking.revision());
                    // Stages are replaced wholesale: the old rows are deleted here and the full
                    // list is reinserted below, so removed or reordered stages leave nothing
                    // behind.
                    try(var delete=connection.prepareStatement(
                            "DELETE FROM advance_booking_stage WHERE booking_id=?")){
                        Jdbc.bindParameters(delete,bookingId);
                        delete.executeUpdate();
                    }
                }
                // The sequence restarts at 1 on every save; searchBookings orders stages by it to
                // rebuild the list in its saved order.
                int sequence=0;
                try(var insert=connection.prepareStatement("""
                INSERT INTO advance_booking_stage(booking_id,sequence,item,quantity,stage,starts)
                VALUES(?,?,?,?,?,?)""")){
                    for(var stage:booking.stages()){
                        Jdbc.bindParameters(insert,bookingId,++sequence,stage.item(),stage.quantity(),
                        stage.task(),stage.starts().toString());
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
                connection.commit();
                return bookingId;
            }catch(SQLException|RuntimeException failure){
                connection.rollback();
                throw failure;
            }
        }
    }

    public static List<Booking> searchBookings(long businessId,Long requestedBy,String search)
            throws SQLException{
        // The inner join returns a booking only if it has at least one stage, which saveBooking
        // always requires. Ordering by promised and then id keeps each booking's rows next to each
        // other.
        try(var connection=RetailDatabase.openConnection();var statement=connection.prepareStatement("""
        SELECT b.*,s.item,s.quantity,s.stage,s.starts FROM advance_booking b JOIN advance_booking_stage s ON s.booking_id=b.id
        WHERE b.business_id=? AND (b.customer LIKE ? OR ('AB-' || b.id) LIKE ? OR b.contact LIKE ?)
        ORDER BY b.promised,b.id,s.sequence
        """)){
            requireFoodService(connection,businessId,requestedBy);
            // The stripped text is wrapped in % so it matches anywhere, and a blank search becomes
            // %% and lists every booking of the business. The same pattern is tried against the
            // customer, the AB- display id and the contact.
            var wanted="%"+search.strip()+"%";
            Jdbc.bindParameters(statement,businessId,wanted,wanted,wanted);
            var result=new ArrayList<Booking>();
            try(var rows=statement.executeQuery()){
                Booking current=null;
                // rows arrive grouped by booking; each row adds one stage
                while(rows.next()){
                    // Rows of one booking are adjacent, so a change of id is the only sign that a
                    // new booking begins. The fresh ArrayList lets the following rows append their
                    // stages to it.
                    if(current==null||current.id()!=rows.getLong("id")){
                        current=new Booking(rows.getLong("id"),rows.getInt("revision"),rows.getString("customer"),
                        rows.getString("contact"),rows.getString("occasion"),rows.getString("handoff"),
                        rows.getString("address"),java.time.LocalDateTime.parse(rows.getString("promised")),
                        new ArrayList<>());
                        result.add(current);
                    }
                    current.stages().add(new BookingStage(rows.getString("item"),rows.getString("quantity"),
                    rows.getString("stage"),java.time.LocalDateTime.parse(rows.getString("starts"))));
                }
            }
            return result;
        }
    }

    public static List<BookingEntry> listBookingsForDay(long businessId,Long requestedBy,
                                                        java.time.LocalDate day)
            throws SQLException{
        // Each stage starting in the day gives one row, and each booking promised in the day gives
        // one handoff row. The constant 0 or 1 in the handoff column serves only the ordering,
        // putting stages before handoffs at the same time, and is never read back.
        try(var connection=RetailDatabase.openConnection();var statement=connection.prepareStatement("""
        SELECT b.id,b.customer,s.stage activity,s.starts time,s.quantity || ' ' || s.item details,0 handoff
        FROM advance_booking_stage s JOIN advance_booking b ON b.id=s.booking_id
        WHERE b.business_id=? AND s.starts>=? AND s.starts<?
        UNION ALL SELECT id,customer,handoff,promised,address,1 FROM advance_booking
        WHERE business_id=? AND promised>=? AND promised<? ORDER BY time,handoff,id,activity
        """)){
            requireFoodService(connection,businessId,requestedBy);
            // Stored times are ISO text, so a time on the requested day sorts at or after that
            // day's text and before the next day's, which makes this a half-open range.
            var from=day.toString();var to=day.plusDays(1).toString();
            Jdbc.bindParameters(statement,businessId,from,to,businessId,from,to);
            var schedule=new ArrayList<BookingEntry>();
            try(var rows=statement.executeQuery()){
                while(rows.next())schedule.add(new BookingEntry(rows.getLong(1),rows.getString(2),
                rows.getString(3),java.time.LocalDateTime.parse(rows.getString(4)),rows.getString(5)));
            }
            return schedule;
        }
    }
}
