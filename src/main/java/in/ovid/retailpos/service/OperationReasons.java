/*
 * Loads the operation reasons a user may pick for an order or settlement operation, filtered by
 * scope and active flag. The list method opens its own connection for display. The lookup runs on
 * a caller's connection so it can check a chosen code inside that caller's transaction.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class OperationReasons {
    /**
     * toString returns only the name, so list controls and string joins show the reason's label
     * rather than the record form.
     */
    public record OperationReason(long id, String code, String name) {
        @Override public String toString(){return name;}
    }
    /**
     * Returns an empty list when the scope has no active reasons. Any failure, including
     * SQLException, leaves unchecked through sneakyThrow.
     */
    public List<OperationReason> listReasons(String scope) {
        try (var c = RetailDatabase.openConnection();
             var s = c.prepareStatement("SELECT operation_reason_id,code,name FROM operation_reason WHERE scope=? AND active=1 ORDER BY display_order,name")) {
            s.setString(1, scope);
            try (var r = s.executeQuery()) { var out=new ArrayList<OperationReason>(); while(r.next()) out.add(new OperationReason(r.getLong(1),r.getString(2),r.getString(3))); return out; }
        } catch (Throwable thrown) { throw sneakyThrow(thrown); }
    }
    /**
     * The connection is not closed here; the caller owns it. An unknown, inactive or wrong-scope
     * code throws IllegalArgumentException with a user-facing message. If several rows match, only
     * the first is used.
     */
    public static OperationReason findReason(Connection c,String scope,String code) throws SQLException {
        try (var s=c.prepareStatement("SELECT operation_reason_id,code,name FROM operation_reason WHERE scope=? AND code=? AND active=1")) {
            s.setString(1,scope); s.setString(2,code); try(var r=s.executeQuery()){if(r.next())return new OperationReason(r.getLong(1),r.getString(2),r.getString(3)); throw new IllegalArgumentException("Select an active reason from Order & Settlement Reasons for this operation.");} }
    }
    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
