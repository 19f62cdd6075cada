/*
 * Creates the customer table, its customer_address child table and their indexes in one pass
 * through a single Statement. A customer may point at a customer_group row, and each address row
 * points at its customer, so customer is created before customer_address. None of the statements
 * use IF NOT EXISTS, so the method suits only a database that lacks these objects.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class CustomerSchema {

    private CustomerSchema() {
    }

    public static void createCustomerTables(
            Connection connection)
            throws SQLException {

        try (

                Statement statement =
                        connection.createStatement()

        ) {

            // customer_code may be NULL, and SQLite lets several rows hold NULL under UNIQUE, so
            // only non-null codes must differ. name compares case-insensitively.
            statement.execute("""
           CREATE TABLE customer (

               customer_id
                   INTEGER PRIMARY KEY AUTOINCREMENT,

               customer_code TEXT,

               name TEXT NOT NULL COLLATE NOCASE,

               phone TEXT,

               alternate_phone TEXT,

               email TEXT,

               tax_number TEXT,

               notes TEXT,

               active INTEGER NOT NULL DEFAULT 1,

               customer_group_id INTEGER,

               created_at TEXT NOT NULL
                   DEFAULT CURRENT_TIMESTAMP,

               updated_at TEXT NOT NULL
                   DEFAULT CURRENT_TIMESTAMP,

               FOREIGN KEY (customer_group_id)
 REFERENCES customer_group(
     customer_group_id
),

               UNIQUE(customer_code)
           )
""");

            statement.execute("""
CREATE INDEX ix_customer_name

ON customer(name)
""");

            statement.execute("""
CREATE INDEX ix_customer_phone

ON customer(phone)
""");

            statement.execute("""
CREATE INDEX ix_customer_email

ON customer(email)
""");

            statement.execute("""
CREATE INDEX ix_customer_tax_number

ON customer(tax_number)
""");

            // When foreign keys are enabled on the connection, deleting a customer removes its
            // addresses through ON DELETE CASCADE. address_type accepts only BILLING, DELIVERY or
            // OTHER, and falls back to OTHER when omitted.
            statement.execute("""
CREATE TABLE customer_address (

    customer_address_id
        INTEGER PRIMARY KEY AUTOINCREMENT,

    customer_id INTEGER NOT NULL,

    address_type TEXT NOT NULL
        DEFAULT 'OTHER',

    address_line1 TEXT,

    address_line2 TEXT,

    city TEXT,

    state TEXT,

    country TEXT,

    postal_code TEXT,

    is_default INTEGER NOT NULL DEFAULT 0,

    created_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    updated_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    FOREIGN KEY (customer_id)

        REFERENCES customer(
            customer_id
        )

        ON DELETE CASCADE,

    CHECK (
        address_type IN (
            'BILLING',
            'DELIVERY',
            'OTHER'
        )
    )
)
""");

            statement.execute("""
CREATE INDEX ix_customer_address_customer

ON customer_address(customer_id)
""");

            statement.execute("""
CREATE INDEX ix_customer_address_type

ON customer_address(address_type)
""");

        }

    }

}
