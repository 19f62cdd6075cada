package in.ovid.retailpos.auth;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.database.security.PasswordHasher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/** Whether this installation is set up for local login, and the owner login made during setup. */
public final class AuthState {
    private AuthState() {
    }

    /**
     * Configured means activated (permission, businessId and branchId saved) and a local login to
     * use. The settings are tested first, so an installation without a permission never opens a
     * database connection here.
     */
    public static boolean isConfigured() throws SQLException {
        // Each call reads the settings file afresh, so a permission saved moments ago counts at
        // once. The && order means no database connection opens unless all three settings are
        // filled.
        Properties settings = new LocalSettings().load();
        return !settings.getProperty("permission", "").isBlank()
                && !settings.getProperty("businessId", "").isBlank()
                && !settings.getProperty("branchId", "").isBlank()
                && hasLocalLogin();
    }

    /** An active user with a password exists. */
    public static boolean hasLocalLogin() throws SQLException {
        // One matching row is enough; LIMIT 1 stops at the first.
        try (Connection connection = RetailDatabase.openConnection();
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(
                     "SELECT 1 FROM app_user WHERE active=1 AND password_hash IS NOT NULL LIMIT 1")) {
            return result.next();
        }
    }

    /**
     * Creates the local owner in one transaction: the user (username lower-cased, the Central
     * email kept) and its ADMIN role.
     */
    public static void createLocalLogin(String centralEmail, String displayName, String username, String password)
            throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            // With manual commit, the user row and its role link are saved together or not at all.
            connection.setAutoCommit(false);
            try {
                long userId;
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO app_user(username, display_name, password_hash, email) VALUES (?, ?, ?, ?)",
                        Statement.RETURN_GENERATED_KEYS)) {
                    // The username goes through the same normalization as an email before it is
                    // stored.
                    insert.setString(1, InputValidator.normalizeEmail(username));
                    insert.setString(2, displayName);
                    insert.setString(3, PasswordHasher.hash(password));
                    insert.setString(4, centralEmail);
                    insert.executeUpdate();
                    try (ResultSet keys = insert.getGeneratedKeys()) {
                        // The role link below needs the new row's id, so a missing generated key
                        // aborts the whole login.
                        if (!keys.next()) throw new SQLException("Unable to create the local login.");
                        userId = keys.getLong(1);
                    }
                }
                try (PreparedStatement link = connection.prepareStatement(
                        "INSERT INTO user_role(user_id, role_id) SELECT ?, role_id FROM role WHERE code='ADMIN'")) {
                    link.setLong(1, userId);
                    // The INSERT…SELECT adds one row per ADMIN role row. A missing role (0 rows)
                    // and a duplicated one (2 or more) both fail here and undo the user too.
                    if (link.executeUpdate() != 1) throw new SQLException("The ADMIN role is missing.");
                }
                connection.commit();
            } catch (SQLException | RuntimeException exception) {
                // Rolls back whatever failed, so the user row inserted above is never left behind.
                connection.rollback();
                throw exception;
            }
        }
    }
}
