/*
 * Creates the product variant tables and their indexes: attributes, the allowed values of each
 * attribute, variants of a product, and the link that gives each variant its attribute values.
 * createTables executes the statements one after another on a single Statement, with every table
 * first and every index after it, because an index needs its table to exist. With no IF NOT
 * EXISTS, the call throws SQLException once any of these objects exists. Statements already
 * executed stay in place unless the caller's transaction undoes them. The product table that
 * variants reference is not created by this method.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class ProductVariantSchema {

    /**
     * The private, empty constructor keeps this static-only class from being instantiated.
     */
    private ProductVariantSchema() {
    }

    public static void createTables(
            Connection connection
    ) throws SQLException {

        try (Statement statement =
                     connection.createStatement()) {

            // code and name are COLLATE NOCASE and each is UNIQUE, so attribute codes or names
            // that differ only in letter case collide on insert. display_order defaults to 0 and
            // active defaults to 1.
            statement.execute(
                    """
                    CREATE TABLE variant_attribute (

                        variant_attribute_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        code TEXT NOT NULL COLLATE NOCASE,

                        name TEXT NOT NULL COLLATE NOCASE,

                        display_order INTEGER NOT NULL DEFAULT 0,

                        active INTEGER NOT NULL DEFAULT 1,

                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        UNIQUE(code),

                        UNIQUE(name)
                    )
                    """
            );

            // Values are unique per attribute, not across the whole table. The pair
            // (variant_attribute_id, code) and the pair (variant_attribute_id, value) must each be
            // new, compared without case. So the same text can appear under attribute 1 and
            // attribute 2, but adding 'red' under attribute 1 fails when 'Red' already exists
            // there. Deleting an attribute deletes its values when foreign keys are enforced.
            statement.execute(
                    """
                    CREATE TABLE variant_attribute_value (

                        variant_attribute_value_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        variant_attribute_id INTEGER NOT NULL,

                        code TEXT NOT NULL COLLATE NOCASE,

                        value TEXT NOT NULL COLLATE NOCASE,

                        display_order INTEGER NOT NULL DEFAULT 0,

                        active INTEGER NOT NULL DEFAULT 1,

                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        FOREIGN KEY (variant_attribute_id)

                            REFERENCES variant_attribute(
                                variant_attribute_id
                            )

                            ON DELETE CASCADE,

                        UNIQUE(
                            variant_attribute_id,
                            code
                        ),

                        UNIQUE(
                            variant_attribute_id,
                            value
                        )
                    )
                    """
            );

            // sku, barcode and name may be NULL. Uniqueness of sku and barcode comes only from the
            // two partial indexes created at the end. Prices use SQLite NUMERIC affinity, which
            // stores text such as '12.00' as the integer 12, so a fixed decimal scale is not kept.
            // Deleting the product deletes its variants when foreign keys are enforced.
            statement.execute(
                    """
                    CREATE TABLE product_variant (

                        product_variant_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        product_id INTEGER NOT NULL,

                        sku TEXT,

                        barcode TEXT,

                        name TEXT,

                        purchase_price
                            NUMERIC NOT NULL DEFAULT 0,

                        selling_price
                            NUMERIC NOT NULL DEFAULT 0,

                        active INTEGER NOT NULL DEFAULT 1,

                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        FOREIGN KEY (product_id)

                            REFERENCES product(
                                product_id
                            )

                            ON DELETE CASCADE
                    )
                    """
            );

            // UNIQUE(product_variant_id, variant_attribute_id) allows one value per attribute per
            // variant, so variant 5 cannot hold two values for attribute 2.
            // UNIQUE(product_variant_id, variant_attribute_value_id) stops the same value being
            // listed twice for one variant. Only the variant reference cascades. The attribute and
            // value references have no ON DELETE action, so with enforcement on, deleting an
            // attribute or value still used by a variant is refused.
            statement.execute(
                    """
                    CREATE TABLE product_variant_value (

                        product_variant_value_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        product_variant_id INTEGER NOT NULL,

                        variant_attribute_id INTEGER NOT NULL,

                        variant_attribute_value_id INTEGER NOT NULL,

                        FOREIGN KEY (product_variant_id)

                            REFERENCES product_variant(
                                product_variant_id
                            )

                            ON DELETE CASCADE,

                        FOREIGN KEY (variant_attribute_id)

                            REFERENCES variant_attribute(
                                variant_attribute_id
                            ),

                        FOREIGN KEY (variant_attribute_value_id)

                            REFERENCES variant_attribute_value(
                                variant_attribute_value_id
                            ),

                        UNIQUE(
                            product_variant_id,
                            variant_attribute_id
                        ),

                        UNIQUE(
                            product_variant_id,
                            variant_attribute_value_id
                        )
                    )
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_variant_attribute_active

                    ON variant_attribute(active)
                    """
            );

            // Indexes display_order so that ordering attributes by that column can read the index
            // instead of sorting the table.
            statement.execute(
                    """
                    CREATE INDEX ix_variant_attribute_order

                    ON variant_attribute(display_order)
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_variant_attribute_value_attribute

                    ON variant_attribute_value(
                        variant_attribute_id
                    )
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_variant_attribute_value_active

                    ON variant_attribute_value(active)
                    """
            );

            // This index and the ones that follow cover each foreign key column, so looking up the
            // children of a product, variant, attribute or value, and the cascade or refusal
            // checks on delete, avoid full scans.
            statement.execute(
                    """
                    CREATE INDEX ix_product_variant_product

                    ON product_variant(product_id)
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_product_variant_active

                    ON product_variant(active)
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_product_variant_value_variant

                    ON product_variant_value(
                        product_variant_id
                    )
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_product_variant_value_attribute

                    ON product_variant_value(
                        variant_attribute_id
                    )
                    """
            );

            statement.execute(
                    """
                    CREATE INDEX ix_product_variant_value_value

                    ON product_variant_value(
                        variant_attribute_value_id
                    )
                    """
            );

            // This is a partial unique index: only rows whose sku is neither NULL nor '' enter it.
            // Any number of variants may therefore leave sku empty, while each real sku must be
            // unique. sku has the default BINARY collation, so 'AB1' and 'ab1' count as different
            // values.
            statement.execute(
                    """
                    CREATE UNIQUE INDEX ux_product_variant_sku

                    ON product_variant(sku)

                    WHERE sku IS NOT NULL
                      AND sku <> ''
                    """
            );

            // barcode follows the same rule as sku: NULL and '' are unrestricted, and every other
            // barcode is unique with case-sensitive comparison.
            statement.execute(
                    """
                    CREATE UNIQUE INDEX ux_product_variant_barcode

                    ON product_variant(barcode)

                    WHERE barcode IS NOT NULL
                      AND barcode <> ''
                    """
            );
        }
    }
}
