/*
 * Runs bills on the point-of-sale screen with the robot, data and helpers that BillingScreens
 * provides, which are shared state seeded once for the class. The first test builds a bill by
 * barcode and by name, applies a line discount and a bill discount, picks a customer and UPI,
 * checks out, and then reads the sale, payment, stock and numbering rows from the database. The
 * second test checks that an empty cart, a quantity above stock and an over-large line discount
 * are all refused.
 */
package in.ovid.retailpos.controller;

import static in.ovid.retailpos.controller.BillingScreens.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.service.BillingService;
import in.ovid.retailpos.service.Discounts;
import in.ovid.retailpos.service.DocumentNumberService;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A bill from search to payment on pos.fxml, and the refusals on the way. */
class NewBillTest {
    @BeforeAll
    static void setUp() throws Exception {
        seed();
    }

    @Test
    void aBillFoundByBarcodeAndNameIsDiscountedAndSavedWithCashierAndLocation() throws Exception {
        PosController pos = show("/fxml/pos.fxml");
        // The invoice number is read before checkout so the rows written for this bill can be
        // found by it afterwards.
        String invoice = field(pos, "invoiceNumber");
        // Three units of Tea by barcode; the totals comment below prices them at 300.
        scan("8901", "3");
        // Typing a name brings up suggestions, and clicking the first one adds the massage
        // service, making two cart lines.
        robot.clickOn("#barcodeField").write("massage").sleep(300).clickOn(".product-suggestion-name");
        robot.clickOn("#quantityField").type(KeyCode.ENTER);
        TableView<BillingService.CartLine> cart = field(pos, "cartTable");
        assertEquals(2, cart.getItems().size());

        ComboBox<Discounts.DiscountType> lineType = field(pos, "lineDiscountType"), billType = field(pos, "billDiscountType");
        fx(() -> {
            cart.getSelectionModel().select(0);
            lineType.setValue(Discounts.DiscountType.PERCENT);
            ((TextField) robot.lookup("#lineDiscountField").query()).setText("10");
        });
        robot.clickOn("Apply to selected line");
        fx(() -> {
            billType.setValue(Discounts.DiscountType.PERCENT);
            ((TextField) robot.lookup("#billDiscountField").query()).setText("10");
        });
        // Tea 300 - 30 line - 27 bill share = 243 + 5% tax 12.15; massage 200 - 20 share = 180.
        assertEquals(java.util.List.of("500.00", "77.00", "423.00", "12.15", "435.15"), java.util.stream.Stream.of(
                "subtotalLabel", "discountLabel", "taxableLabel", "taxLabel", "totalLabel")
                .map(id -> ((Label) robot.lookup("#" + id).query()).getText().replaceAll("[^0-9.]", "")).toList());

        ComboBox<BillingService.Customer> customers = field(pos, "customerSelector");
        ComboBox<BillingService.PaymentMethod> payments = field(pos, "paymentMethodSelector");
        ComboBox<BillingService.StockLocation> locations = field(pos, "stockLocationSelector");
        // The stock location picker defaults to the seeded shop's location.
        assertEquals(shop.location(), locations.getValue().stockLocationId());
        fx(() -> {
            customers.setValue(customers.getItems().getFirst());
            payments.setValue(payments.getItems().stream().filter(m -> m.code().equals("UPI")).findFirst().orElseThrow());
        });
        checkout();

        // The sale row must hold the cashier, the customer, the total, the tax and the discount;
        // the discount is expected as 77 in this concatenated text.
        assertEquals(shop.user() + "|" + customer + "|435.15|12.15|77", text("""
                SELECT created_by_user_id||'|'||customer_id||'|'||total_amount||'|'||tax_amount||'|'||discount_amount
                FROM sales WHERE invoice_number=?""", invoice));
        assertEquals(2, count("SELECT COUNT(*) FROM sales_item i JOIN sales s USING(sales_id) WHERE s.invoice_number=?", invoice));
        assertEquals("UPI|" + shop.user() + "|435.15", text("""
                SELECT m.code||'|'||p.created_by_user_id||'|'||p.amount FROM payment p JOIN payment_method m USING(payment_method_id)
                WHERE p.reference_number=?""", invoice));
        // The stock movement is numbered STK-SALE- plus the invoice number and takes 3 units from
        // the shop's location.
        assertEquals(shop.location() + "|3", text("""
                SELECT t.stock_location_id||'|'||i.quantity FROM stock_transaction t JOIN stock_transaction_item i USING(stock_transaction_id)
                WHERE t.transaction_number=?""", "STK-SALE-" + invoice));
        // A balance of 7 after selling 3 means the seeded stock was 10; a trailing .0 is stripped
        // before comparing.
        assertEquals("7", text("SELECT quantity FROM stock_balance WHERE product_id=?", tea).replaceAll("\\.0+$", ""));
        assertTrue(((Label) robot.lookup("#sale-complete-status").query()).getText().contains(invoice));
        // The next SALES number must sort after the one used, showing the sequence moved on.
        assertTrue(new DocumentNumberService().nextNumber("SALES").compareTo(invoice) > 0);
        robot.clickOn("#newBillButton");
        assertEquals(1, newBills.get());
    }

    @Test
    void anEmptyCartTooMuchQuantityAndADiscountAboveTheItemAreRefused() throws Exception {
        PosController pos = show("/fxml/pos.fxml");
        // Checkout stays disabled while the cart is empty.
        assertTrue(((Button) robot.lookup("#checkoutButton").query()).isDisable());
        // A quantity of 50 is above stock, so a dialog refuses it; it is answered with OK before
        // the next scan.
        scan("8901", "50");
        assertTrue(answerDialog(ButtonType.OK).startsWith("Not enough stock for Green Tea. Available:"));
        scan("8901", "1");
        TableView<BillingService.CartLine> cart = field(pos, "cartTable");
        fx(() -> {
            cart.getSelectionModel().select(0);
            ((TextField) robot.lookup("#lineDiscountField").query()).setText("101");
        });
        robot.clickOn("Apply to selected line");
        assertEquals("Discount cannot exceed the item amount.", ((Label) robot.lookup("#discountError").query()).getText());
    }
}
