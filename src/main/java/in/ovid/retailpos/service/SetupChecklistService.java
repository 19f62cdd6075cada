/*
 * Builds the setup checklist, one step per task, with a done flag computed from the database.
 * buildProgress reads the visible screens first, then looks up the first active business on one
 * connection. It always adds the business and billing-settings steps. It adds every other step
 * only when the screen that step links to is visible, and feature-gated steps only when that
 * business feature is enabled. Each done flag is true when its query finds at least one row, and
 * SetupProgress derives the count and percentage from whichever steps were added.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Tracks the dynamic business-specific work needed before regular POS use. */
public final class SetupChecklistService {
    /**
     * action is the button label, and screen is the screen that button opens.
     */
    public record ChecklistStep(
            String id,
            String title,
            String detail,
            String action,
            String screen,
            boolean done) { }

    public record SetupProgress(String businessName, List<ChecklistStep> steps) {
        public long completed() {
            return steps.stream().filter(ChecklistStep::done).count();
        }

        public int percent() {
            // Integer division truncates, so 7 done out of 9 gives 700 / 9 = 77. An empty list
            // returns 0 instead of dividing by zero.
            return steps.isEmpty() ? 0 : (int) (100 * completed() / steps.size());
        }
    }

    private final BusinessFeatureService entitlements = new BusinessFeatureService();

