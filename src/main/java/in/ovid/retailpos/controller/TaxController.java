/*
 * Drives a screen for listing, adding, editing and switching tax rules on or off through
 * TaxService. initialize builds one list of column definitions that both the new-row toolbar and
 * the editable grid below it share, then loads every rule from the service into the grid. Adding,
 * editing and status changes each go through the service first. Afterwards they either reload the
 * full list or patch the row's active flag in place and re-run the grid's filter. Validation
 * failures raised as IllegalArgumentException become warnings, while database failures become
 * error dialogs.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.EditableGrid;
import in.ovid.retailpos.component.FormField;
import in.ovid.retailpos.component.NewRowEditor;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.help.RecordScreenHelp;
import in.ovid.retailpos.model.TaxRule;
import in.ovid.retailpos.service.TaxService;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TaxController {

    @FXML private BorderPane rootPane;
    @FXML private TextField searchField;
    @FXML private VBox contentBox;

    private final TaxService taxService = new TaxService();
    private final EditableGrid<TaxRule> taxTable = new EditableGrid<>();
    private final NewRowEditor<TaxRule> taxToolbar = new NewRowEditor<>();
    /**
     * Set once by createColumns and read by configureToolbar and setupTable, so those two must run
     * after it.
     */
    private List<FormField<TaxRule>> columns;

    @FXML
    public void initialize() {
        // The order matters: the column list must exist before the toolbar and grid read it, and
        // the search listener is bound before the first load.
        createColumns();
        configureToolbar();
        setupTable();
        bindSearchField();
        loadTaxes();
        // Deferred with runLater so the focus request runs on the UI thread after initialize has
        // returned.
        Platform.runLater(() -> searchField.requestFocus());
    }

    private void createColumns() {
        // Columns that turn null into "" always hold a string, while Region and Locality keep
        // null; the last argument is true for the first kind and false for those two.
        columns = List.of(
                FormField.textField("Code", 120, TaxRule::getCode, (tax, value) -> tax.setCode(value == null ? "" : value.toString()), true),
                FormField.textField("Tax Name", 180, TaxRule::getName, (tax, value) -> tax.setName(value == null ? "" : value.toString()), true),
                FormField.textField("Tax Type", 120, TaxRule::getTaxType, (tax, value) -> tax.setTaxType(value == null ? "" : value.toString()), true),
                FormField.textField("Scope", 110, TaxRule::getScope, (tax, value) -> tax.setScope(value == null ? "" : value.toString()), true),
                FormField.textField("Country", 100, TaxRule::getCountryCode, (tax, value) -> tax.setCountryCode(value == null ? "" : value.toString()), true),
                FormField.textField("Region", 110, TaxRule::getRegion, (tax, value) -> tax.setRegion(value == null ? null : value.toString()), false),
                FormField.textField("Locality", 110, TaxRule::getLocalityCode, (tax, value) -> tax.setLocalityCode(value == null ? null : value.toString()), false),
                FormField.textField("Calculation", 140, TaxRule::getCalculationMethod, (tax, value) -> tax.setCalculationMethod(value == null ? "" : value.toString()), true)
        );
    }

    private void configureToolbar() {
        taxToolbar.setColumnCount(4);
        taxToolbar.setColumns(columns);
        taxToolbar.setNewItemFactory(TaxRule::new);
        taxToolbar.setSaveHandler(this::addTax);
        taxToolbar.setCancelHandler(() -> {});
    }

    /**
     * Save handler for the toolbar's new row; the boolean tells the toolbar whether the save went
     * through, and on success the whole list is reloaded so the new rule appears as the service
     * stored it.
     */
    private boolean addTax(TaxRule tax) {
        try {
            // New taxes start active.
            tax.setActive(true);
            taxService.saveTax(tax);
            loadTaxes();
            return true;
        } catch (IllegalArgumentException exception) {
            showWarning(UserErrorHandler.toDisplayText(exception));
            return false;
        } catch (SQLException exception) {
            showError("Unable to save tax.", UserErrorHandler.toDisplayText(exception));
            return false;
        }
    }

    private void setupTable() {
        for (FormField<TaxRule> column : columns) {
            taxTable.addColumn(column);
        }
        taxTable.addActionColumn("Status", 140);
        // The Status column and refreshFilter both read isActive as the row's active flag.
        taxTable.setActivePredicate(TaxRule::isActive);
        // Grid edits are saved through updateTax, which, unlike addTax, does not reload the list.
        taxTable.setValidator(this::updateTax);
        taxTable.setOnEnable(this::activateTax);
        taxTable.setOnDisable(this::deactivateTax);
        taxTable.setNewItemFactory(TaxRule::new);
        // The toolbar is added first so it sits above the grid, and the grid is given all spare
        // vertical space.
        contentBox.getChildren().add(taxToolbar);
        contentBox.getChildren().add(taxTable);
        VBox.setVgrow(taxTable, Priority.ALWAYS);
    }

    /**
     * Saves an edited row in place; returning false reports the rejected edit to the grid, and no
     * reload happens in either case.
     */
    private boolean updateTax(TaxRule tax) {
        try {
            taxService.saveTax(tax);
            return true;
        } catch (IllegalArgumentException exception) {
            showWarning(UserErrorHandler.toDisplayText(exception));
            return false;
        } catch (SQLException exception) {
            showError("Unable to save tax.", UserErrorHandler.toDisplayText(exception));
            return false;
        }
    }

    /**
     * Activates without asking for confirmation; the service is updated first and the local flag
     * is set only after that succeeds, so on failure the reload brings back the stored state.
     */
    private void activateTax(TaxRule tax) {
        if (tax == null) {
            return;
        }

        try {
            taxService.activateTax(tax);
            tax.setActive(true);
            taxTable.refreshFilter();
        } catch (SQLException exception) {
            showError("Unable to activate tax.", UserErrorHandler.toDisplayText(exception));
            loadTaxes();
        }
    }

    private void deactivateTax(TaxRule tax) {
        // A null row, or one that is already inactive, needs no change, so no confirmation is
        // shown.
        if (tax == null || !tax.isActive()) {
            return;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Acme Till");
        alert.setHeaderText("Deactivate tax?");
        alert.setContentText("Are you sure you want to deactivate \"" + tax.getCode() + "\"?");
        Optional<ButtonType> result = ThemedDialogs.showAlert(alert);

        // An empty result means the dialog closed without a button; like Cancel, it leaves the
        // rule active, and refreshFilter redraws the row with its unchanged flag.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            taxTable.refreshFilter();
            return;
        }

        try {
            taxService.deactivateTax(tax);
            tax.setActive(false);
            taxTable.refreshFilter();
        } catch (SQLException exception) {
            showError("Unable to deactivate tax.", UserErrorHandler.toDisplayText(exception));
            loadTaxes();
        }
    }

    /**
     * Replaces the grid's records with the full list from the service; if the load fails, the grid
     * keeps its previous rows.
     */
    private void loadTaxes() {
        try {
            taxTable.setRecords(taxService.listTaxes());
        } catch (SQLException exception) {
            showError("Unable to load taxes.", UserErrorHandler.toDisplayText(exception));
        }
    }

    @FXML
    private void handleRefresh() {
        // When the field held text, clearing it fires the search listener, so the reloaded list is
        // shown unfiltered.
        searchField.clear();
        loadTaxes();
    }

    @FXML
    private void handleHelp() {
        new RecordScreenHelp().show();
    }

    private void bindSearchField() {
        // Every text change passes straight to the grid's search, with no delay or minimum length.
        searchField.textProperty().addListener((observable, oldValue, value) -> taxTable.setSearchText(value));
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
