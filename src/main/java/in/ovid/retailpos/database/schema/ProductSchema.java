/*
 * Builds the product catalogue in SQLite: lookup tables for product types, categories, brands and
 * units, then the product table that refers to them, each followed by its indexes. The statements
 * run one at a time on a single Statement in a fixed order, because every CREATE INDEX needs its
 * table to exist and product's foreign keys name the lookup tables created before it. None of the
 * CREATE statements uses IF NOT EXISTS, so a call against a database that already holds any of
 * these tables fails with SQLException at that statement, after the earlier ones have run.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Has only a static method and a private constructor, so it is used without creating instances.
 */
public final class ProductSchema {

    private ProductSchema() {
    }

    /**
     * Works on a connection owned by the caller and leaves it open; only the Statement is closed,
     * by try-with-resources, whether all statements succeed or an SQLException escapes partway.
     */
    public static void createProductTables(
            Connection connection)
            throws SQLException {

        try (Statement statement =
                     connection.createStatement()) {

            // code and name are each unique under NOCASE collation, so inserting code "RAW" when
            // "raw" already exists violates UNIQUE; track_inventory_default and active default to
            // 1.
            statement.execute("""
                    CREATE TABLE product_type (

                        product_type_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        code TEXT NOT NULL COLLATE NOCASE,

                        name TEXT NOT NULL COLLATE NOCASE,

                        description TEXT,

                        track_inventory_default
                            INTEGER NOT NULL DEFAULT 1,

                        active INTEGER NOT NULL DEFAULT 1,

                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        UNIQUE(code),

                        UNIQUE(name)
                    )
                    """);

            // Categories form a tree through parent_category_id, a self reference in which NULL
            // marks a root. perishability_mode must be INHERIT, PERISHABLE or NON_PERISHABLE and
            // defaults to INHERIT; shelf_life_days is either NULL or greater than zero, so 0 or -3
            // is refused by the CHECK.
            statement.execute("""
                    CREATE TABLE category (

                        category_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        parent_category_id INTEGER,
                        perishability_mode TEXT NOT NULL DEFAULT 'INHERIT' CHECK(perishability_mode IN ('INHERIT','PERISHABLE','NON_PERISHABLE')),
                        shelf_life_days INTEGER CHECK(shelf_life_days IS NULL OR shelf_life_days>0),


                        name TEXT NOT NULL COLLATE NOCASE,

                        display_order INTEGER NOT NULL DEFAULT 0,

                        active INTEGER NOT NULL DEFAULT 1,

                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        FOREIGN KEY (parent_category_id)

                            REFERENCES category(
                                category_id
                            )
                    )
                    """);

            // Root names need their own partial index because a two-column
            // UNIQUE(parent_category_id, name) treats every NULL parent as distinct and would
            // allow two roots with the same name. The index takes the column's NOCASE collation,
            // so roots "Dairy" and "dairy" collide.
            statement.execute("""
                    CREATE UNIQUE INDEX ux_category_root_name

                    ON category(name)

                    WHERE parent_category_id IS NULL
                    """);

            // Among child categories the pair (parent, name) is unique: "Milk" may sit under two
            // different parents but only once under each. The WHERE clause leaves roots to the
            // previous index.
            statement.execute("""
                    CREATE UNIQUE INDEX ux_category_parent_name

                    ON category(
                        parent_category_id,
                        name
                    )

                    WHERE parent_category_id IS NOT NULL
                    """);

            statement.execute("""
                    CREATE INDEX ix_category_parent

                    ON category(parent_category_id)
                    """);

            // Matches a listing of one parent's children ordered by display_order and then name,
            // which SQLite can read in that order straight from the index.
            statement.execute("""
                    CREATE INDEX ix_category_parent_display_order
                    ON category(parent_category_id, display_order, name)
                    """);

            // Only name is unique, compared without regard to case through NOCASE.
            statement.execute("""
                    CREATE TABLE brand (

                        brand_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        name TEXT NOT NULL COLLATE NOCASE,

                        active INTEGER NOT NULL DEFAULT 1,

                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        UNIQUE(name)
                    )
                    """);

            // code and name are each unique without regard to case; decimal_allowed defaults to 0.
            statement.execute("""
                    CREATE TABLE unit (

                        unit_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        code TEXT NOT NULL COLLATE NOCASE,

                        name TEXT NOT NULL COLLATE NOCASE,

                        decimal_allowed
                            INTEGER NOT NULL DEFAULT 0,

                        active INTEGER NOT NULL DEFAULT 1,

                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        UNIQUE(code),

                        UNIQUE(name)
                    )
                    """);

            // Every product needs one product type and one unit, while brand, category and tax
            // group may be NULL. perishability_mode and shelf_life_days follow the same rules and
            // default as in category. The CHECK constraints hold each flag to 0 or 1 and stock
            // levels, reorder quantity and both prices at zero or above, so a selling_price of -1
            // is refused on insert or update. created_at and updated_at take CURRENT_TIMESTAMP,
            // which SQLite writes as UTC text; nothing here changes updated_at on update.
            statement.execute("""
                    CREATE TABLE product (

                        product_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,

                        sku TEXT,
                        perishability_mode TEXT NOT NULL DEFAULT 'INHERIT' CHECK(perishability_mode IN ('INHERIT','PERISHABLE','NON_PERISHABLE')),
                        shelf_life_days INTEGER CHECK(shelf_life_days IS NULL OR shelf_life_days>0),


                        barcode TEXT,

                        name TEXT NOT NULL COLLATE NOCASE,

                        description TEXT,

                        product_type_id INTEGER NOT NULL,

                        -- Product capabilities
                        is_purchasable
                            INTEGER NOT NULL DEFAULT 1,

                        is_sellable
                            INTEGER NOT NULL DEFAULT 1,

                        is_raw_material
                            INTEGER NOT NULL DEFAULT 0,

                        is_consumable
                            INTEGER NOT NULL DEFAULT 0,

                        is_packaging
                            INTEGER NOT NULL DEFAULT 0,

                        -- Product classification
                        brand_id INTEGER,

                        category_id INTEGER,

                        -- Default/base inventory unit
                        unit_id INTEGER NOT NULL,

                        tax_group_id INTEGER,

                        -- Inventory configuration
                        track_inventory
                            INTEGER NOT NULL DEFAULT 1,

                        minimum_stock_level
                            NUMERIC NOT NULL DEFAULT 0,

                        reorder_quantity
                            NUMERIC NOT NULL DEFAULT 0,

                        -- Default prices
                        purchase_price
                            NUMERIC NOT NULL DEFAULT 0,

                        selling_price
                            NUMERIC NOT NULL DEFAULT 0,

                        active INTEGER NOT NULL DEFAULT 1,

                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,

                        -- Boolean validations
                        CHECK (is_purchasable IN (0, 1)),

                        CHECK (is_sellable IN (0, 1)),

                        CHECK (is_raw_material IN (0, 1)),

                        CHECK (is_consumable IN (0, 1)),

                        CHECK (is_packaging IN (0, 1)),

                        CHECK (track_inventory IN (0, 1)),

                        CHECK (active IN (0, 1)),

                        -- Quantity validations
                        CHECK (minimum_stock_level >= 0),

                        CHECK (reorder_quantity >= 0),

                        -- Price validations
                        CHECK (purchase_price >= 0),

                        CHECK (selling_price >= 0),

                        -- Foreign keys
                        FOREIGN KEY (product_type_id)
                            REFERENCES product_type(
                                product_type_id
                            ),

                        FOREIGN KEY (brand_id)
                            REFERENCES brand(brand_id),

                        FOREIGN KEY (category_id)
                            REFERENCES category(category_id),

                        FOREIGN KEY (unit_id)
                            REFERENCES unit(unit_id),

                        FOREIGN KEY (tax_group_id)
                            REFERENCES tax_group(tax_group_id)
                    )
                    """);

            // SKU uniqueness covers only rows whose sku is neither NULL nor the empty string, so
            // any number of products may leave it unset. The column has no NOCASE collation, so
            // "AB-1" and "ab-1" count as different.
            statement.execute("""
                    CREATE UNIQUE INDEX ux_product_sku
                    ON product(sku)
                    WHERE sku IS NOT NULL
                      AND sku <> ''
                    """);

            // Follows the same partial uniqueness rule as sku, and barcodes are likewise compared
            // case-sensitively.
            statement.execute("""
                    CREATE UNIQUE INDEX ux_product_barcode
                    ON product(barcode)
                    WHERE barcode IS NOT NULL
                      AND barcode <> ''
                    """);

            // Built with the column's NOCASE collation, so it can serve comparisons on name that
            // use that collation.
            statement.execute("""
                    CREATE INDEX ix_product_name
                    ON product(name)
                    """);

            // One index per foreign key column of product lets lookups by category, brand, type,
            // unit or tax group, and SQLite's child-side checks when a referenced row is deleted
            // or changed, avoid a full table scan.
            statement.execute("""
                    CREATE INDEX ix_product_category
                    ON product(category_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_product_brand
                    ON product(brand_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_product_product_type
                    ON product(product_type_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_product_unit
                    ON product(unit_id)
                    """);

            statement.execute("""
                    CREATE INDEX ix_product_tax_group
                    ON product(tax_group_id)
                    """);

            // Each capability flag gets its own single-column index for filters such as products
            // that can be sold; with only 0 and 1 allowed, each index splits the table into two
            // groups.
            statement.execute("""
                    CREATE INDEX ix_product_purchasable
                    ON product(is_purchasable)
                    """);

            statement.execute("""
                    CREATE INDEX ix_product_sellable
                    ON product(is_sellable)
                    """);

            statement.execute("""
                    CREATE INDEX ix_product_raw_material
                    ON product(is_raw_material)
                    """);

            statement.execute("""
                    CREATE INDEX ix_product_consumable
                    ON product(is_consumable)
                    """);

            statement.execute("""
                    CREATE INDEX ix_product_packaging
                    ON product(is_packaging)
                    """);
        }
    }
}
