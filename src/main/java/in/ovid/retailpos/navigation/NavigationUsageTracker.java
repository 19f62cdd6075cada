/*
 * Counts visits to each navigation item and records the time of the latest one in the per-user
 * Preferences node navigation-usage-v1, under the keys visits.<id> and last.<id>. It then ranks
 * catalog items by those stored values. Only ids present in NavigationCatalog appear in results,
 * and stored keys for any other ids are ignored.
 */
package in.ovid.retailpos.navigation;

import java.util.Comparator;
import java.util.List;
import java.util.prefs.Preferences;

public final class NavigationUsageTracker {
    private final Preferences preferences = Preferences.userNodeForPackage(NavigationUsageTracker.class)
            .node("navigation-usage-v1");

    public void recordVisit(String itemId) {
        int visits = preferences.getInt("visits." + itemId, 0);
        preferences.putInt("visits." + itemId, visits + 1);
        preferences.putLong("last." + itemId, System.currentTimeMillis());
    }

    /**
     * Items with no stored time default to 0 and are dropped; the rest come newest first. A
     * negative limit makes Stream.limit throw IllegalArgumentException.
     */
    public List<NavigationItem> recentlyUsed(int limit) {
        return NavigationCatalog.getAllItems().stream()
                .filter(item -> preferences.getLong("last." + item.id(), 0L) > 0L)
                .sorted(Comparator.comparingLong((NavigationItem item) ->
                        preferences.getLong("last." + item.id(), 0L)).reversed())
                .limit(limit)
                .toList();
    }

    /**
     * Ties on count go to the more recent visit because the timestamp is negated: with three
     * visits each, times 2000 and 1000 sort as -2000 before -1000.
     */
    public List<NavigationItem> mostVisited(int limit) {
        return NavigationCatalog.getAllItems().stream()
                .filter(item -> preferences.getInt("visits." + item.id(), 0) > 0)
                .sorted(Comparator.comparingInt((NavigationItem item) ->
                                preferences.getInt("visits." + item.id(), 0)).reversed()
                        .thenComparingLong(item -> -preferences.getLong("last." + item.id(), 0L)))
                .limit(limit)
                .toList();
    }
}
