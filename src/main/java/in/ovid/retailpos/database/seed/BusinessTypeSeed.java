/*
 * Seeds the business-type catalogue and, from the same list of records, each type's module profile
 * and screen entries through BusinessProfileSeed. Each record carries a category, a code, a
 * display name and two comma-separated module lists. seedBusinessTypes writes the codes,
 * seedFeatureBindings builds a profile per type with its enabled and disabled modules, and
 * seedScreenVisibility adds a products-screen entry flagged false for types carrying the FASHION
 * module. The BEAUTY_WELLNESS and WHOLESALE categories also get category-level profiles and screen
 * sets here, and every write goes through the caller's connection.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Seeds the category-aware business-type catalogue and each sub-type's data
 * profile: fixed functional features plus enabled/disabled capability modules.
 */
public final class BusinessTypeSeed {
    /**
     * No instances are made; the class holds only static seed data and static methods.
     */
    private BusinessTypeSeed() {
    }

    /**
     * enabled and disabled are comma-separated module codes, with an empty string meaning none.
     * category must be a key of categoryLabels, because seedFeatureBindings builds the profile
     * label from it; for example CANTEEN enables FOOD_TABLES and disables FOOD_WAITERS.
     */
    public record BusinessType(String category, String code, String name, String enabled, String disabled) {}

