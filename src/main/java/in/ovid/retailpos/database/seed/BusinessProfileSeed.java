/*
 * Fills the database tables that decide, per business category and subcategory, which modules are
 * offered or switched on and which screens are listed and shown. seedProfiles drives everything in
 * a fixed order: category-wide profiles with a full module row set, then subcategory profiles with
 * a few module rows each, then screen-to-module links, then the screen catalogue, then per-profile
 * screen visibility. Every write goes through INSERT OR IGNORE statements that resolve profile and
 * module ids by code with a SELECT. Profile rows must therefore exist before their module or
 * screen rows, and module codes must already be in the module table.
 */
package in.ovid.retailpos.database.seed;

import in.ovid.retailpos.navigation.NavigationCatalog;
import in.ovid.retailpos.navigation.NavigationItem;
import in.ovid.retailpos.service.SalesReport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

/**
 * Seeds the business profile matrix: subcategories, per-profile module and
 * module-default bindings, and subcategory screen visibility.
 */
public final class BusinessProfileSeed {

    /**
     * Private and empty so the class is never instantiated; every member is static and takes the
     * connection as a parameter.
     */
    private BusinessProfileSeed() {
    }

    /**
     * Runs the whole seed on the caller's connection and propagates the first SQLException,
     * stopping the remaining steps. No transaction is opened, committed or rolled back here, so
     * whether a partial run is kept depends on the connection's auto-commit setting. Each write
     * ignores a row that hits a table constraint, so where keys exist a repeated run leaves
     * earlier rows, including their flags, unchanged.
     */
    public static void seedProfiles(Connection conn) throws SQLException {
        // RETAIL offers seventeen modules and enables eight by default; for example VARIANTS gets
        // available=1, default_enabled=0 at category level.
        seedCategoryProfile(conn, "RETAIL", "Retail shop",
                Set.of("BATCH", "CONSUMPTION", "CUSTOMER", "EXPENSE", "EXPIRY", "INVENTORY", "LOYALTY",
                        "PAYMENT", "PRODUCT", "PURCHASE", "SALES", "SALES_CHANNELS", "SERIAL", "STOCK_EXCEPTIONS",
                        "SUPPLIER", "VARIANTS", "WARRANTY"),
                Set.of("PRODUCT","SALES","PAYMENT","PURCHASE","INVENTORY","CUSTOMER","SUPPLIER","EXPENSE"));
        // FOOD_TABLES and FOOD_WAITERS are available here but missing from the default set, so the
        // category-wide profile stores them as (1,0).
        seedCategoryProfile(conn, "FOOD_SERVICE", "Food and beverage", Set.of("QUICK_BILLING", "FOOD_ORDERS",
                "FOOD_TABLES", "FOOD_WAITERS", "CONSUMPTION", "EXPIRY", "INVENTORY", "PURCHASE", "CUSTOMER", "EXPENSE",
                "RESTAURANT", "FOOD_TICKETS", "LOYALTY", "PAYMENT", "PRODUCT", "SALES", "SALES_CHANNELS",
                "STOCK_EXCEPTIONS", "SUPPLIER"),
                Set.of("QUICK_BILLING", "FOOD_ORDERS", "FOOD_TICKETS", "CONSUMPTION", "EXPIRY", "INVENTORY", "PURCHASE",
                        "CUSTOMER", "EXPENSE", "RESTAURANT", "PAYMENT", "PRODUCT", "SALES", "SUPPLIER"));
        // SERVICES is the only one of the four categories whose available set contains SERVICE, so
        // the SERVICE module row is (1,1) here and (0,0) for RETAIL, FOOD_SERVICE and OTHER.
        seedCategoryProfile(conn, "SERVICES", "Services",
                Set.of("CONSUMPTION", "CUSTOMER", "EXPENSE", "EXPIRY", "INVENTORY", "LOYALTY", "PAYMENT",
                        "PRODUCT", "PURCHASE", "SALES", "SALES_CHANNELS", "SERIAL", "SERVICE", "STOCK_EXCEPTIONS",
                        "SUPPLIER", "WARRANTY"),
                Set.of("PRODUCT", "SALES", "PAYMENT", "CUSTOMER", "EXPENSE", "SERVICE"));
        // OTHER uses the same default set as RETAIL, but its available set lacks BATCH, SERIAL,
        // VARIANTS and WARRANTY, so those four are stored as (0,0).
        seedCategoryProfile(conn, "OTHER", "Other business",
                Set.of("CONSUMPTION", "CUSTOMER", "EXPENSE", "EXPIRY", "INVENTORY", "LOYALTY", "PAYMENT",
                        "PRODUCT", "PURCHASE", "SALES", "SALES_CHANNELS", "STOCK_EXCEPTIONS", "SUPPLIER"),
                Set.of("PRODUCT","SALES","PAYMENT","PURCHASE","INVENTORY","CUSTOMER","SUPPLIER","EXPENSE"));

        // Each subcategory profile is inserted before its module rows, because insertProfileModule
        // finds the profile id by category and subcategory code and writes nothing when that
        // profile is missing. A subcategory gets rows only for the modules listed under it.
        insertBusinessProfile(conn, "RETAIL", "GENERAL", "Retail shop / General retail");
        insertBusinessProfile(conn, "RETAIL", "GROCERY", "Retail shop / Grocery / supermarket");
        // RETAIL stores EXPIRY as available but not enabled at category level; the grocery profile
        // has it as (1,1).
        insertProfileModule(conn, "RETAIL", "GROCERY", "EXPIRY", 1, 1);
        insertBusinessProfile(conn, "RETAIL", "GARMENTS", "Retail shop / Garments");
        insertProfileModule(conn, "RETAIL", "GARMENTS", "FASHION", 1, 1);
        insertProfileModule(conn, "RETAIL", "GARMENTS", "VARIANTS", 1, 1);
        insertBusinessProfile(conn, "RETAIL", "FOOTWEAR", "Retail shop / Footwear");
        insertProfileModule(conn, "RETAIL", "FOOTWEAR", "FASHION", 1, 1);
        insertProfileModule(conn, "RETAIL", "FOOTWEAR", "VARIANTS", 1, 1);
        insertBusinessProfile(conn, "RETAIL", "PHARMACY", "Retail shop / Pharmacy");
        insertProfileModule(conn, "RETAIL", "PHARMACY", "EXPIRY", 1, 1);
        insertProfileModule(conn, "RETAIL", "PHARMACY", "PHARMACY", 1, 1);
        insertProfileModule(conn, "RETAIL", "PHARMACY", "BATCH", 1, 1);
        insertBusinessProfile(conn, "RETAIL", "HARDWARE", "Retail shop / Hardware shop");
        insertBusinessProfile(conn, "RETAIL", "ELECTRICAL", "Retail shop / Electrical goods");
        insertProfileModule(conn, "RETAIL", "ELECTRICAL", "SERIAL", 1, 1);
        insertProfileModule(conn, "RETAIL", "ELECTRICAL", "WARRANTY", 1, 1);
        insertBusinessProfile(conn, "RETAIL", "STATIONERY", "Retail shop / Stationery");
        insertBusinessProfile(conn, "RETAIL", "MOBILE", "Retail shop / Mobile and accessories");
        insertProfileModule(conn, "RETAIL", "MOBILE", "SERIAL", 1, 1);
        insertProfileModule(conn, "RETAIL", "MOBILE", "WARRANTY", 1, 1);
        insertBusinessProfile(conn, "RETAIL", "AUTOMOTIVE", "Retail shop / Automotive parts");
        insertProfileModule(conn, "RETAIL", "AUTOMOTIVE", "SERIAL", 1, 1);
        insertProfileModule(conn, "RETAIL", "AUTOMOTIVE", "WARRANTY", 1, 1);

        insertBusinessProfile(conn, "FOOD_SERVICE", "RESTAURANT", "Food and beverage / Restaurant");
        // A (1,0) pair marks the module as offered but off by default for this subcategory.
        insertProfileModule(conn, "FOOD_SERVICE", "RESTAURANT", "FOOD_TABLES", 1, 0);
        insertProfileModule(conn, "FOOD_SERVICE", "RESTAURANT", "FOOD_WAITERS", 1, 0);
        insertProfileModule(conn, "FOOD_SERVICE", "RESTAURANT", "SALES_CHANNELS", 1, 0);
        insertBusinessProfile(conn, "FOOD_SERVICE", "CAFE", "Food and beverage / Cafe");
        insertProfileModule(conn, "FOOD_SERVICE", "CAFE", "FOOD_TABLES", 1, 0);
        insertBusinessProfile(conn, "FOOD_SERVICE", "BAKERY", "Food and beverage / Bakery");
        // Bakery and takeaway store FOOD_TABLES and FOOD_WAITERS as (0,0), while the FOOD_SERVICE
        // category-wide row for both modules is (1,0).
        insertProfileModule(conn, "FOOD_SERVICE", "BAKERY", "FOOD_TABLES", 0, 0);
        insertProfileModule(conn, "FOOD_SERVICE", "BAKERY", "FOOD_WAITERS", 0, 0);
        insertBusinessProfile(conn, "FOOD_SERVICE", "TAKEAWAY", "Food and beverage / Takeaway");
        insertProfileModule(conn, "FOOD_SERVICE", "TAKEAWAY", "FOOD_TABLES", 0, 0);
        insertProfileModule(conn, "FOOD_SERVICE", "TAKEAWAY", "FOOD_WAITERS", 0, 0);

        insertBusinessProfile(conn, "SERVICES", "SERVICE", "Services / General services");
        insertBusinessProfile(conn, "SERVICES", "REPAIR", "Services / Repair / service centre");
        // The SERVICES category row for INVENTORY, PURCHASE and SUPPLIER is (0,0), since those
        // codes are outside both of its sets; the repair profile stores all three, plus SERIAL and
        // WARRANTY, as (1,1).
        insertProfileModule(conn, "SERVICES", "REPAIR", "SERIAL", 1, 1);
        insertProfileModule(conn, "SERVICES", "REPAIR", "WARRANTY", 1, 1);
        insertProfileModule(conn, "SERVICES", "REPAIR", "INVENTORY", 1, 1);
        insertProfileModule(conn, "SERVICES", "REPAIR", "PURCHASE", 1, 1);
        insertProfileModule(conn, "SERVICES", "REPAIR", "SUPPLIER", 1, 1);
        insertBusinessProfile(conn, "SERVICES", "SALON", "Services / Salon / beauty");
        insertProfileModule(conn, "SERVICES", "SALON", "CONSUMPTION", 1, 1);
        // The OTHER subcategory has a profile row but no module rows of its own.
        insertBusinessProfile(conn, "OTHER", "OTHER", "Other business / Other");

        // Called only after every category and subcategory profile and its module rows exist, so
        // any profile lookup it makes can find them.
        BusinessTypeSeed.seedFeatureBindings(conn);

        // Links screen ids to module codes in screen_module. A screen may get several links, for
        // example sales-channels to four modules and operation-reasons to SALES_CHANNELS,
        // FOOD_ORDERS and FOOD_TICKETS. A link whose module code is not in the module table writes
        // nothing.
        insertScreenModule(conn, "products", "PRODUCT");
        insertScreenModule(conn, "product-prices", "PRODUCT");
        // INSERT OR IGNORE can only add rows, so any existing link from service-prices to PRODUCT
        // is deleted explicitly before the SERVICE link is added. Within this method no later call
        // adds that PRODUCT link back.
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("""
                DELETE FROM screen_module WHERE screen_id='service-prices'
                    AND module_id=(SELECT module_id FROM module WHERE code='PRODUCT')
                """);
        }
        insertScreenModule(conn, "service-prices", "SERVICE");
        insertScreenModule(conn, "categories", "PRODUCT");
        insertScreenModule(conn, "brands", "PRODUCT");
        insertScreenModule(conn, "units", "PRODUCT");
        insertScreenModule(conn, "tax", "PRODUCT");
        insertScreenModule(conn, "tax-groups", "PRODUCT");
        insertScreenModule(conn, "tax-rates", "PRODUCT");
        insertScreenModule(conn, "tax-group-components", "PRODUCT");
        insertScreenModule(conn, "product-types", "PRODUCT");
        insertScreenModule(conn, "profitability", "SALES");
        insertScreenModule(conn, "billing", "SALES");
        insertScreenModule(conn, "held-bills", "SALES");
        insertScreenModule(conn, "todays-bills", "SALES");
        insertScreenModule(conn, "sales-return", "SALES");
        insertScreenModule(conn, "return-reasons", "SALES");
        insertScreenModule(conn, "sales-summary", "SALES");
        insertScreenModule(conn, "sales-return-report", "SALES");
        insertScreenModule(conn, "sales-detail", "SALES");
        insertScreenModule(conn, "product-sales", "SALES");
        insertScreenModule(conn, "daily-closing-report", "SALES");
        insertScreenModule(conn, "cashier-performance", "SALES");
        insertScreenModule(conn, "discount-report", "SALES");
        insertScreenModule(conn, "cancelled-bills", "SALES");
        insertScreenModule(conn, "tax-gst", "SALES");
        insertScreenModule(conn, "offers-discounts", "SALES");
        insertScreenModule(conn, "offer-types", "SALES");
        insertScreenModule(conn, "payment-methods", "PAYMENT");
        insertScreenModule(conn, "payments-collections", "PAYMENT");
        insertScreenModule(conn, "cash-in-out", "PAYMENT");
        insertScreenModule(conn, "day-closing", "PAYMENT");
        insertScreenModule(conn, "payments-collections-report", "PAYMENT");
        insertScreenModule(conn, "new-purchase", "PURCHASE");
        insertScreenModule(conn, "purchase-return", "PURCHASE");
        insertScreenModule(conn, "purchase-summary", "PURCHASE");
        insertScreenModule(conn, "purchase-detail", "PURCHASE");
        insertScreenModule(conn, "purchase-return-report", "PURCHASE");
        insertScreenModule(conn, "inventory-stock", "INVENTORY");
        insertScreenModule(conn, "stock-adjustment", "INVENTORY");
        insertScreenModule(conn, "stock-count", "INVENTORY");
        insertScreenModule(conn, "product-movement", "INVENTORY");
        insertScreenModule(conn, "low-stock", "INVENTORY");
        insertScreenModule(conn, "damaged-lost-stock", "INVENTORY");
        insertScreenModule(conn, "stock-valuation", "INVENTORY");
        insertScreenModule(conn, "stock-locations", "INVENTORY");
        insertScreenModule(conn, "customers", "CUSTOMER");
        insertScreenModule(conn, "customer-groups", "CUSTOMER");
        insertScreenModule(conn, "customer-sales", "CUSTOMER");
        insertScreenModule(conn, "customer-receivables", "CUSTOMER");
        insertScreenModule(conn, "suppliers", "SUPPLIER");
        insertScreenModule(conn, "supplier-payables", "SUPPLIER");
        insertScreenModule(conn, "supplier-ledger", "SUPPLIER");
        insertScreenModule(conn, "expenses", "EXPENSE");
        insertScreenModule(conn, "expense-categories", "EXPENSE");
        insertScreenModule(conn, "vendors", "EXPENSE");
        insertScreenModule(conn, "vendor-categories", "EXPENSE");
        insertScreenModule(conn, "expense-summary", "EXPENSE");
        insertScreenModule(conn, "expense-detail", "EXPENSE");
        insertScreenModule(conn, "category-wise-expenses", "EXPENSE");
        insertScreenModule(conn, "vendor-wise-expenses", "EXPENSE");
        insertScreenModule(conn, "loyalty", "LOYALTY");
        insertScreenModule(conn, "loyalty-rules", "LOYALTY");
        insertScreenModule(conn, "variant-attributes", "VARIANTS");
        insertScreenModule(conn, "restaurant-tables", "FOOD_TABLES");
        insertScreenModule(conn, "restaurant-waiters", "FOOD_WAITERS");
        // Set.of has no defined iteration order, but each insert stands alone, so order does not
        // change the result: sales-channels ends up linked to all four module codes.
        for (String channels : Set.of("SALES_CHANNELS", "ECOMMERCE", "SOCIAL_ORDERS", "DELIVERY_PLATFORMS")) {
            insertScreenModule(conn, "sales-channels", channels);
        }
        // channel-earnings and delivery-methods are each linked to both DELIVERY_PLATFORMS and
        // SALES_CHANNELS; the two links are separate rows, so neither replaces the other.
        insertScreenModule(conn, "channel-earnings", "DELIVERY_PLATFORMS");
        insertScreenModule(conn, "delivery-methods", "DELIVERY_PLATFORMS");
        insertScreenModule(conn, "channel-earnings", "SALES_CHANNELS");
        insertScreenModule(conn, "operation-reasons", "SALES_CHANNELS");
        insertScreenModule(conn, "online-sales-orders", "SALES_CHANNELS");
        insertScreenModule(conn, "online-sales-pending-orders", "SALES_CHANNELS");
        insertScreenModule(conn, "online-sales-pending-deliveries", "SALES_CHANNELS");
        insertScreenModule(conn, "online-sales-returns", "SALES_CHANNELS");
        insertScreenModule(conn, "online-sales-payments", "SALES_CHANNELS");
        insertScreenModule(conn, "online-order-summary", "SALES_CHANNELS");
        insertScreenModule(conn, "online-order-detail", "SALES_CHANNELS");
        insertScreenModule(conn, "channel-wise-sales", "SALES_CHANNELS");
        insertScreenModule(conn, "delivery-report", "SALES_CHANNELS");
        insertScreenModule(conn, "delivery-methods", "SALES_CHANNELS");
        insertScreenModule(conn, "food-orders", "FOOD_ORDERS");
        insertScreenModule(conn, "operation-reasons", "FOOD_ORDERS");
        insertScreenModule(conn, "food-orders", "FOOD_TICKETS");
        insertScreenModule(conn, "operation-reasons", "FOOD_TICKETS");
        insertScreenModule(conn, "expiry", "EXPIRY");
        insertScreenModule(conn, "consumption", "CONSUMPTION");
        insertScreenModule(conn, "consumption-history", "CONSUMPTION");
        insertScreenModule(conn, "fashion", "FASHION");
        insertScreenModule(conn, "stock-exceptions", "STOCK_EXCEPTIONS");

