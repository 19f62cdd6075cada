/*
 * Creates the SQLite tables for sales offers: named offer types, the offers themselves with their
 * discount terms and date window, and two link tables that tie an offer to the products and
 * categories it targets. createOfferTables creates all four tables first, with offer_type before
 * offer and offer before the link tables, and then creates every index. All of this runs on one
 * Statement that try-with-resources closes. There is no IF NOT EXISTS, so it must run once on a
 * database lacking these objects.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class OfferSchema {

    /**
     * Private so this static-only holder can't be instantiated.
     */
    private OfferSchema() {
        // Utility class
    }

    /**
     * Nothing here opens a transaction, so if a statement throws SQLException, the ones before it
     * have already been executed on the connection.
     */
    public static void createOfferTables(Connection connection) throws SQLException {

        try (Statement statement = connection.createStatement()) {

            // code and name are both unique regardless of case, because NOCASE applies to the
            // UNIQUE comparisons.
            statement.execute("""
                 CREATE TABLE offer_type (

                     offer_type_id
                         INTEGER PRIMARY KEY AUTOINCREMENT,

                     code TEXT NOT NULL
                         COLLATE NOCASE,

                     name TEXT NOT NULL
                         COLLATE NOCASE,

                     description TEXT,

                     active INTEGER NOT NULL
                         DEFAULT 1,

                     display_order INTEGER NOT NULL
                         DEFAULT 0,

                     created_at TEXT NOT NULL
                         DEFAULT CURRENT_TIMESTAMP,

                     updated_at TEXT NOT NULL
                         DEFAULT CURRENT_TIMESTAMP,

                     UNIQUE(code),

                     UNIQUE(name)
                 )
                 """);


            // Unlike in offer_type, only code is unique here, so two offers may share a name.
            // discount_type must be PERCENTAGE or FIXED_AMOUNT, and maximum_discount_amount and
            // both dates may be NULL. The dates are stored as TEXT, so comparisons on them are
            // string comparisons that only order correctly if every value uses the same sortable
            // format.
            statement.execute("""
                 CREATE TABLE offer (

                     offer_id
                         INTEGER PRIMARY KEY AUTOINCREMENT,

                     offer_type_id INTEGER NOT NULL,

                     code TEXT NOT NULL
                         COLLATE NOCASE,

                     name TEXT NOT NULL
                         COLLATE NOCASE,

                     description TEXT,

                     discount_type TEXT NOT NULL,

                     discount_value NUMERIC NOT NULL
                         DEFAULT 0,

                     minimum_sale_amount NUMERIC NOT NULL
                         DEFAULT 0,

                     maximum_discount_amount NUMERIC,

                     start_date TEXT,

                     end_date TEXT,

                     active INTEGER NOT NULL
                         DEFAULT 1,

                     priority INTEGER NOT NULL
                         DEFAULT 0,

                     created_at TEXT NOT NULL
                         DEFAULT CURRENT_TIMESTAMP,

                     updated_at TEXT NOT NULL
                         DEFAULT CURRENT_TIMESTAMP,

                     FOREIGN KEY (offer_type_id)
                         REFERENCES offer_type(
                             offer_type_id
                         ),

                     UNIQUE(code),

                     CHECK (
                         discount_type IN (
                             'PERCENTAGE',
                             'FIXED_AMOUNT'
                         )
                     ),

                     CHECK (
                         discount_value >= 0
                     ),

                     CHECK (
                         minimum_sale_amount >= 0
                     ),

                     CHECK (
                         maximum_discount_amount IS NULL
                         OR maximum_discount_amount >= 0
                     )
                 )
                 """);


            // Deleting an offer cascades to its product links, and UNIQUE(offer_id, product_id)
            // stops the same product being attached twice to one offer.
            statement.execute("""
                 CREATE TABLE offer_product (

                     offer_product_id
                         INTEGER PRIMARY KEY AUTOINCREMENT,

                     offer_id INTEGER NOT NULL,

                     product_id INTEGER NOT NULL,

                     created_at TEXT NOT NULL
                         DEFAULT CURRENT_TIMESTAMP,

                     FOREIGN KEY (offer_id)
                         REFERENCES offer(
                             offer_id
                         )
                         ON DELETE CASCADE,

                     FOREIGN KEY (product_id)
                         REFERENCES product(
                             product_id
                         ),

                     UNIQUE(
                         offer_id,
                         product_id
                     )
                 )
                 """);


            // Same shape as offer_product but for categories: links are deleted with their offer,
            // and each category can be linked only once per offer.
            statement.execute("""
                 CREATE TABLE offer_category (

                     offer_category_id
                         INTEGER PRIMARY KEY AUTOINCREMENT,

                     offer_id INTEGER NOT NULL,

                     category_id INTEGER NOT NULL,

                     created_at TEXT NOT NULL
                         DEFAULT CURRENT_TIMESTAMP,

                     FOREIGN KEY (offer_id)
                         REFERENCES offer(
                             offer_id
                         )
                         ON DELETE CASCADE,

                     FOREIGN KEY (category_id)
                         REFERENCES category(
                             category_id
                         ),

                     UNIQUE(
                         offer_id,
                         category_id
                     )
                 )
                 """);


            // Supports filtering offers by type, active flag and date window. The composite index
            // on (start_date, end_date) serves lookups on start_date alone or on both columns
            // together, but not on end_date alone.
            statement.execute("""
                 CREATE INDEX ix_offer_type
                 ON offer(offer_type_id)
                 """);

            statement.execute("""
                 CREATE INDEX ix_offer_active
                 ON offer(active)
                 """);

            statement.execute("""
                 CREATE INDEX ix_offer_dates
                 ON offer(start_date, end_date)
                 """);

            statement.execute("""
                 CREATE INDEX ix_offer_priority
                 ON offer(priority)
                 """);

            // Indexes each side of the two link tables, so offers can be found from a product or
            // category and the reverse.
            statement.execute("""
                 CREATE INDEX ix_offer_product_offer
                 ON offer_product(offer_id)
                 """);

            statement.execute("""
                 CREATE INDEX ix_offer_product_product
                 ON offer_product(product_id)
                 """);

            statement.execute("""
                 CREATE INDEX ix_offer_category_offer
                 ON offer_category(offer_id)
                 """);

            statement.execute("""
                 CREATE INDEX ix_offer_category_category
                 ON offer_category(category_id)
                 """);
        }
    }
}
