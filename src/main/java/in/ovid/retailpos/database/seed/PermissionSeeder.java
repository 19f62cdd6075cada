/*
 * Fills the permission table with 26 fixed permission codes, each with a display name and
 * description. seedPermissions prepares one INSERT OR IGNORE statement and reuses it through
 * insertPermission, which rebinds all three parameters and executes once per permission. The codes
 * written here are the ones RolePermissionSeeder looks up by exact string. Renaming one here
 * without renaming it there leaves that grant matching no row.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Seeds application permissions.
 *
 * <p>Permissions identify functional areas or actions inside
 * the Retail POS application.</p>
 */
public final class PermissionSeeder {

    private PermissionSeeder() {
    }

    /**
     * Must run before RolePermissionSeeder, because its grants select from this table. No
     * transaction handling happens here, so commit and rollback stay with the caller's connection.
     */
    public static void seedPermissions(
            Connection connection
    ) throws SQLException {

        // Placeholders are code, name and description, in the order insertPermission binds them. A
        // permission that would break a constraint is skipped, not updated.
        String sql = """
                INSERT OR IGNORE INTO permission
                    (code, name, description)
                VALUES
                    (?, ?, ?)
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {

            insertPermission(statement,
                    "DASHBOARD",
                    "Dashboard",
                    "Access to dashboard");

            insertPermission(statement,
                    "BILLING",
                    "Billing",
                    "Create and manage sales bills");

            insertPermission(statement,
                    "HELD_BILLS",
                    "Held Bills",
                    "View and manage held bills");

            insertPermission(statement,
                    "PURCHASE",
                    "Purchase",
                    "Create and manage purchases");

            insertPermission(statement,
                    "SALES_RETURN",
                    "Sales Return",
                    "Create and manage sales returns");

            insertPermission(statement,
                    "PURCHASE_RETURN",
                    "Purchase Return",
                    "Create and manage purchase returns");

            insertPermission(statement,
                    "PAYMENTS",
                    "Payments",
                    "Manage payments and collections");

            insertPermission(statement,
                    "EXPENSES",
                    "Expenses",
                    "Manage business expenses");

            insertPermission(statement,
                    "CASH_IN_OUT",
                    "Cash In / Cash Out",
                    "Manage cash drawer movements");

            insertPermission(statement,
                    "DAY_CLOSING",
                    "Day Closing",
                    "Open and close POS sessions");

            insertPermission(statement,
                    "INVENTORY",
                    "Inventory",
                    "Access inventory operations");

            insertPermission(statement,
                    "STOCK_ADJUSTMENT",
                    "Stock Adjustment",
                    "Adjust inventory quantities");

            // EXCEPTION_APPROVE, STOCK_WRITE_OFF, SETTINGS and USER_MANAGEMENT are seeded, but of
            // the default roles only ADMIN receives them, through its grant of every permission.
            insertPermission(statement,
                    "EXCEPTION_APPROVE",
                    "Approve Stock Exceptions",
                    "Approve or reject stock exception requests");

            insertPermission(statement,
                    "STOCK_WRITE_OFF",
                    "Write Off Stock",
                    "Post approved stock losses");

            insertPermission(statement,
                    "STOCK_COUNT",
                    "Stock Count",
                    "Perform physical stock counts");

            insertPermission(statement,
                    "PRODUCTS",
                    "Products",
                    "Manage products and product masters");

            insertPermission(statement,
                    "CUSTOMERS",
                    "Customers",
                    "Manage customers");

            insertPermission(statement,
                    "SUPPLIERS",
                    "Suppliers",
                    "Manage suppliers");

            insertPermission(statement,
                    "VENDORS",
                    "Vendors",
                    "Manage vendors");

            insertPermission(statement,
                    "LOYALTY",
                    "Loyalty",
                    "Manage customer loyalty");

            insertPermission(statement,
                    "OFFERS",
                    "Offers / Discounts",
                    "Manage offers and discounts");

            insertPermission(statement,
                    "ONLINE_SALES",
                    "Online / Social Sales",
                    "Manage online and social sales");

            insertPermission(statement,
                    "REPORTS",
                    "Reports",
                    "Access reports");

            insertPermission(statement,
                    "MASTERS",
                    "Masters",
                    "Manage application master data");

            insertPermission(statement,
                    "SETTINGS",
                    "Settings",
                    "Manage application settings");

            insertPermission(statement,
                    "USER_MANAGEMENT",
                    "User Management",
                    "Manage users, roles and permissions");
        }
    }

    /**
     * Sets all three parameters before each execute, so nothing carries over from the previous
     * permission. Each row is executed on its own, so a failure stops at the permission that
     * caused it.
     */
    private static void insertPermission(
            PreparedStatement statement,
            String code,
            String name,
            String description
    ) throws SQLException {

        statement.setString(1, code);
        statement.setString(2, name);
        statement.setString(3, description);

        // The update count, 1 when inserted and 0 when ignored, is not used.
        statement.executeUpdate();
    }
}
