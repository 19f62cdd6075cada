/*
 * Shows document number sequences in an editable grid where only the prefix and the current value
 * can change. Each edited row is sent straight to DocumentNumberService. When the service rejects
 * it or the database fails, an alert is shown and the list is reloaded so the grid is refilled
 * from the stored records. The search box filters the grid, and refresh clears the filter and
 * reloads.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.EditableGrid;
import in.ovid.retailpos.component.FieldKind;
import in.ovid.retailpos.component.FormField;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.model.FiscalPeriod;
import in.ovid.retailpos.service.DocumentNumberService;

import java.sql.SQLException;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Lists document number sequences and lets their prefix and current value be edited in place.
 */
public class SequenceConfigurationController {

    @FXML
    private TextField searchField;
    @FXML
    private VBox contentBox;

    private final DocumentNumberService sequenceService = new DocumentNumberService();
    private final EditableGrid<FiscalPeriod> grid = new EditableGrid<>();

    @FXML
    public void initialize() {
        // Sequence and Numbering Period are read-only text columns with no setter; the period
        // shows the row's formatLabel text.
        grid.addColumn(new FormField<>("Sequence", 190, FieldKind.TEXT, FiscalPeriod::getDescription, FiscalPeriod::getDescription, null, false, false, null, null));
        // A cleared prefix is stored as an empty string, never null.
        grid.addColumn(FormField.textField("Prefix", 110, FiscalPeriod::getPrefix, (row, value) -> row.setPrefix(value == null ? "" : value.toString()), true));
        grid.addColumn(new FormField<>("Numbering Period", 170, FieldKind.TEXT, row -> row.formatLabel(), row -> row.formatLabel(), null, false, false, null, null));
        // A current value that is not a Number is stored as 0.
        grid.addColumn(FormField.numberField("Current Value", 145, FiscalPeriod::getCurrentValue, (row, value) -> row.setCurrentValue(value instanceof Number number ? number.longValue() : 0L)));
        grid.setValidator(this::saveSequence);
        contentBox.getChildren().add(grid);
        VBox.setVgrow(grid, Priority.ALWAYS);
        searchField.textProperty().addListener((observable, oldValue, newValue) -> grid.setSearchText(newValue));
        loadSequences();
        Platform.runLater(searchField::requestFocus);
    }

    /**
     * Returns true when the service accepts the row. On either failure the records are read again,
     * discarding the unsaved edit in the grid.
     */
    private boolean saveSequence(FiscalPeriod sequence) {
        try {
            sequenceService.updateSequence(sequence);
            return true;
        } catch (IllegalArgumentException error) {
            showAlert(Alert.AlertType.WARNING, UserErrorHandler.toDisplayText(error));
            loadSequences();
            return false;
        } catch (SQLException error) {
            showAlert(Alert.AlertType.ERROR, "Unable to save sequence configuration: "
                    + UserErrorHandler.toDisplayText(error));
            loadSequences();
            return false;
        }
    }

    private void loadSequences() {
        try {
            List<FiscalPeriod> records = sequenceService.listSequences();
            grid.setRecords(records);
        } catch (SQLException error) {
            showAlert(Alert.AlertType.ERROR, "Unable to load sequence configuration: "
                    + UserErrorHandler.toDisplayText(error));
        }
    }

    @FXML
    private void handleRefresh() {
        // Clearing the search text removes the grid filter through the listener before reloading.
        searchField.clear();
        loadSequences();
    }

    private void showAlert(Alert.AlertType type, String message) {
        Alert alert = new Alert(type);
        alert.setTitle("OVID POS");
        alert.setHeaderText(null);
        alert.setContentText(message);
        ThemedDialogs.showAlert(alert);
    }
}
