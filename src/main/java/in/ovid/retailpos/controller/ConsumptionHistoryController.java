/*
 * Lists posted consumption issues for one business, filtered by date range and search text, and
 * shows the lines of the selected issue below. refresh rebuilds the business list, commits any
 * typed dates and calls reloadIssues. reloadIssues selects the first row, and that selection fills
 * the detail table through showIssueLines. reverseIssue requires a reason and a confirmation
 * checkbox, calls the service, reloads the list and runs changedAction.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.service.ConsumptionService;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.UserSession;

import java.time.LocalDate;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Lists posted internal-use issues. A correction is recorded as a reversal;
 * the original issue stays in history.
 */
public class ConsumptionHistoryController {

    @FXML private BorderPane rootPane;

    private final ConsumptionService consumptionService = new ConsumptionService();
    private final ComboBox<ConsumptionService.BusinessSummary> businessCombo = new ComboBox<>();
    /**
     * The date range defaults to the first day of the current month through today. All Dates sets
     * both to null.
     */
    private final DatePicker fromDate = new DatePicker(LocalDate.now().withDayOfMonth(1));
    private final DatePicker toDate = new DatePicker(LocalDate.now());
    private final TextField searchField = new TextField();
    private final TableView<ConsumptionService.IssueRecord> issuesTable = new TableView<>();
    private final TableView<ConsumptionService.IssueItem> issueLinesTable = new TableView<>();
    private final Label statusLabel = new Label();
    private final Label selectionLabel = new Label("Select an issue to view its items.");
    /**
     * The reverse button starts disabled; showIssueLines enables it only for an issue that has not
     * been reversed.
     */
    private final Button reverseButton = new Button("Reverse entire issue");
    /**
     * Runs after a successful reversal; the default no-op makes that call safe when no callback
     * was set.
     */
    private Runnable changedAction = () -> {};

    public void setChangedAction(Runnable action) { changedAction = action; }

    @FXML
    public void initialize() {
        issuesTable.setId("consumption-history-issues");
        statusLabel.setId("consumption-history-status");
        rootPane.setPadding(new Insets(18, 20, 18, 20));
        Label title = new Label("Consumption History");
        title.getStyleClass().add("page-title");

        searchField.setPromptText("Issue number, item, recipient or purpose");
        searchField.setPrefWidth(290);
        Button search = new Button("Search / Refresh"); search.setOnAction(e -> refresh());
        // Pressing Enter in the search box runs the same refresh as the button.
        searchField.setOnAction(e -> refresh());
        Button all = new Button("All Dates");
        // Both dates become null, and searchIssues receives them as null.
        all.setOnAction(e -> { fromDate.setValue(null); toDate.setValue(null); refresh(); });
        FlowPane filters = new FlowPane(10, 10,
                ConsumptionController.labeledField("Business", businessCombo), ConsumptionController.labeledField("From", fromDate),
                ConsumptionController.labeledField("To", toDate), ConsumptionController.labeledField("Search", searchField), search, all);

        reverseButton.setId("consumption-reverse");
        reverseButton.setDisable(true);
        reverseButton.setOnAction(e -> reverseIssue());
        VBox top = new VBox(10, title, new Label("Posted internal stock issues. Select a record to see the quantities issued."),
                filters, reverseButton);
        top.setPadding(new Insets(0, 0, 12, 0));
        rootPane.setTop(top);

        ConsumptionController.addColumn(issuesTable, "Issue Number", ConsumptionService.IssueRecord::number, 210);
        ConsumptionController.addColumn(issuesTable, "Date", ConsumptionService.IssueRecord::date, 110);
        ConsumptionController.addColumn(issuesTable, "Store", ConsumptionService.IssueRecord::location, 150);
        ConsumptionController.addColumn(issuesTable, "Issued To", ConsumptionService.IssueRecord::issuedTo, 160);
        ConsumptionController.addColumn(issuesTable, "Purpose", ConsumptionService.IssueRecord::purpose, 230);
        ConsumptionController.addColumn(issuesTable, "Issued By", ConsumptionService.IssueRecord::operator, 160);
        ConsumptionController.addColumn(issuesTable, "Items", issue -> Integer.toString(issue.items()), 70);
        // The reversal columns show an empty string when the issue has no reversal data.
        ConsumptionController.addColumn(issuesTable, "Reversal", issue -> issue.reversalNumber() == null ? "" : issue.reversalNumber(), 180);
        ConsumptionController.addColumn(issuesTable, "Reversed by", issue -> issue.reversedBy() == null ? "" : issue.reversedBy(), 150);
        ConsumptionController.addColumn(issuesTable, "Reversed at (UTC)", issue -> issue.reversedAt() == null ? "" : issue.reversedAt(), 175);
        ConsumptionController.addColumn(issuesTable, "Reversal reason", issue -> issue.reversalReason() == null ? "" : issue.reversalReason(), 220);
        issuesTable.setPlaceholder(new Label("No consumption issues match these filters."));

        ConsumptionController.addColumn(issueLinesTable, "Item", ConsumptionService.IssueItem::product, 430);
        ConsumptionController.addColumn(issueLinesTable, "Unit", ConsumptionService.IssueItem::unit, 110);
        ConsumptionController.addColumn(issueLinesTable, "Quantity", line -> ConsumptionController.formatQuantity(line.quantity()), 130);
        issueLinesTable.setPlaceholder(new Label("Select an issue above."));
        VBox details = new VBox(8, selectionLabel, issueLinesTable);
        VBox.setVgrow(issueLinesTable, Priority.ALWAYS);
        SplitPane split = new SplitPane(issuesTable, details);
        split.setOrientation(Orientation.VERTICAL);
        split.setDividerPositions(0.60);
        rootPane.setCenter(split);

        VBox bottom = new VBox(statusLabel); bottom.setPadding(new Insets(10, 0, 0, 0));
        rootPane.setBottom(bottom);

        // Each selection change, including clearing it, refreshes the detail table and the reverse
        // button.
        issuesTable.getSelectionModel().selectedItemProperty().addListener((o, old, issue) -> showIssueLines(issue));
        // Choosing another business reloads its issues with the current filters.
        businessCombo.valueProperty().addListener((o, old, selected) -> reloadIssues());
        refresh();
        LanguageManager.getInstance().registerNode(rootPane);
    }

