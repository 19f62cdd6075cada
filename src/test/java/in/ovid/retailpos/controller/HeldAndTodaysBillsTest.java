/*
 * Exercises held bills and today's bills through the POS, held-bills and todays-bills views. It
 * uses the shop, products and helpers of BillingScreens, seeded once for the class. holdTea is the
 * building block: each call opens a new bill, scans one Green Tea and holds it under that bill's
 * invoice number. The first test resumes one held bill into a POS view and completes it, cancels
 * the other with a reason, and sets the expiry days from the list. The second test calls
 * cancelExpiredHeldBills directly on back-dated rows and sets the expiry days to 0 at its end.
 */
package in.ovid.retailpos.controller;

import static in.ovid.retailpos.controller.BillingScreens.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.BillingService;
import in.ovid.retailpos.service.HeldBillService;
import in.ovid.retailpos.service.SalesHistory;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Held bills (hold, list, resume and complete, cancel, expiry) and today's bills. */
class HeldAndTodaysBillsTest {
    /**
     * Reads and changes held bills and the expiry setting outside the UI.
     */
    private static final HeldBillService held = new HeldBillService();

    @BeforeAll
    static void setUp() throws Exception {
        seed();
    }

    /** Types the answer into the open text dialog and confirms it. */
    private static void answerDialog(String answer) {
        // Finds the text field inside the open dialog pane, and fails if no such dialog is open.
        TextField input = robot.lookup(".dialog-pane .text-field").queryAs(TextField.class);
        fx(() -> input.setText(answer));
        // The qualified call picks the BillingScreens button helper, not this one-argument
        // overload.
        BillingScreens.answerDialog(ButtonType.OK);
    }

    /** Holds a bill of one Green Tea from a fresh bill tab and returns its number. */
    private static String holdTea() throws Exception {
        PosController pos = show("/fxml/pos.fxml");
        scan("8901", "1");
        robot.clickOn("#holdButton");
        // The held bill's number is the invoice number the POS got on load, read from the
        // controller's private field.
        String number = field(pos, "invoiceNumber");
        // Exactly one held row with that number shows the hold was saved once.
        assertEquals(1, count("SELECT COUNT(*) FROM held_bill WHERE hold_number=?", number));
        return number;
    }

    /** Opens held-bills.fxml wired as MainController.openScreenTab wires it; resumed ids are collected. */
    private static HeldBillsController heldBills(List<Long> resumed) throws Exception {
        // setOpenCartCheck(id -> false) reports no bill as open in a tab, and resumed ids are
        // added to the caller's list instead of opening a tab.
        return show("/fxml/held-bills.fxml", controller -> {
            ((HeldBillsController) controller).setResumeAction(resumed::add);
            ((HeldBillsController) controller).setOpenCartCheck(id -> false);
        });
    }

    @Test
    void aHeldBillIsListedResumedAndCompletedAnotherCancelledAndTheExpiryDaysSet() throws Exception {
        // Two bills held from two fresh POS views get two different invoice numbers.
        String kept = holdTea(), dropped = holdTea();
        List<Long> resumed = new ArrayList<>();
        HeldBillsController list = heldBills(resumed);
        TableView<HeldBillService.HeldBillSummary> table = field(list, "tableView");
        // The numbers are compared as sets because the list order is not what is tested.
        assertEquals(Set.of(kept, dropped), Set.copyOf(table.getItems().stream().map(HeldBillService.HeldBillSummary::number).toList()));

        // Searching for the kept number before selecting row 0 makes that row the kept bill.
        robot.clickOn("#searchField").write(kept).type(javafx.scene.input.KeyCode.ENTER);
        fx(() -> table.getSelectionModel().select(0));
        robot.clickOn("#resumeButton");
        // The id collected by the resume action is loaded and handed to a new POS view, as the
        // main window would do.
        HeldBillService.HeldBill bill = held.loadHeldBill(resumed.getFirst());
        PosController pos = show("/fxml/pos.fxml", controller -> ((PosController) controller).resumeHeldBill(bill));
        assertEquals(kept, field(pos, "invoiceNumber"));
        ComboBox<BillingService.PaymentMethod> payments = field(pos, "paymentMethodSelector");
        ComboBox<BillingService.StockLocation> locations = field(pos, "stockLocationSelector");
        // The first payment method and the first stock location are chosen so checkout has both.
        fx(() -> {
            payments.setValue(payments.getItems().getFirst());
            locations.setValue(locations.getItems().getFirst());
        });
        checkout();
        // Completing the resumed bill must mark its held row RELEASED, found through the sale with
        // the same invoice number.
        assertEquals("RELEASED", text("SELECT h.status FROM held_bill h JOIN sales s USING(sales_id) WHERE s.invoice_number=?", kept));

        list = heldBills(resumed);
        TableView<HeldBillService.HeldBillSummary> remaining = field(list, "tableView");
        // Only the dropped bill is left, so row 0 is the bill cancelled below.
        assertEquals(List.of(dropped), remaining.getItems().stream().map(HeldBillService.HeldBillSummary::number).toList());
        fx(() -> remaining.getSelectionModel().select(0));
        robot.clickOn("#cancelButton");
        answerDialog("Customer left");
        // Status and cancellation reason are joined with a bar so one query checks both.
        assertEquals("CANCELLED|Customer left", text("""
                SELECT h.status||'|'||c.reason FROM held_bill h JOIN held_bill_cancellation c USING(held_bill_id) WHERE h.hold_number=?""", dropped));

        robot.clickOn("Expiry settings");
        answerDialog("3");
        assertEquals(3, held.getExpiryDays());
    }

