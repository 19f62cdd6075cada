/*
 * Builds the sales channel lookup table and, through a second method, per-channel price,
 * availability, online-order detail and payout tables. createSalesChannelTable uses plain CREATE
 * and fails when run twice, while createSalesChannelTables uses IF NOT EXISTS throughout, so
 * repeating it skips objects that already exist. The history tables are append-only: each has a
 * BEFORE UPDATE and a BEFORE DELETE trigger that aborts the statement, while the current-state
 * tables beside them have no triggers and stay writable.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class SalesChannelSchema {

    private SalesChannelSchema() {
    }

    public static void createSalesChannelTable(Connection connection)
            throws SQLException {

        try (Statement statement = connection.createStatement()) {

            // Code and name are each unique regardless of case, so a channel named 'online'
            // clashes with an existing 'Online'.
            statement.execute("""
                CREATE TABLE sales_channel (
                    sales_channel_id INTEGER PRIMARY KEY AUTOINCREMENT,
                    code TEXT NOT NULL COLLATE NOCASE,
                    name TEXT NOT NULL COLLATE NOCASE,
                    description TEXT,
                    active INTEGER NOT NULL DEFAULT 1,
                    display_order INTEGER NOT NULL DEFAULT 0,
                    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    UNIQUE(code),
                    UNIQUE(name)
                )
                """);

            // The active and display_order indexes serve listing enabled channels in display
            // order.
            statement.execute("""
                CREATE INDEX ix_sales_channel_active
                ON sales_channel(active)
                """);

            statement.execute("""
                CREATE INDEX ix_sales_channel_display_order
                ON sales_channel(display_order)
                """);
        }
    }

    // Immutable channel commercial history and retailer-ledger support tables.
    public static void createSalesChannelTables(Connection connection) throws SQLException {
        // IF NOT EXISTS leaves an existing table exactly as it is, so a changed column list here
        // does not reach a database that already has that table.
        try (Statement statement = connection.createStatement()) {
            // The composite primary key allows one current price per channel and product; with no
            // trigger, a new price overwrites the old one in place, and old and new values can be
            // kept in sales_channel_price_event. updated_by has no default and must be given on
            // every insert.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS sales_channel_product_price (
                    sales_channel_id INTEGER NOT NULL REFERENCES sales_channel(sales_channel_id),
                    product_id INTEGER NOT NULL REFERENCES product(product_id),
                    price NUMERIC NOT NULL CHECK(price>=0),
                    updated_by INTEGER NOT NULL REFERENCES app_user(user_id),
                    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    PRIMARY KEY(sales_channel_id,product_id))
                """);
            // Stores one snapshot of an order's online details per revision:
            // UNIQUE(restaurant_order_id, revision) rejects a second row for revision 3 of the
            // same order, so each new snapshot needs a new revision number. Every field is
            // required here, while food_online_details lets them default to empty text or zero.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS food_online_details_event (
                    event_id INTEGER PRIMARY KEY AUTOINCREMENT,
                    restaurant_order_id INTEGER NOT NULL REFERENCES restaurant_order(restaurant_order_id),
                    revision INTEGER NOT NULL, user_id INTEGER NOT NULL REFERENCES app_user(user_id),
                    platform_ordered_at TEXT NOT NULL, platform_status TEXT NOT NULL, courier TEXT NOT NULL, item_modifiers TEXT NOT NULL,
                    customer_charges NUMERIC NOT NULL, merchant_offer NUMERIC NOT NULL, platform_offer NUMERIC NOT NULL, reimbursement NUMERIC NOT NULL,
                    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, UNIQUE(restaurant_order_id,revision))
                """);
            // RAISE(ABORT) in a BEFORE trigger cancels the whole UPDATE or DELETE statement with
            // the given message, so a correction can only be recorded as a new event row.
            statement.execute("CREATE TRIGGER IF NOT EXISTS food_online_event_no_update BEFORE UPDATE ON food_online_details_event BEGIN SELECT RAISE(ABORT,'Online order history is immutable'); END");
            statement.execute("CREATE TRIGGER IF NOT EXISTS food_online_event_no_delete BEFORE DELETE ON food_online_details_event BEGIN SELECT RAISE(ABORT,'Online order history is immutable'); END");
            // old_price and new_price are both nullable and carry no CHECK, unlike the price
            // column of the current-price table.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS sales_channel_price_event (
                    event_id INTEGER PRIMARY KEY AUTOINCREMENT,
                    sales_channel_id INTEGER NOT NULL REFERENCES sales_channel(sales_channel_id),
                    product_id INTEGER NOT NULL REFERENCES product(product_id),
                    old_price NUMERIC, new_price NUMERIC,
                    user_id INTEGER NOT NULL REFERENCES app_user(user_id),
                    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)
                """);
            statement.execute("CREATE TRIGGER IF NOT EXISTS channel_price_event_no_update BEFORE UPDATE ON sales_channel_price_event BEGIN SELECT RAISE(ABORT,'Channel price history is immutable'); END");
            statement.execute("CREATE TRIGGER IF NOT EXISTS channel_price_event_no_delete BEFORE DELETE ON sales_channel_price_event BEGIN SELECT RAISE(ABORT,'Channel price history is immutable'); END");
            // Stores bare (channel, product) pairs with at most one row per pair; no trigger
            // guards this table, while its changes can be logged in
            // sales_channel_availability_event, where available must be 0 or 1.
            statement.execute("CREATE TABLE IF NOT EXISTS sales_channel_product_unavailable (sales_channel_id INTEGER NOT NULL REFERENCES sales_channel(sales_channel_id), product_id INTEGER NOT NULL REFERENCES product(product_id), PRIMARY KEY(sales_channel_id,product_id))");
            statement.execute("CREATE TABLE IF NOT EXISTS sales_channel_availability_event (event_id INTEGER PRIMARY KEY AUTOINCREMENT, sales_channel_id INTEGER NOT NULL REFERENCES sales_channel(sales_channel_id), product_id INTEGER NOT NULL REFERENCES product(product_id), available INTEGER NOT NULL CHECK(available IN (0,1)), user_id INTEGER NOT NULL REFERENCES app_user(user_id), created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)");
            statement.execute("CREATE TRIGGER IF NOT EXISTS channel_availability_event_no_update BEFORE UPDATE ON sales_channel_availability_event BEGIN SELECT RAISE(ABORT,'Channel availability history is immutable'); END");
            statement.execute("CREATE TRIGGER IF NOT EXISTS channel_availability_event_no_delete BEFORE DELETE ON sales_channel_availability_event BEGIN SELECT RAISE(ABORT,'Channel availability history is immutable'); END");
            // Each payout entry reuses a channel_settlement_event key as its own primary key, so
            // there is at most one payout per event; amount may be negative but not zero, so -250
            // passes and 0 is rejected.
            statement.execute("CREATE TABLE IF NOT EXISTS channel_payout_entry (event_id INTEGER PRIMARY KEY REFERENCES channel_settlement_event(event_id), payout_date TEXT NOT NULL, amount NUMERIC NOT NULL, CHECK(amount<>0))");
            statement.execute("CREATE TRIGGER IF NOT EXISTS channel_payout_no_update BEFORE UPDATE ON channel_payout_entry BEGIN SELECT RAISE(ABORT,'Payout history is immutable'); END");
            statement.execute("CREATE TRIGGER IF NOT EXISTS channel_payout_no_delete BEFORE DELETE ON channel_payout_entry BEGIN SELECT RAISE(ABORT,'Payout history is immutable'); END");
            // Keeps one current row of online details per order, keyed by restaurant_order_id.
            // Text fields default to '' and amounts to 0, and the CHECKs reject negative charges,
            // offers or reimbursement, a limit the event table does not apply.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS food_online_details (
                    restaurant_order_id INTEGER PRIMARY KEY REFERENCES restaurant_order(restaurant_order_id),
                    platform_ordered_at TEXT NOT NULL DEFAULT '', platform_status TEXT NOT NULL DEFAULT '',
                    courier TEXT NOT NULL DEFAULT '', item_modifiers TEXT NOT NULL DEFAULT '',
                    customer_charges NUMERIC NOT NULL DEFAULT 0 CHECK(customer_charges>=0),
                    merchant_offer NUMERIC NOT NULL DEFAULT 0 CHECK(merchant_offer>=0),
                    platform_offer NUMERIC NOT NULL DEFAULT 0 CHECK(platform_offer>=0),
                    reimbursement NUMERIC NOT NULL DEFAULT 0 CHECK(reimbursement>=0))
                """);
        }
    }
}
