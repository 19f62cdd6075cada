/*
 * Works out which modules and screens the active business may use, by matching its classification
 * rows against category and subcategory profile mappings, and saves edits to those mappings.
 * Mapping lookups resolve a subcategory row first, then the category row (empty subcategory code),
 * then a core-module default, and take the MAX across all of a business's classifications. Food
 * tables depend on food orders or tickets, and waiters depend on tables; that chain is applied on
 * top of the mappings. Screen visibility is the overlap of screens unlocked by enabled modules
 * (optionally also by existing table rows) and screens the profile marks shown that have a view
 * resource. `saveProfile` checks its input in memory, then writes inside one transaction after a
 * permission check and a write lock.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.database.seed.HospitalityStarterSeed;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reads and saves the business-type feature and screen mappings. */
public final class BusinessFeatureService {
    public record BusinessProfile(long id, String name) {
        /**
         * Returns only the name, so a profile shows as its name wherever its string form is used.
         */
        @Override public String toString() { return name; }
    }
    /**
     * `available` and `defaultEnabled` carry mapping flags; `core` is true when the module type is
     * CORE.
     */
    public record ModuleFeature(String code, String name, boolean available, boolean defaultEnabled, boolean core) {}
    public record ScreenSetting(String code, String title, boolean shown) {}

    /**
     * These screens are added to every computed set and left out of profile mapping lists, and
     * `saveProfile` rejects them. They still need a view resource to survive the final
     * intersection, except shop-details, which is added back unconditionally.
     */
    private static final Set<String> ALWAYS_SHOWN_SCREENS = Set.of("get-started",
            "shop-details", "business-features", "settings", "help-training");
    /**
     * Returned by `visibleScreensOrDefault` when there is no active business or it has no
     * classification.
     */
    private static final Set<String> DEFAULT_SCREENS = Set.of("get-started", "shop-details",
            "business-features", "products", "product-prices", "payment-methods", "billing");
    /**
     * Maps a screen id to the table whose rows can unlock it. Only these constant names are
     * concatenated into the probe query in `computeVisibleScreens`.
     */
    private static final Map<String, String> SCREEN_TABLES = Map.of(
            "consumption-history", "consumption_issue",
            "expiry", "product_batch",
            "fashion", "product_detail",
            "stock-exceptions", "inventory_exception",
            "food-orders", "restaurant_order",
            "channel-earnings", "sales_channel_charge");

