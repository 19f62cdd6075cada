/*
 * Edits the links between tax groups and taxes, each held as a RegisterBatch row with a group id
 * and name, a tax id and name, a display order and a compound flag. initialize loads the active
 * tax groups and active taxes once, builds combo columns over those lists, and wires the same
 * columns into a new-row toolbar and an editable grid. Both the toolbar and the grid save through
 * saveComponent, which checks that both links are chosen, writes through the component repository
 * and reloads every component. The grid has no status column, so rows cannot be switched on or off
 * here.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.EditableGrid;
import in.ovid.retailpos.component.FormField;
import in.ovid.retailpos.component.NewRowEditor;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.help.RecordScreenHelp;
import in.ovid.retailpos.model.PriceBook;
import in.ovid.retailpos.model.RegisterBatch;
import in.ovid.retailpos.model.TaxRule;
import in.ovid.retailpos.repository.TaxGroupComponentRepository;
import in.ovid.retailpos.repository.TaxGroupRepository;
import in.ovid.retailpos.service.TaxService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TaxGroupComponentController {

    @FXML private TextField searchField;
    @FXML private VBox contentBox;

    private final TaxGroupComponentRepository componentRepository = new TaxGroupComponentRepository();
    private final TaxGroupRepository taxGroupRepository = new TaxGroupRepository();
    private final TaxService taxService = new TaxService();
    private final EditableGrid<RegisterBatch> table = new EditableGrid<>();
    private final NewRowEditor<RegisterBatch> toolbar = new NewRowEditor<>();
    /**
     * Filled once in initialize and read by the combo for its choices and by findTaxGroup to
     * resolve a picked id; handleRefresh does not reload it, so groups activated later appear only
     * after the screen initializes again.
     */
    private List<PriceBook> taxGroups = new ArrayList<>();
    /**
     * Holds the active taxes, under the same rules as taxGroups.
     */
    private List<TaxRule> taxes = new ArrayList<>();

    @FXML
    public void initialize() {
        try {
            // Both lists must be loaded before the columns are built, because the combo columns
            // are handed these list objects.
            taxGroups = taxGroupRepository.findActive();
            taxes = taxService.listActiveTaxes();
            List<FormField<RegisterBatch>> columns = List.of(
                    FormField.mappedComboFieldWithReader("Tax Group", 210, "Select Group", RegisterBatch::getTaxGroupId, RegisterBatch::getTaxGroupName,
                            (registerBatch, value) -> {
                                // The picked value is resolved against the loaded groups; a value
                                // with no match clears both the id and the name, so the row never
                                // keeps a name without its id.
                                PriceBook taxGroup = findTaxGroup(value);
                                registerBatch.setTaxGroupId(taxGroup == null ? null : taxGroup.getId());
                                registerBatch.setTaxGroupName(taxGroup == null ? null : taxGroup.getName());
                            }, taxGroups, PriceBook::getName, PriceBook::getId),
                    FormField.mappedComboFieldWithReader("Tax", 190, "Select Tax", RegisterBatch::getTaxId, RegisterBatch::getTaxName,
                            (registerBatch, value) -> {
                                TaxRule tax = findTax(value);
                                registerBatch.setTaxId(tax == null ? null : tax.getId());
                                registerBatch.setTaxName(tax == null ? null : tax.getName());
                            }, taxes, TaxRule::getName, TaxRule::getId),
                    FormField.numberField("Display Order", 120, RegisterBatch::getDisplayOrder,
                            (registerBatch, value) -> registerBatch.setDisplayOrder(value instanceof Number number ? number.intValue() : 0)),
                    FormField.checkBoxField("Compound Tax", 120, RegisterBatch::getCompoundTax,
                            (registerBatch, value) -> registerBatch.setCompoundTax(Boolean.TRUE.equals(value)), false)
            );

            toolbar.setColumnCount(4);
            toolbar.setColumns(columns);
            toolbar.setNewItemFactory(RegisterBatch::new);
            toolbar.setSaveHandler(this::saveComponent);
            toolbar.setCancelHandler(() -> {});

            columns.forEach(table::addColumn);
            // The grid validator is the same method as the toolbar's save, so a successful edit
            // also triggers a full reload.
            table.setValidator(this::saveComponent);
            table.setNewItemFactory(() -> new RegisterBatch());

            contentBox.getChildren().addAll(toolbar, table);
            VBox.setVgrow(table, Priority.ALWAYS);
            searchField.textProperty().addListener((observable, oldValue, value) -> table.setSearchText(value));

            loadComponents();
            Platform.runLater(searchField::requestFocus);
        } catch (SQLException exception) {
            showError("Unable to initialize Tax Group Components.", UserErrorHandler.toDisplayText(exception));
        }
    }

    private PriceBook findTaxGroup(Object value) {
        // Any Number is widened to long, so an Integer 7 matches a group with id 7; a non-number
        // gives a null id, which matches no group and returns null.
        Long id = value instanceof Number number ? number.longValue() : null;
        return taxGroups.stream().filter(group -> id != null && id.equals(group.getId())).findFirst().orElse(null);
    }

    private TaxRule findTax(Object value) {
        Long id = value instanceof Number number ? number.longValue() : null;
        return taxes.stream().filter(taxRule -> id != null && id.equals(taxRule.getId())).findFirst().orElse(null);
    }

    private boolean saveComponent(RegisterBatch registerBatch) {
        // Both ids must be set, since the combo setters null them when nothing matched; this check
        // runs before any database work.
        if (registerBatch.getTaxGroupId() == null || registerBatch.getTaxId() == null) {
            showWarning("Select both a tax group and a tax.");
            return false;
        }
        try {
            componentRepository.save(registerBatch);
            loadComponents();
            return true;
        } catch (SQLException exception) {
            showError("Unable to save tax group component.", UserErrorHandler.toDisplayText(exception));
            return false;
        }
    }

    private void loadComponents() {
        try {
            // Replaces all grid rows with every stored component; on failure the previous rows
            // stay.
            table.setRecords(componentRepository.findAll());
        } catch (SQLException exception) {
            showError("Unable to load tax group components.", UserErrorHandler.toDisplayText(exception));
        }
    }

    @FXML
    private void handleRefresh() {
        searchField.clear();
        loadComponents();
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
