/*
 * Keeps a per-day count of successful logins in the local SQLite database, plus a single row
 * recording when tracking started; createTables must have run before recordSuccessfulLogin can
 * write.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LocalLoginTracker {
    private static final Logger logger = Logger.getLogger(LocalLoginTracker.class.getName());

    private LocalLoginTracker() {
    }

    public static void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS local_login_daily ("
                    + "local_day TEXT PRIMARY KEY, "
                    + "successful_logins INTEGER NOT NULL CHECK(successful_logins>=0))");
            // CHECK(id=1) limits this table to one row, and INSERT OR IGNORE makes repeated calls
            // keep the first started_at instead of resetting it.
            statement.execute("CREATE TABLE IF NOT EXISTS local_login_tracking ("
                    + "id INTEGER PRIMARY KEY CHECK(id=1), "
                    + "started_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)");
            statement.execute("INSERT OR IGNORE INTO local_login_tracking(id) VALUES(1)");
        }
    }

    static void recordSuccessfulLogin() {
        try (Connection connection = RetailDatabase.openConnection();
             Statement statement = connection.createStatement()) {
            // Upsert keyed by the local calendar day: the first login of a day inserts 1, and
            // later ones add 1 to that day's row.
            statement.executeUpdate("INSERT INTO local_login_daily(local_day,successful_logins)"
                    + " VALUES(date('now','localtime'),1)"
                    + " ON CONFLICT(local_day) DO UPDATE SET successful_logins=successful_logins+1");
        } catch (Exception e) {
            // Failures are only logged and not rethrown, so the caller's login still succeeds when
            // counting fails.
            logger.log(Level.WARNING, "Could not record a successful local login count", e);
        }
    }
}
