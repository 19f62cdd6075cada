/*
 * Two tests, run in a fixed order, on the shared seeded shop. The first opens a cash drawer with
 * 500, records one cash in and one cash out, makes a cash sale, and closes the drawer on an exact
 * count. The second attempts a sales return; its cash refund needs an open drawer, which the first
 * test left closed. The drawer rules are also called directly on the shared CashDrawerService,
 * alongside the screens.
 */
package in.ovid.retailpos.controller;

import static in.ovid.retailpos.controller.BillingScreens.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.service.BillingService;
import in.ovid.retailpos.service.CashDrawerService;
import in.ovid.retailpos.service.SalesReturnService;
import java.math.BigDecimal;
import java.util.List;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Day closing and cash in/out, then the drawer rules, and a sales return against the closed drawer. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReturnsAndDrawerTest {
    /**
     * Used to list sessions and to call the open, move and close rules directly, without the
     * screens.
     */
    private static final CashDrawerService drawer = new CashDrawerService();

    @BeforeAll
    static void setUp() throws Exception {
        seed();
    }

    /**
     * Sets the text on the FX thread instead of typing it, so the field holds exactly the given
     * value.
     */
    private static void type(String id, String value) {
        TextField field = robot.lookup("#" + id).queryAs(TextField.class);
        fx(() -> field.setText(value));
    }

    /** Sells Green Tea at 105.00 each with the payment method and returns the invoice number. */
    private static String sellTea(String quantity, String payment) throws Exception {
        PosController pos = show("/fxml/pos.fxml");
        scan("8901", quantity);
        ComboBox<BillingService.PaymentMethod> payments = field(pos, "paymentMethodSelector");
        // Picks the payment method by its code; orElseThrow fails the test if the code is not
        // offered.
        fx(() -> payments.setValue(payments.getItems().stream().filter(m -> m.code().equals(payment)).findFirst().orElseThrow()));
        checkout();
        return field(pos, "invoiceNumber");
    }

    @Test
    @Order(1)
    void theDrawerIsOpenedMovedAndClosedOnTheCountWithSessionsAndMovementsListed() throws Exception {
        // The "Cash In / Cash Out" entry opens the same drawer screen.
        show("/fxml/cash-in-out.fxml", controller -> {});
        type("openingAmount", "500");
        robot.clickOn("#openButton");
        @SuppressWarnings("unchecked") ComboBox<String> direction = robot.lookup("#direction").queryAs(ComboBox.class);
        // The first movement uses the direction preselected in the combo; the second switches it
        // to Cash out.
        type("movementAmount", "100");
        type("movementReason", "Change from bank");
        robot.clickOn("#moveButton");
        fx(() -> direction.setValue("Cash out"));
        type("movementAmount", "30");
        type("movementReason", "Milk");
        robot.clickOn("#moveButton");
        sellTea("1", "CASH");

        DayClosingController screen = show("/fxml/day-closing.fxml", controller -> {});
        // Worked number: 500 opening + 100 in − 30 out + 105 cash sale = 675.00 expected.
        assertTrue(robot.lookup("#totalsLabel").queryAs(Label.class).getText().endsWith("Expected: ₹ 675.00"),
                robot.lookup("#totalsLabel").queryAs(Label.class).getText());
        // The first listed session is the one opened above.
        long open = drawer.listSessions(shop.user()).getFirst().id();
        // A second open is refused while a drawer is already open.
        assertEquals("A cash drawer is already open.", assertThrows(IllegalArgumentException.class,
                () -> drawer.openDrawer(BigDecimal.ZERO, shop.user())).getMessage());
        // A reason of a single space is rejected just like an empty one.
        assertEquals("Enter a reason up to 500 characters.", assertThrows(IllegalArgumentException.class,
                () -> drawer.recordMovement(open, "IN", BigDecimal.ONE, " ", shop.user())).getMessage());
        // Closing at 670 against 675 expected with an empty note throws.
        assertThrows(IllegalArgumentException.class, () -> drawer.closeDrawer(open, new BigDecimal("670"), "", shop.user()));

        // Counting exactly 675 closes the drawer with zero variance.
        type("countedAmount", "675");
        robot.clickOn("#closeButton");
        answerDialog(ButtonType.OK);
        TableView<CashDrawerService.CashDrawerSession> history = field(screen, "historyTable");
        assertEquals("CLOSED", history.getItems().getFirst().status());
        assertEquals(0, history.getItems().getFirst().variance().signum());
        fx(() -> history.getSelectionModel().select(0));
        TableView<CashDrawerService.CashDrawerMovement> movements = field(screen, "movementTable");
        // Sorting and then reversing the reasons gives a fixed order, whatever order the table
        // lists the movements in.
        assertEquals(List.of("Milk", "Change from bank"), movements.getItems().stream().map(CashDrawerService.CashDrawerMovement::reason).sorted().toList().reversed());
    }

    @Test
    @Order(2)
    void aReturnPutsStockBackAndRecordsTheRefundOnlyWithinTheSoldQuantityAndAnOpenDrawerForCash() throws Exception {
        // Both bills are paid by UPI, so neither puts cash in the drawer; the second one is kept
        // for the return at the end.
        String invoice = sellTea("2", "UPI");
        String nextInvoice = sellTea("1", "UPI");
        // Stock is read after both sales, so the return's effect is exactly +1.
        String stockBefore = text("SELECT quantity FROM stock_balance WHERE product_id=?", tea);
        show("/fxml/sales-return.fxml", controller -> {});
        fx(() -> ((TextField) under("Invoice number")).setText(invoice));
        robot.clickOn("Find Original Bill");
        ComboBox<SalesReturnService.ReturnableLine> line = under("Original bill line");
        assertEquals("Green Tea", line.getValue().name());
        ComboBox<BillingService.PaymentMethod> refund = under("Refund method");
        // The refund method defaults to CASH even though the bill was paid by UPI.
        assertEquals("CASH", refund.getValue().code());
        fx(() -> {
            ((TextField) under("Quantity")).setText("3");
            ((TextField) under("Return reason")).setText("Damaged pack");
        });
        // Finds the status label by its initial prompt; the same label then shows each error and
        // the saved return number.
        Label status = robot.lookup((Label l) -> l.getText() != null && l.getText().startsWith("Review the original")).query();
        robot.clickOn("Return & Refund");
        assertEquals("Return quantity exceeds unreturned whole garments.", status.getText());

        fx(() -> ((TextField) under("Quantity")).setText("1"));
        robot.clickOn("Return & Refund");
        // The first test left the drawer closed, so a cash refund is refused.
        assertEquals("Open the cash drawer before recording a cash payment or refund.", status.getText());

        // Opening the drawer through the service is enough; the screen sees it on the next press.
        drawer.openDrawer(new BigDecimal("200"), shop.user());
        robot.clickOn("Return & Refund");
        assertTrue(status.getText().startsWith("Return saved: RET-"), status.getText());
        String number = status.getText().substring("Return saved: ".length());
        // Worked number: one tea refunded at 105, stored as a REFUND payment whose
        // reference_number is the return number.
        assertEquals("Damaged pack|105|REFUND", text("""
                SELECT r.reason||'|'||CAST(p.amount AS INTEGER)||'|'||p.payment_type FROM sales_return r
                JOIN payment p ON p.reference_number=r.return_number WHERE r.return_number=?""", number));
        // compareTo rather than equals, so a scale difference such as 11 versus 11.00 still
        // matches.
        assertEquals(new BigDecimal(stockBefore).add(BigDecimal.ONE).compareTo(
                new BigDecimal(text("SELECT quantity FROM stock_balance WHERE product_id=?", tea))), 0);
        // The drawer records the 105 refund against its open session.
        assertEquals(0, drawer.listSessions(shop.user()).getFirst().refunds().compareTo(new BigDecimal("105")));

        // Another bill's line is a return of its own, without pressing New Return first.
        fx(() -> ((TextField) under("Invoice number")).setText(nextInvoice));
        robot.clickOn("Find Original Bill");
        robot.clickOn("Return & Refund");
        // The second return gets its own RET- number, different from the first.
        assertTrue(status.getText().startsWith("Return saved: RET-") && !status.getText().endsWith(number), status.getText());
    }
}
