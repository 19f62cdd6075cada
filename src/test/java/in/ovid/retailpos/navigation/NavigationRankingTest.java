/*
 * Exercises the palette's ranking through NavigationCatalog.search and through the recent and
 * frequent lists of NavigationUsageTracker, which keeps its counts in a Preferences node that the
 * test clears first.
 */
package in.ovid.retailpos.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.prefs.Preferences;
import org.junit.jupiter.api.Test;

/** How the Ctrl+K palette ranks screens: search matches, then recent and frequent screens. */
class NavigationRankingTest {
    /**
     * Reduces results to screen ids so that orders can be compared as plain lists.
     */
    private static List<String> ids(List<NavigationItem> items) {
        return items.stream().map(NavigationItem::id).toList();
    }

    @Test
    void anExactNameOrAliasRanksFirstAndATypoStillFindsTheScreen() {
        assertEquals("tax", ids(NavigationCatalog.search("Tax")).get(0));
        // "refund" is an alias of Sales Return and the start of a Return Reasons alias.
        assertEquals(List.of("sales-return", "return-reasons"), ids(NavigationCatalog.search("refund")).subList(0, 2));
        assertEquals("billing", ids(NavigationCatalog.search("biling")).get(0));
        // A query of only spaces and dashes yields no results.
        assertTrue(NavigationCatalog.search("  -- ").isEmpty());
    }

    @Test
    void recentIsNewestFirstAndFrequentBreaksTiesByTheLatestVisit() throws Exception {
        // Clearing the usage node makes the visit counts start from nothing on every run.
        Preferences.userNodeForPackage(NavigationUsageTracker.class).node("navigation-usage-v1").clear();
        NavigationUsageTracker tracker = new NavigationUsageTracker();
        tracker.recordVisit("products");
        tracker.recordVisit("products");
        // The short sleeps give each visit a distinct timestamp, so newest-first order is defined.
        // Products, with two visits, leads the frequent list, and held-bills, the later single
        // visit, beats customers.
        Thread.sleep(5);
        tracker.recordVisit("customers");
        Thread.sleep(5);
        tracker.recordVisit("held-bills");
        // An id that names no screen is recorded but appears in neither list.
        tracker.recordVisit("no-such-screen");
        assertEquals(List.of("held-bills", "customers"), ids(tracker.recentlyUsed(2)));
        assertEquals(List.of("products", "held-bills", "customers"), ids(tracker.mostVisited(5)));
    }
}
