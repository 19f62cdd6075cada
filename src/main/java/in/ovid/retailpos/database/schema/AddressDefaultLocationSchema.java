/*
 * For each of the customer, supplier and vendor address tables, installs an after-insert trigger
 * that fills a blank country or state on the new row. The default country is the trimmed country
 * of the active business with the lowest business_id, or else the billing_settings row 1 country
 * code. The business state is used as the default only when the row's resulting country equals
 * that default country, ignoring case.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class AddressDefaultLocationSchema {
    private AddressDefaultLocationSchema() {}

    /** Creates insert triggers that fill a blank address country/state from the active business. */
    public static void createAddressDefaultTriggers(Connection connection) throws SQLException {
        String countryExpression = "coalesce((SELECT nullif(trim(country),'') FROM business WHERE active=1 ORDER BY business_id LIMIT 1),"
                + "(SELECT country_code FROM billing_settings WHERE settings_id=1))";
        String stateExpression = "(SELECT nullif(trim(state),'') FROM business WHERE active=1 ORDER BY business_id LIMIT 1)";
        for (String entity : new String[]{"customer", "supplier", "vendor"}) {
            String table = entity + "_address";
            String key = table + "_id";
            // Example: a row inserted with country ' ' and state NULL, under an active business
            // with country 'ab' and state 'S', gets country 'ab' and state 'S'. A row with country
            // 'CD' keeps its NULL state. IF NOT EXISTS lets this run again without error.
            String sql = "CREATE TRIGGER IF NOT EXISTS default_" + table + "_location AFTER INSERT ON " + table
                    + " WHEN nullif(trim(NEW.country),'') IS NULL OR nullif(trim(NEW.state),'') IS NULL BEGIN UPDATE "
                    + table + " SET country=coalesce(nullif(trim(NEW.country),'')," + countryExpression + "),"
                    + "state=CASE WHEN nullif(trim(NEW.state),'') IS NOT NULL THEN NEW.state WHEN "
                    + countryExpression + " IS NOT NULL AND upper(coalesce(nullif(trim(NEW.country),'')," + countryExpression + "))=upper("
                    + countryExpression + ") THEN " + stateExpression + " ELSE NEW.state END WHERE "
                    + key + "=NEW." + key + "; END";
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql);
            }
        }
    }
}
