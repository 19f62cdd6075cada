/*
 * Reads active suppliers, purchasable products and stock locations for a purchase form, and
 * records a purchase with its lines plus, for inventory-tracked lines, a stock receipt.
 * savePurchase opens its own connection and transaction and hands off to
 * savePurchaseInTransaction. That method validates the input, prices each line through
 * TaxCalculator on the same connection and sums the header totals. It also fingerprints the
 * request, so a reused key either replays the saved number or is rejected. After feature,
 * permission, movement and location checks it allocates a document number, then inserts the
 * header, the items and a stock transaction whose item rows are paired with purchase items by
 * insertion order.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Application service for recording an inventory purchase receipt.
 *
 * <p>Writing a purchase immediately posts the selected inventory-tracked products via one
 * PURCHASE stock transaction. Non-inventory products are persisted as purchase lines but do not
 * alter stock balances. A retry is idempotent: an existing `purchase.request_key` returns the
 * original document and never inserts duplicate purchase lines or inventory movements.
 */
public class PurchaseService {

    /**
     * Returns active suppliers sorted case-insensitively by name; an empty table yields an empty
     * list, not null.
     */
    public List<SupplierOption> listSuppliers() throws SQLException {
        String sql = """
                SELECT supplier_id, name FROM supplier WHERE active = 1
                ORDER BY name COLLATE NOCASE
                """;
        // Try-with-resources closes the result set, statement and connection in reverse order,
        // even when mapping a row throws.
        try (Connection connection = RetailDatabase.openConnection();
                PreparedStatement statement = connection.prepareStatement(sql);
                ResultSet resultSet = statement.executeQuery()) {
            List<SupplierOption> suppliers = new ArrayList<>();
            while (resultSet.next()) {
                suppliers.add(new SupplierOption(resultSet.getLong("supplier_id"),
                        resultSet.getString("name")));
            }
            return suppliers;
        }
    }

    /**
     * Lists active, purchasable products whose detail rows, if any, are all ACTIVE. tax_id is the
     * smallest tax id in the product's tax group. tax_rate sums, for each active tax in the group,
     * the newest rate valid today (latest valid_from, then highest tax_rate_id). A group with no
     * components gives a null tax_id and, through COALESCE, a rate of 0. Two components currently
     * valid at 9 and 9 yield a tax_rate of 18.
     */
    public List<ProductSummary> listProducts() throws SQLException {
        String sql = """
                SELECT p.product_id, p.name, p.sku, p.unit_id, u.code AS unit_code,
                       (SELECT MIN(c.tax_id) FROM tax_group_component c
                        WHERE c.tax_group_id = p.tax_group_id) AS tax_id,
                       COALESCE((SELECT SUM((SELECT r.rate
                                             FROM tax_rate r
                                             WHERE r.tax_id = t.tax_id AND r.active = 1
                                               AND r.valid_from <= date('now')
                                               AND (r.valid_to IS NULL OR r.valid_to >= date('now'))
                                             ORDER BY r.valid_from DESC, r.tax_rate_id DESC LIMIT 1))
                                 FROM tax_group_component c
                                 JOIN tax t ON t.tax_id = c.tax_id AND t.active = 1
                                 WHERE c.tax_group_id = p.tax_group_id
                       ), 0) AS tax_rate,
                       p.purchase_price, p.track_inventory
                FROM product p
                JOIN unit u ON u.unit_id = p.unit_id
                WHERE p.active = 1 AND p.is_purchasable = 1
                  AND NOT EXISTS(SELECT 1 FROM product_detail d WHERE d.product_id=p.product_id AND d.lifecycle<>'ACTIVE')
                ORDER BY p.name COLLATE NOCASE
                """;
        try (Connection connection = RetailDatabase.openConnection();
                PreparedStatement statement = connection.prepareStatement(sql);
                ResultSet resultSet = statement.executeQuery()) {
            List<ProductSummary> products = new ArrayList<>();
            while (resultSet.next()) {
                // getLong returns 0 for SQL NULL, so wasNull separates a product with no tax
                // component from a real id, and the record carries null in that case.
                long taxId = resultSet.getLong("tax_id");
                Long nullableTaxId = resultSet.wasNull() ? null : taxId;
                products.add(new ProductSummary(resultSet.getLong("product_id"),
                        resultSet.getString("name"), resultSet.getString("sku"),
                        resultSet.getLong("unit_id"), resultSet.getString("unit_code"),
                        nullableTaxId, resultSet.getBigDecimal("tax_rate"),
                        resultSet.getBigDecimal("purchase_price"),
                        resultSet.getInt("track_inventory") == 1));
            }
            return products;
        }
    }

