/*
 * Locates the point-of-sale SQLite database under the user's home directory and hands out JDBC
 * connections to it. initialize creates the data directory and opens one connection so the driver
 * creates the file. openConnection is the common entry point: it consults the update guard, turns
 * on foreign keys and, while access enforcement is on, checks the invoice allowance and returns a
 * guarded wrapper.
 */
package in.ovid.retailpos.database;

import in.ovid.retailpos.auth.AccessGuard;
import in.ovid.retailpos.auth.ConnectionGuard;
import in.ovid.retailpos.auth.InvoiceCounter;
import in.ovid.retailpos.maintenance.UpdateGuard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class RetailDatabase {
    private static final String appDirectory = ".ovid/retailpos";
    /**
     * Resolves to <home>/.ovid/retailpos/data; the database file is retailpos.db inside it, and
     * jdbcUrl embeds that path as plain text.
     */
    private static final Path dataDirectory =
            Paths.get(System.getProperty("user.home"), appDirectory, "data");
    private static final Path databaseFile =
            dataDirectory.resolve("retailpos.db");
    private static final String jdbcUrl =
            "jdbc:sqlite:" + databaseFile;

    private RetailDatabase() {
    }

    public static void initialize() throws SQLException {
        try {
            Files.createDirectories(dataDirectory);
        } catch (IOException exception) {
            throw new SQLException("Unable to create database directory: " + dataDirectory, exception);
        }
        try (Connection connection = openConnection()) {
            enableForeignKeys(connection);
        }
    }

    public static Connection openConnection() throws SQLException {
        UpdateGuard.ensureNotPreparing();
        Connection connection = DriverManager.getConnection(jdbcUrl);
        enableForeignKeys(connection);
        // The allowance check runs before the connection is handed out; on any failure the
        // connection is closed first and the cause is kept in the new SQLException.
        if (AccessGuard.isEnforcing()) { try { InvoiceCounter.verifyInvoiceAllowance(connection, AccessGuard.getInstance().getPermission()); } catch (Exception exception) { connection.close(); throw new SQLException("Unable to verify invoice allowance. Sign in online.", exception); } }
        return AccessGuard.isEnforcing() ? ConnectionGuard.guard(connection) : connection;
    }

    public record BusinessCategory(String category, boolean fashion) {}

    public static BusinessCategory readActiveBusinessCategory() throws SQLException {
        // Returns null without touching the driver when no database file exists yet; the mode=ro
        // URI below opens the file read-only, without creating or writing it.
        if (!Files.isRegularFile(databaseFile)) return null;
        UpdateGuard.ensureNotPreparing();
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.toUri().toASCIIString()
                + "?mode=ro"); var statement = connection.createStatement();
             var result = statement.executeQuery("""
                SELECT bc.category_code, EXISTS(
                    SELECT 1 FROM business_subcategory subtype
                    JOIN business_profile profile ON profile.category_code=bc.category_code
                        AND profile.subcategory_code=subtype.business_type_code
                    JOIN business_profile_module rule USING(profile_id)
                    JOIN module m USING(module_id)
                    WHERE subtype.business_id=b.business_id AND m.code='FASHION' AND rule.available=1
                ) AS fashion
                FROM business b JOIN business_classification bc USING(business_id)
                WHERE b.active=1 ORDER BY b.business_id LIMIT 1
                """)) {
            // Takes the active business with the lowest business_id. fashion is true when a
            // profile matching its category and one of its subcategories has the FASHION module
            // available. null means there is no active business.
            return result.next() ? new BusinessCategory(result.getString(1), result.getBoolean(2)) : null;
        }
    }

    private static void enableForeignKeys(Connection connection)
            throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys = ON");
        }
    }

    public static Path getDatabaseFile() {
        return databaseFile;
    }
}
