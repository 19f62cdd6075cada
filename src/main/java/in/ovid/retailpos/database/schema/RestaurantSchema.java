/*
 * Builds the SQLite dining tables on the given connection: floor tables, waiters, orders and their
 * item lines, each followed by the indexes used to look rows up. The single static method runs
 * every statement in a fixed order through one Statement, so restaurant_table and restaurant_order
 * exist before the child tables that reference them. No CREATE here has IF NOT EXISTS, so the
 * method only succeeds on a database that does not yet hold these tables, and a second call fails
 * on the first statement with an SQLException.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates the restaurant/dining schema.
 */
public final class RestaurantSchema {

    /**
     * Holds only a static method; the private constructor keeps the class from being instantiated.
     */
    private RestaurantSchema() {
    }

    /**
     * The connection stays open and belongs to the caller; only the Statement is closed here.
     * Statements that ran before a failing one are not undone by this method, so whether a
     * half-built schema persists depends on the caller's transaction and auto-commit state.
     */
    public static void createRestaurantTables(Connection connection)
            throws SQLException {

        try (Statement statement =
                     connection.createStatement()) {

            // COLLATE NOCASE makes table_code and table_name each unique regardless of ASCII case,
            // so inserting code 'T1' after 't1' violates UNIQUE(table_code). Capacity defaults to
            // 2 and the CHECK rejects 0 or negatives. Status must be one of the four listed words
            // in upper case, since that column keeps the default case-sensitive collation.
            // updated_at is filled only on insert; nothing here refreshes it on update.
            statement.execute("""
                CREATE TABLE restaurant_table (

                    restaurant_table_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    table_code TEXT NOT NULL COLLATE NOCASE,

                    table_name TEXT NOT NULL COLLATE NOCASE,

                    capacity INTEGER NOT NULL DEFAULT 2
                        CHECK (capacity > 0),

                    status TEXT NOT NULL DEFAULT 'AVAILABLE'
                        CHECK (
                            status IN (
                                'AVAILABLE',
                                'OCCUPIED',
                                'RESERVED',
                                'OUT_OF_SERVICE'
                            )
                        ),

                    active INTEGER NOT NULL DEFAULT 1,

                    display_order INTEGER NOT NULL DEFAULT 0,

                    notes TEXT,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    UNIQUE (table_code),

                    UNIQUE (table_name)
                )
                """);

            // Status and active get their own indexes so lists filtered on either column avoid a
            // scan of every table row.
            statement.execute("""
                CREATE INDEX ix_restaurant_table_status
                ON restaurant_table(status)
                """);

            // active is a plain integer with no CHECK, so values other than 0 and 1 are accepted
            // and become separate keys in this index.
            statement.execute("""
                CREATE INDEX ix_restaurant_table_active
                ON restaurant_table(active)
                """);


            // Waiters follow the same pattern as tables: code and name are each case-insensitively
            // unique, and active defaults to 1. SQLite builds indexes for the two UNIQUE
            // constraints, and no other index is created for this table.
            statement.execute("""
                CREATE TABLE restaurant_waiter (
                    restaurant_waiter_id INTEGER PRIMARY KEY AUTOINCREMENT,
                    code TEXT NOT NULL COLLATE NOCASE UNIQUE,
                    name TEXT NOT NULL COLLATE NOCASE UNIQUE,
                    display_order INTEGER NOT NULL DEFAULT 0,
                    active INTEGER NOT NULL DEFAULT 1,
                    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
                )
                """);

            // An order can name its waiter two ways, a login user through waiter_user_id or a
            // roster entry through restaurant_waiter_id, and both may be null. flow accepts only
            // LEGACY, ORDER_FIRST or BILL_FIRST, confirmed only 0 or 1, and revision starts at 1.
            // restaurant_table_id, customer_id and sales_id are nullable, so an order can exist
            // with no table, customer or linked sale. The order status list has OPEN and
            // COMPLETED, which the item list lacks. SQLite accepts references to tables not yet
            // created, such as sales_channel or business; a missing parent matters only when rows
            // are written with foreign keys enforced.
            statement.execute("""
                CREATE TABLE restaurant_order (

                    restaurant_order_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    order_number TEXT NOT NULL COLLATE NOCASE,
                    sales_channel_id INTEGER REFERENCES sales_channel(sales_channel_id),
                    external_order_number TEXT,
                    business_id INTEGER REFERENCES business(business_id),
                    waiter_user_id INTEGER REFERENCES app_user(user_id),
                    restaurant_waiter_id INTEGER REFERENCES restaurant_waiter(restaurant_waiter_id),
                    created_by_user_id INTEGER REFERENCES app_user(user_id),
                    flow TEXT NOT NULL DEFAULT 'LEGACY' CHECK(flow IN ('LEGACY','ORDER_FIRST','BILL_FIRST')),
                    confirmed INTEGER NOT NULL DEFAULT 0 CHECK(confirmed IN (0,1)),
                    revision INTEGER NOT NULL DEFAULT 1,


                    restaurant_table_id INTEGER,

                    customer_id INTEGER,

                    order_type TEXT NOT NULL DEFAULT 'DINE_IN'
                        CHECK (
                            order_type IN (
                                'DINE_IN',
                                'TAKEAWAY',
                                'DELIVERY',
                                'OTHER'
                            )
                        ),

                    status TEXT NOT NULL DEFAULT 'OPEN'
                        CHECK (
                            status IN (
                                'OPEN',
                                'PREPARING',
                                'READY',
                                'SERVED',
                                'COMPLETED',
                                'CANCELLED'
                            )
                        ),

                    order_date TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    notes TEXT,

                    sales_id INTEGER,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    FOREIGN KEY (restaurant_table_id)
                        REFERENCES restaurant_table(
                            restaurant_table_id
                        ),

                    FOREIGN KEY (customer_id)
                        REFERENCES customer(customer_id),

                    FOREIGN KEY (sales_id)
                        REFERENCES sales(sales_id),

                    UNIQUE (order_number)
                )
                """);

            // Each lookup column of the order gets its own single-column index: table, customer,
            // status, date and linked sale.
            statement.execute("""
                CREATE INDEX ix_restaurant_order_table
                ON restaurant_order(restaurant_table_id)
                """);

            statement.execute("""
                CREATE INDEX ix_restaurant_order_customer
                ON restaurant_order(customer_id)
                """);

            statement.execute("""
                CREATE INDEX ix_restaurant_order_status
                ON restaurant_order(status)
                """);

            // By default order_date holds CURRENT_TIMESTAMP text in UTC 'YYYY-MM-DD HH:MM:SS'
            // form, which sorts in time order, so this index serves date-range filters.
            statement.execute("""
                CREATE INDEX ix_restaurant_order_date
                ON restaurant_order(order_date)
                """);

            // sales_id is null for orders with no linked sale; SQLite keeps those null entries in
            // the index too.
            statement.execute("""
                CREATE INDEX ix_restaurant_order_sales
                ON restaurant_order(sales_id)
                """);

            // Each line carries its own copy of product fields such as name, SKU, tax rate and
            // purchase price, so it can be shown without joining product. When foreign keys are
            // enforced, deleting an order deletes its lines through ON DELETE CASCADE. The line
            // discount CHECK caps only percentages: type PERCENT with value 150 is rejected, while
            // type AMOUNT with value 150 passes. quantity must be above 0 and prices and discounts
            // may not be negative. Money columns use NUMERIC affinity, so 12.0 is stored as the
            // integer 12 and 12.5 as a real.
            statement.execute("""
                CREATE TABLE restaurant_order_item (
                    food_options TEXT NOT NULL DEFAULT '',

                    restaurant_order_item_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    restaurant_order_id INTEGER NOT NULL,

                    product_id INTEGER NOT NULL,

                    product_name TEXT NOT NULL,
                    unit_id INTEGER REFERENCES unit(unit_id),
                    unit_code TEXT,
                    sku TEXT,
                    barcode TEXT,
                    tax_id INTEGER REFERENCES tax(tax_id),
                    tax_rate NUMERIC NOT NULL DEFAULT 0,
                    purchase_price NUMERIC NOT NULL DEFAULT 0,
                    track_inventory INTEGER NOT NULL DEFAULT 0,
                    inventory_lot_id INTEGER REFERENCES inventory_lot(lot_id),
                    condition_disclosure TEXT,


                    quantity NUMERIC NOT NULL DEFAULT 1
                        CHECK (quantity > 0),

                    unit_price NUMERIC NOT NULL DEFAULT 0
                        CHECK (unit_price >= 0),

                    discount_amount NUMERIC NOT NULL DEFAULT 0
                        CHECK (discount_amount >= 0),
                    line_discount_type TEXT NOT NULL DEFAULT 'AMOUNT' CHECK(line_discount_type IN ('AMOUNT','PERCENT')),
                    line_discount_value NUMERIC NOT NULL DEFAULT 0 CHECK(line_discount_value>=0 AND (line_discount_type<>'PERCENT' OR line_discount_value<=100)),
                    bill_discount_amount NUMERIC NOT NULL DEFAULT 0 CHECK(bill_discount_amount>=0),

                    tax_amount NUMERIC NOT NULL DEFAULT 0
                        CHECK (tax_amount >= 0),

                    line_total NUMERIC NOT NULL DEFAULT 0
                        CHECK (line_total >= 0),

                    status TEXT NOT NULL DEFAULT 'ORDERED'
                        CHECK (
                            status IN (
                                'ORDERED',
                                'PREPARING',
                                'READY',
                                'SERVED',
                                'CANCELLED'
                            )
                        ),

                    notes TEXT,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    FOREIGN KEY (restaurant_order_id)
                        REFERENCES restaurant_order(
                            restaurant_order_id
                        )
                        ON DELETE CASCADE,

                    FOREIGN KEY (product_id)
                        REFERENCES product(product_id)
                )
                """);

            // Indexes the cascade key, so deleting an order or loading its lines finds the child
            // rows without a full scan.
            statement.execute("""
                CREATE INDEX ix_restaurant_order_item_order
                ON restaurant_order_item(
                    restaurant_order_id
                )
                """);

            // Product and item-status indexes let per-product and per-status queries across all
            // orders avoid reading every line.
            statement.execute("""
                CREATE INDEX ix_restaurant_order_item_product
                ON restaurant_order_item(product_id)
                """);

            statement.execute("""
                CREATE INDEX ix_restaurant_order_item_status
                ON restaurant_order_item(status)
                """);
        }
    }
}