    /**
     * True when at least one classification row exists. `isModuleAvailable` treats an unclassified
     * business as having every module available.
     */
    public boolean hasClassification(Connection connection, long businessId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM business_classification WHERE business_id=?")) {
            statement.setLong(1, businessId);
            try (ResultSet rows = statement.executeQuery()) { return rows.next(); }
        }
    }

    /**
     * Like `hasClassification`, but only a FOOD_SERVICE category row counts.
     */
    public boolean hasFoodServiceClassification(Connection connection, long businessId)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
            SELECT 1 FROM business_classification WHERE business_id=? AND category_code='FOOD_SERVICE'
            """)) {
            statement.setLong(1, businessId);
            try (ResultSet rows = statement.executeQuery()) { return rows.next(); }
        }
    }

    /**
     * True only when exactly one business is active and it is classified as food service; no
     * active business, or two or more, gives false.
     */
    public boolean isFoodServiceOnly() throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT business_id FROM business WHERE active=1")) {
            if (!rows.next()) return false;
            long businessId = rows.getLong(1);
            // The second `next()` checks that no other active business follows the first.
            return !rows.next() && hasFoodServiceClassification(connection, businessId);
        }
    }

    /**
     * Recursive check on the caller's connection. FOOD_WAITERS needs FOOD_TABLES, which needs
     * FOOD_ORDERS or FOOD_TICKETS. For example, a classified business with neither orders nor
     * tickets gets false for tables, and therefore for waiters, whatever their own mappings say.
     */
    public boolean isModuleAvailable(Connection connection, long businessId, String moduleCode)
            throws SQLException {
        // The unclassified case returns before the dependency checks, so all food modules count as
        // available there.
        if (!hasClassification(connection, businessId)) return true;
        // Waiter support is an option under Food Tables.
        if ("FOOD_WAITERS".equals(moduleCode)
                && !isModuleAvailable(connection, businessId, "FOOD_TABLES")) return false;
        // Table service exists only with food orders or tickets.
        if ("FOOD_TABLES".equals(moduleCode)
                && !isModuleAvailable(connection, businessId, "FOOD_ORDERS")
                && !isModuleAvailable(connection, businessId, "FOOD_TICKETS")) {
            return false;
        }
        // Specific mappings override category defaults.
        try (PreparedStatement statement = connection.prepareStatement("""
            SELECT MAX(COALESCE(specific.available,general.available,CASE WHEN m.module_type='CORE' THEN 1 ELSE 0 END))
            FROM business_classification_profiles bc CROSS JOIN module m
            LEFT JOIN business_profile cp ON cp.category_code=bc.category_code AND cp.subcategory_code=''
            LEFT JOIN business_profile sp ON sp.category_code=bc.category_code AND sp.subcategory_code=bc.business_type_code
            LEFT JOIN business_profile_module general ON general.profile_id=cp.profile_id AND general.module_id=m.module_id
            LEFT JOIN business_profile_module specific ON specific.profile_id=sp.profile_id AND specific.module_id=m.module_id
            WHERE bc.business_id=? AND m.code=? AND m.active=1
            """)) {
            statement.setLong(1, businessId); statement.setString(2, moduleCode);
            try (ResultSet rows = statement.executeQuery()) { return rows.next() && rows.getBoolean(1); }
        }
    }

    /** Materializes mapped module defaults for classified active businesses. */
    public static void seedBusinessModules(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // FOOD_TABLES and FOOD_WAITERS are always seeded disabled. Any other module is enabled
            // only when it is available and its resolved default is 1.
            statement.executeUpdate("""
            INSERT OR IGNORE INTO business_module(business_id,module_id,enabled)
            SELECT b.business_id,m.module_id,
                MAX(CASE WHEN m.code IN ('FOOD_TABLES','FOOD_WAITERS') THEN 0
                    WHEN COALESCE(specific.available,general.available,CASE WHEN m.module_type='CORE' THEN 1 ELSE 0 END)=1
                    THEN COALESCE(specific.default_enabled,general.default_enabled,CASE WHEN m.module_type='CORE' THEN 1 ELSE 0 END) ELSE 0 END)
            FROM business b JOIN business_classification_profiles bc USING(business_id) CROSS JOIN module m
            LEFT JOIN business_profile cp ON cp.category_code=bc.category_code AND cp.subcategory_code=''
            LEFT JOIN business_profile sp ON sp.category_code=bc.category_code AND sp.subcategory_code=bc.business_type_code
            LEFT JOIN business_profile_module general ON general.profile_id=cp.profile_id AND general.module_id=m.module_id
            LEFT JOIN business_profile_module specific ON specific.profile_id=sp.profile_id AND specific.module_id=m.module_id
            WHERE b.active=1 AND m.active=1 GROUP BY b.business_id,m.module_id
            """);
        }
        // Runs after the module rows are written, on the same connection.
        HospitalityStarterSeed.seedHospitalityStarters(connection);
    }

    /**
     * Lists active modules, core ones first and then by name, keeping only those that pass
     * `isModuleAvailable`. That means one extra availability query per module, all on this
     * connection.
     */
    public List<ModuleFeature> availableModules(long businessId) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection(); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT code,name,module_type='CORE' FROM module WHERE active=1 ORDER BY module_type='CORE' DESC,name")) {
            List<ModuleFeature> features = new java.util.ArrayList<>();
            while (rows.next()) if (isModuleAvailable(connection, businessId, rows.getString(1))) {
                // This listing carries no mapping defaults: `available` is always true here and
                // `defaultEnabled` is always false.
                features.add(new ModuleFeature(rows.getString(1), rows.getString(2), true, false, rows.getBoolean(3)));
            }
            return features;
        }
    }

    /**
     * Resolves each module's default the same way the seeding query does, then ANDs it with
     * `isModuleAvailable` so the food dependency chain also applies. It throws when the business
     * has no classification rows, since the map is then empty.
     */
    public Map<String, Boolean> moduleDefaults(long businessId) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement("""
            SELECT m.code,MAX(CASE WHEN COALESCE(specific.available,general.available,CASE WHEN m.module_type='CORE' THEN 1 ELSE 0 END)=1 THEN COALESCE(specific.default_enabled,general.default_enabled,CASE WHEN m.module_type='CORE' THEN 1 ELSE 0 END) ELSE 0 END)
            FROM business_classification_profiles bc CROSS JOIN module m
            LEFT JOIN business_profile cp ON cp.category_code=bc.category_code AND cp.subcategory_code=''
            LEFT JOIN business_profile sp ON sp.category_code=bc.category_code AND sp.subcategory_code=bc.business_type_code
            LEFT JOIN business_profile_module general ON general.profile_id=cp.profile_id AND general.module_id=m.module_id
            LEFT JOIN business_profile_module specific ON specific.profile_id=sp.profile_id AND specific.module_id=m.module_id
            WHERE bc.business_id=? AND m.active=1 GROUP BY m.code
            """)) {
            statement.setLong(1, businessId);
            Map<String, Boolean> defaults = new java.util.LinkedHashMap<>();
            try (ResultSet rows = statement.executeQuery()) { while (rows.next()) defaults.put(rows.getString(1),
                    rows.getBoolean(2) && isModuleAvailable(connection, businessId, rows.getString(1))); }
            if (defaults.isEmpty()) throw new IllegalArgumentException("Business classification is required before applying category defaults.");
            // For example, if orders and tickets both default off while tables defaults on, tables
            // and waiters are both forced off. This runs before the waiter check so that waiters
            // follow the corrected table value.
            if (!defaults.getOrDefault("FOOD_ORDERS", false) && !defaults.getOrDefault("FOOD_TICKETS", false)) {
                defaults.put("FOOD_TABLES", false);
                defaults.put("FOOD_WAITERS", false);
            }
            // Waiters never default on without tables, even when orders or tickets are on.
            if (!defaults.getOrDefault("FOOD_TABLES", false)) defaults.put("FOOD_WAITERS", false);
            return defaults;
        }
    }

    /**
     * Prefers a subcategory-specific profile over the category-wide one by sorting rows with a
     * non-empty subcategory code first. Returns null when no profile matches.
     */
    public BusinessProfile primaryProfile(long businessId) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement("""
            SELECT p.profile_id,p.name FROM business_classification_profiles bc JOIN business_profile p
                ON p.category_code=bc.category_code AND p.subcategory_code IN ('',bc.business_type_code)
            WHERE bc.business_id=? ORDER BY p.subcategory_code<>'' DESC LIMIT 1
            """)) {
            statement.setLong(1, businessId);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? new BusinessProfile(rows.getLong(1), rows.getString(2)) : null;
            }
        }
    }

    /** Human-readable selected business detail, falling back to the profile name when no subcategory is stored. */
    public String describeBusinessType(long businessId) throws SQLException {
        // Several stored names are sorted and joined, so A and B give "A, B". With none, the
        // primary profile name is used, looked up on a second connection while this one is still
        // open.
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT business_type_name FROM business_subcategory WHERE business_id=? ORDER BY business_type_name")) {
            statement.setLong(1, businessId);
            List<String> types = new java.util.ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) { while (rows.next()) types.add(rows.getString(1)); }
            if (!types.isEmpty()) return String.join(", ", types);
            BusinessProfile profile = primaryProfile(businessId);
            return profile == null ? null : profile.name();
        }
    }

    /**
     * Orders by category and then subcategory, so each category row (empty subcategory) comes
     * before its subcategories.
     */
    public List<BusinessProfile> listProfiles() throws SQLException {
        try (Connection connection = RetailDatabase.openConnection(); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT profile_id,name FROM business_profile ORDER BY category_code,subcategory_code")) {
            List<BusinessProfile> profiles = new java.util.ArrayList<>();
            while (rows.next()) profiles.add(new BusinessProfile(rows.getLong(1), rows.getString(2)));
            return profiles;
        }
    }

    /**
     * A profile's own row overrides its category row. With neither, a module reads as not
     * available and not default, even for core modules, unlike `isModuleAvailable`. For a category
     * profile, own and parent resolve to the same row.
     */
    public List<ModuleFeature> profileModules(long profileId) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection(); PreparedStatement statement = connection.prepareStatement("""
            SELECT m.code,m.name,COALESCE(own.available,parent.available,0),
                COALESCE(own.default_enabled,parent.default_enabled,0),m.module_type='CORE'
            FROM business_profile p CROSS JOIN module m
            LEFT JOIN business_profile cp ON cp.category_code=p.category_code AND cp.subcategory_code=''
            LEFT JOIN business_profile_module parent ON parent.profile_id=cp.profile_id AND parent.module_id=m.module_id
            LEFT JOIN business_profile_module own ON own.profile_id=p.profile_id AND own.module_id=m.module_id
            WHERE p.profile_id=? AND m.active=1 ORDER BY m.module_type='CORE' DESC,m.name
            """)) {
            statement.setLong(1, profileId);
            List<ModuleFeature> features = new java.util.ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) { while (rows.next())
                features.add(new ModuleFeature(rows.getString(1), rows.getString(2), rows.getBoolean(3), rows.getBoolean(4), rows.getBoolean(5))); }
            return features;
        }
    }

    /**
     * Uses the same own-then-category fallback, with a missing mapping meaning hidden. Core
     * modules come first in the module list, and screens sort by title.
     */
    public List<ScreenSetting> profileScreens(long profileId) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection(); PreparedStatement statement = connection.prepareStatement("""
            SELECT sc.screen_id,sc.title,COALESCE(own.shown,parent.shown,0),sc.fxml_path
            FROM business_profile p CROSS JOIN profile_screen_catalog sc
            LEFT JOIN business_profile cp ON cp.category_code=p.category_code AND cp.subcategory_code=''
            LEFT JOIN business_profile_screen parent ON parent.profile_id=cp.profile_id AND parent.screen_id=sc.screen_id
            LEFT JOIN business_profile_screen own ON own.profile_id=p.profile_id AND own.screen_id=sc.screen_id
            WHERE p.profile_id=? ORDER BY sc.title
            """)) {
            statement.setLong(1, profileId);
            List<ScreenSetting> screens = new java.util.ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) { while (rows.next()) {
                // Only screens with concrete views, other than the always-shown ones,
                // are presented for mapping.
                if (!ALWAYS_SHOWN_SCREENS.contains(rows.getString(1))
                        && getClass().getResource(rows.getString(4)) != null) {
                    screens.add(new ScreenSetting(rows.getString(1), rows.getString(2), rows.getBoolean(3)));
                }
            } }
            return screens;
        }
    }

    public void saveProfileModules(long profileId, List<ModuleFeature> modules) throws SQLException {
        // An empty screen list leaves the stored screen mappings untouched.
        saveProfile(profileId, modules, List.of());
    }

    /** Updates both feature and screen mappings atomically for one category. */
    public void saveProfile(long profileId, List<ModuleFeature> modules, List<ScreenSetting> screenSettings)
            throws SQLException {
        // All checks up to the connection are in memory, so invalid input fails before any
        // database work.
        Map<String, ModuleFeature> moduleByCode = new java.util.HashMap<>();
        for (ModuleFeature f : modules) {
            if (f.defaultEnabled() && !f.available()) throw new IllegalArgumentException("A default feature must also be available.");
            // `Map.put` returns the previous entry, so a repeated code is detected on its second
            // occurrence.
            if (moduleByCode.put(f.code(), f) != null) throw new IllegalArgumentException("Duplicate feature mapping.");
        }
        // Only the submitted list is consulted. If orders or tickets are left out of it, they
        // count as not default even when stored as default.
        for (String child : List.of("FOOD_TABLES", "FOOD_WAITERS")) {
            ModuleFeature feature = moduleByCode.get(child);
            if (feature != null && feature.defaultEnabled()
                    && !isAvailableByDefault(moduleByCode, "FOOD_ORDERS")
                    && !isAvailableByDefault(moduleByCode, "FOOD_TICKETS")) {
                throw new IllegalArgumentException(
                        "Table/waiter defaults need food orders or paid tickets enabled by default.");
            }
        }
        try (Connection connection = RetailDatabase.openConnection()) {
            // With auto-commit off, every upsert commits together. The catch rolls back on SQL
            // errors and on validation exceptions thrown inside the transaction.
            connection.setAutoCommit(false);
            try {
                // Permission is checked before the write lock is taken and before anything is
                // written.
                Jdbc.requirePermission(connection, UserSession.getInstance().getUserId(), "SETTINGS");
                InventoryService.acquireWriteLock(connection);
                // Every active core module must be in the submitted list with both flags set, so
                // callers must send core modules even when changing only optional ones.
                try (Statement core = connection.createStatement();
                     ResultSet rows = core.executeQuery("SELECT code FROM module WHERE active=1 AND module_type='CORE'")) {
                    while (rows.next()) {
                        ModuleFeature feature = moduleByCode.get(rows.getString(1));
                        // Core features must always stay available and enabled by default.
                        if (feature == null || !feature.available() || !feature.defaultEnabled()) {
                            throw new IllegalArgumentException("Core billing features must remain available and enabled by default.");
                        }
                    }
                }
                // The SELECT yields no row when the profile id or module code is unknown or the
                // module is inactive. The update count is then 0, which aborts and rolls back the
                // whole save.
                try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO business_profile_module(profile_id,module_id,available,default_enabled)
                    SELECT p.profile_id,m.module_id,?,? FROM business_profile p CROSS JOIN module m
                    WHERE p.profile_id=? AND m.code=? AND m.active=1
                    ON CONFLICT(profile_id,module_id) DO UPDATE SET available=excluded.available,default_enabled=excluded.default_enabled
                    """)) {
                    for (ModuleFeature f : modules) {
                        statement.setBoolean(1, f.available()); statement.setBoolean(2, f.defaultEnabled());
                        statement.setLong(3, profileId); statement.setString(4, f.code());
                        if (statement.executeUpdate() != 1) throw new IllegalArgumentException("Unknown business profile or feature.");
                    }
                }
                // Tracks screen codes already written so that a repeated code is rejected.
                Set<String> seenScreens = new HashSet<>();
                try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO business_profile_screen(profile_id,screen_id,shown)
                    SELECT p.profile_id,sc.screen_id,? FROM business_profile p CROSS JOIN profile_screen_catalog sc
                    WHERE p.profile_id=? AND sc.screen_id=?
                    ON CONFLICT(profile_id,screen_id) DO UPDATE SET shown=excluded.shown
                    """)) {
                    for (ScreenSetting screen : screenSettings) {
                        // Keep base system screens always visible.
                        if (ALWAYS_SHOWN_SCREENS.contains(screen.code()) || !seenScreens.add(screen.code())) {
                            throw new IllegalArgumentException("Invalid or duplicate screen mapping.");
                        }
                        statement.setBoolean(1, screen.shown()); statement.setLong(2, profileId); statement.setString(3, screen.code());
                        // No row is produced for an unknown profile or a screen id missing from
                        // the catalogue.
                        if (statement.executeUpdate() != 1) throw new IllegalArgumentException("Unknown screen mapping.");
                    }
                }
                connection.commit();
            } catch (SQLException | RuntimeException e) { connection.rollback(); throw e; }
        }
    }

    /**
     * Requires a submitted entry that is both available and default.
     */
    private static boolean isAvailableByDefault(Map<String, ModuleFeature> modules, String code) {
        ModuleFeature feature = modules.get(code);
        return feature != null && feature.available() && feature.defaultEnabled();
    }

    /** Data-driven navigation allow-list based on enabled modules/table data and base screens. */
    public Set<String> visibleScreens() throws SQLException { return computeVisibleScreens(true); }

    /**
     * Screen allow-list without screens unlocked by existing table data; falls back
     * to the default screens when the business is not classified.
     */
    public Set<String> visibleScreensOrDefault() throws SQLException {
        // Data-unlocked screens are excluded here. A null result (no active business, or
        // unclassified) becomes the fixed default list.
        Set<String> screens = computeVisibleScreens(false);
        return screens == null ? DEFAULT_SCREENS : screens;
    }

    /**
     * Only the lowest-id active business is considered. Returns null when it is missing or
     * unclassified, which callers treat as "no allow-list".
     */
    private Set<String> computeVisibleScreens(boolean includeDataScreens) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection(); Statement statement = connection.createStatement();
             ResultSet business = statement.executeQuery("SELECT business_id FROM business WHERE active=1 ORDER BY business_id LIMIT 1")) {
            if (!business.next() || !hasClassification(connection, business.getLong(1))) return null;
            long businessId = business.getLong(1);
            // Always-shown screens start in the set but are still filtered by the profile
            // intersection below.
            Set<String> screens = new HashSet<>(ALWAYS_SHOWN_SCREENS);
            Map<String, Boolean> moduleVisibility = new HashMap<>();
            Set<String> tableCandidates = new HashSet<>();
            BusinessFeatures flags = new BusinessFeatures();
            try (Statement screenStatement = connection.createStatement();
                 ResultSet rows = screenStatement.executeQuery("SELECT sm.screen_id,m.code FROM screen_module sm JOIN module m USING(module_id) WHERE m.active=1")) {
                while (rows.next()) {
                    String screenId = rows.getString(1), moduleCode = rows.getString(2);
                    // Each module is checked once and cached, because one module can unlock
                    // several screens.
                    if (!moduleVisibility.containsKey(moduleCode)) moduleVisibility.put(moduleCode, flags.isEnabled(connection, businessId, moduleCode));
                    // A screen is unlocked if any of its linked modules is enabled. Failing that,
                    // it becomes a data candidate if its module is at least available and it has a
                    // backing table.
                    if (moduleVisibility.get(moduleCode)) screens.add(screenId);
                    else if (includeDataScreens && SCREEN_TABLES.containsKey(screenId)
                            && isModuleAvailable(connection, businessId, moduleCode)) tableCandidates.add(screenId);
                }
            }
            // One probe query per candidate; a single existing row unlocks the screen.
            for (String screen : tableCandidates) if (!screens.contains(screen)) {
                try (Statement data = connection.createStatement();
                     ResultSet row = data.executeQuery("SELECT 1 FROM " + SCREEN_TABLES.get(screen) + " LIMIT 1")) {
                    if (row.next()) screens.add(screen);
                }
            }
            Set<String> mapped = new HashSet<>();
            // Screens kept when a classification's category has no category-level profile row.
            Set<String> coreSafetyScreens = Set.of("billing","todays-bills","product-prices","service-prices",
                    "products","categories","units","tax","payment-methods","sales-summary");
            try (PreparedStatement profileStatement = connection.prepareStatement("""
                SELECT sc.screen_id,sc.fxml_path,MAX(COALESCE(specific.shown,general.shown,0)),MAX(cp.profile_id IS NULL)
                FROM business_classification_profiles bc CROSS JOIN profile_screen_catalog sc
                LEFT JOIN business_profile cp ON cp.category_code=bc.category_code AND cp.subcategory_code=''
                LEFT JOIN business_profile sp ON sp.category_code=bc.category_code AND sp.subcategory_code=bc.business_type_code
                LEFT JOIN business_profile_screen general ON general.profile_id=cp.profile_id AND general.screen_id=sc.screen_id
                LEFT JOIN business_profile_screen specific ON specific.profile_id=sp.profile_id AND specific.screen_id=sc.screen_id
                WHERE bc.business_id=? GROUP BY sc.screen_id,sc.fxml_path
                """)) {
                profileStatement.setLong(1, businessId);
                try (ResultSet profileScreens = profileStatement.executeQuery()) { while (profileScreens.next()) {
                    String screenId = profileScreens.getString(1);
                    boolean implemented = getClass().getResource(profileScreens.getString(2)) != null;
                    // Categories without a profile fall back to the core counter and catalogue screens.
                    boolean fallbackCoreScreen = profileScreens.getBoolean(4)
                            && coreSafetyScreens.contains(screenId);
                    // A mapped screen needs a view resource, plus one of: shown in a profile,
                    // always shown, or core-fallback.
                    if (implemented && (profileScreens.getBoolean(3) || ALWAYS_SHOWN_SCREENS.contains(screenId)
                            || fallbackCoreScreen)) mapped.add(screenId);
                } }
            }
            // The result is the intersection. For example, billing unlocked by an enabled module
            // but hidden by every profile is dropped, and a screen that is shown but whose modules
            // are all disabled is not added.
            screens.retainAll(mapped);
            // Shop details is added after the intersection, so it is always present, even without
            // a mapping or view resource.
            screens.add("shop-details");
            return Set.copyOf(screens);
        }
    }

    /**
     * When an allow-list exists, membership decides, and that list includes data-unlocked screens.
     * Otherwise only the restaurant table and waiter screens are checked against module flags.
     */
    public boolean isScreenAvailable(String screenId) throws SQLException {
        Set<String> screens = visibleScreens();
        if (screens != null) return screens.contains(screenId);
        String code = switch (screenId) {
            case "restaurant-tables" -> "FOOD_TABLES"; case "restaurant-waiters" -> "FOOD_WAITERS"; default -> null; };
        // Every other screen is allowed when there is no allow-list.
        if (code == null) return true;
        try (Connection connection = RetailDatabase.openConnection(); Statement statement = connection.createStatement();
             ResultSet business = statement.executeQuery("SELECT business_id FROM business WHERE active=1 ORDER BY business_id LIMIT 1")) {
            // No active business means the table or waiter screen is unavailable.
            return business.next() && new BusinessFeatures().isEnabled(connection, business.getLong(1), code);
        }
    }

    // Guards direct actions against screens that are not available for this business.
    public void requireScreen(String screenId) throws SQLException {
        // Turns an unavailable screen into an `IllegalArgumentException` so that callers can stop
        // the action.
        if (!isScreenAvailable(screenId)) throw new IllegalArgumentException("This screen is not available for this business. Review Business Features.");
    }
}
