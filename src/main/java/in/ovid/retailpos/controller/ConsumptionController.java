/*
 * Builds an entry form for issuing consumable stock from one store of one business. The business,
 * store and item pickers feed addLine, which checks each quantity and merges it into the
 * observable lines list. saveIssue sends a copy of that list, the header fields, the user id and
 * issueToken to ConsumptionService.issueStock. Whether lines is empty decides whether the combos
 * are locked, whether save is enabled and whether refresh reloads anything. Changing the store
 * reloads the item list, and choosing an item recomputes its remaining availability. After a
 * successful save the form is reset with a fresh token and stockChangedAction runs.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.CopyMessageSupport;
import in.ovid.retailpos.component.PendingChanges;
import in.ovid.retailpos.component.SearchableComboBox;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.QuantityField;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.ConsumptionService;
import in.ovid.retailpos.service.ExpiryStockService;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.PurchaseService;
import in.ovid.retailpos.service.UserSession;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Records stock issued for internal use. Business and store are locked while
 * lines are pending, and a refresh leaves a pending entry untouched.
 */
public class ConsumptionController implements PendingChanges {

    /**
     * Runs after each successful save. It defaults to a no-op, so saveIssue can call it before any
     * caller has set one.
     */
    private Runnable stockChangedAction = () -> {};

    @FXML private BorderPane rootPane;

    private final ConsumptionService consumptionService = new ConsumptionService();
    private final ComboBox<ConsumptionService.BusinessSummary> businessCombo = new ComboBox<>();
    private final ComboBox<PurchaseService.StockLocationOption> stockLocationCombo = new ComboBox<>();
    /**
     * Starts at the date when the controller is built; resetForm sets it back to today.
     */
    private final DatePicker issueDate = new DatePicker(LocalDate.now());
    private final TextField issuedToField = new TextField();
    private final TextField purposeField = new TextField();
    private final SearchableComboBox<ConsumptionService.ConsumableProduct> itemSearch =
            new SearchableComboBox<>(ConsumptionService.ConsumableProduct::toString);
    private final QuantityField quantityField = new QuantityField();
    /**
     * This starting text matches what updateAvailability shows when no item is selected.
     */
    private final Label availableLabel = new Label("Select a consumable item");
    private final Label statusLabel = new Label();

    /**
     * Pending issue lines, with at most one line per product id because addLine merges repeats.
     * The save-button binding, the combo locks and hasPendingChanges all read this list.
     */
    private final ObservableList<ConsumptionService.IssueLine> lines = FXCollections.observableArrayList();
    private final TableView<ConsumptionService.IssueLine> linesTable = new TableView<>(lines);
    private final Button saveButton = new Button("Save Consumption & Issue Stock");
    /**
     * Token passed with each save; renewed whenever the form is reset.
     */
    private String issueToken = UUID.randomUUID().toString();

    public void setStockChangedAction(Runnable action) { this.stockChangedAction = action; }

