/*
 * Holds the fixed list of screens the app can open and answers id lookups and free-text searches
 * over it. At class initialisation a static list of hand-written entries is extended once with one
 * entry per sales report. That combined unmodifiable list backs every public method. search
 * normalises the query and every candidate string to lowercase ASCII words, then scores each item
 * by its best-matching title, group label or alias, and returns the items that score above zero,
 * best first. Matching tiers run from exact equality down to a fuzzy per-word edit distance that
 * tolerates small typos.
 */
package in.ovid.retailpos.navigation;

import in.ovid.retailpos.service.SalesReport;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class NavigationCatalog {
    private NavigationCatalog() {
    }

    /**
     * Hand-written entries. The third argument is a group label such as Daily Operations, and it
     * is searched like an alias, so typing masters returns every Masters entry at the exact-match
     * score. Several entries share master-reference.fxml and differ only by id. Only billing sets
     * the new-billing-tab flag. Aliases can repeat across entries: payment appears on both
     * Payments / Collections and Payment Methods, so that query ties them at 120, and title order
     * puts Payment Methods first.
     */
    private static final List<NavigationItem> catalog = List.of(
            item("get-started", "Get Started", "System", "/fxml/get-started.fxml",
                    false, "setup", "onboarding", "checklist", "setup progress"),
            item("billing", "Billing", "Daily Operations", "/fxml/pos.fxml",
                    true, "bill", "sale", "sales", "invoice", "new bill", "new sale"),
            item("channel-earnings", "Sales Sources & Platform Earnings", "Reports", "/fxml/channel-earnings.fxml",
                    false, "commission", "settlement", "platform", "swiggy", "zomato", "instamart", "marketplace", "source", "profit", "earnings"),
            item("food-orders", "Food Orders & Paid Tickets", "Daily Operations", "/fxml/food-orders.fxml",
                    false, "restaurant", "food court", "kitchen", "parcel", "token", "waiter", "order", "table transfer"),
            item("todays-bills", "Today's Bills", "Daily Operations", "/fxml/todays-bills.fxml",
                    false, "invoice history", "reprint bills", "current day sales"),
            item("held-bills", "Held Bills", "Daily Operations", "/fxml/held-bills.fxml",
                    false, "hold", "held", "resume bill", "parked bills"),
            item("sales-return", "Sales Return", "Daily Operations", "/fxml/sales-return.fxml",
                    false, "refund", "return garment", "customer return"),
            item("new-purchase", "New Purchase", "Daily Operations", "/fxml/purchase.fxml",
                    false, "purchase", "receive stock", "supplier invoice"),
            item("payments-collections", "Payments / Collections", "Daily Operations",
                    "/fxml/payments-collections.fxml", false, "payment", "collection", "receive payment", "pay supplier"),
            item("expenses", "Expenses", "Daily Operations", "/fxml/expenses.fxml",
                    false, "expense", "record expense"),
            item("stock-exceptions", "Stock Exceptions & Clearance", "Inventory",
                    "/fxml/stock-exceptions.fxml", false, "damage", "loss", "theft", "quality", "grade", "write off", "clearance", "defects"),
            item("fashion", "Fashion Catalog", "Inventory", "/fxml/fashion.fxml",
                    false, "garment", "style", "size", "colour", "bulk inward", "labels", "markdown", "fashion returns"),
            item("expiry", "Expiry & Disposal", "Inventory", "/fxml/expiry.fxml",
                    false, "perishable", "shelf life", "expired stock", "dispose", "expiry alerts", "disposal history"),
            item("consumption", "New Consumption", "Inventory", "/fxml/consumption.fxml",
                    false, "consume", "internal use", "issue stock", "consumables"),
            item("consumption-history", "Consumption History", "Inventory", "/fxml/consumption-history.fxml",
                    false, "consumption logs", "issued stock", "consumption records"),
            item("shop-details", "Shop Details", "System", "/fxml/shop-details.fxml",
                    false, "registered business", "shop name", "business address", "central business"),
            item("business-features", "Business Features", "Masters", "/fxml/business-features.fxml",
                    false, "enable consumption", "modules", "business settings"),
            item("product-prices", "Product Prices & Taxes", "Inventory", "/fxml/product-prices.fxml",
                    false, "product pricing", "selling price", "price configuration", "tax assignment"),
            item("service-prices", "Service Prices & Taxes", "Inventory", "/fxml/service-prices.fxml",
                    false, "service pricing", "service rate", "service tax", "non taxable"),
            item("products", "Products", "Inventory", "/fxml/products.fxml",
                    false, "product", "items", "item", "stock items", "inventory products"),
            item("categories", "Categories", "Masters", "/fxml/categories.fxml",
                    false, "category", "product categories", "groups"),
            item("brands", "Brands", "Masters", "/fxml/brands.fxml",
                    false, "brand", "manufacturer", "manufacturers"),
            item("units", "Units", "Masters", "/fxml/units.fxml",
                    false, "unit", "measure", "measurement", "uom"),
            item("tax", "Tax", "Masters", "/fxml/tax.fxml",
                    false, "taxes", "gst", "vat", "tax rates"),
            item("help-training", "Help & Training", "System", "/fxml/help-training.fxml",
                    false, "help", "training", "wiki", "owner guide", "staff guide", "quick guide", "how to use", "tips"),
            item("about", "About OVID", "System", "/fxml/about.fxml",
                    false, "about", "ovid"),
            item("application-info", "Application Info", "System", "/fxml/application-info.fxml",
                    false, "application", "version", "system info"),
            item("contact-us", "Contact Us", "System", "/fxml/contact-us.fxml",
                    false, "contact", "support", "help desk"),
            item("customers", "Customers", "Business", "/fxml/master-reference.fxml",
                    false, "customer", "clients", "buyer", "buyers"),
            item("suppliers", "Suppliers", "Business", "/fxml/master-reference.fxml",
                    false, "supplier", "vendors supplying stock", "payables"),
            item("vendors", "Vendors", "Business", "/fxml/master-reference.fxml",
                    false, "vendor", "service providers", "contractors"),
            item("payment-methods", "Payment Methods", "Masters", "/fxml/master-reference.fxml",
                    false, "payment", "cash", "card", "upi", "methods"),
            item("sales-channels", "Sales Channels", "Masters", "/fxml/master-reference.fxml",
                    false, "channel", "store", "instagram", "website"),
            item("operation-reasons", "Order & Settlement Reasons", "Masters", "/fxml/master-reference.fxml",
                    false, "order reason", "cancellation", "transfer reason", "settlement reason"),
            item("return-reasons", "Return Reasons", "Masters", "/fxml/master-reference.fxml",
                    false, "return reason", "refund reason"),
            item("delivery-methods", "Delivery Methods", "Masters", "/fxml/master-reference.fxml",
                    false, "delivery", "courier", "pickup"),
            item("expense-categories", "Expense Categories", "Masters", "/fxml/master-reference.fxml",
                    false, "expense", "expense category"),
            item("customer-groups", "Customer Groups", "Masters", "/fxml/master-reference.fxml",
                    false, "customer group", "pricing group"),
            item("vendor-categories", "Vendor Categories", "Masters", "/fxml/master-reference.fxml",
                    false, "vendor category"),
            item("loyalty-rules", "Loyalty Rules", "Masters", "/fxml/master-reference.fxml",
                    false, "loyalty", "rewards", "points"),
            item("offer-types", "Offer Types", "Masters", "/fxml/master-reference.fxml",
                    false, "offer type", "discount type"),
            item("product-types", "Product Types", "Masters", "/fxml/master-reference.fxml",
                    false, "product type", "goods", "service type"),
            item("stock-locations", "Stock Locations", "Masters", "/fxml/master-reference.fxml",
                    false, "location", "warehouse", "godown", "counter"),
            item("variant-attributes", "Variant Attributes", "Masters", "/fxml/variant-attributes.fxml",
                    false, "variant", "size", "colour", "color"),
            item("restaurant-tables", "Restaurant Tables", "Masters", "/fxml/master-reference.fxml",
                    false, "tables", "seating", "restaurant"),
            item("restaurant-waiters", "Restaurant Waiters", "Masters", "/fxml/master-reference.fxml",
                    false, "waiters", "restaurant staff"),
            item("number-sequences", "Number Sequences", "Masters", "/fxml/master-sequences.fxml",
                    false, "sequence", "document numbering", "code prefixes", "counter configuration")
    );

    /**
     * Must stay declared after catalog. Static fields initialise in source order, so moving this
     * line above catalog would hand buildCatalog a null list and fail class initialisation.
     */
    private static final List<NavigationItem> allItems = buildCatalog();

    private static List<NavigationItem> buildCatalog() {
        List<NavigationItem> cat = new ArrayList<>(catalog);
        // Each sales report becomes a Reports entry keyed by its slug that opens the same
        // sales-summary screen. Every one carries the aliases food and restaurant, so searching
        // food ranks every report at 120, above Food Orders at 105.
        for (SalesReport report : SalesReport.all()) {
            cat.add(item(report.getSlug(), report.getTitle(), "Reports",
                    "/fxml/report-sales-summary.fxml",
                    false,
                    "food", "restaurant"));
        }
        // An unmodifiable copy, so getAllItems can hand out the shared list without callers
        // changing it.
        return List.copyOf(cat);
    }

    private static NavigationItem item(String id, String title, String path, String fxmlPath,
                                       boolean opensNewBillingTab,
                                       String... aliases) {
        // List.of rejects a null alias with a NullPointerException.
        return new NavigationItem(id, title, path, fxmlPath, List.of(aliases),
                opensNewBillingTab);
    }

    public static List<NavigationItem> getAllItems() {
        return allItems;
    }

    /**
     * A linear scan that returns the first item with an equal id, or null when nothing matches,
     * including a null id. If a report slug repeated an earlier id, the earlier entry would win.
     */
    public static NavigationItem findById(String id) {
        return allItems.stream().filter(item -> item.id().equals(id)).findFirst().orElse(null);
    }

    public static List<NavigationItem> search(String query) {
        String normalized = normalize(query);
        // A null, empty or punctuation-only query normalises to blank and yields an empty list
        // without scoring.
        if (normalized.isBlank()) return List.of();
        List<ScoredItem> scored = new ArrayList<>();
        for (NavigationItem item : allItems) {
            int score = scoreItem(item, normalized);
            if (score > 0) scored.add(new ScoredItem(item, score));
        }
        // Highest score comes first. Equal scores fall back to the raw title in String natural
        // order, which is case-sensitive and not normalised.
        scored.sort(Comparator.comparingInt(ScoredItem::score).reversed()
                .thenComparing(one -> one.item().title()));
        return scored.stream().map(ScoredItem::item).toList();
    }

    // Best match over title, path and aliases: exact > prefix > word prefix > substring > fuzzy word match.
    private static int scoreItem(NavigationItem item, String query) {
        // Only the highest score across all candidate strings counts, so one strong alias
        // outweighs any number of weak ones. A result of zero means no match, and search then
        // drops the item.
        int best = 0;
        List<String> values = new ArrayList<>();
        values.add(item.title());
        values.add(item.path());
        values.addAll(item.aliases());
        for (String value : values) {
            String normalizedValue = normalize(value);
            if (normalizedValue.equals(query)) {
                best = Math.max(best, 120);
            } else if (normalizedValue.startsWith(query)) {
                best = Math.max(best, 105);
            } else if (anyWordStartsWith(normalizedValue, query)) {
                best = Math.max(best, 95);
            } else if (normalizedValue.contains(query)) {
                best = Math.max(best, 80);
            } else {
                // The fuzzy tier is reached only when no higher tier matched this value. Each word
                // is compared by edit distance, with a tolerance of 1 for queries under 5
                // characters, 2 for 5 to 8 characters, and 3 from 9 up.
                for (String word : normalizedValue.split(" ")) {
                    int maxDistance = query.length() < 5 ? 1 : query.length() < 9 ? 2 : 3;
                    int distance = editDistance(query, word);
                    // Distance 0 is excluded because an identical word has already hit the
                    // word-prefix tier. The score is 65, minus 10 per edit, plus the shorter of
                    // the two lengths. invioce against invoice is one transposition, giving 65 -
                    // 10 + 7 = 62; todays against today from Today's Bills is one deletion, giving
                    // 65 - 10 + 5 = 60.
                    if (distance > 0 && distance <= maxDistance) {
                        best = Math.max(best,
                                65 - distance * 10 + Math.min(word.length(), query.length()));
                    }
                    if (word.startsWith(query) && query.length() >= 2) {
                        best = Math.max(best, 90);
                    }
                }
            }
        }
        return best;
    }

    /**
     * Matches the query at the start of any word, so bills finds today s bills at 95. Both inputs
     * are already normalised, which makes a single space the only separator.
     */
    private static boolean anyWordStartsWith(String value, String query) {
        for (String word : value.split(" ")) {
            if (word.startsWith(query)) return true;
        }
        return false;
    }

    private static String normalize(String value) {
        // Null becomes empty. NFD splits an accented letter into its base letter and a combining
        // mark, and removing \p{M} strips the mark, so é becomes e. After lowercasing, each run of
        // other characters, including letters outside a to z, becomes one space: Today's Bills
        // turns into today s bills, and Payments / Collections into payments collections.
        String decomposed = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    // Edit distance counting insertions, deletions, substitutions and adjacent transpositions.
    private static int editDistance(String source, String target) {
        // Optimal string alignment table. Cell [row][column] holds the distance between the first
        // row characters of source and the first column characters of target. The first row and
        // the first column hold the cost of building from, or down to, an empty string. A fresh
        // table is allocated for each word of each item on every search.
        int[][] distance = new int[source.length() + 1][target.length() + 1];
        for (int row = 0; row <= source.length(); row++) distance[row][0] = row;
        for (int column = 0; column <= target.length(); column++) distance[0][column] = column;
        for (int row = 1; row <= source.length(); row++) {
            for (int column = 1; column <= target.length(); column++) {
                int cost = source.charAt(row - 1) == target.charAt(column - 1) ? 0 : 1;
                distance[row][column] = Math.min(Math.min(distance[row - 1][column] + 1,
                                distance[row][column - 1] + 1),
                        distance[row - 1][column - 1] + cost);
                // An adjacent swap counts as one edit rather than two, so ab against ba gives 1
                // instead of 2.
                if (row > 1 && column > 1
                        && source.charAt(row - 1) == target.charAt(column - 2)
                        && source.charAt(row - 2) == target.charAt(column - 1)) {
                    distance[row][column] = Math.min(distance[row][column],
                            distance[row - 2][column - 2] + cost);
                }
            }
        }
        return distance[source.length()][target.length()];
    }

    /**
     * Pairs an item with its score, only for sorting inside search.
     */
    private record ScoredItem(NavigationItem item, int score) {
    }
}
