/*
 * Reads and writes brand rows, mapping each one to an Outlet with its id, name and active flag.
 * Every public method opens its own connection through RetailDatabase.openConnection and closes
 * it, along with the statement and result set, before returning, so no two calls share a
 * transaction. Lookups that find nothing return null, and list queries return an empty list. The
 * shared mapRow step keeps the column-to-field mapping in one place. The active flag is stored as
 * an integer: it is written as 1 or 0 and read back as true only when it equals 1.
 */
package in.ovid.retailpos.repository;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.Outlet;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class BrandRepository {
    /**
     * Returns every brand, active or not, sorted by name; the list is empty when the table is
     * empty.
     */
    public List<Outlet> findAll() throws SQLException {
        String sql = """
                SELECT brand_id, name, active
                FROM brand
                ORDER BY name
                """;

        List<Outlet> brands = new ArrayList<>();

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                brands.add(mapRow(rs));
            }
        }

        return brands;
    }

    /**
     * Like findAll, but keeps only rows whose active column is exactly 1.
     */
    public List<Outlet> findActive() throws SQLException {
        String sql = """
                SELECT brand_id, name, active
                FROM brand
                WHERE active = 1
                ORDER BY name
                """;

        List<Outlet> brands = new ArrayList<>();

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                brands.add(mapRow(rs));
            }
        }

        return brands;
    }

    /**
     * Returns the brand with this key, or null when none exists; setLong unboxes the id, so a null
     * id fails with NullPointerException before the query runs.
     */
    public Outlet findById(Long id) throws SQLException {
        String sql = """
                SELECT brand_id, name, active
                FROM brand
                WHERE brand_id = ?
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, id);

            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return mapRow(rs);
                }
            }
        }

        return null;
    }

    /**
     * Compares names without regard to letter case on both sides, so "Tea" finds a row stored as
     * "TEA". The input is not trimmed, and when several rows match, one of them is returned.
     */
    public Outlet findByName(String name) throws SQLException {
        String sql = """
                SELECT brand_id, name, active
                FROM brand
                WHERE LOWER(name) = LOWER(?)
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, name);

            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return mapRow(rs);
                }
            }
        }

        return null;
    }

    /**
     * Reports whether a brand already uses this name, ignoring case; excludeId lets an edit skip
     * its own row, and a null excludeId checks every row.
     */
    public boolean isNameTaken(String name, Long excludeId) throws SQLException {
        String sql = """
                SELECT 1
                FROM brand
                WHERE LOWER(name) = LOWER(?)
                  AND (? IS NULL OR brand_id <> ?)
                LIMIT 1
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, name);

            // The id is bound twice because the SQL uses it once in the IS NULL test and once in
            // the inequality. Binding typed nulls makes "? IS NULL" true, which drops the
            // exclusion. Example: excludeId 7 checks every brand except brand 7.
            if (excludeId == null) {
                statement.setNull(2, java.sql.Types.INTEGER);
                statement.setNull(3, java.sql.Types.INTEGER);
            } else {
                statement.setLong(2, excludeId);
                statement.setLong(3, excludeId);
            }

            try (ResultSet rs = statement.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Inserts a new brand, stores the generated key on the passed object and returns it; the
     * result is null only if the driver reports no generated key. Any id already on the object is
     * ignored.
     */
    public Long insert(Outlet brand) throws SQLException {
        String sql = """
                INSERT INTO brand (
                    name,
                    active
                )
                VALUES (?, ?)
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, brand.getName());
            statement.setInt(2, brand.getActive() ? 1 : 0);
            statement.executeUpdate();

            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    Long id = generatedKeys.getLong(1);
                    brand.setId(id);
                    return id;
                }
            }
        }

        return null;
    }

    /**
     * Overwrites name and active on the row matching the object's id; when no row matches, nothing
     * changes and no error is raised.
     */
    public void update(Outlet brand) throws SQLException {
        String sql = """
                UPDATE brand
                SET name = ?,
                    active = ?
                WHERE brand_id = ?
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, brand.getName());
            statement.setInt(2, brand.getActive() ? 1 : 0);
            statement.setLong(3, brand.getId());
            statement.executeUpdate();
        }
    }

    /**
     * Clears the active flag but leaves the row in place, so findAll and findById still return it;
     * activate below reverses this.
     */
    public void deactivate(Long id) throws SQLException {
        String sql = """
                UPDATE brand
                SET active = 0
                WHERE brand_id = ?
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, id);
            statement.executeUpdate();
        }
    }

    public void activate(Long id) throws SQLException {
        String sql = """
                UPDATE brand
                SET active = 1
                WHERE brand_id = ?
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, id);
            statement.executeUpdate();
        }
    }

    /**
     * Reads columns by name from the current row, so every query that uses it must select
     * brand_id, name and active.
     */
    private Outlet mapRow(ResultSet rs) throws SQLException {
        Outlet brand = new Outlet();
        brand.setId(rs.getLong("brand_id"));
        brand.setName(rs.getString("name"));
        brand.setActive(rs.getInt("active") == 1);
        return brand;
    }

    /**
     * Wraps the trimmed query in % for a case-insensitive substring match, and any % or _ inside
     * the query also acts as a LIKE wildcard. A null or blank query becomes "%%" and matches every
     * non-null name. Example: " co " becomes "%co%", which matches "Cocoa" and "Taco".
     */
    public List<Outlet> searchByName(String query) throws SQLException {
        String sql = """
                SELECT brand_id, name, active
                FROM brand
                WHERE LOWER(name) LIKE LOWER(?)
                ORDER BY name
                """;

        List<Outlet> brands = new ArrayList<>();

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, "%" + (query == null ? "" : query.trim()) + "%");

            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    brands.add(mapRow(rs));
                }
            }
        }

        return brands;
    }

    /**
     * Same substring match as searchByName, limited to rows whose active column is 1.
     */
    public List<Outlet> searchActiveByName(String query) throws SQLException {
        String sql = """
                SELECT brand_id, name, active
                FROM brand
                WHERE active = 1
                  AND LOWER(name) LIKE LOWER(?)
                ORDER BY name
                """;

        List<Outlet> brands = new ArrayList<>();

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, "%" + (query == null ? "" : query.trim()) + "%");

            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    brands.add(mapRow(rs));
                }
            }
        }

        return brands;
    }
}