    /**
     * Orders default locations first and then by name, so the first entry is a default location
     * whenever one is active.
     */
    public List<StockLocationOption> listStockLocations() throws SQLException {
        String sql = """
                SELECT stock_location_id, name, is_default
                FROM stock_location
                WHERE active = 1
                ORDER BY is_default DESC, name COLLATE NOCASE
                """;
        try (Connection connection = RetailDatabase.openConnection();
                PreparedStatement statement = connection.prepareStatement(sql);
                ResultSet resultSet = statement.executeQuery()) {
            List<StockLocationOption> locations = new ArrayList<>();
            while (resultSet.next()) {
                locations.add(new StockLocationOption(resultSet.getLong("stock_location_id"),
                        resultSet.getString("name"), resultSet.getInt("is_default") == 1));
            }
            return locations;
        }
    }

    /** Persists a received purchase and returns its generated purchase number. */
    public String savePurchase(long supplierId, LocalDate purchaseDate, String supplierInvoiceNumber,
            LocalDate supplierInvoiceDate, Long stockLocationId, BigDecimal otherCharges, String notes,
            List<PurchaseLine> lines, Long createdByUserId, String requestKey) throws SQLException {
        // Owns the transaction: autocommit is off so that every row written by
        // savePurchaseInTransaction commits together or not at all.
        try (Connection connection = RetailDatabase.openConnection()) {
            connection.setAutoCommit(false);
            try {
                String purchaseNumber = savePurchaseInTransaction(connection, supplierId, purchaseDate,
                        supplierInvoiceNumber, supplierInvoiceDate, stockLocationId, otherCharges, notes, lines,
                        createdByUserId, requestKey);
                // Commit happens only after the whole save, including stock posting, has returned.
                connection.commit();
                return purchaseNumber;
            } catch (SQLException | RuntimeException exception) {
                // Rollback undoes a partially written header, items or stock rows before the
                // original exception is rethrown; if rollback itself throws, that SQLException
                // propagates instead.
                connection.rollback();
                throw exception;
            }
        }
    }