        // Every navigable destination is registered in the screen catalogue
        // before subcategory visibility is seeded.
        for (NavigationItem item : NavigationCatalog.getAllItems()) {
            // Titles and paths come from each NavigationItem. Where screen_id is a key, an id
            // written here keeps this title and path, and a later call with the same id is
            // ignored.
            insertScreenCatalog(conn, item.id(), item.title(), item.fxmlPath());
        }
        // These explicit entries add the ids that the navigation list may lack, such as dashboard,
        // settings and about. For an id already written by the loop above, they change nothing
        // where screen_id is a key.
        insertScreenCatalog(conn, "dashboard", "Dashboard", "/fxml/dashboard.fxml");
        insertScreenCatalog(conn, "new-purchase", "New Purchase", "/fxml/purchase.fxml");
        insertScreenCatalog(conn, "held-bills", "Held Bills", "/fxml/held-bills.fxml");
        insertScreenCatalog(conn, "todays-bills", "Today's Bills", "/fxml/todays-bills.fxml");
        insertScreenCatalog(conn, "sales-return", "Sales Return", "/fxml/sales-return.fxml");
        insertScreenCatalog(conn, "purchase-return", "Purchase Return", "/fxml/purchase-return.fxml");
        insertScreenCatalog(conn, "payments-collections", "Payments / Collections",
                "/fxml/payments-collections.fxml");
        insertScreenCatalog(conn, "expenses", "Expenses", "/fxml/expenses.fxml");
        insertScreenCatalog(conn, "cash-in-out", "Cash In / Cash Out", "/fxml/cash-in-out.fxml");
        insertScreenCatalog(conn, "day-closing", "Day Closing", "/fxml/day-closing.fxml");
        insertScreenCatalog(conn, "channel-earnings", "Sales Sources & Platform Earnings",
                "/fxml/channel-earnings.fxml");
        insertScreenCatalog(conn, "food-orders", "Food Orders & Paid Tickets", "/fxml/food-orders.fxml");
        insertScreenCatalog(conn, "stock-exceptions", "Stock Exceptions & Clearance",
                "/fxml/stock-exceptions.fxml");
        insertScreenCatalog(conn, "fashion", "Fashion Catalog", "/fxml/fashion.fxml");
        insertScreenCatalog(conn, "expiry", "Expiry & Disposal", "/fxml/expiry.fxml");
        insertScreenCatalog(conn, "consumption", "New Consumption", "/fxml/consumption.fxml");
        insertScreenCatalog(conn, "consumption-history", "Consumption History",
                "/fxml/consumption-history.fxml");
        insertScreenCatalog(conn, "shop-details", "Shop Details", "/fxml/shop-details.fxml");
        insertScreenCatalog(conn, "business-features", "Business Features",
                "/fxml/business-features.fxml");
        insertScreenCatalog(conn, "products", "Products", "/fxml/products.fxml");
        insertScreenCatalog(conn, "inventory-stock", "Inventory / Stock",
                "/fxml/report-inventory-stock.fxml");
        insertScreenCatalog(conn, "stock-adjustment", "Stock Adjustment",
                "/fxml/stock-adjustment.fxml");
        insertScreenCatalog(conn, "stock-count", "Stock Count", "/fxml/stock-count.fxml");
        insertScreenCatalog(conn, "product-movement", "Product Movement",
                "/fxml/report-product-movement.fxml");
        insertScreenCatalog(conn, "low-stock", "Low Stock", "/fxml/report-low-stock.fxml");
        insertScreenCatalog(conn, "damaged-lost-stock", "Damaged / Lost Stock",
                "/fxml/damaged-lost-stock.fxml");
        // Several master screens share one FXML path; the rows differ only by screen_id and title,
        // so the screen id is what separates them.
        insertScreenCatalog(conn, "customers", "Customers", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "suppliers", "Suppliers", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "vendors", "Vendors", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "loyalty", "Loyalty", "/fxml/loyalty.fxml");
        insertScreenCatalog(conn, "offers-discounts", "Offers & Discounts",
                "/fxml/offers-discounts.fxml");
        insertScreenCatalog(conn, "online-sales-orders", "Orders", "/fxml/online-sales-orders.fxml");
        insertScreenCatalog(conn, "online-sales-pending-orders", "Pending Orders",
                "/fxml/online-sales-pending-orders.fxml");
        insertScreenCatalog(conn, "online-sales-pending-deliveries", "Pending Deliveries",
                "/fxml/online-sales-pending-deliveries.fxml");
        insertScreenCatalog(conn, "online-sales-returns", "Returns",
                "/fxml/online-sales-returns.fxml");
        insertScreenCatalog(conn, "online-sales-payments", "Payments",
                "/fxml/online-sales-payments.fxml");
        insertScreenCatalog(conn, "sales-summary", "Sales Summary",
                "/fxml/report-sales-summary.fxml");
        insertScreenCatalog(conn, "sales-return-report", "Sales Returns",
                "/fxml/report-sales-return.fxml");
        insertScreenCatalog(conn, "sales-detail", "Sales Detail",
                "/fxml/report-sales-detail.fxml");
        insertScreenCatalog(conn, "product-sales", "Product Sales",
                "/fxml/report-product-sales.fxml");
        insertScreenCatalog(conn, "customer-sales", "Customer Sales",
                "/fxml/report-customer-sales.fxml");
        insertScreenCatalog(conn, "daily-closing-report", "Daily Closing",
                "/fxml/report-daily-closing.fxml");
        insertScreenCatalog(conn, "cashier-performance", "Cashier / User Performance",
                "/fxml/report-cashier-performance.fxml");
        insertScreenCatalog(conn, "discount-report", "Discount Report",
                "/fxml/report-discount.fxml");
        insertScreenCatalog(conn, "cancelled-bills", "Cancelled / Void Bills",
                "/fxml/report-cancelled-bills.fxml");
        insertScreenCatalog(conn, "stock-valuation", "Stock Valuation",
                "/fxml/report-stock-valuation.fxml");
        insertScreenCatalog(conn, "purchase-summary", "Purchase Summary",
                "/fxml/report-purchase-summary.fxml");
        insertScreenCatalog(conn, "purchase-detail", "Purchase Detail",
                "/fxml/report-purchase-detail.fxml");
        insertScreenCatalog(conn, "purchase-return-report", "Purchase Return",
                "/fxml/report-purchase-return.fxml");
        insertScreenCatalog(conn, "supplier-payables", "Supplier Payables",
                "/fxml/report-supplier-payables.fxml");
        insertScreenCatalog(conn, "supplier-ledger", "Supplier Ledger",
                "/fxml/report-supplier-ledger.fxml");
        insertScreenCatalog(conn, "expense-summary", "Expense Summary",
                "/fxml/report-expense-summary.fxml");
        insertScreenCatalog(conn, "expense-detail", "Expense Detail",
                "/fxml/report-expense-detail.fxml");
        insertScreenCatalog(conn, "category-wise-expenses", "Category-wise Expenses",
                "/fxml/report-category-wise-expenses.fxml");
        insertScreenCatalog(conn, "vendor-wise-expenses", "Vendor-wise Expenses",
                "/fxml/report-vendor-wise-expenses.fxml");
        insertScreenCatalog(conn, "profitability", "Profitability",
                "/fxml/report-profitability.fxml");
        insertScreenCatalog(conn, "customer-receivables", "Customer Receivables",
                "/fxml/report-customer-receivables.fxml");
        insertScreenCatalog(conn, "payments-collections-report", "Payments / Collections",
                "/fxml/report-payments-collections.fxml");
        insertScreenCatalog(conn, "tax-gst", "Tax", "/fxml/report-tax-gst.fxml");
        insertScreenCatalog(conn, "online-order-summary", "Order Summary",
                "/fxml/report-online-order-summary.fxml");
        insertScreenCatalog(conn, "online-order-detail", "Order Detail",
                "/fxml/report-online-order-detail.fxml");
        insertScreenCatalog(conn, "channel-wise-sales", "Channel-wise Sales",
                "/fxml/report-channel-wise-sales.fxml");
        insertScreenCatalog(conn, "delivery-report", "Delivery Report",
                "/fxml/report-delivery.fxml");
        insertScreenCatalog(conn, "product-types", "Product Types", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "stock-locations", "Stock Locations", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "variant-attributes", "Variant Attributes", "/fxml/variant-attributes.fxml");
        insertScreenCatalog(conn, "restaurant-tables", "Restaurant Tables", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "restaurant-waiters", "Restaurant Waiters", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "number-sequences", "Number Sequences", "/fxml/master-sequences.fxml");
        insertScreenCatalog(conn, "categories", "Categories", "/fxml/categories.fxml");
        insertScreenCatalog(conn, "brands", "Brands", "/fxml/brands.fxml");
        insertScreenCatalog(conn, "units", "Units", "/fxml/units.fxml");
        insertScreenCatalog(conn, "tax", "Tax", "/fxml/tax.fxml");
        insertScreenCatalog(conn, "tax-groups", "Tax Groups", "/fxml/tax-groups.fxml");
        insertScreenCatalog(conn, "tax-rates", "Tax Rates", "/fxml/tax-rates.fxml");
        insertScreenCatalog(conn, "tax-group-components", "Tax Group Components",
                "/fxml/tax-group-components.fxml");
        insertScreenCatalog(conn, "payment-methods", "Payment Methods", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "sales-channels", "Sales Channels", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "operation-reasons", "Order & Settlement Reasons", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "return-reasons", "Return Reasons", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "delivery-methods", "Delivery Methods", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "expense-categories", "Expense Categories", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "customer-groups", "Customer Groups", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "vendor-categories", "Vendor Categories", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "loyalty-rules", "Loyalty Rules", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "offer-types", "Offer Types", "/fxml/master-reference.fxml");
        insertScreenCatalog(conn, "settings", "Settings", "/fxml/settings.fxml");
        insertScreenCatalog(conn, "about", "About Tillora", "/fxml/about.fxml");
        insertScreenCatalog(conn, "application-info", "Application Info", "/fxml/application-info.fxml");
        insertScreenCatalog(conn, "contact-us", "Contact Us", "/fxml/contact-us.fxml");
        // Written after the catalogue, but screen_module does not read the catalogue, so the order
        // against it does not matter; these four screens join the PRODUCT group.
        insertScreenModule(conn, "number-sequences", "PRODUCT");
        insertScreenModule(conn, "about", "PRODUCT");
        insertScreenModule(conn, "application-info", "PRODUCT");
        insertScreenModule(conn, "contact-us", "PRODUCT");

