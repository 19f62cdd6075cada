/*
 * Lists held bills from HeldBillService, filtered by the search text and switched between active
 * holds and cancelled ones by the showCancelled box. Resume and Cancel act on the selected active
 * hold, and both buttons are disabled while cancelled records are shown. Resuming hands the hold
 * id to a callback the host sets, and cancelling asks for a reason and refuses while the host
 * reports that hold open in a cart. A separate dialog sets the number of days after which held
 * bills are cancelled automatically.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.HeldBillService;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.UserSession;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongPredicate;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;

/** Browser for held bills and their cancellation records. */
public class HeldBillsController {

    @FXML private TextField searchField;
    @FXML private TableView<HeldBillService.HeldBillSummary> tableView;
    @FXML private Label statusLabel;
    @FXML private Button resumeButton;
    @FXML private Button cancelButton;
    @FXML private CheckBox showCancelled;

    private final HeldBillService heldBillService = new HeldBillService();
    /**
     * Null until setResumeAction is called; until then resume does nothing.
     */
    private Consumer<Long> resumeAction;
    /**
     * Reports every hold as open until the host supplies a real check, so cancel refuses every
     * hold by default.
     */
    private LongPredicate openCartCheck = holdId -> true;

    @FXML
    public void initialize() {
        // One formatter is taken here and reused for every Total cell.
        BillingSettingsService.MoneyFormatter money = BillingSettingsService.moneyFormatter();
        addColumn("Bill Number", HeldBillService.HeldBillSummary::number, 180);
        addColumn("Customer", HeldBillService.HeldBillSummary::customer, 230);
        addColumn("Held At", HeldBillService.HeldBillSummary::heldAt, 180);
        addColumn("Operator", HeldBillService.HeldBillSummary::operator, 180);
        addColumn("Total", bill -> money.formatMoney(bill.total()), 140);
        addColumn("Cancelled at (UTC)", HeldBillService.HeldBillSummary::cancelledAt, 180);
        addColumn("Cancelled by", HeldBillService.HeldBillSummary::cancelledBy, 160);
        addColumn("Cancellation reason", HeldBillService.HeldBillSummary::cancelReason, 240);
        tableView.setPlaceholder(new Label("No held bills"));
        // Both buttons need a selection and are off in the cancelled view, whose rows can be
        // neither resumed nor cancelled again.
        resumeButton.disableProperty()
                .bind(tableView.getSelectionModel().selectedItemProperty().isNull().or(showCancelled.selectedProperty()));
        cancelButton.disableProperty()
                .bind(tableView.getSelectionModel().selectedItemProperty().isNull().or(showCancelled.selectedProperty()));
        // Switching between active and cancelled holds reloads the list straight away.
        showCancelled.selectedProperty().addListener((observable, oldValue, newValue) -> refresh());
        // Double-click and Enter both resume; Enter is consumed so the table does not also handle
        // it.
        tableView.setOnMouseClicked(event -> { if (event.getClickCount() == 2) resume(); });
        tableView.setOnKeyPressed(event -> { if (event.getCode() == KeyCode.ENTER) { resume(); event.consume(); } });
        // Search runs only when Enter is pressed in the field, not on every keystroke.
        searchField.setOnAction(event -> refresh());
        refresh();
    }