    /** Joins a purchase to an already-running connection/transaction. */
    String savePurchaseInTransaction(Connection connection, long supplierId, LocalDate purchaseDate,
            String supplierInvoiceNumber, LocalDate supplierInvoiceDate, Long stockLocationId,
            BigDecimal otherCharges, String notes, List<PurchaseLine> lines, Long createdByUserId,
            String requestKey) throws SQLException {
        // A blank key is refused because the key is what lets a retried save find the earlier
        // purchase; trimming makes "ABC " and "ABC" match the same row.
        if (requestKey == null || requestKey.isBlank()) {
            throw new IllegalArgumentException("A purchase save reference is required.");
        }
        String trimmedRequestKey = requestKey.trim();
        // Validation runs before any lock or query, so malformed input fails without touching the
        // database.
        validatePurchase(supplierId, purchaseDate, otherCharges, lines);
        // trackedItems decides whether a stock location is required and whether a stock
        // transaction is posted at all; a purchase of only non-inventory products needs no
        // location.
        boolean trackedItems = lines.stream().anyMatch(line -> line.product().trackInventory());
        if (trackedItems && stockLocationId == null) {
            throw new IllegalArgumentException("Select a stock location before receiving inventory products.");
        }
        InventoryService.acquireWriteLock(connection);
        // Each line is rebuilt with a TaxResult computed on this connection for the purchase date.
        // Later taxableAmount, taxAmount and lineTotal calls then reuse that quote instead of
        // falling back to TaxCalculator.calculateProductTax.
        List<PurchaseLine> priced = new ArrayList<>();
        for (PurchaseLine line : lines) {
            priced.add(new PurchaseLine(line.product(), line.quantity(), line.unitPrice(),
                    line.discountAmount(), line.batchNumber(), line.manufacturingDate(), line.expiryDate(),
                    TaxCalculator.calculateProductTaxOn(connection, line.product().productId(), line.unitPrice(),
                            line.quantity(), line.discountAmount(), purchaseDate)));
        }
        // Replaces the caller's list with an unmodifiable copy of the priced lines, so every later
        // step, including the fingerprint, sees the priced versions.
        lines = List.copyOf(priced);
        // Subtotal sums quantity × price before discount, while taxable and tax amounts come from
        // each line's quote. Lines of 2 × 50 and 1 × 100 with a 10 discount give subtotal 200 and
        // discount 10.
        BigDecimal subtotal = BigDecimal.ZERO;
        BigDecimal discountAmount = BigDecimal.ZERO;
        BigDecimal taxableAmount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (PurchaseLine line : lines) {
            subtotal = subtotal.add(line.grossAmount());
            discountAmount = discountAmount.add(line.discountAmount());
            taxableAmount = taxableAmount.add(line.taxableAmount());
            taxAmount = taxAmount.add(line.taxAmount());
        }
        // Total is taxable plus tax plus other charges; subtotal and discount are stored but not
        // part of this sum. Taxable 190, tax 34.20 and other charges 5 give 229.20.
        BigDecimal totalAmount = taxableAmount.add(taxAmount).add(otherCharges);
        // The fingerprint covers header fields and every priced line, including each product's tax
        // rate, and is compared with the stored fingerprint below.
        String requestFingerprint = computeRequestFingerprint(supplierId, purchaseDate, supplierInvoiceNumber,
                supplierInvoiceDate, stockLocationId, otherCharges, notes, lines, createdByUserId);

        // A same-request retry replays the saved purchase before stock, permission and balance checks run.
        InventoryService.acquireWriteLock(connection);
        // The PURCHASE feature must be enabled even for a replay, because this check runs before
        // the existing-request lookup.
        new BusinessFeatures().requireEnabled(connection, "PURCHASE");
        // A row under the same key with an equal fingerprint returns its purchase number and
        // writes nothing new. A different fingerprint is rejected, so one key never maps to two
        // different purchases.
        try (PreparedStatement findExisting = connection.prepareStatement(
                "SELECT purchase_number,request_fingerprint FROM purchase WHERE request_key=?")) {
            findExisting.setString(1, trimmedRequestKey);
            try (ResultSet resultSet = findExisting.executeQuery()) {
                if (resultSet.next()) {
                    if (!requestFingerprint.equals(resultSet.getString("request_fingerprint"))) {
                        throw new IllegalArgumentException("This purchase entry was already saved with "
                                + "different details. Review the saved purchase before starting a new entry.");
                    }
                    return resultSet.getString("purchase_number");
                }
            }
        }
        // For each line, a product with a detail row requires the user to hold PURCHASE
        // permission. Batch or date data is refused on non-tracked products. InventoryService
        // checks that the quantity and unit can be moved as a PURCHASE.
        for (PurchaseLine line : lines) {
            if (CatalogService.existsProductDetail(connection, line.product().productId())) {
                CatalogService.requirePermission(connection, createdByUserId, "PURCHASE");
            }
            // Because && binds tighter than ||, the batch test means "batch number present and not
            // blank", while either date alone is enough to reject the line.
            if (!line.product().trackInventory() && (line.expiryDate() != null
                    || line.manufacturingDate() != null || line.batchNumber() != null
                    && !line.batchNumber().isBlank())) {
                throw new IllegalArgumentException("Items with batch/expiry information must track inventory.");
            }
            InventoryService.validateMovement(connection, line.product().productId(), line.product().unitId(),
                    line.product().trackInventory(), line.quantity(), InventoryService.MovementType.PURCHASE);
        }
        if (trackedItems) {
            // Reject an unusable inventory location before the document number is allocated.
            InventoryService.requireActiveLocation(connection, stockLocationId);
        }
        // The number is allocated only after every check, so a rejected request does not consume
        // one, and it is allocated on the same connection as the inserts that follow.
        String purchaseNumber = new DocumentNumberService().allocateNumber(
                connection, "PURCHASE", purchaseDate);
        long purchaseId = insertPurchase(connection, purchaseNumber, supplierId, purchaseDate,
                supplierInvoiceNumber, supplierInvoiceDate, subtotal, discountAmount, taxableAmount, taxAmount,
                otherCharges, totalAmount, notes, createdByUserId, trimmedRequestKey, requestFingerprint);
        // Items are inserted in list order, and postStockTransaction relies on that order to pair
        // each line with its purchase_item_id.
        insertPurchaseItems(connection, purchaseId, lines);
        // A purchase of only non-tracked products ends here with header and items but no stock
        // transaction.
        if (trackedItems) {
            postStockTransaction(connection, purchaseId, purchaseNumber, purchaseDate,
                    stockLocationId, notes, lines, supplierId);
        }
        return purchaseNumber;
    }