    @FXML
    public void initialize() {
        rootPane.setPadding(new Insets(18, 20, 18, 20));

        // fromString returns the first loaded item whose display text equals the typed text
        // exactly. Any text that matches nothing gives null, which addLine then rejects.
        itemSearch.setConverter(new StringConverter<>() {
            @Override public String toString(ConsumptionService.ConsumableProduct item) { return item == null ? "" : item.toString(); }
            @Override public ConsumptionService.ConsumableProduct fromString(String text) {
                return itemSearch.getAllItems().stream().filter(i -> i.toString().equals(text)).findFirst().orElse(null);
            }
        });
        businessCombo.setPromptText("Select business");
        stockLocationCombo.setPromptText("Select store");
        issuedToField.setPromptText("Optional person or team");
        purposeField.setPromptText("Optional reason for use");
        itemSearch.setPromptText("Search consumable by name or SKU");
        itemSearch.setPrefWidth(340);
        quantityField.setPromptText("Quantity");
        quantityField.setPrefWidth(110);
        issueDate.setPrefWidth(160);

        Label heading = new Label("New Consumption");
        heading.getStyleClass().add("page-title");
        Label guidance = new Label("Record stock taken for internal use. Add one or several items, then save to deduct stock.");
        guidance.setWrapText(true);
        guidance.getStyleClass().add("page-guidance");

        FlowPane header = new FlowPane(12, 10,
                labeledField("Business", businessCombo),
                labeledField("Stock location", stockLocationCombo),
                labeledField("Issue date", issueDate),
                labeledField("Issued to", issuedToField),
                labeledField("Purpose", purposeField));

        Button addButton = new Button("Add Item");
        addButton.getStyleClass().add("primary-button");
        addButton.setOnAction(e -> addLine());
        Button removeButton = new Button("Remove Selected");
        removeButton.setOnAction(e -> removeSelectedLine());
        // With no selected row, Remove Selected stays disabled.
        removeButton.disableProperty().bind(linesTable.getSelectionModel().selectedItemProperty().isNull());

        HBox itemEntry = new HBox(8, itemSearch, quantityField, addButton, removeButton);
        HBox.setHgrow(itemSearch, Priority.ALWAYS);
        VBox top = new VBox(10, heading, guidance, header, itemEntry, availableLabel);
        top.setPadding(new Insets(0, 0, 12, 0));
        rootPane.setTop(top);

        addColumn(linesTable, "Item", l -> l.product().toString(), 430);
        addColumn(linesTable, "Unit", l -> l.product().unit(), 100);
        addColumn(linesTable, "Quantity", l -> formatQuantity(l.quantity()), 140);
        linesTable.setPlaceholder(new Label("Add consumable items above. Mark items as Consumable in Products first."));
        rootPane.setCenter(linesTable);

        Button clearButton = new Button("Clear");
        clearButton.setOnAction(e -> resetForm(true));
        saveButton.getStyleClass().add("primary-button");
        saveButton.setOnAction(e -> saveIssue());
        // Save stays disabled while there are no lines; saveIssue checks this same state for the
        // keyboard path.
        saveButton.disableProperty().bind(Bindings.isEmpty(lines));
        statusLabel.setWrapText(true);
        statusLabel.setMaxWidth(480);
        // The empty Pane is a spacer. Because it is set to grow, the status label sits on the left
        // and Clear and Save on the right.
        HBox bottom = new HBox(10, statusLabel, new javafx.scene.layout.Pane(), clearButton, saveButton);
        HBox.setHgrow(bottom.getChildren().get(1), Priority.ALWAYS);
        bottom.setPadding(new Insets(12, 0, 0, 0));
        rootPane.setBottom(bottom);

        // Each line was checked against the chosen store's availability. Business and store
        // therefore stay fixed until the lines are saved or cleared.
        businessCombo.disableProperty().bind(Bindings.isNotEmpty(lines));
        stockLocationCombo.disableProperty().bind(Bindings.isNotEmpty(lines));
        // Each change of store clears the item selection and loads that store's consumables.
        stockLocationCombo.valueProperty().addListener((o, old, value) -> reloadItems());
        itemSearch.valueProperty().addListener((o, old, value) -> updateAvailability());
        // Pressing Enter in the quantity field adds the line, the same as the Add Item button.
        quantityField.setOnAction(e -> addLine());
        linesTable.setOnKeyPressed(e -> { if (e.getCode() == KeyCode.DELETE) { removeSelectedLine(); e.consume(); } });
        // Ctrl+Enter anywhere on the page tries to save, even when the button is disabled.
        rootPane.setOnKeyPressed(e -> { if (e.isControlDown() && e.getCode() == KeyCode.ENTER) { saveIssue(); e.consume(); } });

        refresh();
        LanguageManager.getInstance().registerNode(rootPane);
    }