        // Each sales report slug gets a SALES link and a shown=true row for the FOOD_SERVICE
        // category-wide profile (empty subcategory). This runs before seedProfileScreens for
        // FOOD_SERVICE. Where a profile and screen pair is unique, these rows stay as written, and
        // that later call's flags for the same ids are ignored.
        for (SalesReport report : SalesReport.all()) {
            insertScreenModule(conn, report.getSlug(), "SALES");
            insertProfileScreen(conn, "FOOD_SERVICE", "", report.getSlug(), true);
        }
        // Screens shown for the RETAIL category profile; every other catalogue screen is written
        // with shown=false for it.
        java.util.Set<String> general = Set.of("brands", "categories", "expiry", "fashion", "customers",
                "inventory-stock", "new-purchase", "purchase-summary", "suppliers", "units", "billing",
                "daily-closing-report", "day-closing", "sales-return-report", "sales-summary", "held-bills",
                "sales-return", "loyalty-rules", "stock-valuation", "products", "stock-exceptions",
                "tax", "payment-methods", "operation-reasons", "channel-earnings", "todays-bills",
                "return-reasons", "variant-attributes", "delivery-methods", "product-prices",
                "service-prices", "sales-channels", "restaurant-tables", "restaurant-waiters", "consumption",
                "consumption-history", "food-orders");
        // brands appears in this set but not in the FOOD_SERVICE, SERVICES or OTHER sets, so of
        // the four category profiles only RETAIL gets brands as shown.
        seedProfileScreens(conn, "RETAIL", general);
        // Unlike RETAIL and OTHER, this set has no held-bills or sales-return, so FOOD_SERVICE
        // stores both as hidden.
        seedProfileScreens(conn, "FOOD_SERVICE", Set.of("billing", "categories", "customers",
                "inventory-stock", "new-purchase", "purchase-summary", "suppliers", "units", "tax",
                "payment-methods", "operation-reasons", "channel-earnings",
                "return-reasons", "variant-attributes", "daily-closing-report", "day-closing", "products",
                "product-prices", "loyalty-rules", "stock-exceptions", "stock-valuation",
                "sales-return-report", "sales-summary", "delivery-methods", "expiry", "fashion",
                "sales-channels", "restaurant-tables", "restaurant-waiters", "consumption",
                "consumption-history", "food-orders", "service-prices",
                "todays-bills"));
        // SERVICES shows service-prices and product-prices together and, like FOOD_SERVICE, leaves
        // held-bills and sales-return hidden.
        seedProfileScreens(conn, "SERVICES", Set.of("billing", "categories", "customers",
                "inventory-stock", "new-purchase", "purchase-summary", "suppliers", "units", "tax",
                "payment-methods", "operation-reasons", "channel-earnings",
                "daily-closing-report", "day-closing", "product-prices", "service-prices",
                "products", "return-reasons", "variant-attributes", "stock-exceptions", "stock-valuation",
                "sales-return-report", "sales-summary", "loyalty-rules", "expiry", "fashion",
                "delivery-methods", "sales-channels", "restaurant-tables",
                "restaurant-waiters", "consumption", "consumption-history", "food-orders",
                "todays-bills"));
        // OTHER shows the same screens as RETAIL except brands, loyalty-rules excepted? No: OTHER
        // lists loyalty-rules too; the one RETAIL screen missing here is brands.
        seedProfileScreens(conn, "OTHER", Set.of("billing", "categories", "channel-earnings", "consumption",
                "consumption-history", "customers", "daily-closing-report", "day-closing", "delivery-methods",
                "expiry", "fashion", "food-orders", "held-bills", "inventory-stock", "loyalty-rules",
                "new-purchase", "operation-reasons", "payment-methods", "product-prices", "service-prices",
                "products", "purchase-summary", "restaurant-tables", "restaurant-waiters", "return-reasons",
                "sales-channels", "sales-return", "sales-summary", "sales-return-report", "stock-exceptions",
                "stock-valuation", "suppliers", "tax", "todays-bills", "units", "variant-attributes"));
        // Runs after every category-wide screen row exists, so the category rows are in place
        // before it is called.
        BusinessTypeSeed.seedScreenVisibility(conn);
        // Garment and footwear profiles have FASHION as (1,1) and get products written as hidden.
        // Because this comes last, the row is added only if no row for that profile and screen
        // exists yet, where that pair is a key.
        insertProfileScreen(conn, "RETAIL", "GARMENTS", "products", false);
        insertProfileScreen(conn, "RETAIL", "FOOTWEAR", "products", false);
    }

    /**
     * Inserts one profile row keyed by category and subcategory codes; the name is only a label.
     * If the row breaks a table constraint, SQLite skips it and the first name written stays.
     */
    static void insertBusinessProfile(Connection conn, String category, String subcategory, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO business_profile(category_code,subcategory_code,name) VALUES(?,?,?)")) {
            ps.setString(1, category);
            ps.setString(2, subcategory);
            ps.setString(3, name);
            ps.executeUpdate();
        }
    }

    /**
     * Creates the category-wide profile and writes a module row for each code it handles. The
     * module list is fixed here: a code in availableModules or defaultModules but not in that list
     * is never written. The two flags are set independently, so a default code that is not
     * available would still be stored as (0,1).
     */
    static void seedCategoryProfile(Connection conn, String category, String name,
                                    Set<String> availableModules, Set<String> defaultModules) throws SQLException {
        // The category-wide profile uses an empty subcategory code, and that is how later calls
        // address it: seedProfileScreens and the report loop pass "" to reach this row.
        insertBusinessProfile(conn, category, "", name + " / All subcategories");
        // ECOMMERCE and SOCIAL_ORDERS are always available and never enabled by default at
        // category level, whatever sets are passed in.
        insertProfileModule(conn, category, "", "ECOMMERCE", 1, 0);
        insertProfileModule(conn, category, "", "SOCIAL_ORDERS", 1, 0);
        // DELIVERY_PLATFORMS is available only for FOOD_SERVICE and RETAIL, so SERVICES and OTHER
        // store (0,0); it is never enabled by default.
        insertProfileModule(conn, category, "", "DELIVERY_PLATFORMS", "FOOD_SERVICE".equals(category) || "RETAIL".equals(category) ? 1 : 0, 0);
        // Twenty-six module codes; ECOMMERCE, SOCIAL_ORDERS and DELIVERY_PLATFORMS are handled
        // above and are not in this list.
        for (String code : Set.of("PRODUCT", "SALES", "PAYMENT", "PURCHASE", "INVENTORY",
                "STOCK_EXCEPTIONS", "SALES_CHANNELS", "QUICK_BILLING", "FOOD_ORDERS", "FOOD_TICKETS", "FOOD_TABLES",
                "FOOD_WAITERS", "FASHION", "EXPIRY", "CONSUMPTION",
                "CUSTOMER", "SUPPLIER", "EXPENSE", "VARIANTS", "BATCH", "SERIAL", "SERVICE", "LOYALTY",
                "WARRANTY", "RESTAURANT", "PHARMACY")) {
            // For example, SERVICES with PURCHASE gives available=1 (in its available set) and
            // default=0 (not in its defaults). FASHION is in no category's available set, so every
            // category row gets (0,0); only garments and footwear add it at subcategory level.
            insertProfileModule(conn, category, "", code,
                    availableModules.contains(code) ? 1 : 0,
                    defaultModules.contains(code) ? 1 : 0);
        }
    }

    /**
     * Writes one row for the profile and module pair, both found by code through the cross join
     * filtered to one category, subcategory and module code. If the profile or the module code is
     * missing, the SELECT returns no rows and nothing is written, with no error. For example
     * ("RETAIL","GARMENTS","FASHION",1,1) yields one row holding the GARMENTS profile id, the
     * FASHION module id and flags 1 and 1.
     */
    static void insertProfileModule(Connection conn, String category, String subcategory, String module,
                                    int available, int enabled) throws SQLException {
        // INSERT OR IGNORE keeps the first row for a pair if a key covers it, so calling this
        // again with other flags does not update them.
        try (PreparedStatement ps = conn.prepareStatement("""
                INSERT OR IGNORE INTO business_profile_module(profile_id,module_id,available,default_enabled)
                SELECT p.profile_id,m.module_id,?,? FROM business_profile p CROSS JOIN module m
                WHERE p.category_code=? AND p.subcategory_code=? AND m.code=?
                """)) {
            ps.setInt(1, available);
            ps.setInt(2, enabled);
            ps.setString(3, category);
            ps.setString(4, subcategory);
            ps.setString(5, module);
            ps.executeUpdate();
        }
    }

    /**
     * Writes the screen id as given and resolves only the module id. The statement does not read
     * profile_screen_catalog, which is why links can be written before the catalogue rows exist.
     */
    private static void insertScreenModule(Connection conn, String screenId, String moduleCode)
            throws SQLException {
        // An unknown module code makes the SELECT return nothing, so the link is silently not
        // written.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO screen_module(screen_id,module_id) SELECT ?,module_id FROM module WHERE code=?")) {
            ps.setString(1, screenId);
            ps.setString(2, moduleCode);
            ps.executeUpdate();
        }
    }

    /**
     * Registers one screen id with its title and FXML path; seedProfileScreens later walks this
     * table to decide which screens get visibility rows.
     */
    private static void insertScreenCatalog(Connection conn, String screenId, String title, String fxmlPath)
            throws SQLException {
        // Where screen_id is a key, the first title and path written for an id stay; later calls
        // with the same id do not replace them.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO profile_screen_catalog(screen_id,title,fxml_path) VALUES(?,?,?)")) {
            ps.setString(1, screenId);
            ps.setString(2, title);
            ps.setString(3, fxmlPath);
            ps.executeUpdate();
        }
    }

    /**
     * Writes one visibility row for the category-wide profile for each screen in the catalogue at
     * call time: shown=true if the id is in visible, otherwise false. Ids in visible that are not
     * in the catalogue are ignored, and screens added to the catalogue afterwards get no row. For
     * example, RETAIL with held-bills listed stores it as shown, and settings, which is not
     * listed, as hidden.
     */
    static void seedProfileScreens(Connection conn, String category, Set<String> visible) throws SQLException {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT screen_id FROM profile_screen_catalog")) {
            while (rs.next()) insertProfileScreen(conn, category, "", rs.getString(1), visible.contains(rs.getString(1)));
        }
    }

    /**
     * Writes one row for each profile matching the category and subcategory codes; with no
     * matching profile the SELECT is empty and nothing is written. Where a profile and screen pair
     * is a key, the first shown value written for it stays.
     */
    static void insertProfileScreen(Connection conn, String category, String subcategory,
                                    String screenId, boolean shown) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("""
                INSERT OR IGNORE INTO business_profile_screen(profile_id,screen_id,shown)
                SELECT profile_id,?,? FROM business_profile WHERE category_code=? AND subcategory_code=?
                """)) {
            ps.setString(1, screenId);
            // The flag is bound as a boolean, while the module flags in insertProfileModule are
            // bound as ints.
            ps.setBoolean(2, shown);
            ps.setString(3, category);
            ps.setString(4, subcategory);
            ps.executeUpdate();
        }
    }
}
