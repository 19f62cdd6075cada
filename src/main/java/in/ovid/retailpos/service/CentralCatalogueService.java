/*
 * Fetches the shop's applicable Central catalogue (categories, paged product lists and JPEG
 * photos) through CentralClient, and copies chosen products into the local product tables.
 * Category and product reads first pass the PRODUCTS permission and active-business checks, then
 * read the shop's business types and send them as one comma-joined types parameter. An empty type
 * set gives empty results without a request to Central. importProducts does all inserts in one
 * transaction under the inventory write lock, and records each Central id in
 * central_catalogue_import so that repeat imports are skipped. Photos are fetched only after
 * commit, each stored on its own connection, so a photo failure never undoes imported products.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.auth.CentralClient;
import in.ovid.retailpos.database.RetailDatabase;
import lombok.SneakyThrows;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Imports Central categories, products and photos into the local POS catalogue. */
public final class CentralCatalogueService {
    private static final String CATALOGUE_PATH = "/desktop/starter-catalogue";

    /** A selectable Central category and its direct subcategories. */
    public record CategoryGroup(String name, List<String> subcategories) {
        /** @return the category name */
        @Override
        public String toString() { return name; }
    }

    /** A standard item from the Central library. */
    public record CatalogueProduct(UUID id, String name, String unit, String kind, String group,
                                   String subcategory, String description, boolean trackInventory,
                                   UUID photoKey, Set<String> types, List<String> cuisines,
                                   boolean recommended) { }

    /** One bounded category/search page. */
    public record ProductPage(List<CatalogueProduct> items, boolean hasMore) { }

    /** A product selected for import and its checkout price.
     * @param price price per unit for non-stocked finished products; stocked and apparel items may leave this blank */
    public record PricedProduct(CatalogueProduct product, BigDecimal price) { }

    /** A reusable local sales-tax group for imported selling prices. */
    public record TaxGroup(long id, String name) {
        /**
         * The display text is the name alone; the id stays available through id().
         */
        @Override
        public String toString() { return name; }
    }

    /** New imports, the subset ready for billing, skipped selections and photos still missing. */
    public record ImportResult(int added, int sellable, int skipped, int photosMissing) { }

    /** Returns Central categories for the shop's current business types. */
    public List<CategoryGroup> fetchCategories(long shopId, Long actorUserId) {
        // Types arrive sorted by code from readBusinessTypes, so the joined string is stable
        // across calls; a shop with no business types gives an empty string.
        var types = String.join(",", loadBusinessTypes(shopId, actorUserId));
        if (types.isEmpty()) return List.of();
        // URLEncoder turns the commas into %2C, so the whole list travels as a single types value.
        var path = "/desktop/starter-catalogue/groups?types=" + encodeQuery(types);
        var arr = new CentralClient().get(path);
        // A reply that is not a JSON array is rejected rather than read as an empty category list.
        if (!arr.isArray()) throw new IllegalArgumentException("Central returned invalid product categories.");
        var groups = new ArrayList<CategoryGroup>();
        for (var item : arr) {
            var subcategories = new ArrayList<String>();
            // Jackson's path() returns a missing node instead of null, so an item without
            // subcategories gets an empty list and a missing name becomes an empty string.
            item.path("subcategories").forEach(subcategory -> subcategories.add(subcategory.asText()));
            groups.add(new CategoryGroup(item.path("name").asText(), List.copyOf(subcategories)));
        }
        return List.copyOf(groups);
    }

    /** Loads one bounded page of applicable Central products. */
    public ProductPage fetchProductPage(long shopId, Long actorUserId, String group,
                                        String subcategory, String query, int page) {
        // Unlike fetchProducts, this needs no category or search; empty group, subcategory and
        // query are passed on as empty parameters.
        return loadProductPage(new CentralClient(), loadBusinessTypes(shopId, actorUserId), group,
                subcategory, query, page);
    }

