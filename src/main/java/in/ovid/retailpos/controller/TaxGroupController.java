/*
 * Manages tax groups, held as PriceBook records with a code, a name, a tax treatment, a
 * prices-include-tax flag and an active flag. initialize builds the column list and gives it to a
 * three-column new-row toolbar and to an editable grid with a status column. It then binds the
 * search field and loads every group from the repository. New and edited rows both pass through
 * saveTaxGroup, which validates and normalizes the fields before writing and reloading. Enabling
 * and disabling go through setTaxGroupActive, which writes the flag and then patches the row in
 * place.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.EditableGrid;
import in.ovid.retailpos.component.FormField;
import in.ovid.retailpos.component.NewRowEditor;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.help.RecordScreenHelp;
import in.ovid.retailpos.model.PriceBook;
import in.ovid.retailpos.repository.TaxGroupRepository;

import java.sql.SQLException;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TaxGroupController {

    @FXML private TextField searchField;
    @FXML private VBox contentBox;

    private final TaxGroupRepository taxGroupRepository = new TaxGroupRepository();
    private final EditableGrid<PriceBook> table = new EditableGrid<>();
    private final NewRowEditor<PriceBook> toolbar = new NewRowEditor<>();
    private List<FormField<PriceBook>> columns;

    @FXML
    public void initialize() {
        columns = List.of(
                FormField.textField("Code", 160, PriceBook::getCode, (taxGroup, value) -> taxGroup.setCode(value == null ? "" : value.toString()), true),
                FormField.textField("Name", 260, PriceBook::getName, (taxGroup, value) -> taxGroup.setName(value == null ? "" : value.toString()), true),
                FormField.textField("Tax Treatment", 200, PriceBook::getTaxTreatment, (taxGroup, value) -> taxGroup.setTaxTreatment(value == null ? "" : value.toString()), true),
                FormField.checkBoxField("Prices include tax", 160, PriceBook::getTaxInclusive,
                        (taxGroup, value) -> taxGroup.setTaxInclusive(Boolean.TRUE.equals(value)), false)
        );

        toolbar.setColumnCount(3);
        toolbar.setColumns(columns);
        toolbar.setNewItemFactory(PriceBook::new);
        toolbar.setSaveHandler(this::saveTaxGroup);
        toolbar.setCancelHandler(() -> {});

        columns.forEach(table::addColumn);
        table.addActionColumn("Status", 120);
        // The status column and the grid's filter read getActive as the row's active flag.
        table.setActivePredicate(PriceBook::getActive);
        // Grid edits use the same save path as new rows, so they are validated, normalized and
        // followed by a full reload.
        table.setValidator(this::saveTaxGroup);
        table.setOnEnable(taxGroup -> setTaxGroupActive(taxGroup, true));
        table.setOnDisable(taxGroup -> setTaxGroupActive(taxGroup, false));
        table.setNewItemFactory(() -> new PriceBook());

        contentBox.getChildren().addAll(toolbar, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        searchField.textProperty().addListener((observable, oldValue, value) -> table.setSearchText(value));

        loadTaxGroups();
        Platform.runLater(searchField::requestFocus);
    }

    private boolean saveTaxGroup(PriceBook taxGroup) {
        // Blank means empty or only whitespace, so a code of spaces alone is rejected here, before
        // any trimming.
        if (taxGroup.getCode() == null || taxGroup.getCode().isBlank()
                || taxGroup.getName() == null || taxGroup.getName().isBlank()) {
            showWarning("Tax group code and name are required.");
            return false;
        }
        // The treatment is compared after trimming and upper-casing, so " exempt " is accepted;
        // null is rejected before trim is reached.
        if (taxGroup.getTaxTreatment() == null || !List.of("STANDARD", "ZERO_RATED", "EXEMPT", "OUT_OF_SCOPE")
                .contains(taxGroup.getTaxTreatment().trim().toUpperCase())) {
            showWarning("Tax treatment must be STANDARD, ZERO_RATED, EXEMPT, or OUT_OF_SCOPE.");
            return false;
        }
        // Normalized only after both checks pass: a code " ab1 " is stored as "AB1", names are
        // trimmed but keep their case, and the treatment is stored in the upper-case form it was
        // checked in.
        taxGroup.setCode(taxGroup.getCode().trim().toUpperCase());
        taxGroup.setName(taxGroup.getName().trim());
        taxGroup.setTaxTreatment(taxGroup.getTaxTreatment().trim().toUpperCase());
        try {
            // Groups that have not been stored yet start active.
            if (taxGroup.getId() == null) {
                taxGroup.setActive(true);
            }
            // Existing groups are saved with their current active flag unchanged.
            taxGroupRepository.save(taxGroup);
            loadTaxGroups();
            return true;
        } catch (SQLException exception) {
            showError("Unable to save tax group.", UserErrorHandler.toDisplayText(exception));
            return false;
        }
    }

    private void setTaxGroupActive(PriceBook taxGroup, boolean active) {
        // Only stored groups can be switched; a row without an id returns with no change.
        if (taxGroup == null || taxGroup.getId() == null) {
            return;
        }
        try {
            // The repository is written first and the row is patched only on success; on failure
            // the full reload puts the grid back in step with the stored flags.
            taxGroupRepository.setActive(taxGroup.getId(), active);
            taxGroup.setActive(active);
            table.refreshFilter();
        } catch (SQLException exception) {
            showError("Unable to update tax group.", UserErrorHandler.toDisplayText(exception));
            loadTaxGroups();
        }
    }

    private void loadTaxGroups() {
        try {
            // Loads every group, active or not, so the status column can show both states.
            table.setRecords(taxGroupRepository.findAll());
        } catch (SQLException exception) {
            showError("Unable to load tax groups.", UserErrorHandler.toDisplayText(exception));
        }
    }

    @FXML
    private void handleRefresh() {
        // Clearing the search first means the reloaded list is shown unfiltered.
        searchField.clear();
        loadTaxGroups();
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