    public void refresh() {
        try {
            var previous = businessCombo.getValue();
            // Businesses with consumption disabled are still listed if they have history, so old
            // issues stay viewable.
            businessCombo.getItems().setAll(consumptionService.listBusinesses().stream()
                    .filter(b -> b.enabled() || b.history()).toList());
            // Keeps the previous business if its id is still listed, otherwise picks the first, or
            // null.
            businessCombo.setValue(businessCombo.getItems().stream()
                    .filter(b -> previous != null && b.id() == previous.id()).findFirst()
                    .orElse(businessCombo.getItems().isEmpty() ? null : businessCombo.getItems().getFirst()));
            // Ensure a just-edited date field is searched instead of its old value.
            fromDate.commitValue();
            toDate.commitValue();
            reloadIssues();
        } catch (Exception e) { ConsumptionController.showError(statusLabel, e); }
    }

    private void reloadIssues() {
        // Both tables are cleared before the search, so an early return or a failure leaves them
        // empty.
        issuesTable.getItems().clear(); issueLinesTable.getItems().clear();
        selectionLabel.setText("Select an issue to view its items.");
        try {
            if (businessCombo.getValue() == null) {
                statusLabel.setText("No businesses with consumption enabled or recorded history."); return;
            }
            issuesTable.setItems(FXCollections.observableArrayList(consumptionService.searchIssues(
                    businessCombo.getValue().id(), fromDate.getValue(), toDate.getValue(), searchField.getText())));
            // For example, "3 issue(s)" becomes "3 issue(s) · Consumption disabled; history
            // retained." for a disabled business.
            statusLabel.setText(issuesTable.getItems().size() + " issue(s)"
                    + (businessCombo.getValue().enabled() ? "" : " · Consumption disabled; history retained."));
            // Selecting the first row fires the selection listener, which fills the detail table.
            if (!issuesTable.getItems().isEmpty()) issuesTable.getSelectionModel().selectFirst();
        } catch (Exception e) { ConsumptionController.showError(statusLabel, e); }
    }

    private void showIssueLines(ConsumptionService.IssueRecord issue) {
        issueLinesTable.getItems().clear();
        // The button state is set before the early return, so clearing the selection also disables
        // it.
        reverseButton.setDisable(issue == null || issue.reversalNumber() != null);
        if (issue == null || businessCombo.getValue() == null) {
            return;
        }
        try {
            issueLinesTable.getItems().setAll(consumptionService.listIssueLines(
                    businessCombo.getValue().id(), issue.id()));
            // The heading changes only when the lines load. reloadIssues restores the prompt text.
            selectionLabel.setText(issue.number() + " · " + issue.date() + " · " + issue.location());
        } catch (Exception e) { ConsumptionController.showError(statusLabel, e); }
    }

    private void reverseIssue() {
        ConsumptionService.IssueRecord selected = issuesTable.getSelectionModel().getSelectedItem();
        // These checks repeat the button's disable conditions against the current selection and
        // business.
        if (selected == null || businessCombo.getValue() == null || selected.reversalNumber() != null) {
            return;
        }
        Dialog<ButtonType> confirm = new Dialog<>();
        confirm.setTitle("Reverse consumption issue");
        confirm.setHeaderText("Reverse all quantities in " + selected.number()
                + "? Use only when the issue was recorded incorrectly and ALL the stock is physically present at the original store.");
        TextField reason = new TextField();
        reason.setPromptText("Correction reason (required)");
        reason.setId("consumption-reversal-reason");
        CheckBox physicalConfirmation = new CheckBox("I confirmed all these items are physically present at the original store.");
        physicalConfirmation.setWrapText(true);
        physicalConfirmation.setId("consumption-reversal-confirm");
        ButtonType confirmButton = new ButtonType("Reverse issue", ButtonBar.ButtonData.OK_DONE);
        confirm.getDialogPane().getButtonTypes().addAll(confirmButton, ButtonType.CANCEL);
        confirm.getDialogPane().setContent(new VBox(10, reason, physicalConfirmation));
        // The confirm button is enabled only when the box is ticked and the reason is not empty. A
        // reason of only spaces is still accepted.
        confirm.getDialogPane().lookupButton(confirmButton).disableProperty().bind(
                physicalConfirmation.selectedProperty().not().or(reason.textProperty().isEmpty()));
        // Closing the dialog counts as Cancel.
        if (ThemedDialogs.showDialog(confirm).orElse(ButtonType.CANCEL) != confirmButton) {
            return;
        }
        try {
            String number = consumptionService.reverseIssue(businessCombo.getValue().id(), selected.id(),
                    reason.getText(), physicalConfirmation.isSelected(), UserSession.getInstance().getUserId());
            // The status is set after reloadIssues, because reloadIssues overwrites the status
            // with the issue count.
            reloadIssues();
            changedAction.run();
            statusLabel.setText("Reversal " + number + " recorded. Original issue remains in history.");
        } catch (Exception e) { ConsumptionController.showError(statusLabel, e); }
    }
}
