/*
 * Reads business categories and subcategories from the local business_profile table, and adds
 * subcategories to a business whose installation has been activated. Each list and lookup method
 * opens its own connection. addSubcategories does its checks and inserts in one transaction,
 * queues a sync payload holding the business's whole subcategory set, and commits. It then calls
 * the injected sync action, which by default calls syncNow on the outbound sync service.
 */
package in.ovid.retailpos.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import in.ovid.retailpos.auth.LocalSettings;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.sync.OutboundSyncService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** Adds subcategories to the installation's existing business under its fixed category. */
public final class BusinessSubcategoryService {
    /**
     * toString returns only the name, so anything that renders an option through toString shows
     * the display name, not the code.
     */
    public record ProfileOption(String code, String name) {
        @Override public String toString() { return name; }
    }
    /**
     * Runs only after a successful commit, outside the transaction, so a failure here surfaces
     * after the data is already saved.
     */
    private final Runnable syncAction;
    public BusinessSubcategoryService() { this(() -> OutboundSyncService.getInstance().syncNow()); }
    public BusinessSubcategoryService(Runnable syncAction) { this.syncAction = syncAction; }

    public List<ProfileOption> listCategories() throws SQLException { return queryBusinessProfiles(""); }
    public List<ProfileOption> listSubcategories(String categoryCode) throws SQLException { return queryBusinessProfiles(categoryCode); }

