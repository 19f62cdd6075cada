/*
 * Drives the Settings screen's services end to end against one shared test shop: printers are
 * added, edited and deactivated; an invoice template is copied and edited; business details and a
 * logo reach a laid-out bill page; and a function key is rebound. Each test saves through
 * PrintingService, BillPrinter or FunctionKeyService and then reads the data back through the same
 * service's list or load calls, so the assertions check what was stored. The bill test then lays
 * the stored details out with ReceiptLayout, in the same steps printBill uses, and inspects the
 * resulting JavaFX nodes. No real printer is reached; every print attempt targets a system queue
 * name this machine lacks and is expected to fail with that name in the message.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.printing.PrintingModels.CompanyInfo;
import in.ovid.retailpos.model.printing.PrintingModels.ContactDetails;
import in.ovid.retailpos.model.printing.PrintingModels.DocumentTemplate;
import in.ovid.retailpos.model.printing.PrintingModels.PrinterAssignment;
import in.ovid.retailpos.model.printing.PrintingModels.PrinterConfig;
import in.ovid.retailpos.model.printing.PrintingModels.TemplateColumn;
import in.ovid.retailpos.model.printing.PrintingModels.TemplateElement;
import in.ovid.retailpos.navigation.NavigationCatalog;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Settings jobs through the services the Settings screen calls, and the pages a bill gives its printer. */
class PrintSettingsTest {
    private static TestDatabase.Shop shop;
    /**
     * An instance field, so JUnit's default one-instance-per-test lifecycle gives each test its
     * own service object.
     */
    private final PrintingService settings = new PrintingService();

    @BeforeAll
    static void shop() throws Exception {
        shop = TestDatabase.shop("Corner Shop");
        // Starts the JavaFX toolkit, which FXMLLoader and WaitForAsyncUtils.asyncFx below need.
        FxToolkit.registerPrimaryStage();
    }