    /**
     * Each column shows a string taken from the row's summary, wrapped read-only since cells are
     * never edited.
     */
    private void addColumn(String title, Function<HeldBillService.HeldBillSummary, String> mapper,
                           double width) {
        TableColumn<HeldBillService.HeldBillSummary, String> column = new TableColumn<>(title);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(mapper.apply(data.getValue())));
        column.setPrefWidth(width);
        tableView.getColumns().add(column);
    }

    public void setResumeAction(Consumer<Long> resumeAction) { this.resumeAction = resumeAction; }

    public void setOpenCartCheck(LongPredicate openCartCheck) {
        this.openCartCheck = openCartCheck;
    }

    /**
     * Replaces the whole list on each call; the status label shows just the row count.
     */
    @FXML
    public void refresh() {
        try {
            tableView.setItems(FXCollections.observableArrayList(
                    heldBillService.listHeldBillsByState(searchField.getText(), showCancelled.isSelected())));
            statusLabel.setText(Integer.toString(tableView.getItems().size()));
        } catch (Exception exception) {
            // A failed load leaves the table empty rather than showing the previous results, and
            // reports the error both in the status label and in a translated alert.
            tableView.getItems().clear();
            statusLabel.setText(LanguageManager.getInstance().translateText("Unable to load held bills"));
            Alert alert = new Alert(Alert.AlertType.ERROR, UserErrorHandler.toDisplayText(exception));
            alert.setHeaderText(null);
            LanguageManager.getInstance().translateNode(alert.getDialogPane());
            ThemedDialogs.showAlert(alert);
        }
    }

    @FXML
    private void resume() {
        HeldBillService.HeldBillSummary selected = tableView.getSelectionModel().getSelectedItem();
        // Repeats the button's conditions because double-click and Enter call this without going
        // through the disabled button.
        if (selected != null && !showCancelled.isSelected() && resumeAction != null) {
            resumeAction.accept(selected.id());
        }
    }

    /**
     * Prefills the dialog with the current setting; a closed dialog changes nothing.
     */
    @FXML
    private void expirySettings() {
        try {
            TextInputDialog dialog = new TextInputDialog(Integer.toString(heldBillService.getExpiryDays()));
            dialog.setTitle("Held bill expiry");
            dialog.setHeaderText("Automatically cancel old held bills");
            dialog.setContentText("Days since last save (0 disables):");
            Optional<String> input = ThemedDialogs.showDialog(dialog);
            if (input.isEmpty()) return;
            int days;
            // Surrounding spaces are trimmed before parsing.
            try {
                days = Integer.parseInt(input.get().trim());
            } catch (NumberFormatException invalid) {
                // Becomes the status message through the outer catch; the 0–3650 range in the text
                // is not checked here, so the parsed number goes to setExpiryDays as typed.
                throw new IllegalArgumentException("Enter a whole number of days from 0 to 3650.");
            }
            // The current user id is passed along with the new value.
            heldBillService.setExpiryDays(days, UserSession.getInstance().getUserId());
            statusLabel.setText(days == 0
                    ? "Automatic cancellation disabled."
                    : "Held bills expire after " + days + " days since the last save.");
        } catch (Exception exception) {
            statusLabel.setText(UserErrorHandler.toDisplayText(exception));
        }
    }

    @FXML
    private void cancel() {
        HeldBillService.HeldBillSummary selected = tableView.getSelectionModel().getSelectedItem();
        // Guards the same states as the disabled button, for when the button's binding has not
        // caught up.
        if (selected == null || showCancelled.isSelected()) return;
        // Checked before the dialog so the user is not asked for a reason that could not be used.
        if (openCartCheck.test(selected.id())) {
            statusLabel.setText("Close the resumed bill tab before cancelling its saved hold.");
            return;
        }
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Cancel held bill");
        dialog.setHeaderText("Cancel saved hold " + selected.number() + "?");
        dialog.setContentText("Reason (required):");
        Optional<String> reason = ThemedDialogs.showDialog(dialog);
        // Cancelling the dialog leaves the hold untouched; the reason text goes to the service
        // unchanged, without trimming.
        if (reason.isEmpty()) return;
        try {
            // The bill may have been resumed while the dialog was open
            if (openCartCheck.test(selected.id())) {
                throw new IllegalArgumentException("Close the resumed bill tab before cancelling its saved hold.");
            }
            // Uses the summary selected before the dialog opened, so the hold cancelled is the one
            // named in the prompt.
            heldBillService.cancelHeldBill(selected.id(), reason.get(), UserSession.getInstance().getUserId());
            // Refreshing first and then setting the status keeps the confirmation visible, because
            // refresh replaces the status with the row count.
            refresh();
            statusLabel.setText("Held bill " + selected.number() + " cancelled.");
        } catch (Exception exception) {
            statusLabel.setText(UserErrorHandler.toDisplayText(exception));
        }
    }
}