    public SetupProgress buildProgress() throws SQLException {
        // Steps are filtered by these screens, so the step list, and with it the percentage,
        // depends on what this installation shows.
        Set<String> visibleScreens = entitlements.visibleScreensOrDefault();
        try (Connection connection = RetailDatabase.openConnection();
             Statement statement = connection.createStatement();
             ResultSet business = statement.executeQuery(
                     "SELECT business_id,name FROM business WHERE active=1 ORDER BY business_id LIMIT 1")) {
            // Only the lowest-numbered active business is considered. With none, the id falls back
            // to 0 and the name to "", which leaves the business step undone and points it at the
            // business-features screen.
            boolean hasBusiness = business.next();
            long businessId = hasBusiness ? business.getLong("business_id") : 0L;
            String businessName = hasBusiness ? business.getString("name").trim() : "";
            boolean businessReady = !businessName.isBlank();
            List<ChecklistStep> steps = new ArrayList<>();
            steps.add(new ChecklistStep(
                    "business", "Business details",
                    "Set up the business on this POS.",
                    businessReady ? "View Shop Details" : "Open Business Features",
                    businessReady ? "shop-details" : "business-features", businessReady));
            steps.add(new ChecklistStep(
                    "billing-settings", "Billing settings",
                    "Set the currency, number format and financial year.",
                    "Open Billing Settings", "business-features",
                    BillingSettingsService.readSettings(connection).configured()));

            // Fashion visible without products counts as the service profile. Service pricing
            // depends only on the service-prices screen, so both flags can hold at once.
            boolean serviceProfile = visibleScreens.contains("fashion") && !visibleScreens.contains("products");
            boolean servicePricing = visibleScreens.contains("service-prices");
            String catalogScreen = serviceProfile ? "fashion" : "products";
            // When the catalogue screen is hidden, neither the catalogue step nor the prices step
            // is added.
            if (visibleScreens.contains(catalogScreen)) {
                // The base check is an active, sellable product. The service profile also requires
                // a product_detail row; otherwise, under service pricing, the product type must be
                // SERVICE. When both flags hold, only the product_detail test applies.
                String catalogQuery = "SELECT 1 FROM product p JOIN product_type t USING(product_type_id)\n"
                        + "WHERE p.active=1 AND p.is_sellable=1\n"
                        + (serviceProfile ? " AND EXISTS (SELECT 1 FROM product_detail d WHERE d.product_id=p.product_id)"
                        : servicePricing ? " AND t.code='SERVICE'" : "");
                steps.add(new ChecklistStep(
                        "catalog", servicePricing ? "Service catalogue" : "Product catalogue",
                        servicePricing ? "Add the services you plan to bill." : "Add the items you plan to sell.",
                        serviceProfile ? "Open Fashion Catalog"
                                : servicePricing ? "Add Services" : "Add Products",
                        catalogScreen, hasRows(connection, catalogQuery)));

                String priceScreen = servicePricing ? "service-prices" : "product-prices";
                if (visibleScreens.contains(priceScreen)) {
                    // Reuses the catalogue query plus a positive selling price, so two catalogue
                    // items both priced at 0 leave the catalogue step done but this one undone.
                    steps.add(new ChecklistStep(
                            "prices", "Selling prices",
                            "Set a selling price on at least one active item.",
                            servicePricing ? "Open Service Prices" : "Open Product Prices",
                            priceScreen, hasRows(connection, catalogQuery + " AND p.selling_price>0")));
                }
            }

            addStep(steps, visibleScreens, connection, "payments", "Payment methods",
                    "Keep at least one way to accept payment active.", "Open Payment Methods",
                    "payment-methods", "SELECT 1 FROM payment_method WHERE active=1");
            addStep(steps, visibleScreens, connection, "suppliers", "Suppliers",
                    "Add an active supplier for purchase entry.", "Add Suppliers",
                    "suppliers", "SELECT 1 FROM supplier WHERE active=1");
            addStep(steps, visibleScreens, connection, "purchase", "First stock receipt",
                    "Post a purchase receipt for stock you received.", "Open New Purchase",
                    "new-purchase", "SELECT 1 FROM purchase WHERE status='RECEIVED'");
            addStep(steps, visibleScreens, connection, "tables", "Dining tables",
                    "Keep at least one table active for dine-in orders.", "Open Restaurant Tables",
                    "restaurant-tables", "SELECT 1 FROM restaurant_table WHERE active=1");
            addStep(steps, visibleScreens, connection, "waiters", "Waiters",
                    "Keep at least one waiter active for order assignment.", "Open Restaurant Waiters",
                    "restaurant-waiters", "SELECT 1 FROM restaurant_waiter WHERE active=1");
            // Features are checked against businessId, which is 0 when no active business was
            // found.
            BusinessFeatures features = new BusinessFeatures();
            if (features.isEnabled(connection, businessId, "ECOMMERCE")) {
                addStep(steps, visibleScreens, connection, "website-orders", "Website order source",
                        "Keep the Website source active for manually recording orders.", "Open Sales Channels",
                        "sales-channels", "SELECT 1 FROM sales_channel WHERE code='WEBSITE' AND active=1");
            }
            if (features.isEnabled(connection, businessId, "SOCIAL_ORDERS")) {
                addStep(steps, visibleScreens, connection, "social-orders", "Social media order sources",
                        "Keep at least one social media or messaging source active.", "Open Sales Channels",
                        "sales-channels", "SELECT 1 FROM sales_channel WHERE code IN "
                        + "('INSTAGRAM','YOUTUBE','WHATSAPP') AND active=1");
            }
            if (features.isEnabled(connection, businessId, "DELIVERY_PLATFORMS")) {
                // Done only once a terms row for an active platform channel has updated_by set.
                addStep(steps, visibleScreens, connection, "delivery-platforms", "Delivery platform terms",
                        "Save the commission and fee terms for a platform you work with.",
                        "Open Platform Earnings", "channel-earnings",
                        "SELECT 1 FROM sales_channel_terms t JOIN sales_channel s USING(sales_channel_id)\n"
                        + "WHERE s.active=1 AND t.platform=1 AND t.updated_by IS NOT NULL\n");
            }
            addStep(steps, visibleScreens, connection, "first-sale", "First sale",
                    "Complete your first customer bill.", "Open Billing", "billing",
                    "SELECT 1 FROM sales WHERE status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED')");
            // Steps keep the order in which they were added.
            return new SetupProgress(businessName, List.copyOf(steps));
        }
    }

    /**
     * A hidden screen drops the step entirely instead of marking it undone, so it does not count
     * against the percentage.
     */
    private static void addStep(List<ChecklistStep> steps, Set<String> visibleScreens, Connection connection,
                                String id, String title, String detail, String actionLabel,
                                String linkedScreen, String completionQuery) throws SQLException {
        if (visibleScreens.contains(linkedScreen)) {
            steps.add(new ChecklistStep(id, title, detail, actionLabel, linkedScreen,
                    hasRows(connection, completionQuery)));
        }
    }

    /**
     * Appends " LIMIT 1" so the database stops at the first match; each query passed here must
     * therefore have no LIMIT of its own. The queries are fixed strings run without parameters.
     */
    private static boolean hasRows(Connection connection, String query) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(query + " LIMIT 1")) {
            return rows.next();
        }
    }
}
