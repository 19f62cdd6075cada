/*
 * Lists, saves and toggles rows of tax_rate, carrying them in Discount objects; each rate belongs
 * to one tax through tax_id. findAll joins tax for a display name, save chooses INSERT or UPDATE
 * from whether the id is null, and setActive flips only the active flag. Each call opens and
 * closes its own connection.
 */
package in.ovid.retailpos.repository;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.Discount;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class TaxRateRepository {

    public List<Discount> findAll() throws SQLException {
        // The inner join drops any rate whose tax_id has no tax row; within one tax name the
        // newest valid_from comes first.
        String sql = """
                SELECT r.tax_rate_id, r.tax_id, t.name AS tax_name, r.rate,
                       r.valid_from, r.valid_to, r.active
                FROM tax_rate r JOIN tax t ON t.tax_id = r.tax_id
                ORDER BY t.name COLLATE NOCASE, r.valid_from DESC
                """;
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            List<Discount> rates = new ArrayList<>();
            while (resultSet.next()) {
                Discount rate = new Discount();
                rate.setId(resultSet.getLong("tax_rate_id"));
                rate.setTaxId(resultSet.getLong("tax_id"));
                rate.setTaxName(resultSet.getString("tax_name"));
                rate.setRate(resultSet.getBigDecimal("rate"));
                // Dates are kept as strings; the tax group rate query compares them as text with
                // date('now'), so they only select correctly in YYYY-MM-DD form.
                rate.setValidFrom(resultSet.getString("valid_from"));
                rate.setValidTo(resultSet.getString("valid_to"));
                rate.setEnabled(resultSet.getBoolean("active"));
                rates.add(rate);
            }
            return rates;
        }
    }

    public void save(Discount taxRate) throws SQLException {
        boolean isNew = taxRate.getId() == null;
        // A null id selects INSERT; otherwise the row with that id is overwritten and its
        // updated_at stamped.
        String sql = isNew
                ? "INSERT INTO tax_rate(tax_id, rate, valid_from, valid_to, active) VALUES(?, ?, ?, ?, ?)"
                : "UPDATE tax_rate SET tax_id = ?, rate = ?, valid_from = ?, valid_to = ?, active = ?, updated_at = CURRENT_TIMESTAMP WHERE tax_rate_id = ?";

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setLong(1, taxRate.getTaxId());
            statement.setBigDecimal(2, taxRate.getRate());
            statement.setString(3, taxRate.getValidFrom());
            // In the tax group rate query a NULL valid_to makes the rate open-ended.
            statement.setString(4, taxRate.getValidTo());
            statement.setBoolean(5, taxRate.getEnabled());
            // Position 6 is the WHERE key and appears only in the UPDATE statement.
            if (!isNew) statement.setLong(6, taxRate.getId());
            statement.executeUpdate();
            if (isNew) {
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    // Stores the generated tax_rate_id on the object so the next save of it
                    // becomes an update.
                    if (keys.next()) taxRate.setId(keys.getLong(1));
                }
            }
        }
    }

    public void setActive(Long id, boolean active) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE tax_rate SET active = ?, updated_at = CURRENT_TIMESTAMP WHERE tax_rate_id = ?")) {
            statement.setBoolean(1, active);
            statement.setLong(2, id);
            statement.executeUpdate();
        }
    }
}
