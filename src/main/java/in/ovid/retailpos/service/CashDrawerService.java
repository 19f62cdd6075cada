/*
 * Manages the life of a cash drawer session: opening it with a float, recording manual cash in and
 * out, and closing it with a counted amount and the variance from the expected total. Each write
 * method opens its own connection and transaction, takes the inventory write lock, checks the
 * actor's permission and then checks that the expected session is still open before writing. Reads
 * and the close step go through loadSession, which rebuilds a session's totals from movement rows
 * and completed cash payments linked to it. At most one session is treated as open, found through
 * openSessionId, and requireOpenDrawer lets other services refuse cash payments while none is
 * open.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Tracks one cash drawer and the cash movement recorded at POS checkout.
 * Expected totals are derived from recorded drawer movements and completed
 * cash payments linked to the drawer.
 */
public final class CashDrawerService {

    /** Drawer totals and reconciliation details. */
    public record CashDrawerSession(
            long id,
            String opened,
            String closed,
            String openedBy,
            String closedBy,
            String status,
            BigDecimal opening,
            BigDecimal cashIn,
            BigDecimal cashOut,
            BigDecimal receipts,
            BigDecimal refunds,
            BigDecimal expected,
            BigDecimal counted,
            BigDecimal variance,
            String note
    ) {
    }

    /** One manual drawer movement. */
    public record CashDrawerMovement(
            String time,
            String direction,
            BigDecimal amount,
            String reason,
            String user
    ) {
    }

    /**
     * Inclusive upper bound for any drawer amount; only values strictly greater fail the check.
     */
    private static final BigDecimal MAX_AMOUNT = new BigDecimal("1000000000000");

    /**
     * Validates an amount against the business's configured fraction digits and returns it at
     * exactly that scale. For example, with 2 digits, 12.5 passes and becomes 12.50, 100 passes
     * and becomes 100.00, and 12.345 is rejected. When allowZero is false, zero fails as well as
     * negatives.
     */
    private static BigDecimal checkAmount(Connection connection, BigDecimal amount, boolean allowZero)
            throws SQLException {
        // Settings are read through the caller's connection, so inside a transaction the check
        // uses the same data as the write that follows.
        int activeDigits = BillingSettingsService.readSettings(connection).fractionDigits();
        if (amount == null || amount.signum() < (allowZero ? 0 : 1)
                || amount.compareTo(MAX_AMOUNT) > 0
                || amount.stripTrailingZeros().scale() > activeDigits) {
            throw new IllegalArgumentException("Enter a valid "
                    + (allowZero ? "non-negative" : "positive") + " amount with at most "
                    + activeDigits + " decimal places.");
        }
        // No rounding mode is needed because the scale check above guarantees the value fits, so
        // setScale never has to round here.
        return amount.setScale(activeDigits);
    }

    /**
     * Null becomes an empty string and surrounding spaces are trimmed. The 500-character limit
     * applies even when a reason is optional.
     */
    private static String validateReason(String reason, boolean required) {
        String value = reason == null ? "" : reason.trim();
        if ((required && value.isEmpty()) || value.length() > 500) {
            throw new IllegalArgumentException("Enter a reason up to 500 characters.");
        }
        return value;
    }

    /**
     * Returns the highest id among OPEN sessions, or 0 when none is open; callers compare against
     * 0 or against a caller-supplied session id.
     */
    private static long openSessionId(Connection connection) throws SQLException {
        return Jdbc.queryForLong(connection,
                "SELECT COALESCE(MAX(id),0) FROM cash_drawer_session WHERE status='OPEN'");
    }

    /**
     * Rejects cash payments or refunds while no drawer is open, once any
     * drawer session has been recorded.
     */
    static void requireOpenDrawer(Connection connection, long paymentMethodId)
            throws SQLException {
        // A count above zero means the given method exists and has the CASH code; other methods
        // skip the drawer rule entirely.
        long cashMethod = Jdbc.queryForLong(connection,
                "SELECT COUNT(*) FROM payment_method WHERE payment_method_id=? AND code='CASH'",
                paymentMethodId);
        // The rule only applies once at least one drawer session has ever been recorded, so a
        // store that has never opened a drawer can still take cash.
        if (cashMethod > 0
                && Jdbc.queryForLong(connection, "SELECT COUNT(*) FROM cash_drawer_session")
                > 0 && openSessionId(connection) == 0) {
            throw new IllegalArgumentException(
                    "Open the cash drawer before recording a cash payment or refund.");
        }
    }

