/*
 * Reads and writes product rows in the retail database through JDBC, opening a new connection for
 * every call and closing it before returning. Every read goes through query, which appends a WHERE
 * clause to baseSelect, lets a lambda bind its parameters and turns each row into a Product with
 * mapRow, so joined names and the current tax rate arrive with each product. Writes share
 * bindProduct, which fills parameters 1 to 22 in insertColumns order; update and
 * insertIfNameUnique then bind parameter 23 themselves. The SKU and barcode checks let callers
 * test for clashes before saving.
 */
package in.ovid.retailpos.repository;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.Product;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductRepository {

    /**
     * Shared head of every product read. Brand, category, type and tax group use LEFT JOIN, so a
     * missing reference gives null names, but unit uses an inner JOIN, so a product whose unit_id
     * has no unit row is never returned. tax_rate adds, for each active tax in the product's
     * group, the one rate that is active and valid on today's date, taking the latest valid_from
     * and then the highest tax_rate_id. A tax with no such rate adds nothing, and no group or no
     * components gives 0. Two components at 9 and 9 give 18; compound_tax is not read.
     */
    private static final String baseSelect = """
            SELECT p.product_id, p.sku, p.barcode, p.name, p.description,
                   p.product_type_id, pt.code AS product_type_code, pt.name AS product_type_name,
                   p.is_purchasable, p.is_sellable, p.is_raw_material, p.is_consumable, p.is_packaging,
                   p.brand_id, b.name AS brand_name, p.category_id, c.name AS category_name,
                   p.unit_id, u.code AS unit_code, u.name AS unit_name,
                   p.tax_group_id, tg.name AS tax_name,
                   COALESCE((SELECT SUM((SELECT tr.rate
                                         FROM tax_rate tr
                                         WHERE tr.tax_id = tax_item.tax_id AND tr.active = 1
                                           AND tr.valid_from <= date('now')
                                           AND (tr.valid_to IS NULL OR tr.valid_to >= date('now'))
                                         ORDER BY tr.valid_from DESC, tr.tax_rate_id DESC LIMIT 1))
                             FROM tax_group_component tgc
                             JOIN tax tax_item ON tax_item.tax_id = tgc.tax_id AND tax_item.active = 1
                             WHERE tgc.tax_group_id = p.tax_group_id
                   ), 0) AS tax_rate,
                   p.track_inventory, p.minimum_stock_level, p.reorder_quantity,
                   p.purchase_price, p.selling_price, p.active, p.perishability_mode, p.shelf_life_days
            FROM product p
            LEFT JOIN product_type pt ON pt.product_type_id = p.product_type_id
            LEFT JOIN brand b ON b.brand_id = p.brand_id
            LEFT JOIN category c ON c.category_id = p.category_id
            JOIN unit u ON u.unit_id = p.unit_id
            LEFT JOIN tax_group tg ON tg.tax_group_id = p.tax_group_id
            """;

    /**
     * Exactly 22 names, matching the 22 placeholders built in insert and insertIfNameUnique and
     * the 22 parameters bindProduct sets, in the same order.
     */
    private static final String insertColumns = """
            sku, barcode, name, description, product_type_id,
            is_purchasable, is_sellable, is_raw_material, is_consumable, is_packaging,
            brand_id, category_id, unit_id, tax_group_id, track_inventory,
            minimum_stock_level, reorder_quantity, purchase_price, selling_price, active, perishability_mode, shelf_life_days
            """;

    /**
     * Inactive products are included. A product is hidden when any of its product_detail rows has
     * lifecycle ARCHIVED.
     */
    public List<Product> findAll() throws SQLException {
        return query(baseSelect + " WHERE NOT EXISTS(SELECT 1 FROM product_detail d WHERE d.product_id=p.product_id AND d.lifecycle='ARCHIVED') ORDER BY p.name", null);
    }

    public List<Product> search(String keyword) throws SQLException {
        // One pattern is tested against SKU, barcode, name, description, type, brand and category,
        // where a missing description, brand or category compares as an empty string. Archived
        // products are left out as in findAll.
        String sql = baseSelect + """
                 WHERE NOT EXISTS(SELECT 1 FROM product_detail d WHERE d.product_id=p.product_id AND d.lifecycle='ARCHIVED') AND (p.sku LIKE ? OR p.barcode LIKE ? OR p.name LIKE ?
                    OR COALESCE(p.description, '') LIKE ? OR pt.name LIKE ?
                    OR COALESCE(b.name, '') LIKE ? OR COALESCE(c.name, '') LIKE ?)
                ORDER BY p.name
                """;
        // Wraps the keyword for a contains match, so "milk" becomes "%milk%". A null keyword
        // becomes "%null%", and any % or _ inside it act as LIKE wildcards.
        String pattern = "%" + keyword + "%";
        return query(sql, statement -> {
            // Seven placeholders, all bound to the same pattern; this bound must follow the number
            // of LIKE terms above.
            for (int i = 1; i <= 7; i++) {
                statement.setString(i, pattern);
            }
        });
    }

    public Product findById(Long id) throws SQLException {
        // No archive or active filter here, so an archived or inactive product is still found by
        // id. A null id fails when unboxed for setLong.
        List<Product> products = query(baseSelect + " WHERE p.product_id = ?", statement -> statement.setLong(1, id));
        return products.isEmpty() ? null : products.get(0);
    }

    public Product findByBarcode(String barcode) throws SQLException {
        // Only active products match, and archived state is not checked. With no ORDER BY, if
        // several active rows share a barcode, the first one the database returns is used; null
        // means no match.
        List<Product> products = query(baseSelect + " WHERE p.barcode = ? AND p.active = 1",
                statement -> statement.setString(1, barcode));
        return products.isEmpty() ? null : products.get(0);
    }

    public boolean isSkuTaken(String sku, Long excludeId) throws SQLException {
        return existsOther("sku", sku, excludeId);
    }

    public boolean isBarcodeTaken(String barcode, Long excludeId) throws SQLException {
        return existsOther("barcode", barcode, excludeId);
    }

    /**
     * Callers pass the fixed column names sku or barcode, which are joined into the SQL text
     * because a column name cannot be a bound parameter. A null or blank value never clashes, and
     * no query runs.
     */
    private boolean existsOther(String column, String value, Long excludeId) throws SQLException {
        if (value == null || value.isBlank()) {
            return false;
        }
        // The clause drops the exclusion when excludeId is null, as for a new product, and
        // otherwise skips the product being edited. With excludeId 5 and product 5 already holding
        // SKU A1, checking A1 returns false.
        String sql = "SELECT 1 FROM product WHERE " + column
                + " = ? AND (? IS NULL OR product_id <> ?) LIMIT 1";
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            if (excludeId == null) {
                statement.setNull(2, Types.INTEGER);
                statement.setNull(3, Types.INTEGER);
            } else {
                statement.setLong(2, excludeId);
                statement.setLong(3, excludeId);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    public long insert(Product product) throws SQLException {
        String placeholders = String.join(", ", Collections.nCopies(22, "?"));
        String sql = "INSERT INTO product (" + insertColumns + ") VALUES (" + placeholders + ")";
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bindProduct(statement, product);
            statement.executeUpdate();
            // The new product_id is read from the generated keys, and an empty key set is raised
            // as an SQLException.
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (!generatedKeys.next()) {
                    throw new SQLException("Unable to obtain generated product ID.");
                }
                return generatedKeys.getLong(1);
            }
        }
    }

    /** Creates only when no existing product has the same name, case-insensitively. */
    public long insertIfNameUnique(Product product) throws SQLException {
        String placeholders = String.join(", ", Collections.nCopies(22, "?"));
        // An INSERT ... SELECT with no FROM yields one row of the 22 bound values. WHERE NOT
        // EXISTS drops that row when a stored name, trimmed and compared without case, equals
        // parameter 23, so the check and the insert run as one statement.
        String sql = "INSERT INTO product (" + insertColumns + ") SELECT " + placeholders
                + " WHERE NOT EXISTS (SELECT 1 FROM product WHERE trim(name) = ? COLLATE NOCASE)";
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bindProduct(statement, product);
            statement.setString(23, product.getName());
            // A count other than 1 means the name check dropped the row. No product was created,
            // and the caller gets an IllegalArgumentException with a message for display instead
            // of an id.
            if (statement.executeUpdate() != 1) {
                throw new IllegalArgumentException("A product with this name already exists. Enter a different product name for the copy.");
            }
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (!generatedKeys.next()) {
                    throw new SQLException("Unable to obtain generated product ID.");
                }
                return generatedKeys.getLong(1);
            }
        }
    }

    /**
     * True when the product has any product_detail row, whatever its lifecycle.
     */
    public boolean hasDetails(long productId) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM product_detail WHERE product_id=?")) {
            statement.setLong(1, productId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    public void update(Product product) throws SQLException {
        // Rewrites all 22 bound columns in bindProduct order and stamps updated_at in the
        // database; product_id is parameter 23.
        String sql = """
                UPDATE product SET
                    sku = ?, barcode = ?, name = ?, description = ?, product_type_id = ?,
                    is_purchasable = ?, is_sellable = ?, is_raw_material = ?, is_consumable = ?, is_packaging = ?,
                    brand_id = ?, category_id = ?, unit_id = ?, tax_group_id = ?, track_inventory = ?,
                    minimum_stock_level = ?, reorder_quantity = ?, purchase_price = ?, selling_price = ?,
                    active = ?, perishability_mode = ?, shelf_life_days = ?, updated_at = CURRENT_TIMESTAMP
                WHERE product_id = ?
                """;
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            bindProduct(statement, product);
            statement.setLong(23, product.getId());
            try {
                statement.executeUpdate();
            } catch (java.sql.SQLException e) {
                // A database error whose message contains this text becomes an
                // IllegalArgumentException with a message for the user; every other SQLException
                // is rethrown unchanged.
                if (e.getMessage() != null && e.getMessage().contains("Cannot change the stock unit")) {
                    throw new IllegalArgumentException("Cannot change the stock unit of an item with stock or stock history. Create a new item for the new unit.", e);
                }
                throw e;
            }
        }
    }

    public void activate(Long id) throws SQLException {
        setActive(id, true);
    }

    public void deactivate(Long id) throws SQLException {
        setActive(id, false);
    }

    /**
     * The update count is not read, so an unknown id changes nothing and raises no error.
     */
    private void setActive(Long id, boolean active) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE product SET active = ?, updated_at = CURRENT_TIMESTAMP WHERE product_id = ?")) {
            statement.setBoolean(1, active);
            statement.setLong(2, id);
            statement.executeUpdate();
        }
    }

    /**
     * Binds parameters 1 to 22 in insertColumns order. Each getter feeds the column at the same
     * position, for example getProductTypeId goes to product_type_id and getShelfLifeDays goes to
     * shelf_life_days, mirroring mapRow. SKU, barcode and description are trimmed and blank
     * becomes null. Name is bound as given.
     */
    private void bindProduct(PreparedStatement statement, Product product) throws SQLException {
        int i = 1;
        statement.setString(i++, trimToNull(product.getSku()));
        statement.setString(i++, trimToNull(product.getBarcode()));
        statement.setString(i++, product.getName());
        statement.setString(i++, trimToNull(product.getDescription()));
        statement.setLong(i++, product.getProductTypeId());
        statement.setBoolean(i++, product.getPurchasable());
        statement.setBoolean(i++, product.getSellable());
        statement.setBoolean(i++, product.getRawMaterial());
        statement.setBoolean(i++, product.getConsumable());
        statement.setBoolean(i++, product.getPackaging());
        // Brand, category and tax group go through setNullableLong, so a null id is stored as
        // NULL.
        setNullableLong(statement, i++, product.getBrandId());
        setNullableLong(statement, i++, product.getCategoryId());
        statement.setLong(i++, product.getUnitId());
        setNullableLong(statement, i++, product.getTaxGroupId());
        statement.setBoolean(i++, product.getTrackInventory());
        statement.setBigDecimal(i++, product.getMinimumStockLevel());
        statement.setBigDecimal(i++, product.getReorderQuantity());
        statement.setBigDecimal(i++, product.getPurchasePrice());
        statement.setBigDecimal(i++, product.getSellingPrice());
        statement.setBoolean(i++, product.getActive());
        statement.setString(i++, product.getPerishabilityMode());
        // Parameter 22 is the last one, so i is not advanced.
        statement.setObject(i, product.getShelfLifeDays());
    }

    /**
     * Parameters are bound only when binder is not null; findAll passes null. Every row goes
     * through mapRow into a new list, which is empty when nothing matches and is fully built
     * before the connection closes.
     */
    private List<Product> query(String sql, ParameterBinder binder) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            if (binder != null) {
                binder.bind(statement);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                List<Product> products = new ArrayList<>();
                while (resultSet.next()) {
                    products.add(mapRow(resultSet));
                }
                return products;
            }
        }
    }

    private Product mapRow(ResultSet resultSet) throws SQLException {
        Product product = new Product();
        product.setPerishabilityMode(resultSet.getString("perishability_mode"));
        product.setShelfLifeDays((Integer) resultSet.getObject("shelf_life_days"));
        product.setId(resultSet.getLong("product_id"));
        product.setSku(resultSet.getString("sku"));
        product.setBarcode(resultSet.getString("barcode"));
        product.setName(resultSet.getString("name"));
        product.setDescription(resultSet.getString("description"));
        // getLong turns NULL into 0. unit_id cannot be NULL in returned rows because of the inner
        // join on unit.
        product.setProductTypeId(resultSet.getLong("product_type_id"));
        product.setProductTypeCode(resultSet.getString("product_type_code"));
        product.setProductTypeName(resultSet.getString("product_type_name"));
        product.setPurchasable(resultSet.getBoolean("is_purchasable"));
        product.setSellable(resultSet.getBoolean("is_sellable"));
        product.setRawMaterial(resultSet.getBoolean("is_raw_material"));
        product.setConsumable(resultSet.getBoolean("is_consumable"));
        product.setPackaging(resultSet.getBoolean("is_packaging"));
        product.setBrandId(getNullableLong(resultSet, "brand_id"));
        product.setBrandName(resultSet.getString("brand_name"));
        product.setCategoryId(getNullableLong(resultSet, "category_id"));
        product.setCategoryName(resultSet.getString("category_name"));
        product.setUnitId(resultSet.getLong("unit_id"));
        product.setUnitCode(resultSet.getString("unit_code"));
        product.setUnitName(resultSet.getString("unit_name"));
        product.setTaxGroupId(getNullableLong(resultSet, "tax_group_id"));
        // tax_name is the alias for tg.name in baseSelect, and tax_rate is the summed current
        // rate, which is 0 when the product has no tax group.
        product.setTaxGroupName(resultSet.getString("tax_name"));
        product.setTaxRate(resultSet.getBigDecimal("tax_rate"));
        product.setTrackInventory(resultSet.getBoolean("track_inventory"));
        product.setMinimumStockLevel(resultSet.getBigDecimal("minimum_stock_level"));
        product.setReorderQuantity(resultSet.getBigDecimal("reorder_quantity"));
        product.setPurchasePrice(resultSet.getBigDecimal("purchase_price"));
        product.setSellingPrice(resultSet.getBigDecimal("selling_price"));
        product.setActive(resultSet.getBoolean("active"));
        return product;
    }

    private Long getNullableLong(ResultSet resultSet, String column) throws SQLException {
        // wasNull must be checked right after getLong to tell a NULL apart from a stored 0.
        long value = resultSet.getLong(column);
        return resultSet.wasNull() ? null : value;
    }

    private void setNullableLong(PreparedStatement statement, int index, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.INTEGER);
        } else {
            statement.setLong(index, value);
        }
    }

    private String trimToNull(String value) {
        // "  AB12 " becomes "AB12", while null, "" and "   " all become null.
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Unlike java.util.function.Consumer, bind may throw SQLException, so the lambdas in search,
     * findById and findByBarcode can call the statement setters directly.
     */
    @FunctionalInterface
    private interface ParameterBinder {
        void bind(PreparedStatement statement) throws SQLException;
    }
}