    @Test
    void onlyHeldBillsUnsavedForTheExpiryDaysAndNotOpenInATabAreCancelled() throws Exception {
        held.setExpiryDays(2, shop.user());
        // Three bills are held: overdue and open are back-dated below, and recent keeps its fresh
        // timestamp.
        String overdue = holdTea(), open = holdTea(), recent = holdTea();
        try (Connection c = RetailDatabase.openConnection(); var s = c.prepareStatement(
                "UPDATE held_bill SET updated_at=datetime('now','-2 days','-1 minute') WHERE hold_number IN (?,?)")) {
            s.setString(1, overdue);
            s.setString(2, open);
            s.executeUpdate();
        }
        // count parses the first column as a long, so it doubles here as a way to fetch the held
        // bill id.
        long openId = count("SELECT held_bill_id FROM held_bill WHERE hold_number=?", open);
        // openId is passed as a bill open in a tab, so of the two back-dated bills only overdue is
        // cancelled, giving a count of 1.
        assertEquals(1, held.cancelExpiredHeldBills(Set.of(openId)));
        // Ordering by id gives the hold order overdue, open, recent.
        assertEquals("CANCELLED HELD HELD", text("""
                SELECT group_concat(status,' ') FROM (SELECT status FROM held_bill WHERE hold_number IN (?,?,?) ORDER BY held_bill_id)""",
                overdue, open, recent));
        // Puts the expiry days back to 0 once the check is done.
        held.setExpiryDays(0, shop.user());
    }

    @Test
    void todaysBillsAreListedSearchedPreviewedAndReprinted() throws Exception {
        PosController pos = show("/fxml/pos.fxml");
        scan("8901", "1");
        checkout();
        String invoice = field(pos, "invoiceNumber");
        TodaysBillsController bills = show("/fxml/todays-bills.fxml", controller -> {});
        TableView<SalesHistory.SalesRecord> table = field(bills, "tableView");
        // The bill just completed is listed under the signed-in owner's display name.
        assertTrue(table.getItems().stream().anyMatch(bill -> bill.invoice().equals(invoice) && bill.cashier().equals("Owner")));
        // Typing the last six characters of the invoice number must narrow the list to this bill
        // alone.
        robot.clickOn("#searchField").write(invoice.substring(invoice.length() - 6));
        assertEquals(List.of(invoice), table.getItems().stream().map(SalesHistory.SalesRecord::invoice).toList());
        fx(() -> table.getSelectionModel().select(0));
        robot.clickOn("#previewButton");
        assertTrue(robot.lookup("#customer-invoice-text").queryAs(TextArea.class).getText().contains(invoice));
        robot.clickOn("#customer-invoice-print");
        // The seeded shop has no bill printer, so printing must answer with the setup message.
        assertTrue(robot.lookup("#customer-invoice-print-status").queryLabeled().getText().startsWith("Configure the bill printer"));
    }
}
