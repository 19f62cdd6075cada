/*
 * Runs a JavaFX record screen for brands, each held as an Outlet. FXML injects the search field
 * and content box, and initialize builds one column definition that both a new-row editor and an
 * editable grid use, then fills the grid from BrandService. New rows go through saveBrand, which
 * marks them active and reloads. In-grid edits go through commitEdit, and the grid's Status column
 * calls activateBrand or deactivateBrand. Each save path shows IllegalArgumentException as a
 * warning and SQLException as an error dialog, and the search box pushes every text change to the
 * grid's filter.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.EditableGrid;
import in.ovid.retailpos.component.FormField;
import in.ovid.retailpos.component.NewRowEditor;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.help.RecordScreenHelp;
import in.ovid.retailpos.model.Outlet;
import in.ovid.retailpos.service.BrandService;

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

public class BrandController {

    @FXML
    private BorderPane rootPane;

    @FXML
    private TextField searchField;

    @FXML
    private VBox contentBox;

    private final BrandService brandService = new BrandService();
    private final EditableGrid<Outlet> brandTable = new EditableGrid<>();
    private final NewRowEditor<Outlet> brandForm = new NewRowEditor<>();
    /**
     * The form and the grid share this one list of field definitions; createColumns assigns it.
     */
    private List<FormField<Outlet>> columns;

    @FXML
    public void initialize() {
        // createColumns must run first, because setupForm and setupTable both read columns.
        // Records are loaded only after the grid has its columns.
        createColumns();
        setupForm();
        setupTable();
        bindSearch();
        loadBrands();

        // The focus request is deferred until initialize has returned and the node is placed in
        // its scene.
        Platform.runLater(searchField::requestFocus);
    }

    private void createColumns() {
        // The setter turns a null cell value into an empty string, so editing through this field
        // never stores a null name.
        columns = List.of(
                FormField.textField(
                        "Brand Name",
                        500.0,
                        Outlet::getName,
                        (brand, value) -> brand.setName(value == null ? "" : value.toString()),
                        true
                )
        );
    }

    private void setupForm() {
        brandForm.setColumns(columns);
        brandForm.setNewItemFactory(Outlet::new);
        brandForm.setSaveHandler(this::saveBrand);
        brandForm.setCancelHandler(() -> {});
    }

    /**
     * The boolean tells the new-row editor whether the save went through. A new brand is marked
     * active before it is stored, and the grid is then reloaded from the service so it shows what
     * was saved.
     */
    private boolean saveBrand(Outlet brand) {
        try {
            brand.setActive(true);
            brandService.saveBrand(brand);
            loadBrands();
            return true;
        } catch (IllegalArgumentException ex) {
            showWarning(UserErrorHandler.toDisplayText(ex));
            return false;
        } catch (SQLException ex) {
            showError("Unable to save brand.", UserErrorHandler.toDisplayText(ex));
            return false;
        }
    }

    private void setupTable() {
        for (FormField<Outlet> column : columns) {
            brandTable.addColumn(column);
        }

        brandTable.addActionColumn("Status", 140.0);
        brandTable.setActivePredicate(Outlet::getActive);
        // Each in-grid edit is passed to commitEdit, and a false result rejects the edit.
        brandTable.setValidator(this::commitEdit);
        brandTable.setOnEnable(this::activateBrand);
        brandTable.setOnDisable(this::deactivateBrand);
        brandTable.setNewItemFactory(Outlet::new);

        // The form is added before the grid so it sits above it, and Vgrow lets the grid take the
        // remaining height.
        contentBox.getChildren().add(brandForm);
        contentBox.getChildren().add(brandTable);
        VBox.setVgrow(brandTable, Priority.ALWAYS);
    }

    /**
     * Saves an edited row as it stands. Unlike saveBrand, this leaves the active flag alone and
     * does not reload the grid.
     */
    private boolean commitEdit(Outlet brand) {
        try {
            brandService.saveBrand(brand);
            return true;
        } catch (IllegalArgumentException ex) {
            showWarning(UserErrorHandler.toDisplayText(ex));
            return false;
        } catch (SQLException ex) {
            showError("Unable to save brand.", UserErrorHandler.toDisplayText(ex));
            return false;
        }
    }

    private void activateBrand(Outlet brand) {
        if (brand == null) {
            return;
        }
        try {
            brandService.activateBrand(brand);
            // The local flag changes only after the service call succeeds. refreshFilter
            // re-applies the search filter so the row shows its new status, and a failure reloads
            // the grid to match the database.
            brand.setActive(true);
            brandTable.refreshFilter();
        } catch (SQLException ex) {
            showError("Unable to activate brand.", UserErrorHandler.toDisplayText(ex));
            loadBrands();
        }
    }

    private void deactivateBrand(Outlet brand) {
        if (brand == null) {
            return;
        }
        // A brand that is already inactive is left alone, with no prompt.
        if (!brand.getActive()) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("OVID POS");
        alert.setHeaderText("Deactivate brand?");
        alert.setContentText("Are you sure you want to deactivate \"" + brand.getName() + "\"?");
        Optional<ButtonType> value = ThemedDialogs.showAlert(alert);
        // Closing the dialog gives an empty result, and this counts the same as Cancel. The grid
        // is still refreshed so the row shows its unchanged status.
        if (value.isEmpty() || value.get() != ButtonType.OK) {
            brandTable.refreshFilter();
            return;
        }
        try {
            brandService.deactivateBrand(brand);
            brand.setActive(false);
            brandTable.refreshFilter();
        } catch (SQLException ex) {
            showError("Unable to deactivate brand.", UserErrorHandler.toDisplayText(ex));
            loadBrands();
        }
    }

    /**
     * If loading fails, the grid keeps whatever records it already held.
     */
    private void loadBrands() {
        try {
            List<Outlet> brands = brandService.listBrands();
            brandTable.setRecords(brands);
        } catch (SQLException ex) {
            showError("Unable to load brands.", UserErrorHandler.toDisplayText(ex));
        }
    }

    @FXML
    private void handleRefresh() {
        // Clearing the field fires the search listener, which empties the grid's search text
        // before the reload.
        searchField.clear();
        loadBrands();
    }

    @FXML
    private void handleHelp() {
        new RecordScreenHelp().show();
    }

    private void bindSearch() {
        searchField.textProperty().addListener((value, oldText, newText) -> brandTable.setSearchText(newText));
    }

    private void showWarning(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("OVID POS");
        alert.setHeaderText(null);
        alert.setContentText(message);
        ThemedDialogs.showAlert(alert);
    }

    private void showError(String header, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("OVID POS");
        alert.setHeaderText(header);
        alert.setContentText(content);
        ThemedDialogs.showAlert(alert);
    }
}
