/*
 * Adds the restaurant tables, views, indexes, triggers and seed rows to a database that already
 * has business, product, app_user, sales and restaurant_order tables. It also adds columns to some
 * of those tables. The statements run in order on one Statement and have no IF NOT EXISTS. A
 * second run therefore throws SQLException at the first CREATE, and any failure stops the
 * statements after it. The closing triggers make the channel charge, settlement and order-event
 * tables accept inserts only.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class RestaurantOrderSchema {

    private RestaurantOrderSchema() {}

    public static void createRestaurantOrderTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // A bare REFERENCES business points at that table's primary key. The handoff CHECK is
            // case-sensitive, so it accepts only 'Pickup' or 'Delivery' exactly. revision starts
            // at 1.
            statement.execute("CREATE TABLE advance_booking(\n    id INTEGER PRIMARY KEY, business_id INTEGER NOT NULL REFERENCES business,\n    customer TEXT NOT NULL, contact TEXT NOT NULL, occasion TEXT NOT NULL,\n    handoff TEXT NOT NULL CHECK(handoff IN ('Pickup','Delivery')), address TEXT NOT NULL,\n    promised TEXT NOT NULL, revision INTEGER NOT NULL DEFAULT 1, updated_by INTEGER NOT NULL REFERENCES app_user)\n");
            statement.execute("CREATE INDEX advance_booking_promised ON advance_booking(business_id,promised)");
            // The stages of a booking are keyed by sequence. Quantity is stored as TEXT, not as a
            // number.
            statement.execute("CREATE TABLE advance_booking_stage(\n    booking_id INTEGER NOT NULL REFERENCES advance_booking, sequence INTEGER NOT NULL,\n    item TEXT NOT NULL, quantity TEXT NOT NULL, stage TEXT NOT NULL, starts TEXT NOT NULL,\n    PRIMARY KEY(booking_id,sequence))\n");
            statement.execute("CREATE INDEX advance_stage_starts ON advance_booking_stage(starts,booking_id)");
            // Each availability change is a new row. expires_at holds Unix seconds, because the
            // view compares it with unixepoch().
            statement.execute("CREATE TABLE food_availability_event(\n    event_id INTEGER PRIMARY KEY, business_id INTEGER NOT NULL REFERENCES business,\n    product_id INTEGER NOT NULL REFERENCES product, sold_out INTEGER NOT NULL CHECK(sold_out IN (0,1)),\n    expires_at INTEGER, user_id INTEGER NOT NULL REFERENCES app_user,\n    changed_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)\n");
            // Descending event_id per business and product serves the MAX(event_id) lookup in the
            // view.
            statement.execute("CREATE INDEX food_availability_latest ON food_availability_event(business_id,product_id,event_id DESC)");
            // A product counts as sold out only when its latest event has sold_out=1, has not
            // expired, and belongs to an active business. Example: if event 5 is sold out and
            // event 9 is not, the max is 9, so the product is not listed. If event 9 is sold out
            // but expired, earlier events do not bring the product back.
            statement.execute("CREATE VIEW food_sold_out AS\nSELECT e.* FROM food_availability_event e JOIN business b USING(business_id)\nWHERE b.active=1 AND e.sold_out=1 AND (e.expires_at IS NULL OR e.expires_at>unixepoch())\nAND e.event_id=(SELECT MAX(h.event_id) FROM food_availability_event h\n    WHERE h.business_id=e.business_id AND h.product_id=e.product_id)\n");
            // The default of 0 fills the new flag on existing business rows.
            statement.execute("ALTER TABLE business ADD COLUMN table_service_entry INTEGER NOT NULL DEFAULT 0 CHECK(table_service_entry IN (0,1))");
            statement.execute("CREATE TABLE queue_config(business_id INTEGER PRIMARY KEY REFERENCES business, packing INTEGER NOT NULL, shared_kitchen INTEGER NOT NULL DEFAULT 0 CHECK(shared_kitchen IN (0,1)))");
            // The station here is free text, unlike the numeric station_id in the print routes.
            statement.execute("CREATE TABLE queue_route(business_id INTEGER REFERENCES business, product_id INTEGER REFERENCES product, station TEXT NOT NULL, PRIMARY KEY(business_id,product_id))");
            statement.execute("CREATE TABLE queue_order(order_id INTEGER PRIMARY KEY REFERENCES restaurant_order, packing INTEGER NOT NULL, packed INTEGER NOT NULL DEFAULT 0, shared_kitchen INTEGER NOT NULL DEFAULT 0 CHECK(shared_kitchen IN (0,1)), entered_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)");
            // Preparation and notes are part of the key, so one product with different notes forms
            // separate work lines. done counts progress against quantity.
            statement.execute("CREATE TABLE queue_work(order_id INTEGER REFERENCES queue_order, station TEXT NOT NULL,\n    product_id INTEGER NOT NULL, preparation TEXT NOT NULL, notes TEXT NOT NULL,\n    quantity NUMERIC NOT NULL, done NUMERIC NOT NULL DEFAULT 0,\n    PRIMARY KEY(order_id,station,product_id,preparation,notes))\n");
            // Only a hash of the device secret is stored, and it must be unique across devices.
            // role is limited to four values.
            statement.execute("CREATE TABLE queue_device(id INTEGER PRIMARY KEY, business_id INTEGER NOT NULL REFERENCES business,\n    name TEXT NOT NULL, role TEXT NOT NULL CHECK(role IN ('KITCHEN','PACKING','PARCEL','CUSTOMER')),\n    station TEXT NOT NULL, service TEXT NOT NULL, secret_hash TEXT NOT NULL UNIQUE,\n    granted_by INTEGER NOT NULL REFERENCES app_user, active INTEGER NOT NULL DEFAULT 1)\n");
            // A device records at most one completion per order revision.
            statement.execute("CREATE TABLE queue_completion(device_id INTEGER REFERENCES queue_device,order_id INTEGER REFERENCES queue_order,\n    revision INTEGER NOT NULL,completed_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n    PRIMARY KEY(device_id,order_id,revision))\n");
            // Both new columns are nullable self-references, so existing orders get NULL.
            statement.execute("ALTER TABLE restaurant_order ADD COLUMN split_root_id INTEGER REFERENCES restaurant_order(restaurant_order_id)");
            statement.execute("ALTER TABLE restaurant_order ADD COLUMN merged_into_id INTEGER REFERENCES restaurant_order(restaurant_order_id)");
            // The unique index lets each sales item link to at most one order item. NULL links may
            // repeat, as SQLite allows in unique indexes.
            statement.execute("ALTER TABLE restaurant_order_item ADD COLUMN billed_item_id INTEGER REFERENCES sales_item(sales_item_id)");
            statement.execute("CREATE UNIQUE INDEX food_billed_line ON restaurant_order_item(billed_item_id)");
            // The key on sales_return_id allows one food refund row per return, and its quantity
            // must be positive.
            statement.execute("CREATE TABLE food_refund (\n"
                    + "    sales_return_id INTEGER PRIMARY KEY REFERENCES sales_return(sales_return_id),\n"
                    + "    restaurant_order_item_id INTEGER NOT NULL REFERENCES restaurant_order_item(restaurant_order_item_id),\n"
                    + "    quantity NUMERIC NOT NULL CHECK(quantity>0),\n"
                    + "    decision TEXT NOT NULL CHECK(decision IN ('STOP','CONTINUE','CLOSED')),\n"
                    + "    stage TEXT NOT NULL,\n"
                    + "    refunded_by TEXT NOT NULL CHECK(refunded_by IN ('SHOP','PLATFORM')),\n"
                    + "    no_restock INTEGER NOT NULL CHECK(no_restock IN (0,1))\n)\n");
            // The choice limits must satisfy 0 ≤ min ≤ max ≤ 20 with max > 0. Example: min 0 with
            // max 3 passes, while min 2 with max 1 fails, and so does min 0 with max 0.
            statement.execute("CREATE TABLE food_option_group (\n"
                    + "    group_id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    business_id INTEGER NOT NULL REFERENCES business(business_id),\n"
                    + "    name TEXT NOT NULL COLLATE NOCASE,\n"
                    + "    min_choices INTEGER NOT NULL CHECK (min_choices BETWEEN 0 AND 20),\n"
                    + "    max_choices INTEGER NOT NULL CHECK (max_choices BETWEEN min_choices AND 20 AND max_choices > 0),\n"
                    + "    UNIQUE (business_id, name)\n)\n");
            // Choice names are unique per group without regard to case, and a charge cannot be
            // negative.
            statement.execute("CREATE TABLE food_option_choice (\n"
                    + "    choice_id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    group_id INTEGER NOT NULL REFERENCES food_option_group(group_id),\n"
                    + "    name TEXT NOT NULL COLLATE NOCASE,\n"
                    + "    charge NUMERIC NOT NULL CHECK (charge >= 0),\n"
                    + "    active INTEGER NOT NULL DEFAULT 1 CHECK (active IN (0,1)),\n"
                    + "    UNIQUE (group_id, name)\n)\n");
            // When SQLite foreign-key enforcement is on, deleting a product removes its
            // option-group links.
            statement.execute("CREATE TABLE food_product_option_group (\n"
                    + "    product_id INTEGER NOT NULL REFERENCES product(product_id) ON DELETE CASCADE,\n"
                    + "    group_id INTEGER NOT NULL REFERENCES food_option_group(group_id),\n"
                    + "    PRIMARY KEY (product_id, group_id)\n)\n");
            // Code and name are each unique without regard to case.
            statement.execute("CREATE TABLE operation_reason (\n"
                    + "    operation_reason_id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    code TEXT NOT NULL COLLATE NOCASE UNIQUE,\n"
                    + "    name TEXT NOT NULL COLLATE NOCASE UNIQUE,\n"
                    + "    scope TEXT NOT NULL CHECK(scope IN ('ORDER_EDIT','ORDER_CANCEL','ORDER_TRANSFER','SETTLEMENT')),\n"
                    + "    description TEXT,\n"
                    + "    active INTEGER NOT NULL DEFAULT 1 CHECK(active IN (0,1)),\n"
                    + "    display_order INTEGER NOT NULL DEFAULT 0,\n"
                    + "    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n"
                    + "    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP\n)\n");
            // The ten seed reasons are numbered from 1 within each scope. Because code is unique,
            // repeating this insert fails.
            statement.execute("INSERT INTO operation_reason(code,name,scope,display_order) VALUES\n"
                    + "('CUSTOMER_CHANGE','Customer changed items or quantity','ORDER_EDIT',1),\n"
                    + "('ENTRY_CORRECTION','Correct order entry','ORDER_EDIT',2),\n"
                    + "('CUSTOMER_CANCEL','Customer cancelled','ORDER_CANCEL',1),\n"
                    + "('UNAVAILABLE','Items unavailable','ORDER_CANCEL',2),\n"
                    + "('DUPLICATE_ORDER','Duplicate order','ORDER_CANCEL',3),\n"
                    + "('CUSTOMER_MOVED','Customer moved table','ORDER_TRANSFER',1),\n"
                    + "('STAFF_CHANGE','Waiter reassignment','ORDER_TRANSFER',2),\n"
                    + "('STATEMENT_MATCH','Match platform statement','SETTLEMENT',1),\n"
                    + "('FEE_CORRECTION','Platform fee correction','SETTLEMENT',2),\n"
                    + "('PLATFORM_CREDIT','Platform credit or reversal','SETTLEMENT',3)\n");
            // One terms row per channel. Percent and fee tax stay within 0 to 100, and basis
            // selects BEFORE_TAX or BILL_TOTAL.
            statement.execute("CREATE TABLE sales_channel_terms (\n"
                    + "    sales_channel_id INTEGER PRIMARY KEY REFERENCES sales_channel(sales_channel_id),\n"
                    + "    platform INTEGER NOT NULL DEFAULT 0 CHECK(platform IN (0,1)),\n"
                    + "    percent NUMERIC NOT NULL DEFAULT 0 CHECK(percent>=0 AND percent<=100),\n"
                    + "    fixed_fee NUMERIC NOT NULL DEFAULT 0 CHECK(fixed_fee>=0),\n"
                    + "    fee_tax_percent NUMERIC NOT NULL DEFAULT 0 CHECK(fee_tax_percent>=0 AND fee_tax_percent<=100),\n"
                    + "    basis TEXT NOT NULL DEFAULT 'BEFORE_TAX' CHECK(basis IN ('BEFORE_TAX','BILL_TOTAL')),\n"
                    + "    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n"
                    + "    updated_by INTEGER REFERENCES app_user(user_id)\n)\n");
            // Each sale stores its own copy of the channel terms and the computed commission and
            // fee tax. These columns have no CHECKs, unlike sales_channel_terms.
            statement.execute("CREATE TABLE sales_channel_charge (\n"
                    + "    sales_id INTEGER PRIMARY KEY REFERENCES sales(sales_id),\n"
                    + "    business_id INTEGER NOT NULL REFERENCES business(business_id),\n"
                    + "    channel_name TEXT NOT NULL,\n"
                    + "    external_order_number TEXT,\n"
                    + "    platform INTEGER NOT NULL CHECK(platform IN (0,1)),\n"
                    + "    platform_collected INTEGER NOT NULL CHECK(platform_collected IN (0,1)),\n"
                    + "    percent NUMERIC NOT NULL, fixed_fee NUMERIC NOT NULL,\n"
                    + "    fee_tax_percent NUMERIC NOT NULL, basis TEXT NOT NULL,\n"
                    + "    commission_amount NUMERIC NOT NULL, fee_tax_amount NUMERIC NOT NULL,\n"
                    + "    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP\n)\n");
            // Settlement events are numbered by revision per sale, and each amount except
            // actual_deductions must be non-negative.
            statement.execute("CREATE TABLE channel_settlement_event (\n"
                    + "    event_id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    sales_id INTEGER NOT NULL REFERENCES sales_channel_charge(sales_id),\n"
                    + "    revision INTEGER NOT NULL,\n"
                    + "    actual_deductions NUMERIC NOT NULL,\n"
                    + "    commission NUMERIC NOT NULL CHECK(commission>=0),\n"
                    + "    fee_tax NUMERIC NOT NULL CHECK(fee_tax>=0),\n"
                    + "    merchant_discount NUMERIC NOT NULL CHECK(merchant_discount>=0),\n"
                    + "    delivery NUMERIC NOT NULL CHECK(delivery>=0),\n"
                    + "    other_fees NUMERIC NOT NULL CHECK(other_fees>=0),\n"
                    + "    platform_credit NUMERIC NOT NULL CHECK(platform_credit>=0),\n"
                    + "    withheld NUMERIC NOT NULL CHECK(withheld>=0),\n"
                    + "    platform_discount NUMERIC NOT NULL CHECK(platform_discount>=0),\n"
                    + "    received NUMERIC NOT NULL CHECK(received>=0),\n"
                    + "    reference TEXT NOT NULL, reason TEXT NOT NULL,\n"
                    + "    operation_reason_id INTEGER NOT NULL REFERENCES operation_reason(operation_reason_id),\n"
                    + "    user_id INTEGER NOT NULL REFERENCES app_user(user_id),\n"
                    + "    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n"
                    + "    UNIQUE(sales_id,revision)\n)\n");
            // For both tables this creates triggers named <table>_no_update and <table>_no_delete.
            // They abort any UPDATE or DELETE, so rows can only be inserted.
            for (String table : new String[]{"sales_channel_charge", "channel_settlement_event"}) {
                statement.execute("CREATE TRIGGER " + table + "_no_update BEFORE UPDATE ON " + table
                        + " BEGIN SELECT RAISE(ABORT,'Channel financial history is immutable'); END");
                statement.execute("CREATE TRIGGER " + table + "_no_delete BEFORE DELETE ON " + table
                        + " BEGIN SELECT RAISE(ABORT,'Channel financial history is immutable'); END");
            }
            // For orders whose flow is not LEGACY, a sales id can belong to at most one order.
            // LEGACY orders and NULL sales ids are left out of the index.
            statement.execute("CREATE UNIQUE INDEX ux_food_order_sale ON restaurant_order(sales_id) WHERE flow<>'LEGACY' AND sales_id IS NOT NULL");
            // The actions 'REPLACE ORDER', 'CANCEL' and 'TRANSFER' must carry an operation reason,
            // matched by exact text. Other actions may leave it NULL. Each order revision gets one
            // event.
            statement.execute("CREATE TABLE food_order_event (\n"
                    + "    event_id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    restaurant_order_id INTEGER NOT NULL REFERENCES restaurant_order(restaurant_order_id),\n"
                    + "    revision INTEGER NOT NULL,\n"
                    + "    action TEXT NOT NULL,\n"
                    + "    reason TEXT NOT NULL DEFAULT '',\n"
                    + "    operation_reason_id INTEGER REFERENCES operation_reason(operation_reason_id),\n"
                    + "    user_id INTEGER NOT NULL REFERENCES app_user(user_id),\n"
                    + "    ticket TEXT NOT NULL,\n"
                    + "    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n"
                    + "    CHECK(action NOT IN ('REPLACE ORDER','CANCEL','TRANSFER') OR operation_reason_id IS NOT NULL),\n"
                    + "    UNIQUE(restaurant_order_id,revision)\n)\n");
            // These two triggers abort every UPDATE and DELETE on the order history.
            statement.execute("CREATE TRIGGER food_event_no_update BEFORE UPDATE ON food_order_event BEGIN SELECT RAISE(ABORT,'Order history is immutable'); END");
            statement.execute("CREATE TRIGGER food_event_no_delete BEFORE DELETE ON food_order_event BEGIN SELECT RAISE(ABORT,'Order history is immutable'); END");
        }
    }
}
