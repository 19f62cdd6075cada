/*
 * Seeds one day of trade, then opens each report screen the way the main window does: it sets the
 * date range, presses Refresh, and checks the title, the row count and a column total. Every
 * product already present is deactivated, so only Apple juice and the bun appear. The seed has two
 * completed bills worth 80, one cancelled bill of 99, and a 16 return of the bun line. It also has
 * two payments, a purchase of 110, stock balances, a batch disposal of one apple, and three
 * kitchen tickets. The helpers open, run, table and total are shared by all the tests.
 */
package in.ovid.retailpos.controller.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.ReceiptLayout;
import in.ovid.retailpos.service.ReportPrinter;
import in.ovid.retailpos.service.SalesReport;
import java.math.BigDecimal;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.List;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.Chart;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Report screens as the main window opens them, on a small seeded day of trade (2024-03-10). */
class ShopReportTest {
    /**
     * Every seeded timestamp, held in the at string, falls at noon on this day.
     */
    private static final LocalDate DAY = LocalDate.of(2024, 3, 10);

    @BeforeAll
    static void seed() throws Exception {
        var shop = TestDatabase.shop("Corner Shop");
        FxToolkit.registerPrimaryStage();
        String at = "2024-03-10 12:00:00";
        try (Connection c = RetailDatabase.openConnection()) {
            // Hides the products already present, so the stock and product reports see only the
            // two inserted here.
            c.createStatement().executeUpdate("UPDATE product SET active=0");
            long unit = TestDatabase.insert(c, "INSERT INTO unit(code,name) VALUES('PC','Piece')");
            // Selling price is fixed at 20; the parameters are SKU, name, unit, minimum stock
            // level and purchase price.
            String product = "INSERT INTO product(sku,name,product_type_id,unit_id,minimum_stock_level,purchase_price,selling_price) VALUES(?,?,(SELECT min(product_type_id) FROM product_type),?,?,?,20)";
            long a = TestDatabase.insert(c, product, "A1", "Apple juice", unit, 5, 10);
            // The comma and quotes in this name exercise the CSV quoting and the search below.
            long b = TestDatabase.insert(c, product, "B1", "Bun, \"soft\"", unit, 1, 4);
            long asha = TestDatabase.insert(c, "INSERT INTO customer(name) VALUES('Asha')");
            String sale = "INSERT INTO sales(invoice_number,customer_id,created_by_user_id,sales_date,status,subtotal,taxable_amount,tax_amount,total_amount) VALUES(?,?,?,?,?,?,?,?,?)";
            // INV-1 belongs to Asha and INV-2 to no customer; INV-3 is CANCELLED, so only the
            // cancelled-bills report counts its 99.
            long s1 = TestDatabase.insert(c, sale, "INV-1", asha, shop.user(), at, "COMPLETED", 60, 55, 5, 60);
            long s2 = TestDatabase.insert(c, sale, "INV-2", null, shop.user(), at, "COMPLETED", 20, 18, 2, 20);
            long s3 = TestDatabase.insert(c, sale, "INV-3", null, shop.user(), at, "CANCELLED", 99, 99, 0, 99);
            String item = "INSERT INTO sales_item(sales_id,product_id,product_name,sku,unit_id,quantity,unit_price,discount_amount,tax_amount,line_total) VALUES(?,?,?,?,?,?,?,?,?,?)";
            // INV-1 lines: apples 2 × 20 with 4 tax = 44, and the bun 15 with 1 discount and 1 tax
            // = 16, so 60 in all.
            TestDatabase.insert(c, item, s1, a, "Apple juice", "A1", unit, 2, 20, 0, 4, 44);
            long bunLine = TestDatabase.insert(c, item, s1, b, "Bun, \"soft\"", "B1", unit, 1, 15, 1, 1, 16);
            TestDatabase.insert(c, item, s2, a, "Apple juice", "A1", unit, 1, 20, 0, 2, 20);
            TestDatabase.insert(c, item, s3, b, "Bun, \"soft\"", "B1", unit, 1, 99, 0, 0, 99);
            // Returning the bun line for 16 makes net sales 80 − 16 = 64.
            long r1 = TestDatabase.insert(c, "INSERT INTO sales_return(return_number,sales_id,return_date,status,subtotal,taxable_amount,tax_amount,total_amount) VALUES('RET-1',?,?,'COMPLETED',16,15,1,16)", s1, at);
            TestDatabase.insert(c, "INSERT INTO sales_return_item(sales_return_id,sales_item_id,product_id,product_name,sku,unit_id,quantity,tax_amount,line_total) VALUES(?,?,?,'Bun, \"soft\"','B1',?,1,1,16)", r1, bunLine, b, unit);
            String payment = "INSERT INTO payment(payment_number,payment_date,payment_direction,payment_type,payment_method_id,amount) VALUES(?,?,'RECEIPT','SALES',(SELECT payment_method_id FROM payment_method WHERE code=?),?)";
            TestDatabase.insert(c, payment, "PAY-1", at, "CASH", 60);
            TestDatabase.insert(c, payment, "PAY-2", at, "UPI", 20);
            long supplier = TestDatabase.insert(c, "INSERT INTO supplier(name) VALUES('Supa Traders')");
            long p1 = TestDatabase.insert(c, "INSERT INTO purchase(purchase_number,supplier_id,purchase_date,status,subtotal,taxable_amount,total_amount) VALUES('PUR-1',?,'2024-03-10','RECEIVED',110,110,110)", supplier);
            String purchaseItem = "INSERT INTO purchase_item(purchase_id,product_id,product_name,sku,unit_id,quantity,unit_price,line_total) VALUES(?,?,?,?,?,?,?,?)";
            TestDatabase.insert(c, purchaseItem, p1, a, "Apple juice", "A1", unit, 10, 10, 100);
            TestDatabase.insert(c, purchaseItem, p1, b, "Bun, \"soft\"", "B1", unit, 2, 5, 10);
            String balance = "INSERT INTO stock_balance(stock_location_id,product_id,quantity) VALUES(?,?,?)";
            TestDatabase.insert(c, balance, shop.location(), a, 9);
            TestDatabase.insert(c, balance, shop.location(), b, 1);
            String transaction = "INSERT INTO stock_transaction(transaction_number,transaction_date,transaction_type,reference_type,stock_location_id) VALUES(?,?,?,?,?)";
            String movement = "INSERT INTO stock_transaction_item(stock_transaction_id,product_id,stock_location_id,movement_type,quantity,unit_id,base_quantity,unit_cost) VALUES(?,?,?,?,?,?,?,?)";
            long t1 = TestDatabase.insert(c, transaction, "ST-1", at, "PURCHASE", null, shop.location());
            // Purchase receipt: 10 apples at cost 10 and 2 buns at cost 5, matching PUR-1's 110.
            TestDatabase.insert(c, movement, t1, a, shop.location(), "IN", 10, unit, 10, 10);
            TestDatabase.insert(c, movement, t1, b, shop.location(), "IN", 2, unit, 2, 5);
            long t2 = TestDatabase.insert(c, transaction, "ST-2", at, "ADJUSTMENT_OUT", "DISPOSAL", shop.location());
            // One apple goes out of batch B-7; this is the disposal counted by the waste report.
            long out = TestDatabase.insert(c, movement, t2, a, shop.location(), "OUT", 1, unit, 1, 10);
            long batch = TestDatabase.insert(c, "INSERT INTO product_batch(product_id,batch_number) VALUES(?,'B-7')", a);
            TestDatabase.insert(c, "INSERT INTO stock_batch_movement(stock_transaction_item_id,product_batch_id,quantity) VALUES(?,?,1)", out, batch);
            // Runs after both transactions and their items exist, so both are marked COMPLETED.
            c.createStatement().executeUpdate("UPDATE stock_transaction SET status='COMPLETED'");
            TestDatabase.insert(c, "INSERT INTO stock_disposal(stock_transaction_id,disposed_by_user_id,reason) VALUES(?,?,'Spoiled')", t2, shop.user());
            String ticket = "INSERT INTO restaurant_order(order_number,order_type,status,order_date,sales_id) VALUES(?,?,?,?,?)";
            // K-1 and K-2 are tied to the two completed bills, one dine-in and one takeaway; K-3
            // is open with no bill.
            TestDatabase.insert(c, ticket, "K-1", "DINE_IN", "COMPLETED", at, s1);
            TestDatabase.insert(c, ticket, "K-2", "TAKEAWAY", "COMPLETED", at, s2);
            TestDatabase.insert(c, ticket, "K-3", "DINE_IN", "OPEN", at, null);
        }
    }

