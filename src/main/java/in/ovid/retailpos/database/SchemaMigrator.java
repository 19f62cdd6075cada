/*
 * Brings the local SQLite database to the single version-1 baseline inside one transaction, on a
 * connection from RetailDatabase.openConnection. migrate ensures a one-row schema_version marker
 * and builds every table through createBaseSchema only when the marker reads 0. It then checks
 * that the expected tables and columns exist and refuses older layouts. Next it adds a few tables
 * with CREATE TABLE IF NOT EXISTS, lower-cases usernames and runs the seeders in a fixed order,
 * committing at the end or rolling everything back on SQLException.
 */
package in.ovid.retailpos.database;

import in.ovid.retailpos.database.schema.AccessControlSchema;
import in.ovid.retailpos.database.schema.AddressDefaultLocationSchema;
import in.ovid.retailpos.database.schema.BillPrintSettingsSchema;
import in.ovid.retailpos.database.schema.BillingSettingsSchema;
import in.ovid.retailpos.database.schema.BusinessClassificationSchema;
import in.ovid.retailpos.database.schema.BusinessProfileSchema;
import in.ovid.retailpos.database.schema.BusinessTemplateSchema;
import in.ovid.retailpos.database.schema.BusinessTypeSchema;
import in.ovid.retailpos.database.schema.CashDrawerSchema;
import in.ovid.retailpos.database.schema.CatalogInventorySchema;
import in.ovid.retailpos.database.schema.ConsumptionIssueSchema;
import in.ovid.retailpos.database.schema.ConsumptionReversalSchema;
import in.ovid.retailpos.database.schema.CustomerGroupSchema;
import in.ovid.retailpos.database.schema.CustomerSchema;
import in.ovid.retailpos.database.schema.DeliveryMethodSchema;
import in.ovid.retailpos.database.schema.ExpenseSchema;
import in.ovid.retailpos.database.schema.ExpiryStockSchema;
import in.ovid.retailpos.database.schema.FoodPrintSchema;
import in.ovid.retailpos.database.schema.FunctionKeySchema;
import in.ovid.retailpos.database.schema.HeldBillSchema;
import in.ovid.retailpos.database.schema.InventoryBatchSchema;
import in.ovid.retailpos.database.schema.InventoryExceptionSchema;
import in.ovid.retailpos.database.schema.LoyaltyRuleSchema;
import in.ovid.retailpos.database.schema.ModuleSchema;
import in.ovid.retailpos.database.schema.OfferSchema;
import in.ovid.retailpos.database.schema.PaymentSchema;
import in.ovid.retailpos.database.schema.PosSessionSchema;
import in.ovid.retailpos.database.schema.PrintSettingsSchema;
import in.ovid.retailpos.database.schema.ProductSchema;
import in.ovid.retailpos.database.schema.ProductSerialSchema;
import in.ovid.retailpos.database.schema.ProductVariantSchema;
import in.ovid.retailpos.database.schema.PurchaseReturnSchema;
import in.ovid.retailpos.database.schema.PurchaseSchema;
import in.ovid.retailpos.database.schema.QuickBillingSchema;
import in.ovid.retailpos.database.schema.RestaurantOrderSchema;
import in.ovid.retailpos.database.schema.RestaurantSchema;
import in.ovid.retailpos.database.schema.ReturnReasonSchema;
import in.ovid.retailpos.database.schema.SalesChannelSchema;
import in.ovid.retailpos.database.schema.SalesOrderSchema;
import in.ovid.retailpos.database.schema.SalesReturnSchema;
import in.ovid.retailpos.database.schema.SalesSchema;
import in.ovid.retailpos.database.schema.SequenceSchema;
import in.ovid.retailpos.database.schema.ServiceJobSchema;
import in.ovid.retailpos.database.schema.StockCountSchema;
import in.ovid.retailpos.database.schema.StockSchema;
import in.ovid.retailpos.database.schema.SupplierSchema;
import in.ovid.retailpos.database.schema.TaxSchema;
import in.ovid.retailpos.database.schema.UniqueKeyAndStockUnitSchema;
import in.ovid.retailpos.database.schema.VendorCategorySchema;
import in.ovid.retailpos.database.schema.VendorSchema;
import in.ovid.retailpos.database.schema.WarrantySchema;
import in.ovid.retailpos.database.seed.BusinessProfileSeed;
import in.ovid.retailpos.database.seed.BusinessTemplateSeeder;
import in.ovid.retailpos.database.seed.BusinessTypeSeeder;
import in.ovid.retailpos.database.seed.DefaultUserSeed;
import in.ovid.retailpos.database.seed.FunctionKeySeed;
import in.ovid.retailpos.database.seed.LookupDataSeeder;
import in.ovid.retailpos.database.seed.ModuleSeeder;
import in.ovid.retailpos.database.seed.PermissionSeeder;
import in.ovid.retailpos.database.seed.PrintTemplateSeeder;
import in.ovid.retailpos.database.seed.ProductTypeSeeder;
import in.ovid.retailpos.database.seed.RolePermissionSeeder;
import in.ovid.retailpos.database.seed.RoleSeeder;
import in.ovid.retailpos.database.seed.SalesChannelSeed;
import in.ovid.retailpos.database.seed.StarterSeeder;
import in.ovid.retailpos.database.seed.TaxGroupSeed;
import in.ovid.retailpos.database.seed.UnitSeed;
import in.ovid.retailpos.service.BusinessFeatureService;
import in.ovid.retailpos.service.LocalLoginTracker;
import in.ovid.retailpos.sync.OutboundSyncService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class SchemaMigrator {
    private SchemaMigrator() {
    }

    /**
     * Does work on every call: the full schema is built only for a fresh marker, but the baseline
     * checks, extra tables, username update and seeders run each time.
     */
    public static void migrate() throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA foreign_keys = ON");
            }

            // The caller's auto-commit mode is saved so the finally block can restore it. With
            // auto-commit off, the DDL and seed writes below form one transaction that SQLite can
            // roll back as a whole.
            boolean autoCommit = connection.getAutoCommit();
            try {
                connection.setAutoCommit(false);
                createSchemaVersionTable(connection);
                int schemaVersion = readSchemaVersion(connection);
                // Only 0 (just created) and 1 pass; for example a marker of 2 or -1 stops the
                // migration here, and the rollback leaves the file as it was.
                if (schemaVersion < 0 || schemaVersion > 1) {
                    throw new SQLException("This development database uses an older construction schema. Back it up and rebuild it for the single version-1 baseline; automatic upgrades are not supported before release.");
                }

                // Version 0 means the marker was just inserted, so the full baseline is created
                // and the marker moved to 1 in the same transaction. If a later step fails, the
                // rollback returns it to 0.
                if (schemaVersion == 0) {
                    createBaseSchema(connection);
                    setSchemaVersion(connection, 1);
                }
                // Reject databases that lack tables or columns of the current baseline
                try (Statement statement = connection.createStatement();
                     ResultSet set = statement.executeQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN ('product_detail','inventory_exception','sales_channel_charge','food_order_event','consumption_issue','stock_disposal','operation_reason','billing_settings','restaurant_waiter','local_login_tracking','local_login_daily','outbound_sync','local_health_sequence','business_classification','business_subcategory','held_bill_cancellation','held_bill_expiry_settings','held_bill_auto_cancellation')")) {
                    // The IN list names 18 tables, so the count must be exactly 18. A database
                    // missing any one of them, for example held_bill_auto_cancellation, returns 17
                    // and is refused.
                    if (!set.next() || set.getInt(1) != 18) throw new SQLException("This database predates the current development baseline. Back it up and rebuild the local database; schema version is 1.");
                }
                for (String table : new String[]{"sales_item","held_bill_item","restaurant_order_item"}) { try (PreparedStatement statement = connection.prepareStatement("SELECT count(*) FROM pragma_table_info(?) WHERE name='food_options'")) { statement.setString(1, table); try (ResultSet set = statement.executeQuery()) { if (!set.next() || set.getInt(1) != 1) throw new SQLException("This database predates the current development baseline. Back it up and rebuild the local database."); } } }
                // restaurant_order must also have the restaurant_waiter_id column, or the database
                // is refused.
                try (Statement statement = connection.createStatement(); ResultSet set = statement.executeQuery("SELECT count(*) FROM pragma_table_info('restaurant_order') WHERE name='restaurant_waiter_id'")) { if (!set.next() || set.getInt(1) != 1) throw new SQLException("This database predates the current development baseline. Back it up and rebuild the local database."); }
                // Here the count must be 0: business_classification may not keep any of the
                // business_type_id, business_type_code or business_type_name columns, so finding
                // even one refuses the database.
                try (Statement statement = connection.createStatement(); ResultSet set = statement.executeQuery("SELECT count(*) FROM pragma_table_info('business_classification') WHERE name IN ('business_type_id','business_type_code','business_type_name')")) { if (!set.next() || set.getInt(1) != 0) throw new SQLException("This database predates the current development baseline. Back it up and rebuild the local database."); }
                // IF NOT EXISTS adds this table both to version-1 databases built earlier and to
                // fresh ones. Deleting a product removes its menu photo through the cascade.
                try (Statement statement = connection.createStatement()) { statement.execute("CREATE TABLE IF NOT EXISTS product_menu_photo (\n    product_id INTEGER PRIMARY KEY REFERENCES product(product_id) ON DELETE CASCADE,\n    jpeg BLOB NOT NULL\n)\n"); }
                // Like the photo table, this import map is created on every run. It keys each
                // business and central product id to a local product, and UNIQUE allows one
                // mapping per product. Usernames are then lower-cased where a binary comparison
                // shows they differ, e.g. Admin becomes admin. The seeders follow in this order on
                // every call: sequences and reference data come before templates, profiles,
                // starter data, business modules, channels, print defaults and roles.
                try (Statement statement = connection.createStatement()) { statement.execute("CREATE TABLE IF NOT EXISTS central_catalogue_import (\n    business_id INTEGER NOT NULL REFERENCES business(business_id),\n    central_product_id TEXT NOT NULL,\n    product_id INTEGER NOT NULL UNIQUE REFERENCES product(product_id) ON DELETE CASCADE,\n    PRIMARY KEY(business_id, central_product_id)\n)\n"); } try (Statement statement = connection.createStatement()) { statement.executeUpdate("UPDATE app_user SET username = lower(username)\nWHERE username COLLATE BINARY <> lower(username)\n"); } SequenceSchema.seedSequences(connection); BusinessTypeSeeder.seedBusinessTypes(connection); ModuleSeeder.seedModules(connection); ProductTypeSeeder.seedProductTypes(connection); UnitSeed.seedUnits(connection); TaxGroupSeed.seedTaxGroups(connection); LookupDataSeeder.seedAll(connection); FunctionKeySeed.seedFunctionKeyBindings(connection); BusinessTemplateSeeder.seedTemplates(connection); BusinessProfileSeed.seedProfiles(connection); StarterSeeder.seedStarterData(connection); BusinessFeatureService.seedBusinessModules(connection); SalesChannelSeed.seedSalesChannels(connection); SalesChannelSeed.seedSalesChannelTerms(connection); PrintTemplateSeeder.seedPrintDefaults(connection); RoleSeeder.seedRoles(connection);
                // Permissions and their role links are seeded only after RoleSeeder has run.
                PermissionSeeder.seedPermissions(connection); RolePermissionSeeder.seedRolePermissions(connection);
                // Boolean.getBoolean reads a system property, so demo users are seeded only when
                // ovid.demoUsers is set to true, for example with -Dovid.demoUsers=true.
                if (Boolean.getBoolean("ovid.demoUsers")) DefaultUserSeed.seedDefaultUsers(connection);
                // Commits the version marker, new tables, username changes and seeded rows
                // together.
                connection.commit();
            } catch (SQLException exception) {
                // Undoes everything since auto-commit was turned off, including the marker table
                // and its 0 row on a fresh database, then rethrows the original exception.
                connection.rollback();
                throw exception;
            } finally {
                // Restores the caller's mode before try-with-resources closes the connection.
                connection.setAutoCommit(autoCommit);
            }
        }
    }

    /**
     * Creates the marker table if absent and inserts a single 0 row only when the table is empty.
     * A table that already has rows is left untouched, so duplicate rows are caught later by
     * readSchemaVersion.
     */
    private static void createSchemaVersionTable(Connection connection)
            throws SQLException {
        String sql = """
                CREATE TABLE IF NOT EXISTS schema_version (
                    version INTEGER NOT NULL
                )
                """;
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM schema_version")) {
            if (resultSet.next() && resultSet.getInt(1) == 0) {
                statement.executeUpdate("INSERT INTO schema_version(version) VALUES (0)");
            }
        }
    }

    /**
     * COUNT and MIN come from one aggregate query. Anything other than one marker row throws; for
     * example, two rows give row_count 2. With exactly one row, MIN is that row's version.
     */
    private static int readSchemaVersion(Connection connection)
            throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(
                     "SELECT COUNT(*) AS row_count, MIN(version) AS version FROM schema_version")) {
            if (resultSet.next()) {
                if (resultSet.getInt("row_count") != 1) {
                    throw new SQLException("Invalid schema version marker; expected exactly one row.");
                }
                return resultSet.getInt("version");
            }
            return 0;
        }
    }

    /**
     * Updates every marker row, with no WHERE clause, which relies on the one-row rule that
     * readSchemaVersion enforces.
     */
    private static void setSchemaVersion(Connection connection, int version)
            throws SQLException {
        try (PreparedStatement statement =
                     connection.prepareStatement("UPDATE schema_version SET version = ?")) {
            statement.setInt(1, version);
            statement.executeUpdate();
        }
    }

    /**
     * Runs only for a version-0 marker, inside migrate's transaction. Each schema class adds its
     * own tables, and the three held-bill tables below are among the 18 that migrate later counts.
     */
    private static void createBaseSchema(Connection connection)
            throws SQLException {
        BusinessTypeSchema.createTables(connection);
        BillingSettingsSchema.createTables(connection);
        ModuleSchema.createModuleTables(connection);
        BusinessTemplateSchema.createTables(connection);
        TaxSchema.createTaxSchema(connection);
        ProductSchema.createProductTables(connection);
        StockSchema.createStockTables(connection);
        CustomerSchema.createCustomerTables(connection);
        CustomerGroupSchema.createCustomerGroupTable(connection);
        SupplierSchema.createSupplierSchema(connection);
        VendorSchema.createTables(connection);
        VendorCategorySchema.createTables(connection);
        SalesChannelSchema.createSalesChannelTable(connection);
        DeliveryMethodSchema.createDeliveryMethodTable(connection);
        AccessControlSchema.createTables(connection);
        PosSessionSchema.createPosSessionSchema(connection);
        StockCountSchema.createStockCountSchema(connection);
        PurchaseSchema.createPurchaseTables(connection);
        PurchaseReturnSchema.createPurchaseReturnTables(connection);
        SalesSchema.createSalesTables(connection);
        SalesReturnSchema.createSalesReturnTables(connection);
        ReturnReasonSchema.createReturnReasonTable(connection);
        PaymentSchema.createPaymentSchema(connection);
        ExpenseSchema.createExpenseTables(connection);
        LoyaltyRuleSchema.createLoyaltyTables(connection);
        OfferSchema.createOfferTables(connection);
        ProductVariantSchema.createTables(connection);
        InventoryBatchSchema.createTables(connection);
        ProductSerialSchema.createProductSerialTables(connection);
        ServiceJobSchema.createServiceJobTables(connection);
        WarrantySchema.createTables(connection);
        RestaurantSchema.createRestaurantTables(connection);
        SalesOrderSchema.createSalesOrderTables(connection);
        HeldBillSchema.createHeldBillTables(connection);
        CatalogInventorySchema.createCatalogInventoryTables(connection);
        InventoryExceptionSchema.createInventoryExceptionSchema(connection);
        RestaurantOrderSchema.createRestaurantOrderTables(connection);
        SalesChannelSchema.createSalesChannelTables(connection);
        QuickBillingSchema.createQuickBillingTables(connection);
        FoodPrintSchema.createFoodPrintTables(connection);
        PrintSettingsSchema.createPrintSettingsTables(connection);
        FunctionKeySchema.createFunctionKeyTables(connection);
        ConsumptionIssueSchema.createConsumptionIssueTables(connection);
        UniqueKeyAndStockUnitSchema.createUniqueKeyAndStockUnitGuard(connection);
        ExpiryStockSchema.createExpiryStockTables(connection);
        StarterSeeder.createStarterTables(connection);
        try (Statement statement = connection.createStatement()) {
            // Holds at most one cancellation per held bill, keyed by held_bill_id, with the
            // cancelling user, the time and a required reason.
            statement.execute("CREATE TABLE IF NOT EXISTS held_bill_cancellation (held_bill_id INTEGER PRIMARY KEY REFERENCES held_bill(held_bill_id), cancelled_by INTEGER NOT NULL REFERENCES app_user(user_id), cancelled_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, reason TEXT NOT NULL)");
        }
        try (Statement statement = connection.createStatement()) {
            // CHECK(id=1) allows a single settings row, and days is limited to 0 through 3650.
            // INSERT OR IGNORE adds the default of 3 days only when row 1 does not yet exist.
            statement.execute("CREATE TABLE IF NOT EXISTS held_bill_expiry_settings (id INTEGER PRIMARY KEY CHECK(id=1), days INTEGER NOT NULL CHECK(days BETWEEN 0 AND 3650))");
            statement.execute("INSERT OR IGNORE INTO held_bill_expiry_settings(id,days) VALUES(1,3)");
            // Each entry references an existing held_bill_cancellation row, so while foreign keys
            // are on, the cancellation must be written before it is listed here.
            statement.execute("CREATE TABLE IF NOT EXISTS held_bill_auto_cancellation (held_bill_id INTEGER PRIMARY KEY REFERENCES held_bill_cancellation(held_bill_id))");
        }
        CashDrawerSchema.createTables(connection);
        BillPrintSettingsSchema.createTables(connection);
        ConsumptionReversalSchema.createConsumptionReversalTables(connection);
        AddressDefaultLocationSchema.createAddressDefaultTriggers(connection);
        BusinessClassificationSchema.createTables(connection);
        OutboundSyncService.createTables(connection);
        LocalLoginTracker.createTables(connection);
        BusinessProfileSchema.createTables(connection);
        SequenceSchema.createSequenceTables(connection);
    }
}
