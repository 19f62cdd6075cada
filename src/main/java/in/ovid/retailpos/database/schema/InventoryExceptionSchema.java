/*
 * Builds the inventory exception store in one pass over a single Statement: four seeded code
 * lookup tables, a quality record per lot that triggers on inventory_lot keep in step, and an
 * exception table with its defects, evidence files and status events. Quality rows are created and
 * reset by triggers on inventory_lot, so any change to a lot's condition discards earlier grading
 * and recorded lot defects. Exceptions follow a fixed status workflow that triggers enforce, their
 * payload never changes after insert, and their child rows are append-only. Tables are created
 * without IF NOT EXISTS, so the method runs once per database, and inventory_lot must already
 * exist because triggers attach to it.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class InventoryExceptionSchema {

    private InventoryExceptionSchema() {
    }

    /**
     * A failure in any statement throws and skips everything after it; whether earlier statements
     * persist depends on the connection's transaction mode.
     */
    public static void createInventoryExceptionSchema(final Connection connection) throws SQLException {
        try (final Statement s = connection.createStatement()) {
            // The code lookup tables all share one layout
            for (final String table : new String[]{"inventory_exception_reason", "inventory_defect_type", "inventory_quality_grade", "inventory_disposition"}) {
                // code is compared case-insensitively, so 'a' and 'A' are the same key;
                // sale_allowed defaults to 0, which the reason and defect seeds below rely on
                // because they omit it.
                s.execute("CREATE TABLE " + table + "(code TEXT PRIMARY KEY COLLATE NOCASE,name TEXT NOT NULL,active INTEGER NOT NULL DEFAULT 1 CHECK(active IN(0,1)),sale_allowed INTEGER NOT NULL DEFAULT 0 CHECK(sale_allowed IN(0,1)))");
            }
            // Only grades D and E block sale; UNCLASSIFIED stays sellable and is the grade the lot
            // triggers give to any lot whose condition is not GOOD.
            s.execute("INSERT INTO inventory_quality_grade(code,name,sale_allowed) VALUES ('A','Perfect',1),('B','Minor defect',1),('C','Moderate defect',1),('D','Major defect',0),('E','Unsellable',0),('R','Repaired',1),('UNCLASSIFIED','Legacy defect',1)");
            // Only SALE, DISCOUNT and CLEARANCE allow sale; SALE and QUARANTINE are the two
            // dispositions the lot triggers assign.
            s.execute("INSERT INTO inventory_disposition(code,name,sale_allowed) VALUES ('SALE','Available for sale',1),('DISCOUNT','Discounted sale',1),('CLEARANCE','Clearance',1),('INSPECTION','Under inspection',0),('REPAIR','Under repair',0),('SUPPLIER_RETURN','Supplier return pending',0),('QUARANTINE','Quarantined',0),('DISPOSAL','Disposal pending',0),('MISSING','Missing under investigation',0)");
            s.execute("INSERT INTO inventory_exception_reason(code,name) VALUES ('THEFT','Theft'),('RODENTS','Rodent damage'),('HANDLING','Handling damage / breakage'),('WEATHER','Weather damage'),('POWER','Power failure'),('MISSING','Unexplained shortage'),('MANUFACTURING','Manufacturing defect'),('TRANSIT','Transit damage'),('OTHER','Other')");
            s.execute("INSERT INTO inventory_defect_type(code,name) VALUES ('STITCHING','Improper stitching'),('PRINT','Printing defect'),('ZIP','Missing or broken zip'),('BUTTON','Missing button'),('STAIN','Stains'),('TEAR','Torn fabric'),('PACKAGING','Damaged packaging'),('BREAKAGE','Breakage'),('OTHER','Other defect')");

            // One quality row per lot, keyed by lot_id; revision starts at 0 and the change
            // trigger adds 1 on every lot change, while assessed starts at 0 and is cleared again
            // by that trigger.
            s.execute("CREATE TABLE inventory_lot_quality(\n"
                    + "    lot_id INTEGER PRIMARY KEY REFERENCES inventory_lot,\n"
                    + "    grade_code TEXT NOT NULL REFERENCES inventory_quality_grade DEFAULT 'A',\n"
                    + "    disposition_code TEXT NOT NULL REFERENCES inventory_disposition DEFAULT 'SALE',\n"
                    + "    revision INTEGER NOT NULL DEFAULT 0 CHECK(revision>=0), assessed INTEGER NOT NULL DEFAULT 0 CHECK(assessed IN(0,1)))\n");
            s.execute("CREATE TABLE inventory_lot_defect(lot_id INTEGER NOT NULL REFERENCES inventory_lot,defect_code TEXT NOT NULL REFERENCES inventory_defect_type,PRIMARY KEY(lot_id,defect_code))");
            // Example: a lot inserted with condition 'GOOD' gets grade A and disposition SALE, one
            // with 'QUARANTINE' gets UNCLASSIFIED and QUARANTINE, and any other value, NULL
            // included, gets UNCLASSIFIED and SALE.
            s.execute("CREATE TRIGGER quality_lot_insert AFTER INSERT ON inventory_lot BEGIN\n"
                    + "  INSERT INTO inventory_lot_quality(lot_id,grade_code,disposition_code) VALUES(NEW.lot_id,\n"
                    + "    CASE NEW.condition WHEN 'GOOD' THEN 'A' ELSE 'UNCLASSIFIED' END,\n"
                    + "    CASE NEW.condition WHEN 'QUARANTINE' THEN 'QUARANTINE' ELSE 'SALE' END);\nEND\n");
            // Fires whenever an UPDATE sets condition, defect or selling_price, even to the same
            // value; it regrades with the insert trigger's CASE rules, clears assessed, raises
            // revision by one and deletes the lot's recorded defects.
            s.execute("CREATE TRIGGER quality_lot_change AFTER UPDATE OF condition,defect,selling_price ON inventory_lot BEGIN\n"
                    + "  UPDATE inventory_lot_quality SET grade_code=CASE NEW.condition WHEN 'GOOD' THEN 'A' ELSE 'UNCLASSIFIED' END,\n"
                    + "    assessed=0,disposition_code=CASE NEW.condition WHEN 'QUARANTINE' THEN 'QUARANTINE' ELSE 'SALE' END,revision=revision+1 WHERE lot_id=NEW.lot_id;\n"
                    + "  DELETE FROM inventory_lot_defect WHERE lot_id=NEW.lot_id;\nEND\n");

            // quantity must be a positive whole number: 3 passes, while 2.5 fails because CAST
            // gives 2. notes must contain more than spaces, request_key is unique per business,
            // and stock_item_id is unique, so one stock transaction item links to at most one
            // exception while NULLs may repeat.
            s.execute("CREATE TABLE inventory_exception(\n"
                    + "    exception_id INTEGER PRIMARY KEY,business_id INTEGER NOT NULL REFERENCES business,\n"
                    + "    request_key TEXT NOT NULL,fingerprint TEXT NOT NULL,\n"
                    + "    lot_id INTEGER NOT NULL REFERENCES inventory_lot,quantity NUMERIC NOT NULL CHECK(quantity>0 AND quantity=CAST(quantity AS INTEGER)),\n"
                    + "    action TEXT NOT NULL CHECK(action IN('RECLASSIFY','WRITE_OFF')),\n"
                    + "    reason_code TEXT NOT NULL REFERENCES inventory_exception_reason,\n"
                    + "    grade_code TEXT NOT NULL REFERENCES inventory_quality_grade,\n"
                    + "    disposition_code TEXT NOT NULL REFERENCES inventory_disposition,\n"
                    + "    notes TEXT NOT NULL CHECK(length(trim(notes))>0),price NUMERIC CHECK(price>=0),\n"
                    + "    occurred_on TEXT NOT NULL,unit_cost NUMERIC NOT NULL CHECK(unit_cost>=0),source_revision INTEGER NOT NULL,\n"
                    + "    status TEXT NOT NULL DEFAULT 'DRAFT' CHECK(status IN('DRAFT','SUBMITTED','APPROVED','REJECTED','POSTED','CANCELLED')),\n"
                    + "    created_by INTEGER NOT NULL REFERENCES app_user,approved_by INTEGER REFERENCES app_user,\n"
                    + "    posted_by INTEGER REFERENCES app_user,result_lot_id INTEGER REFERENCES inventory_lot,\n"
                    + "    stock_item_id INTEGER UNIQUE REFERENCES stock_transaction_item,\n"
                    + "    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n"
                    + "    UNIQUE(business_id,request_key))\n");
            s.execute("CREATE TABLE inventory_exception_defect(exception_id INTEGER NOT NULL REFERENCES inventory_exception,defect_code TEXT NOT NULL REFERENCES inventory_defect_type,PRIMARY KEY(exception_id,defect_code))");
            // content must be between 1 and 10485760 bytes (10 MiB) inclusive.
            s.execute("CREATE TABLE inventory_exception_evidence(\n"
                    + "    evidence_id INTEGER PRIMARY KEY,exception_id INTEGER NOT NULL REFERENCES inventory_exception,\n"
                    + "    filename TEXT NOT NULL,sha256 TEXT NOT NULL,content BLOB NOT NULL CHECK(length(content)>0 AND length(content)<=10485760))\n");
            s.execute("CREATE TABLE inventory_exception_event(\n"
                    + "    event_id INTEGER PRIMARY KEY,exception_id INTEGER NOT NULL REFERENCES inventory_exception,\n"
                    + "    status TEXT NOT NULL,user_id INTEGER NOT NULL REFERENCES app_user,notes TEXT NOT NULL,\n"
                    + "    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)\n");
            // Serves listing a business's exceptions by status, narrowed or ordered by
            // occurred_on.
            s.execute("CREATE INDEX ix_exception_business_status ON inventory_exception(business_id,status,occurred_on)");

            // Any UPDATE whose SET names one of these columns aborts, even when the value is
            // unchanged; status, approved_by, posted_by, result_lot_id and stock_item_id are the
            // only columns left updatable.
            s.execute("CREATE TRIGGER exception_payload_immutable BEFORE UPDATE OF business_id,request_key,fingerprint,lot_id,quantity,action,\n"
                    + "    reason_code,grade_code,disposition_code,notes,price,occurred_on,unit_cost,source_revision,created_by,created_at ON inventory_exception\n"
                    + "BEGIN SELECT RAISE(ABORT,'Exception details are immutable; cancel and create a new draft'); END\n");
            // Blocks every update, including the otherwise updatable columns, once status is
            // POSTED, REJECTED or CANCELLED, which makes those states final.
            s.execute("CREATE TRIGGER exception_terminal BEFORE UPDATE ON inventory_exception WHEN OLD.status IN('POSTED','REJECTED','CANCELLED') BEGIN SELECT RAISE(ABORT,'Final exception history is immutable'); END");
            // Rows cannot be deleted at all, so withdrawing an exception means moving it to
            // CANCELLED.
            s.execute("CREATE TRIGGER exception_no_delete BEFORE DELETE ON inventory_exception BEGIN SELECT RAISE(ABORT,'Retain exception history'); END");
            // Allowed moves are DRAFT to SUBMITTED or CANCELLED, SUBMITTED to APPROVED, REJECTED
            // or CANCELLED, and APPROVED to POSTED or CANCELLED; anything else aborts, including
            // DRAFT straight to APPROVED or rewriting a status to its current value.
            s.execute("CREATE TRIGGER exception_transition BEFORE UPDATE OF status ON inventory_exception WHEN NOT(\n"
                    + "  (OLD.status='DRAFT' AND NEW.status IN('SUBMITTED','CANCELLED')) OR\n"
                    + "  (OLD.status='SUBMITTED' AND NEW.status IN('APPROVED','REJECTED','CANCELLED')) OR\n"
                    + "  (OLD.status='APPROVED' AND NEW.status IN('POSTED','CANCELLED')))\n"
                    + "BEGIN SELECT RAISE(ABORT,'Invalid exception transition'); END\n");
            // Child tables are append-only; defects and evidence may only be added while the exception is a draft
            for (final String table : new String[]{"inventory_exception_event", "inventory_exception_defect", "inventory_exception_evidence"}) {
                for (final String op : new String[]{"UPDATE", "DELETE"}) {
                    // Produces triggers named like inventory_exception_event_UPDATE and
                    // inventory_exception_event_DELETE for each table.
                    s.execute("CREATE TRIGGER " + table + "_" + op + " BEFORE " + op + " ON " + table + " BEGIN SELECT RAISE(ABORT,'Exception evidence and history are immutable'); END");
                }
                // Events get no insert guard, so they can be appended in any status, including
                // after the exception is final.
                if (!table.equals("inventory_exception_event")) {
                    // If exception_id matches no row, the subquery yields NULL, the comparison is
                    // not true and this trigger lets the insert through.
                    s.execute("CREATE TRIGGER " + table + "_insert BEFORE INSERT ON " + table + " WHEN (SELECT status FROM inventory_exception WHERE exception_id=NEW.exception_id)<>'DRAFT' BEGIN SELECT RAISE(ABORT,'Evidence and defects must be attached before submission'); END");
                }
            }
        }
    }
}
