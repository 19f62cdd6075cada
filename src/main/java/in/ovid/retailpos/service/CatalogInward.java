/*
 * Posts a bulk receipt of catalog items as one purchase, and lists active products for selection.
 * postCatalogInward checks every row and resolves it to a product through findOrCreateProduct and
 * loadProduct. findOrCreateProduct may create style, product and product_detail rows. The finished
 * lines go to PurchaseService inside the same transaction. A SHA-256 fingerprint of all inputs is
 * stored against the caller's request key, so a repeated call with the same key and details
 * returns the earlier purchase number instead of posting again, while the same key with different
 * details is refused. Any failure rolls the whole transaction back.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;

public final class CatalogInward {

    /**
     * One receipt row. When existingProduct is set, stock is received into that product; otherwise
     * the descriptive fields are used to find or create one. Every field takes part in the
     * fingerprint.
     */
    public record InwardRow(Long existingProduct, String name, String styleCode, String colour, String size,
    boolean individuallyTagged, long typeId, long unitId, Long categoryId, Long taxGroupId,
    BigDecimal quantity, BigDecimal cost, BigDecimal price, String gtin, String season,
    String collection, String image, String attributes) {

    }

    public String postCatalogInward(long businessId, long supplierId, long locationId,
      LocalDate date, String reference, List<InwardRow> rows, Long userId, String requestKey)
      throws SQLException {
  if (requestKey == null || requestKey.isBlank() || rows == null || rows.isEmpty()
      || date == null) {
    throw new IllegalArgumentException("A receipt date, rows and save reference are required.");
  }
  // Copied once so the fingerprint and the loop below see the same rows even if the caller's list
  // changes afterwards.
  var stableRows = List.copyOf(rows);
  // Computed before the connection opens. userId is one of the parts, so a replay by a different
  // user counts as different details.
  var fingerprint = fingerprint(businessId, supplierId, locationId, date, reference, stableRows,
      userId);
  try (Connection c = RetailDatabase.openConnection()) {
    // Manual commit keeps product creation, the purchase and the request record together: all of
    // them commit or none do.
    c.setAutoCommit(false);
    try {
      // Taken first, so the request-key lookup below and the final insert of the request record
      // both happen after it, in the same transaction.
      InventoryService.acquireWriteLock(c);
      Jdbc.requireActiveBusiness(c, businessId, true);
      Jdbc.requirePermission(c, userId, "PRODUCTS");
      Jdbc.requirePermission(c, userId, "PURCHASE");
      // Replay check: a stored request with a matching fingerprint commits the otherwise empty
      // transaction and returns its purchase number. A mismatch is rejected before anything is
      // written.
      try (var existing = c.prepareStatement(
          "SELECT * FROM catalog_inward_request WHERE business_id=? AND request_key=?")) {
        Jdbc.bindParameters(existing, businessId, requestKey);
        try (var record = existing.executeQuery()) {
          if (record.next()) {
            if (!fingerprint.equals(record.getString("fingerprint"))) {
              throw new IllegalArgumentException(
                  "This inward reference was already posted with different details.");
            }
            var previous = record.getString("purchase_number");
            c.commit();
            return previous;
          }
        }
      }
      if (Jdbc.queryForLong(c, "SELECT COUNT(*) FROM supplier WHERE supplier_id=? AND active=1",
          supplierId) != 1) {
        throw new IllegalArgumentException("Select an active supplier.");
      }
      InventoryService.requireActiveLocation(c, locationId);

      var lines = new ArrayList<PurchaseService.PurchaseLine>();
      for (var row : stableRows) {
        InventoryService.validateQuantity(row.quantity());
        // Quantities must be whole and at most 10,000. For example, 12.00 strips to 12 with scale
        // 0 and passes, while 12.5 has scale 1 and 10001 exceeds the cap, so both are rejected.
        if (row.quantity().stripTrailingZeros().scale() > 0
            || row.quantity().compareTo(new BigDecimal("10000")) > 0) {
          throw new IllegalArgumentException(
              "Garments require whole quantities up to 10,000 per row.");
        }
        if (row.cost() == null || row.price() == null || row.cost().signum() < 0
            || row.price().signum() < 0) {
          throw new IllegalArgumentException("Enter nonnegative cost and selling price.");
        }
        Jdbc.validateGtin(row.gtin());
        // Rows that name an existing product skip creation. Either way the id is then checked
        // against product_detail, so a product of another business, or one with no detail row, is
        // refused.
        long productId = row.existingProduct() == null
            ? findOrCreateProduct(c, businessId, row) : row.existingProduct();
        if (Jdbc.queryForLong(c,
            "SELECT COUNT(*) FROM product_detail WHERE product_id=? AND business_id=?", productId,
            businessId) != 1) {
          throw new IllegalArgumentException("Select a catalog SKU belonging to this business.");
        }
        var product = loadProduct(c, productId);
        // The line carries the row's cost rather than the product's stored purchase price, with a
        // zero discount.
        lines.add(new PurchaseService.PurchaseLine(product, row.quantity(), row.cost(),
            BigDecimal.ZERO));
      }

      // The purchase is saved on this connection without committing. It is tagged with a key built
      // from the business and the request key, e.g. business 7 and key "abc" give "CATALOG:7:abc".
      var purchaseNumber = new PurchaseService().savePurchaseInTransaction(c, supplierId, date,
          reference, null, locationId, BigDecimal.ZERO, "Bulk catalog inward", lines, userId,
          "CATALOG:" + businessId + ":" + requestKey);
      // Recorded only after the purchase succeeds, so a later call with the same key finds this
      // row and replays.
      Jdbc.executeUpdate(c,
          "INSERT INTO catalog_inward_request(business_id,request_key,fingerprint,purchase_number) VALUES(?,?,?,?)",
          businessId, requestKey, fingerprint, purchaseNumber);
      c.commit();
      return purchaseNumber;
    } catch (SQLException | RuntimeException e) {
      c.rollback();
      throw e;
    }
  }
    }

    /**
     * Returns PurchaseService's product list reduced to products whose product_detail lifecycle is
     * ACTIVE, so products with no detail row are dropped.
     */
    public List<PurchaseService.ProductSummary> activeProducts() throws SQLException {
  var activeProhibitedIds = new HashSet<Long>();
  try (Connection c = RetailDatabase.openConnection();
      var st = c.createStatement();
      var r = st.executeQuery(
      "SELECT product_id FROM product_detail WHERE lifecycle='ACTIVE'")) {
    while (r.next()) {
      activeProhibitedIds.add(r.getLong(1));
    }
  }
  return new PurchaseService().listProducts().stream().filter(product -> activeProhibitedIds.contains(product.productId())).toList();
    }

    /**
     * Without a style code a new product is always created. With one, the style is looked up by
     * business and trimmed code, or created from the row's name, season, collection, image and
     * attributes. An existing variant of that style with the same colour and size is then reused,
     * but only if its tagging method matches the row.
     */
    private long findOrCreateProduct(Connection c, long businessId, InwardRow row)
      throws SQLException {
  if (row.name() == null || row.name().isBlank()) {
    throw new IllegalArgumentException("Enter a category or short product name.");
  }
  if (Jdbc.queryForLong(c,
      "SELECT COUNT(*) FROM unit WHERE unit_id=? AND active=1 AND decimal_allowed=0",
      row.unitId()) != 1
      || Jdbc.queryForLong(c,
      "SELECT COUNT(*) FROM product_type WHERE product_type_id=? AND active=1",
      row.typeId()) != 1) {
    throw new IllegalArgumentException("Select an active whole-piece unit and product type.");
  }
  Long styleId = null;
  // Missing colour and size become empty strings, so they bind as "" in the variant lookup and are
  // stored as "" rather than null.
  var colour = trimmed(row.colour());
  var size = trimmed(row.size());

  if (row.styleCode() != null && !row.styleCode().isBlank()) {
    try (var st = c.prepareStatement(
        "SELECT style_id FROM product_style WHERE business_id=? AND code=?")) {
      Jdbc.bindParameters(st, businessId, row.styleCode().trim());
      try (var r = st.executeQuery()) {
        if (r.next())
          styleId = r.getLong(1);
      }
    }
    if (styleId == null) {
      // The value returned by executeUpdate is used as the new style's id.
      styleId = Jdbc.executeUpdate(c,
          """
          INSERT INTO product_style(business_id,code,name,season,collection,image_uri,attributes) VALUES(?,?,?,?,?,?,?)
          """,
          businessId, row.styleCode().trim(), row.name().trim(), row.season(),
          row.collection(), row.image(), row.attributes());
    }
    try (var st = c.prepareStatement(
        "SELECT product_id,individually_tagged FROM product_detail WHERE style_id=? AND colour=? AND size=?")) {
      Jdbc.bindParameters(st, styleId, colour, size);
      try (var r = st.executeQuery()) {
        if (r.next()) {
          if (r.getBoolean(2) != row.individuallyTagged()) {
            throw new IllegalArgumentException(
                "This variant uses a different tagging method. Select its existing SKU.");
          }
          return r.getLong(1);
        }
      }
    }
  }

  // Both the SKU and the barcode are drawn from Jdbc.nextSku for this business, with prefixes "S"
  // and "P".
  String sku = Jdbc.nextSku(c, businessId, "S");
  String barcode = Jdbc.nextSku(c, businessId, "P");
  // The name gets colour and size appended when present, e.g. "Shirt" with "Blue" and "M" becomes
  // "Shirt · Blue · M". The product always tracks inventory and is non-perishable.
  long productId = Jdbc.executeUpdate(c, """
      INSERT INTO product(sku,barcode,name,product_type_id,unit_id,category_id,tax_group_id,
                          purchase_price,selling_price,track_inventory,perishability_mode)
      VALUES(?,?,?,?,?,?,?,?,?,1,'NON_PERISHABLE')
      """,
      sku, barcode, row.name().trim() + (colour.isEmpty() ? "" : " · " + colour) + (

      size.isEmpty() ? "" : " · " + size), row.typeId(), row.unitId(),
      row.categoryId(), row.taxGroupId(), row.cost(), row.price());
  // Blank GTIN, season and collection are stored as null here, while image and attributes are
  // stored exactly as given.
  Jdbc.executeUpdate(c,
      "INSERT INTO product_detail(product_id,business_id,style_id,colour,size,individually_tagged,\n    manufacturer_gtin,image_uri,attributes,season,collection) VALUES(?,?,?,?,?,?,?,?,?,?,?)\n",
      productId, businessId, styleId, colour, size, row.individuallyTagged(),
      blankToNull(row.gtin()), row.image(), row.attributes(), blankToNull(row.season()), blankToNull(
      row.collection()));
  return productId;
    }

    private PurchaseService.ProductSummary loadProduct(Connection c, long productId)
      throws SQLException {
  // Reads the product with its unit code, the lowest tax id in its tax group and a summed rate.
  // For each active tax in the group, the rate is the newest active one valid today; the total is
  // 0 when none applies.
  try (var st = c.prepareStatement("""
      SELECT p.*,u.code unit_code,
        (SELECT MIN(tax_id) FROM tax_group_component WHERE tax_group_id=p.tax_group_id) tax_id,
        COALESCE((SELECT SUM((SELECT r.rate FROM tax_rate r WHERE r.tax_id=t.tax_id AND r.active=1
          AND r.valid_from<=date('now') AND (r.valid_to IS NULL OR r.valid_to>=date('now'))
          ORDER BY r.valid_from DESC,r.tax_rate_id DESC LIMIT 1))
          FROM tax_group_component g JOIN tax t USING(tax_id) WHERE g.tax_group_id=p.tax_group_id AND t.active=1),0) rate
      FROM product p JOIN unit u USING(unit_id) WHERE product_id=?
      """)) {
    st.setLong(1, productId);
    try (var r = st.executeQuery()) {
      if (!r.next())
        throw new IllegalArgumentException("Product unavailable.");
      // getLong returns 0 for SQL NULL, so wasNull is what separates "no tax component" from a tax
      // id of 0.
      long taxId = r.getLong("tax_id");
      Long tax = r.wasNull() ? null : taxId;
      return new PurchaseService.ProductSummary(productId, r.getString("name"),
          r.getString("sku"), r.getLong("unit_id"), r.getString("unit_code"),
          tax, r.getBigDecimal("rate"),
          r.getBigDecimal("purchase_price"), true);
    }
  }
    }

    private static String trimmed(String value) {
  return value == null ? "" : value.trim();
    }

    private static String blankToNull(String value) {
  return value == null || value.isBlank() ? null : value;
    }

    /**
     * Encodes each part in order and returns the SHA-256 digest of that text as lowercase hex.
     * SHA-256 is required on every Java platform, so the catch is not expected to run.
     */
    private static String fingerprint(Object... parts) {
  var material = new StringBuilder();
  for (var part : parts)
    appendFingerprintPart(material, part);
  try {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
        .digest(material.toString().getBytes(StandardCharsets.UTF_8)));
  } catch (NoSuchAlgorithmException e) {
    throw new IllegalStateException(e);
  }
    }

    // Length-prefixed encoding, so adjacent values cannot run together.
    private static void appendFingerprintPart(StringBuilder material, Object part) {
  // Lists are wrapped as "[size:" … "]", so a list of two rows can never encode the same as a list
  // of three.
  if (part instanceof List<?> list) {
    material.append('[').append(list.size()).append(':');
    for (var item : list)
      appendFingerprintPart(material, item);
    material.append(']');
    return;
  }
  // A row encodes all of its fields in declaration order between braces.
  if (part instanceof InwardRow row) {
    Object[] fields = new Object[]{row.existingProduct(), row.name(), row
          .styleCode(), row.colour(), row.size(), row.individuallyTagged(), row
          .typeId(), row.unitId(), row.categoryId(), row.taxGroupId(), row
          .quantity(), row.cost(), row.price(), row.gtin(), row.season(), row
          .collection(), row.image(), row.attributes()};
    material.append('{');
    for (var field : fields)
      appendFingerprintPart(material, field);
    material.append('}');
    return;
  }
  // Null encodes as "-1:", which no real value produces, so null and an empty string ("0:") stay
  // distinct.
  if (part == null) {
    material.append("-1:");
    return;
  }
  // Decimals are normalized first, so 5.00 and 5 both encode as "1:5". A string "ab" encodes as
  // "2:ab".
  String value = part instanceof BigDecimal decimal
        ? decimal.stripTrailingZeros().toPlainString() : part.toString();
  material.append(value.length()).append(':').append(value);
    }

}
