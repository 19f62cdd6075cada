/*
 * Creates a category record for each business, the business's subcategory rows, and a view that
 * pairs them. Each business has at most one classification row, keyed by business_id, and any
 * number of subcategories.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class BusinessClassificationSchema { private BusinessClassificationSchema(){}
 public static void createTables(Connection c)throws SQLException{
  try(Statement s=c.createStatement()){
   s.execute("""
CREATE TABLE IF NOT EXISTS business_classification (
    business_id INTEGER PRIMARY KEY REFERENCES business(business_id),
    central_business_id TEXT NOT NULL UNIQUE,
    category_id TEXT NOT NULL,
    category_code TEXT NOT NULL,
    category_name TEXT NOT NULL,
    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
)
""");
   // The composite key allows each business type only once per business. A business's subcategory
   // rows are removed through the cascade when its classification row is deleted.
   s.execute("""
CREATE TABLE IF NOT EXISTS business_subcategory (
    business_id INTEGER NOT NULL REFERENCES business_classification(business_id) ON DELETE CASCADE,
    business_type_id TEXT NOT NULL,
    business_type_code TEXT NOT NULL,
    business_type_name TEXT NOT NULL,
    PRIMARY KEY(business_id,business_type_id)
)
""");
   // The inner join gives one row per subcategory. A classified business with no subcategory rows
   // does not appear in the view.
   s.execute("""
CREATE VIEW IF NOT EXISTS business_classification_profiles AS
SELECT bc.business_id,bc.category_code,s.business_type_code
FROM business_classification bc JOIN business_subcategory s ON s.business_id=bc.business_id
""");
 }}
}
