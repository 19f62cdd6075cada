/*
 * Serves the quick billing screen. Each call is gated on a permission, the active business and a
 * feature flag. It lists categories and product pages and rechecks chosen items against live
 * stock. It also stores favourites, a per-user large-button setting and a business-wide product
 * display order. The foodMode flag set at construction switches the feature check from the quick
 * billing flag to the food service flags. Product lists come from
 * BillingService.listQuickBillingProducts, which is called after the gate's own connection closes.
 * Each write runs in one transaction that takes the inventory write lock, repeats the gate,
 * writes, and then commits or rolls back as a unit.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Quick billing menu listing, favourites, display order and per-user button settings. */
public final class QuickBillingService {
    /**
     * Chosen once per instance; it decides both which feature hasFeature checks and which message
     * requireEnabled shows.
     */
    private final boolean foodMode;

    public QuickBillingService() { this(false); }
    public QuickBillingService(boolean foodMode) { this.foodMode = foodMode; }

    public record CategoryChoice(Long id, String name) {
        @Override public String toString() { return name; }
    }
    public record QuickProduct(long id, String name, String sku) {
        @Override public String toString() { return name + (sku == null || sku.isBlank() ? "" : " (" + sku + ")"); }
    }

    /**
     * The permission is checked first, then the business, then the feature, so the first failing
     * check decides the error the caller sees.
     */
    private void requireEnabled(Connection connection, long businessId, Long authenticatedUserId, String permission)
            throws SQLException {
        Jdbc.requirePermission(connection, authenticatedUserId, permission);
        Jdbc.requireActiveBusiness(connection, businessId, false);
        if (!hasFeature(connection, businessId))
            throw new IllegalArgumentException(foodMode
                    ? "Enable food orders or paid food tickets first."
                    : "Enable Quick Billing for this business first.");
    }

    /**
     * In food mode any one of three checks is enough: a food service classification, food orders
     * or food tickets. Otherwise only the quick billing flag counts.
     */
    private boolean hasFeature(Connection connection, long businessId) throws SQLException {
        var flags = new BusinessFeatures();
        return foodMode
                ? new BusinessFeatureService().hasFoodServiceClassification(connection, businessId)
                        || flags.isEnabled(connection, businessId, "FOOD_ORDERS")
                        || flags.isEnabled(connection, businessId, "FOOD_TICKETS")
                : flags.isEnabled(connection, businessId, "QUICK_BILLING");
    }

