/*
 * Creates the vendor table and its address table, each followed by indexes on the columns used for
 * lookup. createTables executes the statements in order on one Statement and leaves the caller's
 * connection open. vendor is created before vendor_address because the address table's foreign key
 * and cascade point to it. There is no IF NOT EXISTS, so running this against a database that
 * already has these objects throws SQLException, and earlier statements remain applied unless the
 * caller's transaction undoes them. The vendor_category table it references is created by
 * VendorCategorySchema.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class VendorSchema {

    private VendorSchema() {
        // Utility class
    }

    public static void createTables(Connection connection)
            throws SQLException {

        try (Statement statement = connection.createStatement()) {

            // vendor_code is optional yet UNIQUE. SQLite treats each NULL as distinct, so many
            // vendors may have no code, while two vendors with code 'V001' conflict. The column
            // has no NOCASE, so 'v001' and 'V001' are separate codes. name is not unique.
            // vendor_category_id may be NULL, and its foreign key has no ON DELETE action, so with
            // enforcement on, deleting a category still in use is refused.
            statement.execute(
                    """
                              CREATE TABLE vendor (

                                  vendor_id
                                      INTEGER PRIMARY KEY AUTOINCREMENT,

                                  vendor_code TEXT,

                                  name TEXT NOT NULL COLLATE NOCASE,

                                  vendor_type TEXT,

                                  vendor_category_id INTEGER,

                                  contact_person TEXT,

                                  phone TEXT,

                                  alternate_phone TEXT,

                                  email TEXT,

                                  tax_number TEXT,

                                  payment_terms_days INTEGER NOT NULL DEFAULT 0,

                                  notes TEXT,

                                  active INTEGER NOT NULL DEFAULT 1,

                                  created_at TEXT NOT NULL
                                      DEFAULT CURRENT_TIMESTAMP,

                                  updated_at TEXT NOT NULL
                                      DEFAULT CURRENT_TIMESTAMP,

                                  FOREIGN KEY (vendor_category_id)
                    REFERENCES vendor_category(
                        vendor_category_id
                    ),

                                  UNIQUE(vendor_code)
                              )
                              """
            );

            // name is declared COLLATE NOCASE, and the index uses that same collation, so
            // case-insensitive equality lookups on name can use it.
            statement.execute(
                    """
                    CREATE INDEX ix_vendor_name

                    ON vendor(name)
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_vendor_phone

                    ON vendor(phone)
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_vendor_email

                    ON vendor(email)
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_vendor_tax_number

                    ON vendor(tax_number)
                    """
            );

            // phone, email, tax_number and vendor_type are indexed only for lookup, not for
            // uniqueness, so two vendors may share any of them.
            statement.execute(
                    """
                    CREATE INDEX ix_vendor_type

                    ON vendor(vendor_type)
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_vendor_category
                    ON vendor(vendor_category_id)
                    """
            );

            // address_type defaults to 'OTHER', and the CHECK limits it to three values compared
            // case-sensitively. Inserting 'SHIPPING' or 'billing' fails with a constraint error.
            // is_default is a 0/1 flag starting at 0. With foreign key enforcement on, deleting a
            // vendor deletes all of its addresses.
            statement.execute(
                    """
                    CREATE TABLE vendor_address (

                        vendor_address_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        vendor_id INTEGER NOT NULL,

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

                        FOREIGN KEY (vendor_id)

                            REFERENCES vendor(
                                vendor_id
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
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_vendor_address_vendor

                    ON vendor_address(vendor_id)
                    """
            );

            // Indexes address_type so that filtering a vendor's addresses by type can use an
            // index.
            statement.execute(
                    """
                    CREATE INDEX ix_vendor_address_type

                    ON vendor_address(address_type)
                    """
            );
        }
    }

}