    /** Opens the singleton drawer for the one active business. */
    public long openDrawer(BigDecimal opening, Long actorUserId) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            connection.setAutoCommit(false);
            try {
                // The lock is taken before the open-drawer check, so the check and the insert both
                // run while it is held.
                InventoryService.acquireWriteLock(connection);
                Jdbc.requirePermission(connection, actorUserId, "DAY_CLOSING");
                // Exactly one active business is required; zero or several both fail.
                if (Jdbc.queryForLong(connection,
                        "SELECT COUNT(*) FROM business WHERE active=1") != 1) {
                    throw new IllegalArgumentException(
                            "Configure one active business before opening a drawer.");
                }
                if (openSessionId(connection) != 0) {
                    throw new IllegalArgumentException("A cash drawer is already open.");
                }
                // An opening float of zero is allowed.
                BigDecimal amount = checkAmount(connection, opening, true);
                // The value returned by executeUpdate is what the caller receives as the new
                // session id.
                long id = Jdbc.executeUpdate(connection,
                        "INSERT INTO cash_drawer_session(opened_by,opening_amount) VALUES(?,?)",
                        actorUserId, amount.toPlainString());
                connection.commit();
                return id;
            } catch (SQLException | RuntimeException failure) {
                connection.rollback();
                throw failure;
            }
        }
    }

    /** Records a manual cash-in or cash-out with a required reason. */
    public void recordMovement(long sessionId, String direction, BigDecimal amount,
                               String reason, Long actorUserId) throws SQLException {
        // The direction must match exactly, including case, and is checked before any connection
        // is opened.
        if (!Set.of("IN", "OUT").contains(direction)) {
            throw new IllegalArgumentException("Select cash in or cash out.");
        }
        try (Connection connection = RetailDatabase.openConnection()) {
            connection.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(connection);
                Jdbc.requirePermission(connection, actorUserId, "CASH_IN_OUT");
                // A stale or wrong session id is rejected. When no drawer is open, the lookup
                // yields 0 and never matches a real id.
                if (openSessionId(connection) != sessionId) {
                    throw new IllegalArgumentException(
                            "The drawer is no longer open. Refresh and try again.");
                }
                // The arguments are evaluated left to right, so the amount, which must be strictly
                // positive, is validated before the reason, which is required.
                Jdbc.executeUpdate(connection,
                        "INSERT INTO cash_drawer_movement(session_id,direction,amount,reason,created_by)"
                                + " VALUES(?,?,?,?,?)", sessionId, direction,
                        checkAmount(connection, amount, false).toPlainString(),
                        validateReason(reason, true), actorUserId);
                connection.commit();
            } catch (SQLException | RuntimeException failure) {
                connection.rollback();
                throw failure;
            }
        }
    }

    /** Closes the drawer, persisting the counted amount and reconciliation reason. */
    public CashDrawerSession closeDrawer(long sessionId, BigDecimal counted, String note,
                                         Long actorUserId) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            connection.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(connection);
                Jdbc.requirePermission(connection, actorUserId, "DAY_CLOSING");
                if (openSessionId(connection) != sessionId) {
                    throw new IllegalArgumentException(
                            "The drawer is no longer open. Refresh and try again.");
                }
                // A counted total of zero is accepted.
                BigDecimal countedAmount = checkAmount(connection, counted, true);
                // While the session is still open, loadSession computes the expected figure live
                // from movements and payments.
                CashDrawerSession current = loadSession(connection, sessionId);
                // Example: opening 100.00, cash in 20.00, cash out 5.00, receipts 250.00, refunds
                // 15.00 gives expected 350.00; a count of 345.00 gives variance -5.00.
                BigDecimal variance = countedAmount.subtract(current.expected());
                // A note is required only when the count differs from the expected total.
                String safeNote = validateReason(note, variance.signum() != 0);
                // The status guard in the WHERE clause and the single-row update ensure only a
                // still-open session is closed. The expected total is frozen into the row at this
                // point.
                Jdbc.executeSingleUpdate(connection,
                        "UPDATE cash_drawer_session SET status='CLOSED',closed_at=CURRENT_TIMESTAMP,"
                                + "closed_by=?,expected_amount=?,counted_amount=?,variance=?,close_note=?"
                                + " WHERE id=? AND status='OPEN'", actorUserId,
                        current.expected().toPlainString(), countedAmount.toPlainString(),
                        variance.toPlainString(), safeNote, sessionId);
                // Reloaded inside the transaction so the result carries the stored close time,
                // closer name, counted amount and variance.
                CashDrawerSession closed = loadSession(connection, sessionId);
                connection.commit();
                return closed;
            } catch (SQLException | RuntimeException failure) {
                connection.rollback();
                throw failure;
            }
        }
    }

    /** Lists all drawers, newest first, with totals recomputed from the database. */
    public List<CashDrawerSession> listSessions(Long actorUserId) throws SQLException {
        // Read-only, so no transaction or lock is taken.
        try (Connection connection = RetailDatabase.openConnection()) {
            Jdbc.requirePermission(connection, actorUserId, "DAY_CLOSING");
            List<CashDrawerSession> result = new ArrayList<>();
            try (PreparedStatement list = connection.prepareStatement(
                    "SELECT id FROM cash_drawer_session ORDER BY id DESC");
                 ResultSet rows = list.executeQuery()) {
                while (rows.next()) {
                    // One loadSession call per session, run on the same connection while the id
                    // result set is still open.
                    result.add(loadSession(connection, rows.getLong(1)));
                }
            }
            return List.copyOf(result);
        }
    }

    /** Lists all manual movements for one drawer in chronological order. */
    public List<CashDrawerMovement> listMovements(long sessionId, Long actorUserId) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            Jdbc.requirePermission(connection, actorUserId, "DAY_CLOSING");
            List<CashDrawerMovement> result = new ArrayList<>();
            // The inner join on app_user leaves out any movement whose creator has no user row.
            // Ordering by id stands in for chronological order.
            try (PreparedStatement list = connection.prepareStatement(
                    "SELECT m.created_at,m.direction,m.amount,m.reason,u.display_name"
                            + " FROM cash_drawer_movement m JOIN app_user u ON u.user_id=m.created_by"
                            + " WHERE m.session_id=? ORDER BY m.id")) {
                Jdbc.bindParameters(list, sessionId);
                try (ResultSet rows = list.executeQuery()) {
                    while (rows.next()) {
                        result.add(new CashDrawerMovement(rows.getString(1), rows.getString(2),
                                new BigDecimal(rows.getString(3)), rows.getString(4), rows.getString(5)));
                    }
                }
            }
            return List.copyOf(result);
        }
    }

    /**
     * Builds a session record from its row plus the sums of its manual movements and linked
     * completed cash payments.
     */
    private CashDrawerSession loadSession(Connection connection, long sessionId) throws SQLException {
        // The opener must resolve to a user. The closer uses a left join because closed_by is
        // empty while the session is open.
        try (PreparedStatement load = connection.prepareStatement(
                "SELECT d.*, opener.display_name AS opener_name, closer.display_name AS closer_name"
                        + " FROM cash_drawer_session d JOIN app_user opener ON opener.user_id=d.opened_by"
                        + " LEFT JOIN app_user closer ON closer.user_id=d.closed_by WHERE d.id=?")) {
            Jdbc.bindParameters(load, sessionId);
            try (ResultSet row = load.executeQuery()) {
                if (!row.next()) {
                    throw new IllegalArgumentException("Drawer not found.");
                }
                // Amounts are read as text and parsed, which keeps their exact decimal scale.
                BigDecimal opening = new BigDecimal(row.getString("opening_amount"));
                BigDecimal in = BigDecimal.ZERO;
                BigDecimal out = BigDecimal.ZERO;
                try (PreparedStatement movements = connection.prepareStatement(
                        "SELECT direction,amount FROM cash_drawer_movement WHERE session_id=?")) {
                    Jdbc.bindParameters(movements, sessionId);
                    try (ResultSet entries = movements.executeQuery()) {
                        while (entries.next()) {
                            BigDecimal amount = new BigDecimal(entries.getString(2));
                            // Any direction other than IN is added to cash out.
                            if (entries.getString(1).equals("IN")) {
                                in = in.add(amount);
                            } else {
                                out = out.add(amount);
                            }
                        }
                    }
                }
                BigDecimal sales = BigDecimal.ZERO;
                BigDecimal refunds = BigDecimal.ZERO;
                // Only payments linked to this session through cash_drawer_payment and marked
                // COMPLETED count toward receipts and refunds.
                try (PreparedStatement payments = connection.prepareStatement(
                        "SELECT p.payment_direction,p.amount FROM payment p"
                                + " JOIN cash_drawer_payment d USING(payment_id)"
                                + " WHERE d.session_id=? AND p.status='COMPLETED'")) {
                    Jdbc.bindParameters(payments, sessionId);
                    try (ResultSet entries = payments.executeQuery()) {
                        while (entries.next()) {
                            BigDecimal amount = entries.getBigDecimal(2);
                            // Any payment direction other than RECEIPT is added to refunds.
                            if (entries.getString(1).equals("RECEIPT")) {
                                sales = sales.add(amount);
                            } else {
                                refunds = refunds.add(amount);
                            }
                        }
                    }
                }
                // For a closed session the stored expected amount is used, while the component
                // totals are still recomputed from the current rows. For an open session the
                // expected amount is opening + in - out + receipts - refunds.
                boolean closed = row.getString("status").equals("CLOSED");
                BigDecimal expected = closed ? new BigDecimal(row.getString("expected_amount"))
                        : opening.add(in).subtract(out).add(sales).subtract(refunds);
                // Counted and variance are null while the session is open.
                return new CashDrawerSession(sessionId, row.getString("opened_at"),
                        row.getString("closed_at"), row.getString("opener_name"),
                        row.getString("closer_name"), row.getString("status"),
                        opening, in, out, sales, refunds, expected,
                        closed ? new BigDecimal(row.getString("counted_amount")) : null,
                        closed ? new BigDecimal(row.getString("variance")) : null,
                        row.getString("close_note"));
            }
        }
    }
}
