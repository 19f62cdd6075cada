/*
 * Catalog of the master-data screens. Each constant binds a URL slug, a display label, a database
 * table name, its id column and an ordered list of MasterField definitions. Screens with only
 * code, name, description and display order share defaultFields, and the others list their own
 * fields. findBySlug maps a slug back to its constant, and isPartyMaster marks the three party
 * screens.
 */
package in.ovid.retailpos.master;

import java.util.List;

public enum MasterScreen {
    PAYMENT_METHOD("payment-methods", "Payment Methods", "payment_method", "payment_method_id", defaultFields()),
    SALES_CHANNEL("sales-channels", "Sales Channels", "sales_channel", "sales_channel_id", defaultFields()),
    /**
     * Scope is a choice restricted to the four listed values, so one reason table can serve order
     * edits, cancels, transfers and settlements.
     */
    OPERATION_REASON("operation-reasons", "Order & Settlement Reasons", "operation_reason", "operation_reason_id",
            listOf(MasterField.text("code", "Code", true, 150),
                    MasterField.text("name", "Reason", true, 260),
                    MasterField.choice("scope", "Used For", List.of(
                            "ORDER_EDIT", "ORDER_CANCEL", "ORDER_TRANSFER", "SETTLEMENT"), 180),
                    MasterField.text("description", "Description", false, 300),
                    MasterField.integer("display_order", "Display Order", false, 120))),
    RETURN_REASON("return-reasons", "Return Reasons", "return_reason", "return_reason_id",
            listOf(MasterField.text("code", "Code", true, 150),
                    MasterField.text("name", "Reason", true, 240),
                    MasterField.choice("return_type", "Return Type", List.of(
                            "SALES", "PURCHASE", "BOTH"), 170),
                    MasterField.text("description", "Description", false, 300),
                    MasterField.integer("display_order", "Display Order", false, 120))),
    DELIVERY_METHOD("delivery-methods", "Delivery Methods", "delivery_method", "delivery_method_id", defaultFields()),
    EXPENSE_CATEGORY("expense-categories", "Expense Categories", "expense_category", "expense_category_id", defaultFields()),
    CUSTOMER_GROUP("customer-groups", "Customer Groups", "customer_group", "customer_group_id", defaultFields()),
    /**
     * The shared key code is paired with customer_code and made read-only here, unlike the
     * editable code on the plain screens; the supplier and vendor screens follow the same pattern
     * with their own names.
     */
    CUSTOMER("customers", "Customers", "customer", "customer_id", listOf(
            MasterField.readOnlyMappedText("code", "Customer Code", "customer_code", 145),
            MasterField.text("name", "Customer Name", true, 210),
            MasterField.text("phone", "Phone", false, 140),
            MasterField.text("alternate_phone", "Alternate Phone", false, 145),
            MasterField.text("email", "Email", false, 210),
            MasterField.text("tax_number", "Tax Number", false, 155),
            MasterField.text("notes", "Notes", false, 220))),
    SUPPLIER("suppliers", "Suppliers", "supplier", "supplier_id", listOf(
            MasterField.readOnlyMappedText("code", "Supplier Code", "supplier_code", 145),
            MasterField.text("name", "Supplier Name", true, 210),
            MasterField.text("contact_person", "Contact Person", false, 180),
            MasterField.text("phone", "Phone", false, 140),
            MasterField.text("alternate_phone", "Alternate Phone", false, 145),
            MasterField.text("email", "Email", false, 210),
            MasterField.text("tax_number", "Tax Number", false, 155),
            MasterField.integer("payment_terms_days", "Payment Terms (Days)", false, 180),
            MasterField.text("notes", "Notes", false, 220))),
    VENDOR("vendors", "Vendors", "vendor", "vendor_id", listOf(
            MasterField.readOnlyMappedText("code", "Vendor Code", "vendor_code", 145),
            MasterField.text("name", "Vendor Name", true, 210),
            MasterField.text("vendor_type", "Vendor Type", false, 150),
            MasterField.text("contact_person", "Contact Person", false, 180),
            MasterField.text("phone", "Phone", false, 140),
            MasterField.text("alternate_phone", "Alternate Phone", false, 145),
            MasterField.text("email", "Email", false, 210),
            MasterField.text("tax_number", "Tax Number", false, 155),
            MasterField.integer("payment_terms_days", "Payment Terms (Days)", false, 180),
            MasterField.text("notes", "Notes", false, 220))),
    VENDOR_CATEGORY("vendor-categories", "Vendor Categories", "vendor_category", "vendor_category_id", defaultFields()),
    OFFER_TYPE("offer-types", "Offer Types", "offer_type", "offer_type_id", defaultFields()),
    /**
     * Replaces display_order with a boolean field, so product types carry no display order.
     */
    PRODUCT_TYPE("product-types", "Product Types", "product_type", "product_type_id",
            listOf(MasterField.text("code", "Code", true, 150),
                    MasterField.text("name", "Name", true, 240),
                    MasterField.text("description", "Description", false, 300),
                    MasterField.bool("track_inventory_default", "Track Inventory by Default", 190))),
    /**
     * The parent location is held as a plain integer field, so it is not limited to existing rows
     * by anything shown here.
     */
    STOCK_LOCATION("stock-locations", "Stock Locations", "stock_location", "stock_location_id",
            listOf(MasterField.text("code", "Code", true, 140),
                    MasterField.text("name", "Name", true, 200),
                    MasterField.choice("location_type", "Location Type", List.of(
                            "STORE", "WAREHOUSE", "GODOWN", "COUNTER", "OTHER"), 180),
                    MasterField.integer("parent_stock_location_id", "Parent Location", false, 250),
                    MasterField.text("description", "Description", false, 270),
                    MasterField.bool("is_default", "Default", 100))),
    /**
     * Five decimal fields, two of them required, hold the earn and redeem rates and limits, while
     * expiry and ordering are integers.
     */
    LOYALTY_RULE("loyalty-rules", "Loyalty Rules", "loyalty_rule", "loyalty_rule_id",
            listOf(MasterField.text("code", "Code", true, 130),
                    MasterField.text("name", "Rule Name", true, 200),
                    MasterField.text("description", "Description", false, 250),
                    MasterField.decimal("points_per_amount", "Points per Amount", true, 150),
                    MasterField.decimal("amount_per_point", "Amount per Point", true, 150),
                    MasterField.decimal("minimum_sale_amount", "Minimum Sale", false, 140),
                    MasterField.decimal("minimum_redeem_points", "Minimum Redeem Points", false, 175),
                    MasterField.decimal("maximum_redeem_points", "Maximum Redeem Points", false, 175),
                    MasterField.integer("points_expiry_days", "Points Expiry (Days)", false, 170),
                    MasterField.integer("display_order", "Display Order", false, 120))),
    /**
     * Code and name keep the shared keys but map to table_code and table_name. Status is a
     * read-only choice, so this screen can display it but not change it.
     */
    RESTAURANT_TABLE("restaurant-tables", "Restaurant Tables", "restaurant_table",
            "restaurant_table_id", listOf(
            MasterField.mappedText("code", "Table Code", "table_code", true, 130),
            MasterField.mappedText("name", "Table Name", "table_name", true, 180),
            MasterField.integer("capacity", "Capacity", true, 110),
            MasterField.readOnlyChoice("status", "Current Status", List.of(
                    "AVAILABLE", "OCCUPIED", "RESERVED", "OUT_OF_SERVICE"), 190),
            MasterField.integer("display_order", "Display Order", false, 120),
            MasterField.text("notes", "Notes", false, 250))),
    RESTAURANT_WAITER("restaurant-waiters", "Restaurant Waiters", "restaurant_waiter",
            "restaurant_waiter_id", listOf(
            MasterField.text("code", "Waiter Code", true, 130),
            MasterField.text("name", "Waiter Name", true, 200),
            MasterField.integer("display_order", "Display Order", false, 120)));