    /** Reads the whole applicable Central category library one page at a time. */
    public List<CatalogueProduct> fetchProducts(long shopId, Long actorUserId,
                                                String group, String subcategory, String query) throws InterruptedException {
        // Without a category or search the loop would walk the whole library, so at least one
        // filter is demanded; both strings must be non-null.
        if (group.isBlank() && query.isBlank()) throw new IllegalArgumentException("Choose a category or enter a search first.");
        var types = loadBusinessTypes(shopId, actorUserId);
        var client = new CentralClient();
        // Keyed by Central id in first-seen order, so an item returned on two pages is kept once,
        // in its first position but with its latest fields.
        var products = new LinkedHashMap<UUID, CatalogueProduct>();
        // The 10,000-page cap keeps a server that always reports hasMore from looping forever;
        // reaching it ends in the error below.
        for (var page = 0; page < 10_000; page++) {
            // Checked between requests so an interrupted caller stops before the next page;
            // isInterrupted leaves the flag set.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            var result = loadProductPage(client, types, group, subcategory, query, page);
            result.items().forEach(product -> products.put(product.id(), product));
            // A page with hasMore false ends the walk; for example, pages 0, 1 and 2 with hasMore
            // true, true, false make three requests.
            if (!result.hasMore()) return List.copyOf(products.values());
        }
        throw new IllegalArgumentException("Choose a smaller product subcategory.");
    }

    private ProductPage loadProductPage(CentralClient client, Set<String> types, String group,
                                        String subcategory, String query, int page) {
        // No business types means nothing applies, so a final empty page is returned without a
        // request.
        if (types.isEmpty()) return new ProductPage(List.of(), false);
        // Every filter is sent even when empty, and page goes in unencoded as a plain number;
        // fetchProducts starts at page 0.
        var path = "/desktop/starter-catalogue?types=" + encodeQuery(String.join(",", types))
                + "&group=" + encodeQuery(group) + "&subcategory=" + encodeQuery(subcategory)
                + "&query=" + encodeQuery(query) + "&page=" + page;
        var result = client.get(path);
        // Only the items array is validated; a missing hasMore reads as false, which ends paging.
        if (!result.path("items").isArray()) throw new IllegalArgumentException("Central returned an invalid product list.");
        var products = new ArrayList<CatalogueProduct>();
        for (var item : result.path("items")) {
            var itemTypes = new LinkedHashSet<String>();
            item.path("businessTypes").forEach(type -> itemTypes.add(type.asText()));
            var cuisines = new ArrayList<String>();
            item.path("cuisines").forEach(cuisine -> cuisines.add(cuisine.asText()));
            // A missing photoKey becomes an empty string and then a null key, meaning no photo;
            // any other value must parse as a UUID.
            var key = item.path("photoKey").asText("");
            // The id must be a UUID string; a malformed id or photoKey throws
            // IllegalArgumentException and the whole page is lost.
            products.add(new CatalogueProduct(UUID.fromString(item.path("id").asText()),
                    item.path("name").asText(), item.path("unit").asText(),
                    item.path("kind").asText(), item.path("group").asText(),
                    item.path("subcategory").asText(), item.path("description").asText(),
                    item.path("trackInventory").asBoolean(),
                    key.isEmpty() ? null : UUID.fromString(key),
                    Set.copyOf(itemTypes), List.copyOf(cuisines),
                    item.path("recommended").asBoolean()));
        }
        // hasMore tells fetchProducts whether to request the next page number.
        return new ProductPage(List.copyOf(products), result.path("hasMore").asBoolean());
    }

    /** Downloads one Central JPEG photo by its key. */
    public byte[] fetchPhoto(UUID photoKey) {
        // The photo arrives as base64 text in the jpeg field; a missing field decodes to zero
        // bytes and fails the size check below.
        var encoded = new CentralClient().get("/desktop/starter-catalogue/photos/"+photoKey)
                .path("jpeg").asText();
        var bytes = Base64.getDecoder().decode(encoded);
        // Accepted data is 4 to 600,000 bytes long and starts with the JPEG start-of-image marker
        // FF D8; a 3-byte reply or a PNG is refused.
        if (bytes.length < 4 || bytes.length > 600_000
                || bytes[0] != (byte)0xff || bytes[1] != (byte)0xd8)
            throw new IllegalArgumentException("Central returned an invalid photo.");
        return bytes;
    }

