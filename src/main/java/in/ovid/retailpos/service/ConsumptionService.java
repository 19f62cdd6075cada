/*
 * Records issues of consumable stock out of a store location, reverses them, and lists businesses,
 * consumable products and past issues. Each write opens its own connection with auto-commit off,
 * commits only after every step succeeds and rolls back and rethrows on any SQL or runtime
 * failure. An issue creates a DRAFT stock transaction with OUT lines and batch consumption, then
 * marks it COMPLETED and adds a consumption_issue row. A reversal reads those OUT lines and their
 * batch movements back and writes matching IN lines and batch restores. Both writes are
 * idempotent: a repeated call returns the document number already stored.
 */
package in.ovid.retailpos.service;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import in.ovid.retailpos.database.RetailDatabase;

/**
 * Stateless service; every public method opens and closes its own database connection, so
 * instances can be shared or created per call.
 */
public class ConsumptionService {

    /**
     * Row of the business list; enabled needs both the module flag in SQL and the BusinessFeatures
     * check, and history is true once any consumption issue exists for the business.
     */
    public record BusinessSummary(long id, String name, boolean enabled, boolean history) {

        @Override
        public String toString() { return name; }
    }

    /**
     * A product that can be issued; available comes from ExpiryStockService.eligibleStockQuantity
     * for the chosen location, and toString shows "name · sku", or just the name when sku is null.
     */
    public record ConsumableProduct(
            long id,
            String name,
            String sku,
            long unitId,
            String unit,
            boolean decimalAllowed,
            BigDecimal available) {

        @Override
        public String toString() { return name + (sku == null ? "" : " · " + sku); }
    }

    /**
     * One requested issue line; issueStock checks that quantity is positive with at most three
     * decimals.
     */
    public record IssueLine(ConsumableProduct product, BigDecimal quantity) {}

    /**
     * One search result; the four reversal fields are null when the issue has not been reversed,
     * because they come from left joins.
     */
    public record IssueRecord(
            long id,
            String number,
            String date,
            String location,
            String issuedTo,
            String purpose,
            String operator,
            int items,
            String reversalNumber,
            String reversalReason,
            String reversedBy,
            String reversedAt) {}

    /**
     * Display row of an issued line: product name, unit code and quantity as stored.
     */
    public record IssueItem(String product, String unit, BigDecimal quantity) {}

    /**
     * An original OUT line read back for reversal: item id, product id, unit id, quantity, base
     * quantity and unit cost.
     */
    private record StockLine(long id, long product, long unit, BigDecimal quantity, BigDecimal base, BigDecimal cost) {}

