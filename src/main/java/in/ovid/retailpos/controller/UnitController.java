/*
 * Manages units, held as Customer records, with an input row for adding units and an editable grid
 * that lists, edits, enables and disables them. initialize() must build the shared column list
 * before either table uses it, then fill the grid and hook the search field to its filter. Saves
 * from both tables go through unitService.saveUnit(): a rejected value shows a warning and an SQL
 * failure an error, and both return false. Enable and disable call the service first and change
 * the local active flag only on success; on an SQL failure they reload the list from the service.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.EditableGrid;
import in.ovid.retailpos.component.FormField;
import in.ovid.retailpos.component.NewRowEditor;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.help.RecordScreenHelp;
import in.ovid.retailpos.model.Customer;
import in.ovid.retailpos.service.UnitService;

import java.sql.SQLException;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Controller for the Unit/UOM management screen.
 */
public class UnitController {
    @FXML private BorderPane rootPane;
    @FXML private TextField searchField;
    @FXML private VBox contentBox;

    private final UnitService unitService = new UnitService();
    private final EditableGrid<Customer> unitTable = new EditableGrid<>();
    private final NewRowEditor<Customer> inputTable = new NewRowEditor<>();
    /**
     * Shared by the input row and the grid; it stays null until setupColumns() runs, so the order
     * of calls in initialize() matters.
     */
    private List<FormField<Customer>> columns;

    @FXML
    public void initialize() {
        setupColumns();
        setupInputTable();
        setupUnitTable();
        bindSearch();
        reloadUnits();
        // Focus is requested later on the FX thread because the field is not yet in a shown window
        // while initialize() runs.
        Platform.runLater(() -> searchField.requestFocus());
    }

    private void setupColumns() {
        // A null text value is stored as an empty string and a null checkbox value as false, so
        // the setters never receive null.
        columns = List.of(
                FormField.textField("Unit Code", 180, Customer::getCode,
                        (unit, value) -> unit.setCode(value == null ? "" : value.toString()), true),
                FormField.textField("Unit Name", 420, Customer::getName,
                        (unit, value) -> unit.setName(value == null ? "" : value.toString()), true),
                FormField.checkBoxField("Decimal Allowed", 180, Customer::isDecimalAllowed,
                        (unit, value) -> unit.setDecimalAllowed(value != null && (Boolean) value), true)
        );
    }

    private void setupInputTable() {
        inputTable.setColumns(columns);
        inputTable.setNewItemFactory(Customer::new);
        inputTable.setSaveHandler(this::saveNewUnit);
        inputTable.setCancelHandler(() -> {});
    }

    /**
     * A new unit is forced active before saving, and the grid is reloaded after success so the
     * unit appears in it; the boolean tells the input row whether the save worked.
     */
    private boolean saveNewUnit(Customer unit) {
        try {
            unit.setActive(true);
            unitService.saveUnit(unit);
            reloadUnits();
            return true;
        } catch (IllegalArgumentException ex) {
            showWarning(UserErrorHandler.toDisplayText(ex));
            return false;
        } catch (SQLException ex) {
            showError("Unable to save unit.", UserErrorHandler.toDisplayText(ex));
            return false;
        }
    }

    private void setupUnitTable() {
        for (FormField<Customer> column : columns) {
            unitTable.addColumn(column);
        }
        // The grid's status column shows each unit's enabled state and triggers the enable and
        // disable handlers.
        unitTable.addActionColumn("Status", 140);

        // The "Status" action column and the enable and disable handlers all use the unit's active
        // flag.
        unitTable.setActivePredicate(Customer::isActive);
        // Edits to existing rows are saved through saveUnit(), which, unlike saveNewUnit(), leaves
        // the active flag alone and does not reload.
        unitTable.setValidator(this::saveUnit);
        unitTable.setOnEnable(this::activateUnit);
        unitTable.setOnDisable(this::deactivateUnit);
        unitTable.setNewItemFactory(Customer::new);

        // The input row is added before the grid, and only the grid grows to fill spare height.
        contentBox.getChildren().add(inputTable);
        contentBox.getChildren().add(unitTable);
        VBox.setVgrow(unitTable, Priority.ALWAYS);
    }

    private boolean saveUnit(Customer unit) {
        try {
            unitService.saveUnit(unit);
            return true;
        } catch (IllegalArgumentException ex) {
            showWarning(UserErrorHandler.toDisplayText(ex));
            return false;
        } catch (SQLException ex) {
            showError("Unable to save unit.", UserErrorHandler.toDisplayText(ex));
            return false;
        }
    }

    /**
     * Enabling a unit calls activateUnit on the service and then marks the row active. If the call
     * fails, the list is reloaded so the row shows the stored state again.
     */
    private void activateUnit(Customer unit) {
        // A null unit is ignored.
        if (unit == null) return;
        try {
            unitService.activateUnit(unit);
            unit.setActive(true);
            unitTable.refreshFilter();
        } catch (SQLException ex) {
            showError("Unable to activate unit.", UserErrorHandler.toDisplayText(ex));
            reloadUnits();
        }
    }

    private void deactivateUnit(Customer unit) {
        // A null or already inactive unit is ignored without asking.
        if (unit == null || !unit.isActive()) return;
        
        var alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Acme Till");
        alert.setHeaderText("Deactivate unit?");
        alert.setContentText("Are you sure you want to deactivate \"" + unit.getName() + "\"?");
        
        var result = ThemedDialogs.showAlert(alert);
        // A closed dialog gives an empty result and counts as a cancel; refreshFilter() redraws
        // the rows so the status shows the unit as still active.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            unitTable.refreshFilter();
            return;
        }

        try {
            unitService.deactivateUnit(unit);
            // The local flag changes only after the deactivate call succeeds, so a failure leaves the
            // row active until the reload.
            unit.setActive(false);
            unitTable.refreshFilter();
        } catch (SQLException ex) {
            showError("Unable to deactivate unit.", UserErrorHandler.toDisplayText(ex));
            reloadUnits();
        }
    }

    private void reloadUnits() {
        try {
            // If loading fails the grid keeps the records it already had.
            List<Customer> units = unitService.listUnits();
            unitTable.setRecords(units);
        } catch (SQLException ex) {
            showError("Unable to load units.", UserErrorHandler.toDisplayText(ex));
        }
    }

    @FXML
    private void handleRefresh() {
        // Clearing the field fires the search listener, so the grid's filter is reset before the
        // reload.
        searchField.clear();
        reloadUnits();
    }

    @FXML
    private void handleHelp() {
        new RecordScreenHelp().show();
    }

    private void bindSearch() {
        // Every change of the search text is passed to the grid's filter at once.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> unitTable.setSearchText(newVal));
    }

    private void showWarning(String message) {
        var alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Acme Till");
        alert.setHeaderText(null);
        alert.setContentText(message);
        // The warning has no header text, only the message.
        ThemedDialogs.showAlert(alert);
    }

    private void showError(String header, String message) {
        var alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Acme Till");
        alert.setHeaderText(header);
        alert.setContentText(message);
        ThemedDialogs.showAlert(alert);
    }
}