    /** Lists active local selling-tax groups in stable display order. */
    public List<TaxGroup> listTaxGroups(long shopId, Long actorUserId) throws SQLException {
        // requireAccess runs first on this connection, so its checks gate the query.
        try (var connection = RetailDatabase.openConnection()) {
            requireAccess(connection, shopId, actorUserId);
            var groups = new ArrayList<TaxGroup>();
            // Tax groups are not filtered by shop; only the active flag and name ordering apply.
            try (var statement = connection.createStatement();
                 var result = statement.executeQuery(
                         "SELECT tax_group_id,name FROM tax_group WHERE active=1 ORDER BY name")) {
                while (result.next()) groups.add(new TaxGroup(result.getLong(1), result.getString(2)));
            }
            return groups;
        }
    }

    /** Atomically creates local products, then uploads images after persistence commits. */
    public ImportResult importProducts(long shopId, Long actorUserId,
                                       List<PricedProduct> selections,
                                       Long taxGroupId) throws SQLException {
        // An empty selection is refused before any connection is opened.
        if (selections.isEmpty()) throw new IllegalArgumentException("Select at least one product.");
        var added = 0;
        var sellable = 0;
        var skipped = 0;
        // Maps local product id to Central photo key in insertion order, for new products and
        // earlier imports still lacking a photo; it is used only after commit.
        var pendingPhotos = new LinkedHashMap<Long,UUID>();
        try (var connection = RetailDatabase.openConnection()) {
            // Manual commit keeps every product, category, style and import record of this call in
            // one transaction, so any failure below rolls all of them back.
            connection.setAutoCommit(false);
            try {
                // The inventory write lock is acquired first, ahead of the existence reads that
                // the inserts below depend on.
                InventoryService.acquireWriteLock(connection);
                requireAccess(connection, shopId, actorUserId);
                // Read on the transaction's connection, so the business-type checks see the same
                // data as the inserts.
                var businessTypes = readBusinessTypes(connection, shopId);
                // A given tax group id must match exactly one active row; a null id is allowed and
                // leaves priced imports without a tax group.
                if (taxGroupId != null && CatalogService.queryForLong(connection,
                        "SELECT count(*) FROM tax_group WHERE tax_group_id=? AND active=1", taxGroupId) != 1)
                    throw new IllegalArgumentException("Choose an active local tax group.");
                // Keyed by normalized name plus unit code, so " Rice " in "KG" becomes "rice\nkg";
                // putIfAbsent keeps the first product id when several local products share a key.
                var existing = new LinkedHashMap<String,Long>();
                try (var statement = connection.createStatement();
                     var result = statement.executeQuery("SELECT p.product_id,p.name,u.code FROM product p JOIN unit u USING(unit_id)")) {
                    while (result.next()) existing.putIfAbsent(
                            productKey(result.getString(2), result.getString(3)), result.getLong(1));
                }
                // Per-call cache of category ids, so each group or subcategory is looked up or
                // created once per import.
                var categoryIds = new LinkedHashMap<String,Long>();
                for (var selection : selections) {
                    var product = selection.product();
                    // A product must share at least one type with the shop; one mismatch aborts
                    // and rolls back the whole import.
                    if (Collections.disjoint(businessTypes, product.types())) throw new IllegalArgumentException("A selected product is outside the shop’s business types.");
                    // Apparel is judged only on the shop's own types: a product tagged GARMENTS
                    // and GROCERY counts as apparel in a garments-only shop, but not in a shop
                    // that also has GROCERY.
                    var apparel = product.types().stream()
                            .filter(businessTypes::contains).allMatch(CentralCatalogueService::isApparel);
                    var alreadyImported = findImportedProductId(connection, shopId, product.id());
                    // Skipped when this shop already imported the Central id, or when any local
                    // product has the same normalized name and unit.
                    if (alreadyImported != null
                            || existing.containsKey(productKey(product.name(), product.unit()))) {
                        // Only an earlier Central import gets its missing photo queued, not a mere
                        // name match, since uploadPhotos stores photos only for ids in
                        // central_catalogue_import.
                        if (alreadyImported != null && product.photoKey() != null
                                && !hasMenuPhoto(connection, alreadyImported))
                            pendingPhotos.put(alreadyImported, product.photoKey());
                        skipped++;
                        continue;
                    }
                    // Prices sent for apparel are dropped, so apparel imports are stored unpriced
                    // and never count as sellable.
                    var explicitPrice = apparel ? null : selection.price();
                    if (explicitPrice != null) {
                        // A price is valid only for a non-stocked finished product and must be
                        // above zero; a zero price, or any price on a stocked item, rejects the
                        // whole import.
                        if (!isNonStockedFinished(product) || explicitPrice.signum() <= 0)
                            throw new IllegalArgumentException("Enter a positive price for a non-stocked finished product or service.");
                        try {
                            var settings = BillingSettingsService.loadConfiguredSettings(connection);
                            // UNNECESSARY rounding accepts only prices that fit the configured
                            // digits: with 2 digits, 12.5 becomes 12.50, while 12.345 throws and
                            // is reported as a precision error.
                            explicitPrice = explicitPrice.setScale(
                                    settings.fractionDigits(), RoundingMode.UNNECESSARY);
                        } catch (ArithmeticException exception) {
                            throw new IllegalArgumentException(
                                    "Use the configured currency precision for prices.");
                        }
                    }
                    // A subcategory resolves under its group; a blank subcategory files the
                    // product under the group itself.
                    var categoryId = resolveCategory(connection, categoryIds, product.group(), product.subcategory());
                    var productId = insertProduct(connection, product, categoryId, explicitPrice, taxGroupId);
                    // Apparel imports also register a style coded CENTRAL- plus the Central id;
                    // the conflict clause leaves an existing style with that code unchanged.
                    if (apparel)
                        try (var style = connection.prepareStatement("""
                            INSERT INTO product_style(business_id,code,name) VALUES(?,?,?)
                            ON CONFLICT(business_id,code) DO NOTHING
                            """)) {
                            CatalogService.bindParameters(style, shopId, "CENTRAL-"+product.id(), product.name());
                            style.executeUpdate();
                        }
                    // With no column list, the values follow the table's column order (shop id,
                    // Central id text, local product id), which findImportedProductId and
                    // uploadPhotos query by name.
                    try (var record = connection.prepareStatement(
                            "INSERT INTO central_catalogue_import VALUES(?,?,?)")) {
                        record.setLong(1, shopId);
                        record.setString(2, product.id().toString());
                        record.setLong(3, productId);
                        record.executeUpdate();
                    }
                    // Recording the new key means a later selection in this batch with the same
                    // name and unit is skipped, not inserted twice.
                    existing.put(productKey(product.name(), product.unit()), productId);
                    if (product.photoKey() != null) pendingPhotos.put(productId, product.photoKey());
                    added++;
                    // Only priced products count as sellable; insertProduct also stores only those
                    // as active.
                    if (explicitPrice != null) sellable++;
                }
                // Commit comes before any photo download, so slow or failing photo requests never
                // hold the lock or undo products.
                connection.commit();
            } catch (SQLException | RuntimeException exception) {
                // Any SQL or runtime failure rolls back every insert of this call, and the
                // original exception is rethrown.
                connection.rollback();
                throw exception;
            }
        }
        // Photo uploads run outside the transaction; their count of photos still missing becomes
        // photosMissing.
        return new ImportResult(added, sellable, skipped, uploadPhotos(shopId, actorUserId, pendingPhotos));
    }