    /**
     * A blank code selects the category rows (empty subcategory_code) and returns their category
     * codes. Any other code returns the subcategory codes under that category. Both queries sort
     * by name. A null code fails at isBlank.
     */
    private List<ProfileOption> queryBusinessProfiles(String categoryCode) throws SQLException {
        List<ProfileOption> options = new ArrayList<>();
        try (Connection c = RetailDatabase.openConnection();
             PreparedStatement ps = c.prepareStatement(categoryCode.isBlank()
                ? "SELECT category_code,name FROM business_profile WHERE subcategory_code='' ORDER BY name"
                : "SELECT subcategory_code,name FROM business_profile WHERE category_code=? AND subcategory_code<>'' ORDER BY name")) {
            // Only the subcategory query has a placeholder, so the parameter is bound just in that
            // case.
            if (!categoryCode.isBlank()) ps.setString(1, categoryCode);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) options.add(new ProfileOption(rs.getString(1), rs.getString(2))); }
        }
        return options;
    }

    /**
     * Returns an empty string when the business has no classification row. If several rows exist,
     * only the first one read is used.
     */
    public String findCategoryCode(long businessId) throws SQLException {
        try (Connection c = RetailDatabase.openConnection(); PreparedStatement ps = c.prepareStatement("SELECT category_code FROM business_classification WHERE business_id=?")) {
            ps.setLong(1, businessId); try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString(1) : ""; }
        }
    }
    /**
     * The TreeSet returns the codes sorted and without duplicates. The set is empty when the
     * business has none.
     */
    public Set<String> findSubcategoryCodes(long businessId) throws SQLException {
        Set<String> codes = new java.util.TreeSet<>();
        try (Connection c = RetailDatabase.openConnection(); PreparedStatement ps = c.prepareStatement("SELECT business_type_code FROM business_subcategory WHERE business_id=?")) {
            ps.setLong(1, businessId); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) codes.add(rs.getString(1)); }
        }
        return codes;
    }

    /**
     * Every failure, checked or not, reaches the caller unchecked through sneakyThrow. Validation
     * errors arrive as IllegalArgumentException or IllegalStateException with user-facing
     * messages.
     */
    public void addSubcategories(long businessId, String categoryCode, Collection<String> selected) {
        try {
            String centralId = new LocalSettings().load().getProperty("businessId", "");
            if (centralId.isBlank()) throw new IllegalStateException("Activate this installation before syncing business details.");
            // Used only as a format check: a businessId setting that is not a UUID throws here,
            // before any database work.
            UUID.fromString(centralId);
            // Caps the raw selection before duplicates are removed. The combined total is checked
            // again after the inserts.
            if (categoryCode == null || categoryCode.isBlank() || selected == null || selected.isEmpty() || selected.size() > 50)
                throw new IllegalArgumentException("Choose a category and at least one subcategory to add.");
            try (Connection c = RetailDatabase.openConnection()) {
                // Autocommit is off, so the classification row, the subcategory rows, the module
                // seeding and the queue entry all commit or roll back together.
                c.setAutoCommit(false);
                try {
                    // Besides the SETTINGS permission, the next query requires the user to be
                    // active and to hold an active ADMIN role.
                    Long userId = UserSession.getInstance().getUserId(); Jdbc.requirePermission(c, userId, "SETTINGS");
                    try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM app_user u JOIN user_role ur USING(user_id) JOIN role r USING(role_id) WHERE u.user_id=? AND u.active=1 AND r.code='ADMIN' AND r.active=1")) {
                        ps.setLong(1, userId); try (ResultSet rs = ps.executeQuery()) { if (!rs.next()) throw new IllegalArgumentException("Sign in with the local owner login to change business subcategories."); }
                    }
                    Jdbc.requireActiveBusiness(c, businessId, false);
                    try (PreparedStatement ps = c.prepareStatement("SELECT central_business_id,category_code FROM business_classification WHERE business_id=?")) {
                        // An existing classification must match both the activated central id and
                        // the requested category. If no row exists, the check passes and the row
                        // is created below.
                        ps.setLong(1, businessId); try (ResultSet rs = ps.executeQuery()) { if (rs.next() && (!centralId.equals(rs.getString(1)) || !categoryCode.equals(rs.getString(2)))) throw new IllegalArgumentException("Add subcategories within this business’s existing category."); }
                    }
                    String categoryName;
                    try (PreparedStatement ps = c.prepareStatement("SELECT name FROM business_profile WHERE category_code=? AND subcategory_code=''")) {
                        ps.setString(1, categoryCode); try (ResultSet rs = ps.executeQuery()) { if (!rs.next()) throw new IllegalArgumentException("Choose a listed business category."); categoryName = rs.getString(1); }
                    }
                    // DO NOTHING keeps any existing row unchanged. The category code is stored as
                    // both category_id and category_code.
                    try (PreparedStatement ps = c.prepareStatement("INSERT INTO business_classification(business_id,central_business_id,category_id,category_code,category_name) VALUES(?,?,?,?,?) ON CONFLICT(business_id) DO NOTHING")) {
                        ps.setLong(1, businessId); ps.setString(2, centralId); ps.setString(3, categoryCode); ps.setString(4, categoryCode); ps.setString(5, categoryName); ps.executeUpdate();
                    }
                    // Copying into a TreeSet removes duplicates and inserts in code order. A code
                    // outside the category aborts the whole batch.
                    for (String code : new java.util.TreeSet<>(selected)) {
                        String name;
                        try (PreparedStatement ps = c.prepareStatement("SELECT name FROM business_profile WHERE category_code=? AND subcategory_code=? AND subcategory_code<>''")) {
                            ps.setString(1, categoryCode); ps.setString(2, code); try (ResultSet rs = ps.executeQuery()) { if (!rs.next()) throw new IllegalArgumentException("Choose subcategories from the selected category."); name = rs.getString(1); }
                        }
                        // The NOT EXISTS guard turns codes the business already has into no-ops.
                        // For example, existing {A,B} plus selected {B,C} inserts only C.
                        try (PreparedStatement ps = c.prepareStatement("INSERT INTO business_subcategory(business_id,business_type_id,business_type_code,business_type_name) SELECT ?,?,?,? WHERE NOT EXISTS(SELECT 1 FROM business_subcategory WHERE business_id=? AND business_type_code=?)")) {
                            ps.setLong(1, businessId); ps.setString(2, code); ps.setString(3, code); ps.setString(4, name); ps.setLong(5, businessId); ps.setString(6, code); ps.executeUpdate();
                        }
                    }
                    java.util.Set<String> allCodes = new java.util.TreeSet<>();
                    try (PreparedStatement ps = c.prepareStatement("SELECT business_type_code FROM business_subcategory WHERE business_id=?")) {
                        ps.setLong(1, businessId); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) allCodes.add(rs.getString(1)); }
                    }
                    // Counts the total after inserting, so 45 existing codes plus 10 new ones
                    // makes 55, which throws and rolls back every insert in this call.
                    if (allCodes.size() > 50) throw new IllegalArgumentException("Select at most 50 subcategories."); BusinessFeatureService.seedBusinessModules(c);
                    // Each call gets a fresh requestId. subcategoryCodes carries the full
                    // resulting set, not just the codes added now.
                    var payload = new ObjectMapper().createObjectNode(); payload.put("requestId", UUID.randomUUID().toString()).put("businessId", centralId).put("categoryCode", categoryCode);
                    allCodes.forEach(payload.putArray("subcategoryCodes")::add);
                    // Enqueued on the same connection, so the queue entry exists only if the
                    // commit succeeds.
                    OutboundSyncService.enqueue(c, "business-subcategories", Long.toString(businessId), payload);
                    c.commit();
                } catch(Exception e){c.rollback(); throw e;}
            }
            // Runs only after the commit has succeeded and the connection has been closed.
            syncAction.run();
        } catch(Throwable t){throw sneakyThrow(t);}
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T) thrown; }
}
