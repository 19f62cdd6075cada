/*
 * Creates the SQLite tables for channel sales orders: the order header, its item lines and its
 * delivery records, each followed by single-column indexes on the columns used for lookups and
 * joins. Items and deliveries both point back to sales_order with ON DELETE CASCADE, so deleting
 * an order removes its children when the connection enforces foreign keys. Every statement is a
 * plain CREATE run in order through one Statement, so a second call fails at sales_order, and
 * statements that already ran in a failing call are not rolled back here.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class SalesOrderSchema {

    private SalesOrderSchema() {
    }

    /**
     * SQLite accepts references to tables not yet created, such as customer, delivery_method or
     * sales, and checks a parent row only when a child row is written with foreign keys enforced.
     */
    public static void createSalesOrderTables(Connection connection)
            throws SQLException {

        try (Statement statement = connection.createStatement()) {

            // sales_channel_id is NOT NULL, so every order belongs to a channel, while customer,
            // delivery method, linked sale and creator are optional. status starts at RECEIVED and
            // payment_status at PENDING; both CHECKs compare exact upper-case values. order_number
            // is unique regardless of case, so 'ORD-1' and 'ord-1' clash. The amount columns
            // default to 0 and have no CHECK, so round_off or any total can hold a negative value.
            statement.execute("""
                CREATE TABLE sales_order (

                    sales_order_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    order_number TEXT NOT NULL
                        COLLATE NOCASE,

                    sales_channel_id INTEGER NOT NULL,

                    external_order_number TEXT,

                    customer_id INTEGER,

                    order_date TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    status TEXT NOT NULL
                        DEFAULT 'RECEIVED',

                    payment_status TEXT NOT NULL
                        DEFAULT 'PENDING',

                    subtotal NUMERIC NOT NULL DEFAULT 0,

                    discount_amount NUMERIC NOT NULL DEFAULT 0,

                    taxable_amount NUMERIC NOT NULL DEFAULT 0,

                    tax_amount NUMERIC NOT NULL DEFAULT 0,

                    delivery_charge NUMERIC NOT NULL DEFAULT 0,

                    other_charges NUMERIC NOT NULL DEFAULT 0,

                    round_off NUMERIC NOT NULL DEFAULT 0,

                    total_amount NUMERIC NOT NULL DEFAULT 0,

                    delivery_method_id INTEGER,

                    delivery_address TEXT,

                    delivery_contact_name TEXT,

                    delivery_contact_phone TEXT,

                    expected_delivery_date TEXT,

                    notes TEXT,

                    sales_id INTEGER,

                    created_by_user_id INTEGER,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    FOREIGN KEY (sales_channel_id)
                        REFERENCES sales_channel(
                            sales_channel_id
                        ),

                    FOREIGN KEY (customer_id)
                        REFERENCES customer(
                            customer_id
                        ),

                    FOREIGN KEY (delivery_method_id)
                        REFERENCES delivery_method(
                            delivery_method_id
                        ),

                    FOREIGN KEY (sales_id)
                        REFERENCES sales(
                            sales_id
                        ),

                    FOREIGN KEY (created_by_user_id)
                        REFERENCES app_user(
                            user_id
                        ),

                    UNIQUE(order_number),

                    CHECK (
                        status IN (
                            'RECEIVED',
                            'CONFIRMED',
                            'CANCELLED',
                            'PACKED',
                            'READY_FOR_PICKUP',
                            'SHIPPED',
                            'DELIVERED',
                            'RETURNED',
                            'COMPLETED'
                        )
                    ),

                    CHECK (
                        payment_status IN (
                            'PENDING',
                            'PARTIAL',
                            'PAID',
                            'REFUNDED'
                        )
                    )
                )
                """);

            // The channel index serves per-channel order lists and the join to sales_channel.
            statement.execute("""
                CREATE INDEX ix_sales_order_channel
                ON sales_order(sales_channel_id)
                """);

            // external_order_number is indexed but not unique and may be null, so a lookup by it
            // can return several orders or none.
            statement.execute("""
                CREATE INDEX ix_sales_order_external
                ON sales_order(external_order_number)
                """);

            statement.execute("""
                CREATE INDEX ix_sales_order_customer
                ON sales_order(customer_id)
                """);

            // order_date defaults to UTC CURRENT_TIMESTAMP text, which sorts in time order, so
            // this index serves date-range queries.
            statement.execute("""
                CREATE INDEX ix_sales_order_date
                ON sales_order(order_date)
                """);

            statement.execute("""
                CREATE INDEX ix_sales_order_status
                ON sales_order(status)
                """);

            statement.execute("""
                CREATE INDEX ix_sales_order_payment_status
                ON sales_order(payment_status)
                """);

            statement.execute("""
                CREATE INDEX ix_sales_order_delivery_method
                ON sales_order(delivery_method_id)
                """);

            // Orders not yet linked to a sale keep a null sales_id, and those null entries are
            // stored in this index as well.
            statement.execute("""
                CREATE INDEX ix_sales_order_sales
                ON sales_order(sales_id)
                """);

            statement.execute("""
                CREATE INDEX ix_sales_order_created_by
                ON sales_order(created_by_user_id)
                """);

            // Lines copy the product name, SKU and barcode and keep their own tax rate and
            // amounts, so a line can be read without joining product or tax. quantity must be
            // above 0, so a zero or negative line is rejected; unit_price, discount and tax
            // columns default to 0 with no CHECK.
            statement.execute("""
                CREATE TABLE sales_order_item (

                    sales_order_item_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    sales_order_id INTEGER NOT NULL,

                    product_id INTEGER NOT NULL,

                    product_name TEXT NOT NULL,

                    sku TEXT,

                    barcode TEXT,

                    unit_id INTEGER,

                    quantity NUMERIC NOT NULL,

                    unit_price NUMERIC NOT NULL DEFAULT 0,

                    discount_amount NUMERIC NOT NULL DEFAULT 0,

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

                    FOREIGN KEY (sales_order_id)
                        REFERENCES sales_order(
                            sales_order_id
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

            // Indexes the cascade key used when an order's lines are loaded or removed.
            statement.execute("""
                CREATE INDEX ix_sales_order_item_order
                ON sales_order_item(sales_order_id)
                """);

            statement.execute("""
                CREATE INDEX ix_sales_order_item_product
                ON sales_order_item(product_id)
                """);

            // unit_id and tax_id are nullable, and lines without a unit or tax still get entries
            // in these indexes.
            statement.execute("""
                CREATE INDEX ix_sales_order_item_unit
                ON sales_order_item(unit_id)
                """);

            statement.execute("""
                CREATE INDEX ix_sales_order_item_tax
                ON sales_order_item(tax_id)
                """);

            // sales_order_id is not unique here, so an order can have several delivery rows. Each
            // starts at PENDING and must use one of the eight listed upper-case states.
            // shipped_at, expected_delivery_date and delivered_at are free text with no format
            // CHECK.
            statement.execute("""
                CREATE TABLE sales_order_delivery (

                    sales_order_delivery_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    sales_order_id INTEGER NOT NULL,

                    delivery_status TEXT NOT NULL
                        DEFAULT 'PENDING',

                    tracking_number TEXT,

                    courier_name TEXT,

                    shipped_at TEXT,

                    expected_delivery_date TEXT,

                    delivered_at TEXT,

                    delivery_notes TEXT,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    FOREIGN KEY (sales_order_id)
                        REFERENCES sales_order(
                            sales_order_id
                        )
                        ON DELETE CASCADE,

                    CHECK (
                        delivery_status IN (
                            'PENDING',
                            'READY',
                            'SHIPPED',
                            'OUT_FOR_DELIVERY',
                            'DELIVERED',
                            'FAILED',
                            'CANCELLED',
                            'RETURNED'
                        )
                    )
                )
                """);

            // Indexes the cascade key so an order's deliveries are found or deleted without a
            // scan.
            statement.execute("""
                CREATE INDEX ix_sales_order_delivery_order
                ON sales_order_delivery(
                    sales_order_id
                )
                """);

            statement.execute("""
                CREATE INDEX ix_sales_order_delivery_status
                ON sales_order_delivery(
                    delivery_status
                )
                """);

            // tracking_number is neither unique nor required, so a lookup by it can return several
            // deliveries or none.
            statement.execute("""
                CREATE INDEX ix_sales_order_delivery_tracking
                ON sales_order_delivery(
                    tracking_number
                )
                """);

            // courier_name has the default case-sensitive collation, so 'Courier A' and 'courier
            // a' are separate keys in this index.
            statement.execute("""
                CREATE INDEX ix_sales_order_delivery_courier
                ON sales_order_delivery(
                    courier_name
                )
                """);
        }
    }
}
