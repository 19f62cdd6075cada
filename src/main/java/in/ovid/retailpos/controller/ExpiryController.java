/*
 * Builds an expiry and disposal screen in code inside the FXML root pane: a policy bar, search
 * filters, two tabbed tables for stock batches and past disposals, and an action bar. refresh
 * pulls the expiry policy, batch rows and disposals from ExpiryStockService using the search text
 * and the alerts-only flag. It then updates the summary counts and works out which buttons are
 * enabled. Disposing a batch or recording expiry for undated stock calls the service, clears
 * inputs, reloads the tables and runs the changedAction callback supplied by the host. requestId
 * is a random token sent with each disposal.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.EnterKeySubmit;
import in.ovid.retailpos.component.QuantityField;
import in.ovid.retailpos.service.ExpiryStockService;
import in.ovid.retailpos.service.ExpiryStockService.DisposalRecord;
import in.ovid.retailpos.service.ExpiryStockService.ExpiryPolicy;
import in.ovid.retailpos.service.ExpiryStockService.StockBatchRow;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.UserSession;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ExpiryController {

    @FXML private BorderPane rootPane;

    private final ExpiryStockService expiryService = new ExpiryStockService();
    private final TableView<StockBatchRow> batchTable = new TableView<>();
    private final TableView<DisposalRecord> disposalTable = new TableView<>();
    private final TextField searchField = new TextField();
    private final CheckBox alertsOnlyBox = new CheckBox("Alerts only");
    private final ComboBox<String> policyBox = new ComboBox<>();
    private final TextField warnDaysField = new TextField("7");
    private final QuantityField quantityField = new QuantityField();
    private final DatePicker disposalDatePicker = new DatePicker(LocalDate.now());
    private final DatePicker expiryDatePicker = new DatePicker();
    private final TextField reasonField = new TextField("Expired");
    private final Label messageLabel = new Label();
    private final Label summaryLabel = new Label();
    private final Button disposeButton = new Button("Dispose Selected Batch");
    private final Button recordExpiryButton = new Button("Record Existing Stock Expiry");
    private final Button savePolicyButton = new Button("Save Policy");
    /**
     * Passed to recordDisposal. It stays the same across retries of a failed disposal for one
     * selection and is replaced after a success or when the selection changes.
     */
    private String requestId = UUID.randomUUID().toString();
    /**
     * The no-op default lets hosts skip setChangedAction. It runs after policy saves, disposals
     * and expiry recording.
     */
    private Runnable changedAction = () -> {};

    public void setChangedAction(Runnable changedAction) { this.changedAction = changedAction; }

    @FXML
    public void initialize() {
        rootPane.setPadding(new Insets(18, 20, 18, 20));
        Label title = new Label("Expiry & Disposal");
        title.getStyleClass().add("page-title");
        Label note = new Label("Expired stock remains in inventory until disposal is recorded. Sales and consumption use the first-expiring eligible batches; check the physical label when picking stock.");
        note.setWrapText(true);
        policyBox.getItems().setAll("Block expired stock", "Warn and allow expired stock");
        warnDaysField.setPrefWidth(65);
        searchField.setPromptText("Search item, batch or reason");
        searchField.setPrefWidth(280);
        Button refresh = new Button("Refresh");
        refresh.setOnAction(event -> refresh());
        searchField.setOnAction(event -> refresh());
        // Starts in alerts-only mode, so the first refresh asks the service for alert rows only.
        alertsOnlyBox.setSelected(true);
        alertsOnlyBox.setOnAction(event -> refresh());
        savePolicyButton.setOnAction(event -> {
            try {
                // Index 0 maps to BLOCK and the other option to WARN. For example, "Warn and allow
                // expired stock" with " 10 " saves WARN and 10. Non-numeric warn days throw
                // NumberFormatException, which is shown in the message label, and nothing is
                // saved.
                if (policyBox.getSelectionModel().getSelectedIndex() < 0) throw new IllegalArgumentException("Select the expiry policy.");
                expiryService.saveExpiryPolicy(policyBox.getSelectionModel().getSelectedIndex() == 0 ? "BLOCK" : "WARN",
                        Integer.parseInt(warnDaysField.getText().trim()));
                refresh();
                changedAction.run();
                messageLabel.setText("Expiry policy saved.");
            } catch (Exception exception) { ConsumptionController.showError(messageLabel, exception); }
        });
        FlowPane policyBar = new FlowPane(10, 8,
                ConsumptionController.labeledField("Expired stock", policyBox),
                ConsumptionController.labeledField("Warn days before expiry", warnDaysField), savePolicyButton);
        EnterKeySubmit.setSubmitButton(policyBar, savePolicyButton);
        HBox filters = new HBox(10, searchField, alertsOnlyBox, refresh);
        HBox.setHgrow(searchField, Priority.ALWAYS);
        VBox top = new VBox(10, title, note, policyBar, filters, summaryLabel);
        top.setPadding(new Insets(0, 0, 12, 0));
        rootPane.setTop(top);

        ConsumptionController.addColumn(batchTable, "Status", StockBatchRow::status, 130);
        ConsumptionController.addColumn(batchTable, "Item", StockBatchRow::product, 240);
        ConsumptionController.addColumn(batchTable, "Batch", StockBatchRow::batch, 210);
        // Rows without an expiry date show Unknown instead of a date.
        ConsumptionController.addColumn(batchTable, "Expiry", row -> row.expiry() == null ? "Unknown" : row.expiry().toString(), 110);
        ConsumptionController.addColumn(batchTable, "Quantity", row -> ConsumptionController.formatQuantity(row.quantity()), 110);
        ConsumptionController.addColumn(batchTable, "Unit", StockBatchRow::unit, 70);
        ConsumptionController.addColumn(batchTable, "Store", StockBatchRow::location, 140);
        batchTable.setPlaceholder(new Label("No stock matches these filters."));
        ConsumptionController.addColumn(disposalTable, "Disposal Number", DisposalRecord::number, 200);
        ConsumptionController.addColumn(disposalTable, "Disposed On", DisposalRecord::date, 110);
        ConsumptionController.addColumn(disposalTable, "Item", DisposalRecord::product, 220);
        ConsumptionController.addColumn(disposalTable, "Batch", DisposalRecord::batch, 180);
        ConsumptionController.addColumn(disposalTable, "Quantity", row -> ConsumptionController.formatQuantity(row.quantity()), 100);
        ConsumptionController.addColumn(disposalTable, "Unit", DisposalRecord::unit, 70);
        ConsumptionController.addColumn(disposalTable, "Disposed By", DisposalRecord::operator, 150);
        ConsumptionController.addColumn(disposalTable, "Reason", DisposalRecord::reason, 220);
        disposalTable.setPlaceholder(new Label("No recorded disposals."));
        Tab stockTab = new Tab("Expiry Stock", batchTable); stockTab.setClosable(false);
        Tab historyTab = new Tab("Disposal History", disposalTable); historyTab.setClosable(false);
        rootPane.setCenter(new TabPane(stockTab, historyTab));

        quantityField.setPromptText("Quantity");
        quantityField.setPrefWidth(95);
        disposalDatePicker.setPrefWidth(150);
        expiryDatePicker.setPrefWidth(150);
        reasonField.setPromptText("Disposal reason");
        reasonField.setPrefWidth(220);
        FlowPane actions = new FlowPane(10, 8,
                ConsumptionController.labeledField("Quantity", quantityField),
                ConsumptionController.labeledField("Disposal date", disposalDatePicker),
                ConsumptionController.labeledField("Reason", reasonField), disposeButton,
                ConsumptionController.labeledField("Labelled expiry (existing stock)", expiryDatePicker),
                recordExpiryButton);
        VBox bottom = new VBox(10, actions, messageLabel);
        bottom.setPadding(new Insets(12, 0, 0, 0));
        rootPane.setBottom(bottom);

        // A new selection resets the quantity and expiry inputs and draws a new requestId, so a
        // disposal for the new batch never reuses the previous token.
        batchTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selected) -> {
            quantityField.clear(); expiryDatePicker.setValue(null);
            requestId = UUID.randomUUID().toString();
            updateButtonStates();
        });
        disposeButton.setOnAction(event -> disposeSelectedBatch());
        recordExpiryButton.setOnAction(event -> recordExistingStockExpiry());
        refresh();
        LanguageManager.getInstance().registerNode(rootPane);
    }

    /**
     * Dispose needs tracking enabled and a selected row with a batch id and an expiry strictly
     * before today, so a batch expiring today stays disabled. Record Expiry needs tracking and a
     * selected row without a batch id. Example: a row with a batch id and yesterday's expiry
     * enables Dispose and disables Record Expiry.
     */
    private void updateButtonStates() {
        StockBatchRow selected = batchTable.getSelectionModel().getSelectedItem();
        try {
            boolean trackingEnabled = expiryService.isExpiryTrackingEnabled();
            savePolicyButton.setDisable(!trackingEnabled);
            disposeButton.setDisable(!trackingEnabled || selected == null || selected.batchId() == null
                    || selected.expiry() == null || !selected.expiry().isBefore(LocalDate.now()));
            recordExpiryButton.setDisable(!trackingEnabled || selected == null || selected.batchId() != null);
        } catch (Exception exception) {
            // If the tracking check throws, all three buttons are disabled and the error is shown.
            disposeButton.setDisable(true);
            recordExpiryButton.setDisable(true);
            savePolicyButton.setDisable(true);
            ConsumptionController.showError(messageLabel, exception);
        }
    }

    public void refresh() {
        try {
            ExpiryPolicy policy = expiryService.getExpiryPolicy();
            // The saved policy overwrites any unsaved edits to the policy box and warn days on
            // every refresh, including refreshes triggered by search or the checkbox.
            policyBox.getSelectionModel().select(policy.blockExpired() ? 0 : 1);
            warnDaysField.setText(Integer.toString(policy.warningDays()));
            List<StockBatchRow> rows = expiryService.listStockBatches(alertsOnlyBox.isSelected(), searchField.getText());
            batchTable.getItems().setAll(rows);
            disposalTable.getItems().setAll(expiryService.searchDisposals(searchField.getText()));
            // Counts cover only the rows returned for the current filters and match the exact
            // status text; rows with any other status are not counted.
            long expired = rows.stream().filter(row -> "Expired".equals(row.status())).count();
            long nearing = rows.stream().filter(row -> "Expires soon".equals(row.status())).count();
            long missing = rows.stream().filter(row -> "Expiry missing".equals(row.status())).count();
            summaryLabel.setText(expired + " expired batch(es) · " + nearing + " nearing expiry · " + missing + " with missing expiry");
            messageLabel.setText(expiryService.isExpiryTrackingEnabled()
                    ? "Select a batch to dispose expired quantities, or select undated stock to record its expiry."
                    : "Expiry tracking is disabled. Records and the saved stock policy remain in effect.");
            // Runs last so button states reflect the reloaded rows and the current tracking flag.
            updateButtonStates();
        } catch (Exception exception) { ConsumptionController.showError(messageLabel, exception); }
    }

    private void disposeSelectedBatch() {
        StockBatchRow batch = batchTable.getSelectionModel().getSelectedItem();
        // Repeats the button's disabled state as a guard, so this path does nothing when the
        // button would be unusable.
        if (batch == null || disposeButton.isDisabled()) return;
        try {
            // Commits text typed into the picker's editor so getValue returns it.
            disposalDatePicker.commitValue();
            String disposalNumber = expiryService.recordDisposal(batch.batchId(), batch.locationId(), quantityField.getDecimalValue(),
                    disposalDatePicker.getValue(), reasonField.getText(), UserSession.getInstance().getUserId(), requestId);
            // A fresh requestId is drawn only after success; a failed attempt keeps the same id
            // for a retry.
            quantityField.clear(); requestId = UUID.randomUUID().toString();
            refresh(); changedAction.run();
            messageLabel.setText("Disposal " + disposalNumber + " recorded. Inventory reduced.");
        } catch (Exception exception) { ConsumptionController.showError(messageLabel, exception); }
    }

    private void recordExistingStockExpiry() {
        StockBatchRow stock = batchTable.getSelectionModel().getSelectedItem();
        if (stock == null || recordExpiryButton.isDisabled()) return;
        try {
            expiryDatePicker.commitValue();
            // Identified by product and location, not batch, because the rows this button accepts
            // have no batch id.
            expiryService.assignExistingStock(stock.productId(), stock.locationId(), quantityField.getDecimalValue(),
                    expiryDatePicker.getValue(), UserSession.getInstance().getUserId());
            // The inputs are reset only after the service accepted the assignment.
            quantityField.clear(); expiryDatePicker.setValue(null);
            refresh(); changedAction.run();
            messageLabel.setText("Expiry recorded for existing stock. Total stock was unchanged.");
        } catch (Exception exception) { ConsumptionController.showError(messageLabel, exception); }
    }
}
