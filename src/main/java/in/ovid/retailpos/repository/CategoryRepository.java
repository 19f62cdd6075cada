/*
 * Reads and writes category rows as SettingsEntry objects, each carrying a parent link, a display
 * order and perishability settings. Every query joins category to itself to fetch the parent's
 * name, so a child row carries both parent_category_id and parent_category_name, while a top-level
 * row gets null for both. Nullable keys go through bindNullableLong and readNullableLong, so a
 * missing parent is stored and read as SQL NULL rather than zero. Each public method opens and
 * closes its own connection. When insert is given a display order of zero, it chooses one itself
 * from the sibling rows.
 */
package in.ovid.retailpos.repository;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.SettingsEntry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class CategoryRepository {

    /**
     * Groups categories by parent name and lists top-level categories first, because their missing
     * parent name becomes the empty string, which sorts before any non-empty name. Within a group,
     * rows follow display_order, then perishability_mode, shelf life and finally name. Example: a
     * top-level "Dairy" comes before every child whose parent is "Dairy".
     */
    public List<SettingsEntry> findAll() throws SQLException {
        String sql = """
                SELECT
                    c.category_id,
                    c.parent_category_id,
                    c.name,
                    c.active,
                    c.display_order, c.perishability_mode, c.shelf_life_days,
                    p.name AS parent_category_name
                FROM category c
                LEFT JOIN category p
                    ON p.category_id = c.parent_category_id
                ORDER BY
                    COALESCE(p.name, ''),
                    c.display_order, c.perishability_mode, c.shelf_life_days,
                    c.name
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            List<SettingsEntry> categories = new ArrayList<>();
            while (rs.next()) {
                categories.add(mapRow(rs));
            }
            return categories;
        }
    }

    /**
     * Uses the same ordering as findAll but keeps only categories whose own active column is 1, so
     * an inactive parent does not hide its active children.
     */
    public List<SettingsEntry> findActive() throws SQLException {
        String sql = """
                SELECT
                    c.category_id,
                    c.parent_category_id,
                    c.name,
                    c.active,
                    c.display_order, c.perishability_mode, c.shelf_life_days,
                    p.name AS parent_category_name
                FROM category c
                LEFT JOIN category p
                    ON p.category_id = c.parent_category_id
                WHERE c.active = 1
                ORDER BY
                    COALESCE(p.name, ''),
                    c.display_order, c.perishability_mode, c.shelf_life_days,
                    c.name
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            List<SettingsEntry> categories = new ArrayList<>();
            while (rs.next()) {
                categories.add(mapRow(rs));
            }
            return categories;
        }
    }

    /**
     * Returns the category with this key, with its parent name filled in, or null when none
     * exists; a null id fails when unboxed.
     */
    public SettingsEntry findById(Long categoryId) throws SQLException {
        String sql = """
                SELECT
                    c.category_id,
                    c.parent_category_id,
                    c.name,
                    c.active,
                    c.display_order, c.perishability_mode, c.shelf_life_days,
                    p.name AS parent_category_name
                FROM category c
                LEFT JOIN category p
                    ON p.category_id = c.parent_category_id
                WHERE c.category_id = ?
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, categoryId);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return mapRow(rs);
                }
            }
        }

        return null;
    }

    /**
     * Trims the input and compares names without regard to case across all parents, so when the
     * same name exists under two parents, whichever row the database yields first is returned. A
     * null name throws NullPointerException from trim.
     */
    public SettingsEntry findByName(String name) throws SQLException {
        String sql = """
                SELECT
                    c.category_id,
                    c.parent_category_id,
                    c.name,
                    c.active,
                    c.display_order, c.perishability_mode, c.shelf_life_days,
                    p.name AS parent_category_name
                FROM category c
                LEFT JOIN category p
                    ON p.category_id = c.parent_category_id
                WHERE LOWER(c.name) = LOWER(?)
                LIMIT 1
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, name.trim());
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return mapRow(rs);
                }
            }
        }

        return null;
    }

    /**
     * Names need to be unique only among siblings. A row conflicts when its name matches, ignoring
     * case, and it has the same parent, where two null parents count as the same; excludeId skips
     * the row being edited.
     */
    public boolean isNameTaken(String name, Long parentCategoryId, Long excludeId) throws SQLException {
        String sql = """
                SELECT 1
                FROM category
                WHERE LOWER(name) = LOWER(?)
                  AND (
                        parent_category_id = ?
                        OR (
                            parent_category_id IS NULL
                            AND ? IS NULL
                        )
                  )
                  AND (
                        ? IS NULL
                        OR category_id <> ?
                  )
                LIMIT 1
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, name.trim());
            // The parent is bound twice, once for the equality test and once for the IS NULL
            // branch. With a null parent, "parent_category_id = NULL" is never true, so only the
            // second branch can match top-level rows. Example: "milk" under parent 4 conflicts
            // with "Milk" under parent 4, but not with "Milk" under parent 5 or at the top level.
            if (parentCategoryId == null) {
                statement.setNull(2, java.sql.Types.INTEGER);
            } else {
                statement.setLong(2, parentCategoryId);
            }
            if (parentCategoryId == null) {
                statement.setNull(3, java.sql.Types.INTEGER);
            } else {
                statement.setLong(3, parentCategoryId);
            }
            // The exclusion id is bound twice in the same way, for the "? IS NULL OR category_id
            // <> ?" test.
            if (excludeId == null) {
                statement.setNull(4, java.sql.Types.INTEGER);
                statement.setNull(5, java.sql.Types.INTEGER);
            } else {
                statement.setLong(4, excludeId);
                statement.setLong(5, excludeId);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Inserts the category and writes the generated key back onto the object; nothing is returned.
     * When the display order is zero, the SQL picks the largest sibling order plus 10, or 10 when
     * there are no siblings, because MAX over no rows is NULL and COALESCE supplies 10. Example:
     * siblings at 10 and 30 give the new category 40.
     */
    public void insert(SettingsEntry category) throws SQLException {
        String sql = """
                INSERT INTO category (
                    parent_category_id,
                    name,
                    active,
                    display_order, perishability_mode, shelf_life_days
                )
                VALUES (
                    ?, ?, ?,
                    CASE WHEN ? = 0 THEN
                        COALESCE((
                            SELECT MAX(display_order) + 10
                            FROM category
                            WHERE parent_category_id IS ?
                        ), 10)
                    ELSE ? END, ?, ?
                )
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bindNullableLong(statement, 1, category.getParentId());
            statement.setString(2, category.getName());
            statement.setBoolean(3, category.getEnabled());
            // The display order is bound twice, once for the zero test and once as the explicit value used
            // when it is not zero.
            statement.setInt(4, category.getDisplayOrder());
            // Bound again for the sibling subquery, which uses IS rather than = so that a null
            // parent finds the other top-level rows.
            bindNullableLong(statement, 5, category.getParentId());
            statement.setInt(6, category.getDisplayOrder());
            statement.setString(7, category.getPerishabilityMode());
            // setObject stores a null shelf life as SQL NULL, which setInt cannot do because it
            // takes a primitive.
            statement.setObject(8, category.getShelfLifeDays());
            statement.executeUpdate();

            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    category.setId(generatedKeys.getLong(1));
                }
            }
        }
    }

    /**
     * Overwrites every stored field, including parent and display order; a zero display order is
     * written as zero, without the automatic placement that insert does.
     */
    public void update(SettingsEntry category) throws SQLException {
        String sql = """
                UPDATE category
                SET
                    parent_category_id = ?,
                    name = ?,
                    active = ?,
                    display_order = ?, perishability_mode = ?, shelf_life_days = ?
                WHERE category_id = ?
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            bindNullableLong(statement, 1, category.getParentId());
            statement.setString(2, category.getName());
            statement.setBoolean(3, category.getEnabled());
            statement.setInt(4, category.getDisplayOrder());
            statement.setString(5, category.getPerishabilityMode());
            statement.setObject(6, category.getShelfLifeDays());
            statement.setLong(7, category.getId());
            statement.executeUpdate();
        }
    }

    /**
     * Changes only this row's flag; child categories keep their own flags under both activate and
     * deactivate.
     */
    public void activate(Long categoryId) throws SQLException {
        String sql = """
                UPDATE category
                SET active = 1
                WHERE category_id = ?
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, categoryId);
            statement.executeUpdate();
        }
    }

    public void deactivate(Long categoryId) throws SQLException {
        String sql = """
                UPDATE category
                SET active = 0
                WHERE category_id = ?
                """;

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, categoryId);
            statement.executeUpdate();
        }
    }

    /**
     * Relies on every query selecting the category columns plus the parent_category_name alias.
     * Reading shelf_life_days through getObject keeps a missing shelf life as null instead of 0.
     */
    private SettingsEntry mapRow(ResultSet rs) throws SQLException {
        SettingsEntry category = new SettingsEntry();
        category.setPerishabilityMode(rs.getString("perishability_mode")); category.setShelfLifeDays((Integer) rs.getObject("shelf_life_days")); category.setId(readNullableLong(rs, "category_id"));
        category.setParentId(readNullableLong(rs, "parent_category_id"));
        category.setName(rs.getString("name"));
        category.setEnabled(rs.getBoolean("active"));
        category.setDisplayOrder(rs.getInt("display_order"));
        category.setParentName(rs.getString("parent_category_name"));
        return category;
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is what tells a stored zero apart from a missing
     * value.
     */
    private Long readNullableLong(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * A missing id is bound as a typed NULL so that the column is stored as NULL rather than 0.
     */
    private void bindNullableLong(PreparedStatement statement, int index, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.INTEGER);
        } else {
            statement.setLong(index, value);
        }
    }
}