    /**
     * Immutable and grouped by category, and each code appears once; all three methods walk it in
     * this order. List.of rejects null elements, and the module lists must be "" rather than null
     * for no modules, since the methods call isEmpty and split on them.
     */
    public static final List<BusinessType> businessTypes = List.of(
        new BusinessType("RETAIL", "FASHION_BOUTIQUE", "Fashion Boutique", "FASHION,VARIANTS",""),
        new BusinessType("RETAIL", "WOMENSWEAR", "Womenswear", "FASHION,VARIANTS",""),
        new BusinessType("RETAIL", "MENSWEAR", "Menswear", "FASHION,VARIANTS", ""),
        new BusinessType("RETAIL", "KIDSWEAR", "Kidswear", "FASHION,VARIANTS", ""),
        new BusinessType("RETAIL", "BRIDAL_OCCASIONWEAR", "Bridal and Occasionwear", "FASHION,VARIANTS", ""),
        new BusinessType("RETAIL", "FASHION_ACCESSORIES", "Fashion Accessories", "FASHION,VARIANTS", ""),
        new BusinessType("RETAIL", "FANCY", "Fancy / gifts / accessories", "", ""),
        new BusinessType("RETAIL", "COSMETICS", "Beauty and cosmetics shop", "EXPIRY,BATCH", ""),
        new BusinessType("RETAIL", "PAINTS", "Paints and coatings shop", "VARIANTS", ""),
        new BusinessType("RETAIL", "FURNITURE", "Furniture and home decor shop", "VARIANTS", ""),
        new BusinessType("RETAIL", "RICE", "Rice and grains shop", "EXPIRY,BATCH", ""),
        new BusinessType("RETAIL", "DAIRY", "Milk / dairy parlour", "EXPIRY,BATCH", ""),
        new BusinessType("RETAIL", "BOOKS", "Books and newsagents", "", ""),
        new BusinessType("RETAIL", "TOYS", "Toys and games shop", "", ""),
        new BusinessType("RETAIL", "SPORTS", "Sports goods shop", "VARIANTS", ""),
        new BusinessType("RETAIL", "ELECTRONICS", "Electronics / home appliances", "SERIAL,WARRANTY", ""),
        new BusinessType("RETAIL", "COMPUTER", "Computers and accessories", "SERIAL,WARRANTY", ""),
        new BusinessType("RETAIL", "KITCHENWARE", "Kitchenware / household goods", "", ""),
        new BusinessType("RETAIL", "PLUMBING", "Plumbing and sanitaryware", "VARIANTS", ""),
        new BusinessType("RETAIL", "BUILDING_MATERIAL", "Building materials / cement", "", ""),
        new BusinessType("RETAIL", "GARDEN", "Garden / plant nursery", "", ""),
        new BusinessType("RETAIL", "AGRI_SUPPLIES", "Agricultural supplies / seeds", "EXPIRY,BATCH", ""),
        new BusinessType("RETAIL", "PET_SUPPLIES", "Pet supplies / animal feed", "EXPIRY", ""),
        new BusinessType("RETAIL", "FLOWERS", "Florist / flower shop", "EXPIRY", ""),
        new BusinessType("RETAIL", "JEWELLERY", "Jewellery shop", "VARIANTS", ""),
        new BusinessType("RETAIL", "OPTICAL", "Optical / spectacles shop", "VARIANTS", ""),

        new BusinessType("FOOD_SERVICE", "JUICE", "Juice / beverage counter", "", "FOOD_TABLES,FOOD_WAITERS"),
        new BusinessType("FOOD_SERVICE", "ICE_CREAM", "Ice cream parlour", "", "FOOD_TABLES,FOOD_WAITERS"),
        new BusinessType("FOOD_SERVICE", "SWEETS", "Sweets / confectionery shop", "", "FOOD_TABLES,FOOD_WAITERS"),
        new BusinessType("FOOD_SERVICE", "BIRYANI_POINT", "Biryani point", "", "FOOD_TABLES,FOOD_WAITERS"),
        new BusinessType("FOOD_SERVICE", "CLOUD_KITCHEN", "Cloud kitchen", "", "FOOD_TABLES,FOOD_WAITERS"),
        new BusinessType("FOOD_SERVICE", "HOME_FOODS", "Home foods", "", "FOOD_TABLES,FOOD_WAITERS"),
        new BusinessType("FOOD_SERVICE", "PIZZA", "Pizza store", "", "FOOD_TABLES,FOOD_WAITERS"),
        new BusinessType("FOOD_SERVICE", "SNACKS", "Snacks / fast-food counter", "", "FOOD_TABLES,FOOD_WAITERS"),
        new BusinessType("FOOD_SERVICE", "CANTEEN", "Canteen / food court", "FOOD_TABLES", "FOOD_WAITERS"),
        new BusinessType("FOOD_SERVICE", "MESS", "Mess / meal service", "FOOD_TABLES", "FOOD_WAITERS"),
        new BusinessType("FOOD_SERVICE", "CAFETERIA", "Cafeteria", "FOOD_TABLES", "FOOD_WAITERS"),
        new BusinessType("FOOD_SERVICE", "TIFFIN", "Tiffin centre / breakfast counter", "", "FOOD_TABLES,FOOD_WAITERS"),
        new BusinessType("FOOD_SERVICE", "CURRY_POINT", "Curry point / takeaway curries", "", "FOOD_TABLES,FOOD_WAITERS"),
        new BusinessType("FOOD_SERVICE", "TEA", "Tea / coffee stall", "", "FOOD_TABLES,FOOD_WAITERS"),

        new BusinessType("SERVICES", "LAUNDRY", "Laundry / dry cleaning", "CONSUMPTION,INVENTORY,PURCHASE,SUPPLIER", ""),
        new BusinessType("SERVICES", "TAILOR", "Tailoring / alterations", "CONSUMPTION,INVENTORY,PURCHASE,SUPPLIER", ""),
        new BusinessType("SERVICES", "PRINT_COPY", "Printing / photocopy shop", "CONSUMPTION,INVENTORY,PURCHASE,SUPPLIER", ""),
        new BusinessType("SERVICES", "CAR_WASH", "Car wash / vehicle detailing", "CONSUMPTION,INVENTORY,PURCHASE,SUPPLIER", ""),

        new BusinessType("BEAUTY_WELLNESS", "BEAUTY_PARLOUR", "Beauty parlour / salon", "", ""),
        new BusinessType("BEAUTY_WELLNESS", "BARBER", "Barber shop", "", ""),
        new BusinessType("BEAUTY_WELLNESS", "NAIL_STUDIO", "Nail studio", "", ""),
        new BusinessType("BEAUTY_WELLNESS", "SPA", "Spa / wellness centre", "", ""),
        new BusinessType("BEAUTY_WELLNESS", "BEAUTY_PRODUCTS", "Beauty products retail", "EXPIRY,BATCH", "SERVICE,CONSUMPTION"),

        new BusinessType("WHOLESALE", "WHOLESALE_GENERAL", "General wholesale", "", ""),
        new BusinessType("WHOLESALE", "WHOLESALE_GROCERY", "Grocery / food distribution", "EXPIRY,BATCH", ""),
        new BusinessType("WHOLESALE", "WHOLESALE_BUILDING", "Building materials wholesale", "", ""),
        new BusinessType("WHOLESALE", "WHOLESALE_COSMETICS", "Cosmetics wholesale", "EXPIRY,BATCH", ""),
        new BusinessType("WHOLESALE", "WHOLESALE_STATIONERY", "Stationery / office supplies wholesale", "", "")
    );

    /**
     * Five entries, one per category used in businessTypes. Map.of is immutable and throws at
     * class load on a duplicate key; get on an unlisted category returns null, which would give a
     * profile label starting with "null / ".
     */
    private static final Map<String,String> categoryLabels = Map.of(
        "RETAIL","Retail shop", "FOOD_SERVICE","Food and beverage",
        "SERVICES","Services", "BEAUTY_WELLNESS","Beauty and wellness",
        "WHOLESALE","Wholesale and distribution");