    /**
     * Every pending photo starts as missing and is decremented per stored photo. An interrupt or
     * two failures in a row stop the loop: with five photos where the second and third fail, the
     * loop stops before the fourth and returns 4.
     */
    private int uploadPhotos(long shopId, Long actorUserId, Map<Long,UUID> pendingPhotos) {
        var missing = pendingPhotos.size();
        var failures = 0;
        for (var entry : pendingPhotos.entrySet()) {
            if (Thread.currentThread().isInterrupted() || failures >= 2) break;
            // Any exception, from the request, decoding, validation or SQL, counts as a failure
            // and the loop moves to the next photo.
            try {
                var jpeg = fetchPhoto(entry.getValue());
                // Each photo uses its own short connection with access rechecked. The SELECT from
                // central_catalogue_import writes only for products this shop imported; when no
                // row matches, nothing is inserted yet the photo still counts as stored.
                try (var connection = RetailDatabase.openConnection();
                     var statement = connection.prepareStatement("""
                        INSERT OR IGNORE INTO product_menu_photo(product_id,jpeg)
                        SELECT product_id,? FROM central_catalogue_import
                        WHERE business_id=? AND product_id=?
                        """)) {
                    requireAccess(connection, shopId, actorUserId);
                    statement.setBytes(1, jpeg);
                    statement.setLong(2, shopId);
                    statement.setLong(3, entry.getKey());
                    statement.executeUpdate();
                }
                missing--;
                // A success resets the failure streak, so only consecutive failures end the loop.
                failures = 0;
            } catch (Exception ignored) { failures++; }
        }
        return missing;
    }

