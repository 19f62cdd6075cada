/*
 * Creates the supplier master table and its addresses, plus indexes for looking suppliers up by
 * name, phone, email and tax number. Each address belongs to a supplier through a cascading
 * foreign key and is typed BILLING, DELIVERY or OTHER. Both tables are created unconditionally, so
 * this runs once per database and fails if they already exist.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class SupplierSchema {
    private SupplierSchema() {}

    public static void createSupplierSchema(
            final Connection connection
    )
            throws SQLException {
        // The statement is closed by try-with-resources whether or not a CREATE throws.
        try (Statement statement = connection.createStatement()) {
            // supplier_code is optional but unique when given; UNIQUE treats NULLs as distinct, so
            // any number of suppliers may have no code. name compares case-insensitively but need
            // not be unique, so two suppliers can share a name. payment_terms_days defaults to 0
            // and active to 1, and neither carries a CHECK constraint, so any integer is stored as
            // given. updated_at gets only an insert-time default.
            statement.execute(
                    """
                    CREATE TABLE supplier (
                    
                        supplier_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,
                    
                        supplier_code TEXT,
                    
                        name TEXT NOT NULL COLLATE NOCASE,
                    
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
                    
                        UNIQUE(supplier_code)
                    )
                    """
            );

            // The index takes name's NOCASE collation, so equality lookups using that collation
            // can use it; 'Acme' and 'ACME' land on the same key.
            statement.execute(
                    """
                    CREATE INDEX ix_supplier_name
                    
                    ON supplier(name)
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_supplier_phone
                    
                    ON supplier(phone)
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_supplier_email
                    
                    ON supplier(email)
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_supplier_tax_number
                    
                    ON supplier(tax_number)
                    """
            );

            // address_type defaults to OTHER and accepts only the three listed values; every
            // address part is optional. is_default is a plain integer with no check, and the
            // schema does not limit how many addresses of one supplier carry it. Deleting a
            // supplier removes its addresses through the cascade when foreign keys are enforced.
            statement.execute(
                    """
                    CREATE TABLE supplier_address (
                    
                        supplier_address_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,
                    
                        supplier_id INTEGER NOT NULL,
                    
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
                    
                        FOREIGN KEY (supplier_id)
                    
                            REFERENCES supplier(
                                supplier_id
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

            // Fetches all addresses of one supplier.
            statement.execute(
                    """
                    CREATE INDEX ix_supplier_address_supplier
                    
                    ON supplier_address(supplier_id)
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_supplier_address_type
                    
                    ON supplier_address(address_type)
                    """
            );
        }
    }
}
