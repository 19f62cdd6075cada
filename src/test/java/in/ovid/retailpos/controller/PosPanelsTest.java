/*
 * Drives four panels of the POS screen through the static helpers imported from BillingScreens:
 * item options, order source, quick billing and the customer invoice. Each test sells through the
 * UI and then checks the rows written, by SQL on the invoice number, or checks the state held by a
 * service. The shop is seeded once for the whole class, so all tests share its products, user and
 * sales. Any module a test switches on is switched off again in a finally block, so tests that run
 * later still see it disabled.
 */
package in.ovid.retailpos.controller;

import static in.ovid.retailpos.controller.BillingScreens.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.BillPrinter;
import in.ovid.retailpos.service.BusinessFeatures;
import in.ovid.retailpos.service.QuickBillingService;
import in.ovid.retailpos.service.ReceiptLayout;
import java.sql.Connection;
import java.util.List;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.text.Font;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The panels on pos.fxml: item options, order source, quick billing panel and the customer invoice. */
class PosPanelsTest {
    @BeforeAll
    static void setUp() throws Exception {
        // Runs once per class, not per test, so tests must not assume an empty sales table or a
        // fixed invoice number.
        seed();
    }

    @Test
    void requiredOptionsArePickedAndSavedWithTheLine() throws Exception {
        long chai, honey;
        try (Connection c = RetailDatabase.openConnection()) {
            // Barcode 7001 is what the scan below uses; the price is 50 and track_inventory is 0.
            chai = TestDatabase.insert(c, """
                    INSERT INTO product(name,barcode,product_type_id,unit_id,selling_price,track_inventory)
                    VALUES('Masala Chai','7001',(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),50,0)""");
            // min_choices and max_choices are both 1, so exactly one sweetener must be picked once
            // the group is linked to the product below.
            long group = TestDatabase.insert(c, "INSERT INTO food_option_group(business_id,name,min_choices,max_choices) VALUES(?,'Sweetener',1,1)", shop.business());
            TestDatabase.insert(c, "INSERT INTO food_option_choice(group_id,name,charge) VALUES(?,'Sugar',0)", group);
            // Only Honey's id is kept, because the test clicks its choice button; its charge of 10
            // is what changes the line total.
            honey = TestDatabase.insert(c, "INSERT INTO food_option_choice(group_id,name,charge) VALUES(?,'Honey',10)", group);
            TestDatabase.insert(c, "INSERT INTO food_product_option_group(product_id,group_id) VALUES(?,?)", chai, group);
        }
        PosController pos = show("/fxml/pos.fxml");
        // Scanning the product with its required option group opens the options dialog, which the
        // honey click and the OK below complete.
        scan("7001", "2");
        robot.clickOn("#food-option-choice-" + honey);
        answerDialog(ButtonType.OK);
        checkout();
        String invoice = field(pos, "invoiceNumber");
        // Worked number: 2 × (50 + 10 for Honey) = 120. The line total is cast to an integer and
        // joined with the first chosen option name stored in the line's JSON.
        assertEquals("120|Honey", text("""
                SELECT CAST(i.line_total AS INTEGER)||'|'||json_extract(i.food_options,'$.choices[0].name')
                FROM sales_item i JOIN sales s USING(sales_id) WHERE s.invoice_number=? AND i.product_id=?""", invoice, chai));
    }

    @Test
    void aSourcedSaleCarriesItsChannelAndReferenceAndAStoreSaleNone() throws Exception {
        // The order source controls only work with SALES_CHANNELS enabled; it is disabled in
        // finally so other tests in the class see it off.
        new BusinessFeatures().setModuleEnabled(shop.business(), "SALES_CHANNELS", true);
        try {
            PosController pos = show("/fxml/pos.fxml");
            scan("8901", "1");
            @SuppressWarnings("unchecked") ComboBox<Object> source = robot.lookup("#order-source").queryAs(ComboBox.class);
            // Picks the channel by the text of its item, because the item type is not fixed here;
            // orElseThrow fails the test if no Website channel is offered.
            fx(() -> source.setValue(source.getItems().stream()
                    .filter(item -> item.toString().contains("Website")).findFirst().orElseThrow()));
            robot.clickOn("#order-source-reference").write("WEB-77");
            checkout();
            String sourced = field(pos, "invoiceNumber");
            // A sourced sale stores its channel code on the sale and the typed reference as
            // external_order_number in a sales_channel_charge row.
            assertEquals("WEBSITE|WEB-77", text("""
                    SELECT c.code||'|'||g.external_order_number FROM sales s JOIN sales_channel c USING(sales_channel_id)
                    JOIN sales_channel_charge g ON g.sales_id=s.sales_id WHERE s.invoice_number=?""", sourced));

            // A new POS screen with no source picked: the sale falls back to the STORE channel and
            // gets no charge row, so the count reads 0.
            PosController store = show("/fxml/pos.fxml");
            scan("8901", "1");
            checkout();
            String invoice = field(store, "invoiceNumber");
            assertEquals("STORE|0", text("""
                    SELECT c.code||'|'||(SELECT COUNT(*) FROM sales_channel_charge g WHERE g.sales_id=s.sales_id)
                    FROM sales s JOIN sales_channel c USING(sales_channel_id) WHERE s.invoice_number=?""", invoice));
        } finally {
            new BusinessFeatures().setModuleEnabled(shop.business(), "SALES_CHANNELS", false);
        }
    }

