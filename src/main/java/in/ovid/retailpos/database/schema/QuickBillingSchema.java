/*
 * Creates three SQLite tables for quick billing, each keyed per business: favorite products, a
 * product ordering with non-negative positions, and per-user settings. IF NOT EXISTS makes
 * repeated calls leave existing tables and rows untouched.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class QuickBillingSchema { private QuickBillingSchema(){}
public static void createQuickBillingTables(Connection c) throws SQLException{
try(Statement s=c.createStatement()){
s.execute("CREATE TABLE IF NOT EXISTS quick_billing_favorite (\n  business_id INTEGER NOT NULL REFERENCES business(business_id),\n  product_id INTEGER NOT NULL REFERENCES product(product_id),\n  created_by INTEGER NOT NULL REFERENCES app_user(user_id),\n  created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n  PRIMARY KEY(business_id,product_id))\n");
// The primary key gives each product one position per business, but two products may share a
// position value.
s.execute("CREATE TABLE IF NOT EXISTS quick_billing_order (\n  business_id INTEGER NOT NULL REFERENCES business(business_id),\n  product_id INTEGER NOT NULL REFERENCES product(product_id),\n  position INTEGER NOT NULL CHECK(position>=0),\n  PRIMARY KEY(business_id,product_id))\n");
s.execute("CREATE TABLE IF NOT EXISTS quick_billing_user_setting (\n  business_id INTEGER NOT NULL REFERENCES business(business_id),\n  user_id INTEGER NOT NULL REFERENCES app_user(user_id),\n  large_buttons INTEGER NOT NULL DEFAULT 0 CHECK(large_buttons IN (0,1)),\n  PRIMARY KEY(business_id,user_id))\n");
}}}
