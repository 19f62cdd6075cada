package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-business module switches over the module and business_module tables: reads whether a
 * feature is on, guards services behind it, and saves the Business Features choices and presets.
 * Methods that take a Connection use it as given, so they also work inside an open transaction.
 */
public final class BusinessFeatures {

    /** The one-click food service setups offered on the Business Features screen. */
    public enum FeaturePreset { FAST_COUNTER, KITCHEN_PACKING, TABLE_SERVICE }

    /**
     * A feature is on when its module is active and the business has it switched on. Tables also
     * need food orders or tickets, and waiters need tables, as on the Business Features screen.
     */
    public boolean isEnabled(Connection connection, long businessId, String code) throws SQLException {
        // The stored switch is checked first, so the dependency checks run only for a feature that
        // is itself on. The dependencies recurse through this method, so waiters need tables, and
        // tables in turn need food orders or tickets.
        if (!isStoredEnabled(connection, businessId, code)) return false;
        if ("FOOD_TABLES".equals(code)) return isEnabled(connection, businessId, "FOOD_ORDERS")
                || isEnabled(connection, businessId, "FOOD_TICKETS");
        if ("FOOD_WAITERS".equals(code)) return isEnabled(connection, businessId, "FOOD_TABLES");
        return true;
    }

    /**
     * Whether sales sources are on for the business: SALES_CHANNELS, or one of the source
     * categories (DELIVERY_PLATFORMS, ECOMMERCE, SOCIAL_ORDERS) whose sources it admits alone.
     */
    public boolean isEnabled(Connection connection, long businessId) throws SQLException {
        // Short-circuits at the first category that is on. Each check applies its own
        // dependencies.
        return isEnabled(connection, businessId, "SALES_CHANNELS") || isEnabled(connection, businessId, "DELIVERY_PLATFORMS")
                || isEnabled(connection, businessId, "ECOMMERCE") || isEnabled(connection, businessId, "SOCIAL_ORDERS");
    }

