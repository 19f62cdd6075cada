/*
 * Creates the tax catalogue: taxes with a scope and jurisdiction codes, dated rates for each tax,
 * and named tax groups that bundle several taxes in display order with a compound flag. Every
 * statement uses IF NOT EXISTS, so a repeat call keeps existing tables, indexes and their data and
 * creates only what is missing. That also means a definition changed here is not applied to a
 * table that already exists. Rates and group components point at tax through foreign keys, so the
 * tax table is created first.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class TaxSchema {

    private TaxSchema() {
    }

    public static void createTaxSchema(
            final Connection connection
    )
            throws SQLException {

        try (Statement statement = connection.createStatement()) {

            // code is unique ignoring case, so 'VAT' and 'vat' clash, while name is
            // case-insensitive but not unique. tax_scope and calculation_method are closed lists
            // and tax_type is free text. country_code must be exactly two characters, so 'IN'
            // passes and 'IND' fails; region_code and locality_code are optional finer levels.
            // active accepts only 0 or 1.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS tax (
                    
                        tax_id INTEGER PRIMARY KEY AUTOINCREMENT,
                    
                        code TEXT NOT NULL COLLATE NOCASE,
                    
                        name TEXT NOT NULL COLLATE NOCASE,
                    
                        tax_type TEXT NOT NULL,
                    
                        tax_scope TEXT NOT NULL,
                    
                        country_code TEXT NOT NULL,
                    
                        region_code TEXT,
                    
                        locality_code TEXT,
                    
                        calculation_method TEXT NOT NULL
                            DEFAULT 'PERCENTAGE',
                    
                        active INTEGER NOT NULL DEFAULT 1,
                    
                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,
                    
                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,
                    
                        UNIQUE(code),
                    
                        CHECK (
                            tax_scope IN (
                                'NATIONAL',
                                'STATE',
                                'LOCAL',
                                'OTHER'
                            )
                        ),
                    
                        CHECK (
                            calculation_method IN (
                                'PERCENTAGE',
                                'FIXED_AMOUNT'
                            )
                        ),
                    
                        CHECK (active IN (0, 1)),
                    
                        CHECK (length(country_code) = 2)
                    )
                    """);

            // Serves lookups of a scope within a country, with tax_scope as the leading column.
            statement.execute("""
                    CREATE INDEX IF NOT EXISTS ix_tax_scope
                    ON tax(tax_scope, country_code)
                    """);

            // Leftmost columns serve searches by country alone, by country and region, or by all
            // three levels.
            statement.execute("""
                    CREATE INDEX IF NOT EXISTS ix_tax_region
                    ON tax(country_code, region_code, locality_code)
                    """);

            // rate must be non-negative. A NULL valid_to passes the period check and leaves the
            // rate open-ended; otherwise valid_to >= valid_from compares text, which orders
            // correctly only when both are written in the same zero-padded year-month-day form.
            // The schema places no limit on overlapping periods for one tax.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS tax_rate (
                    
                        tax_rate_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,
                    
                        tax_id INTEGER NOT NULL,
                    
                        rate NUMERIC NOT NULL,
                    
                        valid_from TEXT NOT NULL,
                    
                        valid_to TEXT,
                    
                        active INTEGER NOT NULL DEFAULT 1,
                    
                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,
                    
                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,
                    
                        CHECK (rate >= 0),
                    
                        CHECK (active IN (0, 1)),
                    
                        CHECK (
                            valid_to IS NULL
                            OR valid_to >= valid_from
                        ),
                    
                        FOREIGN KEY (tax_id)
                            REFERENCES tax(tax_id)
                    )
                    """);

            // Finds the rate of one tax in effect on a date: equality on tax_id, then a range on
            // valid_from.
            statement.execute("""
                    CREATE INDEX IF NOT EXISTS ix_tax_rate_tax_date
                    ON tax_rate(tax_id, valid_from, valid_to)
                    """);

            // code and name are each unique ignoring case. tax_treatment takes one of four values
            // and defaults to STANDARD; price_includes_tax and active accept only 0 or 1,
            // defaulting to 0 and 1.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS tax_group (
                    
                        tax_group_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,
                    
                        code TEXT NOT NULL COLLATE NOCASE,
                    
                        name TEXT NOT NULL COLLATE NOCASE,
                    
                        tax_treatment TEXT NOT NULL
                            DEFAULT 'STANDARD',
                        price_includes_tax INTEGER NOT NULL DEFAULT 0 CHECK(price_includes_tax IN (0,1)),
                    
                        active INTEGER NOT NULL DEFAULT 1,
                    
                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,
                    
                        updated_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,
                    
                        UNIQUE(code),
                    
                        UNIQUE(name),
                    
                        CHECK (
                            tax_treatment IN (
                                'STANDARD',
                                'ZERO_RATED',
                                'EXEMPT',
                                'OUT_OF_SCOPE'
                            )
                        ),
                    
                        CHECK (active IN (0, 1))
                    )
                    """);

            // A tax joins a given group at most once. display_order defaults to 0, so components
            // added without it tie and need another key for a stable order; compound_tax accepts
            // only 0 or 1.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS tax_group_component (
                    
                        tax_group_component_id
                            INTEGER PRIMARY KEY AUTOINCREMENT,
                    
                        tax_group_id INTEGER NOT NULL,
                    
                        tax_id INTEGER NOT NULL,
                    
                        display_order INTEGER NOT NULL DEFAULT 0,
                    
                        compound_tax INTEGER NOT NULL DEFAULT 0,
                    
                        created_at TEXT NOT NULL
                            DEFAULT CURRENT_TIMESTAMP,
                    
                        UNIQUE(tax_group_id, tax_id),
                    
                        CHECK (compound_tax IN (0, 1)),
                    
                        FOREIGN KEY (tax_group_id)
                            REFERENCES tax_group(tax_group_id),
                    
                        FOREIGN KEY (tax_id)
                            REFERENCES tax(tax_id)
                    )
                    """);

            // Returns a group's components already sorted by display_order.
            statement.execute("""
                    CREATE INDEX IF NOT EXISTS ix_tax_group_component_group
                    ON tax_group_component(
                        tax_group_id,
                        display_order
                    )
                    """);

            // Finds every group that uses a given tax.
            statement.execute("""
                    CREATE INDEX IF NOT EXISTS ix_tax_group_component_tax
                    ON tax_group_component(tax_id)
                    """);
        }
    }
}
