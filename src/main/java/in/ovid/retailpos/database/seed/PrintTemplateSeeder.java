/*
 * Builds the default printing setup. It first writes the print document types, then two layout
 * templates, an 80 mm sales receipt and an A4 sales invoice, each with positioned layout elements
 * and item-table columns. Last it adds a default print profile that points each of those two
 * document types at its template. seedPrintDefaults runs the document types and then
 * seedDefaultTemplates, which chains the steps for each template. insertTemplate returns the
 * template's id, and every element, column and profile row for that template is written with it.
 * Multi-row inserts are sent as JDBC batches, while single rows are executed directly.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Seeds default print document types, layout templates and document profiles.
 *
 * <p>All statements use INSERT OR IGNORE, so existing records are left
 * unchanged.</p>
 */
public final class PrintTemplateSeeder {

    private PrintTemplateSeeder() {
    }

    /**
     * Seeds both parts in order. The document type codes used by the templates and profiles,
     * SALES_RECEIPT and SALES_INVOICE, are among those seeded by the first call.
     */
    public static void seedPrintDefaults(
            Connection connection
    ) throws SQLException {

        seedDocumentTypes(connection);
        seedDefaultTemplates(connection);
    }

    private static void seedDocumentTypes(
            Connection connection
    ) throws SQLException {

        // Each pair is a document type code and a display name. All twelve rows share one fixed
        // description, bound in the loop below.
        String[][] documents = {
                {"SALES_RECEIPT", "Sales Receipt"},
                {"SALES_INVOICE", "Sales Invoice"},
                {"PURCHASE_INVOICE", "Purchase Invoice"},
                {"PAYMENT_RECEIPT", "Payment Receipt"},
                {"CREDIT_NOTE", "Credit Note"},
                {"PRODUCT_LABEL", "Product Label"},
                {"BARCODE_LABEL", "Barcode Label"},
                {"DAY_CLOSING", "Day Closing Report"},
                {"CUSTOMER_STATEMENT", "Customer Statement"},
                {"DEBIT_NOTE", "Debit Note"},
                {"SUPPLIER_STATEMENT", "Supplier Statement"},
                {"STOCK_REPORT", "Stock Report"}
        };

        String sql = """
                INSERT OR IGNORE INTO print_document_type(document_type, display_name, description)
                VALUES (?, ?, ?)
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Parameters are rebound for every row and queued with addBatch, so the twelve inserts
            // reach the database in a single executeBatch call.
            for (String[] document : documents) {
                statement.setString(1, document[0]);
                statement.setString(2, document[1]);
                statement.setString(3, "Configurable print document purpose");
                statement.addBatch();
            }

            statement.executeBatch();
        }
    }

    /**
     * Public, so the templates can be seeded without the document types. Within each template the
     * order is fixed: the template row must exist before its id is known, and the elements,
     * columns and profile all need that id.
     */
    public static void seedDefaultTemplates(
            Connection connection
    ) throws SQLException {

        // For these paper sizes the width and height are millimetres: 80 wide by 200 tall for the
        // thermal receipt, and 210 by 297 for A4.
        long receiptTemplateId = insertTemplate(
                connection,
                "DEFAULT_RECEIPT_80",
                "Default 80mm Sales Receipt",
                "SALES_RECEIPT",
                "THERMAL_80",
                80,
                200,
                "Simple receipt with business header, item table, totals, and thank-you footer."
        );

        seedReceiptElements(
                connection,
                receiptTemplateId
        );

        // Each column row is field code, label, display order, width and alignment. The receipt
        // widths add up to 32 + 12 + 16 + 20 = 80, the width of the item table element.
        insertItemColumns(
                connection,
                receiptTemplateId,
                new String[][] {
                        {"ITEM_NAME", "Item", "0", "32", "LEFT"},
                        {"QUANTITY", "Qty", "1", "12", "RIGHT"},
                        {"RATE", "Rate", "2", "16", "RIGHT"},
                        {"AMOUNT", "Amount", "3", "20", "RIGHT"}
                }
        );

        // The invoice column widths add up to 58 + 20 + 15 + 22 + 20 + 22 + 28 = 185, which fits
        // within the 186-wide item table element placed at x 12.
        long invoiceTemplateId = insertTemplate(
                connection,
                "DEFAULT_INVOICE_A4",
                "Default A4 Invoice",
                "SALES_INVOICE",
                "A4",
                210,
                297,
                "A4 invoice with business header, tax columns, totals, and footer."
        );

        seedInvoiceElements(
                connection,
                invoiceTemplateId
        );

        insertItemColumns(
                connection,
                invoiceTemplateId,
                new String[][] {
                        {"ITEM_NAME", "Item", "0", "58", "LEFT"},
                        {"HSN", "HSN", "1", "20", "LEFT"},
                        {"QUANTITY", "Qty", "2", "15", "RIGHT"},
                        {"RATE", "Rate", "3", "22", "RIGHT"},
                        {"DISCOUNT", "Discount", "4", "20", "RIGHT"},
                        {"TAX", "Tax", "5", "22", "RIGHT"},
                        {"AMOUNT", "Amount", "6", "28", "RIGHT"}
                }
        );

        // Profiles are written last because each one copies its paper size from the template row
        // it references.
        insertProfile(connection, "DEFAULT_SALES_RECEIPT", "Default Sales Receipt", "SALES_RECEIPT", receiptTemplateId);
        insertProfile(connection, "DEFAULT_SALES_INVOICE", "Default Sales Invoice", "SALES_INVOICE", invoiceTemplateId);
    }

    /**
     * Inserts the template with a fixed PORTRAIT orientation and is_default set to 1, then reads
     * its id back by template code. It does not use generated keys, because when OR IGNORE skips
     * an existing template no key is generated, yet the existing row's id is still needed. Throws
     * SQLException if no row with that code exists after the insert.
     */
    private static long insertTemplate(
            Connection connection,
            String code,
            String name,
            String documentType,
            String paperSize,
            double width,
            double height,
            String description
    ) throws SQLException {

        String sql = """
                INSERT OR IGNORE INTO print_template
                    (template_code, template_name, document_type, paper_size,
                     orientation, template_width, template_height, is_default, description)
                VALUES (?, ?, ?, ?, 'PORTRAIT', ?, ?, 1, ?)
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, code);
            statement.setString(2, name);
            statement.setString(3, documentType);
            statement.setString(4, paperSize);
            statement.setDouble(5, width);
            statement.setDouble(6, height);
            statement.setString(7, description);
            statement.executeUpdate();
        }

        // Example: on a second run DEFAULT_RECEIPT_80 is ignored, and the SELECT returns the id
        // stored by the first run, so the later element, column and profile rows attach to that
        // same template.
        long templateId;
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT template_id FROM print_template WHERE template_code = ?"
        )) {
            statement.setString(1, code);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new SQLException(
                            "Unable to create default print template " + code
                    );
                }
                templateId = result.getLong(1);
            }
        }

        return templateId;
    }

    /**
     * Receipt element rows are section, element code, element type, x, y, width, height, data
     * field and text, with an empty string meaning no value. The elements stack down the 80 mm
     * page: the logo ends at y 20, and the item table runs from 55 to 135. The totals sit at x 25
     * with width 55, so their right edge is 80, the page width. GRAND_TOTAL ends at 164 + 10 =
     * 174, before the footer at 180.
     */
    private static void seedReceiptElements(
            Connection connection,
            long templateId
    ) throws SQLException {

        insertTemplateElements(
                connection,
                templateId,
                new String[][] {
                        {"HEADER", "LOGO", "LOGO", "0", "0", "20", "20", "BUSINESS_LOGO", ""},
                        {"HEADER", "SHOP_NAME", "DATA_FIELD", "0", "22", "80", "8", "BUSINESS_NAME", ""},
                        {"HEADER", "ADDRESS", "DATA_FIELD", "0", "31", "80", "12", "BUSINESS_ADDRESS", ""},
                        {"HEADER", "PHONE", "DATA_FIELD", "0", "44", "80", "6", "BUSINESS_PHONE", ""},
                        {"BODY", "ITEM_TABLE", "TABLE", "0", "55", "80", "80", "", ""},
                        {"TOTALS", "SUBTOTAL", "DATA_FIELD", "25", "140", "55", "7", "SUBTOTAL", "Subtotal"},
                        {"TOTALS", "DISCOUNT", "DATA_FIELD", "25", "148", "55", "7", "DISCOUNT", "Discount"},
                        {"TOTALS", "TAX", "DATA_FIELD", "25", "156", "55", "7", "TAX_TOTAL", "Tax"},
                        {"TOTALS", "GRAND_TOTAL", "DATA_FIELD", "25", "164", "55", "10", "GRAND_TOTAL", "Grand Total"},
                        {"FOOTER", "THANK_YOU", "TEXT", "0", "180", "80", "8", "", "Thank you for shopping with us"}
                }
        );
    }

    /**
     * Uses the same row format as the receipt, laid out on the A4 page. The table and footer start
     * at x 12 with width 186 and end at 198. The totals start at x 130 with width 68, so they also
     * end at 198 and line up with the table's right edge.
     */
    private static void seedInvoiceElements(
            Connection connection,
            long templateId
    ) throws SQLException {

        insertTemplateElements(
                connection,
                templateId,
                new String[][] {
                        {"HEADER", "LOGO", "LOGO", "12", "10", "30", "25", "BUSINESS_LOGO", ""},
                        {"HEADER", "SHOP_NAME", "DATA_FIELD", "48", "10", "150", "10", "BUSINESS_NAME", ""},
                        {"HEADER", "ADDRESS", "DATA_FIELD", "48", "21", "150", "20", "BUSINESS_ADDRESS", ""},
                        {"HEADER", "PHONE", "DATA_FIELD", "48", "42", "70", "7", "BUSINESS_PHONE", ""},
                        {"HEADER", "TAX_REGISTRATION", "DATA_FIELD", "120", "42", "78", "7", "BUSINESS_TAX_REGISTRATION", ""},
                        {"BODY", "ITEM_TABLE", "TABLE", "12", "80", "186", "120", "", ""},
                        {"TOTALS", "SUBTOTAL", "DATA_FIELD", "130", "210", "68", "8", "SUBTOTAL", "Subtotal"},
                        {"TOTALS", "DISCOUNT", "DATA_FIELD", "130", "219", "68", "8", "DISCOUNT", "Discount"},
                        {"TOTALS", "TAX", "DATA_FIELD", "130", "228", "68", "8", "TAX_TOTAL", "Tax"},
                        {"TOTALS", "GRAND_TOTAL", "DATA_FIELD", "130", "238", "68", "11", "GRAND_TOTAL", "Grand Total"},
                        {"FOOTER", "COMPUTER_GENERATED", "TEXT", "12", "270", "186", "8", "", "Computer generated invoice"}
                }
        );
    }

    /**
     * Writes one row per element, all sent in a single batch. Array positions do not follow column
     * order: element[1] is bound to element_code and element[2] to element_type. Font name System,
     * size 10 and LEFT alignment are fixed in the SQL for every element.
     */
    private static void insertTemplateElements(
            Connection connection,
            long templateId,
            String[][] elements
    ) throws SQLException {

        String sql = """
                INSERT OR IGNORE INTO print_template_element
                    (template_id, section_code, element_type, element_code, display_order,
                     x_position, y_position, width, height, font_name, font_size, bold, alignment,
                     data_field, text_value)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'System', 10, ?, 'LEFT', ?, ?)
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // display_order comes from the element's position in the array, starting at 0, so
            // reordering the rows reorders the elements.
            int order = 0;

            for (String[] element : elements) {
                statement.setLong(1, templateId);
                statement.setString(2, element[0]);
                statement.setString(3, element[2]);
                statement.setString(4, element[1]);
                statement.setInt(5, order++);
                // The four geometry strings are parsed here. A value that is not a number throws
                // NumberFormatException before the batch is sent.
                statement.setDouble(6, Double.parseDouble(element[3]));
                statement.setDouble(7, Double.parseDouble(element[4]));
                statement.setDouble(8, Double.parseDouble(element[5]));
                statement.setDouble(9, Double.parseDouble(element[6]));
                // Only the SHOP_NAME and GRAND_TOTAL elements are bold; every other element gets
                // 0.
                statement.setInt(10, "GRAND_TOTAL".equals(element[1]) || "SHOP_NAME".equals(element[1]) ? 1 : 0);
                // An empty data field or text is stored as NULL rather than as an empty string. As
                // a result, text-only elements leave data_field null and field-only elements leave
                // text_value null, except where a row fills both.
                statement.setString(11, element[7].isEmpty() ? null : element[7]);
                statement.setString(12, element[8].isEmpty() ? null : element[8]);
                statement.addBatch();
            }

            statement.executeBatch();
        }
    }

    /**
     * Column rows are field code, label, display order, width and alignment. Here the display
     * order is read from the row itself, not from its array position, and the width is parsed as a
     * double.
     */
    private static void insertItemColumns(
            Connection connection,
            long templateId,
            String[][] columns
    ) throws SQLException {

        String sql = """
                INSERT OR IGNORE INTO print_template_item_column
                    (template_id, field_code, display_label, display_order, column_width, alignment)
                VALUES (?, ?, ?, ?, ?, ?)
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (String[] column : columns) {
                statement.setLong(1, templateId);
                statement.setString(2, column[0]);
                statement.setString(3, column[1]);
                // Integer.parseInt and Double.parseDouble throw NumberFormatException on a
                // malformed value, which stops the method before any of this template's columns
                // are sent.
                statement.setInt(4, Integer.parseInt(column[2]));
                statement.setDouble(5, Double.parseDouble(column[3]));
                statement.setString(6, column[4]);
                statement.addBatch();
            }

            statement.executeBatch();
        }
    }

    /**
     * Creates one default profile with a single copy. The template id is bound twice: once as
     * template_id and once in the subquery that copies that template's paper_size. The profile
     * therefore starts with the same paper size as its template, THERMAL_80 or A4 here. If no
     * template has that id, the subquery yields NULL.
     */
    private static void insertProfile(
            Connection connection,
            String code,
            String name,
            String documentType,
            long templateId
    ) throws SQLException {

        String sql = """
                INSERT OR IGNORE INTO print_profile
                    (profile_code, profile_name, document_type, template_id,
                     paper_size, copies, is_default)
                VALUES (?, ?, ?, ?, (SELECT paper_size FROM print_template WHERE template_id = ?), 1, 1)
                """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, code);
            statement.setString(2, name);
            statement.setString(3, documentType);
            statement.setLong(4, templateId);
            statement.setLong(5, templateId);
            statement.executeUpdate();
        }
    }
}