    /**
     * Puts the stock of a completed consumption issue back into its original location under a new
     * "REV-" transaction. The caller must confirm the stock is present and give a reason of 1 to
     * 500 characters after trimming. A second call with the same reason and user returns the
     * existing reversal number instead of reversing twice.
     */
    public String reverseIssue(
            long businessId,
            long issueId,
            String reason,
            boolean physicallyPresent,
            Long userId) throws SQLException {
        if (!physicallyPresent) {
            throw new IllegalArgumentException("Confirm that all issued stock is physically present at the original store.");
        }
        // A null reason is treated as empty, so it fails the length check below.
        String trimmedReason = reason == null ? "" : reason.trim();
        if (trimmedReason.isEmpty() || trimmedReason.length() > 500) {
            throw new IllegalArgumentException("Enter a correction reason (up to 500 characters).");
        }

        try (Connection conn = RetailDatabase.openConnection()) {
            conn.setAutoCommit(false);
            try {
                // Locking, the STOCK_ADJUSTMENT permission and the business check all run inside
                // the transaction, before any issue data is read.
                InventoryService.acquireWriteLock(conn);
                Jdbc.requirePermission(conn, userId, "STOCK_ADJUSTMENT");
                Jdbc.requireActiveBusiness(conn, businessId, false);
                long transactionId;
                long locationId;
                String originalNumber;
                // The issue must belong to this business and its transaction must be COMPLETED;
                // any other case is reported as not found.
                try (PreparedStatement statement = conn.prepareStatement("""
                        SELECT t.stock_transaction_id,t.stock_location_id,t.transaction_number
                        FROM consumption_issue i JOIN stock_transaction t USING(stock_transaction_id)
                        WHERE i.consumption_issue_id=? AND i.business_id=? AND t.status='COMPLETED'
                        """)) {
                    statement.setLong(1, issueId);
                    statement.setLong(2, businessId);
                    try (ResultSet rows = statement.executeQuery()) {
                        if (!rows.next()) {
                            throw new IllegalArgumentException("Consumption issue not found.");
                        }
                        transactionId = rows.getLong(1);
                        locationId = rows.getLong(2);
                        originalNumber = rows.getString(3);
                    }
                }
                // An existing reversal row means this issue was already reversed.
                try (PreparedStatement statement = conn.prepareStatement("""
                        SELECT t.transaction_number,r.reason,r.reversed_by
                        FROM consumption_reversal r JOIN stock_transaction t ON t.stock_transaction_id=r.stock_transaction_id
                        WHERE r.consumption_issue_id=?
                        """)) {
                    statement.setLong(1, issueId);
                    try (ResultSet rows = statement.executeQuery()) {
                        if (rows.next()) {
                            // A matching reason and user is taken as a replay of the same request,
                            // so the earlier reversal number is returned. Any difference is a
                            // second reversal and is refused.
                            if (!trimmedReason.equals(rows.getString(2)) || !userId.equals(rows.getLong(3))) {
                                throw new IllegalArgumentException("This issue has already been reversed.");
                            }
                            String existingNumber = rows.getString(1);
                            // Commit ends the open transaction before the early return; nothing
                            // has been written at this point.
                            conn.commit();
                            return existingNumber;
                        }
                    }
                }
                // Stock goes back to the location of the original issue, so that location must
                // still be active.
                InventoryService.requireActiveLocation(conn, locationId);
                List<StockLine> originalLines = new ArrayList<>();
                // Lines are read in item id order so the reversal lines are written in the same
                // order as the originals.
                try (PreparedStatement statement = conn.prepareStatement("""
                        SELECT stock_transaction_item_id,product_id,unit_id,quantity,base_quantity,unit_cost
                        FROM stock_transaction_item WHERE stock_transaction_id=? ORDER BY stock_transaction_item_id
                        """)) {
                    statement.setLong(1, transactionId);
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            originalLines.add(new StockLine(rows.getLong(1), rows.getLong(2),
                                    rows.getLong(3), rows.getBigDecimal(4), rows.getBigDecimal(5), rows.getBigDecimal(6)));
                        }
                    }
                }
                if (originalLines.isEmpty()) {
                    throw new IllegalArgumentException("The issue has no stock lines to reverse.");
                }
                // The reversal number is derived from the original one, e.g. "X" becomes "REV-X",
                // so no new number is allocated.
                String number = "REV-" + originalNumber;
                // The header is inserted as DRAFT with today's date, references the issue and
                // points reversal_of_stock_transaction_id at the original transaction. Its
                // idempotency key is e.g. "CONSUMPTION-REVERSAL:42" for issue 42.
                long reversalId = Jdbc.executeUpdate(conn,
                        "INSERT INTO stock_transaction(transaction_number,transaction_date,transaction_type," +
                                "reference_type,reference_id,idempotency_key,stock_location_id," +
                                "reversal_of_stock_transaction_id,notes,status) VALUES(?,?,'ADJUSTMENT_IN'," +
                                "'CONSUMPTION_REVERSAL',?,?,?,?,?,'DRAFT')",
                        number, LocalDate.now().toString(), issueId, "CONSUMPTION-REVERSAL:" + issueId,
                        locationId, transactionId, trimmedReason);
                for (StockLine original : originalLines) {
                    // Each IN line copies the original quantity, unit, base quantity and cost, so
                    // the reversal values stock at the cost it left with.
                    long lineId = Jdbc.executeUpdate(conn,
                            "INSERT INTO stock_transaction_item(stock_transaction_id,product_id,stock_location_id," +
                                    "movement_type,quantity,unit_id,base_quantity,unit_cost) VALUES(?,?,?,'IN',?,?,?,?)",
                            reversalId, original.product(), locationId, original.quantity(), original.unit(),
                            original.base(), original.cost());
                    // Running total of batch quantities restored for this line, checked against
                    // the line's base quantity.
                    BigDecimal reversed = BigDecimal.ZERO;
                    try (PreparedStatement statement = conn.prepareStatement("""
                            SELECT product_batch_id,quantity FROM stock_batch_movement
                            WHERE stock_transaction_item_id=? ORDER BY product_batch_id
                            """)) {
                        statement.setLong(1, original.id());
                        try (ResultSet batches = statement.executeQuery()) {
                            while (batches.next()) {
                                long batchId = batches.getLong(1);
                                BigDecimal quantity = batches.getBigDecimal(2);
                                reversed = reversed.add(quantity);
                                // Each batch quantity must be positive, and the running total may
                                // not exceed the base quantity. E.g. base 5 with batches of 3 and
                                // 3: the second brings the total to 6 and throws, rolling
                                // everything back.
                                if (quantity.signum() <= 0 || reversed.compareTo(original.base()) > 0) {
                                    throw new IllegalStateException(
                                            "The original batch allocations are inconsistent; contact support.");
                                }
                                // Adds the quantity back to the batch balance at this location and
                                // creates the balance row if it is missing. The sum is rounded to
                                // 9 decimal places.
                                try (PreparedStatement balance = conn.prepareStatement("""
                                        INSERT INTO stock_batch_balance(stock_location_id,product_batch_id,quantity)
                                        VALUES(?,?,?) ON CONFLICT(stock_location_id,product_batch_id)
                                        DO UPDATE SET quantity=ROUND(quantity+excluded.quantity,9),updated_at=CURRENT_TIMESTAMP
                                        """)) {
                                    Jdbc.bindParameters(balance, locationId, batchId, quantity);
                                    balance.executeUpdate();
                                }
                                // Links the restored batch quantity to the new reversal line,
                                // mirroring the movement of the original line.
                                Jdbc.executeUpdate(conn,
                                        "INSERT INTO stock_batch_movement(stock_transaction_item_id," +
                                                "product_batch_id,quantity) VALUES(?,?,?)",
                                        lineId, batchId, quantity);
                            }
                        }
                    }
                    // The product's location stock rises by the full base quantity of the line,
                    // separately from the per-batch restores above.
                    InventoryService.addStock(conn, locationId, original.product(), original.base());
                }
                // Only the DRAFT header inserted above is moved to COMPLETED once every line is
                // written.
                Jdbc.executeSingleUpdate(conn,
                        "UPDATE stock_transaction SET status='COMPLETED' WHERE stock_transaction_id=? AND status='DRAFT'",
                        reversalId);
                // Written last; this row is what the replay check near the top finds on a later
                // call.
                Jdbc.executeUpdate(conn,
                        "INSERT INTO consumption_reversal(consumption_issue_id,stock_transaction_id,reversed_by,reason) VALUES(?,?,?,?)",
                        issueId, reversalId, userId, trimmedReason);
                conn.commit();
                return number;
            } catch (SQLException | RuntimeException exception) {
                // Rolls back all inserts and balance changes of this call before the exception
                // propagates.
                conn.rollback();
                throw exception;
            }
        }
    }

    /**
     * Lists active businesses by name, ignoring case, with their consumption flag and whether they
     * have any issue history.
     */
    public List<BusinessSummary> listBusinesses() throws SQLException {
        try (Connection conn = RetailDatabase.openConnection();
             Statement statement = conn.createStatement();
             ResultSet rows = statement.executeQuery("""
                     SELECT b.business_id,b.name,
                         EXISTS(SELECT 1 FROM business_module bm JOIN module m USING(module_id)
                             WHERE bm.business_id=b.business_id AND bm.enabled=1
                               AND m.code='CONSUMPTION' AND m.active=1) AS enabled,
                         EXISTS(SELECT 1 FROM consumption_issue i WHERE i.business_id=b.business_id) AS history
                     FROM business b WHERE b.active=1 ORDER BY b.name COLLATE NOCASE
                     """)) {
            List<BusinessSummary> businesses = new ArrayList<>();
            while (rows.next()) {
                long businessId = rows.getLong(1);
                // The SQL flag is combined with a BusinessFeatures check on the same connection; a
                // new BusinessFeatures is created for each row.
                businesses.add(new BusinessSummary(businessId, rows.getString(2),
                        rows.getBoolean(3) && new BusinessFeatures().isEnabled(conn, businessId, "CONSUMPTION"),
                        rows.getBoolean(4)));
            }
            return businesses;
        }
    }

    /**
     * Creates a business named by the trimmed input, taking country and currency from
     * billing_settings row 1.
     */
    public long createBusiness(String name) throws SQLException {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Enter your business name.");
        }
        // The insert is conditional: it selects a row only when no active business exists, so at
        // most one active business can be created this way.
        try (Connection conn = RetailDatabase.openConnection();
             PreparedStatement statement = conn.prepareStatement("""
                     INSERT INTO business(name,country,currency_code) SELECT ?,
                      (SELECT country_code FROM billing_settings WHERE settings_id=1),(SELECT currency_code FROM billing_settings WHERE settings_id=1)
                     WHERE NOT EXISTS(SELECT 1 FROM business WHERE active=1)
                     """, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, name.trim());
            // Zero rows inserted means an active business already exists.
            if (statement.executeUpdate() != 1) {
                throw new IllegalArgumentException("An active business already exists. Reload Business Features.");
            }
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (!keys.next()) {
                    throw new SQLException("Unable to set up business.");
                }
                return keys.getLong(1);
            }
        }
    }

    /**
     * Delegates the module switch to BusinessFeatures, which opens its own connection.
     */
    public void setConsumptionEnabled(long businessId, boolean enabled) throws SQLException {
        new BusinessFeatures().setModuleEnabled(businessId, "CONSUMPTION", enabled);
    }

    /**
     * Lists active, inventory-tracked consumable products with their unit, ordered by name
     * ignoring case.
     */
    public List<ConsumableProduct> listConsumableProducts(long locationId) throws SQLException {
        try (Connection conn = RetailDatabase.openConnection();
             PreparedStatement statement = conn.prepareStatement("""
                     SELECT p.product_id,p.name,p.sku,p.unit_id,u.code,u.decimal_allowed,
                            COALESCE(b.quantity,0)
                     FROM product p JOIN unit u ON u.unit_id=p.unit_id
                     LEFT JOIN stock_balance b ON b.product_id=p.product_id AND b.stock_location_id=?
                     WHERE p.active=1 AND p.is_consumable=1 AND p.track_inventory=1
                     ORDER BY p.name COLLATE NOCASE
                     """)) {
            statement.setLong(1, locationId);
            try (ResultSet rows = statement.executeQuery()) {
                List<ConsumableProduct> products = new ArrayList<>();
                while (rows.next()) {
                    // Available quantity is computed per product by ExpiryStockService on the same
                    // open connection.
                    products.add(new ConsumableProduct(rows.getLong(1), rows.getString(2),
                            rows.getString(3), rows.getLong(4), rows.getString(5),
                            rows.getBoolean(6), ExpiryStockService.eligibleStockQuantity(conn, rows.getLong(1), locationId)));
                }
                return products;
            }
        }
    }

    /**
     * Issues the given lines out of a location as one CONSUMPTION transaction and returns its
     * document number. A repeated idempotencyKey for the same business returns the number of the
     * earlier issue without issuing again.
     */
    public String issueStock(
            long businessId,
            long locationId,
            LocalDate date,
            String issuedTo,
            String purpose,
            Long userId,
            List<IssueLine> lines,
            String idempotencyKey) throws SQLException {
        if (date == null) {
            throw new IllegalArgumentException("Select the issue date.");
        }
        if (userId == null) {
            throw new IllegalArgumentException("Sign in before issuing stock.");
        }
        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            throw new IllegalArgumentException("Issue reference is required.");
        }
        if (lines == null || lines.isEmpty()) {
            throw new IllegalArgumentException("Add at least one item.");
        }
        // Quantities with more than three significant decimals are refused after trailing zeros
        // are stripped. E.g. 1.2500 becomes 1.25 (scale 2) and passes; 0.0005 has scale 4 and
        // fails.
        for (IssueLine line : lines) {
            if (line == null || line.product() == null || line.quantity() == null
                    || line.quantity().signum() <= 0 || line.quantity().stripTrailingZeros().scale() > 3) {
                throw new IllegalArgumentException("Enter a positive quantity with up to three decimal places.");
            }
        }
        // The caller's key is stored with a "CONSUMPTION:" prefix; the replay lookup below
        // searches with the same prefixed value.
        String reference = "CONSUMPTION:" + idempotencyKey;

        try (Connection conn = RetailDatabase.openConnection()) {
            conn.setAutoCommit(false);
            try {
                // Touches the enabled module row of an active business; no row means the module is off.
                try (PreparedStatement statement = conn.prepareStatement("""
                        UPDATE business_module SET enabled=enabled
                        WHERE business_id=? AND enabled=1 AND module_id IN
                            (SELECT module_id FROM module WHERE code='CONSUMPTION' AND active=1)
                          AND EXISTS(SELECT 1 FROM business b WHERE b.business_id=? AND b.active=1)
                        """)) {
                    statement.setLong(1, businessId);
                    statement.setLong(2, businessId);
                    // Exactly one touched row is required; zero means the module is off, inactive
                    // or the business is inactive.
                    if (statement.executeUpdate() != 1) {
                        throw new IllegalArgumentException("Consumption is not enabled for this business.");
                    }
                }
                // A second check through BusinessFeatures must also agree before anything is
                // written.
                if (!new BusinessFeatures().isEnabled(conn, businessId, "CONSUMPTION")) {
                    throw new IllegalArgumentException("Consumption is not enabled for this business.");
                }
                // A matching key means this request was already processed, so the stored number is
                // returned after committing the read-only transaction.
                try (PreparedStatement statement = conn.prepareStatement("""
                        SELECT t.transaction_number FROM consumption_issue i
                        JOIN stock_transaction t USING(stock_transaction_id)
                        WHERE i.business_id=? AND t.idempotency_key=?
                        """)) {
                    statement.setLong(1, businessId);
                    statement.setString(2, reference);
                    try (ResultSet existing = statement.executeQuery()) {
                        if (existing.next()) {
                            String number = existing.getString(1);
                            conn.commit();
                            return number;
                        }
                    }
                }
                try (PreparedStatement find = conn.prepareStatement(
                        "SELECT 1 FROM app_user WHERE user_id=? AND active=1")) {
                    find.setLong(1, userId);
                    try (ResultSet user = find.executeQuery()) {
                        if (!user.next()) {
                            throw new IllegalArgumentException("Sign in with an active user.");
                        }
                    }
                }
                InventoryService.requireActiveLocation(conn, locationId);
                // The number is allocated on the same connection, so the allocation runs inside
                // this transaction.
                String transactionNumber = new DocumentNumberService().allocateNumber(conn, "CONSUMPTION", date);
                long transactionId;
                // The header starts as DRAFT and becomes COMPLETED only after every line has been
                // written.
                try (PreparedStatement statement = conn.prepareStatement("""
                        INSERT INTO stock_transaction(transaction_number,transaction_date,transaction_type,
                            idempotency_key,stock_location_id,notes,status)
                        VALUES (?,?,'CONSUMPTION',?,?,?,'DRAFT')
                        """, PreparedStatement.RETURN_GENERATED_KEYS)) {
                    statement.setString(1, transactionNumber);
                    statement.setString(2, date.toString());
                    statement.setString(3, reference);
                    statement.setLong(4, locationId);
                    statement.setString(5, blankToNull(purpose));
                    statement.executeUpdate();
                    try (ResultSet keys = statement.getGeneratedKeys()) {
                        if (!keys.next()) {
                            throw new SQLException("Unable to create issue.");
                        }
                        transactionId = keys.getLong(1);
                    }
                }
                for (IssueLine line : lines) {
                    // Allocation supplies the unit, unit cost and movement name recorded for the
                    // line.
                    InventoryService.StockAllocation allocation = InventoryService.allocateStock(conn,
                            line.product().id(), line.product().unitId(), true,
                            line.quantity(), InventoryService.MovementType.CONSUMPTION);
                    long transactionUnitId = allocation.unitId();
                    BigDecimal unitCost = allocation.cost();
                    try (PreparedStatement statement = conn.prepareStatement("""
                            INSERT INTO stock_transaction_item(stock_transaction_id,product_id,stock_location_id,
                                movement_type,quantity,unit_id,base_quantity,unit_cost)
                            VALUES (?,?,?,'OUT',?,?,?,?)
                            """)) {
                        statement.setLong(1, transactionId);
                        statement.setLong(2, line.product().id());
                        statement.setLong(3, locationId);
                        statement.setBigDecimal(4, line.quantity());
                        statement.setLong(5, transactionUnitId);
                        // The requested quantity is written as both quantity and base_quantity.
                        statement.setBigDecimal(6, line.quantity());
                        statement.setBigDecimal(7, unitCost);
                        statement.executeUpdate();
                    }
                    // Reads the id of the item just inserted, so it must run before any other
                    // insert on this connection.
                    long itemId = ExpiryStockService.lastInsertRowId(conn);
                    // Batch consumption is tied to this item id; reverseIssue later reads those
                    // stock_batch_movement rows to restore the same batches.
                    ExpiryStockService.consumeStockFifo(conn, line.product().id(), locationId,
                            line.quantity(), itemId);
                    InventoryService.recordStockOut(conn, locationId, line.product().id(), line.quantity(), allocation.name());
                }
                try (PreparedStatement statement = conn.prepareStatement(
                        "UPDATE stock_transaction SET status='COMPLETED' WHERE stock_transaction_id=?")) {
                    statement.setLong(1, transactionId);
                    statement.executeUpdate();
                }
                // The issue row is written last; reverseIssue, searchIssues and listIssueLines
                // reach the transaction through it.
                try (PreparedStatement statement = conn.prepareStatement("""
                        INSERT INTO consumption_issue(business_id,stock_transaction_id,issued_by_user_id,issued_to,purpose)
                        VALUES (?,?,?,?,?)
                        """)) {
                    statement.setLong(1, businessId);
                    statement.setLong(2, transactionId);
                    statement.setLong(3, userId);
                    statement.setString(4, blankToNull(issuedTo));
                    statement.setString(5, blankToNull(purpose));
                    statement.executeUpdate();
                }
                conn.commit();
                return transactionNumber;
            } catch (SQLException | RuntimeException exception) {
                conn.rollback();
                throw exception;
            }
        }
    }

    /**
     * Searches a business's issues between optional inclusive dates and by text in the number,
     * recipient, purpose, location, or any line's product name or SKU, newest first.
     */
    public List<IssueRecord> searchIssues(long businessId, LocalDate from, LocalDate to, String text) throws SQLException {
        if (from != null && to != null && from.isAfter(to)) {
            throw new IllegalArgumentException("From date must be on or before To date.");
        }
        // The item count is a subquery per issue, and the reversal fields come from left joins, so
        // issues without a reversal still appear.
        try (Connection conn = RetailDatabase.openConnection();
             PreparedStatement statement = conn.prepareStatement("""
                     SELECT i.consumption_issue_id,t.transaction_number,t.transaction_date,l.name,
                            i.issued_to,i.purpose,u.display_name,
                            (SELECT COUNT(*) FROM stock_transaction_item x WHERE x.stock_transaction_id=t.stock_transaction_id),
                            rt.transaction_number,rv.reason,ru.display_name,rv.created_at
                     FROM consumption_issue i JOIN stock_transaction t USING(stock_transaction_id)
                     JOIN stock_location l ON l.stock_location_id=t.stock_location_id
                     JOIN app_user u ON u.user_id=i.issued_by_user_id
                     LEFT JOIN consumption_reversal rv ON rv.consumption_issue_id=i.consumption_issue_id
                     LEFT JOIN stock_transaction rt ON rt.stock_transaction_id=rv.stock_transaction_id
                     LEFT JOIN app_user ru ON ru.user_id=rv.reversed_by
                     WHERE i.business_id=? AND (? IS NULL OR date(t.transaction_date)>=?)
                       AND (? IS NULL OR date(t.transaction_date)<=?)
                       AND (instr(lower(t.transaction_number||' '||COALESCE(i.issued_to,'')||' '||COALESCE(i.purpose,'')||' '||l.name),lower(?))>0
                            OR EXISTS(SELECT 1 FROM stock_transaction_item x JOIN product p USING(product_id)
                                WHERE x.stock_transaction_id=t.stock_transaction_id
                                  AND instr(lower(p.name||' '||COALESCE(p.sku,'')),lower(?))>0))
                     ORDER BY t.transaction_date DESC,i.consumption_issue_id DESC
                     """)) {
            statement.setLong(1, businessId);
            // Each date is bound twice, once for the IS NULL test and once for the comparison. A
            // null date disables that bound; LocalDate.toString gives the ISO form that date()
            // compares against.
            statement.setString(2, from == null ? null : from.toString());
            statement.setString(3, from == null ? null : from.toString());
            statement.setString(4, to == null ? null : to.toString());
            statement.setString(5, to == null ? null : to.toString());
            // Text is trimmed and lower-cased in SQL on both sides, so the match ignores case;
            // null text is bound as an empty string.
            statement.setString(6, text == null ? "" : text.trim());
            statement.setString(7, text == null ? "" : text.trim());
            try (ResultSet rows = statement.executeQuery()) {
                List<IssueRecord> records = new ArrayList<>();
                while (rows.next()) {
                    records.add(new IssueRecord(rows.getLong(1), rows.getString(2), rows.getString(3),
                            rows.getString(4), rows.getString(5), rows.getString(6), rows.getString(7),
                            rows.getInt(8), rows.getString(9), rows.getString(10), rows.getString(11),
                            rows.getString(12)));
                }
                return records;
            }
        }
    }

    /**
     * Lists an issue's lines in insertion order; the business id in the filter makes an issue of
     * another business return an empty list.
     */
    public List<IssueItem> listIssueLines(long businessId, long issueId) throws SQLException {
        try (Connection conn = RetailDatabase.openConnection();
             PreparedStatement statement = conn.prepareStatement("""
                     SELECT p.name,u.code,x.quantity FROM consumption_issue i
                     JOIN stock_transaction_item x USING(stock_transaction_id)
                     JOIN product p ON p.product_id=x.product_id JOIN unit u ON u.unit_id=x.unit_id
                     WHERE i.business_id=? AND i.consumption_issue_id=? ORDER BY x.stock_transaction_item_id
                     """)) {
            statement.setLong(1, businessId);
            statement.setLong(2, issueId);
            try (ResultSet rows = statement.executeQuery()) {
                List<IssueItem> lines = new ArrayList<>();
                while (rows.next()) {
                    lines.add(new IssueItem(rows.getString(1), rows.getString(2), rows.getBigDecimal(3)));
                }
                return lines;
            }
        }
    }
    /**
     * Blank input becomes null, and any other input is trimmed. E.g. "  " gives null and " Store A
     * " gives "Store A".
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

}
