/*
 * Drives a cash drawer screen: it lists drawer sessions from CashDrawerService, treats the first
 * session whose status is OPEN as the active drawer, and lets the user open a drawer, record cash
 * in or out against it, and close it with a counted amount. Each action calls the service with the
 * current user id and then re-runs refresh. refresh reloads the session list, clears the movement
 * table and works out the active drawer and button states again. Selecting a history row loads
 * that session's movements and totals, apart from the active drawer. Failures are reported as text
 * in the status label.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.CashDrawerService;
import in.ovid.retailpos.service.CashDrawerService.CashDrawerMovement;
import in.ovid.retailpos.service.CashDrawerService.CashDrawerSession;
import in.ovid.retailpos.service.UserSession;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public final class DayClosingController {

    @FXML private TextField openingAmount;
    @FXML private TextField movementAmount;
    @FXML private TextField movementReason;
    @FXML private TextField countedAmount;
    @FXML private TextField closeReason;
    @FXML private ComboBox<String> direction;
    @FXML private Label statusLabel;
    @FXML private Label totalsLabel;
    @FXML private Label selectedTotalsLabel;
    @FXML private Button openButton;
    @FXML private Button moveButton;
    @FXML private Button closeButton;
    @FXML private TableView<CashDrawerSession> historyTable;
    @FXML private TableView<CashDrawerMovement> movementTable;

    private final CashDrawerService drawerService = new CashDrawerService();
    /**
     * Set only by refresh: the first listed session with status OPEN, or null. movement and
     * closeDrawer act on its id, so they depend on refresh having run and on their buttons being
     * disabled while it is null.
     */
    private CashDrawerSession selectedDrawer;

    /**
     * Read on each service call, so every action uses the user in the session at the moment it
     * runs.
     */
    private Long currentUserId() { return UserSession.getInstance().getUserId(); }

    @FXML
    private void initialize() {
        direction.setItems(FXCollections.observableArrayList("Cash in", "Cash out"));
        direction.getSelectionModel().selectFirst();
        addHistoryColumn("Opened (UTC)", CashDrawerSession::opened);
        addHistoryColumn("Opened by", CashDrawerSession::openedBy);
        addHistoryColumn("Status", CashDrawerSession::status);
        addHistoryColumn("Opening", session -> formatAmount(session.opening()));
        addHistoryColumn("Expected", session -> formatAmount(session.expected()));
        addHistoryColumn("Counted", session -> formatAmount(session.counted()));
        addHistoryColumn("Variance", session -> formatAmount(session.variance()));
        addHistoryColumn("Closed (UTC)", CashDrawerSession::closed);
        addHistoryColumn("Closed by", CashDrawerSession::closedBy);
        addHistoryColumn("Closing note", CashDrawerSession::note);
        // Runs before the selection listener is attached, so this first load does not call
        // loadMovements.
        refresh();

        addMovementColumn("Time (UTC)", CashDrawerMovement::time);
        addMovementColumn("Direction", CashDrawerMovement::direction);
        addMovementColumn("Amount", movement -> formatAmount(movement.amount()));
        addMovementColumn("Reason", CashDrawerMovement::reason);
        addMovementColumn("Recorded by", CashDrawerMovement::user);
        // A null selection goes through loadMovements too, which empties the movement table and
        // shows the prompt text.
        historyTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, older, selected) -> loadMovements(selected));
    }

    private void addMovementColumn(String name,
                                   Function<CashDrawerMovement, String> value) {
        TableColumn<CashDrawerMovement, String> column = new TableColumn<>(name);
        column.setPrefWidth(145);
        // The mapping function runs against the row object whenever the cell value is requested.
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(value.apply(data.getValue())));
        movementTable.getColumns().add(column);
    }

    /**
     * For a null session it shows an empty list and a prompt. Otherwise it fetches movements by
     * session id and builds the totals line from the session's own receipt, refund, cash-in and
     * cash-out fields, not from the fetched movements.
     */
    private void loadMovements(CashDrawerSession session) {
        try {
            movementTable.setItems(FXCollections.observableArrayList(
                    session == null ? List.of()
                            : drawerService.listMovements(session.id(), currentUserId())));
            selectedTotalsLabel.setText(session == null
                    ? "Select a drawer to inspect its movements."
                    : "Selected drawer: receipts " + formatAmount(session.receipts())
                    + ", refunds/payments " + formatAmount(session.refunds())
                    + ", cash in " + formatAmount(session.cashIn())
                    + ", cash out " + formatAmount(session.cashOut()));
        } catch (Exception exception) {
            showError(exception);
        }
    }

    private String formatAmount(BigDecimal amount) {
        // Null amounts render as an empty string. Other amounts are formatted with billing
        // settings that are loaded again on every call.
        return amount == null ? "" : BillingSettingsService.loadSettings().money(amount);
    }

    private void addHistoryColumn(String name, Function<CashDrawerSession, String> value) {
        TableColumn<CashDrawerSession, String> column = new TableColumn<>(name);
        column.setPrefWidth(125);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(value.apply(data.getValue())));
        historyTable.getColumns().add(column);
    }

    @FXML
    private void refresh() {
        try {
            List<CashDrawerSession> sessions = drawerService.listSessions(currentUserId());
            historyTable.setItems(FXCollections.observableArrayList(sessions));
            // Cleared because the session rows the movements belonged to have just been replaced.
            movementTable.getItems().clear();
            // Only the first OPEN session counts. With none, Open is enabled and Move and Close
            // are disabled; with one, it is the reverse.
            selectedDrawer = sessions.stream()
                    .filter(session -> session.status().equals("OPEN")).findFirst().orElse(null);
            openButton.setDisable(selectedDrawer != null);
            moveButton.setDisable(selectedDrawer == null);
            closeButton.setDisable(selectedDrawer == null);
            if (selectedDrawer == null) {
                totalsLabel.setText("No drawer open. Open a drawer before accepting cash once drawer tracking has been started.");
            } else {
                totalsLabel.setText("Opening: " + formatAmount(selectedDrawer.opening())
                        + "   Cash sales/receipts: " + formatAmount(selectedDrawer.receipts())
                        + "   Cash refunds/payments: " + formatAmount(selectedDrawer.refunds())
                        + "   Cash in: " + formatAmount(selectedDrawer.cashIn())
                        + "   Cash out: " + formatAmount(selectedDrawer.cashOut())
                        + "   Expected: " + formatAmount(selectedDrawer.expected()));
            }
            statusLabel.setText("Cash payments before drawer tracking began are not included. Times are UTC.");
        } catch (Exception exception) {
            // On a load failure every action button is disabled and selectedDrawer is reset, so no
            // action can target a stale drawer.
            selectedDrawer = null;
            openButton.setDisable(true);
            moveButton.setDisable(true);
            closeButton.setDisable(true);
            statusLabel.setText("Unable to load drawer: " + exception.getMessage());
        }
    }

    @FXML
    private void openDrawer() {
        try {
            // parseAmount runs first; if it throws, nothing reaches the service and the typed
            // amount stays in the field.
            drawerService.openDrawer(
                    BillingSettingsService.parseAmount(openingAmount.getText()), currentUserId());
            openingAmount.clear();
            refresh();
        } catch (Exception exception) {
            showError(exception);
        }
    }

    @FXML
    private void movement() {
        try {
            // Requires a non-null selectedDrawer, which refresh guards by disabling Move
            // otherwise. "Cash in" maps to IN and any other choice to OUT.
            drawerService.recordMovement(selectedDrawer.id(),
                    direction.getValue().equals("Cash in") ? "IN" : "OUT",
                    BillingSettingsService.parseAmount(movementAmount.getText()),
                    movementReason.getText(), currentUserId());
            movementAmount.clear();
            movementReason.clear();
            refresh();
        } catch (Exception exception) {
            showError(exception);
        }
    }

    @FXML
    private void closeDrawer() {
        try {
            // Parsed before the confirmation, so bad input fails without a dialog, and the dialog
            // shows the parsed value.
            BigDecimal counted = BillingSettingsService.parseAmount(countedAmount.getText());
            Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                    "Close with counted cash " + formatAmount(counted)
                            + "? The drawer cannot be reopened after closing.",
                    ButtonType.OK, ButtonType.CANCEL);
            // A dismissed dialog gives an empty Optional, treated as Cancel, so only an explicit
            // OK proceeds.
            if (ThemedDialogs.showDialog(confirmation)
                    .orElse(ButtonType.CANCEL) != ButtonType.OK) {
                return;
            }
            drawerService.closeDrawer(selectedDrawer.id(), counted, closeReason.getText(),
                    currentUserId());
            // Inputs are cleared only after the service accepted the close.
            countedAmount.clear();
            closeReason.clear();
            refresh();
        } catch (Exception exception) {
            showError(exception);
        }
    }

    private void showError(Exception exception) {
        // Exceptions without a message fall back to a generic line.
        statusLabel.setText(exception.getMessage() == null
                ? "Unable to complete drawer action." : exception.getMessage());
    }
}
