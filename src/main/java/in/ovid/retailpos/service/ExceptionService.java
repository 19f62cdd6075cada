/*
 * Records, moves and posts stock exceptions against inventory lots, opening one connection per
 * public call. Every write first takes InventoryService's write lock, turns off auto-commit and
 * rolls back on any SQLException or RuntimeException, so a failed step leaves nothing behind. A
 * record starts as DRAFT in createException and moves through changeStatus. markPosted posts it
 * once it is APPROVED; postException does the same and also performs any missing submit and
 * approve steps. Posting compares the lot's quality revision with the one saved at creation, then
 * either cuts stock for a write-off or rewrites or splits the lot for a reclassification;
 * restoreLoss reverses a posted write-off once, and listLosses reports both.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stock exceptions on receipt lots: a draft is recorded with its quality assessment and evidence,
 * then submitted, approved and posted. A reclassification rewrites the lot's grade, disposition
 * and defects; a write-off takes the quantity out of stock. Posted losses are listed in the loss
 * report and can be corrected once by restoring the stock to quarantine.
 */
public class ExceptionService {
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; each evidence file must be from 1 byte up to this size,
     * and this is checked before any database work.
     */
    private static final int MAX_EVIDENCE_BYTES = 10 * 1024 * 1024;

    /**
     * One lot that still holds stock, as offered for selection; identifiers joins SKU, product
     * barcode and manufacturer GTIN with spaces, and defects is the comma-joined defect codes or
     * null.
     */
    public record ReceiptLot(long lot, String name, String barcode, String identifiers, String grade,
                             String disposition, String defects) {
        @Override public String toString() {
            // With name N, barcode T, grade G, disposition D and defects X this gives "N · T · G /
            // D · X"; a null or blank defect list drops the last part.
            return name + " · " + barcode + " · " + grade + " / " + disposition
                    + (defects == null || defects.isBlank() ? "" : " · " + defects);
        }
    }

    /**
     * One code from any of the four lists; saleAllowed is what isLotSellable reads for grades and
     * dispositions.
     */
    public record QualityMaster(String code, String name, boolean saleAllowed, boolean active) {
        @Override public String toString() { return code + " — " + name + (active ? "" : " (inactive)"); }
    }

    /**
     * cost is quantity times unit cost as listed. status reads REVERSED once a correction event
     * exists, even though the stored status stays POSTED.
     */
    public record ExceptionRecord(long id, String action, String status, BigDecimal quantity, BigDecimal cost,
                                  String barcode, String reason, String grade, String disposition, String notes) {
        @Override public String toString() {
            // The EX-id label matches the stock transaction number that posting writes.
            return "EX-" + id + " · " + action + " · " + status + " · " + quantity.toPlainString() + " · " + barcode;
        }
    }

    public record Evidence(long id, String filename) {
        @Override public String toString() { return filename; }
    }

    /**
     * For a correction row quantity is negative, and cost is quantity times unit cost, so summing
     * either column nets corrections against losses.
     */
    public record LossRow(String movement, String product, String reason, String grade, String disposition,
                          BigDecimal quantity, String unit, BigDecimal cost) {}

    /**
     * requestKey lets a repeated save return the first record; price is dropped for a write-off.
     */
    public record NewException(long businessId, long lot, BigDecimal quantity, String action, String reason,
                               String grade, String disposition, Set<String> defects, String notes,
                               BigDecimal price, LocalDate occurredOn, String requestKey, List<Path> evidence) {}

    /** The four quality code lists; each kind names its table. */
    public enum MasterKind {
        /**
         * Each table name is spliced into SQL text by listMasters, saveMaster and
         * requireActiveCode, so every table must have the code, name, sale_allowed and active
         * columns those queries use.
         */
        REASON("inventory_exception_reason"), GRADE("inventory_quality_grade"),
        DISPOSITION("inventory_disposition"), DEFECT("inventory_defect_type");

        private final String table;

        MasterKind(String table) { this.table = table; }

        public static List<MasterKind> all() { return List.of(values()); }
    }

    /**
     * The exception row as loaded for status changes, posting and correction; stockItem is null
     * unless a posted write-off set it.
     */
    private record Stored(long id, long lot, BigDecimal quantity, String action, String grade, String disposition,
                          String notes, BigDecimal price, LocalDate occurredOn, BigDecimal unitCost,
                          int sourceRevision, String status, Long stockItem) {}

    /**
     * Only lots with quantity above zero and a quality row (an inner join) are listed, ordered by
     * product name case-insensitively, then by lot id. There is no lock or transaction, as it only
     * reads.
     */
    public List<ReceiptLot> listReceiptLots(long businessId, Long userId) throws SQLException {
        try (Connection c = RetailDatabase.openConnection()) {
            requireAccess(c, businessId, userId);
            try (PreparedStatement st = c.prepareStatement("""
                    SELECT l.lot_id,p.name,l.barcode,
                           TRIM(COALESCE(p.sku,'')||' '||COALESCE(p.barcode,'')||' '||COALESCE(d.manufacturer_gtin,'')),
                           q.grade_code,q.disposition_code,
                           (SELECT group_concat(defect_code,',') FROM inventory_lot_defect WHERE lot_id=l.lot_id)
                    FROM inventory_lot l JOIN product p USING(product_id) LEFT JOIN product_detail d USING(product_id)
                    JOIN inventory_lot_quality q USING(lot_id)
                    WHERE l.business_id=? AND l.quantity>0 ORDER BY p.name COLLATE NOCASE,l.lot_id
                    """)) {
                st.setLong(1, businessId);
                try (ResultSet r = st.executeQuery()) {
                    List<ReceiptLot> lots = new ArrayList<>();
                    while (r.next()) lots.add(new ReceiptLot(r.getLong(1), r.getString(2), r.getString(3),
                            r.getString(4), r.getString(5), r.getString(6), r.getString(7)));
                    return lots;
                }
            }
        }
    }

