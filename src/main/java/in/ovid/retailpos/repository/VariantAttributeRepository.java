/*
 * Reads and writes variant attributes and their values in two tables. Attribute rows are mapped to
 * Supplier2 objects and value rows to SaleLine objects. Each method opens its own connection
 * through RetailDatabase and closes it before returning, so calls share no state. Saves choose
 * INSERT or UPDATE by whether the object's id is null, and inserts copy the generated key back
 * into the object. The active flag is written only on insert and through the setActive helpers,
 * never by the update branches.
 */
package in.ovid.retailpos.repository;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.SaleLine;
import in.ovid.retailpos.model.Supplier2;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VariantAttributeRepository {

    /**
     * Returns every attribute, active or not, sorted by display_order and then by name ignoring
     * case; an empty table gives an empty list.
     */
    public List<Supplier2> listAttributes() throws SQLException {
        String sql = """
                SELECT variant_attribute_id, code, name, display_order, active
                FROM variant_attribute
                ORDER BY display_order, name COLLATE NOCASE
                """;
        try (Connection con = RetailDatabase.openConnection();
             PreparedStatement statement = con.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            List<Supplier2> attributes = new ArrayList<>();
            while (resultSet.next()) {
                Supplier2 attribute = new Supplier2();
                attribute.setId(resultSet.getLong("variant_attribute_id"));
                attribute.setCode(resultSet.getString("code"));
                attribute.setName(resultSet.getString("name"));
                // display_order is an integer column but the model holds a BigDecimal, so 3
                // becomes BigDecimal 3; the save methods convert it back with intValueExact.
                attribute.setDisplayOrder(BigDecimal.valueOf(resultSet.getInt("display_order")));
                // Only a stored 1 counts as active; 0 or any other number reads as inactive, and
                // so does SQL NULL, because getInt returns 0 for it.
                attribute.setActive(resultSet.getInt("active") == 1);
                attributes.add(attribute);
            }
            return attributes;
        }
    }

    /**
     * Lists the values of one attribute, ordered by display order and then by value ignoring case.
     * attributeId must not be null, since setLong unboxes it and a null throws
     * NullPointerException.
     */
    public List<SaleLine> listValues(Long attributeId) throws SQLException {
        String sql = """
                SELECT variant_attribute_value_id, variant_attribute_id, code, value, display_order, active
                FROM variant_attribute_value
                WHERE variant_attribute_id = ?
                ORDER BY display_order, value COLLATE NOCASE
                """;
        try (Connection con = RetailDatabase.openConnection();
             PreparedStatement statement = con.prepareStatement(sql)) {
            statement.setLong(1, attributeId);
            // The result set is opened in its own try after the parameter is bound, so it closes
            // before the statement and the connection.
            try (ResultSet resultSet = statement.executeQuery()) {
                List<SaleLine> values = new ArrayList<>();
                while (resultSet.next()) {
                    SaleLine value = new SaleLine();
                    value.setId(resultSet.getLong("variant_attribute_value_id"));
                    value.setAttributeId(resultSet.getLong("variant_attribute_id"));
                    value.setCode(resultSet.getString("code"));
                    value.setValue(resultSet.getString("value"));
                    value.setDisplayOrder(BigDecimal.valueOf(resultSet.getInt("display_order")));
                    value.setActive(resultSet.getInt("active") == 1);
                    values.add(value);
                }
                return values;
            }
        }
    }

    /**
     * A null id means the attribute is new and is inserted as active. Otherwise the row with that
     * id is updated, and an id that matches no row changes nothing and raises no error.
     */
    public void saveAttribute(Supplier2 attribute) throws SQLException {
        if (attribute.getId() == null) {
            String sql = """
                    INSERT INTO variant_attribute(code, name, display_order, active)
                    VALUES (?, ?, ?, 1)
                    """;
            try (Connection con = RetailDatabase.openConnection();
                 PreparedStatement statement = con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
                statement.setString(1, attribute.getCode());
                statement.setString(2, attribute.getName());
                // intValueExact throws ArithmeticException for a display order with a fraction,
                // such as 2.5, or one outside the int range. A null display order throws
                // NullPointerException before the statement runs.
                statement.setInt(3, attribute.getDisplayOrder().intValueExact());
                statement.executeUpdate();
                // The new id is stored back in the object, so saving the same object again takes
                // the update branch instead of inserting a second row. If the driver returns no
                // key, the id stays null.
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    if (keys.next()) {
                        attribute.setId(keys.getLong(1));
                    }
                }
            }
        } else {
            // The update leaves active untouched and stamps updated_at with the database's current
            // time.
            String sql = """
                    UPDATE variant_attribute
                    SET code = ?, name = ?, display_order = ?, updated_at = CURRENT_TIMESTAMP
                    WHERE variant_attribute_id = ?
                    """;
            try (Connection con = RetailDatabase.openConnection();
                 PreparedStatement statement = con.prepareStatement(sql)) {
                statement.setString(1, attribute.getCode());
                statement.setString(2, attribute.getName());
                statement.setInt(3, attribute.getDisplayOrder().intValueExact());
                statement.setLong(4, attribute.getId());
                statement.executeUpdate();
            }
        }
    }

    /**
     * Uses the same insert-or-update choice as saveAttribute. An insert needs a non-null attribute
     * id. An update never moves a value to another attribute, because variant_attribute_id is not
     * in its SET list.
     */
    public void saveValue(SaleLine value) throws SQLException {
        if (value.getId() == null) {
            String sql = """
                    INSERT INTO variant_attribute_value(
                        variant_attribute_id, code, value, display_order, active)
                    VALUES (?, ?, ?, ?, 1)
                    """;
            try (Connection con = RetailDatabase.openConnection();
                 PreparedStatement statement = con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
                statement.setLong(1, value.getAttributeId());
                statement.setString(2, value.getCode());
                statement.setString(3, value.getValue());
                statement.setInt(4, value.getDisplayOrder().intValueExact());
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    if (keys.next()) {
                        value.setId(keys.getLong(1));
                    }
                }
            }
        } else {
            String sql = """
                    UPDATE variant_attribute_value
                    SET code = ?, value = ?, display_order = ?, updated_at = CURRENT_TIMESTAMP
                    WHERE variant_attribute_value_id = ?
                    """;
            try (Connection con = RetailDatabase.openConnection();
                 PreparedStatement statement = con.prepareStatement(sql)) {
                statement.setString(1, value.getCode());
                statement.setString(2, value.getValue());
                statement.setInt(3, value.getDisplayOrder().intValueExact());
                statement.setLong(4, value.getId());
                statement.executeUpdate();
            }
        }
    }

    /**
     * Switches an attribute on or off through setActive; the object's id must be set, or unboxing
     * it throws NullPointerException.
     */
    public void setAttributeActive(Supplier2 attribute, boolean active) throws SQLException {
        setActive("variant_attribute", "variant_attribute_id", attribute.getId(), active);
    }

    public void setValueActive(SaleLine value, boolean active) throws SQLException {
        setActive("variant_attribute_value", "variant_attribute_value_id", value.getId(), active);
    }

    /**
     * Table and column names are joined into the SQL text because JDBC placeholders bind only
     * values; both callers pass fixed names. The flag is stored as 1 or 0 to match how
     * listAttributes and listValues read it.
     */
    private void setActive(String table, String idColumn, Long id, boolean active) throws SQLException {
        try (Connection con = RetailDatabase.openConnection();
             PreparedStatement statement = con.prepareStatement(
                     "UPDATE " + table + " SET active = ?, updated_at = CURRENT_TIMESTAMP WHERE " + idColumn + " = ?")) {
            statement.setInt(1, active ? 1 : 0);
            statement.setLong(2, id);
            statement.executeUpdate();
        }
    }
}
