/*
 * Edits the selling price and tax group of catalog products, or of services when built with
 * servicesMode true. refresh loads the active tax groups and the matching items, with search
 * typing debounced by 150 ms, and restores the earlier row by id. A table selection goes to
 * applySelection, which fills and enables the editor. Price or tax edits call updatePreview, which
 * quotes through ProductService and enables saving only when the quote succeeds. save writes the
 * change and then refreshes. The tax buttons pass tab keys to a handler set by the shell.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.model.PriceBook;
import in.ovid.retailpos.repository.TaxGroupRepository;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.BillingSettingsService.BillingSettings;
import in.ovid.retailpos.service.ProductService;
import in.ovid.retailpos.service.ProductService.ProductSummary;
import in.ovid.retailpos.service.TaxCalculator.TaxResult;
import in.ovid.retailpos.service.UserSession;

import java.math.BigDecimal;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.Duration;

public class ItemPricingController {
    @FXML private Label heading;
    @FXML private Label status;
    @FXML private Label previewLabel;
    @FXML private Label scopeLabel;
    @FXML private TextField searchField;
    @FXML private TextField priceField;
    @FXML private ComboBox<PriceBook> taxGroupSelector;
    @FXML private TableView<ProductSummary> pricesTable;
    @FXML private TableColumn<ProductSummary, String> nameColumn;
    @FXML private TableColumn<ProductSummary, String> skuColumn;
    @FXML private TableColumn<ProductSummary, String> barcodeColumn;
    @FXML private TableColumn<ProductSummary, String> priceColumn;
    @FXML private TableColumn<ProductSummary, String> taxColumn;
    @FXML private Button saveButton;

    /**
     * Fixed at construction; it switches the heading, the placeholder, the search and the update
     * between services and products.
     */
    private final boolean servicesMode;
    private final ProductService priceService = new ProductService();
    private final PauseTransition searchDebounce = new PauseTransition(Duration.millis(150));
    /**
     * Starts as a no-op, so the tax buttons do nothing until setOpenTaxAction is called.
     */
    private Consumer<String> openTabHandler = ignored -> {};

    /**
     * The public no-argument constructor gives product mode; the protected one lets a subclass
     * choose services mode.
     */
    public ItemPricingController() {
        this(false);
    }

    protected ItemPricingController(boolean servicesMode) {
        this.servicesMode = servicesMode;
    }

    /** Lets the shell open the tax-settings tabs. */
    public void setOpenTaxAction(Consumer<String> openTabHandler) {
        this.openTabHandler = openTabHandler;
    }

    @FXML
    public void initialize() {
        heading.setText(servicesMode ? "Service Prices & Taxes" : "Product Prices & Taxes");

        pricesTable.setPlaceholder(new Label(servicesMode
            ? "No sellable services. Add a Service item in Products first."
            : "No sellable products. Add products in the product catalog first."));
        nameColumn.setCellValueFactory(data -> toCellValue(data.getValue().name()));
        skuColumn.setCellValueFactory(data -> toCellValue(data.getValue().sku()));
        barcodeColumn.setCellValueFactory(data -> toCellValue(data.getValue().barcode()));
        // Formats with the default billing settings, not with the settings returned by a quote.
        priceColumn.setCellValueFactory(data -> toCellValue(BillingSettingsService.defaultSettings().money(data.getValue().price())));
        // Shows "No tax" when no group is assigned; otherwise it shows the group name and whether
        // tax is included in the price or added on top.
        taxColumn.setCellValueFactory(data -> toCellValue(data.getValue().taxGroupId() == null
            ? "No tax"
            : data.getValue().taxGroup()
                + (data.getValue().taxInclusive() ? " · Included" : " · Added")));

        pricesTable.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> applySelection(selected));
        priceField.textProperty().addListener((obs, old, value) -> updatePreview());
        taxGroupSelector.valueProperty().addListener((obs, old, value) -> updatePreview());
        // Each keystroke restarts the 150 ms pause, so typing "soap" quickly causes one refresh
        // after the last key.
        searchField.textProperty().addListener((obs, old, value) -> {
            searchDebounce.stop();
            searchDebounce.setOnFinished(event -> refresh());
            searchDebounce.playFromStart();
        });

        refresh();
    }

    private ReadOnlyStringWrapper toCellValue(String value) {
        return new ReadOnlyStringWrapper(value == null ? "" : value);
    }

    public void refresh() {
        try {
            // Captured before setAll replaces the rows, then matched back by id because the
            // reloaded rows are new objects.
            ProductSummary previous = pricesTable.getSelectionModel().getSelectedItem();
            taxGroupSelector.getItems().setAll(new TaxGroupRepository().findActive());
            pricesTable.getItems().setAll(priceService.searchProducts(
                servicesMode, searchField.getText(), UserSession.getInstance().getUserId()));
            if (previous != null) {
                pricesTable.getItems().stream()
                    .filter(item -> item.id() == previous.id())
                    .findFirst()
                    .ifPresent(item -> pricesTable.getSelectionModel().select(item));
            }
            // Resets the editor when the earlier row is gone or none was selected.
            if (pricesTable.getSelectionModel().getSelectedItem() == null) {
                applySelection(null);
            }
            status.setText("");
        } catch (Exception e) {
            status.setText(UserErrorHandler.toDisplayText(e));
            saveButton.setDisable(true);
        }
    }

    private void applySelection(ProductSummary selected) {
        boolean editable = selected != null;
        priceField.setDisable(!editable);
        taxGroupSelector.setDisable(!editable);
        saveButton.setDisable(!editable);
        if (!editable) {
            priceField.clear();
            taxGroupSelector.setValue(null);
            previewLabel.setText("Select an item to edit its selling price and optional tax.");
            scopeLabel.setText("");
            return;
        }
        priceField.setText(BillingSettingsService.formatAmount(selected.price()));
        // Chooses the group matching the item's assignment among the active groups, or null when
        // the item has none.
        taxGroupSelector.setValue(taxGroupSelector.getItems().stream()
            .filter(group -> group.getId().equals(selected.taxGroupId()))
            .findFirst().orElse(null));
        // If the item's group is not among the active ones, it is fetched from all groups and
        // appended to the selector so the current assignment still shows. The added entry stays
        // until the next refresh replaces the items.
        if (selected.taxGroupId() != null && taxGroupSelector.getValue() == null) {
            try {
                PriceBook assigned = new TaxGroupRepository().findAll().stream()
                    .filter(group -> group.getId().equals(selected.taxGroupId()))
                    .findFirst().orElse(null);
                if (assigned != null) {
                    taxGroupSelector.getItems().add(assigned);
                    taxGroupSelector.setValue(assigned);
                }
            } catch (Exception e) {
                status.setText(UserErrorHandler.toDisplayText(e));
            }
        }
        // Tracked items get a note that only the catalog default price changes here; others get a
        // note that completed invoices keep their original values.
        scopeLabel.setText(selected.receiptTracked()
            ? "Catalog default price. Existing receipt-tag prices are managed in Fashion Catalog / Stock Exceptions. Tax assignment applies to this product."
            : "Changes apply when the item is next added to a bill. Completed invoices keep their original prices and taxes.");
        updatePreview();
    }

    private BigDecimal parsePriceField() {
        return BillingSettingsService.parseAmount(priceField.getText());
    }

    private Long getSelectedTaxGroupId() {
        return taxGroupSelector.getValue() == null ? null : taxGroupSelector.getValue().getId();
    }

    /**
     * Skips work without a selection. Parse or quote errors show in the preview line and disable
     * Save, so an invalid price cannot be saved.
     */
    private void updatePreview() {
        if (pricesTable.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        try {
            TaxResult result = priceService.quotePrice(parsePriceField(), getSelectedTaxGroupId());
            BillingSettings settings = result.settings();
            previewLabel.setText("Per unit: amount before tax "
                + settings.money(result.taxable())
                + " · Tax " + settings.money(result.tax())
                + " · Customer pays " + settings.money(result.total()));
            saveButton.setDisable(false);
        } catch (Exception e) {
            previewLabel.setText(UserErrorHandler.toDisplayText(e));
            saveButton.setDisable(true);
        }
    }

    /**
     * Setting null fires the selector listener, so the preview is recomputed without tax.
     */
    @FXML
    private void clearTax() {
        taxGroupSelector.setValue(null);
    }

    /**
     * Refreshes after a successful write so the table shows stored values. The success text is set
     * afterward because refresh clears the status. Any failure leaves the table as it was and
     * shows the error.
     */
    @FXML
    private void save() {
        try {
            ProductSummary selected = pricesTable.getSelectionModel().getSelectedItem();
            priceService.updateProductPrice(
                servicesMode,
                selected,
                parsePriceField(),
                getSelectedTaxGroupId(),
                UserSession.getInstance().getUserId());
            refresh();
            status.setText("Selling price and tax selection saved.");
        } catch (Exception e) {
            status.setText(UserErrorHandler.toDisplayText(e));
        }
    }

    /**
     * These four actions pass fixed tab keys to the shell handler.
     */
    @FXML
    private void openTaxes() {
        openTabHandler.accept("tax");
    }

    @FXML
    private void openGroups() {
        openTabHandler.accept("tax-groups");
    }

    @FXML
    private void openRates() {
        openTabHandler.accept("tax-rates");
    }

    @FXML
    private void openComponents() {
        openTabHandler.accept("tax-group-components");
    }
}