    private final String slug;
    private final String label;
    private final String tableName;
    private final String idColumn;
    /**
     * Fixed at construction and immutable, in the same order the screen lists them.
     */
    private final List<MasterField> fields;

    MasterScreen(String slug, String label, String tableName, String idColumn, List<MasterField> fields) {
        this.slug = slug;
        this.label = label;
        this.tableName = tableName;
        this.idColumn = idColumn;
        // List.copyOf rejects null elements and stops later changes to the passed list from
        // reaching the enum.
        this.fields = List.copyOf(fields);
    }

    public String getSlug() { return slug; }
    public String getLabel() { return label; }
    public String getTableName() { return tableName; }
    public String getIdColumn() { return idColumn; }
    public List<MasterField> getFields() { return fields; }
    /**
     * Only customers, suppliers and vendors count as parties; they are also the only screens using
     * readOnlyMappedText.
     */
    public boolean isPartyMaster() {
        return this == CUSTOMER || this == SUPPLIER || this == VENDOR;
    }

    /**
     * A linear, case-sensitive match against every constant. An unknown or null slug finds nothing
     * and throws IllegalArgumentException, since equals(null) is false.
     */
    public static MasterScreen findBySlug(String slug) {
        for (MasterScreen value : values()) if (value.slug.equals(slug)) return value;
        throw new IllegalArgumentException("No master is configured for screen: " + slug);
    }

    /**
     * Called once per constant that uses it, so each of those screens gets its own list holding
     * the same four definitions.
     */
    private static List<MasterField> defaultFields() {
        return listOf(MasterField.text("code", "Code", true, 150),
                MasterField.text("name", "Name", true, 240),
                MasterField.text("description", "Description", false, 320),
                MasterField.integer("display_order", "Display Order", false, 120));
    }

    /**
     * Thin wrapper over List.of, which rejects null entries and returns an unmodifiable list.
     */
    private static List<MasterField> listOf(MasterField... fields) { return List.of(fields); }
}
