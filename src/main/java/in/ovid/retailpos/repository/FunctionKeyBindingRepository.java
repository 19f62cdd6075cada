/*
 * Stores which screen each function key opens, keyed by the function_key text. Lookups read only
 * rows whose is_active is 1. bind inserts or updates a single key, and replaceAll rewrites the
 * screens of all existing keys inside one transaction.
 */
package in.ovid.retailpos.repository;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.FunctionKeyBinding;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FunctionKeyBindingRepository {
    /**
     * Sorts by the number after the first character, so "F2" comes before "F10" instead of after
     * it as plain text order would put it. Rows whose screen has been cleared are included with a
     * null screen id.
     */
    public List<FunctionKeyBinding> findAll() throws SQLException {
        String sql = """
                SELECT function_key,screen_id FROM function_key_binding WHERE is_active=1 ORDER BY CAST(SUBSTR(function_key,2) AS INTEGER)""";
        try (Connection connection = RetailDatabase.openConnection(); PreparedStatement statement = connection.prepareStatement(sql); ResultSet rs = statement.executeQuery()) {
            List<FunctionKeyBinding> output = new ArrayList<>();
            while (rs.next()) output.add(new FunctionKeyBinding(rs.getString(1), rs.getString(2)));
            return output;
        }
    }
    public String findScreenIdByFunctionKey(String functionKey) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection(); PreparedStatement statement = connection.prepareStatement("SELECT screen_id FROM function_key_binding WHERE function_key=? AND is_active=1")) {
            statement.setString(1, functionKey);
            // Returns null both when the key has no active row and when its screen has been
            // cleared.
            try (ResultSet rs = statement.executeQuery()) { return rs.next() ? rs.getString(1) : null; }
        }
    }
    public void bind(String functionKey, String screenId) throws SQLException {
        // Inserts the key, or on a clash with an existing function_key row replaces its screen,
        // sets it active again and refreshes updated_at.
        try (Connection connection = RetailDatabase.openConnection(); PreparedStatement statement = connection.prepareStatement("INSERT INTO function_key_binding(function_key,screen_id,is_active,updated_at) VALUES(?,?,1,CURRENT_TIMESTAMP) ON CONFLICT(function_key) DO UPDATE SET screen_id=excluded.screen_id,is_active=1,updated_at=CURRENT_TIMESTAMP")) {
            statement.setString(1, functionKey); statement.setString(2, screenId); statement.executeUpdate();
        }
    }
    public void replaceAll(List<FunctionKeyBinding> bindings) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            // The clearing of every screen and the per-key updates commit only together. A key
            // with no existing row is not created here, because this path only updates rows.
            connection.setAutoCommit(false);
            try (PreparedStatement clear = connection.prepareStatement("UPDATE function_key_binding SET screen_id=NULL,is_active=1,updated_at=CURRENT_TIMESTAMP")) { clear.executeUpdate(); }
            try (PreparedStatement statement = connection.prepareStatement("UPDATE function_key_binding SET screen_id=?,is_active=1,updated_at=CURRENT_TIMESTAMP WHERE function_key=?")) {
                for (FunctionKeyBinding binding : bindings) { statement.setString(1, binding.screenId()); statement.setString(2, binding.functionKey()); statement.addBatch(); }
                statement.executeBatch(); connection.commit();
            } catch (SQLException exception) { connection.rollback(); throw exception; }
        }
    }
}