    /** Lists local apparel styles that came from Central imports. */
    public Map<String, String> listImportedStyles(long shopId,
                                                  Long actorUserId) throws SQLException {
        // Only styles whose code starts with CENTRAL-, as created by importProducts, are listed,
        // ordered by name.
        try (var connection = RetailDatabase.openConnection();
             var statement = connection.prepareStatement("""
                SELECT name,code FROM product_style
                WHERE business_id=? AND code LIKE 'CENTRAL-%'
                ORDER BY name
                """)) {
            requireAccess(connection, shopId, actorUserId);
            statement.setLong(1, shopId);
            // Keyed by style name; when two styles share a name, putIfAbsent keeps the first code
            // in name order.
            var styles = new LinkedHashMap<String, String>();
            try (var result = statement.executeQuery()) {
                while (result.next()) styles.putIfAbsent(result.getString(1), result.getString(2));
            }
            return styles;
        }
    }

    /** True for non-stocked goods or services that are not only garment or footwear items. */
    public static boolean isNonStockedFinished(CatalogueProduct product) {
        // A product whose types are all apparel, or which tracks inventory, never takes an
        // explicit price; an empty types set also counts as all apparel, since allMatch on no
        // elements is true.
        if (product.types().stream().allMatch(CentralCatalogueService::isApparel)
                || product.trackInventory()) return false;
        // Otherwise only the kinds GOODS and SERVICE qualify, so a RAW product returns false.
        return "GOODS".equals(product.kind()) || "SERVICE".equals(product.kind());
    }

    @SneakyThrows
    private static Set<String> loadBusinessTypes(long shopId, Long actorUserId) {
        try (var connection = RetailDatabase.openConnection()) {
            requireAccess(connection, shopId, actorUserId);
            return readBusinessTypes(connection, shopId);
        }
    }

    /**
     * Codes come back in ascending order, each once, because the ordered set keeps query order.
     */
    private static Set<String> readBusinessTypes(Connection connection,
                                                 long shopId) throws SQLException {
        var types = new LinkedHashSet<String>();
        try (var statement = connection.prepareStatement("""
                SELECT business_type_code FROM business_subcategory
                WHERE business_id=? ORDER BY business_type_code
                """)) {
            statement.setLong(1, shopId);
            try (var result = statement.executeQuery()) {
                while (result.next()) types.add(result.getString(1));
            }
        }
        return types;
    }

    private static void requireAccess(Connection connection, long shopId,
                                      Long actorUserId) throws SQLException {
        CatalogService.requirePermission(connection, actorUserId, "PRODUCTS");
        CatalogService.requireActiveBusiness(connection, shopId, false);
    }

    /**
     * Returns the local id mapped to a Central id for this shop, or null if the product was never
     * imported; only the first row is read.
     */
    private static Long findImportedProductId(Connection connection, long shopId,
                                              UUID productId) throws SQLException {
        try (var statement = connection.prepareStatement("""
                SELECT product_id FROM central_catalogue_import
                WHERE business_id=? AND central_product_id=?
                """)) {
            statement.setLong(1, shopId);
            statement.setString(2, productId.toString());
            try (var result = statement.executeQuery()) {
                return result.next() ? result.getLong(1) : null;
            }
        }
    }

    private static boolean hasMenuPhoto(Connection connection,
                                        long productId) throws SQLException {
        try (var statement = connection.prepareStatement(
                "SELECT 1 FROM product_menu_photo WHERE product_id=?")) {
            statement.setLong(1, productId);
            try (var result = statement.executeQuery()) { return result.next(); }
        }
    }

    /**
     * Keys are normalized so " Fruits" and "fruits" share one cache entry; a subcategory key joins
     * group and subcategory with a newline, so equal subcategory names under different groups stay
     * apart.
     */
    private static Long resolveCategory(Connection connection, Map<String,Long> cache,
                                        String group, String subcategory) throws SQLException {
        var groupKey = normalize(group);
        var parentId = cache.get(groupKey);
        if (parentId == null) {
            parentId = findOrCreateCategory(connection, null, group);
            cache.put(groupKey, parentId);
        }
        if (subcategory.isBlank()) return parentId;
        var key = groupKey + "\n" + normalize(subcategory);
        var childId = cache.get(key);
        if (childId == null) {
            childId = findOrCreateCategory(connection, parentId, subcategory);
            cache.put(key, childId);
        }
        return childId;
    }