    /**
     * Rebuilds the combos only when no lines are pending. Each combo keeps its previous choice if
     * an entry with the same id is still listed, otherwise it falls back to the first entry, or
     * null when the list is empty. For example, if business 7 was chosen and is still enabled, it
     * stays chosen.
     */
    public void refresh() {
        try {
            if (lines.isEmpty()) {
                var selected = businessCombo.getValue();
                // Only businesses with consumption enabled are offered for new issues.
                businessCombo.getItems().setAll(consumptionService.listBusinesses().stream().filter(ConsumptionService.BusinessSummary::enabled).toList());
                businessCombo.setValue(businessCombo.getItems().stream()
                        .filter(b -> selected != null && b.id() == selected.id()).findFirst()
                        .orElse(businessCombo.getItems().isEmpty() ? null : businessCombo.getItems().getFirst()));
                var selectedLocation = stockLocationCombo.getValue();
                stockLocationCombo.getItems().setAll(new PurchaseService().listStockLocations());
                stockLocationCombo.setValue(stockLocationCombo.getItems().stream()
                        .filter(l -> selectedLocation != null && l.stockLocationId() == selectedLocation.stockLocationId()).findFirst()
                        .orElse(stockLocationCombo.getItems().isEmpty() ? null : stockLocationCombo.getItems().getFirst()));
                // Setting an equal store value may not fire the store listener. Items are reloaded
                // here so their availability figures are fresh.
                reloadItems();
            }
            // This runs even while lines are pending, so the hint appears whenever no business is
            // chosen.
            if (businessCombo.getValue() == null) {
                statusLabel.setText("Enable Consumption for this business under Masters → Business Features.");
            }
        } catch (Exception e) {
            showError(statusLabel, e);
        }
    }

    /**
     * Clears the selected item first, so no product from the previous store stays chosen. With no
     * store, the item list becomes empty.
     */
    private void reloadItems() {
        try {
            itemSearch.setValue(null);
            itemSearch.replaceItems(stockLocationCombo.getValue() == null ? List.of()
                    : consumptionService.listConsumableProducts(stockLocationCombo.getValue().stockLocationId()));
            updateAvailability();
        } catch (Exception e) {
            showError(statusLabel, e);
        }
    }

    /**
     * Shows the item's available stock minus what is already queued for the same product id. For
     * example, with 10 available and a pending line of 4, it shows "Available: 6".
     */
    private void updateAvailability() {
        ConsumptionService.ConsumableProduct item = itemSearch.getValue();
        BigDecimal alreadyAdded = item == null ? BigDecimal.ZERO : lines.stream()
                .filter(l -> l.product().id() == item.id()).map(ConsumptionService.IssueLine::quantity)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        availableLabel.setText(item == null ? "Select a consumable item"
                : "Available: " + formatQuantity(item.available().subtract(alreadyAdded)) + " " + item.unit());
    }

    /**
     * Checks run in this order: business and store, item, positive quantity, whole number, then
     * stock. The first failure becomes the status text and nothing is added.
     */
    private void addLine() {
        try {
            ConsumptionService.ConsumableProduct item = itemSearch.getValue();
            BigDecimal quantity = quantityField.getDecimalValue();
            if (businessCombo.getValue() == null || stockLocationCombo.getValue() == null)
                throw new IllegalArgumentException("Select a business and stock location.");
            if (item == null) throw new IllegalArgumentException("Select a consumable item.");
            if (quantity.signum() <= 0) throw new IllegalArgumentException("Enter a quantity greater than zero.");
            // Trailing zeros are stripped first, so 3.00 counts as whole (scale 0) and 2.50
            // becomes 2.5 (scale 1), which is rejected.
            if (!item.decimalAllowed() && quantity.stripTrailingZeros().scale() > 0)
                throw new IllegalArgumentException("This item requires a whole-number quantity.");
            var existing = lines.stream().filter(l -> l.product().id() == item.id()).findFirst().orElse(null);
            // A repeat of a queued product is checked as a total. With 4 queued, 3 more and 6
            // available, 7 > 6 is refused.
            BigDecimal nextQuantity = quantity.add(existing == null ? BigDecimal.ZERO : existing.quantity());
            if (nextQuantity.compareTo(item.available()) > 0)
                throw new IllegalArgumentException("Quantity exceeds available stock at this location.");
            // The merged line replaces the old record at the same index, so the row keeps its
            // place in the table.
            if (existing != null)
                lines.set(lines.indexOf(existing), new ConsumptionService.IssueLine(item, nextQuantity));
            else
                lines.add(new ConsumptionService.IssueLine(item, quantity));
            // Only the quantity is cleared. The item stays selected so the same product can be
            // topped up.
            quantityField.clear();
            // Show any expiry warning for this item at the selected location.
            String warning = new ExpiryStockService().expiryWarning(item.id(), stockLocationCombo.getValue().stockLocationId());
            // The expiry warning, or an empty string, replaces any earlier error text in the
            // status label.
            statusLabel.setText(warning == null ? "" : warning);
            updateAvailability();
            itemSearch.requestFocus();
        } catch (Exception e) {
            showError(statusLabel, e);
        }
    }

