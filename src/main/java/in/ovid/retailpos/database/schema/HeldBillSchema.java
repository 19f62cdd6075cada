/*
 * Creates the held_bill header table and its held_bill_item lines, and indexes both. A header has
 * a POS session, a status of HELD, RELEASED or CANCELLED, totals and a bill-level discount; each
 * line has product, quantity, pricing, discount and tax columns. The CREATE statements have no IF
 * NOT EXISTS, so createHeldBillTables runs once per database, and a second call fails on the
 * existing table.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Held bill tables.
 */
public final class HeldBillSchema {
    private HeldBillSchema() {}

    /**
     * Statements run in order on one Statement, and each index follows its table because CREATE
     * INDEX needs the table to exist. An SQLException from any step stops the remaining steps.
     */
    public static void createHeldBillTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // hold_number is unique under NOCASE collation, so 'h1' and 'H1' conflict. The
            // discount CHECK caps bill_discount_value at 100 only for PERCENT: PERCENT with 150 is
            // rejected, while AMOUNT with 150 passes. The nullable food columns pass their CHECKs
            // when NULL, since a CHECK fails only on false.
            statement.execute("""
CREATE TABLE held_bill (

    held_bill_id
        INTEGER PRIMARY KEY AUTOINCREMENT,

    hold_number TEXT NOT NULL
        COLLATE NOCASE,

    pos_session_id INTEGER NOT NULL,

    customer_id INTEGER,
    source_business_id INTEGER REFERENCES business(business_id),
    sales_channel_id INTEGER REFERENCES sales_channel(sales_channel_id),
    external_order_number TEXT,

    held_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    status TEXT NOT NULL
        DEFAULT 'HELD',

    subtotal NUMERIC NOT NULL DEFAULT 0,

    discount_amount NUMERIC NOT NULL DEFAULT 0,
    bill_discount_type TEXT NOT NULL DEFAULT 'AMOUNT' CHECK(bill_discount_type IN ('AMOUNT','PERCENT')),
    bill_discount_value NUMERIC NOT NULL DEFAULT 0 CHECK(bill_discount_value>=0 AND (bill_discount_type<>'PERCENT' OR bill_discount_value<=100)),


    taxable_amount NUMERIC NOT NULL DEFAULT 0,

    tax_amount NUMERIC NOT NULL DEFAULT 0,

    other_charges NUMERIC NOT NULL DEFAULT 0,

    round_off NUMERIC NOT NULL DEFAULT 0,

    total_amount NUMERIC NOT NULL DEFAULT 0,

    notes TEXT,
    food_ticket_enabled INTEGER CHECK (food_ticket_enabled IN (0,1)),
    food_service_type TEXT CHECK (food_service_type IN ('DINE_IN','TAKEAWAY','DELIVERY')),
    food_table_id INTEGER,
    food_waiter_id INTEGER,

    created_by_user_id INTEGER NOT NULL,

    released_at TEXT,

    released_by_user_id INTEGER,

    sales_id INTEGER,

    created_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    updated_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    FOREIGN KEY (pos_session_id)
        REFERENCES pos_session(
            session_id
        ),

    FOREIGN KEY (customer_id)
        REFERENCES customer(
            customer_id
        ),

    FOREIGN KEY (created_by_user_id)
        REFERENCES app_user(
            user_id
        ),

    FOREIGN KEY (released_by_user_id)
        REFERENCES app_user(
            user_id
        ),

    FOREIGN KEY (sales_id)
        REFERENCES sales(
            sales_id
        ),

    UNIQUE(hold_number),

    CHECK (
        status IN (
            'HELD',
            'RELEASED',
            'CANCELLED'
        )
    )
)
""");
            // These indexes speed lookups of held bills by session, customer, held time, status,
            // user and sale; none of them adds a constraint.
            statement.execute("""
CREATE INDEX ix_held_bill_session

ON held_bill(pos_session_id)
""");
            statement.execute("""
CREATE INDEX ix_held_bill_customer

ON held_bill(customer_id)
""");
            statement.execute("""
CREATE INDEX ix_held_bill_date

ON held_bill(held_at)
""");
            statement.execute("""
CREATE INDEX ix_held_bill_status

ON held_bill(status)
""");
            statement.execute("""
CREATE INDEX ix_held_bill_created_by

ON held_bill(created_by_user_id)
""");

            statement.execute("""
CREATE INDEX ix_held_bill_released_by

ON held_bill(released_by_user_id)
""");
            statement.execute("""
CREATE INDEX ix_held_bill_sales

ON held_bill(sales_id)
""");
            // Each line stores its own product name, sku, barcode and tax rate in its row.
            // quantity must be above zero, and food_options is never NULL, defaulting to an empty
            // string. Line discounts get the same PERCENT cap of 100 as the header, and
            // bill_discount_amount may not be negative. Deleting a held_bill removes its lines
            // through ON DELETE CASCADE.
            statement.execute("""
CREATE TABLE held_bill_item (
    food_options TEXT NOT NULL DEFAULT '',

    held_bill_item_id
        INTEGER PRIMARY KEY AUTOINCREMENT,

    held_bill_id INTEGER NOT NULL,

    product_id INTEGER NOT NULL,

    product_name TEXT NOT NULL,

    sku TEXT,

    barcode TEXT,

    unit_id INTEGER,

    quantity NUMERIC NOT NULL,

    unit_price NUMERIC NOT NULL DEFAULT 0,

    discount_amount NUMERIC NOT NULL DEFAULT 0,
    line_discount_type TEXT NOT NULL DEFAULT 'AMOUNT' CHECK(line_discount_type IN ('AMOUNT','PERCENT')),
    line_discount_value NUMERIC NOT NULL DEFAULT 0 CHECK(line_discount_value>=0 AND (line_discount_type<>'PERCENT' OR line_discount_value<=100)),
    bill_discount_amount NUMERIC NOT NULL DEFAULT 0 CHECK(bill_discount_amount>=0),


    taxable_amount NUMERIC NOT NULL DEFAULT 0,

    tax_id INTEGER,

    tax_rate NUMERIC NOT NULL DEFAULT 0,

    tax_amount NUMERIC NOT NULL DEFAULT 0,

    line_total NUMERIC NOT NULL DEFAULT 0,

    notes TEXT,

    created_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    updated_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    FOREIGN KEY (held_bill_id)
        REFERENCES held_bill(
            held_bill_id
        )
        ON DELETE CASCADE,

    FOREIGN KEY (product_id)
        REFERENCES product(
            product_id
        ),

    FOREIGN KEY (unit_id)
        REFERENCES unit(
            unit_id
        ),

    FOREIGN KEY (tax_id)
        REFERENCES tax(
            tax_id
        ),

    CHECK (
        quantity > 0
    )
)
""");
            // Indexing held_bill_id lets a lookup of a bill's lines, and the cascading delete,
            // find the matching rows without scanning the whole item table.
            statement.execute("""
CREATE INDEX ix_held_bill_item_bill

ON held_bill_item(held_bill_id)
""");
            statement.execute("""
CREATE INDEX ix_held_bill_item_product

ON held_bill_item(product_id)
""");
            statement.execute("""
CREATE INDEX ix_held_bill_item_unit

ON held_bill_item(unit_id)
""");

            statement.execute("""
CREATE INDEX ix_held_bill_item_tax

ON held_bill_item(tax_id)
""");
        }
    }
}