    private static long findOrCreateCategory(Connection connection, Long parentId,
                                             String name) throws SQLException {
        // Names are matched trimmed and case-insensitively under the same parent; the IS operator
        // also matches NULL, so a null parentId finds top-level categories.
        try (var statement = connection.prepareStatement("""
                SELECT category_id,active FROM category
                WHERE parent_category_id IS ? AND trim(name)=trim(?) COLLATE NOCASE
                """)) {
            statement.setObject(1, parentId);
            statement.setString(2, name);
            try (var result = statement.executeQuery()) {
                if (result.next()) {
                    // An existing but inactive category aborts the import instead of being reused
                    // or duplicated.
                    if (!result.getBoolean(2)) throw new IllegalArgumentException(
                            "Activate the local category " + name + " before importing.");
                    return result.getLong(1);
                }
            }
        }
        // When nothing matches, a category is inserted with the name exactly as given, and the
        // value returned by executeUpdate is used as its id.
        return CatalogService.executeUpdate(connection,
                "INSERT INTO category(parent_category_id,name) VALUES(?,?)", parentId, name);
    }

    private static long insertProduct(Connection connection, CatalogueProduct product,
                                      Long categoryId, BigDecimal price,
                                      Long taxGroupId) throws SQLException {
        // Kind drives the flags: SERVICE is not purchasable and never tracks stock; RAW is not
        // sellable but is raw material and consumable; stock is tracked for RAW or when
        // trackInventory is set.
        var service = "SERVICE".equals(product.kind());
        var rawMaterial = "RAW".equals(product.kind());
        // A fresh SKU and barcode are allocated on this connection for each inserted product,
        // dated today.
        var sku = new DocumentNumberService().allocateNumber(connection, "SKU", LocalDate.now());
        var barcode = new DocumentNumberService().allocateNumber(connection, "BARCODE", LocalDate.now());
        // The INSERT ... SELECT writes a row only when both the product type and the unit exist
        // and are active; otherwise nothing is returned and the error below names the unit.
        try (var statement = connection.prepareStatement("""
                INSERT INTO product(sku,barcode,name,description,product_type_id,unit_id,category_id,
                    is_purchasable,is_sellable,is_raw_material,is_consumable,track_inventory,selling_price,tax_group_id,active)
                SELECT ?,?,?,?,pt.product_type_id,u.unit_id,?,?,?,?,?,?,?,?,?
                FROM product_type pt,unit u WHERE pt.code=? AND pt.active=1 AND u.code=? AND u.active=1
                RETURNING product_id
                """)) {
            // An unpriced product is stored with price zero, no tax group and active false; a
            // priced one gets the chosen tax group and is active.
            CatalogService.bindParameters(statement, sku, barcode, product.name(),
                    product.description(), categoryId, !service, !rawMaterial, rawMaterial, rawMaterial,
                    !service && (rawMaterial || product.trackInventory()),
                    price == null ? BigDecimal.ZERO : price, price == null ? null : taxGroupId, price != null,
                    service ? "SERVICE" : "GOODS", product.unit());
            try (var result = statement.executeQuery()) {
                if (!result.next()) throw new IllegalArgumentException(
                        "The POS unit is unavailable for " + product.name() + ": " + product.unit());
                return result.getLong(1);
            }
        }
    }

    /**
     * The newline separator keeps "ab" with "c" and "a" with "bc" from producing the same key.
     */
    private static String productKey(String name, String unit) {
        return normalize(name) + "\n" + normalize(unit);
    }

    /**
     * Only GARMENTS and FOOTWEAR count, compared exactly and case-sensitively.
     */
    private static boolean isApparel(String type) {
        return Set.of("GARMENTS", "FOOTWEAR").contains(type);
    }

    /**
     * Locale.ROOT makes lower-casing independent of the machine locale, so "I" always becomes "i".
     */
    private static String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Form encoding turns spaces into "+" and percent-encodes "&" and "=", so a search text cannot
     * break the parameter list.
     */
    private static String encodeQuery(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
