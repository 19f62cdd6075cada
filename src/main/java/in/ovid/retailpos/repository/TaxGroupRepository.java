/*
 * Reads and writes tax_group rows as PriceBook objects, with each group's current combined rate
 * worked out in SQL rather than stored. findActive and findAll share TAX_GROUP_SQL and mapRow and
 * differ only in the clause appended after it. save inserts or updates depending on whether the id
 * is set, and setActive toggles a single flag. Every method opens its own connection through
 * RetailDatabase.openConnection and closes it when done, so calls share no state.
 */
package in.ovid.retailpos.repository;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.PriceBook;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class TaxGroupRepository {

    // The rate column sums the currently valid rate of every active tax in the group.
    private static final String TAX_GROUP_SQL = """
            SELECT g.tax_group_id, g.code, g.name, g.tax_treatment, g.active,g.price_includes_tax,
                   COALESCE((
                       SELECT SUM((SELECT r.rate
                                  FROM tax_rate r
                                  WHERE r.tax_id = t.tax_id AND r.active = 1
                                    AND r.valid_from <= date('now')
                                    AND (r.valid_to IS NULL OR r.valid_to >= date('now'))
                                  ORDER BY r.valid_from DESC, r.tax_rate_id DESC LIMIT 1))
                       FROM tax_group_component c
                       JOIN tax t ON t.tax_id = c.tax_id AND t.active = 1
                       WHERE c.tax_group_id = g.tax_group_id
                   ), 0) AS rate
            FROM tax_group g
            """;

    public List<PriceBook> findActive() throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(TAX_GROUP_SQL + " WHERE g.active = 1 ORDER BY g.name COLLATE NOCASE");
             ResultSet resultSet = statement.executeQuery()) {
            List<PriceBook> groups = new ArrayList<>();
            while (resultSet.next()) groups.add(mapRow(resultSet));
            return groups;
        }
    }

    public List<PriceBook> findAll() throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(TAX_GROUP_SQL + " ORDER BY g.name COLLATE NOCASE");
             ResultSet resultSet = statement.executeQuery()) {
            List<PriceBook> groups = new ArrayList<>();
            while (resultSet.next()) groups.add(mapRow(resultSet));
            return groups;
        }
    }

    public void save(PriceBook taxGroup) throws SQLException {
        // A null id means the group has never been stored; this one check picks both the SQL text
        // and whether keys are read back.
        boolean isNew = taxGroup.getId() == null;
        String sql = isNew
                ? "INSERT INTO tax_group(code, name, tax_treatment, active,price_includes_tax) VALUES(?, ?, ?, ?,?)"
                : "UPDATE tax_group SET code = ?, name = ?, tax_treatment = ?, active = ?,price_includes_tax=?, updated_at = CURRENT_TIMESTAMP WHERE tax_group_id = ?";

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, taxGroup.getCode());
            statement.setString(2, taxGroup.getName());
            statement.setString(3, taxGroup.getTaxTreatment());
            statement.setBoolean(4, taxGroup.getActive());
            statement.setBoolean(5, taxGroup.getTaxInclusive());
            // Parameter 6 exists only in the UPDATE text, so binding it for an insert would fail.
            if (!isNew) statement.setLong(6, taxGroup.getId());
            statement.executeUpdate();
            if (isNew) {
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    // Writes the new key back into the passed object, so a later save of the same
                    // object updates it instead of inserting again.
                    if (keys.next()) taxGroup.setId(keys.getLong(1));
                }
            }
        }
    }

    public void setActive(Long id, boolean active) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE tax_group SET active = ?, updated_at = CURRENT_TIMESTAMP WHERE tax_group_id = ?")) {
            statement.setBoolean(1, active);
            statement.setLong(2, id);
            statement.executeUpdate();
        }
    }

    private PriceBook mapRow(ResultSet resultSet) throws SQLException {
        PriceBook group = new PriceBook();
        group.setId(resultSet.getLong("tax_group_id"));
        group.setCode(resultSet.getString("code"));
        group.setName(resultSet.getString("name"));
        group.setTaxTreatment(resultSet.getString("tax_treatment"));
        group.setTaxInclusive(resultSet.getBoolean("price_includes_tax"));
        group.setActive(resultSet.getBoolean("active"));
        // rate is the derived column from TAX_GROUP_SQL and is never NULL, thanks to COALESCE.
        group.setRate(resultSet.getBigDecimal("rate"));
        return group;
    }
}