    /**
     * Opens and closes its own connection, so it runs outside any transaction the caller holds.
     */
    public boolean isEnabled(long businessId, String code) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            return isEnabled(connection, businessId, code);
        }
    }

    /** The stored switch alone, without the table and waiter dependencies. */
    public boolean isDefaultEnabled(long businessId, String code) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            return isStoredEnabled(connection, businessId, code);
        }
    }

    /**
     * Refuses the operation unless the feature is on for the installation's business (the
     * lowest-id active business).
     */
    public void requireEnabled(Connection connection, String code) throws SQLException {
        // The outer SELECT has no FROM, so it always returns exactly one row. The module name
        // falls back to the code when no module row matches.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT (SELECT business_id FROM business WHERE active=1 ORDER BY business_id LIMIT 1),
                       COALESCE((SELECT name FROM module WHERE code=?),?)
                """)) {
            statement.setString(1, code);
            statement.setString(2, code);
            try (ResultSet rows = statement.executeQuery()) {
                rows.next();
                String name = rows.getString(2);
                // Read after the name so that wasNull reports on the business id. getLong gives 0
                // for NULL, and wasNull tells "no active business" apart from a real id, which
                // also refuses the operation.
                long businessId = rows.getLong(1);
                if (rows.wasNull() || !isEnabled(connection, businessId, code))
                    throw new IllegalArgumentException("Enable " + name + " in Business Features first.");
            }
        }
    }

    /**
     * Saves every shown feature choice in one transaction. A feature not available for the
     * business's category cannot be turned on, and core features cannot be turned off.
     */
    public void saveFeatures(long businessId, Map<String, Boolean> choices) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            // checked=true applies the availability and core guards. applyDefaults passes false
            // and skips both.
            inTransaction(connection, () -> store(connection, businessId, choices, true));
        }
    }

    /** Overwrites the business's choices with its category defaults. */
    public void applyDefaults(long businessId, Map<String, Boolean> defaults) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            inTransaction(connection, () -> store(connection, businessId, defaults, false));
        }
    }

    public void setModuleEnabled(long businessId, String code, boolean enabled) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            // Runs without inTransaction on a connection in its default auto-commit mode. The
            // guards still apply.
            store(connection, businessId, Map.of(code, enabled), true);
        }
    }

    /**
     * Turns on the preset's features, then saves the queue setup: Fast counter uses one shared
     * kitchen, Kitchen and packing routes items per station, Table service leaves the kitchen
     * setting as it is.
     */
    public void applyPreset(long businessId, boolean packing, FeaturePreset preset, Long userId) throws SQLException {
        // The switch covers every preset, so a new preset will not compile until it gets its
        // feature list here.
        List<String> codes = switch (preset) {
            case FAST_COUNTER -> List.of("QUICK_BILLING", "FOOD_TICKETS", "FOOD_ORDERS");
            case KITCHEN_PACKING -> List.of("FOOD_TICKETS", "FOOD_ORDERS");
            case TABLE_SERVICE -> List.of("FOOD_ORDERS", "FOOD_TABLES");
        };
        // LinkedHashMap keeps the preset's order, so store writes and checks the codes in that
        // order.
        Map<String, Boolean> choices = new LinkedHashMap<>();
        codes.forEach(code -> choices.put(code, true));
        try (Connection connection = RetailDatabase.openConnection()) {
            inTransaction(connection, () -> {
                // The permission and business checks run inside the transaction, so a refusal
                // writes nothing.
                Jdbc.requirePermission(connection, userId, "SETTINGS");
                Jdbc.requireActiveBusiness(connection, businessId, false);
                store(connection, businessId, choices, true);
                // Table service starts new orders as dine-in; the counter presets do not.
                Jdbc.executeUpdate(connection, "UPDATE business SET table_service_entry=? WHERE business_id=?",
                        preset == FeaturePreset.TABLE_SERVICE ? 1 : 0, businessId);
            });
        }
        // Runs after the feature transaction has committed, on its own. The feature changes stay
        // saved whatever this call does. null means the kitchen setting is left as it is.
        QueueService.saveQueueConfig(businessId, packing, switch (preset) {
            case FAST_COUNTER -> Boolean.TRUE;
            case KITCHEN_PACKING -> Boolean.FALSE;
            case TABLE_SERVICE -> null;
        }, userId);
    }

    /**
     * Counts only an enabled row of an active module. A business with no business_module row for
     * the code reads as off.
     */
    private static boolean isStoredEnabled(Connection connection, long businessId, String code) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT 1 FROM business_module bm JOIN module m USING(module_id)
                WHERE bm.business_id=? AND m.code=? AND m.active=1 AND bm.enabled=1
                """)) {
            statement.setLong(1, businessId);
            statement.setString(2, code);
            try (ResultSet rows = statement.executeQuery()) { return rows.next(); }
        }
    }

    // One business_module row per business and module: an existing row is updated in place.
    private static void store(Connection connection, long businessId, Map<String, Boolean> choices,
                              boolean checked) throws SQLException {
        BusinessFeatureService mapping = new BusinessFeatureService();
        for (Map.Entry<String, Boolean> choice : choices.entrySet()) {
            String code = choice.getKey();
            boolean enabled = Boolean.TRUE.equals(choice.getValue());
            // The comparison yields 1 for a core module.
            boolean core = Jdbc.queryForLong(connection,
                    "SELECT module_type='CORE' FROM module WHERE code=? AND active=1", code) == 1;
            // Checked per entry while looping, so a refusal partway through throws inside the
            // caller's transaction, which undoes the codes already written.
            if (checked && enabled && !mapping.isModuleAvailable(connection, businessId, code))
                throw new IllegalArgumentException(code + " is not available for this business category.");
            // A core feature that is on stays on; one not yet set up (a new business) may stay off.
            if (checked && core && !enabled && isStoredEnabled(connection, businessId, code))
                throw new IllegalArgumentException("Core features cannot be turned off.");
            // The module is selected by code, so an unknown code inserts nothing and raises no
            // error. A re-save updates enabled and stamps updated_at.
            Jdbc.executeUpdate(connection, """
                    INSERT INTO business_module(business_id,module_id,enabled)
                    SELECT ?,module_id,? FROM module WHERE code=?
                    ON CONFLICT(business_id,module_id) DO UPDATE SET enabled=excluded.enabled,updated_at=CURRENT_TIMESTAMP
                    """, businessId, enabled ? 1 : 0, code);
        }
    }

    private interface Work { void run() throws SQLException; }

    /**
     * Auto-commit stays off afterwards. Both callers close the connection right after. Runtime
     * exceptions such as the guard refusals roll back too.
     */
    private static void inTransaction(Connection connection, Work work) throws SQLException {
        connection.setAutoCommit(false);
        try {
            work.run();
            connection.commit();
        } catch (SQLException | RuntimeException exception) {
            connection.rollback();
            throw exception;
        }
    }
}
