/*
 * Creates or completes one login account per built-in role from a fixed table of seed users. For
 * each entry it resolves the role id, finds or inserts the app_user row, and then links the user
 * to the role, so the role rows must already exist before seedDefaultUsers runs. An existing user
 * only receives a password hash when it has none, and the link insert ignores conflicts, so a
 * second call raises no error for users and links that are already present.
 */
package in.ovid.retailpos.database.seed;

import in.ovid.retailpos.database.security.PasswordHasher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class DefaultUserSeed {

    /**
     * Each entry holds username, display name, role code and the plain password, which is hashed
     * before storage; role codes must match rows in role.code.
     */
    private static final SeedUser[] users = {
            new SeedUser("admin", "Administrator", "ADMIN", "Admin@123"),
            new SeedUser("manager", "Manager", "MANAGER", "Manager@123"),
            new SeedUser("cashier", "Cashier", "CASHIER", "Cashier@123"),
            new SeedUser("stock_operator", "Stock Operator", "STOCK_OPERATOR", "Stock@123")
    };

    private DefaultUserSeed() {
    }

    public static void seedDefaultUsers(Connection connection) throws SQLException {
        for (SeedUser user : users) {
            int roleId = findRoleId(connection, user.roleCode());

            // 0 is the not-found value from findRoleId, so a missing role aborts the seed with an
            // SQLException, after the statements for earlier entries in the array have already
            // run.
            if (roleId == 0) {
                throw new SQLException("Role " + user.roleCode() + " not found while creating default user");
            }

            int userId = findUserId(connection, user.username());

            if (userId == 0) {
                userId = insertUser(connection, user);
            } else {
                updatePassword(connection, userId, user.password());
            }

            linkUserRole(connection, userId, roleId);
        }
    }

    private static int findRoleId(Connection connection, String roleCode) throws SQLException {
        String sql = "SELECT role_id FROM role WHERE code = ?";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, roleCode);

            try (ResultSet resultSet = statement.executeQuery()) {
                // Returns 0 when no role has this code, and callers treat 0 as absent; findUserId
                // follows the same convention.
                return resultSet.next() ? resultSet.getInt("role_id") : 0;
            }
        }
    }

    private static int findUserId(Connection connection, String username) throws SQLException {
        String sql = "SELECT user_id FROM app_user WHERE username = ?";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, username);

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt("user_id") : 0;
            }
        }
    }

    private static int insertUser(Connection connection, SeedUser user) throws SQLException {
        String sql = "INSERT INTO app_user (username, display_name, password_hash) VALUES (?, ?, ?)";

        try (PreparedStatement statement =
                     connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, user.username());
            statement.setString(2, user.displayName());
            statement.setString(3, PasswordHasher.hash(user.password()));
            statement.executeUpdate();

            // The new user_id is read from the driver's generated keys; if none come back, control
            // falls through to the exception below.
            try (ResultSet resultSet = statement.getGeneratedKeys()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
            }
        }

        throw new SQLException("Unable to create seeded user " + user.username());
    }

    private static void updatePassword(Connection connection, int userId, String password)
            throws SQLException {
        String sql = "UPDATE app_user SET password_hash = ? WHERE user_id = ? AND password_hash IS NULL";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, PasswordHasher.hash(password));
            statement.setInt(2, userId);
            statement.executeUpdate();
        }
    }

    private static void linkUserRole(Connection connection, int userId, int roleId)
            throws SQLException {
        // OR IGNORE turns a conflicting insert into a no-op, so relinking an already linked user
        // on a later run does not raise an error.
        String sql = "INSERT OR IGNORE INTO user_role (user_id, role_id) VALUES (?, ?)";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, userId);
            statement.setInt(2, roleId);
            statement.executeUpdate();
        }
    }

    private record SeedUser(
            String username,
            String displayName,
            String roleCode,
            String password
    ) {
    }
}
