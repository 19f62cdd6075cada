/*
 * Builds the loyalty part of an SQLite schema: a table of earning and redemption rules, one points
 * account per customer that may point at a rule, and a ledger of point movements per account, plus
 * indexes on the columns those tables are filtered by. createLoyaltyTables runs every DDL
 * statement in order on one Statement that try-with-resources closes at the end. Each table is
 * created before the indexes on it, and each account table before the table that references it.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class LoyaltyRuleSchema {

    /**
     * Private so this class, which holds only static members, can't be instantiated.
     */
    private LoyaltyRuleSchema() {
        // Utility class
    }

    /**
     * Must be called once on a database where none of these tables or indexes exist yet. There is
     * no IF NOT EXISTS, so a second call throws SQLException at the first CREATE TABLE. Nothing
     * here begins or commits a transaction, so whether statements that ran before a failure stay
     * applied depends on the connection's commit mode.
     */
    public static void createLoyaltyTables(Connection connection) throws SQLException {

        try (Statement statement = connection.createStatement()) {

            // COLLATE NOCASE on code and name makes their UNIQUE constraints case-insensitive, so
            // 'GOLD' and 'gold' can't both be stored. The CHECKs allow a points_per_amount of zero
            // but not an amount_per_point of zero. They let maximum_redeem_points and
            // points_expiry_days be NULL for no value, while an expiry of 0 is rejected. The
            // timestamp defaults fill only on insert, and nothing here changes updated_at later.
            statement.execute("""
                CREATE TABLE loyalty_rule (

                    loyalty_rule_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    code TEXT NOT NULL
                        COLLATE NOCASE,

                    name TEXT NOT NULL
                        COLLATE NOCASE,

                    description TEXT,

                    points_per_amount NUMERIC NOT NULL
                        DEFAULT 1,

                    amount_per_point NUMERIC NOT NULL
                        DEFAULT 1,

                    minimum_sale_amount NUMERIC NOT NULL
                        DEFAULT 0,

                    minimum_redeem_points NUMERIC NOT NULL
                        DEFAULT 0,

                    maximum_redeem_points NUMERIC,

                    points_expiry_days INTEGER,

                    active INTEGER NOT NULL
                        DEFAULT 1,

                    display_order INTEGER NOT NULL
                        DEFAULT 0,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    UNIQUE(code),

                    UNIQUE(name),

                    CHECK (
                        points_per_amount >= 0
                    ),

                    CHECK (
                        amount_per_point > 0
                    ),

                    CHECK (
                        minimum_sale_amount >= 0
                    ),

                    CHECK (
                        minimum_redeem_points >= 0
                    ),

                    CHECK (
                        maximum_redeem_points IS NULL
                        OR maximum_redeem_points >= 0
                    ),

                    CHECK (
                        points_expiry_days IS NULL
                        OR points_expiry_days > 0
                    )
                )
                """);

            // Only valid after the loyalty_rule statement above, since CREATE INDEX fails on a
            // table that doesn't exist yet.
            statement.execute("""
                CREATE INDEX ix_loyalty_rule_active

                ON loyalty_rule(active)
                """);

            statement.execute("""
                CREATE INDEX ix_loyalty_rule_order

                ON loyalty_rule(display_order)
                """);


            // UNIQUE(customer_id) allows at most one loyalty account per customer, while
            // loyalty_rule_id may be NULL for an account with no rule attached. The three point
            // columns can't go negative, so any update that would take current_points below zero
            // is rejected by the database.
            statement.execute("""
                CREATE TABLE customer_loyalty (

                    customer_loyalty_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    customer_id INTEGER NOT NULL,

                    loyalty_rule_id INTEGER,

                    current_points NUMERIC NOT NULL
                        DEFAULT 0,

                    lifetime_earned_points NUMERIC NOT NULL
                        DEFAULT 0,

                    lifetime_redeemed_points NUMERIC NOT NULL
                        DEFAULT 0,

                    active INTEGER NOT NULL
                        DEFAULT 1,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    FOREIGN KEY (customer_id)
                        REFERENCES customer(
                            customer_id
                        ),

                    FOREIGN KEY (loyalty_rule_id)
                        REFERENCES loyalty_rule(
                            loyalty_rule_id
                        ),

                    UNIQUE(customer_id),

                    CHECK (
                        current_points >= 0
                    ),

                    CHECK (
                        lifetime_earned_points >= 0
                    ),

                    CHECK (
                        lifetime_redeemed_points >= 0
                    )
                )
                """);

            statement.execute("""
                CREATE INDEX ix_customer_loyalty_rule

                ON customer_loyalty(loyalty_rule_id)
                """);

            statement.execute("""
                CREATE INDEX ix_customer_loyalty_active

                ON customer_loyalty(active)
                """);


            // points must be strictly positive, so the direction of a movement is carried by
            // transaction_type rather than by a sign: a redemption of 50 points is stored as
            // REDEEM with points 50, not -50. balance_after is likewise checked to be zero or
            // more, and sales_id, reference_number, reason and created_by_user_id are all
            // optional.
            statement.execute("""
                CREATE TABLE loyalty_transaction (

                    loyalty_transaction_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    customer_loyalty_id INTEGER NOT NULL,

                    transaction_date TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    transaction_type TEXT NOT NULL,

                    points NUMERIC NOT NULL,

                    balance_after NUMERIC NOT NULL,

                    sales_id INTEGER,

                    reference_number TEXT,

                    reason TEXT,

                    created_by_user_id INTEGER,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    FOREIGN KEY (customer_loyalty_id)
                        REFERENCES customer_loyalty(
                            customer_loyalty_id
                        ),

                    FOREIGN KEY (sales_id)
                        REFERENCES sales(
                            sales_id
                        ),

                    FOREIGN KEY (created_by_user_id)
                        REFERENCES app_user(
                            user_id
                        ),

                    CHECK (
                        transaction_type IN (
                            'EARN',
                            'REDEEM',
                            'ADJUSTMENT_IN',
                            'ADJUSTMENT_OUT',
                            'EXPIRED'
                        )
                    ),

                    CHECK (
                        points > 0
                    ),

                    CHECK (
                        balance_after >= 0
                    )
                )
                """);

            // One index for each column the ledger is looked up by: account, date, type, sale and
            // user.
            statement.execute("""
                CREATE INDEX ix_loyalty_transaction_account

                ON loyalty_transaction(
                    customer_loyalty_id
                )
                """);

            statement.execute("""
                CREATE INDEX ix_loyalty_transaction_date

                ON loyalty_transaction(
                    transaction_date
                )
                """);

            statement.execute("""
                CREATE INDEX ix_loyalty_transaction_type

                ON loyalty_transaction(
                    transaction_type
                )
                """);

            statement.execute("""
                CREATE INDEX ix_loyalty_transaction_sales

                ON loyalty_transaction(
                    sales_id
                )
                """);

            statement.execute("""
                CREATE INDEX ix_loyalty_transaction_user

                ON loyalty_transaction(
                    created_by_user_id
                )
                """);
        }
    }
}
