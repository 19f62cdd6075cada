/*
 * Links roles to permissions in role_permission by looking both up by code inside the INSERT
 * itself, so no ids are handled in Java. ADMIN is granted every permission row present when it
 * runs, while MANAGER, CASHIER and STOCK_OPERATOR each get a fixed list through one
 * grantPermission call per pair. Roles and permissions must already be seeded. Each grant is an
 * INSERT ... SELECT, and a code with no matching row makes the SELECT return nothing, so that
 * grant is silently skipped instead of failing.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Assigns default permissions to default roles.
 *
 * <p>ADMIN receives all permissions. Other default roles receive
 * a selected set of operational permissions.</p>
 */
public final class RolePermissionSeeder {

    private RolePermissionSeeder() {
    }

    /**
     * MANAGER receives 22 of the 26 seeded permissions, all except EXCEPTION_APPROVE,
     * STOCK_WRITE_OFF, SETTINGS and USER_MANAGEMENT. CASHIER and STOCK_OPERATOR receive eight
     * each. Because of OR IGNORE, a pair that would break a constraint on role_permission is
     * skipped instead of raising an error.
     */
    public static void seedRolePermissions(
            Connection connection
    ) throws SQLException {

        // ADMIN's grant covers only the permissions that exist at this moment. A permission added
        // after seeding is not granted to ADMIN until this runs again.
        grantAllPermissions(
                connection,
                "ADMIN"
        );

        grantPermission(
                connection,
                "MANAGER",
                "DASHBOARD"
        );

        grantPermission(
                connection,
                "MANAGER",
                "BILLING"
        );

        grantPermission(
                connection,
                "MANAGER",
                "HELD_BILLS"
        );

        grantPermission(
                connection,
                "MANAGER",
                "PURCHASE"
        );

        grantPermission(
                connection,
                "MANAGER",
                "SALES_RETURN"
        );

        grantPermission(
                connection,
                "MANAGER",
                "PURCHASE_RETURN"
        );

        grantPermission(
                connection,
                "MANAGER",
                "PAYMENTS"
        );

        grantPermission(
                connection,
                "MANAGER",
                "EXPENSES"
        );

        grantPermission(
                connection,
                "MANAGER",
                "CASH_IN_OUT"
        );

        grantPermission(
                connection,
                "MANAGER",
                "DAY_CLOSING"
        );

        grantPermission(
                connection,
                "MANAGER",
                "INVENTORY"
        );

        grantPermission(
                connection,
                "MANAGER",
                "STOCK_ADJUSTMENT"
        );

        grantPermission(
                connection,
                "MANAGER",
                "STOCK_COUNT"
        );

        grantPermission(
                connection,
                "MANAGER",
                "PRODUCTS"
        );

        grantPermission(
                connection,
                "MANAGER",
                "CUSTOMERS"
        );

        grantPermission(
                connection,
                "MANAGER",
                "SUPPLIERS"
        );

        grantPermission(
                connection,
                "MANAGER",
                "VENDORS"
        );

        grantPermission(
                connection,
                "MANAGER",
                "LOYALTY"
        );

        grantPermission(
                connection,
                "MANAGER",
                "OFFERS"
        );

        grantPermission(
                connection,
                "MANAGER",
                "ONLINE_SALES"
        );

        grantPermission(
                connection,
                "MANAGER",
                "REPORTS"
        );

        grantPermission(
                connection,
                "MANAGER",
                "MASTERS"
        );

        // CASHIER's grants cover counter work: dashboard, billing, held bills, sales returns,
        // payments, customers, cash movements and day closing.
        grantPermission(
                connection,
                "CASHIER",
                "DASHBOARD"
        );

        grantPermission(
                connection,
                "CASHIER",
                "BILLING"
        );

        grantPermission(
                connection,
                "CASHIER",
                "HELD_BILLS"
        );

        grantPermission(
                connection,
                "CASHIER",
                "SALES_RETURN"
        );

        grantPermission(
                connection,
                "CASHIER",
                "PAYMENTS"
        );

        grantPermission(
                connection,
                "CASHIER",
                "CUSTOMERS"
        );

        grantPermission(
                connection,
                "CASHIER",
                "CASH_IN_OUT"
        );

        grantPermission(
                connection,
                "CASHIER",
                "DAY_CLOSING"
        );

        // STOCK_OPERATOR's grants cover the dashboard, inventory, products, stock adjustment and
        // counts, purchases, purchase returns and suppliers.
        grantPermission(
                connection,
                "STOCK_OPERATOR",
                "DASHBOARD"
        );

        grantPermission(
                connection,
                "STOCK_OPERATOR",
                "INVENTORY"
        );

        grantPermission(
                connection,
                "STOCK_OPERATOR",
                "PRODUCTS"
        );

        grantPermission(
                connection,
                "STOCK_OPERATOR",
                "STOCK_ADJUSTMENT"
        );

        grantPermission(
                connection,
                "STOCK_OPERATOR",
                "STOCK_COUNT"
        );

        grantPermission(
                connection,
                "STOCK_OPERATOR",
                "PURCHASE"
        );

        grantPermission(
                connection,
                "STOCK_OPERATOR",
                "PURCHASE_RETURN"
        );

        grantPermission(
                connection,
                "STOCK_OPERATOR",
                "SUPPLIERS"
        );
    }

    /**
     * Example: with 26 permissions and one ADMIN row, the cross join filtered to that role yields
     * 26 rows, one per permission. An unknown role code yields none, and nothing is inserted.
     */
    private static void grantAllPermissions(
            Connection connection,
            String roleCode
    ) throws SQLException {

        String sql = """
                INSERT OR IGNORE INTO role_permission
                    (role_id, permission_id)

                SELECT
                    r.role_id,
                    p.permission_id

                FROM role r

                CROSS JOIN permission p

                WHERE r.code = ?
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setString(
                    1,
                    roleCode
            );

            statement.executeUpdate();
        }
    }

    /**
     * Prepares a fresh statement on every call. With both codes filtered, the cross join yields
     * one row per matching role and permission. If either code is misspelled or not yet seeded, it
     * yields zero rows, so nothing is inserted and no error is raised.
     */
    private static void grantPermission(
            Connection connection,
            String roleCode,
            String permissionCode
    ) throws SQLException {

        String sql = """
                INSERT OR IGNORE INTO role_permission
                    (role_id, permission_id)

                SELECT
                    r.role_id,
                    p.permission_id

                FROM role r

                CROSS JOIN permission p

                WHERE r.code = ?
                  AND p.code = ?
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setString(
                    1,
                    roleCode
            );

            statement.setString(
                    2,
                    permissionCode
            );

            statement.executeUpdate();
        }
    }
}
