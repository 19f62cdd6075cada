/*
 * Creates, in one pass on a caller-owned SQLite connection, the catalog and receipt-tag layer. It
 * adds styles and per-product variant detail, per-business counters, inventory lots tied to a
 * purchase receipt line, condition-change events and inward request records. It then links lots
 * into sales, held bills, stock movements and returns. Triggers make posted history fixed and keep
 * product barcodes, SKUs, lot barcodes and manufacturer GTINs from overlapping. The ALTER TABLE
 * steps need the sales, held bill, stock and return tables to exist already.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** Rich catalog detail, receipt tags, and exact disclosure history. */
public final class CatalogInventorySchema {
    private CatalogInventorySchema() {}

    /**
     * Runs its statements in order on one Statement. The plain CREATE statements have no IF NOT
     * EXISTS, so a second call throws SQLException. If a later statement fails, earlier ones stay
     * applied unless the caller wraps the call in a transaction.
     */
    public static void createCatalogInventoryTables(Connection connection) throws SQLException {
        // Try-with-resources closes only the Statement; the connection stays open for the caller.
        try (Statement statement = connection.createStatement()) {
            // Style codes are unique per business regardless of case, so "ab1" and "AB1" in the
            // same business collide.
            statement.execute("""
                CREATE TABLE product_style(
                    style_id INTEGER PRIMARY KEY, business_id INTEGER NOT NULL REFERENCES business,
                    code TEXT NOT NULL COLLATE NOCASE, name TEXT NOT NULL,
                    season TEXT, collection TEXT, image_uri TEXT, attributes TEXT,
                    UNIQUE(business_id,code))
                """);
            // Colour and size default to '' rather than NULL so the style/colour/size uniqueness
            // also covers variants with no size or colour. Rows with a NULL style_id are not held
            // to it, since SQLite treats NULLs as distinct in a UNIQUE constraint.
            statement.execute("""
                CREATE TABLE product_detail(
                    product_id INTEGER PRIMARY KEY REFERENCES product,
                    business_id INTEGER NOT NULL REFERENCES business,
                    style_id INTEGER REFERENCES product_style,
                    colour TEXT NOT NULL DEFAULT '' COLLATE NOCASE,
                    size TEXT NOT NULL DEFAULT '' COLLATE NOCASE,
                    individually_tagged INTEGER NOT NULL DEFAULT 0 CHECK(individually_tagged IN(0,1)),
                    lifecycle TEXT NOT NULL DEFAULT 'ACTIVE' CHECK(lifecycle IN('ACTIVE','DISCONTINUED','ARCHIVED')),
                    manufacturer_gtin TEXT, image_uri TEXT, attributes TEXT, season TEXT, collection TEXT,
                    UNIQUE(style_id,colour,size))
                """);
            // Holds one positive value per business and kind; the primary key rejects a second row
            // for the same pair.
            statement.execute("""
                CREATE TABLE catalog_counter(
                    business_id INTEGER NOT NULL REFERENCES business, kind TEXT NOT NULL,
                    value INTEGER NOT NULL CHECK(value>0), PRIMARY KEY(business_id,kind))
                """);
            // Quantity must be a whole number from 0 up to received_quantity. With received 5, a
            // quantity of 3 passes, while 5.5 or 6 fails. An individual lot must be received as
            // exactly 1 and can hold at most 1. Barcodes are unique per business regardless of
            // case.
            statement.execute("""
                CREATE TABLE inventory_lot(
                    lot_id INTEGER PRIMARY KEY, business_id INTEGER NOT NULL REFERENCES business,
                    product_id INTEGER NOT NULL REFERENCES product,
                    stock_location_id INTEGER NOT NULL REFERENCES stock_location,
                    barcode TEXT NOT NULL COLLATE NOCASE,
                    purchase_item_id INTEGER NOT NULL REFERENCES purchase_item,
                    receipt_stock_item_id INTEGER NOT NULL REFERENCES stock_transaction_item,
                    parent_lot_id INTEGER REFERENCES inventory_lot,
                    individual INTEGER NOT NULL CHECK(individual IN(0,1)),
                    received_quantity NUMERIC NOT NULL CHECK(received_quantity>0),
                    quantity NUMERIC NOT NULL CHECK(quantity>=0 AND quantity=CAST(quantity AS INTEGER) AND quantity<=received_quantity),
                    unit_cost NUMERIC NOT NULL CHECK(unit_cost>=0),
                    condition TEXT NOT NULL DEFAULT 'GOOD' CHECK(condition IN('GOOD','DEFECT','QUARANTINE')),
                    defect TEXT, image_uri TEXT, selling_price NUMERIC CHECK(selling_price>=0),
                    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    UNIQUE(business_id,barcode), CHECK(individual=0 OR (received_quantity=1 AND quantity<=1)))
                """);
            // Covers stock lookups by product and location, with quantity included in the index.
            statement.execute("CREATE INDEX ix_inventory_lot_stock ON inventory_lot(product_id,stock_location_id,quantity)");
            // Speeds finding every lot created from one purchase line.
            statement.execute("CREATE INDEX ix_inventory_lot_receipt ON inventory_lot(purchase_item_id)");
            // Each row records one condition and price change on a lot, with an optional source
            // lot and the acting user. Quantity must be positive.
            statement.execute("""
                CREATE TABLE inventory_condition_event(
                    event_id INTEGER PRIMARY KEY, lot_id INTEGER NOT NULL REFERENCES inventory_lot,
                    source_lot_id INTEGER REFERENCES inventory_lot, quantity NUMERIC NOT NULL CHECK(quantity>0),
                    old_condition TEXT NOT NULL, new_condition TEXT NOT NULL, defect TEXT, image_uri TEXT,
                    old_price NUMERIC, new_price NUMERIC, user_id INTEGER NOT NULL REFERENCES app_user,
                    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)
                """);
            // Stores each request key once per business with its fingerprint and the purchase
            // number it produced. The primary key rejects a repeat key.
            statement.execute("""
                CREATE TABLE catalog_inward_request(
                    business_id INTEGER NOT NULL REFERENCES business, request_key TEXT NOT NULL,
                    fingerprint TEXT NOT NULL, purchase_number TEXT NOT NULL REFERENCES purchase(purchase_number),
                    PRIMARY KEY(business_id,request_key))
                """);
            // Sales lines gain an optional lot link, disclosure text and the stock movement line
            // they used.
            statement.execute("ALTER TABLE sales_item ADD COLUMN inventory_lot_id INTEGER REFERENCES inventory_lot");
            statement.execute("ALTER TABLE sales_item ADD COLUMN condition_disclosure TEXT");
            statement.execute("ALTER TABLE sales_item ADD COLUMN stock_transaction_item_id INTEGER REFERENCES stock_transaction_item");
            // Held bill lines get the same lot link and disclosure, plus the lot unit cost.
            statement.execute("ALTER TABLE held_bill_item ADD COLUMN inventory_lot_id INTEGER REFERENCES inventory_lot");
            statement.execute("ALTER TABLE held_bill_item ADD COLUMN condition_disclosure TEXT");
            statement.execute("ALTER TABLE held_bill_item ADD COLUMN inventory_unit_cost NUMERIC");
            // Only non-empty GTINs must be unique within a business. Any number of rows may hold
            // NULL or ''.
            statement.execute("CREATE UNIQUE INDEX ux_detail_gtin ON product_detail(business_id,manufacturer_gtin) WHERE manufacturer_gtin IS NOT NULL AND manufacturer_gtin<>''");
            statement.execute("ALTER TABLE stock_transaction_item ADD COLUMN inventory_lot_id INTEGER REFERENCES inventory_lot");
            // Return request keys are unique across the whole table, not per business, when set.
            statement.execute("ALTER TABLE sales_return ADD COLUMN request_key TEXT");
            statement.execute("ALTER TABLE sales_return ADD COLUMN request_fingerprint TEXT");
            statement.execute("CREATE UNIQUE INDEX ux_return_request ON sales_return(request_key) WHERE request_key IS NOT NULL");
            statement.execute("ALTER TABLE sales_return_item ADD COLUMN inventory_lot_id INTEGER REFERENCES inventory_lot");
            // Builds four triggers, named with the operation suffix, such as
            // return_header_immutable_UPDATE. The header check looks at OLD.status, so moving a
            // return into COMPLETED is allowed, but any later change or delete is not. Line
            // changes are blocked once their parent return is completed.
            for (String operation : new String[]{"UPDATE", "DELETE"}) {
                statement.execute("CREATE TRIGGER return_header_immutable_" + operation + " BEFORE "
                        + operation + " ON sales_return WHEN OLD.status='COMPLETED' BEGIN SELECT RAISE(ABORT,'Completed returns are immutable'); END");
                statement.execute("CREATE TRIGGER return_item_immutable_" + operation + " BEFORE "
                        + operation + " ON sales_return_item WHEN (SELECT status FROM sales_return WHERE sales_return_id=OLD.sales_return_id)='COMPLETED' BEGIN SELECT RAISE(ABORT,'Completed return lines are immutable'); END");
            }
            // Catalog detail rows are never deleted; the lifecycle column's ARCHIVED value remains
            // available instead.
            statement.execute("CREATE TRIGGER detail_no_delete BEFORE DELETE ON product_detail BEGIN SELECT RAISE(ABORT,'Archive catalog history instead of deleting it'); END");
            // A new lot must match a detail row whose individually_tagged equals the lot's
            // individual flag. It must also match a purchase line of the same product and an IN
            // stock line at the lot's location with the same unit cost. That stock line must
            // belong to a PURCHASE transaction for that purchase. A split lot, one with a parent,
            // must also copy the parent's product, business, purchase line, receipt line and cost.
            statement.execute("""
                CREATE TRIGGER lot_source_validate BEFORE INSERT ON inventory_lot BEGIN
                  SELECT RAISE(ABORT,'Receipt tag provenance does not match the catalog and receipt') WHERE NOT EXISTS(
                    SELECT 1 FROM product_detail d JOIN purchase_item pi ON pi.product_id=d.product_id
                    JOIN stock_transaction_item si ON si.product_id=d.product_id
                    JOIN stock_transaction t ON t.stock_transaction_id=si.stock_transaction_id
                    WHERE d.product_id=NEW.product_id AND d.business_id=NEW.business_id AND d.individually_tagged=NEW.individual
                      AND pi.purchase_item_id=NEW.purchase_item_id AND si.stock_transaction_item_id=NEW.receipt_stock_item_id
                      AND si.stock_location_id=NEW.stock_location_id AND si.unit_cost=NEW.unit_cost AND si.movement_type='IN'
                      AND t.reference_type='PURCHASE' AND t.reference_id=pi.purchase_id);
                  SELECT RAISE(ABORT,'Split tag provenance does not match its parent') WHERE NEW.parent_lot_id IS NOT NULL AND NOT EXISTS(
                    SELECT 1 FROM inventory_lot p WHERE p.lot_id=NEW.parent_lot_id AND p.product_id=NEW.product_id
                      AND p.business_id=NEW.business_id AND p.purchase_item_id=NEW.purchase_item_id
                      AND p.receipt_stock_item_id=NEW.receipt_stock_item_id AND p.unit_cost=NEW.unit_cost);
                END
                """);
            // Leaves quantity, condition, defect, image, selling price and created_at editable.
            // SQLite fires UPDATE OF whenever a listed column appears in SET, even if the value is
            // unchanged.
            statement.execute("""
                CREATE TRIGGER lot_identity_immutable BEFORE UPDATE OF business_id,product_id,stock_location_id,barcode,
                  purchase_item_id,receipt_stock_item_id,parent_lot_id,individual,received_quantity,unit_cost ON inventory_lot
                BEGIN SELECT RAISE(ABORT,'Receipt tag identity and original cost are immutable'); END
                """);
            statement.execute("CREATE TRIGGER lot_no_delete BEFORE DELETE ON inventory_lot BEGIN SELECT RAISE(ABORT,'Receipt tag history is retained'); END");
            // Checked only on insert, because detail_identity_immutable already blocks later GTIN
            // changes. A GTIN may equal its own product's barcode or SKU, but not another
            // product's, and never a lot barcode.
            statement.execute("""
                CREATE TRIGGER detail_gtin_namespace BEFORE INSERT ON product_detail WHEN NEW.manufacturer_gtin IS NOT NULL BEGIN
                  SELECT RAISE(ABORT,'GTIN already identifies another product or tag') WHERE
                    EXISTS(SELECT 1 FROM product WHERE product_id<>NEW.product_id AND (barcode=NEW.manufacturer_gtin OR sku=NEW.manufacturer_gtin))
                    OR EXISTS(SELECT 1 FROM inventory_lot WHERE barcode=NEW.manufacturer_gtin);
                END
                """);
            statement.execute("""
                CREATE TRIGGER detail_identity_immutable BEFORE UPDATE OF product_id,business_id,style_id,colour,size,individually_tagged,manufacturer_gtin ON product_detail
                BEGIN SELECT RAISE(ABORT,'Catalog identity is immutable; create another SKU for a different variant'); END
                """);
            // Matching runs across all businesses and ignores case against product barcodes and
            // SKUs. A lot barcode also cannot equal any detail GTIN.
            statement.execute("""
                CREATE TRIGGER lot_barcode_insert BEFORE INSERT ON inventory_lot BEGIN
                  SELECT RAISE(ABORT,'Barcode already identifies a product') WHERE EXISTS(
                    SELECT 1 FROM product WHERE barcode=NEW.barcode COLLATE NOCASE OR sku=NEW.barcode COLLATE NOCASE) OR EXISTS(SELECT 1 FROM product_detail WHERE manufacturer_gtin=NEW.barcode);
                END
                """);
            // Creates product_lot_barcode_insert and product_lot_barcode_update; the startsWith
            // test picks the suffix. A product's barcode or SKU cannot match any lot barcode
            // regardless of case, or another product's GTIN.
            for (String event : new String[]{"INSERT", "UPDATE OF barcode,sku"}) {
                statement.execute(
                        "CREATE TRIGGER product_lot_barcode_" + (event.startsWith("INSERT") ? "insert" : "update")
                                + " BEFORE " + event + " ON product BEGIN SELECT RAISE(ABORT,'Identifier already identifies an inventory lot') WHERE "
                                + "EXISTS(SELECT 1 FROM inventory_lot WHERE barcode=NEW.barcode COLLATE NOCASE OR barcode=NEW.sku COLLATE NOCASE) "
                                + "OR EXISTS(SELECT 1 FROM product_detail WHERE product_id<>NEW.product_id AND (manufacturer_gtin=NEW.barcode OR manufacturer_gtin=NEW.sku)); END");
            }
            // Checked only on insert; style_id cannot change afterwards because it is in the
            // detail identity trigger.
            statement.execute("""
                CREATE TRIGGER detail_style_scope BEFORE INSERT ON product_detail WHEN NEW.style_id IS NOT NULL BEGIN
                  SELECT RAISE(ABORT,'Style belongs to another business') WHERE NOT EXISTS(
                    SELECT 1 FROM product_style WHERE style_id=NEW.style_id AND business_id=NEW.business_id);
                END
                """);
            // Once a product has a detail row, an update cannot turn inventory tracking off, leave
            // NON_PERISHABLE or set is_consumable. It fires only when one of these columns is in
            // SET.
            statement.execute("""
                CREATE TRIGGER managed_product_settings BEFORE UPDATE OF track_inventory,perishability_mode,is_consumable ON product
                WHEN EXISTS(SELECT 1 FROM product_detail WHERE product_id=OLD.product_id)
                AND (NEW.track_inventory<>1 OR NEW.perishability_mode<>'NON_PERISHABLE' OR NEW.is_consumable<>0)
                BEGIN SELECT RAISE(ABORT,'Receipt tracked catalog items require inventory and cannot be perishable or consumable'); END
                """);
            // Produces four triggers, such as immutable_catalog_inward_request_DELETE, that reject
            // every update and delete.
            for (String table : new String[]{"inventory_condition_event", "catalog_inward_request"}) {
                for (String operation : new String[]{"UPDATE", "DELETE"}) {
                    statement.execute("CREATE TRIGGER immutable_" + table + "_" + operation
                            + " BEFORE " + operation + " ON " + table + " BEGIN SELECT RAISE(ABORT,'Posted history is immutable'); END");
                }
            }
        }
    }
}
