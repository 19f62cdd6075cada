/*
 * Manages tax rates, held as Discount records with a tax id and name, a rate, a Valid From date,
 * an optional Valid To date and an enabled flag. initialize loads the active taxes first, because
 * createColumns hands that list to the Tax combo. It then builds the shared columns into a new-row
 * toolbar and a grid with a status column, and loads all rates. saveTaxRate is the save path for
 * both new and edited rows: it checks the tax, rate and dates, rewrites the dates in ISO form,
 * refreshes the tax name from the loaded taxes, writes through the repository and reloads. Status
 * changes go through setTaxRateActive.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.EditableGrid;
import in.ovid.retailpos.component.FormField;
import in.ovid.retailpos.component.NewRowEditor;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.help.RecordScreenHelp;
import in.ovid.retailpos.model.Discount;
import in.ovid.retailpos.model.TaxRule;
import in.ovid.retailpos.repository.TaxRateRepository;
import in.ovid.retailpos.service.TaxService;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TaxRateController {

    @FXML private TextField searchField;
    @FXML private VBox contentBox;

    private final TaxRateRepository taxRateRepository = new TaxRateRepository();
    private final TaxService taxService = new TaxService();
    private final EditableGrid<Discount> table = new EditableGrid<>();
    private final NewRowEditor<Discount> toolbar = new NewRowEditor<>();
    /**
     * Active taxes loaded once in initialize, used both as the combo's choices and by findTax;
     * handleRefresh does not reload them.
     */
    private List<TaxRule> taxes = new ArrayList<>();
    private List<FormField<Discount>> columns;

    @FXML
    public void initialize() {
        try {
            taxes = taxService.listActiveTaxes();
            // Runs only when the taxes loaded; if listActiveTaxes throws, no columns, toolbar or
            // grid are built.
            createColumns();
            loadTaxRates();
            Platform.runLater(searchField::requestFocus);
        } catch (SQLException exception) {
            showError("Unable to initialize Tax Rates.", UserErrorHandler.toDisplayText(exception));
        }
    }

    private void createColumns() {
        columns = List.of(
                FormField.mappedComboFieldWithReader("Tax", 180, "Select Tax", Discount::getTaxId, Discount::getTaxName,
                        (discount, value) -> {
                            // A value that matches no loaded tax clears both the id and the name,
                            // which saveTaxRate then rejects.
                            TaxRule tax = findTax(value);
                            discount.setTaxId(tax == null ? null : tax.getId());
                            discount.setTaxName(tax == null ? null : tax.getName());
                        }, taxes, TaxRule::getName, TaxRule::getId),
                FormField.numberField("Rate", 120, Discount::getRate,
                        (discount, value) -> discount.setRate(value == null ? null : new BigDecimal(value.toString()))),
                FormField.textField("Valid From (YYYY-MM-DD)", 190, Discount::getValidFrom,
                        (discount, value) -> discount.setValidFrom(value == null ? "" : value.toString()), true),
                FormField.textField("Valid To (optional)", 170, Discount::getValidTo,
                        (discount, value) -> discount.setValidTo(value == null ? null : value.toString()), false)
        );

        toolbar.setColumnCount(4);
        toolbar.setColumns(columns);
        toolbar.setNewItemFactory(Discount::new);
        toolbar.setSaveHandler(this::saveTaxRate);
        toolbar.setCancelHandler(() -> {});

        columns.forEach(table::addColumn);
        table.addActionColumn("Status", 110);
        // The status column reads getEnabled as the row's active flag.
        table.setActivePredicate(Discount::getEnabled);
        table.setValidator(this::saveTaxRate);
        table.setOnEnable(discount -> setTaxRateActive(discount, true));
        table.setOnDisable(discount -> setTaxRateActive(discount, false));
        table.setNewItemFactory(Discount::new);

        contentBox.getChildren().addAll(toolbar, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        searchField.textProperty().addListener((observable, oldValue, value) -> table.setSearchText(value));
    }

    private TaxRule findTax(Object value) {
        // Any Number is widened to long, so a Long taxId from a saved row resolves too; a
        // non-number gives a null id, which matches nothing.
        Long id = value instanceof Number number ? number.longValue() : null;
        return taxes.stream().filter(tax -> id != null && id.equals(tax.getId())).findFirst().orElse(null);
    }

    /**
     * The checks run in order and the first failure throws: the tax, then a rate that is not
     * negative (0 passes, -0.5 fails), then the dates.
     */
    private boolean saveTaxRate(Discount discount) {
        try {
            if (discount.getTaxId() == null) {
                // Thrown and caught below, so this text is appended to the general warning.
                throw new IllegalArgumentException("Select a tax.");
            }
            if (discount.getRate() == null || discount.getRate().signum() < 0) {
                throw new IllegalArgumentException("Rate must be zero or greater.");
            }
            // Valid From is parsed as ISO without trimming, so surrounding spaces make it fail
            // with DateTimeParseException, which is handled by the same warning branch.
            LocalDate validFrom = LocalDate.parse(discount.getValidFrom());
            // Valid To is trimmed first, and a null or whitespace-only value means there is no end
            // date.
            String validToValue = discount.getValidTo() == null ? "" : discount.getValidTo().trim();
            LocalDate validTo = validToValue.isEmpty() ? null : LocalDate.parse(validToValue);
            // Equal dates pass, since isBefore is false when the two days match.
            if (validTo != null && validTo.isBefore(validFrom)) {
                throw new IllegalArgumentException("Valid To cannot be before Valid From.");
            }
            // Store the dates in normalized ISO form.
            discount.setValidFrom(validFrom.toString());
            discount.setValidTo(validTo == null ? null : validTo.toString());
            // The name is re-read from the loaded taxes by id, so the saved name follows that list
            // rather than whatever the row held.
            TaxRule tax = findTax(discount.getTaxId());
            discount.setTaxName(tax == null ? null : tax.getName());
            // Only new rates are switched on; an edited rate keeps its current enabled flag.
            if (discount.getId() == null) {
                discount.setEnabled(true);
            }
            taxRateRepository.save(discount);
            loadTaxRates();
            return true;
        } catch (IllegalArgumentException | DateTimeParseException exception) {
            showWarning("Enter a valid tax, rate, and ISO date (YYYY-MM-DD). " + UserErrorHandler.toDisplayText(exception));
            return false;
        } catch (SQLException exception) {
            showError("Unable to save tax rate.", UserErrorHandler.toDisplayText(exception));
            return false;
        }
    }

    private void setTaxRateActive(Discount discount, boolean active) {
        // Unsaved rows have no id and are skipped without any change.
        if (discount == null || discount.getId() == null) {
            return;
        }
        try {
            // The repository is written first, then the row's flag and filter are updated; on
            // failure the full reload restores the stored state.
            taxRateRepository.setActive(discount.getId(), active);
            discount.setEnabled(active);
            table.refreshFilter();
        } catch (SQLException exception) {
            showError("Unable to update tax rate.", UserErrorHandler.toDisplayText(exception));
            loadTaxRates();
        }
    }

    private void loadTaxRates() {
        try {
            table.setRecords(taxRateRepository.findAll());
        } catch (SQLException exception) {
            showError("Unable to load tax rates.", UserErrorHandler.toDisplayText(exception));
        }
    }

    @FXML
    private void handleRefresh() {
        // Clearing the search before reloading shows every rate unfiltered.
        searchField.clear();
        loadTaxRates();
    }

    @FXML
    private void handleHelp() {
        new RecordScreenHelp().show();
    }

    private void showWarning(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Acme Till");
        alert.setHeaderText(null);
        alert.setContentText(message);
        ThemedDialogs.showAlert(alert);
    }

    private void showError(String header, String detail) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Acme Till");
        alert.setHeaderText(header);
        alert.setContentText(detail);
        ThemedDialogs.showAlert(alert);
    }
}