    @Test
    void quickBillingTilesFavouritesLargeButtonsAndSortOrder() throws Exception {
        new BusinessFeatures().setModuleEnabled(shop.business(), "QUICK_BILLING", true);
        try {
            PosController pos = show("/fxml/pos.fxml");
            robot.clickOn("#quick-tile-" + tea);
            // One click on a quick tile adds exactly one cart line.
            assertEquals(1, ((javafx.scene.control.TableView<?>) field(pos, "cartTable")).getItems().size());

            Node teaTile = robot.lookup("#quick-tile-" + tea).query();
            // Clicks the second child of the tile's parent, next to the tile itself, which marks
            // tea as a favourite; the Favourites filter then shows a single touch item.
            robot.clickOn(teaTile.getParent().getChildrenUnmodifiable().get(1));
            robot.clickOn("Favourites");
            assertEquals(1, robot.lookup(".food-touch-item").queryAll().size());
            // The second Favourites click clears the filter before Large buttons is turned on. The
            // setting is stored per business and user, and tiles become 180 wide.
            robot.clickOn("Favourites").clickOn("Large buttons");
            QuickBillingService quick = new QuickBillingService();
            assertTrue(quick.hasLargeButtons(shop.business(), shop.user()));
            assertEquals(180, robot.lookup("#quick-tile-" + tea).queryButton().getPrefWidth());

            // Records the stored order of the products before the sort dialog changes it.
            List<Long> before = quick.listSortableProducts(shop.business(), shop.user()).stream().map(QuickBillingService.QuickProduct::id).toList();
            robot.clickOn("Sort items");
            javafx.scene.control.ListView<?> list = robot.lookup(".dialog-pane .list-view").queryListView();
            // Selecting the first entry and moving it down swaps the first two; after OK the
            // stored order starts with the former second, then the former first.
            fx(() -> list.getSelectionModel().select(0));
            robot.clickOn("Move down");
            answerDialog(ButtonType.OK);
            List<Long> after = quick.listSortableProducts(shop.business(), shop.user()).stream().map(QuickBillingService.QuickProduct::id).toList();
            assertEquals(List.of(before.get(1), before.get(0)), after.subList(0, 2));
        } finally {
            new BusinessFeatures().setModuleEnabled(shop.business(), "QUICK_BILLING", false);
        }
    }

    @Test
    void theCustomerInvoiceIsShownAndItsTextGoesToTheConfiguredPrinter() throws Exception {
        try (Connection c = RetailDatabase.openConnection()) {
            // A thermal printer bound to the system printer name Counter-58, with 58 mm paper
            // width and 200 height.
            long printer = TestDatabase.insert(c, """
                    INSERT INTO printer(printer_name,printer_type,connection_type,system_printer_name,paper_size,paper_width,paper_height)
                    VALUES('Counter','THERMAL','SYSTEM','Counter-58','THERMAL_58',58,200)""");
            // Makes this printer the user's configured bill printer.
            new BillPrinter().saveSettings(printer, "THERMAL_58", 58, 200, shop.user());
        }
        PosController pos = show("/fxml/pos.fxml");
        scan("8901", "2");
        checkout();
        String invoice = field(pos, "invoiceNumber");
        robot.clickOn("#customer-invoice-preview");
        String text = robot.lookup("#customer-invoice-text").queryAs(TextArea.class).getText();
        assertTrue(text.startsWith("Corner Store\n"), text);
        // Worked number: 2 × 105.00 for Green Tea = 210.00.
        assertTrue(text.contains(invoice) && text.contains("Green Tea") && text.contains("210.00"), text);
        // Drops the business-name line and lays out the rest at width 60, height 160 in 10 pt
        // monospace, flattening the pages to check that the total line survives pagination.
        List<String> printed = ReceiptLayout.paginateText(text.substring("Corner Store\n".length()), 60, 160, Font.font("Monospaced", 10))
                .stream().flatMap(List::stream).toList();
        assertTrue(printed.contains("TOTAL: ₹ 210.00"), printed.toString());
        robot.clickOn("#customer-invoice-print");
        // No system printer by that name is reachable here, so Print reports it. The text-copy
        // button stays enabled as the way out.
        assertEquals("The configured bill printer is not available: Counter-58",
                robot.lookup("#customer-invoice-print-status").queryAs(Label.class).getText());
        assertFalse(robot.lookup("Save text copy").queryButton().isDisable());
    }
}
