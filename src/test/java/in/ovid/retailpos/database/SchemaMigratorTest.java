/*
 * Checks SchemaMigrator against a fresh database built before each test. The tests cover the
 * version and seed rows, and show that a second migration changes no counts. They check that
 * enabling the food modules makes the next migration load restaurant tables, and that a wrong
 * version or a missing baseline table is refused. The count and execute helpers each open and
 * close their own connection per call.
 */
package in.ovid.retailpos.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.service.BusinessFeatures;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SchemaMigratorTest {

    @BeforeEach
    void fresh() throws Exception {
        TestDatabase.fresh();
    }

    /**
     * Reads the first column of the first row, so callers pass queries that return exactly one
     * row.
     */
    private static long count(String sql) throws SQLException {
        try (Connection c = RetailDatabase.openConnection(); Statement s = c.createStatement(); var rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static void execute(String sql) throws SQLException {
        try (Connection c = RetailDatabase.openConnection(); Statement s = c.createStatement()) {
            s.executeUpdate(sql);
        }
    }

    @Test
    void freshDatabaseIsBuiltAndSeededAndASecondRunIsHarmless() throws Exception {
        // Builds one fingerprint string from four counts: schema objects, modules, starter
        // products and permissions.
        String seeded = "SELECT (SELECT COUNT(*) FROM sqlite_master) || '/' || (SELECT COUNT(*) FROM module) || '/'"
                + " || (SELECT COUNT(*) FROM starter_product) || '/' || (SELECT COUNT(*) FROM permission)";
        String first;
        try (Connection c = RetailDatabase.openConnection(); Statement s = c.createStatement(); var rs = s.executeQuery(seeded)) {
            rs.next();
            first = rs.getString(1);
        }
        // count works on a plain select too; the single version value must be 1.
        assertEquals(1, count("SELECT version FROM schema_version"));
        assertEquals(1, count("SELECT COUNT(*) FROM restaurant_cuisine WHERE code='MULTI'"));
        // GARMENTS starters are copied to the fashion types; the legacy ice cream cone is regrouped.
        assertEquals(count("SELECT COUNT(*) FROM starter_product WHERE type_code='GARMENTS'"),
                count("SELECT COUNT(*) FROM starter_product WHERE type_code='MENSWEAR'"));
        assertEquals(1, count("SELECT COUNT(*) FROM starter_product_group WHERE type_code='ICE_CREAM'"
                + " AND name='Ice cream cone' AND group_name='Packaging and decorations'"));

        // A second run over the built database must leave the fingerprint unchanged.
        SchemaMigrator.migrate();
        try (Connection c = RetailDatabase.openConnection(); Statement s = c.createStatement(); var rs = s.executeQuery(seeded)) {
            rs.next();
            assertEquals(first, rs.getString(1));
        }
    }

    @Test
    void hospitalityStartersLoadOnTheStartAfterTablesAreEnabled() throws Exception {
        execute("INSERT INTO business(name) VALUES('Spice Route')");
        // The fresh database then holds only this business, so its id is read with count.
        long business = count("SELECT business_id FROM business");
        BusinessFeatures features = new BusinessFeatures();
        features.setModuleEnabled(business, "FOOD_ORDERS", true);
        features.setModuleEnabled(business, "FOOD_TABLES", true);

        // Runs inside the migration transaction on the migrator's own connection.
        SchemaMigrator.migrate();
        // The enabled modules make the migration add 5 restaurant tables and no waiters.
        assertEquals(5, count("SELECT COUNT(*) FROM restaurant_table"));
        assertEquals(0, count("SELECT COUNT(*) FROM restaurant_waiter"));
    }

    @Test
    void refusesADatabaseOfAnotherVersionOrAnOlderBaseline() throws Exception {
        // A version-2 database is refused, with a message naming an older construction schema.
        execute("UPDATE schema_version SET version=2");
        SQLException newer = assertThrows(SQLException.class, SchemaMigrator::migrate);
        assertTrue(newer.getMessage().contains("older construction schema"));

        execute("UPDATE schema_version SET version=1");
        // Dropping a table that the current baseline has makes a version-1 database look older, so
        // it is refused too.
        execute("DROP TABLE held_bill_auto_cancellation");
        SQLException old = assertThrows(SQLException.class, SchemaMigrator::migrate);
        assertTrue(old.getMessage().contains("predates the current development baseline"));
    }
}
