/*
 * Drives a purchase-receiving form in JavaFX. initialize fills the supplier, stock location and
 * product selectors from PurchaseService, and addProduct validates the entered quantity, cost,
 * discount and expiry data before appending a PurchaseLine to an observable list bound to the
 * table. savePurchase sends the header fields, a copy of that list and the current reference to
 * the service, then clears the form and runs the stock-changed callback. Totals are rebuilt from
 * the list after every add, remove or clear, and on each edit of the other-charges field. Failures
 * are caught and shown as translated alerts instead of propagating.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.ExpiryStockService;
import in.ovid.retailpos.service.InventoryService;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.PurchaseService;
import in.ovid.retailpos.service.PurchaseService.ProductSummary;
import in.ovid.retailpos.service.PurchaseService.PurchaseLine;
import in.ovid.retailpos.service.PurchaseService.StockLocationOption;
import in.ovid.retailpos.service.PurchaseService.SupplierOption;
import in.ovid.retailpos.service.UserSession;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

public class PurchaseController {

    /**
     * Starts as a no-op so savePurchase can always run it, even when no owner has registered a
     * callback.
     */
    private Runnable stockChangedAction = () -> {};

    @FXML private BorderPane rootPane;
    @FXML private ComboBox<SupplierOption> supplierSelector;
    @FXML private DatePicker purchaseDate;
    @FXML private TextField invoiceNumber;
    @FXML private DatePicker invoiceDate;
    @FXML private ComboBox<StockLocationOption> stockLocationSelector;
    @FXML private ComboBox<ProductSummary> productSelector;
    @FXML private TextField quantityField;
    @FXML private HBox expiryFields;
    @FXML private TextField batchNumberField;
    @FXML private DatePicker manufacturingDate;
    @FXML private DatePicker expiryDate;
    @FXML private Label shelfLifeHint;
    @FXML private TextField unitPriceField;
    @FXML private TextField discountField;
    @FXML private TableView<PurchaseLine> purchaseItemsTable;
    @FXML private TableColumn<PurchaseLine, String> productColumn;
    @FXML private TableColumn<PurchaseLine, String> unitColumn;
    @FXML private TableColumn<PurchaseLine, String> quantityColumn;
    @FXML private TableColumn<PurchaseLine, String> priceColumn;
    @FXML private TableColumn<PurchaseLine, String> discountColumn;
    @FXML private TableColumn<PurchaseLine, String> taxColumn;
    @FXML private TableColumn<PurchaseLine, String> lineTotalColumn;
    @FXML private TextField otherChargesField;
    @FXML private TextArea notesField;
    @FXML private Label subtotalLabel;
    @FXML private Label discountTotalLabel;
    @FXML private Label taxTotalLabel;
    @FXML private Label totalLabel;

    // Reference sent with the save; renewed whenever the form is cleared.
    private String purchaseReference = UUID.randomUUID().toString();
    private final PurchaseService purchaseService = new PurchaseService();
    /**
     * Shared by the table, bound in setUpTable, and by recalculateTotals, so adding or removing a
     * line updates both the rows and the totals.
     */
    private final ObservableList<PurchaseLine> purchaseLines = FXCollections.observableArrayList();
    private final BillingSettingsService.MoneyFormatter moneyFormatter = BillingSettingsService.moneyFormatter();

    /**
     * The action runs only after a purchase has been saved successfully.
     */
    public void setStockChangedAction(Runnable action) {
        stockChangedAction = action;
    }

    @FXML
    public void initialize() {
        // The table must be bound to purchaseLines before any lines can be added.
        setUpTable();
        purchaseDate.setValue(LocalDate.now());
        quantityField.setText("1");
        discountField.setText("0");
        // Recalculates on every keystroke; parseAmountOrZero treats partial or invalid input as
        // zero so the total never fails mid-typing.
        otherChargesField.textProperty().addListener((obs, old, val) -> recalculateTotals());
        // Picking a product pre-fills its purchase price and decides whether the batch and expiry
        // inputs are shown.
        productSelector.setOnAction(e -> refreshExpiryFields());

        try {
            supplierSelector.setItems(FXCollections.observableArrayList(purchaseService.listSuppliers()));
            List<StockLocationOption> locations = purchaseService.listStockLocations();
            stockLocationSelector.setItems(FXCollections.observableArrayList(locations));
            // Prefers the location flagged as default, otherwise the first one; an empty list
            // leaves nothing selected.
            locations.stream()
                    .filter(StockLocationOption::defaultLocation)
                    .findFirst()
                    .or(() -> locations.stream().findFirst())
                    .ifPresent(stockLocationSelector::setValue);
            productSelector.setItems(FXCollections.observableArrayList(purchaseService.listProducts()));
            boolean noSuppliers = supplierSelector.getItems().isEmpty();
            boolean noProducts = productSelector.getItems().isEmpty();
            if (noSuppliers || noProducts) {
                // Deferred with runLater so the alerts open after initialize has returned, and
                // each missing list gets its own alert.
                Platform.runLater(() -> {
                    if (noSuppliers) showAlert(Alert.AlertType.INFORMATION, "No suppliers", "Add an active supplier before recording a purchase.");
                    if (noProducts) showAlert(Alert.AlertType.INFORMATION, "No purchasable products", "Add an active purchasable product before recording a purchase.");
                });
            }
        } catch (Exception ex) {
            // One failure aborts the remaining loads, so if listSuppliers throws, the location and
            // product selectors stay empty.
            String message = errorMessage(ex);
            Platform.runLater(() -> showAlert(Alert.AlertType.ERROR, "Unable to load purchase data", message));
        }

        // Shows zero totals and the parsed other charges before any line exists.
        recalculateTotals();
        Platform.runLater(() -> supplierSelector.requestFocus());
    }

    private void setUpTable() {
        purchaseItemsTable.setItems(purchaseLines);
        productColumn.setCellValueFactory(data ->
                new ReadOnlyStringWrapper(data.getValue().product().toString()));
        unitColumn.setCellValueFactory(data ->
                new ReadOnlyStringWrapper(data.getValue().product().unitCode()));
        // Quantity uses the plain amount format, while the price, discount, tax and total columns
        // use the money formatter.
        quantityColumn.setCellValueFactory(data ->
                new ReadOnlyStringWrapper(formatMoney(data.getValue().quantity())));
        priceColumn.setCellValueFactory(data ->
                new ReadOnlyStringWrapper(formatTotal(data.getValue().unitPrice())));
        discountColumn.setCellValueFactory(data ->
                new ReadOnlyStringWrapper(formatTotal(data.getValue().discountAmount())));
        taxColumn.setCellValueFactory(data ->
                new ReadOnlyStringWrapper(formatTotal(data.getValue().taxAmount())));
        ConsumptionController.addColumn(purchaseItemsTable, "Batch", PurchaseService.PurchaseLine::batchNumber, 150.0);
        ConsumptionController.addColumn(purchaseItemsTable, "Manufactured", value -> value.manufacturingDate() == null ? "" : value.manufacturingDate().toString(), 120.0);
        ConsumptionController.addColumn(purchaseItemsTable, "Expiry", value -> value.expiryDate() == null ? "" : value.expiryDate().toString(), 120.0);
        // The batch columns are found by their header text and start hidden; refreshExpiryFields
        // shows them, so both places must use the same three titles.
        for (TableColumn<PurchaseLine, ?> column : purchaseItemsTable.getColumns()) {
            if (List.of("Batch", "Manufactured", "Expiry").contains(column.getText())) column.setVisible(false);
        }
        lineTotalColumn.setCellValueFactory(data ->
                new ReadOnlyStringWrapper(formatTotal(data.getValue().lineTotal())));
    }

    private void refreshExpiryFields() {
        ProductSummary product = productSelector.getValue();
        // Overwrites any typed unit cost with the product's purchase price each time a product is
        // picked.
        if (product != null) unitPriceField.setText(BillingSettingsService.formatAmount(product.purchasePrice()));
        try {
            ExpiryStockService expiry = new ExpiryStockService();
            var policy = product == null ? null : expiry.findProductPolicy(product.productId());
            // Expiry entry is required when tracking is enabled globally or when the chosen
            // product's policy is perishable; with no product, only the global setting counts.
            boolean required = expiry.isExpiryTrackingEnabled() || (policy != null && policy.perishable());
            expiryFields.setVisible(required);
            expiryFields.setManaged(required);
            for (TableColumn<PurchaseLine, ?> column : purchaseItemsTable.getColumns()) {
                if (List.of("Batch", "Manufactured", "Expiry").contains(column.getText())) column.setVisible(required);
            }
            shelfLifeHint.setVisible(required);
            shelfLifeHint.setManaged(required);
            // When a shelf life is known, the hint explains the fallback expiry that addProduct
            // computes.
            shelfLifeHint.setText(policy != null && policy.shelfLifeDays() != null
                    ? "Shelf life: " + policy.shelfLifeDays() + " days. If expiry is blank, use manufacturing date (or receipt date) + shelf life."
                    : "For perishable items, enter the batch expiry date. Use the label's date when provided.");
        } catch (Exception ex) {
            // On failure the fields keep their previous visibility and the hint shows the error
            // text instead.
            shelfLifeHint.setText(UserErrorHandler.toDisplayText(ex));
        }
    }

    @FXML
    private void addProduct() {
        try {
            ProductSummary product = productSelector.getValue();
            if (product == null) throw new IllegalArgumentException("Select a product.");
            BigDecimal quantity = parseAmount(quantityField.getText(), "Enter a valid quantity.");
            BigDecimal price = parseAmount(unitPriceField.getText(), "Enter a valid unit cost.");
            BigDecimal discount = parseOptionalAmount(discountField.getText());
            // Example: quantity 2 at cost 50 allows a discount from 0 to 100, and 120 is rejected.
            if (quantity.signum() <= 0) throw new IllegalArgumentException("Quantity must be greater than zero.");
            if (price.signum() < 0) throw new IllegalArgumentException("Unit cost cannot be negative.");
            if (discount.signum() < 0 || discount.compareTo(quantity.multiply(price)) > 0) {
                throw new IllegalArgumentException("Discount must be between zero and the line amount.");
            }

            // Checks the quantity against the product's unit before it is added as a purchase line.
            InventoryService.validateMovement(
                    product.productId(),
                    product.unitId(),
                    product.trackInventory(),
                    quantity,
                    InventoryService.MovementType.PURCHASE
            );

            // Pushes any typed but uncommitted date text into each picker's value, so the reads
            // below see what the user entered.
            manufacturingDate.commitValue();
            expiryDate.commitValue();
            purchaseDate.commitValue();
            LocalDate expiry = expiryDate.getValue();
            var policy = new ExpiryStockService().findProductPolicy(product.productId());
            // With a blank expiry on a perishable product that has a shelf life, expiry is derived
            // from the manufacturing date, or the purchase date if that is blank; a 30-day shelf
            // life gives base plus 30 days.
            if (expiry == null && policy.perishable() && policy.shelfLifeDays() != null && purchaseDate.getValue() != null) {
                LocalDate base = manufacturingDate.getValue() == null ? purchaseDate.getValue() : manufacturingDate.getValue();
                expiry = base.plusDays(policy.shelfLifeDays().intValue());
            }
            // Derivation can still leave expiry null, for example with no shelf life or no
            // purchase date, and a perishable line is then refused.
            if (policy.perishable() && expiry == null) {
                throw new IllegalArgumentException("Enter the expiry date for this perishable item.");
            }
            // The batch number is stored as typed and may be empty.
            purchaseLines.add(new PurchaseLine(product, quantity, price, discount, batchNumberField.getText(), manufacturingDate.getValue(), expiry));
            // Resets the entry inputs to their defaults so the next line starts fresh, keeping the
            // header fields unchanged.
            batchNumberField.clear(); manufacturingDate.setValue(null); expiryDate.setValue(null);
            purchaseItemsTable.refresh();
            productSelector.setValue(null);
            quantityField.setText("1");
            unitPriceField.clear();
            discountField.setText("0");
            recalculateTotals();
            productSelector.requestFocus();
        } catch (Exception e) {
            showAlert(Alert.AlertType.WARNING, "Check product details", errorMessage(e));
        }
    }

    @FXML
    private void removeProduct() {
        // Only the selected row is removed; with nothing selected the user is told and the list is
        // untouched.
        PurchaseLine selected = purchaseItemsTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert(Alert.AlertType.INFORMATION, "Select a product", "Select a purchase line to remove.");
            return;
        }

        purchaseLines.remove(selected);
        purchaseItemsTable.refresh();
        recalculateTotals();
    }

    @FXML
    private void savePurchase() {
        try {
            SupplierOption selectedSupplier = supplierSelector.getValue();
            StockLocationOption selectedStockLocation = stockLocationSelector.getValue();
            BigDecimal otherCharges = parseOptionalAmount(otherChargesField.getText());
            Long userId = UserSession.getInstance().getUserId();
            // A missing supplier is sent as 0 and a missing location as null, so rejecting them is
            // left to the service. The lines are passed as a copy taken before clearForm empties
            // the list.
            String purchaseNumber = purchaseService.savePurchase(
                    selectedSupplier == null ? 0L : selectedSupplier.supplierId(),
                    purchaseDate.getValue(),
                    invoiceNumber.getText(),
                    invoiceDate.getValue(),
                    selectedStockLocation == null ? null : Long.valueOf(selectedStockLocation.stockLocationId()),
                    otherCharges,
                    notesField.getText(),
                    List.copyOf(purchaseLines),
                    userId,
                    purchaseReference
            );

            // Clearing happens only after a successful save, so a failed save keeps the same
            // reference for a retry and the next purchase gets a new one.
            clearForm();
            // Lets the owner refresh stock views once the received stock is recorded.
            stockChangedAction.run();
            showAlert(
                    Alert.AlertType.INFORMATION,
                    "Purchase received",
                    "Purchase " + purchaseNumber + " was saved and the received stock was added to inventory."
            );
        } catch (Exception e) {
            showAlert(Alert.AlertType.ERROR, "Unable to save purchase", errorMessage(e));
        }
    }

    @FXML
    private void clearForm() {
        // A new reference marks the start of a separate purchase.
        purchaseReference = UUID.randomUUID().toString();
        batchNumberField.clear(); manufacturingDate.setValue(null); expiryDate.setValue(null);
        supplierSelector.setValue(null);
        purchaseDate.setValue(LocalDate.now());
        invoiceNumber.clear();
        invoiceDate.setValue(null);
        productSelector.setValue(null);
        quantityField.setText("1");
        unitPriceField.clear();
        discountField.setText("0");
        purchaseLines.clear();
        purchaseItemsTable.refresh();
        // Setting the text also fires the other-charges listener, which recalculates before the
        // explicit call below.
        otherChargesField.setText("0");
        notesField.clear();
        recalculateTotals();
        supplierSelector.requestFocus();
    }

    /**
     * Subtotal, discount and tax are summed per line for display. The grand total is the sum of
     * line totals plus other charges, so lines of 90 and 45 with charges "5" give 140, while
     * charges "abc" give 135.
     */
    private void recalculateTotals() {
        BigDecimal subtotal = BigDecimal.ZERO;
        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal lineTotals = BigDecimal.ZERO;
        for (PurchaseLine line : purchaseLines) {
            subtotal = subtotal.add(line.grossAmount());
            discount = discount.add(line.discountAmount());
            tax = tax.add(line.taxAmount());
            lineTotals = lineTotals.add(line.lineTotal());
        }
        subtotalLabel.setText(formatTotal(subtotal));
        discountTotalLabel.setText(formatTotal(discount));
        taxTotalLabel.setText(formatTotal(tax));
        totalLabel.setText(formatTotal(lineTotals.add(parseAmountOrZero(otherChargesField.getText()))));
    }

    /**
     * Blank and unparsable text both become an IllegalArgumentException carrying the caller's
     * message, which the handlers show to the user.
     */
    private BigDecimal parseAmount(String text, String message) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException(message);
        try { return BillingSettingsService.parseAmount(text); }
        catch (NumberFormatException e) { throw new IllegalArgumentException(message); }
    }

    /**
     * Blank means zero; non-blank text must parse, or the generic message is thrown.
     */
    private BigDecimal parseOptionalAmount(String text) {
        return text == null || text.isBlank() ? BigDecimal.ZERO : parseAmount(text, "Enter a valid amount.");
    }

    /**
     * Used only for live totals, where invalid text must count as zero rather than interrupt
     * typing.
     */
    private BigDecimal parseAmountOrZero(String text) {
        try { return parseOptionalAmount(text); }
        catch (IllegalArgumentException e) { return BigDecimal.ZERO; }
    }

    /**
     * Plain amount formatting, also used to pre-fill the unit cost field.
     */
    private String formatMoney(BigDecimal amount) {
        return BillingSettingsService.formatAmount(amount);
    }

    /**
     * Money formatting taken from the formatter captured when the controller was created.
     */
    private String formatTotal(BigDecimal amount) {
        return moneyFormatter.formatMoney(amount);
    }

    private String errorMessage(Exception e) {
        return UserErrorHandler.toDisplayText(e);
    }

    /**
     * Title and content are translated before display, the header is removed, and then the dialog
     * pane's remaining nodes are translated too.
     */
    private void showAlert(Alert.AlertType type, String title, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(LanguageManager.getInstance().translateText(title));

        alert.setHeaderText(null);
        alert.setContentText(LanguageManager.getInstance().translateText(content));

        LanguageManager.getInstance().translateNode(alert.getDialogPane());

        ThemedDialogs.showAlert(alert);
    }
}
