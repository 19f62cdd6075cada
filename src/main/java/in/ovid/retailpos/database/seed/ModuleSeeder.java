/*
 * Writes the fixed catalogue of application modules into the module table, one row per module,
 * each with a code, display name, description and module type. seedModules prepares a single
 * parameterised INSERT OR IGNORE and passes it to insertModule once per module. Each call
 * overwrites the statement's parameters and executes it again for that row. Because of OR IGNORE,
 * a row that would break a unique or other constraint is skipped instead of failing, and an
 * existing row is never updated, so running the seeder again leaves earlier data as it is.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Seeds available application modules.
 *
 * <p>Each module is stored with a module type of CORE, OPTIONAL or INDUSTRY.</p>
 */
public final class ModuleSeeder {

    /**
     * Private so the class cannot be instantiated; it only offers the static seeding entry point.
     */
    private ModuleSeeder() {
    }

    /**
     * Inserts 29 modules: three CORE, twenty-four OPTIONAL and two INDUSTRY. The caller owns the
     * connection and any transaction, and this method neither commits nor rolls back. If one
     * insert throws, the rows executed before it stay as the connection's transaction state leaves
     * them, and the remaining modules are not attempted.
     */
    public static void seedModules(
            Connection connection
    ) throws SQLException {

        // The four placeholders are bound by position in insertModule: code, name, description,
        // module type. Changing the column order here means changing the setString indexes there
        // as well.
        String sql = """
                INSERT OR IGNORE INTO module
                    (code, name, description, module_type)
                VALUES
                    (?, ?, ?, ?)
                """;

        // Try-with-resources closes the shared statement after the last module, or as soon as any
        // insert throws.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {

            // The CORE modules come first. The order of calls only decides the insert order, since
            // each row is written independently of the others.
            insertModule(statement,
                    "PRODUCT",
                    "Products",
                    "Product and item management",
                    "CORE");

            insertModule(statement,
                    "SALES",
                    "Sales",
                    "Sales billing and invoices",
                    "CORE");

            insertModule(statement,
                    "PAYMENT",
                    "Payments",
                    "Payment collection and tracking",
                    "CORE");

            // Editing a module's name or description here does not change a database that already
            // holds a row that blocks the insert, because OR IGNORE keeps that row untouched.
            insertModule(statement,
                    "PURCHASE",
                    "Purchasing",
                    "Purchase and supplier invoices",
                    "OPTIONAL");

            insertModule(statement,
                    "INVENTORY",
                    "Inventory",
                    "Stock and inventory management",
                    "OPTIONAL");

            insertModule(statement,
                    "STOCK_EXCEPTIONS",
                    "Stock Exceptions",
                    "Quality, clearance and audited stock loss for receipt lots",
                    "OPTIONAL");

            insertModule(statement,
                    "SALES_CHANNELS",
                    "Sales Sources & Platform Earnings",
                    "Shared order sources, marketplace fee settings and settlement reconciliation",
                    "OPTIONAL");

            insertModule(statement,
                    "ECOMMERCE",
                    "Website Store Orders",
                    "Orders from the business website or online store",
                    "OPTIONAL");

            insertModule(statement,
                    "SOCIAL_ORDERS",
                    "Social Media Orders",
                    "Orders from social media or messaging apps",
                    "OPTIONAL");

            insertModule(statement,
                    "DELIVERY_PLATFORMS",
                    "Delivery Platform Partnerships",
                    "Orders and settlements from partnered delivery platforms",
                    "OPTIONAL");

            insertModule(statement,
                    "QUICK_BILLING",
                    "Quick Billing",
                    "Configurable quick item buttons in billing",
                    "OPTIONAL");

            insertModule(statement,
                    "FOOD_ORDERS",
                    "Food Orders Before Billing",
                    "Take, confirm and serve orders before billing",
                    "OPTIONAL");

            insertModule(statement,
                    "FOOD_TICKETS",
                    "Paid Food Tickets",
                    "Create kitchen or parcel tickets with direct billing",
                    "OPTIONAL");

            insertModule(statement,
                    "FOOD_TABLES",
                    "Food Tables",
                    "Optional dining table assignment",
                    "OPTIONAL");

            insertModule(statement,
                    "FOOD_WAITERS",
                    "Food Waiters",
                    "Optional waiter assignment",
                    "OPTIONAL");

            insertModule(statement,
                    "FASHION",
                    "Fashion Catalog",
                    "Styles, garment tags, bulk inward and condition pricing",
                    "OPTIONAL");

            insertModule(statement,
                    "EXPIRY",
                    "Expiry Tracking",
                    "Perishable stock, expiry alerts and expired stock disposal",
                    "OPTIONAL");

            insertModule(statement,
                    "CONSUMPTION",
                    "Internal Consumption",
                    "Issue stock for internal use and view consumption history",
                    "OPTIONAL");

            insertModule(statement,
                    "CUSTOMER",
                    "Customers",
                    "Customer management",
                    "OPTIONAL");

            insertModule(statement,
                    "SUPPLIER",
                    "Suppliers",
                    "Supplier management",
                    "OPTIONAL");

            insertModule(statement,
                    "EXPENSE",
                    "Expenses",
                    "Business expense management",
                    "OPTIONAL");

            insertModule(statement,
                    "VARIANTS",
                    "Product Variants",
                    "Size, colour and other product variants",
                    "OPTIONAL");

            insertModule(statement,
                    "BATCH",
                    "Batch Tracking",
                    "Batch and lot tracking",
                    "OPTIONAL");

            insertModule(statement,
                    "SERIAL",
                    "Serial Number Tracking",
                    "Serial number based inventory tracking",
                    "OPTIONAL");

            insertModule(statement,
                    "SERVICE",
                    "Services",
                    "Service-based products and billing",
                    "OPTIONAL");

            insertModule(statement,
                    "LOYALTY",
                    "Customer Loyalty",
                    "Customer loyalty and rewards",
                    "OPTIONAL");

            insertModule(statement,
                    "WARRANTY",
                    "Warranty",
                    "Warranty and warranty claim management",
                    "OPTIONAL");

            // The two INDUSTRY modules are the last rows written.
            insertModule(statement,
                    "RESTAURANT",
                    "Restaurant",
                    "Restaurant-specific operations",
                    "INDUSTRY");

            insertModule(statement,
                    "PHARMACY",
                    "Pharmacy",
                    "Pharmacy-specific operations",
                    "INDUSTRY");
        }
    }

    /**
     * Binds one module's values to the shared statement and runs it immediately rather than
     * batching, so an SQLException surfaces at the exact module that failed. All four parameters
     * are set on every call, so no value from the previous module's row can carry over.
     */
    private static void insertModule(
            PreparedStatement statement,
            String code,
            String name,
            String description,
            String moduleType
    ) throws SQLException {

        statement.setString(1, code);
        statement.setString(2, name);
        statement.setString(3, description);
        statement.setString(4, moduleType);

        // The returned row count, 1 for a new module and 0 when OR IGNORE skipped it, is not used.
        statement.executeUpdate();
    }
}