    /**
     * Also reached by the Delete key with no selected row. Removing null then changes nothing.
     */
    private void removeSelectedLine() {
        lines.remove(linesTable.getSelectionModel().getSelectedItem());
        updateAvailability();
    }

    private void saveIssue() {
        // Ctrl+Enter reaches here even while the save button is disabled.
        if (saveButton.isDisabled()) return;
        try {
            // Commit any typed date text before reading the value.
            issueDate.commitValue();
            if (businessCombo.getValue() == null || stockLocationCombo.getValue() == null)
                throw new IllegalArgumentException("Select business and stock location.");
            // A failed save does not reset the form, so a retry sends the same issueToken.
            // List.copyOf gives the service an unmodifiable snapshot of the lines.
            String number = consumptionService.issueStock(businessCombo.getValue().id(),
                    stockLocationCombo.getValue().stockLocationId(), issueDate.getValue(),
                    issuedToField.getText(), purposeField.getText(), UserSession.getInstance().getUserId(),
                    List.copyOf(lines), issueToken);
            // resetForm clears the status label, so the success message is set after it. No
            // confirmation is asked because the lines were just saved.
            resetForm(false);
            stockChangedAction.run();
            statusLabel.setText("Saved " + number + ". Stock issued.");
        } catch (Exception e) {
            showError(statusLabel, e);
        }
    }

    /**
     * Asks for confirmation only when asked to and something is pending. Closing the dialog counts
     * as No and keeps the entry.
     */
    private void resetForm(boolean confirmUnsaved) {
        if (confirmUnsaved && hasPendingChanges()) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "Clear this unsaved consumption entry?",
                    ButtonType.YES, ButtonType.NO);
            confirm.setHeaderText(null);
            if (ThemedDialogs.showAlert(confirm).orElse(ButtonType.NO) != ButtonType.YES) return;
        }
        lines.clear();
        issuedToField.clear();
        purposeField.clear();
        quantityField.clear();
        issueDate.setValue(LocalDate.now());
        // A newly started issue must not inherit the previous one's token.
        issueToken = UUID.randomUUID().toString();
        statusLabel.setText("");
        // lines is now empty, so refresh reloads the business, store and item lists.
        refresh();
        // Focus is deferred to a later pulse so it lands after the refresh changes to the
        // controls.
        Platform.runLater(itemSearch::requestFocus);
    }

    /**
     * The issue date and the selected item do not count as pending changes; only lines and the
     * three text fields do.
     */
    @Override public boolean hasPendingChanges() {
        return !lines.isEmpty() || !issuedToField.getText().isBlank() || !purposeField.getText().isBlank()
                || !quantityField.getText().isBlank();
    }

    /**
     * Stacks a caption above its control and links the two with setLabelFor. The history screen
     * reuses it.
     */
    static VBox labeledField(String label, javafx.scene.Node field) {
        Label l = new Label(label); l.setLabelFor(field); return new VBox(4, l, field);
    }

    static <T> void addColumn(TableView<T> table, String title, Function<T, String> extractor, double width) {
        TableColumn<T, String> column = new TableColumn<>(title);
        // Each cell's text is computed once from the row value, so changing a row means replacing
        // its record.
        column.setCellValueFactory(cd -> new ReadOnlyStringWrapper(extractor.apply(cd.getValue())));
        column.setPrefWidth(width);
        table.getColumns().add(column);
    }

    static String formatQuantity(BigDecimal value) { return BillingSettingsService.formatAmount(value); }

    /**
     * Attaches the copy button to the label, then shows the exception as text for the user.
     */
    static void showError(Label label, Exception exception) {
        CopyMessageSupport.copyButtonFor(label);
        label.setText(UserErrorHandler.toDisplayText(exception));
    }
}
