package in.ovid.retailpos.controller;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.DocumentNumberService;
import in.ovid.retailpos.service.InventoryService;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

/**
 * Test fixture for the billing screens: a seeded shop (a taxed product with a barcode and stock, an untracked
 * service, a customer) and the views loaded the way MainController loads them.
 */
final class BillingScreens {
    /**
     * This state is shared by every test that calls seed(), so the stock and the document numbers
     * carry over from one test to the next.
     */
    static TestDatabase.Shop shop;
    static long tea, massage, customer;
    static final FxRobot robot = new FxRobot();
    /**
     * Counts how often a POS view asks for a new bill through setNewBillAction.
     */
    static final AtomicInteger newBills = new AtomicInteger();

    private BillingScreens() {
    }

    /** Green Tea: 100.00 + 5% tax, barcode 8901, 10 in stock; Massage: 200.00, no stock, no tax. */
    static void seed() throws Exception {
        shop = TestDatabase.shop("Corner Store");
        try (Connection c = RetailDatabase.openConnection()) {
            long tax = TestDatabase.insert(c, "INSERT INTO tax(code,name,tax_type,tax_scope,country_code) VALUES('GST5','GST 5%','GST','NATIONAL','IN')");
            // The rate is valid from 2000, so the 5% tax applies whatever the test date.
            TestDatabase.insert(c, "INSERT INTO tax_rate(tax_id,rate,valid_from) VALUES(?,5,'2000-01-01')", tax);
            long group = TestDatabase.insert(c, "INSERT INTO tax_group(code,name) VALUES('G5','GST 5')");
            TestDatabase.insert(c, "INSERT INTO tax_group_component(tax_group_id,tax_id) VALUES(?,?)", group, tax);
            // MIN(product_type_id) takes any existing product type. The tea is tracked (1), so
            // checkouts draw on the stock added below.
            tea = TestDatabase.insert(c, """
                    INSERT INTO product(name,sku,barcode,product_type_id,unit_id,tax_group_id,purchase_price,selling_price,track_inventory)
                    VALUES('Green Tea','TEA','8901',(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),?,60,100,1)
                    """, group);
            // Track_inventory is 0 and there is no tax group, so the massage sells without stock
            // and untaxed.
            massage = TestDatabase.insert(c, """
                    INSERT INTO product(name,sku,product_type_id,unit_id,purchase_price,selling_price,track_inventory)
                    VALUES('Head Massage','MSG',(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='UNIT'),0,200,0)
                    """);
            // Ten teas are added at the shop's own location, which the POS sells from.
            InventoryService.addStock(c, shop.location(), tea, BigDecimal.TEN);
            customer = TestDatabase.insert(c, "INSERT INTO customer(name,phone) VALUES('Asha','98450')");
        }
        // The primary stage is registered once here so that show() can set up views on it.
        FxToolkit.registerPrimaryStage();
    }

    /** Loads a view on the primary stage as MainController does (a new bill gets the next SALES number). */
    static <T> T show(String fxml) throws Exception {
        return show(fxml, controller -> {
            if (controller instanceof PosController pos) {
                try {
                    // Each POS view shown draws the next SALES number, so invoice numbers keep
                    // rising across tests.
                    pos.setInvoiceNumber(new DocumentNumberService().nextNumber("SALES"));
                } catch (java.sql.SQLException exception) {
                    // The wiring Consumer cannot throw a checked SQLException, so it is wrapped.
                    throw new IllegalStateException(exception);
                }
                pos.setNewBillAction(newBills::incrementAndGet);
            }
        });
    }

    /** Loads a view on the primary stage and lets the caller wire its controller as MainController would. */
    static <T> T show(String fxml, java.util.function.Consumer<Object> wiring) throws Exception {
        // A one-element array lets the lambda hand the controller out of the FX thread.
        Object[] controller = new Object[1];
        // This closes the windows left by the previous view, such as open dialogs, before the next
        // one loads.
        FxToolkit.cleanupStages();
        FxToolkit.setupStage(stage -> {
            try {
                FXMLLoader loader = new FXMLLoader(BillingScreens.class.getResource(fxml));
                Parent root = loader.load();
                controller[0] = loader.getController();
                // The controller is wired before the stage shows, so its first render already sees
                // the wiring.
                wiring.accept(controller[0]);
                stage.setScene(new Scene(root, 1280, 800));
                stage.show();
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        });
        // This cast is unchecked; a wrong type parameter fails only where the caller assigns the
        // result.
        @SuppressWarnings("unchecked") T result = (T) controller[0];
        return result;
    }

    /** Reads a private @FXML field of a controller. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object controller, String name) throws Exception {
        var field = controller.getClass().getDeclaredField(name);
        // The @FXML fields are private, so reflection has to open them first.
        field.setAccessible(true);
        return (T) field.get(controller);
    }

    /** Scans a barcode into the open bill (text and Enter arrive together, as from a scanner) and adds it with the quantity. */
    static void scan(String barcode, String quantity) {
        TextField search = robot.lookup("#barcodeField").queryAs(TextField.class);
        TextField field = robot.lookup("#quantityField").queryAs(TextField.class);
        // The text and the Enter run in one FX action, so the handler sees the whole barcode at
        // once, as a scanner sends it.
        fx(() -> {
            search.setText(barcode);
            search.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        fx(() -> field.setText(quantity));
        // The quantity is confirmed with a real Enter keystroke, which adds the line.
        robot.clickOn(field).type(KeyCode.ENTER);
    }

    /** Completes the open bill; an error dialog fails the test with its message. */
    static void checkout() {
        robot.clickOn("#checkoutButton");
        // Any dialog after checkout means it was refused. Answering the dialog closes it, so it
        // does not block later tests.
        robot.lookup(".dialog-pane").queryAllAs(DialogPane.class).stream().findFirst().ifPresent(pane -> {
            throw new AssertionError("Checkout refused: " + answerDialog(ButtonType.OK));
        });
    }

    static void fx(Runnable action) {
        robot.interact(action);
    }

    /** The text of the open dialog, which is then closed with the given button. */
    static String answerDialog(ButtonType button) {
        // queryAs fails if no dialog is open.
        DialogPane pane = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
        String text = pane.getContentText();
        Node node = pane.lookupButton(button);
        fx(() -> ((javafx.scene.control.Button) node).fire());
        return text;
    }

    static long count(String sql, Object... values) throws Exception {
        // A query that returns no row yields null, and parseLong(null) throws
        // NumberFormatException.
        return Long.parseLong(text(sql, values));
    }

    /** The first column of the first row, or null. */
    static String text(String sql, Object... values) throws Exception {
        try (Connection c = RetailDatabase.openConnection(); var statement = c.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1.
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            try (var rows = statement.executeQuery()) {
                return rows.next() ? rows.getString(1) : null;
            }
        }
    }

    /** The field or box placed under a label by a form built in code (SalesReturnController). */
    static <T extends Node> T under(String label) {
        javafx.scene.control.Label title = robot.lookup((javafx.scene.control.Label l) -> label.equals(l.getText())).query();
        // This assumes the label is the first child of its parent and the field or box the second.
        @SuppressWarnings("unchecked") T node = (T) title.getParent().getChildrenUnmodifiable().get(1);
        return node;
    }
}
