/*
 * Serves as generic storage for master screens: each MasterScreen supplies a table name, an id
 * column and a list of MasterField entries, and the SQL is assembled from these at run time. Rows
 * are read into PropertyBag objects whose attributes are keyed by field key, with the id and
 * active flag held separately. Writes go through save, which wraps insertRecord or updateRecord in
 * a single transaction. bindValue and mapRow convert values according to each field's declared
 * type. Table and column names are placed directly into the SQL text, and only values travel as
 * parameters.
 */
package in.ovid.retailpos.repository;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.master.MasterField;
import in.ovid.retailpos.master.MasterScreen;
import in.ovid.retailpos.model.PropertyBag;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MasterRepository {

    /**
     * The id column is aliased to record_id and each field column to its field key, which are the
     * names mapRow reads back. Rows sort by display_order first when the screen has a field with
     * that key, then by name ignoring case, so every table used here needs a name column. Example:
     * fields whose column and key are both code and name give "SELECT <id> AS record_id, code AS
     * code, name AS name, active FROM <table> ORDER BY name COLLATE NOCASE".
     */
    public List<PropertyBag> findAll(MasterScreen screen) throws SQLException {
        List<String> projections = new ArrayList<>();
        projections.add(screen.getIdColumn() + " AS record_id");
        for (MasterField field : screen.getFields()) {
            projections.add(field.column() + " AS " + field.key());
        }
        projections.add("active");

        String orderCol = screen.getFields().stream().anyMatch(f -> f.key().equals("display_order"))
                ? "display_order, " : "";
        String sql = "SELECT " + String.join(", ", projections)
                + " FROM " + screen.getTableName()
                + " ORDER BY " + orderCol + "name COLLATE NOCASE";

        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            List<PropertyBag> records = new ArrayList<>();
            while (rs.next()) {
                records.add(mapRow(screen, rs));
            }
            return records;
        }
    }

    public void save(MasterScreen screen, PropertyBag record) throws SQLException {
        // Only stock locations keep a single default; the flag comes from the record's is_default
        // attribute.
        boolean markDefault = screen == MasterScreen.STOCK_LOCATION && record.isAttributeTrue("is_default");
        try (Connection connection = RetailDatabase.openConnection()) {
            boolean previousAutoCommit = connection.getAutoCommit();
            try {
                // Autocommit is turned off so that clearing the other defaults and writing the
                // record commit or roll back together; the finally block restores the previous
                // setting.
                connection.setAutoCommit(false);
                if (markDefault) {
                    // Clear the default flag on every other stock location
                    try (PreparedStatement clear = connection.prepareStatement("UPDATE stock_location SET is_default = 0 WHERE stock_location_id <> ?")) {
                        // A new record has no id yet, so -1 is bound and the update clears
                        // is_default on every row whose id is not -1; the insert that follows then
                        // adds the new default.
                        clear.setLong(1, record.getId() == null ? -1L : record.getId());
                        clear.executeUpdate();
                    }
                }
                if (record.getId() == null) {
                    insertRecord(connection, screen, record);
                } else {
                    updateRecord(connection, screen, record);
                }
                connection.commit();
            } catch (SQLException | RuntimeException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(previousAutoCommit);
            }
        }
    }

    /**
     * Changes only the active flag and updated_at; a null id fails when unboxed.
     */
    public void setActive(MasterScreen screen, Long id, boolean active) throws SQLException {
        String sql = "UPDATE " + screen.getTableName()
                + " SET active = ?, updated_at = CURRENT_TIMESTAMP WHERE " + screen.getIdColumn() + " = ?";
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, active ? 1 : 0);
            statement.setLong(2, id);
            statement.executeUpdate();
        }
    }

    private void insertRecord(Connection connection, MasterScreen screen, PropertyBag record) throws SQLException {
        // Party masters also insert their code field even when it is not editable; updateRecord
        // leaves code out, so it is set only on insert.
        List<MasterField> writable = screen.getFields().stream()
                .filter(field -> field.editable()
                        || (screen.isPartyMaster() && field.key().equals("code")))
                .toList();
        List<String> columns = new ArrayList<>();
        columns.addAll(writable.stream().map(MasterField::column).toList());
        columns.add("active");
        // There is one placeholder per column, including active. Example: three writable fields
        // give four placeholders, and active is bound last, at index 4, as 1.
        String placeholders = String.join(", ", Collections.nCopies(columns.size(), "?"));
        String sql = "INSERT INTO " + screen.getTableName()
                + " (" + String.join(", ", columns) + ") VALUES (" + placeholders + ")";
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            for (MasterField field : writable) {
                Object value = record.getAttribute(field.key());
                bindValue(statement, index++, field, value);
            }
            statement.setInt(index, 1);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (keys.next()) {
                    record.setId(keys.getLong(1));
                }
            }
        }
    }

    private void updateRecord(Connection connection, MasterScreen screen, PropertyBag record) throws SQLException {
        // Only editable fields are assigned, and the record id is bound after them as the final
        // parameter.
        List<MasterField> writable = screen.getFields().stream().filter(MasterField::editable).toList();
        List<String> assignments = new ArrayList<>();
        for (MasterField field : writable) {
            assignments.add(field.column() + " = ?");
        }
        String sql = "UPDATE " + screen.getTableName()
                + " SET " + String.join(", ", assignments)
                + ", updated_at = CURRENT_TIMESTAMP WHERE " + screen.getIdColumn() + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int index = 1;
            for (MasterField field : writable) {
                Object value = record.getAttribute(field.key());
                bindValue(statement, index++, field, value);
            }
            statement.setLong(index, record.getId());
            statement.executeUpdate();
        }
    }

    /**
     * A null value is bound as SQL NULL whatever the type. BOOLEAN writes 1 only for Boolean.TRUE,
     * so the string "true" is stored as 0. INTEGER truncates any Number through intValue, so 2.7
     * becomes 2. DECIMAL builds the BigDecimal from the number's string form, so a Double 0.1 is
     * bound as 0.1 rather than its binary expansion.
     */
    private void bindValue(PreparedStatement statement, int index, MasterField field, Object value) throws SQLException {
        if (value == null) {
            statement.setObject(index, null);
            return;
        }
        switch (field.type()) {
            case BOOLEAN -> statement.setInt(index, Boolean.TRUE.equals(value) ? 1 : 0);
            case INTEGER -> {
                if (value instanceof Number number) {
                    statement.setInt(index, number.intValue());
                } else {
                    statement.setObject(index, value);
                }
            }
            case DECIMAL -> {
                if (value instanceof Number number) {
                    statement.setBigDecimal(index,
                            value instanceof BigDecimal bigDecimal ? bigDecimal : new BigDecimal(number.toString()));
                } else {
                    statement.setObject(index, value);
                }
            }
            // Values of any other type, or for a field whose type is null, pass through setObject
            // unchanged.
            case null, default -> statement.setObject(index, value);
        }
    }

    /**
     * Reads each value by its field key, matching the aliases built in findAll.
     */
    private PropertyBag mapRow(MasterScreen screen, ResultSet rs) throws SQLException {
        PropertyBag record = new PropertyBag();
        record.setId(rs.getLong("record_id"));
        // The active column holds 1 for true.
        record.setActive(rs.getInt("active") == 1);
        for (MasterField field : screen.getFields()) {
            Object value = switch (field.type()) {
                case TEXT, CHOICE -> rs.getString(field.key());
                case INTEGER -> {
                    // getObject keeps SQL NULL as null, where getInt would turn it into 0.
                    Object integer = rs.getObject(field.key());
                    yield integer == null ? null : ((Number) integer).intValue();
                }
                case DECIMAL -> rs.getBigDecimal(field.key());
                // A NULL boolean column reads as 0 and therefore becomes false.
                case BOOLEAN -> rs.getInt(field.key()) == 1;
            };
            record.setAttribute(field.key(), value);
        }
        return record;
    }
}
