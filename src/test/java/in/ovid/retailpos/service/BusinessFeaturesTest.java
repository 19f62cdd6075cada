/*
 * Checks BusinessFeatures switches against a fresh database holding one business, created before
 * all tests. One test turns purchasing off and on and checks that requireEnabled refuses it and
 * then allows it. The other checks dependencies, where tables need food orders or tickets and
 * waiters need tables, and checks that a core module cannot be saved as off.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BusinessFeaturesTest {
    private static final BusinessFeatures features = new BusinessFeatures();
    /**
     * Set once in seed from the only business row; both tests share it, so switches left by one
     * test are seen by the other.
     */
    private static long business;

    @BeforeAll
    static void seed() throws Exception {
        TestDatabase.fresh();
        try (Connection c = RetailDatabase.openConnection(); var s = c.createStatement()) {
            s.executeUpdate("INSERT INTO business(name) VALUES('Corner Store')");
            business = Jdbc.queryForLong(c, "SELECT business_id FROM business");
        }
    }

    @Test
    void aModuleSwitchedOffRefusesItsServiceAndSwitchedOnAllowsIt() throws Exception {
        try (Connection c = RetailDatabase.openConnection()) {
            features.setModuleEnabled(business, "PURCHASE", false);
            var refused = assertThrows(IllegalArgumentException.class, () -> features.requireEnabled(c, "PURCHASE"));
            assertEquals("Enable Purchasing in Business Features first.", refused.getMessage());

            features.setModuleEnabled(business, "PURCHASE", true);
            features.requireEnabled(c, "PURCHASE");
        }
    }

    @Test
    void tablesNeedOrdersOrTicketsAndWaitersNeedTablesAndCoreStaysOn() throws Exception {
        Map<String, Boolean> choices = new LinkedHashMap<>();
        choices.put("FOOD_ORDERS", false);
        choices.put("FOOD_TICKETS", false);
        choices.put("FOOD_TABLES", true);
        choices.put("FOOD_WAITERS", true);
        features.saveFeatures(business, choices);
        // The waiter choice is kept as its default, yet with orders and tickets both off, tables
        // and waiters both report disabled.
        assertTrue(features.isDefaultEnabled(business, "FOOD_WAITERS"));
        assertFalse(features.isEnabled(business, "FOOD_TABLES"));
        assertFalse(features.isEnabled(business, "FOOD_WAITERS"));

        // Turning tickets on satisfies the tables dependency, which in turn lets waiters report
        // enabled.
        features.setModuleEnabled(business, "FOOD_TICKETS", true);
        assertTrue(features.isEnabled(business, "FOOD_WAITERS"));

        features.setModuleEnabled(business, "SALES", true);
        var core = assertThrows(IllegalArgumentException.class,
                () -> features.saveFeatures(business, Map.of("SALES", false)));
        assertEquals("Core features cannot be turned off.", core.getMessage());
    }
}