    /** Loads a report view the way MainController.openScreenTab does, with the six food slugs through the factory. */
    private static Parent open(String view) throws Exception {
        // Slugs known to SalesReport share one FXML and are built through the controller factory;
        // every other slug loads its own report-<slug>.fxml.
        String fxml = SalesReport.findBySlug(view).isPresent() ? SalesReport.FXML : "/fxml/report-" + view + ".fxml";
        // The view is built on the FX thread, and get blocks until it is loaded.
        return WaitForAsyncUtils.asyncFx(() -> {
            FXMLLoader loader = new FXMLLoader(ShopReportTest.class.getResource(fxml));
            SalesReport.findBySlug(view).ifPresent(report -> loader.setControllerFactory(type -> new ShopReportController(report)));
            Parent root = loader.load();
            // Gives the root a 900×600 scene, as it would have in a tab, without opening a window.
            new Scene(root, 900, 600);
            return root;
        }).get();
    }

    /** Picks the date range and presses Refresh, as the user does. */
    private static void run(Parent root, LocalDate from, LocalDate to) throws Exception {
        WaitForAsyncUtils.asyncFx(() -> {
            ((DatePicker) root.lookup("#fromDatePicker")).setValue(from);
            ((DatePicker) root.lookup("#toDatePicker")).setValue(to);
            // Finds Refresh by its text among nodes with the button style class; orElseThrow fails
            // if it is absent, and fire runs its action directly.
            root.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(button -> button.getText().equals("Refresh")).findFirst().orElseThrow().fire();
        }).get();
    }