    /**
     * No business or permission check; with activeOnly false, inactive codes are listed too.
     */
    public List<QualityMaster> listMasters(MasterKind kind, boolean activeOnly) throws SQLException {
        try (Connection c = RetailDatabase.openConnection();
             PreparedStatement st = c.prepareStatement("SELECT code,name,sale_allowed,active FROM " + kind.table
                     + (activeOnly ? " WHERE active=1" : "") + " ORDER BY code");
             ResultSet r = st.executeQuery()) {
            List<QualityMaster> masters = new ArrayList<>();
            while (r.next()) masters.add(new QualityMaster(r.getString(1), r.getString(2), r.getBoolean(3), r.getBoolean(4)));
            return masters;
        }
    }

    /**
     * Adds a code or renames and (de)activates an existing one. Sale eligibility is fixed when the
     * code is created, so lots already graded with it keep their meaning.
     */
    public void saveMaster(long businessId, MasterKind kind, String code, String name, boolean saleAllowed,
                           boolean active, Long userId) throws SQLException {
        // Blank or missing input is refused before any connection opens.
        if (kind == null || code == null || code.isBlank() || name == null || name.isBlank())
            throw new IllegalArgumentException("Enter the code and name.");
        try (Connection c = RetailDatabase.openConnection()) {
            c.setAutoCommit(false);
            try {
                // The lock is taken before the checks, so they see the same state the insert
                // writes against.
                InventoryService.acquireWriteLock(c);
                Jdbc.requireActiveBusiness(c, businessId, false);
                Jdbc.requirePermission(c, userId, "MASTERS");
                // On a conflict only name and active change, so sale_allowed keeps its first
                // value; the code is trimmed and upper-cased in the root locale, so " ab " and
                // "AB" are the same code.
                Jdbc.executeUpdate(c, "INSERT INTO " + kind.table + "(code,name,sale_allowed,active) VALUES(?,?,?,?)"
                                + " ON CONFLICT(code) DO UPDATE SET name=excluded.name,active=excluded.active",
                        code.trim().toUpperCase(java.util.Locale.ROOT), name.trim(), saleAllowed, active);
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
        }
    }

    /**
     * Saves a DRAFT exception with its defects and evidence. A repeat with the same request key and
     * the same details returns the first record; different details under that key are refused.
     */
    public long createException(NewException request, Long userId) throws SQLException {
        if (request == null) throw new IllegalArgumentException("Enter the exception details.");
        // stripTrailingZeros then scale refuses fractions: 3.00 becomes 3 with scale 0 and passes,
        // while 2.5 keeps scale 1 and fails.
        if (request.quantity() == null || request.quantity().signum() <= 0
                || request.quantity().stripTrailingZeros().scale() > 0)
            throw new IllegalArgumentException("Enter a whole quantity greater than zero.");
        // Objects.toString turns a null action into "", so it fails the set check instead of
        // throwing.
        if (!Set.of("RECLASSIFY", "WRITE_OFF").contains(Objects.toString(request.action(), "")))
            throw new IllegalArgumentException("Choose reclassify or write-off.");
        if (request.reason() == null || request.grade() == null || request.disposition() == null)
            throw new IllegalArgumentException("Select stock, reason, grade and disposition.");
        if (request.notes() == null || request.notes().isBlank())
            throw new IllegalArgumentException("Describe the damage, shortage or decision.");
        // LocalDate.now() uses the system default time zone to decide what today is.
        if (request.occurredOn() == null || request.occurredOn().isAfter(LocalDate.now()))
            throw new IllegalArgumentException("Enter an occurrence date on or before today.");
        if (request.requestKey() == null || request.requestKey().isBlank())
            throw new IllegalArgumentException("An exception save reference is required.");
        // A write-off never carries a price, whatever the request held, so the fingerprint and the
        // stored row agree.
        BigDecimal price = "WRITE_OFF".equals(request.action()) ? null : request.price();
        if (price != null && price.signum() < 0) throw new IllegalArgumentException("Price cannot be negative.");
        // A TreeSet sorts the defect codes and drops duplicates, so the same set in any order
        // gives the same fingerprint and rows.
        Set<String> defects = new TreeSet<>(request.defects() == null ? Set.of() : request.defects());
        List<byte[]> contents = new ArrayList<>();
        StringBuilder payload = new StringBuilder();
        // Files are read and sized before the connection opens, so a bad file fails without
        // touching the database.
        for (Path file : request.evidence() == null ? List.<Path>of() : request.evidence()) {
            byte[] content;
            try {
                content = Files.readAllBytes(file);
            } catch (IOException e) {
                throw new IllegalArgumentException("Evidence file cannot be read: " + file.getFileName(), e);
            }
            if (content.length == 0 || content.length > MAX_EVIDENCE_BYTES)
                throw new IllegalArgumentException("Evidence must be between 1 byte and 10 MB: " + file.getFileName());
            contents.add(content);
            // Each file adds "name:hash;" to the payload, so renaming, changing or reordering a
            // file changes the fingerprint.
            payload.append(file.getFileName()).append(':').append(sha256(content)).append(';');
        }
        // The fingerprint is the SHA-256 of every detail joined by "|". Quantity and price go
        // through stripTrailingZeros, so 5 and 5.00 match, and notes are trimmed.
        String fingerprint = sha256(String.join("|", String.valueOf(request.businessId()), String.valueOf(request.lot()),
                request.quantity().stripTrailingZeros().toPlainString(), request.action(), request.reason(), request.grade(),
                request.disposition(), String.join(",", defects), request.notes().trim(),
                price == null ? "" : price.stripTrailingZeros().toPlainString(), request.occurredOn().toString(),
                payload.toString()).getBytes(StandardCharsets.UTF_8));
        try (Connection c = RetailDatabase.openConnection()) {
            c.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(c);
                // Access is checked inside the transaction, after the lock.
                requireAccess(c, request.businessId(), userId);
                try (PreparedStatement st = c.prepareStatement(
                        "SELECT exception_id,fingerprint FROM inventory_exception WHERE business_id=? AND request_key=?")) {
                    // The key is trimmed here and on insert, so keys that differ only by
                    // surrounding spaces are one key.
                    Jdbc.bindParameters(st, request.businessId(), request.requestKey().trim());
                    try (ResultSet r = st.executeQuery()) {
                        // A known key with the same fingerprint commits the empty transaction and
                        // returns the old id; nothing is written again, even if the lot has
                        // changed since.
                        if (r.next()) {
                            if (!fingerprint.equals(r.getString(2)))
                                throw new IllegalArgumentException("This exception reference was already saved with different details.");
                            long existing = r.getLong(1);
                            c.commit();
                            return existing;
                        }
                    }
                }
                // A lot of another business is reported as unavailable, with the same wording
                // whatever the reason.
                Jdbc.InventoryLot lot = Jdbc.loadInventoryLot(c, request.lot());
                if (lot.business() != request.businessId()) throw new IllegalArgumentException("Inventory tag unavailable.");
                if (lot.quantity().compareTo(request.quantity()) < 0)
                    throw new IllegalArgumentException("The affected quantity exceeds the stock on this tag.");
                // Each code must be active at save time; defects are checked one by one in sorted
                // order.
                requireActiveCode(c, MasterKind.REASON, request.reason());
                requireActiveCode(c, MasterKind.GRADE, request.grade());
                requireActiveCode(c, MasterKind.DISPOSITION, request.disposition());
                for (String defect : defects) requireActiveCode(c, MasterKind.DEFECT, defect);
                // The lot's current quality revision is kept so posting can refuse if the lot
                // changed in between.
                long revision = Jdbc.queryForLong(c, "SELECT revision FROM inventory_lot_quality WHERE lot_id=?", lot.id());
                // unit_cost is copied from the lot now, so the loss is valued at the cost at
                // recording time.
                long id = Jdbc.executeUpdate(c, """
                        INSERT INTO inventory_exception(business_id,request_key,fingerprint,lot_id,quantity,action,reason_code,
                            grade_code,disposition_code,notes,price,occurred_on,unit_cost,source_revision,created_by)
                        VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                        """, request.businessId(), request.requestKey().trim(), fingerprint, lot.id(), request.quantity(),
                        request.action(), request.reason(), request.grade(), request.disposition(), request.notes().trim(),
                        price, request.occurredOn().toString(), lot.cost(), revision, userId);
                for (String defect : defects)
                    Jdbc.executeUpdate(c, "INSERT INTO inventory_exception_defect(exception_id,defect_code) VALUES(?,?)", id, defect);
                // contents was filled in the order of request.evidence(), so index i matches file
                // i there; the hash is recomputed from the same bytes.
                for (int i = 0; i < contents.size(); i++)
                    Jdbc.executeUpdate(c, "INSERT INTO inventory_exception_evidence(exception_id,filename,sha256,content) VALUES(?,?,?,?)",
                            id, request.evidence().get(i).getFileName().toString(), sha256(contents.get(i)), contents.get(i));
                addEvent(c, id, "DRAFT", userId, "Recorded");
                c.commit();
                return id;
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
        }
    }

    /** Submits, approves, rejects or cancels; the database allows only the documented transitions. */
    public void changeStatus(long businessId, long id, String status, String reason, Long userId) throws SQLException {
        // Objects.toString makes a null status "" so it fails this check rather than throwing.
        if (!Set.of("SUBMITTED", "APPROVED", "REJECTED", "CANCELLED").contains(Objects.toString(status, "")))
            throw new IllegalArgumentException("Choose a valid exception status.");
        // Only rejecting and cancelling need a reason; submitting and approving record the status
        // name as the event note.
        if (Set.of("REJECTED", "CANCELLED").contains(status) && (reason == null || reason.isBlank()))
            throw new IllegalArgumentException("Enter the reason for this decision.");
        try (Connection c = RetailDatabase.openConnection()) {
            c.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(c);
                requireAccess(c, businessId, userId);
                // Called only to confirm the record exists for this business; which transitions
                // are allowed is left to the database.
                loadException(c, businessId, id);
                moveTo(c, id, status, reason, userId);
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
        }
    }

    /** Posts a fresh record in one step: a draft is submitted and approved on the way. */
    public void postException(long businessId, long id, Long userId) throws SQLException {
        post(businessId, id, userId, true);
    }

    /** Posts an APPROVED record. */
    public void markPosted(long businessId, long id, Long userId) throws SQLException {
        post(businessId, id, userId, false);
    }

    /**
     * Shared by postException and markPosted; advance decides whether missing submit and approve
     * steps are performed first.
     */
    private void post(long businessId, long id, Long userId, boolean advance) throws SQLException {
        try (Connection c = RetailDatabase.openConnection()) {
            c.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(c);
                requireAccess(c, businessId, userId);
                Stored exception = loadException(c, businessId, id);
                // Both tests use the status read before any move. A DRAFT goes to SUBMITTED here
                // and then on to APPROVED on the next line; a SUBMITTED record only gets the
                // approval; an APPROVED one gets neither.
                if (advance && exception.status().equals("DRAFT")) moveTo(c, id, "SUBMITTED", null, userId);
                if (advance && !exception.status().equals("APPROVED")) moveTo(c, id, "APPROVED", null, userId);
                Jdbc.InventoryLot lot = Jdbc.loadInventoryLot(c, exception.lot());
                // The lot must still be as assessed: any later condition or price change bumps the
                // quality revision.
                if (Jdbc.queryForLong(c, "SELECT revision FROM inventory_lot_quality WHERE lot_id=?", lot.id())
                        != exception.sourceRevision())
                    throw new IllegalArgumentException("The tag changed after this exception was recorded. Cancel it and record a new one.");
                // Checked again at posting, because stock may have left the lot since the draft
                // was saved.
                if (lot.quantity().compareTo(exception.quantity()) < 0)
                    throw new IllegalArgumentException("The affected quantity exceeds the stock on this tag.");
                // Jdbc.verifyStockMatchesLots runs for the lot's product and location before
                // anything changes; if it throws, the whole post rolls back.
                Jdbc.verifyStockMatchesLots(c, lot.product(), lot.location());
                long resultLot = lot.id();
                Long stockItem = null;
                // A write-off needs STOCK_WRITE_OFF in addition to the STOCK_ADJUSTMENT checked by
                // requireAccess.
                if (exception.action().equals("WRITE_OFF")) {
                    Jdbc.requirePermission(c, userId, "STOCK_WRITE_OFF");
                    // The quantity>=? condition means no row matches when the lot is short, rather
                    // than letting it go below zero.
                    Jdbc.executeSingleUpdate(c, "UPDATE inventory_lot SET quantity=quantity-? WHERE lot_id=? AND quantity>=?",
                            exception.quantity(), lot.id(), exception.quantity());
                    // Number EX-id and key STOCK_EXCEPTION:id tie the movement to this exception;
                    // the returned line id is saved on the record, which is how listLosses joins
                    // to it.
                    stockItem = postStock(c, "ADJUSTMENT_OUT", "OUT", "EX-" + id, "STOCK_EXCEPTION:" + id, id, lot,
                            exception.quantity(), exception.notes());
                    // productName falls back to "this item" if the product row is missing.
                    InventoryService.recordStockOut(c, lot.location(), lot.product(), exception.quantity(),
                            productName(c, lot.product()));
                } else {
                    // Either the lot's own id or, for a partial quantity, the id of the new split
                    // tag.
                    resultLot = reclassify(c, exception, lot, userId);
                }
                // status='APPROVED' in the WHERE clause means a record that is not approved
                // matches no row, which is the only approval check on the markPosted path.
                Jdbc.executeSingleUpdate(c, """
                        UPDATE inventory_exception SET status='POSTED',posted_by=?,result_lot_id=?,stock_item_id=?
                        WHERE exception_id=? AND status='APPROVED'
                        """, userId, resultLot, stockItem, id);
                addEvent(c, id, "POSTED", userId, "Posted");
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
        }
    }

    /**
     * Applies the assessment. The condition and price are written first, because that update makes
     * the lot trigger reset the quality row and clear its defects; the assessment follows. Part of
     * a lot is split off into a new tag that carries the new quality.
     */
    private long reclassify(Connection c, Stored exception, Jdbc.InventoryLot lot, Long userId) throws SQLException {
        // QUARANTINE disposition comes first. Otherwise grade A with no defect rows gives GOOD,
        // and anything else gives DEFECT; for example grade A with one defect gives DEFECT.
        String condition = exception.disposition().equals("QUARANTINE") ? "QUARANTINE"
                : exception.grade().equals("A") && Jdbc.queryForLong(c,
                "SELECT COUNT(*) FROM inventory_exception_defect WHERE exception_id=?", exception.id()) == 0 ? "GOOD" : "DEFECT";
        // The lot's defect text is the exception notes, or null when the condition is GOOD.
        String defect = condition.equals("GOOD") ? null : exception.notes();
        long target = lot.id();
        // A partial quantity splits the lot. With a lot of 10 and an exception of 4, the lot drops
        // to 6 and a new tag of 4 is inserted with parent_lot_id pointing back, a new I-series
        // barcode and individual 0. An equal quantity rewrites the lot itself.
        if (lot.quantity().compareTo(exception.quantity()) > 0) {
            Jdbc.executeSingleUpdate(c, "UPDATE inventory_lot SET quantity=quantity-? WHERE lot_id=?", exception.quantity(), lot.id());
            // The new tag copies the source's cost, image and links, and takes the new condition,
            // defect text and price.
            target = Jdbc.executeUpdate(c, """
                    INSERT INTO inventory_lot(business_id,product_id,stock_location_id,barcode,purchase_item_id,receipt_stock_item_id,
                        parent_lot_id,individual,received_quantity,quantity,unit_cost,condition,defect,image_uri,selling_price)
                    SELECT business_id,product_id,stock_location_id,?,purchase_item_id,receipt_stock_item_id,lot_id,0,?,?,unit_cost,?,?,image_uri,?
                    FROM inventory_lot WHERE lot_id=?
                    """, Jdbc.nextSku(c, lot.business(), "I"), exception.quantity(), exception.quantity(), condition, defect,
                    exception.price(), lot.id());
        } else {
            Jdbc.executeSingleUpdate(c, "UPDATE inventory_lot SET condition=?,defect=?,selling_price=? WHERE lot_id=?",
                    condition, defect, exception.price(), lot.id());
        }
        // The assessment goes onto the target tag; assessed=1 is what makes conditionDisclosure
        // show grade and disposition from now on.
        Jdbc.executeSingleUpdate(c, "UPDATE inventory_lot_quality SET grade_code=?,disposition_code=?,assessed=1 WHERE lot_id=?",
                exception.grade(), exception.disposition(), target);
        // Copies the exception's defect codes onto the target tag, replacing the set that the
        // condition update cleared.
        Jdbc.executeUpdate(c, "INSERT INTO inventory_lot_defect(lot_id,defect_code) SELECT ?,defect_code FROM inventory_exception_defect WHERE exception_id=?",
                target, exception.id());
        // The event keeps the source lot's old condition and price beside the new ones, with the
        // quantity moved.
        Jdbc.executeUpdate(c, """
                INSERT INTO inventory_condition_event(lot_id,source_lot_id,quantity,old_condition,new_condition,defect,image_uri,old_price,new_price,user_id)
                VALUES(?,?,?,?,?,?,?,?,?,?)
                """, target, lot.id(), exception.quantity(), lot.condition(), condition, defect, lot.image(), lot.price(),
                exception.price(), userId);
        return target;
    }

    /**
     * Corrects a posted write-off whose stock turned out to be present: the quantity comes back
     * into stock as a quarantined tag that needs assessment before sale. The posted record is
     * final and stays as it is; the correction is kept as a REVERSED event, and a loss can be
     * corrected only once.
     */
    public void restoreLoss(long businessId, long id, String reason, Long userId) throws SQLException {
        if (reason == null || reason.isBlank())
            throw new IllegalArgumentException("Enter a correction reason explaining why this stock is physically present.");
        try (Connection c = RetailDatabase.openConnection()) {
            c.setAutoCommit(false);
            try {
                InventoryService.acquireWriteLock(c);
                requireAccess(c, businessId, userId);
                Jdbc.requirePermission(c, userId, "STOCK_WRITE_OFF");
                Stored exception = loadException(c, businessId, id);
                if (!exception.action().equals("WRITE_OFF") || !exception.status().equals("POSTED"))
                    throw new IllegalArgumentException("Select a posted loss to correct.");
                // Once-only is enforced by looking for a REVERSED event, because the record's
                // status stays POSTED.
                if (Jdbc.queryForLong(c, "SELECT COUNT(*) FROM inventory_exception_event WHERE exception_id=? AND status='REVERSED'", id) > 0)
                    throw new IllegalArgumentException("This loss was already corrected.");
                Jdbc.InventoryLot lot = Jdbc.loadInventoryLot(c, exception.lot());
                long target = lot.id();
                // An emptied lot is refilled in place. A lot that still holds stock keeps it, and
                // the restored quantity goes to a new quarantined child tag instead of joining the
                // stock already there.
                if (lot.quantity().signum() == 0) {
                    Jdbc.executeSingleUpdate(c, "UPDATE inventory_lot SET quantity=?,condition='QUARANTINE',defect=? WHERE lot_id=?",
                            exception.quantity(), reason.trim(), lot.id());
                } else {
                    target = Jdbc.executeUpdate(c, """
                            INSERT INTO inventory_lot(business_id,product_id,stock_location_id,barcode,purchase_item_id,receipt_stock_item_id,
                                parent_lot_id,individual,received_quantity,quantity,unit_cost,condition,defect)
                            SELECT business_id,product_id,stock_location_id,?,purchase_item_id,receipt_stock_item_id,lot_id,0,?,?,unit_cost,'QUARANTINE',?
                            FROM inventory_lot WHERE lot_id=?
                            """, Jdbc.nextSku(c, lot.business(), "I"), exception.quantity(), exception.quantity(), reason.trim(), lot.id());
                }
                // The target is reloaded so the movement names the refilled or new tag. postStock
                // always writes reference type STOCK_EXCEPTION, so this ADJUSTMENT_IN is the row
                // listLosses reports as the correction.
                postStock(c, "ADJUSTMENT_IN", "IN", "EX-" + id + "-R", "STOCK_EXCEPTION_CORRECTION:" + id, id,
                        Jdbc.loadInventoryLot(c, target), exception.quantity(), reason.trim());
                // Adds the quantity back at the lot's location, the counterpart of recordStockOut
                // in posting.
                InventoryService.addStock(c, lot.location(), lot.product(), exception.quantity());
                addEvent(c, id, "REVERSED", userId, reason.trim());
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
        }
    }

    /** Lists the business's exceptions, newest first; a corrected loss shows as REVERSED. */
    public List<ExceptionRecord> listExceptions(long businessId, Long userId) throws SQLException {
        // cost is quantity times unit cost, rounded in SQL to 9 decimal places.
        try (Connection c = RetailDatabase.openConnection()) {
            requireAccess(c, businessId, userId);
            try (PreparedStatement st = c.prepareStatement("""
                    SELECT e.exception_id,e.action,
                           CASE WHEN EXISTS(SELECT 1 FROM inventory_exception_event v WHERE v.exception_id=e.exception_id AND v.status='REVERSED')
                                THEN 'REVERSED' ELSE e.status END,
                           e.quantity,ROUND(e.quantity*e.unit_cost,9),l.barcode,e.reason_code,e.grade_code,e.disposition_code,e.notes
                    FROM inventory_exception e JOIN inventory_lot l USING(lot_id)
                    WHERE e.business_id=? ORDER BY e.exception_id DESC
                    """)) {
                st.setLong(1, businessId);
                try (ResultSet r = st.executeQuery()) {
                    List<ExceptionRecord> rows = new ArrayList<>();
                    while (r.next()) rows.add(new ExceptionRecord(r.getLong(1), r.getString(2), r.getString(3),
                            r.getBigDecimal(4), r.getBigDecimal(5), r.getString(6), r.getString(7), r.getString(8),
                            r.getString(9), r.getString(10)));
                    return rows;
                }
            }
        }
    }

    /**
     * Gives one line per event in event order: time · status · user display name or username ·
     * notes. The inner join with app_user leaves out events whose user has no row.
     */
    public String loadHistory(long businessId, long id, Long userId) throws SQLException {
        try (Connection c = RetailDatabase.openConnection()) {
            requireAccess(c, businessId, userId);
            loadException(c, businessId, id);
            try (PreparedStatement st = c.prepareStatement("""
                    SELECT v.created_at,v.status,COALESCE(u.display_name,u.username),v.notes
                    FROM inventory_exception_event v JOIN app_user u USING(user_id)
                    WHERE v.exception_id=? ORDER BY v.event_id
                    """)) {
                st.setLong(1, id);
                try (ResultSet r = st.executeQuery()) {
                    StringBuilder history = new StringBuilder();
                    while (r.next()) history.append(r.getString(1)).append(" · ").append(r.getString(2)).append(" · ")
                            .append(r.getString(3)).append(" · ").append(r.getString(4)).append('\n');
                    return history.toString();
                }
            }
        }
    }

    public List<Evidence> listEvidence(long businessId, long id, Long userId) throws SQLException {
        try (Connection c = RetailDatabase.openConnection()) {
            requireAccess(c, businessId, userId);
            // Confirms the exception belongs to the business before its files are listed.
            loadException(c, businessId, id);
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT evidence_id,filename FROM inventory_exception_evidence WHERE exception_id=? ORDER BY evidence_id")) {
                st.setLong(1, id);
                try (ResultSet r = st.executeQuery()) {
                    List<Evidence> evidence = new ArrayList<>();
                    while (r.next()) evidence.add(new Evidence(r.getLong(1), r.getString(2)));
                    return evidence;
                }
            }
        }
    }

    /**
     * The join with inventory_exception limits the file to the given business; an id from another
     * business gives the same "Evidence unavailable." as a missing one.
     */
    public byte[] loadEvidence(long businessId, long evidenceId, Long userId) throws SQLException {
        try (Connection c = RetailDatabase.openConnection()) {
            requireAccess(c, businessId, userId);
            try (PreparedStatement st = c.prepareStatement("""
                    SELECT v.content FROM inventory_exception_evidence v JOIN inventory_exception e USING(exception_id)
                    WHERE v.evidence_id=? AND e.business_id=?
                    """)) {
                Jdbc.bindParameters(st, evidenceId, businessId);
                try (ResultSet r = st.executeQuery()) {
                    if (!r.next()) throw new IllegalArgumentException("Evidence unavailable.");
                    return r.getBytes(1);
                }
            }
        }
    }

    /**
     * Posted write-offs by occurrence date, and their corrections by correction date with negative
     * quantity and cost, filtered by product, reason, grade or disposition.
     */
    public List<LossRow> listLosses(long businessId, LocalDate from, LocalDate through, String text, Long userId)
            throws SQLException {
        // A period of one day is allowed, as from may equal through; the bounds are compared as
        // ISO date text in SQL.
        if (from == null || through == null || from.isAfter(through))
            throw new IllegalArgumentException("Choose a valid report period.");
        try (Connection c = RetailDatabase.openConnection()) {
            requireAccess(c, businessId, userId);
            // The first branch takes posted write-offs dated by occurred_on. The second takes
            // correction movements dated by their transaction date, with negated quantity. Both
            // are filtered on the combined text and ordered by day, then by exception id, with the
            // larger quantity first.
            try (PreparedStatement st = c.prepareStatement("""
                    SELECT * FROM (
                      SELECT t.transaction_number movement,e.occurred_on day,e.exception_id id,p.name product,r.name reason,
                             e.grade_code grade,e.disposition_code disposition,e.quantity quantity,e.unit_cost cost,u.code unit
                      FROM inventory_exception e JOIN stock_transaction_item i ON i.stock_transaction_item_id=e.stock_item_id
                      JOIN stock_transaction t USING(stock_transaction_id)
                      JOIN product p ON p.product_id=i.product_id JOIN unit u ON u.unit_id=p.unit_id
                      JOIN inventory_exception_reason r ON r.code=e.reason_code
                      WHERE e.business_id=? AND e.status='POSTED' AND e.action='WRITE_OFF'
                      UNION ALL
                      SELECT t.transaction_number,date(t.transaction_date),e.exception_id,p.name,r.name,
                             e.grade_code,e.disposition_code,-e.quantity,e.unit_cost,u.code
                      FROM inventory_exception e JOIN stock_transaction t
                        ON t.reference_type='STOCK_EXCEPTION' AND t.reference_id=e.exception_id AND t.transaction_type='ADJUSTMENT_IN'
                      JOIN product p ON p.product_id=(SELECT product_id FROM inventory_lot WHERE lot_id=e.lot_id)
                      JOIN unit u ON u.unit_id=p.unit_id
                      JOIN inventory_exception_reason r ON r.code=e.reason_code
                      WHERE e.business_id=?)
                    WHERE day BETWEEN ? AND ?
                      AND instr(lower(product||' '||reason||' '||grade||' '||disposition),lower(?))>0
                    ORDER BY day,id,quantity DESC
                    """)) {
                // businessId is bound once for each branch, and a null filter is bound as an empty
                // string; lower on both sides makes matching case-insensitive.
                Jdbc.bindParameters(st, businessId, businessId, from.toString(), through.toString(),
                        text == null ? "" : text.trim());
                try (ResultSet r = st.executeQuery()) {
                    List<LossRow> rows = new ArrayList<>();
                    while (r.next()) {
                        // Cost is quantity times unit cost, so a correction of -3 at 2.50 gives
                        // -7.50.
                        BigDecimal quantity = r.getBigDecimal("quantity");
                        rows.add(new LossRow(r.getString("movement"), r.getString("product"), r.getString("reason"),
                                r.getString("grade"), r.getString("disposition"), quantity, r.getString("unit"),
                                quantity.multiply(r.getBigDecimal("cost"))));
                    }
                    return rows;
                }
            }
        }
    }

    /** Stock exceptions show for a user who may adjust stock when the module is on for the active business. */
    public boolean isEnabledFor(Long userId) throws SQLException {
        // A null user never sees the module. The business is the lowest-id active one, and a
        // failed permission check becomes false instead of an error.
        if (userId == null) return false;
        try (Connection c = RetailDatabase.openConnection();
             PreparedStatement st = c.prepareStatement("SELECT business_id FROM business WHERE active=1 ORDER BY business_id LIMIT 1");
             ResultSet r = st.executeQuery()) {
            if (!r.next() || !new BusinessFeatures().isEnabled(c, r.getLong(1), "STOCK_EXCEPTIONS")) return false;
            try {
                Jdbc.requirePermission(c, userId, "STOCK_ADJUSTMENT");
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    /** A lot may be sold only when both its grade and its disposition allow sale. */
    public static boolean isLotSellable(Connection c, long lotId) throws SQLException {
        // A lot with no quality row, or whose grade or disposition code is missing from its list,
        // returns false.
        try (PreparedStatement st = c.prepareStatement("""
                SELECT g.sale_allowed=1 AND d.sale_allowed=1 FROM inventory_lot_quality q
                JOIN inventory_quality_grade g ON g.code=q.grade_code JOIN inventory_disposition d ON d.code=q.disposition_code
                WHERE q.lot_id=?
                """)) {
            st.setLong(1, lotId);
            try (ResultSet r = st.executeQuery()) {
                return r.next() && r.getBoolean(1);
            }
        }
    }

    /**
     * The condition text disclosed on the sale: an assessed lot shows grade / disposition and any
     * defect codes, as the labels do; otherwise the lot's own condition.
     */
    public static String conditionDisclosure(Connection c, Jdbc.InventoryLot lot) throws SQLException {
        // Defect codes are read in code order and joined by ", ". For example grade G, disposition
        // D and defects X and Y give "G / D: X, Y"; an unassessed lot falls back to
        // Jdbc.describeCondition.
        try (PreparedStatement st = c.prepareStatement("""
                SELECT q.grade_code||' / '||q.disposition_code,
                       (SELECT group_concat(defect_code,', ') FROM (SELECT defect_code FROM inventory_lot_defect WHERE lot_id=q.lot_id ORDER BY defect_code))
                FROM inventory_lot_quality q WHERE q.lot_id=? AND q.assessed=1
                """)) {
            st.setLong(1, lot.id());
            try (ResultSet r = st.executeQuery()) {
                if (!r.next()) return Jdbc.describeCondition(lot);
                return r.getString(2) == null ? r.getString(1) : r.getString(1) + ": " + r.getString(2);
            }
        }
    }

    /**
     * Every public method here that takes a business and user calls this first.
     */
    private static void requireAccess(Connection c, long businessId, Long userId) throws SQLException {
        Jdbc.requireActiveBusiness(c, businessId, false);
        Jdbc.requirePermission(c, userId, "STOCK_ADJUSTMENT");
    }

    /**
     * The kind's name, lower-cased, goes into the message, for example "Select an active grade
     * code."
     */
    private static void requireActiveCode(Connection c, MasterKind kind, String code) throws SQLException {
        if (Jdbc.queryForLong(c, "SELECT COUNT(*) FROM " + kind.table + " WHERE code=? AND active=1", code) == 0)
            throw new IllegalArgumentException("Select an active " + kind.name().toLowerCase(java.util.Locale.ROOT) + " code.");
    }

    /**
     * stock_item_id is read with getLong and then wasNull, so a NULL column becomes null rather
     * than 0; occurred_on must be ISO date text for LocalDate.parse.
     */
    private static Stored loadException(Connection c, long businessId, long id) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("""
                SELECT exception_id,lot_id,quantity,action,grade_code,disposition_code,notes,price,occurred_on,unit_cost,
                       source_revision,status,stock_item_id
                FROM inventory_exception WHERE exception_id=? AND business_id=?
                """)) {
            Jdbc.bindParameters(st, id, businessId);
            try (ResultSet r = st.executeQuery()) {
                if (!r.next()) throw new IllegalArgumentException("Exception unavailable.");
                long stockItem = r.getLong(13);
                return new Stored(r.getLong(1), r.getLong(2), r.getBigDecimal(3), r.getString(4), r.getString(5),
                        r.getString(6), r.getString(7), r.getBigDecimal(8), LocalDate.parse(r.getString(9)),
                        r.getBigDecimal(10), r.getInt(11), r.getString(12), r.wasNull() ? null : stockItem);
            }
        }
    }

    /** One status step with its event; approving and rejecting need the approval permission. */
    private static void moveTo(Connection c, long id, String status, String reason, Long userId) throws SQLException {
        // Approving and rejecting need EXCEPTION_APPROVE; submitting and cancelling need only the
        // access already checked.
        if (Set.of("APPROVED", "REJECTED").contains(status)) Jdbc.requirePermission(c, userId, "EXCEPTION_APPROVE");
        if (status.equals("APPROVED"))
            Jdbc.executeSingleUpdate(c, "UPDATE inventory_exception SET status=?,approved_by=? WHERE exception_id=?", status, userId, id);
        else Jdbc.executeSingleUpdate(c, "UPDATE inventory_exception SET status=? WHERE exception_id=?", status, id);
        // Without a reason, the status name itself becomes the event note.
        addEvent(c, id, status, userId, reason == null || reason.isBlank() ? status : reason.trim());
    }

    private static void addEvent(Connection c, long id, String status, Long userId, String notes) throws SQLException {
        Jdbc.executeUpdate(c, "INSERT INTO inventory_exception_event(exception_id,status,user_id,notes) VALUES(?,?,?,?)",
                id, status, userId, notes);
    }

    /** Writes one completed stock transaction with a single line for the lot and returns the line id. */
    private static long postStock(Connection c, String type, String movement, String number, String key, long id,
                                  Jdbc.InventoryLot lot, BigDecimal quantity, String notes) throws SQLException {
        // The transaction is inserted as DRAFT together with its one line, and then set to
        // COMPLETED.
        long transaction = Jdbc.executeUpdate(c, """
                INSERT INTO stock_transaction(transaction_number,transaction_date,transaction_type,reference_type,reference_id,
                    idempotency_key,stock_location_id,notes,status)
                VALUES(?,?,?,'STOCK_EXCEPTION',?,?,?,?,'DRAFT')
                """, number, LocalDate.now().toString(), type, id, key, lot.location(), notes);
        // unit_id comes from the product row and base_quantity equals quantity, so the movement is
        // counted in the product's own unit at the lot's cost.
        long item = Jdbc.executeUpdate(c, """
                INSERT INTO stock_transaction_item(stock_transaction_id,product_id,stock_location_id,movement_type,quantity,
                    unit_id,base_quantity,unit_cost,inventory_lot_id)
                SELECT ?,product_id,?,?,?,unit_id,?,?,? FROM product WHERE product_id=?
                """, transaction, lot.location(), movement, quantity, quantity, lot.cost(), lot.id(), lot.product());
        Jdbc.executeSingleUpdate(c, "UPDATE stock_transaction SET status='COMPLETED' WHERE stock_transaction_id=?", transaction);
        return item;
    }

    private static String productName(Connection c, long productId) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("SELECT name FROM product WHERE product_id=?")) {
            st.setLong(1, productId);
            try (ResultSet r = st.executeQuery()) {
                return r.next() ? r.getString(1) : "this item";
            }
        }
    }

    /**
     * Lowercase hex of SHA-256. Every Java platform must support SHA-256, so the exception is only
     * wrapped, not expected.
     */
    private static String sha256(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