    /**
     * Inserts the header with status RECEIVED and round_off 0, storing dates as ISO-8601 text from
     * LocalDate.toString. A blank invoice number or notes becomes NULL through normalizeText.
     * Returns the generated purchase_id. If no key comes back, the method throws after the insert,
     * and the caller's rollback then undoes it.
     */
    private static long insertPurchase(Connection connection, String purchaseNumber, long supplierId,
            LocalDate purchaseDate, String supplierInvoiceNumber, LocalDate supplierInvoiceDate,
            BigDecimal subtotal, BigDecimal discountAmount, BigDecimal taxableAmount, BigDecimal taxAmount,
            BigDecimal otherCharges, BigDecimal totalAmount, String notes, Long createdByUserId,
            String requestKey, String requestFingerprint)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO purchase (
                    purchase_number, supplier_id, purchase_date,
                    supplier_invoice_number, supplier_invoice_date, status,
                    subtotal, discount_amount, taxable_amount, tax_amount,
                    other_charges, round_off, total_amount, notes, created_by_user_id, request_key, request_fingerprint
                ) VALUES (?, ?, ?, ?, ?, 'RECEIVED', ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?)
                """, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, purchaseNumber);
            statement.setLong(2, supplierId);
            statement.setString(3, purchaseDate.toString());
            statement.setString(4, normalizeText(supplierInvoiceNumber));
            statement.setString(5, supplierInvoiceDate == null ? null : supplierInvoiceDate.toString());
            statement.setBigDecimal(6, subtotal);
            statement.setBigDecimal(7, discountAmount);
            statement.setBigDecimal(8, taxableAmount);
            statement.setBigDecimal(9, taxAmount);
            statement.setBigDecimal(10, otherCharges);
            statement.setBigDecimal(11, totalAmount);
            statement.setString(12, normalizeText(notes));
            // setNull with INTEGER leaves the creator column empty for saves made without a user.
            if (createdByUserId == null) {
                statement.setNull(13, java.sql.Types.INTEGER);
            } else {
                statement.setLong(13, createdByUserId);
            }
            statement.setString(14, requestKey);
            statement.setString(15, requestFingerprint);
            statement.executeUpdate();
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (generatedKeys.next()) return generatedKeys.getLong(1);
            }
        }
        throw new SQLException("The database did not return a purchase number.");
    }

    /**
     * INSERT ... SELECT copies name, sku, barcode, unit and the smallest tax id from the product
     * row at save time. Quantities and amounts come from the priced line. The stored tax rate is
     * the ProductSummary rate captured when products were listed.
     */
    private static void insertPurchaseItems(Connection connection, long purchaseId, List<PurchaseLine> lines)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO purchase_item (
                    purchase_id, product_id, product_name, sku, barcode, unit_id,
                    quantity, unit_price, discount_amount, taxable_amount,
                    tax_id, tax_rate, tax_amount, line_total
                )
                SELECT ?, p.product_id, p.name, p.sku, p.barcode, p.unit_id,
                       ?, ?, ?, ?,
                       (SELECT MIN(c.tax_id) FROM tax_group_component c WHERE c.tax_group_id = p.tax_group_id),
                       ?, ?, ?
                FROM product p
                WHERE p.product_id = ? AND p.active = 1 AND p.is_purchasable = 1
                """)) {
            for (PurchaseLine line : lines) {
                statement.setLong(1, purchaseId);
                statement.setBigDecimal(2, line.quantity());
                statement.setBigDecimal(3, line.unitPrice());
                statement.setBigDecimal(4, line.discountAmount());
                statement.setBigDecimal(5, line.taxableAmount());
                statement.setBigDecimal(6, line.product().taxRate());
                statement.setBigDecimal(7, line.taxAmount());
                statement.setBigDecimal(8, line.lineTotal());
                statement.setLong(9, line.product().productId());
                // Zero rows inserted means the product is no longer active or purchasable;
                // throwing aborts the whole purchase rather than saving it without that line.
                if (statement.executeUpdate() != 1) {
                    throw new SQLException("A selected product is no longer active or purchasable.");
                }
            }
        }
    }

    /**
     * Inserts one PURCHASE stock transaction as DRAFT and adds one IN item per tracked line. Each
     * item also adds stock and creates lot and perishable-stock records. The transaction is then
     * switched to COMPLETED. Its number is "STK-" plus the purchase number, and its idempotency
     * key is "PURCHASE:" plus the purchase id, so purchase id 42 gives "PURCHASE:42".
     */
    private static void postStockTransaction(Connection connection, long purchaseId, String purchaseNumber,
            LocalDate purchaseDate, Long stockLocationId, String notes, List<PurchaseLine> lines,
            long supplierId) throws SQLException {
        String transactionNumber = "STK-" + purchaseNumber;
        long stockTransactionId;
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO stock_transaction (
                    transaction_number, transaction_date, transaction_type,
                    reference_type, reference_id, idempotency_key,
                    stock_location_id, notes, status
                ) VALUES (?, ?, 'PURCHASE', 'PURCHASE', ?, ?, ?, ?, 'DRAFT')
                """, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, transactionNumber);
            statement.setString(2, purchaseDate.toString());
            statement.setLong(3, purchaseId);
            statement.setString(4, "PURCHASE:" + purchaseId);
            statement.setLong(5, stockLocationId);
            statement.setString(6, normalizeText(notes));
            statement.executeUpdate();
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (!generatedKeys.next()) {
                    throw new SQLException("Unable to create the inventory transaction.");
                }
                stockTransactionId = generatedKeys.getLong(1);
            }
        }

        String itemSql = """
                INSERT INTO stock_transaction_item (
                    stock_transaction_id, product_id, stock_location_id,
                    movement_type, quantity, unit_id, base_quantity, unit_cost, notes
                ) VALUES (?, ?, ?, 'IN', ?, ?, ?, ?, ?)
                """;
        // purchase_item_id values are read in id order, matching the order insertPurchaseItems
        // inserted them, so entry n pairs with lines entry n.
        List<Long> purchaseItemIds = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT purchase_item_id FROM purchase_item WHERE purchase_id=? ORDER BY purchase_item_id")) {
            statement.setLong(1, purchaseId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) purchaseItemIds.add(resultSet.getLong(1));
            }
        }
        int index = 0;
        try (PreparedStatement statement = connection.prepareStatement(itemSql)) {
            for (PurchaseLine line : lines) {
                // The index advances before the tracked check, so skipped lines still consume
                // their purchase_item_id and later lines stay aligned. Lines [tracked,
                // non-tracked, tracked] with item ids 10, 11, 12 post stock for 10 and 12.
                long purchaseItemId = purchaseItemIds.get(index++);
                if (!line.product().trackInventory()) continue;
                statement.setLong(1, stockTransactionId);
                statement.setLong(2, line.product().productId());
                statement.setLong(3, stockLocationId);
                statement.setBigDecimal(4, line.quantity());
                statement.setLong(5, line.product().unitId());
                // quantity and base_quantity hold the same value because the line is recorded in
                // the product's own unit.
                statement.setBigDecimal(6, line.quantity());
                // unitCost is the taxable amount per unit, rounded half-up to 4 places, so taxable
                // 100 over quantity 3 gives 33.3333.
                statement.setBigDecimal(7, line.unitCost());
                statement.setString(8, normalizeText(notes));
                statement.executeUpdate();
                // The item id is read straight after its insert, ahead of the calls that write
                // further rows; lots and perishable stock are linked to it.
                long stockTransactionItemId = ExpiryStockService.lastInsertRowId(connection);
                InventoryService.addStock(connection, stockLocationId, line.product().productId(), line.quantity());
                CatalogService.createInventoryLots(connection, line, stockLocationId, stockTransactionItemId, purchaseItemId);
                ExpiryStockService.receivePerishableStock(connection, line, purchaseDate, purchaseNumber,
                        supplierId, stockLocationId, stockTransactionItemId);
            }
        }
        // The update is conditional on DRAFT, so it matches one row only while this transaction is
        // still in draft, and any other count aborts the purchase.
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE stock_transaction
                SET status = 'COMPLETED', updated_at = CURRENT_TIMESTAMP
                WHERE stock_transaction_id = ? AND status = 'DRAFT'
                """)) {
            statement.setLong(1, stockTransactionId);
            if (statement.executeUpdate() != 1) {
                throw new SQLException("Unable to complete the inventory transaction.");
            }
        }
    }

    /**
     * Rejects a supplier id of zero or less, a missing date, null or negative other charges, and
     * an empty line list. Each quantity must be positive, price and discount non-negative, and the
     * discount at most quantity × price. With 3 × 20 a discount of 60 passes and 60.01 fails.
     * InventoryService.validateQuantity then applies its own rules to each quantity.
     */
    private static void validatePurchase(long supplierId, LocalDate purchaseDate,
            BigDecimal otherCharges, List<PurchaseLine> lines) {
        if (supplierId <= 0) {
            throw new IllegalArgumentException("Select a supplier.");
        }
        if (purchaseDate == null) {
            throw new IllegalArgumentException("Select the purchase date.");
        }
        if (otherCharges == null || otherCharges.signum() < 0) {
            throw new IllegalArgumentException("Other charges cannot be negative.");
        }
        if (lines == null || lines.isEmpty()) {
            throw new IllegalArgumentException("Add at least one product.");
        }
        for (PurchaseLine line : lines) {
            if (line == null || line.product() == null || line.quantity() == null
                    || line.quantity().signum() <= 0 || line.unitPrice() == null
                    || line.unitPrice().signum() < 0 || line.discountAmount() == null
                    || line.discountAmount().signum() < 0 || line.discountAmount().compareTo(line.grossAmount()) > 0) {
                throw new IllegalArgumentException("Check each product quantity, price and discount.");
            }
            InventoryService.validateQuantity(line.quantity());
        }
    }

    /** Detects idempotency-key reuse with a different payload before replaying the original. */
    private static String computeRequestFingerprint(long supplierId, LocalDate purchaseDate,
            String supplierInvoiceNumber, LocalDate supplierInvoiceDate, Long stockLocationId,
            BigDecimal otherCharges, String notes, List<PurchaseLine> lines, Long createdByUserId) {
        // Header fields go first, then each line's fields, all length-prefixed into one string
        // that is hashed with SHA-256 and returned as lowercase hex. Text is normalized so null
        // and blank, or padded and trimmed values, fingerprint alike.
        StringBuilder builder = new StringBuilder();
        appendFingerprintPart(builder, supplierId, purchaseDate, normalizeText(supplierInvoiceNumber),
                supplierInvoiceDate, stockLocationId, otherCharges, normalizeText(notes), createdByUserId);
        // Line order matters: the same lines in a different order produce a different fingerprint.
        for (PurchaseLine line : lines) {
            appendFingerprintPart(builder, line.product().productId(), line.product().unitId(),
                    line.product().trackInventory(), line.quantity(), line.unitPrice(), line.discountAmount(),
                    line.product().taxRate(), normalizeText(line.batchNumber()), line.manufacturingDate(),
                    line.expiryDate());
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(builder.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform is required to provide SHA-256, so this only wraps the checked
            // exception.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Each value is written as its length, a colon and its text, and null as "-1:", so boundaries
     * stay unambiguous. "ab","c" gives "2:ab1:c" while "a","bc" gives "1:a2:bc". BigDecimals lose
     * trailing zeros, so 5.00 and 5 both become "1:5".
     */
    private static void appendFingerprintPart(StringBuilder builder, Object... values) {
        for (Object value : values) {
            String representation = value instanceof BigDecimal decimal
                    ? decimal.stripTrailingZeros().toPlainString() : value == null ? null : value.toString();
            if (representation == null) builder.append("-1:");
            else builder.append(representation.length()).append(':').append(representation);
        }
    }

    /**
     * Null or blank becomes null, otherwise surrounding whitespace is trimmed; stored text and the
     * fingerprint both use it, so they agree.
     */
    private static String normalizeText(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * toString returns only the name, so the record displays as the supplier name wherever it is
     * rendered through toString.
     */
    public record SupplierOption(long supplierId, String name) {
        @Override
        public String toString() {
            return name;
        }
    }

    public record ProductSummary(long productId, String name, String sku, long unitId, String unitCode,
            Long taxId, BigDecimal taxRate, BigDecimal purchasePrice, boolean trackInventory) {
        @Override
        public String toString() {
            // Appends the SKU after a separator only when it is non-blank, so "Rice" with SKU
            // "R-1" reads "Rice  ·  R-1".
            return name + (sku == null || sku.isBlank() ? "" : "  ·  " + sku);
        }
    }

    public record StockLocationOption(long stockLocationId, String name, boolean defaultLocation) {
        @Override
        public String toString() {
            // Appends " (Default)" to the name of the default location in its display text.
            return name + (defaultLocation ? " (Default)" : "");
        }
    }

    /**
     * pricing is null when built through the shorter constructors; savePurchaseInTransaction
     * rebuilds each line with a TaxCalculator quote tied to its connection.
     */
    public record PurchaseLine(ProductSummary product, BigDecimal quantity, BigDecimal unitPrice,
            BigDecimal discountAmount, String batchNumber, LocalDate manufacturingDate, LocalDate expiryDate,
            TaxCalculator.TaxResult pricing) {
        public PurchaseLine(ProductSummary product, BigDecimal quantity, BigDecimal unitPrice, BigDecimal discountAmount,
                String batchNumber, LocalDate manufacturingDate, LocalDate expiryDate) {
            this(product, quantity, unitPrice, discountAmount, batchNumber, manufacturingDate, expiryDate, null);
        }
        public PurchaseLine(ProductSummary product, BigDecimal quantity, BigDecimal unitPrice, BigDecimal discountAmount) {
            this(product, quantity, unitPrice, discountAmount, null, null, null);
        }

        /**
         * Multiplies without rounding, so the scales add: 2.5 × 40.00 gives 100.000.
         */
        public BigDecimal grossAmount() {
            return quantity.multiply(unitPrice);
        }

        /**
         * Taxable, tax and total each call quote separately, so an unpriced line recomputes its
         * tax on every accessor call.
         */
        private TaxCalculator.TaxResult quote() {
            // Falls back to computing the tax when the line was not priced against a connection.
            return pricing != null ? pricing
                    : TaxCalculator.calculateProductTax(product.productId(), unitPrice, quantity, discountAmount);
        }

        public BigDecimal taxableAmount() {
            return quote().taxable();
        }

        public BigDecimal taxAmount() {
            return quote().tax();
        }

        public BigDecimal lineTotal() {
            return quote().total();
        }

        public BigDecimal unitCost() {
            // Returns zero instead of dividing by zero; during a save, validation has already
            // rejected non-positive quantities.
            if (quantity.signum() == 0) return BigDecimal.ZERO;
            return taxableAmount().divide(quantity, 4, RoundingMode.HALF_UP);
        }
    }
}