    @SuppressWarnings("unchecked")
    private static TableView<List<String>> table(Parent root) {
        return (TableView<List<String>>) root.lookup("#reportTable");
    }

    private static BigDecimal total(TableView<List<String>> table, String column) {
        // The column is located by its header text; indexOf gives −1 when the header is missing,
        // which the next assertion reports by name.
        int index = table.getColumns().stream().map(TableColumn::getText).toList().indexOf(column);
        assertTrue(index >= 0, column + " missing");
        // Sums every row's cell in that column as a BigDecimal; an empty table sums to zero.
        return table.getItems().stream().map(row -> new BigDecimal(row.get(index))).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Every view with SQL, and the six food reports, list the seeded lines and their totals add up. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "sales-summary|Sales Summary|1|Sales less returns|64",
            "daily-closing|Daily Closing|1|Returns total|16",
            "sales-return|Sales Return|1|Refund|16",
            "sales-detail|Sales Detail|3|Total|80",
            "product-sales|Product Sales|2|Sales total|80",
            "customer-sales|Customer Sales|2|Sales total|80",
            "cashier-performance|Cashier / User Performance|1|Bills|2",
            "discount|Discount Report|1|Line discount|1",
            "cancelled-bills|Cancelled / Void Bills|1|Total|99",
            "stock-valuation|Stock Valuation|2|Estimated value|94",
            "inventory-stock|Inventory / Stock|2|Quantity|10",
            "low-stock|Low Stock|1|Quantity|1",
            "product-movement|Product Movement|3|Quantity|13",
            "purchase-summary|Purchase Summary|1|Total|110",
            "purchase-detail|Purchase Detail|2|Total|110",
            "payments-collections|Payments / Collections|2|Amount|80",
            "tax-gst|Tax|2|Tax|6",
            "menu-item-sales-report|Menu Item Sales|2|Net item sales|64",
            "hourly-sales-report|Hourly Sales|1|Sales total|80",
            "service-type-sales-report|Sales by Service Type|2|Bills|2",
            "channel-sales-report|Sales by Channel|1|Net sales|64",
            "kitchen-tickets-report|Kitchen Ticket Status|3|Tickets|3",
            "food-disposals-report|Waste & Disposal|1|Quantity|1"})
    void eachReportListsTheDayAndItsTotals(String view, String title, int rows, String column, BigDecimal expected) throws Exception {
        // Worked numbers: stock valuation 9 × 10 + 1 × 4 = 94; product movement 10 + 2 + 1 = 13;
        // tax 4 + 1 + 2 − 1 returned = 6. Low stock lists only the bun, whose 1 is at its minimum
        // of 1.
        Parent root = open(view);
        run(root, DAY, DAY);
        assertEquals(title, ((Label) root.lookup("#reportTitle")).getText());
        assertEquals(rows, table(root).getItems().size(), ((Label) root.lookup("#summaryLabel")).getText());
        // compareTo ignores scale, so 64 and 64.00 count as equal.
        assertEquals(0, expected.compareTo(total(table(root), column)));
    }

    /** Rows, chart, search and print pages of one report; an empty range is an empty table, not an error. */
    @Test
    void productSalesScreenSearchesChartsAndPrintsPages() throws Exception {
        Parent root = open("product-sales");
        run(root, DAY, DAY);
        TableView<List<String>> table = table(root);
        TitledPane charts = (TitledPane) root.lookup("#reportCharts");
        // The chart fills the charts pane, and the table sits inside a BorderPane.
        assertInstanceOf(Chart.class, charts.getContent());
        assertInstanceOf(BorderPane.class, table.getParent());

        // The search "soft" keeps only the bun row, and the summary starts "1 rows.".
        WaitForAsyncUtils.asyncFx(() -> ((TextField) root.lookup("#searchField")).setText("soft")).get();
        assertEquals(1, table.getItems().size());
        assertEquals("1 rows.", ((Label) root.lookup("#summaryLabel")).getText().substring(0, 7));

        // The pages printReport hands to the printer: same header, criteria and filtered rows.
        Font font = Font.font("Monospaced", 9);
        // Measures string widths for the width callback that paginateReport uses to fit lines.
        Text measure = new Text();
        measure.setFont(font);
        var header = ReceiptLayout.loadBusinessHeader();
        // Uses the same 400×300 page, font and 14 as the paginateReport and buildReceiptPane calls
        // below, so the lines per page match those pages.
        int lines = ReceiptLayout.computeLinesPerPage(header, null, 400, 300, font, 14);
        var pages = ReportPrinter.paginateReport("Product Sales", "Dates: " + DAY + " to " + DAY + ". 1 rows.", "soft",
                table.getColumns().stream().map(TableColumn::getText).toList(), List.copyOf(table.getItems()), 400, lines,
                text -> { measure.setText(text); return measure.getLayoutBounds().getWidth(); });
        // Each record prints as "column: value" lines under a record number, then a blank line and
        // the page footer; the bun's 16 is its sales total.
        assertEquals(List.of("Product Sales", "Dates: 2024-03-10 to 2024-03-10. 1 rows.", "Filter: soft", "Record 1",
                "Product: Bun, \"soft\"", "SKU: B1", "Quantity sold: 1", "Discount: 1", "Tax: 1", "Sales total: 16", "",
                "Page 1 / 1"), pages.getFirst());
        BorderPane page = WaitForAsyncUtils.asyncFx(() -> ReceiptLayout.buildReceiptPane(header, null, pages.getFirst(), 400, 300, font, 14)).get();
        // The page header's first label is the seeded business name.
        assertEquals("Corner Shop", ((Label) ((javafx.scene.layout.VBox) page.getTop()).getChildren().getFirst()).getText());

        // No trade falls in 2020, so the table empties and the summary reads "0 rows." with no
        // error.
        run(root, LocalDate.of(2020, 1, 1), LocalDate.of(2020, 1, 2));
        assertTrue(table.getItems().isEmpty());
        assertTrue(((Label) root.lookup("#summaryLabel")).getText().startsWith("0 rows."));
    }

    /** CSV export quotes every field and doubles inner quotes, so commas and quotes stay in their cell. */
    @Test
    void csvFieldsAreQuoted() throws Exception {
        // quoteCsvField is private, so it is reached through reflection; the null target works
        // only because it is static.
        var quote = ShopReportController.class.getDeclaredMethod("quoteCsvField", String.class);
        quote.setAccessible(true);
        // Example: Bun, "soft" is wrapped in quotes with each inner quote doubled, and an empty
        // value becomes two quotes.
        assertEquals("\"Bun, \"\"soft\"\"\"", quote.invoke(null, "Bun, \"soft\""));
        assertEquals("\"\"", quote.invoke(null, ""));
    }
}
