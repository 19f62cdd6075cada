/*
 * Seeds reference data that ties each business template to a business type, a set of enabled
 * modules and a few top-level starter categories. seedTemplates runs three stages in a fixed
 * order, because the module and category inserts find their template by code and insert nothing
 * when it is missing. Rows are resolved by code through INSERT ... SELECT, so an unknown business
 * type, template or module code produces no row and no error. On re-runs, the first two stages
 * rely on INSERT OR IGNORE, while the category stage checks for an existing row before inserting.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Seeds supported business templates, their enabled
 * modules, and starter categories.
 */
public final class BusinessTemplateSeeder {

    private BusinessTemplateSeeder() {
    }

    /**
     * Expects business_type and module rows with the referenced codes to exist already; otherwise
     * the affected templates or links are simply not created.
     */
    public static void seedTemplates(
            Connection connection
    ) throws SQLException {

        // Must run first because the two later stages resolve templates by code.
        insertTemplates(connection);

        seedTemplateModules(connection);

        seedTemplateCategories(connection);
    }

    // ------------------------------------------------
    // Templates
    // ------------------------------------------------

    private static void insertTemplates(
            Connection connection
    ) throws SQLException {

        // The SELECT supplies the business_type_id for the given type code; if no business_type
        // row has that code, the SELECT is empty and nothing is inserted. A row that violates a
        // table constraint is skipped by OR IGNORE instead of raising an error.
        String sql = """
            INSERT OR IGNORE INTO business_template
                (
                    code,
                    name,
                    business_type_id,
                    description
                )
            SELECT
                ?,
                ?,
                business_type_id,
                ?
            FROM business_type
            WHERE code = ?
            """;

        // One prepared statement serves all seven templates, with every parameter rebound on each
        // call.
        try (PreparedStatement ps =
                     connection.prepareStatement(sql)) {

            // Template codes and business type codes differ, for example GENERAL_RETAIL maps to
            // GENERAL and GARMENT_STORE to GARMENTS.
            insertTemplate(
                    ps,
                    "GENERAL_RETAIL",
                    "General Retail",
                    "General-purpose retail business",
                    "GENERAL"
            );

            insertTemplate(
                    ps,
                    "GROCERY_STORE",
                    "Grocery Store",
                    "Grocery and supermarket business",
                    "GROCERY"
            );

            insertTemplate(
                    ps,
                    "RESTAURANT",
                    "Restaurant",
                    "Restaurant or cafe",
                    "RESTAURANT"
            );

            insertTemplate(
                    ps,
                    "BAKERY",
                    "Bakery",
                    "Bakery and confectionery business",
                    "BAKERY"
            );

            insertTemplate(
                    ps,
                    "GARMENT_STORE",
                    "Garment Store",
                    "Clothing and apparel business",
                    "GARMENTS"
            );

            insertTemplate(
                    ps,
                    "HARDWARE_STORE",
                    "Hardware Store",
                    "Hardware and tools business",
                    "HARDWARE"
            );

            insertTemplate(
                    ps,
                    "SERVICE_BUSINESS",
                    "Service Business",
                    "General service-oriented business",
                    "SERVICE"
            );
        }
    }

    /**
     * Parameter order follows the placeholders: template code, name and description feed the
     * selected columns, and the business type code feeds the WHERE clause.
     */
    private static void insertTemplate(
            PreparedStatement ps,
            String templateCode,
            String templateName,
            String description,
            String businessTypeCode
    ) throws SQLException {

        ps.setString(1, templateCode);
        ps.setString(2, templateName);
        ps.setString(3, description);
        ps.setString(4, businessTypeCode);

        // Executes immediately rather than batching; the update count is discarded.
        ps.executeUpdate();
    }

    // ------------------------------------------------
    // Template Modules
    // ------------------------------------------------

