/*
 * Creates a single-row table for money formatting and fiscal settings: country and currency codes,
 * locale, currency symbol, decimal places, rounding, digit grouping, symbol placement, the fiscal
 * year start and the tax labels.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class BillingSettingsSchema { private BillingSettingsSchema(){}
 /**
  * This is a plain CREATE TABLE with no IF NOT EXISTS, so a second call on the same database
  * throws SQLException. settings_id=1 allows only one row. A label made only of spaces fails the
  * trim check.
  */
 public static void createTables(Connection c)throws SQLException{ try(Statement s=c.createStatement()){s.execute("""
CREATE TABLE billing_settings (
 settings_id INTEGER PRIMARY KEY CHECK(settings_id=1),
 country_code TEXT NOT NULL CHECK(length(country_code)=2),
 currency_code TEXT NOT NULL CHECK(length(currency_code)=3),
 locale_tag TEXT NOT NULL, currency_symbol TEXT NOT NULL,
 fraction_digits INTEGER NOT NULL CHECK(fraction_digits BETWEEN 0 AND 6),
 rounding_mode TEXT NOT NULL CHECK(rounding_mode IN ('HALF_UP','HALF_EVEN','DOWN','UP')),
 grouping_style TEXT NOT NULL CHECK(grouping_style IN ('LOCALE','SOUTH_ASIAN','NONE')),
 symbol_position TEXT NOT NULL CHECK(symbol_position IN ('BEFORE','AFTER')),
 fiscal_start_month INTEGER NOT NULL CHECK(fiscal_start_month BETWEEN 1 AND 12),
 fiscal_start_day INTEGER NOT NULL CHECK(fiscal_start_day BETWEEN 1 AND 31),
 tax_label TEXT NOT NULL CHECK(length(trim(tax_label))>0),
 registration_label TEXT NOT NULL CHECK(length(trim(registration_label))>0),
 updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)
""");}}
}