    /**
     * Returns false instead of failing when zero or several businesses are active, since it cannot
     * tell which one to check; it does no permission check.
     */
    public boolean isQuickBillingEnabled() throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            if (Jdbc.queryForLong(connection,
                    "SELECT COUNT(*) FROM business WHERE active=1") != 1) return false;
            var businessId = Jdbc.queryForLong(connection,
                    "SELECT business_id FROM business WHERE active=1");
            return hasFeature(connection, businessId);
        }
    }

    /**
     * SneakyThrows lets the SQLException from the queries escape without being declared. Unlike
     * isQuickBillingEnabled, any count other than exactly one active business is an error here.
     */
    @SneakyThrows
    public long activeBusinessId() {
        try (var connection = RetailDatabase.openConnection()) {
            if (Jdbc.queryForLong(connection,
                    "SELECT COUNT(*) FROM business WHERE active=1") != 1)
                throw new IllegalArgumentException("Configure one active business.");
            return Jdbc.queryForLong(connection,
                    "SELECT business_id FROM business WHERE active=1");
        }
    }

    @SneakyThrows
    public List<CategoryChoice> listCategories(long businessId, Long authenticatedUserId) {
        try (var connection = RetailDatabase.openConnection()) {
            requireEnabled(connection, businessId, authenticatedUserId, "BILLING");
            // DISTINCT is needed because the join yields one row per matching product. A category
            // with no active sellable product is left out.
            try (var statement = connection.prepareStatement("""
                    SELECT DISTINCT c.category_id,c.name FROM category c
                    JOIN product p USING(category_id)
                    WHERE c.active=1 AND p.active=1 AND p.is_sellable=1
                    ORDER BY c.display_order,c.name COLLATE NOCASE""");
                 var result = statement.executeQuery()) {
                var choices = new ArrayList<CategoryChoice>();
                // The first entry has a null id and stands for no category filter.
                choices.add(new CategoryChoice(null, "All items"));
                while (result.next()) choices.add(new CategoryChoice(result.getLong(1), result.getString(2)));
                return choices;
            }
        }
    }

    /**
     * Delegates to searchProducts with an empty search text.
     */
    public List<BillingService.SellableProduct> listProducts(long businessId, Long categoryId,
            boolean favoritesOnly, Long stockLocationId, Long channelId, int visiblePage, Long authenticatedUserId)
            throws SQLException {
        return searchProducts(businessId, categoryId, favoritesOnly,
                stockLocationId, channelId, "", visiblePage, authenticatedUserId);
    }

    public List<BillingService.SellableProduct> searchProducts(long businessId, Long categoryId,
            boolean favoritesOnly, Long stockLocationId, Long channelId, String search,
            int visiblePage, Long authenticatedUserId) throws SQLException {
        // Capping the page at 100000 keeps visiblePage * 24 well inside int range. For page 2 the
        // offset is 48 and up to 25 rows are read: 24 to show and one to learn whether page 3
        // exists.
        if (visiblePage < 0 || visiblePage > 100000) throw new IllegalArgumentException("Invalid page.");
        try (var connection = RetailDatabase.openConnection()) {
            requireEnabled(connection, businessId, authenticatedUserId, "BILLING");
        }
        // pages show 24 items; the extra row tells whether another page follows
        return new BillingService().listQuickBillingProducts(businessId, categoryId,
                favoritesOnly, null, stockLocationId, channelId, search, 25,
                visiblePage * 24);
    }

    /** Revalidates that a visible big-button item still has exactly one available stock row. */
    public BillingService.SellableProduct getSingleStockLot(long businessId, long productId, Long stockLocationId, Long channelId, Long authenticatedUserId) throws SQLException {
        // The gate runs on its own connection, which closes before the listing reads, so the check
        // and the read are not one transaction.
        try (var connection = RetailDatabase.openConnection()) {
            requireEnabled(connection, businessId, authenticatedUserId, "BILLING");
        }
        // Asking for at most 2 rows is enough to tell one lot from many. The sold-out check runs
        // before the count check, so a sold-out first lot is reported as sold out even when a
        // second lot exists.
        var matches = new BillingService().listQuickBillingProducts(businessId, null, false,
                productId, stockLocationId, channelId, "", 2, 0);
        if (matches.isEmpty())
            throw new IllegalArgumentException("This item is no longer available for the selected source or location. Refresh the menu.");
        if (matches.getFirst().soldOut())
            throw new IllegalArgumentException(matches.getFirst().name() + " is sold out.");
        if (matches.size() > 1)
            throw new IllegalArgumentException("This item has multiple stock lots. Select the specific lot using item search.");
        return matches.getFirst();
    }

    /** Revalidates a cart entry against the current catalogue and stock. */
    @SneakyThrows
    public BillingService.SellableProduct findMatchingLot(long businessId, BillingService.SellableProduct cartItem,
            Long stockLocationId, Long channelId, Long authenticatedUserId) {
        try (var connection = RetailDatabase.openConnection()) {
            requireEnabled(connection, businessId, authenticatedUserId, "BILLING");
        }
        // All lots of the product are loaded with no limit, and the first one for which
        // cartItem.sameStock returns true is kept. If none matches, the cart item is treated as
        // gone.
        var match = new BillingService().listQuickBillingProducts(businessId, null,
                false, cartItem.productId(), stockLocationId, channelId, "", Integer.MAX_VALUE, 0)
                .stream().filter(cartItem::sameStock).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("This item is no longer available. Refresh the menu."));
        // A lot that still exists but is sold out is rejected rather than returned.
        if (match.soldOut()) throw new IllegalArgumentException(match.name() + " is sold out.");
        return match;
    }

    /**
     * Favourites are keyed by business and product only, so every user of the business shares
     * them.
     */
    public boolean isFavorite(long businessId, long productId, Long authenticatedUserId) throws SQLException {
        try (var connection = RetailDatabase.openConnection()) {
            requireEnabled(connection, businessId, authenticatedUserId, "BILLING");
            return Jdbc.queryForLong(connection, """
                SELECT COUNT(*) FROM quick_billing_favorite
                WHERE business_id=? AND product_id=?""", businessId, productId) > 0;
        }
    }

    /**
     * Loads all favourite ids in one query, so a caller can mark a whole page without calling
     * isFavorite for each product.
     */
    public java.util.Set<Long> favoriteProductIds(long businessId, Long authenticatedUserId) throws SQLException {
        try (var connection = RetailDatabase.openConnection()) {
            requireEnabled(connection, businessId, authenticatedUserId, "BILLING");
            try (var statement = connection.prepareStatement("""
                SELECT product_id FROM quick_billing_favorite WHERE business_id=?""")) {
                statement.setLong(1, businessId);
                try (var rs = statement.executeQuery()) {
                    var ids = new java.util.HashSet<Long>();
                    while (rs.next()) ids.add(rs.getLong(1));
                    return ids;
                }
            }
        }
    }

    /**
     * The setting is per user; with no stored row, or with large_buttons set to 0, the answer is
     * false.
     */
    @SneakyThrows
    public boolean hasLargeButtons(long businessId, Long authenticatedUserId) {
        try (var connection = RetailDatabase.openConnection()) {
            requireEnabled(connection, businessId, authenticatedUserId, "BILLING");
            return Jdbc.queryForLong(connection, """
                SELECT COUNT(*) FROM quick_billing_user_setting
                WHERE business_id=? AND user_id=? AND large_buttons=1""", businessId, authenticatedUserId) > 0;
        }
    }

    /**
     * acquireWriteLock and the permission check run inside the transaction so the check and the
     * write commit or roll back together.
     */
    public void setLargeButtons(long businessId, boolean large, Long authenticatedUserId) throws SQLException {
        try (var connection = RetailDatabase.openConnection()) {
            connection.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(connection);
                requireEnabled(connection, businessId, authenticatedUserId, "BILLING");
                // The upsert creates the user's row on first use and afterwards changes only
                // large_buttons. ON CONFLICT relies on a uniqueness rule over business_id and
                // user_id.
                try (var statement = connection.prepareStatement("""
                    INSERT INTO quick_billing_user_setting(business_id,user_id,large_buttons)
                    VALUES(?,?,?) ON CONFLICT(business_id,user_id) DO UPDATE
                    SET large_buttons=excluded.large_buttons""")) {
                    // Unboxing authenticatedUserId throws NullPointerException if it is null.
                    statement.setLong(1, businessId); statement.setLong(2, authenticatedUserId);
                    statement.setBoolean(3, large); statement.executeUpdate();
                }
                connection.commit();
            } catch (SQLException | RuntimeException failure) {
                connection.rollback();
                throw failure;
            }
        }
    }

    public List<QuickProduct> listSortableProducts(long businessId, Long authenticatedUserId) throws SQLException {
        try (var connection = RetailDatabase.openConnection()) {
            // Reordering needs SETTINGS rather than BILLING, the same permission saveProductOrder
            // checks.
            requireEnabled(connection, businessId, authenticatedUserId, "SETTINGS");
            return loadSortableProducts(connection, businessId);
        }
    }

    /**
     * Products with a saved position come first, in that order. COALESCE gives the rest the
     * largest int, so they follow, sorted by name regardless of case and then by id. With
     * positions 0 and 1 saved for two items, every other item follows alphabetically.
     */
    private List<QuickProduct> loadSortableProducts(Connection connection, long businessId) throws SQLException {
        try (var statement = connection.prepareStatement("""
            SELECT p.product_id,p.name,p.sku FROM product p
            LEFT JOIN quick_billing_order o
              ON o.product_id=p.product_id AND o.business_id=?
            WHERE p.active=1 AND p.is_sellable=1
            ORDER BY COALESCE(o.position,2147483647),p.name COLLATE NOCASE,p.product_id""")) {
            statement.setLong(1, businessId);
            try (var result = statement.executeQuery()) {
                var products = new ArrayList<QuickProduct>();
                while (result.next()) products.add(new QuickProduct(
                        result.getLong(1), result.getString(2), result.getString(3)));
                return products;
            }
        }
    }

    public void saveProductOrder(long businessId, List<Long> orderedProductIds,
            List<Long> expectedCurrentProductIds, Long authenticatedUserId) throws SQLException {
        // Null lists are rejected before any connection opens.
        if (orderedProductIds == null || expectedCurrentProductIds == null)
            throw new IllegalArgumentException("The item order is missing.");
        try (var connection = RetailDatabase.openConnection()) {
            connection.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(connection);
                requireEnabled(connection, businessId, authenticatedUserId, "SETTINGS");
                // The list is read inside the locked transaction, so the comparison below sees the
                // same state that the writes will replace.
                var current = loadSortableProducts(connection, businessId);
                var currentIds = current.stream().map(QuickProduct::id).toList();
                // List equality depends on order, so this fails if either the catalogue or the
                // saved order changed after the sort window loaded expectedCurrentProductIds.
                if (!currentIds.equals(expectedCurrentProductIds))
                    throw new IllegalArgumentException(
                            "The item catalogue or display order changed. Reopen the sort window and try again.");
                var currentIdSet = new java.util.HashSet<Long>();
                for (var product : current) currentIdSet.add(product.id());
                // The size check catches duplicates that the set comparison misses. With current
                // ids {5, 7}, [5, 7, 7] has size 3 and fails here, while [5, 5] passes the size
                // check but its set {5} fails the second test.
                if (orderedProductIds.size() != currentIdSet.size()
                        || !currentIdSet.equals(new java.util.HashSet<>(orderedProductIds)))
                    throw new IllegalArgumentException(
                            "The item catalogue changed. Reopen the sort window and try again.");
                // All old positions are removed first, so once the full permutation is written
                // below, no stale position survives.
                try (var reset = connection.prepareStatement(
                    "DELETE FROM quick_billing_order WHERE business_id=?")) {
                    reset.setLong(1, businessId); reset.executeUpdate();
                }
                try (var save = connection.prepareStatement("""
                    INSERT INTO quick_billing_order(business_id,product_id,position) VALUES(?,?,?)""")) {
                    // Positions are 0-based list indexes, which loadSortableProducts reads back in
                    // the same order.
                    for (int position = 0; position < orderedProductIds.size(); position++) {
                        save.setLong(1, businessId); save.setLong(2, orderedProductIds.get(position));
                        save.setInt(3, position); save.addBatch();
                    }
                    save.executeBatch();
                }
                connection.commit();
            } catch (SQLException | RuntimeException failure) {
                connection.rollback();
                throw failure;
            }
        }
    }

    public void setFavorite(long businessId, long productId, boolean favorite, Long authenticatedUserId) throws SQLException {
        try (var connection = RetailDatabase.openConnection()) {
            connection.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(connection);
                requireEnabled(connection, businessId, authenticatedUserId, "SETTINGS");
                // Requires exactly one active sellable product with this id, both when adding and
                // when removing a favourite.
                if (Jdbc.queryForLong(connection,
                        "SELECT COUNT(*) FROM product WHERE product_id=? AND active=1 AND is_sellable=1",
                        productId) != 1)
                    throw new IllegalArgumentException("Select an active sellable item.");
                if (favorite) {
                    // INSERT OR IGNORE turns favouriting an already favourite product into a no-op
                    // instead of an error; created_by records the user who added it.
                    try (var statement = connection.prepareStatement("""
                        INSERT OR IGNORE INTO quick_billing_favorite(business_id,product_id,created_by)
                        VALUES(?,?,?)""")) {
                        statement.setLong(1, businessId); statement.setLong(2, productId);
                        statement.setLong(3, authenticatedUserId); statement.executeUpdate();
                    }
                } else {
                    // Removing a product that is not a favourite deletes nothing and still
                    // commits.
                    try (var statement = connection.prepareStatement("""
                        DELETE FROM quick_billing_favorite WHERE business_id=? AND product_id=?""")) {
                        statement.setLong(1, businessId); statement.setLong(2, productId);
                        statement.executeUpdate();
                    }
                }
                connection.commit();
            } catch (SQLException | RuntimeException failure) {
                connection.rollback();
                throw failure;
            }
        }
    }
}