    /**
     * Lists the printers again on every call, so each lookup sees the latest save or deactivation;
     * orElseThrow fails the test if no printer has that name.
     */
    private PrinterConfig printer(String name) throws Exception {
        return settings.listPrinters().stream().filter(p -> p.name().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void printersAreAddedEditedAndDeactivatedAndTheTestSlipChecksThem() throws Exception {
        // Id 0 saves a new printer; the next save passes the stored id, so it edits that row and
        // changes the paper from 80 to 58 wide.
        settings.savePrinter(new PrinterConfig(0, "Counter", "THERMAL", "SYSTEM", "NoSuchQueue", "THERMAL_80", 80, 200, true, true, null));
        PrinterConfig added = printer("Counter");
        settings.savePrinter(new PrinterConfig(added.id(), "Counter", "THERMAL", "SYSTEM", "NoSuchQueue", "THERMAL_58", 58, 200, true, true, "front desk"));
        assertEquals(58, printer("Counter").width());

        // The view is loaded and placed in a Scene on the FX application thread; get() blocks the
        // test until that work finishes.
        Parent root = WaitForAsyncUtils.asyncFx(() -> {
            Parent view = new FXMLLoader(getClass().getResource("/fxml/settings.fxml")).load();
            new Scene(view, 1000, 700);
            return view;
        }).get();
        // These casts follow the layout of settings.fxml: a BorderPane whose centre is the tab
        // pane, and a first tab whose VBox holds the printer table as its second child. If the
        // FXML is rearranged, the casts fail.
        TabPane tabs = (TabPane) ((BorderPane) root).getCenter();
        assertEquals(List.of("Printers", "Print Profiles", "Print Templates", "Label Designs", "Function Keys"),
                tabs.getTabs().stream().map(Tab::getText).toList());
        TableView<?> printers = (TableView<?>) ((VBox) tabs.getTabs().getFirst().getContent()).getChildren().get(1);
        // contains compares with equals, so the table must hold a row equal to the printer just
        // listed from the service.
        assertTrue(printers.getItems().contains(printer("Counter")));

        // Print Test Slip hands the slip to the printer's system queue; this machine has no such queue.
        var missing = assertThrows(IllegalArgumentException.class,
                () -> FoodTicketPrinter.printToConfiguredPrinter(printer("Counter"), "OVID POS PRINTER TEST"));
        // The message names the configured system queue, so the operator can see which queue is
        // missing.
        assertEquals("The configured printer is not available: NoSuchQueue", missing.getMessage());
        settings.deactivatePrinter(added.id());
        // Deactivating clears both flags, so a printer saved as the default stops being the
        // default too.
        assertTrue(!printer("Counter").active() && !printer("Counter").isDefault());
        // An inactive printer is still refused with the same exception type.
        assertThrows(IllegalArgumentException.class,
                () -> FoodTicketPrinter.printToConfiguredPrinter(printer("Counter"), "OVID POS PRINTER TEST"));
    }

    @Test
    void copiedTemplateKeepsItsEditsWhenReopened() throws Exception {
        // The copy starts from the DEFAULT_INVOICE_A4 template, which the database setup must
        // already hold.
        DocumentTemplate invoice = settings.listTemplates().stream()
                .filter(t -> t.code().equals("DEFAULT_INVOICE_A4")).findFirst().orElseThrow();
        // The code is passed with surrounding spaces and is read back as "INV_SHOP" further down,
        // so it is stored trimmed; the call returns the new template's id.
        long copy = settings.copyTemplate(invoice, " INV_SHOP ", "Shop invoice");
        List<TemplateElement> elements = settings.listTemplateElements(copy);
        assertEquals(settings.listTemplateElements(invoice.id()).size(), elements.size());
        TemplateElement first = elements.getFirst();
        // Keeps the element's id, template, section, code and order, so this save updates the
        // copied element in place instead of adding one.
        settings.saveTemplateElement(new TemplateElement(first.id(), copy, first.section(), "TEXT", first.code(), first.order(),
                5, 6, 70, 9, "System", 12.0, true, false, "CENTER", "Thank you!", null, true));
        // Both columns have id 0; reading them back later shows ITEM_NAME before AMOUNT, in their
        // order values 0 and 1.
        settings.replaceTemplateItemColumns(copy, List.of(new TemplateColumn(0, copy, "ITEM_NAME", "Item", 0, 90, "LEFT", true),
                new TemplateColumn(0, copy, "AMOUNT", "Amount", 1, 30, "RIGHT", true)));
        // A sales-invoice profile bound to the copied template and set to 2 copies.
        settings.savePrintProfile(new PrinterAssignment(0, "SHOP_INV", "Shop invoice", "SALES_INVOICE", null, null, null, copy, "Shop invoice", 2, false, true));
        // A template with id 0 and document type PRODUCT_LABEL, created on its own and not copied;
        // its label type is checked below.
        long label = settings.saveTemplate(new DocumentTemplate(0, "SHELF", "Shelf label", "PRODUCT_LABEL", "CUSTOM", "PORTRAIT", 50, 25, false, false, false, true, null));

        // Reading the elements back from the service, not from the list in memory, checks that the
        // edit was stored.
        TemplateElement reopened = settings.listTemplateElements(copy).stream().filter(e -> e.id() == first.id()).findFirst().orElseThrow();
        assertEquals(List.of("Thank you!", "CENTER", 12.0), List.of(reopened.text(), reopened.alignment(), reopened.fontSize()));
        assertEquals(List.of("ITEM_NAME", "AMOUNT"), settings.listTemplateItemColumns(copy).stream().map(TemplateColumn::fieldCode).toList());
        assertEquals(2, settings.listPrintProfiles().stream().filter(p -> p.code().equals("SHOP_INV")).findFirst().orElseThrow().copies());
        assertEquals("INV_SHOP", settings.listTemplates().stream().filter(t -> t.id() == copy).findFirst().orElseThrow().code());
        assertTrue(settings.listTemplates().stream().anyMatch(t -> t.id() == label && t.documentType().contains("LABEL")));
        // A receipt profile with an empty name that points at the invoice copy is refused.
        assertThrows(IllegalArgumentException.class, () -> settings.savePrintProfile(new PrinterAssignment(0, "R", "Receipt", "SALES_RECEIPT", null, null, null, copy, "", 1, false, true)));
    }

    /** Header details and logo saved in Settings reach the header and lines of a completed sale's printed bill. */
    @Test
    void billPrintsTheBusinessHeaderLogoAndLinesOnTheChosenPrinter() throws Exception {
        // A 40 × 20 PNG in a temporary file; its file URI is saved as the logo in the bill
        // settings.
        Path logo = Files.createTempFile("logo", ".png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", logo.toFile());
        settings.saveBusinessProfile(new ContactDetails(shop.business(), "Corner Shop", "98450 12345", "hello@corner.example", "12 MG Road, Pune"));
        settings.saveBillPrintSettings(new CompanyInfo("27ABCDE1234F1Z5", "corner.example", logo.toUri().toString()));
        assertEquals("98450 12345", settings.getBusinessProfile().phone());
        assertEquals("corner.example", settings.getBillPrintSettings().website());

        try (Connection c = RetailDatabase.openConnection()) {
            long unit = TestDatabase.insert(c, "INSERT INTO unit(code,name) VALUES('PC','Piece')");
            long product = TestDatabase.insert(c, "INSERT INTO product(name,product_type_id,unit_id) VALUES('Apple juice',1,?)", unit);
            // The snapshot is taken after the profile and bill settings above are saved; the
            // invoice text checked below is expected to carry those details.
            long sale = TestDatabase.insert(c, "INSERT INTO sales(invoice_number,billing_snapshot,status,subtotal,taxable_amount,total_amount) VALUES('INV-7',?,'COMPLETED',40,40,40)",
                    SnapshotFormatter.billingSnapshot(c, null));
            // One line of 2 × 20 = 40, which matches the sale's subtotal, taxable and total
            // amounts of 40.
            TestDatabase.insert(c, "INSERT INTO sales_item(sales_id,product_id,product_name,unit_id,quantity,unit_price,line_total) VALUES(?,?,'Apple juice',?,2,20,40)", sale, product, unit);
        }
        settings.savePrinter(new PrinterConfig(0, "Bills", "DESKTOP", "SYSTEM", "NoSuchQueue", "A4", 210, 297, false, true, null));
        BillPrinter bills = new BillPrinter();
        // Binds bill printing to the "Bills" printer on A4 paper of 210 × 297 mm.
        bills.saveSettings(printer("Bills").id(), "A4", 210, 297, shop.user());
        assertEquals(List.of("NoSuchQueue", "A4"), List.of(bills.loadSettings().systemName(), bills.loadSettings().paper()));
        // The printer chosen for bills cannot be deactivated while it is in use.
        assertThrows(IllegalArgumentException.class, () -> settings.deactivatePrinter(printer("Bills").id()));

        // CustomerInvoiceWindow's Print: the shop name goes to the header, the rest of the text to the lines.
        SnapshotFormatter invoices = new SnapshotFormatter();
        String name = invoices.businessNameForInvoice("INV-7", shop.user());
        // Cuts the first name.length() + 1 characters, expecting the invoice text to start with
        // the business name and one separator; a name of 11 characters drops the first 12.
        String receipt = ReceiptLayout.withShopFooter(invoices.invoiceText("INV-7")).substring(name.length() + 1);
        // The missing queue stops printBill, so nothing is sent to a device.
        var unavailable = assertThrows(IllegalArgumentException.class, () -> bills.printBill(receipt, name));
        assertEquals("The configured bill printer is not available: NoSuchQueue", unavailable.getMessage());

        // The pages printBill lays out for an A4 page (printable 539 × 786 pt).
        Font font = Font.font("Monospaced", 10);
        var header = new ReceiptLayout.ReceiptHeader(name, ReceiptLayout.loadBusinessHeader().logoUri());
        // The image comes from the logo URI stored in the bill settings; the page below is
        // expected to show it.
        var image = ReceiptLayout.loadLogo(header);
        // Uses a 15-unit line height on the printable area of 539 × 786.
        var pages = ReceiptLayout.paginateText(receipt, ReceiptLayout.computeLinesPerPage(header, image, 539, 786, font, 15), 539, font);
        // Building the pane creates JavaFX nodes, so it runs on the FX thread.
        BorderPane page = WaitForAsyncUtils.asyncFx(() -> ReceiptLayout.buildReceiptPane(header, image, pages.getFirst(), 539, 786, font, 15)).get();
        // The top VBox holds a VBox with the logo first, then the shop-name label.
        List<Node> top = ((VBox) page.getTop()).getChildren();
        assertInstanceOf(ImageView.class, ((VBox) top.getFirst()).getChildren().getFirst());
        assertEquals("Corner Shop", ((Label) top.get(1)).getText());
        String lines = String.join("\n", ((VBox) page.getCenter()).getChildren().stream().map(n -> ((Label) n).getText()).toList());
        // On failure, the message prints all of the page's lines, so it is clear which fragment is
        // missing.
        for (String expected : List.of("12 MG Road, Pune", "98450 12345", "hello@corner.example", "GSTIN: 27ABCDE1234F1Z5", "Customer invoice: INV-7", "Apple juice", "TOTAL: "))
            assertTrue(lines.contains(expected), expected + " missing in\n" + lines);
        // The shop footer is printed as the page's bottom label, not as one of the text lines.
        assertEquals("ACME TILL", ((Label) page.getBottom()).getText());
    }

    /** MainController reads the binding on every key press, so a rebound key opens its new screen at once. */
    @Test
    void functionKeyRebindsToAnotherScreen() throws Exception {
        FunctionKeyService keys = new FunctionKeyService();
        // The binding is stored by the service and read back by findScreenId, which MainController
        // uses on each key press.
        keys.setFunctionKey("F5", "customers");
        assertEquals("customers", keys.findScreenId("F5"));
        // The bound screen id must resolve in NavigationCatalog, or the key would open nothing.
        assertNotNull(NavigationCatalog.findById(keys.findScreenId("F5")));
        // F13 is refused as a key name.
        assertThrows(IllegalArgumentException.class, () -> keys.setFunctionKey("F13", "customers"));
    }
}
