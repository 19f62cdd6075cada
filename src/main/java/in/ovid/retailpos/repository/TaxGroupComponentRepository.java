/*
 * Reads and writes tax_group_component rows, which say which taxes a tax group holds, using
 * RegisterBatch objects as the row holder. findAll fills one holder per row with the ids plus the
 * joined group and tax names. save writes one holder back, choosing INSERT or UPDATE by whether
 * its id is null. After an insert the generated key is stored in the holder, so saving the same
 * object again updates that row.
 */
package in.ovid.retailpos.repository;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.RegisterBatch;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Persistence for tax-group composition rows. */
public class TaxGroupComponentRepository {
    /**
     * Returns every component row with its group and tax names. The inner joins drop rows whose
     * group or tax is missing. Inactive taxes are included here, unlike in the product tax-rate
     * sum.
     */
    public List<RegisterBatch> findAll() throws SQLException {
        // Groups are ordered by name without case, components within a group by display_order, and
        // ties by tax name without case.
        String sql = """
                SELECT c.tax_group_component_id, c.tax_group_id, g.name AS group_name,
                       c.tax_id, t.name AS tax_name, c.display_order, c.compound_tax
                FROM tax_group_component c
                JOIN tax_group g ON g.tax_group_id = c.tax_group_id
                JOIN tax t ON t.tax_id = c.tax_id
                ORDER BY g.name COLLATE NOCASE, c.display_order, t.name COLLATE NOCASE
                """;
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet result = statement.executeQuery()) {
            List<RegisterBatch> rows = new ArrayList<>();
            while (result.next()) {
                RegisterBatch row = new RegisterBatch();
                row.setId(result.getLong("tax_group_component_id"));
                row.setTaxGroupId(result.getLong("tax_group_id"));
                row.setTaxGroupName(result.getString("group_name"));
                row.setTaxId(result.getLong("tax_id"));
                row.setTaxName(result.getString("tax_name"));
                row.setDisplayOrder(result.getInt("display_order"));
                row.setCompoundTax(result.getBoolean("compound_tax"));
                rows.add(row);
            }
            return rows;
        }
    }

    public void save(RegisterBatch row) throws SQLException {
        // A null id marks a row not yet stored.
        boolean isNew = row.getId() == null;
        String sql = isNew
                ? "INSERT INTO tax_group_component(tax_group_id, tax_id, display_order, compound_tax) VALUES(?, ?, ?, ?)"
                : "UPDATE tax_group_component SET tax_group_id = ?, tax_id = ?, display_order = ?, compound_tax = ? WHERE tax_group_component_id = ?";
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setLong(1, row.getTaxGroupId());
            statement.setLong(2, row.getTaxId());
            statement.setInt(3, row.getDisplayOrder());
            statement.setBoolean(4, row.getCompoundTax());
            // Only the UPDATE has a fifth placeholder, the id in its WHERE clause. Its update
            // count is not checked, so an id with no row changes nothing.
            if (!isNew) statement.setLong(5, row.getId());
            statement.executeUpdate();
            if (isNew) {
                try (ResultSet key = statement.getGeneratedKeys()) {
                    // If no key comes back, the id stays null.
                    if (key.next()) row.setId(key.getLong(1));
                }
            }
        }
    }
}