    /**
     * Writes one business_type row per record, with the display name used as both name and
     * description. INSERT OR IGNORE skips a row that clashes with a stored one on a constraint, so
     * a rerun adds only new codes and never refreshes changed names.
     */
    public static void seedBusinessTypes(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "INSERT OR IGNORE INTO business_type(code,name,description) VALUES(?,?,?)")) {
            // One statement is reused: its parameters are rebound and executed at once for each
            // record, not batched.
            for (BusinessType businessType: businessTypes) {
                statement.setString(1,businessType.code()); statement.setString(2,businessType.name());
                statement.setString(3,businessType.name()); statement.executeUpdate();
            }
            // Four more codes outside businessTypes go through the same statement; they get a
            // business_type row only, because the other two methods walk businessTypes alone.
            for (String[] legacyType: new String[][]{{"CAFE","Cafe"},{"TAKEAWAY","Takeaway"},{"REPAIR","Repair / service centre"},{"SALON","Salon / beauty"}}) {
                statement.setString(1,legacyType[0]); statement.setString(2,legacyType[1]); statement.setString(3,legacyType[1]); statement.executeUpdate();
            }
        }
    }

    /**
     * The same 18-code feature set is passed for both category profiles, each alongside its own
     * narrower set; only BEAUTY_WELLNESS and WHOLESALE get a category profile here.
     */
    public static void seedFeatureBindings(Connection connection) throws SQLException {
        Set<String> features = Set.of("PRODUCT","SALES","PAYMENT","PURCHASE","INVENTORY","STOCK_EXCEPTIONS","SALES_CHANNELS","EXPIRY","CONSUMPTION","CUSTOMER","SUPPLIER","EXPENSE","VARIANTS","BATCH","SERIAL","SERVICE","LOYALTY","WARRANTY");
        BusinessProfileSeed.seedCategoryProfile(connection,"BEAUTY_WELLNESS","Beauty and wellness",features,Set.of("PRODUCT","SALES","PAYMENT","PURCHASE","INVENTORY","CONSUMPTION","CUSTOMER","SUPPLIER","EXPENSE","SERVICE"));
        BusinessProfileSeed.seedCategoryProfile(connection,"WHOLESALE","Wholesale and distribution",features,Set.of("PRODUCT","SALES","PAYMENT","PURCHASE","INVENTORY","CUSTOMER","SUPPLIER","EXPENSE"));
        // Each type's profile label is its category label, a slash and its name, so MENSWEAR
        // becomes "Retail shop / Menswear".
        for (BusinessType businessType: businessTypes) {
            BusinessProfileSeed.insertBusinessProfile(connection,businessType.category(),businessType.code(),
                categoryLabels.get(businessType.category()) + " / " + businessType.name());
            // The isEmpty guard matters because "".split(",") returns one empty string, which
            // would otherwise insert a module with an empty code. Enabled modules pass 1 then 1,
            // except FOOD_TABLES, which passes 1 then 0; CANTEEN thus writes FOOD_TABLES as (1,0).
            if (!businessType.enabled().isEmpty()) for (String module: businessType.enabled().split(","))
                BusinessProfileSeed.insertProfileModule(connection,businessType.category(),businessType.code(),module,1,module.equals("FOOD_TABLES")?0:1);
            // Disabled modules pass 0 for both values, so CANTEEN's FOOD_WAITERS is written as
            // (0,0), and JUICE writes both FOOD_TABLES and FOOD_WAITERS as (0,0).
            if (!businessType.disabled().isEmpty()) for (String module: businessType.disabled().split(","))
                BusinessProfileSeed.insertProfileModule(connection,businessType.category(),businessType.code(),module,0,0);
        }
    }

    /**
     * The same screen-ID set goes to both category profiles before the per-type pass.
     */
    public static void seedScreenVisibility(Connection connection) throws SQLException {
        Set<String> screens = Set.of("billing","brands","categories","channel-earnings","consumption","consumption-history","customers","daily-closing-report","day-closing","delivery-methods","expiry","held-bills","inventory-stock","loyalty-rules","new-purchase","operation-reasons","payment-methods","product-prices","service-prices","products","purchase-summary","return-reasons","sales-channels","sales-return","sales-summary","sales-return-report","stock-exceptions","stock-valuation","suppliers","tax","todays-bills","units","variant-attributes");
        BusinessProfileSeed.seedProfileScreens(connection,"BEAUTY_WELLNESS",screens);
        BusinessProfileSeed.seedProfileScreens(connection,"WHOLESALE",screens);
        // No isEmpty guard is needed here: an empty enabled list splits into one empty string,
        // which never equals FASHION. Only the six records from FASHION_BOUTIQUE to
        // FASHION_ACCESSORIES carry FASHION, so only they get the products entry with false.
        for (BusinessType businessType: businessTypes)
            if (Arrays.asList(businessType.enabled().split(",")).contains("FASHION"))
                BusinessProfileSeed.insertProfileScreen(connection,businessType.category(),businessType.code(),"products",false);
    }
}
