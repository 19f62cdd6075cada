/*
 * Manages rows of the unit table, each with a code, name, a decimal-quantity flag and an active
 * flag, returning them as Customer objects built by mapRow. Lists come from findAll and findActive
 * sorted by code, and single lookups by id or code return null when nothing matches. findByCode
 * and existsByCode trim and upper-case the code before comparing, while insert and update store
 * getCode() exactly as given, so lookups only find codes stored in upper case without surrounding
 * spaces. Each method opens and closes its own connection.
 */
package in.ovid.retailpos.repository;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.Customer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UnitRepository {

    public List<Customer> findAll() throws SQLException {
        // ORDER BY code has no COLLATE NOCASE here, so codes sort by SQLite's default binary
        // comparison, upper-case letters before lower-case.
        String sql = """
                SELECT
                    unit_id,
                    code,
                    name,
                    decimal_allowed,
                    active
                FROM unit
                ORDER BY code
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {

            List<Customer> units = new ArrayList<>();

            while (resultSet.next()) {
                units.add(mapRow(resultSet));
            }

            return units;
        }
    }

    public List<Customer> findActive() throws SQLException {
        // Same columns and order as findAll, limited to rows with active = 1.
        String sql = """
                SELECT
                    unit_id,
                    code,
                    name,
                    decimal_allowed,
                    active
                FROM unit
                WHERE active = 1
                ORDER BY code
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {

            List<Customer> units = new ArrayList<>();

            while (resultSet.next()) {
                units.add(mapRow(resultSet));
            }

            return units;
        }
    }

    public Customer findById(Long id) throws SQLException {
        String sql = """
                SELECT
                    unit_id,
                    code,
                    name,
                    decimal_allowed,
                    active
                FROM unit
                WHERE unit_id = ?
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            // id must not be null since setLong unboxes it.
            statement.setLong(1, id);

            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return mapRow(resultSet);
                }
            }
        }

        // Reached when no row matched; the connection is already closed by then.
        return null;
    }

    public Customer findByCode(String code) throws SQLException {
        // Null or blank codes return null without opening a connection.
        if (code == null || code.isBlank()) {
            return null;
        }

        String sql = """
                SELECT
                    unit_id,
                    code,
                    name,
                    decimal_allowed,
                    active
                FROM unit
                WHERE code = ?
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            // Example: " kg " is searched as "KG".
            statement.setString(1, code.trim().toUpperCase());

            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return mapRow(resultSet);
                }
            }
        }

        return null;
    }

    public boolean existsByCode(String code, Long excludedUnitId) throws SQLException {
        String sql;

        // Two SQL texts keep the second parameter only for the case with an id to exclude; passing
        // the edited unit's id stops its own code from counting as a duplicate.
        if (excludedUnitId == null) {
            sql = """
                    SELECT 1
                    FROM unit
                    WHERE code = ?
                    LIMIT 1
                    """;
        } else {
            sql = """
                    SELECT 1
                    FROM unit
                    WHERE code = ?
                      AND unit_id <> ?
                    LIMIT 1
                    """;
        }

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            // code must not be null: unlike findByCode there is no guard, and trim() would throw
            // NullPointerException. Example: existsByCode("kg", 3) is true when a unit other than
            // id 3 has code KG.
            statement.setString(1, code.trim().toUpperCase());

            if (excludedUnitId != null) {
                statement.setLong(2, excludedUnitId);
            }

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    public void insert(Customer unit) throws SQLException {
        String sql = """
                INSERT INTO unit (
                    code,
                    name,
                    decimal_allowed,
                    active
                )
                VALUES (?, ?, ?, ?)
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     sql,
                     PreparedStatement.RETURN_GENERATED_KEYS
             )) {

            // The code is stored without the trimming or upper-casing that the lookups apply.
            statement.setString(1, unit.getCode());
            statement.setString(2, unit.getName());
            statement.setBoolean(3, unit.isDecimalAllowed());
            statement.setBoolean(4, unit.isActive());

            statement.executeUpdate();

            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    // Sets the generated unit_id on the object so callers can refer to the new
                    // row.
                    unit.setId(generatedKeys.getLong(1));
                }
            }
        }
    }

    public void update(Customer unit) throws SQLException {
        String sql = """
                UPDATE unit
                SET
                    code = ?,
                    name = ?,
                    decimal_allowed = ?,
                    active = ?
                WHERE unit_id = ?
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setString(1, unit.getCode());
            statement.setString(2, unit.getName());
            statement.setBoolean(3, unit.isDecimalAllowed());
            statement.setBoolean(4, unit.isActive());
            // The unit's id must be set, since setLong unboxes it; an id matching no row updates
            // nothing.
            statement.setLong(5, unit.getId());

            statement.executeUpdate();
        }
    }

    /**
     * Sets only the active flag and leaves other columns as they are; an unknown id changes
     * nothing.
     */
    public void activate(Long unitId) throws SQLException {
        String sql = """
                UPDATE unit
                SET active = 1
                WHERE unit_id = ?
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setLong(1, unitId);
            statement.executeUpdate();
        }
    }

    /**
     * The row stays in the table, so findAll still returns it while findActive no longer does.
     */
    public void deactivate(Long unitId) throws SQLException {
        String sql = """
                UPDATE unit
                SET active = 0
                WHERE unit_id = ?
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setLong(1, unitId);
            statement.executeUpdate();
        }
    }

    private Customer mapRow(ResultSet resultSet) throws SQLException {
        Customer unit = new Customer();

        unit.setId(resultSet.getLong("unit_id"));
        unit.setCode(resultSet.getString("code"));
        unit.setName(resultSet.getString("name"));
        // getBoolean reads 0 as false and nonzero as true, matching the 1 and 0 that activate and
        // deactivate write.
        unit.setDecimalAllowed(resultSet.getBoolean("decimal_allowed"));
        unit.setActive(resultSet.getBoolean("active"));

        return unit;
    }
}
