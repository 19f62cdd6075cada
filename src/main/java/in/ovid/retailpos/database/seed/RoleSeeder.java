/*
 * Inserts the four default roles, ADMIN, MANAGER, CASHIER and STOCK_OPERATOR, through one reused
 * INSERT OR IGNORE statement, skipping any whose insert would break a constraint.
 * RolePermissionSeeder matches these codes by exact string, so roles have to be seeded before
 * permissions are granted.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Seeds default application roles.
 */
public final class RoleSeeder {

    private RoleSeeder() {
    }

    public static void seedRoles(
            Connection connection
    ) throws SQLException {

        String sql = """
                INSERT OR IGNORE INTO role
                    (code, name, description)
                VALUES
                    (?, ?, ?)
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {

            insertRole(statement,
                    "ADMIN",
                    "Administrator",
                    "Full access to the application");

            insertRole(statement,
                    "MANAGER",
                    "Manager",
                    "Business management and operational access");

            insertRole(statement,
                    "CASHIER",
                    "Cashier",
                    "Billing, payments and day-to-day counter operations");

            insertRole(statement,
                    "STOCK_OPERATOR",
                    "Stock Operator",
                    "Inventory and stock-related operations");
        }
    }

    /**
     * Binds code, name and description in placeholder order and executes at once. The returned row
     * count is not used.
     */
    private static void insertRole(
            PreparedStatement statement,
            String code,
            String name,
            String description
    ) throws SQLException {

        statement.setString(1, code);
        statement.setString(2, name);
        statement.setString(3, description);

        statement.executeUpdate();
    }
}
