/*
 * An immutable description of one navigable screen, as built by NavigationCatalog.
 */
package in.ovid.retailpos.navigation;

import java.util.List;

public record NavigationItem(String id, String title, String path, String fxmlPath,
                             List<String> aliases, boolean opensNewBillingTab) {
    /**
     * Copies aliases into an unmodifiable list; a null list or a null alias throws
     * NullPointerException.
     */
    public NavigationItem {
        aliases = List.copyOf(aliases);
    }
}
