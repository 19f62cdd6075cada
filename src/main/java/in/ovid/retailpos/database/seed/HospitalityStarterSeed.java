/*
 * Loads starter restaurant tables and waiters from bundled tab-separated resources, once per seed
 * key, and only when at least one active business has the matching feature.
 * seedHospitalityStarters runs the tables pass, then the waiters pass. Each pass checks
 * eligibility through BusinessFeatures, then the seed-state key, then whether the target table is
 * empty, and reads the resource only in that last case. A pass with no eligible business records
 * nothing and is retried on the next call; otherwise the key is recorded whether or not rows were
 * loaded.
 */
package in.ovid.retailpos.database.seed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import in.ovid.retailpos.service.BusinessFeatures;

public final class HospitalityStarterSeed {
    private HospitalityStarterSeed() {
    }

    public static void seedHospitalityStarters(Connection connection)
        throws SQLException {
        seedStarterData(connection, "FOOD_TABLES",
            "hospitality-tables-v1", true);
        seedStarterData(connection, "FOOD_WAITERS",
            "hospitality-waiters-v1", false);
    }

    private static void seedStarterData(Connection connection, String feature,
        String seedKey, boolean tableTarget) throws SQLException {
        boolean eligible = false;
        try (Statement statement = connection.createStatement();
            ResultSet businesses = statement.executeQuery(
                "SELECT business_id FROM business WHERE active=1")) {
            BusinessFeatures features = new BusinessFeatures();
            // Stops at the first active business with the feature enabled; with no active
            // businesses the pass returns without recording its key.
            while (businesses.next()) {
                if (features.isEnabled(connection, businesses.getLong(1),
                    feature)) {
                    eligible = true;
                    break;
                }
            }
        }
        if (!eligible) {
            return;
        }
        try (PreparedStatement state = connection.prepareStatement(
            "SELECT 1 FROM starter_seed_state WHERE seed_key=?")) {
            state.setString(1, seedKey);
            try (ResultSet result = state.executeQuery()) {
                if (result.next()) {
                    return;
                }
            }
        }
        // tableTarget picks the target table, the resource path, the insert SQL and the expected
        // column count. The table name is concatenated into SQL and comes only from these two
        // literals.
        String dataTable = tableTarget ? "restaurant_table"
            : "restaurant_waiter";
        boolean empty;
        try (Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery("SELECT count(*) FROM "
                + dataTable)) {
            result.next();
            empty = result.getInt(1) == 0;
        }
        if (empty) {
            String resourcePath = tableTarget
                ? "/starter/food-service/hospitality-tables.tsv"
                : "/starter/food-service/hospitality-waiters.tsv";
            InputStream resourceStream = HospitalityStarterSeed.class
                .getResourceAsStream(resourcePath);
            // A missing resource throws before any insert, so the key stays unrecorded.
            if (resourceStream == null) {
                throw new SQLException(
                    "Hospitality starter data is missing: " + resourcePath);
            }
            String insertSql = tableTarget
                ? "INSERT INTO restaurant_table(table_code,table_name,"
                + "capacity,display_order) VALUES(?,?,?,?)"
                : "INSERT INTO restaurant_waiter(code,name,display_order)"
                    + " VALUES(?,?,?)";
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(resourceStream,
                    StandardCharsets.UTF_8));
                PreparedStatement insert = connection.prepareStatement(
                    insertSql)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isBlank()) {
                        continue;
                    }
                    // The -1 limit keeps trailing empty fields, so a line ending in a tab counts
                    // an extra field and fails the column check.
                    String[] fields = line.split("\\t", -1);
                    // Table rows need code, name, capacity and display order; waiter rows need
                    // code, name and display order.
                    if (fields.length != (tableTarget ? 4 : 3)) {
                        throw new SQLException("Invalid hospitality starter row: "
                            + resourcePath);
                    }
                    insert.setString(1, fields[0]);
                    insert.setString(2, fields[1]);
                    try {
                        // Fields from index 2 onward are integers bound to parameter index+1, so a
                        // table row with fields code, name, 4, 10 binds capacity 4 to parameter 3
                        // and order 10 to parameter 4.
                        for (int index = 2; index < fields.length; index++) {
                            insert.setInt(index + 1, Integer.parseInt(fields[index]));
                        }
                    }
                    catch (NumberFormatException exception) {
                        throw new SQLException("Invalid hospitality starter number: "
                            + resourcePath, exception);
                    }
                    insert.addBatch();
                }
                // Rows are sent only after the whole file has parsed, so a bad row throws before
                // any insert from this file runs.
                insert.executeBatch();
            }
            catch (IOException exception) {
                throw new SQLException(
                    "Unable to read hospitality starter data: "
                    + resourcePath, exception);
            }
        }
        // Recorded even when the target table already held rows, so a non-empty table is never
        // topped up later.
        try (PreparedStatement state = connection.prepareStatement(
            "INSERT INTO starter_seed_state(seed_key) VALUES(?)")) {
            state.setString(1, seedKey);
            state.executeUpdate();
        }
    }

}
