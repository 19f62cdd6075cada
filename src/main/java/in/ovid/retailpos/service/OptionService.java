/*
 * Manages per-business option groups, each with minimum and maximum selection counts, their priced
 * choices, and which products carry which groups. Each public settings method opens its own
 * connection, checks the SETTINGS permission through CatalogService, confirms that the group
 * belongs to the business, and then reads or writes. SQLExceptions leave these methods unchecked
 * through sneakyThrow. loadProductOptions and validateProductOptions use only the single active
 * business returned by findSingleActiveBusinessId. validateProductOptions runs on a connection
 * supplied by the caller and checks every cart line's chosen choices against the groups assigned
 * to its product.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Business-specific option groups and choices, their assignment to products, and validation of chosen options. */
public final class OptionService {

    /**
     * min and max come from min_choices and max_choices; toString returns only the name so lists
     * show it directly.
     */
    public record OptionGroup(long id, String name, int min, int max) {
        @Override public String toString() { return name; }
    }

    /**
     * active comes from the stored flag, and inactive entries are labelled by toString.
     */
    public record ChoiceEntry(ItemOptions.OptionChoice choice, boolean active) {
        @Override public String toString() {
            return choice.name() + (active ? "" : " (inactive)");
        }
    }

    public record GroupOptions(OptionGroup group, List<ChoiceEntry> choices) { }

    /**
     * name may already include the SKU suffix built in listSellableProducts.
     */
    public record ProductOption(long id, String name) {
        @Override public String toString() { return name; }
    }

