/*
 * Stores tax definitions (code, name, type, scope, location codes, calculation method, active
 * flag) in the tax table and returns them as TaxRule objects. Reads go through TAX_COLUMNS and
 * mapRow, so the selected column list and the mapping must change together. Writes go through
 * bindTaxParams, which fixes the parameter order shared by insert and update. existsByCode lets
 * callers check code uniqueness before writing, optionally ignoring the record being edited, and
 * each method opens and closes its own connection.
 */
package in.ovid.retailpos.repository;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.TaxRule;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class TaxRepository {

    public List<TaxRule> findAll() throws SQLException {
        return queryTaxes(false);
    }

    public List<TaxRule> findActive() throws SQLException {
        return queryTaxes(true);
    }

    /**
     * With activeOnly false no WHERE is added, so inactive taxes are included; both cases sort by
     * name ignoring case.
     */
    private List<TaxRule> queryTaxes(boolean activeOnly) throws SQLException {
        String sql =
                "SELECT " + TAX_COLUMNS + " FROM tax"
                        + (activeOnly ? " WHERE active = 1" : "")
                        + " ORDER BY name COLLATE NOCASE";

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {

            List<TaxRule> taxes = new ArrayList<>();
            while (resultSet.next()) {
                taxes.add(mapRow(resultSet));
            }
            return taxes;
        }
    }

    public TaxRule findById(Long id) throws SQLException {
        String sql = "SELECT " + TAX_COLUMNS + " FROM tax WHERE tax_id = ?";
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // id must not be null since setLong unboxes it.
            statement.setLong(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Returns null when no tax has this id; the lookup is by key, so only the first
                // row is read.
                return resultSet.next() ? mapRow(resultSet) : null;
            }
        }
    }

    public boolean existsByCode(String code, Long excludedId) throws SQLException {
        // The excluded id is bound twice: when it is null, "? IS NULL" is true and any row with
        // the code counts; otherwise the row with that id is ignored. Example: existsByCode("GST",
        // 5) is true only if some tax other than id 5 has code GST. The code is compared exactly
        // as passed, without trimming or case change.
        String sql = "SELECT 1 FROM tax WHERE code = ? AND (? IS NULL OR tax_id <> ?) LIMIT 1";
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, code);
            bindNullableLong(statement, 2, excludedId);
            bindNullableLong(statement, 3, excludedId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    public void insert(TaxRule taxRule) throws SQLException {
        String sql = """
                INSERT INTO tax(code, name, tax_type, tax_scope, country_code,
                                region_code, locality_code, calculation_method, active)
                VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bindTaxParams(statement, taxRule);
            statement.executeUpdate();
            // Puts the generated tax_id on the object; insert ignores any id already set on it.
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (keys.next()) {
                    taxRule.setId(keys.getLong(1));
                }
            }
        }
    }

    public void update(TaxRule taxRule) throws SQLException {
        String sql = """
                UPDATE tax SET code = ?, name = ?, tax_type = ?, tax_scope = ?, country_code = ?,
                    region_code = ?, locality_code = ?, calculation_method = ?, active = ?,
                    updated_at = CURRENT_TIMESTAMP
                WHERE tax_id = ?
                """;
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            bindTaxParams(statement, taxRule);
            // bindTaxParams fills positions 1 to 9, so the WHERE key must be position 10; adding a
            // column to either statement means shifting this index.
            statement.setLong(10, taxRule.getId());
            statement.executeUpdate();
        }
    }

    /**
     * Positions must match the column order of both the INSERT and the UPDATE text.
     */
    private void bindTaxParams(PreparedStatement statement, TaxRule taxRule) throws SQLException {
        statement.setString(1, taxRule.getCode());
        statement.setString(2, taxRule.getName());
        statement.setString(3, taxRule.getTaxType());
        statement.setString(4, taxRule.getScope());
        statement.setString(5, taxRule.getCountryCode());
        // Region and locality are optional and blank values become NULL; the other strings are
        // stored as given.
        bindNullableString(statement, 6, taxRule.getRegion());
        bindNullableString(statement, 7, taxRule.getLocalityCode());
        statement.setString(8, taxRule.getCalculationMethod());
        statement.setBoolean(9, taxRule.isActive());
    }

    public void activate(Long id) throws SQLException {
        setActive(id, true);
    }

    public void deactivate(Long id) throws SQLException {
        setActive(id, false);
    }

    /**
     * An id matching no row changes nothing and raises no error.
     */
    private void setActive(Long id, boolean active) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE tax SET active = ?, updated_at = CURRENT_TIMESTAMP WHERE tax_id = ?")) {
            statement.setBoolean(1, active);
            statement.setLong(2, id);
            statement.executeUpdate();
        }
    }

    /**
     * Column order here does not matter to mapRow, which reads by name, but every column it reads
     * must be listed.
     */
    private static final String TAX_COLUMNS =
            "tax_id, code, name, tax_type, tax_scope, country_code, region_code, locality_code, calculation_method, active";

    private TaxRule mapRow(ResultSet resultSet) throws SQLException {
        TaxRule tax = new TaxRule();
        tax.setId(resultSet.getLong("tax_id"));
        tax.setCode(resultSet.getString("code"));
        tax.setName(resultSet.getString("name"));
        tax.setTaxType(resultSet.getString("tax_type"));
        tax.setScope(resultSet.getString("tax_scope"));
        tax.setCountryCode(resultSet.getString("country_code"));
        tax.setRegion(resultSet.getString("region_code"));
        tax.setLocalityCode(resultSet.getString("locality_code"));
        tax.setCalculationMethod(resultSet.getString("calculation_method"));
        tax.setActive(resultSet.getBoolean("active"));
        return tax;
    }

    // Blank strings are stored as NULL.
    private void bindNullableString(PreparedStatement statement, int index, String value) throws SQLException {
        // The null test comes first so isBlank is never called on null; whitespace-only text
        // counts as blank.
        if (value == null || value.isBlank()) {
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    private void bindNullableLong(PreparedStatement statement, int index, Long value) throws SQLException {
        // A typed NULL here makes the "? IS NULL" test in existsByCode true.
        if (value == null) {
            statement.setNull(index, Types.INTEGER);
        } else {
            statement.setLong(index, value);
        }
    }
}
