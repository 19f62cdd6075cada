package in.ovid.retailpos;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.database.SchemaMigrator;
import in.ovid.retailpos.service.BusinessFeatures;
import in.ovid.retailpos.service.UserSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Comparator;
import java.util.stream.Stream;

/** Test helper: a freshly migrated database under the test user.home (one JVM per test class). */
public final class TestDatabase {
    private TestDatabase() {
    }

    public static void fresh() throws Exception {
        // Only the data folder is removed. The installation identity in installation.properties
        // survives between calls.
        Path data = Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "data");
        if (Files.exists(data)) {
            try (Stream<Path> paths = Files.walk(data)) {
                // Children are deleted before their folders.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
        }
        // The database is initialized before the schema is migrated onto it.
        RetailDatabase.initialize();
        SchemaMigrator.migrate();
    }

    /** The seeded shop of {@link #shop}: its business, signed-in owner and default stock location. */
    public record Shop(long business, long user, long location) {
    }

    /**
     * A fresh database behind the licence check with one shop: an active business, billing settings, a default
     * stock location and an ADMIN owner signed into {@link UserSession}; the given feature modules are turned on.
     */
    public static Shop shop(String name, String... modules) throws Exception {
        fresh();
        try (Connection c = RetailDatabase.openConnection()) {
            long business = insert(c, "INSERT INTO business(name) VALUES(?)", name);
            long user = insert(c, "INSERT INTO app_user(username,display_name) VALUES('owner','Owner')");
            // Inserts nothing if no ADMIN role exists. The returned id is ignored here.
            insert(c, "INSERT INTO user_role(user_id,role_id) SELECT ?,role_id FROM role WHERE code='ADMIN'", user);
            long location = insert(c, "INSERT INTO stock_location(code,name,is_default) VALUES('MAIN','Main store',1)");
            // Row 1 is replaced whether or not migration seeded one. The fiscal year starts on 1
            // April (month 4, day 1).
            insert(c, "INSERT OR REPLACE INTO billing_settings(settings_id,country_code,currency_code,locale_tag,currency_symbol,fraction_digits,rounding_mode,grouping_style,symbol_position,fiscal_start_month,fiscal_start_day,tax_label,registration_label) VALUES(1,'IN','INR','en-IN','',2,'HALF_UP','LOCALE','BEFORE',4,1,'GST','GSTIN')");
            UserSession.getInstance().startSession(user, "Owner", "token");
            for (String module : modules) new BusinessFeatures().setModuleEnabled(business, module, true);
            return new Shop(business, user, location);
        }
    }

    /** Runs one INSERT with its parameters and returns the new row id. */
    public static long insert(Connection c, String sql, Object... values) throws Exception {
        try (var statement = c.prepareStatement(sql)) {
            // JDBC parameter positions start at 1.
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            statement.executeUpdate();
        }
        // SQLite's last_insert_rowid is per connection, so it must run on the same connection c as
        // the INSERT.
        try (var statement = c.createStatement(); var result = statement.executeQuery("SELECT last_insert_rowid()")) {
            return result.getLong(1);
        }
    }
}