    public List<OptionGroup> listGroups(long businessId, Long userId) {
        try (Connection c = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(c, userId, "SETTINGS");
            return loadGroups(c, businessId, null);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    public List<ProductOption> listSellableProducts(Long userId) {
        try (Connection c = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(c, userId, "SETTINGS");
            try (PreparedStatement ps = c.prepareStatement("""
                    SELECT product_id, name, sku FROM product
                    WHERE active=1 AND is_sellable=1 ORDER BY name COLLATE NOCASE, product_id
                    """); ResultSet rs = ps.executeQuery()) {
                List<ProductOption> products = new ArrayList<>();
                while (rs.next()) {
                    // A product "Tea" with SKU "T1" is shown as "Tea (T1)"; a null or blank SKU
                    // leaves just "Tea".
                    String sku = rs.getString("sku");
                    products.add(new ProductOption(rs.getLong("product_id"),
                            rs.getString("name") + (sku == null || sku.isBlank() ? "" : " (" + sku + ")")));
                }
                return products;
            }
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    public List<ChoiceEntry> listChoices(long businessId, long groupId, Long userId) {
        try (Connection c = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(c, userId, "SETTINGS");
            // Rejects a group id from another business before its choices are read.
            requireGroupInBusiness(c, businessId, groupId);
            return loadChoices(c, groupId);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /** Option groups assigned to a product, with their choices, for the single active business. */
    public List<GroupOptions> loadProductOptions(long productId) throws SQLException {
        try (Connection c = RetailDatabase.openConnection()) {
            // Yields 0 when zero or several businesses are active, and that 0 is passed to
            // loadGroups unchanged.
            long businessId = findSingleActiveBusinessId(c);
            List<GroupOptions> result = new ArrayList<>();
            for (OptionGroup group : loadGroups(c, businessId, productId)) {
                result.add(new GroupOptions(group, loadChoices(c, group.id())));
            }
            return result;
        }
    }

    public boolean isGroupAssigned(long businessId, long productId, long groupId, Long userId) {
        try (Connection c = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(c, userId, "SETTINGS");
            requireGroupInBusiness(c, businessId, groupId);
            // Any nonzero count of matching assignment rows means the group is assigned.
            return CatalogService.queryForLong(c,
                    "SELECT COUNT(*) FROM food_product_option_group WHERE product_id=? AND group_id=?",
                    productId, groupId) != 0;
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The name is passed through OptionChoice so groups and choices follow the same name rules; a
     * null id inserts a new group.
     */
    public void saveGroup(long businessId, Long id, String rawName, int min, int max,
                          Long userId) {
        String name = new ItemOptions.OptionChoice(rawName, BigDecimal.ZERO).name();
        // Each bound is checked in turn: min 0 with max 20 passes, max 0 fails, and min 3 with max
        // 2 fails.
        if (min < 0 || max < 1 || min > max || max > 20) {
            throw new IllegalArgumentException("Use a minimum and maximum between 0 and 20, "
                    + "with maximum at least 1.");
        }
        try (Connection c = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(c, userId, "SETTINGS");
            CatalogService.requireActiveBusiness(c, businessId, false);
            // A null id inserts; otherwise ownership is checked first, because the UPDATE filters
            // only by group_id.
            if (id == null) {
                executeUpdate(c,
                        "INSERT INTO food_option_group(business_id,name,min_choices,max_choices) VALUES(?,?,?,?)",
                        businessId, name, min, max);
            } else {
                requireGroupInBusiness(c, businessId, id);
                executeUpdate(c,
                        "UPDATE food_option_group SET name=?,min_choices=?,max_choices=? WHERE group_id=?",
                        name, min, max, id);
            }
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /** The charge is validated by ItemOptions before the choice is stored. */
    public void saveChoice(long businessId, long groupId, Long choiceId, String rawName,
                           BigDecimal price, boolean active, Long userId) {
        ItemOptions.OptionChoice choice =
                new ItemOptions.OptionChoice(rawName, price, choiceId);
        // Wrapping the single choice in an ItemOptions reuses its currency check before anything is
        // written.
        new ItemOptions(List.of(choice), "").validateCurrency();
        try (Connection c = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(c, userId, "SETTINGS");
            requireGroupInBusiness(c, businessId, groupId);
            if (choiceId == null) {
                executeUpdate(c,
                        "INSERT INTO food_option_choice(group_id,name,charge,active) VALUES(?,?,?,?)",
                        groupId, choice.name(), choice.charge(), active);
            } else {
                // Filtering by both group and choice id means a choice id from another group
                // changes 0 rows and is rejected.
                int changed = executeUpdate(c,
                        "UPDATE food_option_choice SET name=?,charge=?,active=? WHERE group_id=? AND choice_id=?",
                        choice.name(), choice.charge(), active, groupId, choiceId);
                if (changed != 1) {
                    throw new IllegalArgumentException("Select a choice in this group.");
                }
            }
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    public void setGroupAssigned(long businessId, long productId, long groupId,
                                 boolean assigned, Long userId) {
        try (Connection c = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(c, userId, "SETTINGS");
            requireGroupInBusiness(c, businessId, groupId);
            if (assigned) {
                // OR IGNORE makes SQLite skip the row instead of failing when a constraint rejects
                // it; the DELETE below changes nothing if no assignment exists.
                executeUpdate(c,
                        "INSERT OR IGNORE INTO food_product_option_group(product_id,group_id) VALUES(?,?)",
                        productId, groupId);
            } else {
                executeUpdate(c,
                        "DELETE FROM food_product_option_group WHERE product_id=? AND group_id=?",
                        productId, groupId);
            }
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /** Checks each cart line's chosen options against its product's groups; skipped unless exactly one business is active. */
    static void validateProductOptions(Connection c, List<BillingService.CartLine> lines)
            throws SQLException {
        long businessId = findSingleActiveBusinessId(c);
        // Without exactly one active business, option checks are skipped entirely.
        if (businessId == 0) {
            return;
        }
        for (BillingService.CartLine line : lines) {
            BillingService.SellableProduct product = line.product();
            List<ItemOptions.OptionChoice> selected = line.options().choices();
            List<OptionGroup> groups = loadGroups(c, businessId, product.productId());
            // A product with no assigned groups skips all checks, including the unknown-choice
            // check below.
            if (groups.isEmpty()) {
                continue;
            }
            // Collects choice ids across every group of the product, so a choice is allowed if it
            // belongs to any of them; choices flagged inactive are included.
            Set<Long> allowedChoiceIds = new HashSet<>();
            for (OptionGroup group : groups) {
                List<Long> groupChoiceIds = loadChoices(c, group.id()).stream()
                        .map(choice -> choice.choice().choiceId()).toList();
                allowedChoiceIds.addAll(groupChoiceIds);
                // For a group with min 1 and max 2 whose choice ids are [5, 7], a selection of ids
                // {5, 9} counts 1 and passes here, but 9 then fails the check below.
                long selectedFromGroup = selected.stream()
                        .map(ItemOptions.OptionChoice::choiceId).filter(Objects::nonNull)
                        .filter(groupChoiceIds::contains).count();
                checkSelection(product.name(), group, selectedFromGroup);
            }
            // A choice without an id never matches the set, because the loaded ids all come from
            // getLong and are never null.
            if (selected.stream().anyMatch(choice ->
                    !allowedChoiceIds.contains(choice.choiceId()))) {
                throw new IllegalArgumentException("Choose configured options for "
                        + product.name() + ". Use preparation instructions for special requests.");
            }
        }
    }

    public static void checkSelection(String productName, OptionGroup group, long selected) {
        // Messages read "select 1 choices" when min and max are both 1, and "select 0–3 choices"
        // for min 0 and max 3.
        if (selected < group.min() || selected > group.max()) {
            throw new IllegalArgumentException(productName + " · " + group.name()
                    + ": select " + (group.min() == group.max()
                    ? group.min() : group.min() + "–" + group.max()) + " choices.");
        }
    }

    private static long findSingleActiveBusinessId(Connection c) throws SQLException {
        // The CASE returns the id only when exactly one row is active and 0 otherwise, so callers
        // treat 0 as "no single business".
        return CatalogService.queryForLong(c,
                "SELECT CASE WHEN COUNT(*)=1 THEN MIN(business_id) ELSE 0 END FROM business WHERE active=1");
    }

    private static List<OptionGroup> loadGroups(Connection c, long businessId, Long productId)
            throws SQLException {
        // A null productId lists every group of the business; otherwise the join keeps only groups
        // assigned to that product. Both lists are ordered by name.
        String sql = productId == null
                ? "SELECT * FROM food_option_group WHERE business_id=? ORDER BY name"
                : """
                SELECT g.* FROM food_option_group g JOIN food_product_option_group p USING(group_id)
                WHERE business_id=? AND product_id=? ORDER BY name
                """;
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // The number of bound values must match the placeholders in the chosen query: one, or
            // two.
            if (productId == null) {
                CatalogService.bindParameters(ps, businessId);
            } else {
                CatalogService.bindParameters(ps, businessId, productId);
            }
            try (ResultSet rs = ps.executeQuery()) {
                List<OptionGroup> groups = new ArrayList<>();
                while (rs.next()) {
                    groups.add(new OptionGroup(rs.getLong("group_id"), rs.getString("name"),
                            rs.getInt("min_choices"), rs.getInt("max_choices")));
                }
                return groups;
            }
        }
    }

    private static List<ChoiceEntry> loadChoices(Connection c, long groupId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT * FROM food_option_choice WHERE group_id=? ORDER BY name")) {
            CatalogService.bindParameters(ps, groupId);
            try (ResultSet rs = ps.executeQuery()) {
                List<ChoiceEntry> choices = new ArrayList<>();
                while (rs.next()) {
                    // Inactive choices are loaded as well; ChoiceEntry carries their flag to
                    // callers.
                    choices.add(new ChoiceEntry(new ItemOptions.OptionChoice(rs.getString("name"),
                            rs.getBigDecimal("charge"), rs.getLong("choice_id")),
                            rs.getBoolean("active")));
                }
                return choices;
            }
        }
    }

    private static void requireGroupInBusiness(Connection c, long businessId, long groupId)
            throws SQLException {
        // Requiring exactly 1 rejects both a missing group and a group owned by another business.
        if (CatalogService.queryForLong(c,
                "SELECT COUNT(*) FROM food_option_group WHERE business_id=? AND group_id=?",
                businessId, groupId) != 1) {
            throw new IllegalArgumentException("Select an option group for this business.");
        }
    }

    /**
     * Returns the affected row count, which saveChoice uses to detect an update that matched
     * nothing.
     */
    private static int executeUpdate(Connection c, String sql, Object... parameters)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            CatalogService.bindParameters(ps, parameters);
            return ps.executeUpdate();
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original checked exception propagates unchanged; the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)" as a terminating
        // statement.
        throw (T) thrown;
    }
}
