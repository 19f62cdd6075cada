/*
 * Loads the active product types sorted by name, each as a ProductType built from its id, code,
 * name and track_inventory_default flag. Inactive types are left out, and an empty list comes back
 * when none match. Connection, statement and result set are all closed by the try block.
 */
package in.ovid.retailpos.repository;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.ProductType;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProductTypeRepository {

    public List<ProductType> findAll() throws SQLException {
        String sql = "SELECT product_type_id, code, name, track_inventory_default "
                + "FROM product_type WHERE active = 1 ORDER BY name";
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            List<ProductType> productTypes = new ArrayList<>();
            while (resultSet.next()) {
                // Constructor arguments go in id, code, name, flag order.
                productTypes.add(new ProductType(
                        resultSet.getLong("product_type_id"),
                        resultSet.getString("code"),
                        resultSet.getString("name"),
                        resultSet.getBoolean("track_inventory_default")));
            }
            return productTypes;
        }
    }
}