    private static void seedTemplateModules(
            Connection connection
    ) throws SQLException {

        // Module lists are fixed per template; for example GENERAL_RETAIL and HARDWARE_STORE share
        // the same eight modules, while GROCERY_STORE adds EXPIRY to them.
        insertTemplateModules(
                connection,
                "GENERAL_RETAIL",
                "PRODUCT",
                "SALES",
                "PAYMENT",
                "INVENTORY",
                "PURCHASE",
                "CUSTOMER",
                "SUPPLIER",
                "EXPENSE"
        );

        insertTemplateModules(
                connection,
                "GROCERY_STORE",
                "EXPIRY",
                "PRODUCT",
                "SALES",
                "PAYMENT",
                "INVENTORY",
                "PURCHASE",
                "CUSTOMER",
                "SUPPLIER",
                "EXPENSE"
        );

        // RESTAURANT is the one list without CUSTOMER, and it adds CONSUMPTION and a RESTAURANT
        // module.
        insertTemplateModules(
                connection,
                "RESTAURANT",
                "EXPIRY",
                "PRODUCT",
                "SALES",
                "PAYMENT",
                "INVENTORY",
                "PURCHASE",
                "SUPPLIER",
                "EXPENSE",
                "CONSUMPTION",
                "RESTAURANT"
        );

        insertTemplateModules(
                connection,
                "BAKERY",
                "EXPIRY",
                "PRODUCT",
                "SALES",
                "PAYMENT",
                "INVENTORY",
                "PURCHASE",
                "CUSTOMER",
                "SUPPLIER",
                "EXPENSE",
                "CONSUMPTION"
        );

        // GARMENT_STORE is the only template given VARIANTS.
        insertTemplateModules(
                connection,
                "GARMENT_STORE",
                "PRODUCT",
                "SALES",
                "PAYMENT",
                "INVENTORY",
                "PURCHASE",
                "CUSTOMER",
                "SUPPLIER",
                "EXPENSE",
                "VARIANTS"
        );

        insertTemplateModules(
                connection,
                "HARDWARE_STORE",
                "PRODUCT",
                "SALES",
                "PAYMENT",
                "INVENTORY",
                "PURCHASE",
                "CUSTOMER",
                "SUPPLIER",
                "EXPENSE"
        );

        // SERVICE_BUSINESS drops INVENTORY, PURCHASE and SUPPLIER and adds SERVICE.
        insertTemplateModules(
                connection,
                "SERVICE_BUSINESS",
                "PRODUCT",
                "SALES",
                "PAYMENT",
                "CUSTOMER",
                "EXPENSE",
                "CONSUMPTION",
                "SERVICE"
        );
    }

    private static void insertTemplateModules(
            Connection connection,
            String templateCode,
            String... moduleCodes
    ) throws SQLException {

        // The CROSS JOIN filtered on both codes pairs the named template with the named module;
        // when either code has no row, the product is empty and the module is silently not linked.
        // enabled is always written as 1.
        String sql = """
            INSERT OR IGNORE INTO business_template_module
                (
                    business_template_id,
                    module_id,
                    enabled
                )
            SELECT
                t.business_template_id,
                m.module_id,
                1
            FROM business_template t
            CROSS JOIN module m
            WHERE t.code = ?
              AND m.code = ?
            """;

        // Prepared once per template and executed once per module code; with no module codes the
        // statement is prepared but never executed.
        try (PreparedStatement ps =
                     connection.prepareStatement(sql)) {

            for (String moduleCode : moduleCodes) {

                ps.setString(1, templateCode);
                ps.setString(2, moduleCode);

                // Each link is a separate execution; one that would violate a constraint, such as
                // a duplicate under a unique key, is dropped by OR IGNORE.
                ps.executeUpdate();
            }
        }
    }

    // ------------------------------------------------
    // Template Categories
    // ------------------------------------------------

    private static void seedTemplateCategories(
            Connection connection
    ) throws SQLException {

        // Grocery

        insertTemplateCategory(
                connection,
                "GROCERY_STORE",
                null,
                "Grocery",
                1
        );

        // Every starter category is top level, passing null as the parent, and display order
        // counts from 1 again within each template.
        insertTemplateCategory(
                connection,
                "GROCERY_STORE",
                null,
                "Beverages",
                2
        );

        insertTemplateCategory(
                connection,
                "GROCERY_STORE",
                null,
                "Snacks",
                3
        );

        insertTemplateCategory(
                connection,
                "GROCERY_STORE",
                null,
                "Personal Care",
                4
        );

        insertTemplateCategory(
                connection,
                "GROCERY_STORE",
                null,
                "Household",
                5
        );

        // Bakery

        insertTemplateCategory(
                connection,
                "BAKERY",
                null,
                "Bread",
                1
        );

        insertTemplateCategory(
                connection,
                "BAKERY",
                null,
                "Cakes",
                2
        );

        insertTemplateCategory(
                connection,
                "BAKERY",
                null,
                "Biscuits",
                3
        );

        // "Snacks" also exists under GROCERY_STORE; the existence check is scoped by template
        // code, so both rows are created.
        insertTemplateCategory(
                connection,
                "BAKERY",
                null,
                "Snacks",
                4
        );

        // Garments

        insertTemplateCategory(
                connection,
                "GARMENT_STORE",
                null,
                "Men",
                1
        );

        insertTemplateCategory(
                connection,
                "GARMENT_STORE",
                null,
                "Women",
                2
        );

        insertTemplateCategory(
                connection,
                "GARMENT_STORE",
                null,
                "Kids",
                3
        );

        insertTemplateCategory(
                connection,
                "GARMENT_STORE",
                null,
                "Accessories",
                4
        );

        // Hardware

        insertTemplateCategory(
                connection,
                "HARDWARE_STORE",
                null,
                "Tools",
                1
        );

        insertTemplateCategory(
                connection,
                "HARDWARE_STORE",
                null,
                "Fasteners",
                2
        );

        insertTemplateCategory(
                connection,
                "HARDWARE_STORE",
                null,
                "Plumbing",
                3
        );

        // GENERAL_RETAIL and RESTAURANT receive no starter categories here.
        insertTemplateCategory(
                connection,
                "HARDWARE_STORE",
                null,
                "Electrical",
                4
        );

        // Service

        insertTemplateCategory(
                connection,
                "SERVICE_BUSINESS",
                null,
                "Services",
                1
        );
    }

    /**
     * Inserts one category unless a row with the same template, name and parent already exists, so
     * repeat runs add no copies even though the INSERT below has no OR IGNORE.
     */
    private static void insertTemplateCategory(
            Connection connection,
            String templateCode,
            Integer parentCategoryId,
            String categoryName,
            int displayOrder
    ) throws SQLException {

        // A plain equality never matches a null parent because NULL = NULL is not true in SQL, so
        // the IS NULL branch handles top-level categories; placeholders 3 and 4 both carry the
        // parent id, one for each branch.
        String exists = """
            SELECT business_template_category_id
            FROM business_template_category btc
            JOIN business_template bt
                ON bt.business_template_id =
                   btc.business_template_id
            WHERE bt.code = ?
              AND btc.name = ?
              AND (
                    (? IS NULL AND btc.parent_template_category_id IS NULL)
                    OR
                    btc.parent_template_category_id = ?
              )
            LIMIT 1
            """;

        try (PreparedStatement ps =
                     connection.prepareStatement(exists)) {

            ps.setString(1, templateCode);
            ps.setString(2, categoryName);

            // Example: for "Bread" under BAKERY with a null parent, both placeholders are null,
            // the first branch matches an existing top-level Bread row and the method returns
            // without inserting.
            if (parentCategoryId == null) {

                ps.setNull(
                        3,
                        java.sql.Types.INTEGER
                );

                ps.setNull(
                        4,
                        java.sql.Types.INTEGER
                );

            } else {

                // setInt unboxes the Integer; this branch is reached only with a non-null value.
                ps.setInt(
                        3,
                        parentCategoryId
                );

                ps.setInt(
                        4,
                        parentCategoryId
                );
            }

            // Any returned row means the category is already present, so the method returns early;
            // try-with-resources still closes the result set and statement.
            try (ResultSet rs =
                         ps.executeQuery()) {

                if (rs.next()) {
                    return;
                }
            }
        }

        // The template id comes from the SELECT; if no template has this code, nothing is inserted
        // and no error is raised, which is why templates are seeded first.
        String sql = """
            INSERT INTO business_template_category
                (
                    business_template_id,
                    parent_template_category_id,
                    name,
                    display_order
                )
            SELECT
                business_template_id,
                ?,
                ?,
                ?
            FROM business_template
            WHERE code = ?
            """;

        try (PreparedStatement ps =
                     connection.prepareStatement(sql)) {

            if (parentCategoryId == null) {

                ps.setNull(
                        1,
                        java.sql.Types.INTEGER
                );

            } else {

                ps.setInt(
                        1,
                        parentCategoryId
                );
            }

            // Placeholders 2 and 3 fill name and display order, and 4 is the template code used in
            // the WHERE clause.
            ps.setString(2, categoryName);
            ps.setInt(3, displayOrder);
            ps.setString(4, templateCode);

            ps.executeUpdate();
        }
    }
}
