/*
 * Edits variant attributes (Supplier2 records) and the values of the selected attribute (SaleLine
 * records) as two form-plus-grid pairs. Selecting an attribute calls onAttributeSelected(), which
 * stores it in selectedAttribute, shows a colour swatch column only for a COLOUR attribute,
 * enables the value side and loads its values; saving a value relies on that stored attribute.
 * Forms add new records and reload, while grid edits save through the insert methods without
 * reloading. Status changes ask for confirmation before disabling, call the service before
 * changing the local flag, and reload from the service on an SQL failure.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.EditableGrid;
import in.ovid.retailpos.component.FormField;
import in.ovid.retailpos.component.NewRowEditor;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.help.RecordScreenHelp;
import in.ovid.retailpos.model.SaleLine;
import in.ovid.retailpos.model.Supplier2;
import in.ovid.retailpos.service.AttributeService;
import in.ovid.retailpos.service.GarmentColourService;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Master–detail screen: attributes on the left, values of the selected attribute on the right.
 * Attributes are kept in Supplier2 and their values in SaleLine.
 */
public class VariantAttributeController {
    @FXML private BorderPane rootPane;
    @FXML private TextField attributeSearch;
    @FXML private TextField valueSearch;
    @FXML private Label selectedAttributeLabel;
    @FXML private VBox attributePane;
    @FXML private VBox valuePane;

    private final AttributeService attributeService = new AttributeService();
    private final EditableGrid<Supplier2> attributeTable = new EditableGrid<>();
    private final NewRowEditor<Supplier2> attributeForm = new NewRowEditor<>();
    private final EditableGrid<SaleLine> valueTable = new EditableGrid<>();
    private final NewRowEditor<SaleLine> valueForm = new NewRowEditor<>();
    /**
     * Null means no attribute is selected: saveValue() then refuses to save and loadValues()
     * empties the value grid.
     */
    private Supplier2 selectedAttribute;
    /**
     * Case-insensitive keys, so a value "red" finds a swatch stored under "Red"; filled only while
     * a COLOUR attribute is selected.
     */
    private final Map<String, String> colourSwatches = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Kept in a field so onAttributeSelected() can show or hide it.
     */
    private TableColumn<SaleLine, String> colourColumn;

    @FXML
    public void initialize() {
        setupAttributeForm();
        setupAttributeTable();
        setupValueForm();
        setupValueTable();
        attributeSearch.textProperty().addListener((obs, ov, nv) -> attributeTable.setSearchText(nv));
        valueSearch.textProperty().addListener((obs, ov, nv) -> valueTable.setSearchText(nv));
        // Registered before the first load so the selection made by loadAttributes() runs
        // onAttributeSelected() and fills the value side.
        attributeTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, nv) -> onAttributeSelected(nv));
        // A null id makes loadAttributes() select the first attribute, if any.
        loadAttributes((Long) null);
        Platform.runLater(attributeSearch::requestFocus);
    }

    private void setupAttributeForm() {
        List<FormField<Supplier2>> columns = attributeColumns();
        attributeForm.setColumns(columns);
        attributeForm.setNewItemFactory(Supplier2::new);
        attributeForm.setSaveHandler(this::saveAttribute);
    }

    /**
     * A new list is built on each call, so the form and the grid get separate field objects; an
     * empty Order value is stored as zero.
     */
    private List<FormField<Supplier2>> attributeColumns() {
        return List.of(
                FormField.textField("Code", 120, Supplier2::getCode, (a, v) -> a.setCode(textOrEmpty(v)), false).markModified(),
                FormField.textField("Attribute", 180, Supplier2::getName, (a, v) -> a.setName(textOrEmpty(v)), false).markModified(),
                FormField.numberField("Order", 85, a -> a.getDisplayOrder(),
                        (a, v) -> a.setDisplayOrder(v == null ? BigDecimal.ZERO : new BigDecimal(v.toString())))
        );
    }

    private void setupAttributeTable() {
        // Calls attributeColumns() again rather than reusing the form's list, so the grid gets its
        // own field objects.
        for (FormField<Supplier2> column : attributeColumns()) attributeTable.addColumn(column);
        attributeTable.addActionColumn("Status", 115);
        attributeTable.setActivePredicate(Supplier2::getActive);
        attributeTable.setValidator(this::insertAttribute);
        attributeTable.setOnEnable(a -> setAttributeActive(a, true));
        attributeTable.setOnDisable(this::deactivateAttribute);
        attributeTable.setNewItemFactory(Supplier2::new);
        attributePane.getChildren().addAll(attributeForm, attributeTable);
        VBox.setVgrow(attributeTable, Priority.ALWAYS);
    }

    private void setupValueForm() {
        valueForm.setColumns(valueColumns());
        valueForm.setNewItemFactory(SaleLine::new);
        valueForm.setSaveHandler(this::saveValue);
        // The value form starts disabled until an attribute is selected.
        valueForm.setDisable(true);
    }

    private List<FormField<SaleLine>> valueColumns() {
        return List.of(
                FormField.textField("Code", 110, SaleLine::getCode, (v, value) -> v.setCode(textOrEmpty(value)), false).markModified(),
                FormField.textField("Value", 180, SaleLine::getValue, (v, value) -> v.setValue(textOrEmpty(value)), false).markModified(),
                FormField.numberField("Order", 80, v -> v.getDisplayOrder(),
                        (v, value) -> v.setDisplayOrder(value == null ? BigDecimal.ZERO : new BigDecimal(value.toString())))
        );
    }

    private void setupValueTable() {
        for (var column : valueColumns()) valueTable.addColumn(column);
        colourColumn = new TableColumn<>("Colour");
        colourColumn.setPrefWidth(75);
        // The cell value is the hex swatch found by the value's text; a value with no swatch or a
        // null text gives an empty cell.
        colourColumn.setCellValueFactory(f -> new javafx.beans.property.SimpleStringProperty(
                f.getValue().getValue() == null ? null : colourSwatches.get(f.getValue().getValue())));
        // Render the stored colour value as a swatch rather than text.
        colourColumn.setCellFactory(column -> new TableCell<>() {
            @Override protected void updateItem(String hex, boolean empty) {
                // The graphic is cleared first because cells are reused, so a recycled cell would
                // otherwise keep an old swatch.
                super.updateItem(hex, empty); setGraphic(null);
                if (empty || hex == null) return;
                try {
                    // Color.web() throws IllegalArgumentException for text it cannot parse, which
                    // the catch below turns into a blank cell.
                    var swatch = new javafx.scene.shape.Rectangle(22, 18, Color.web(hex));
                    swatch.setStroke(Color.GRAY); setGraphic(swatch);
                } catch (IllegalArgumentException ignored) { /* invalid stored value: leave blank */ }
            }
        });
        valueTable.getColumns().add(colourColumn);
        // Hidden until a COLOUR attribute is selected.
        colourColumn.setVisible(false);
        valueTable.addActionColumn("Status", 115);
        valueTable.setActivePredicate(SaleLine::getActive);
        valueTable.setValidator(this::insertValue);
        valueTable.setOnEnable(v -> setValueActive(v, true));
        valueTable.setOnDisable(this::deactivateValue);
        valueTable.setNewItemFactory(SaleLine::new);
        valuePane.getChildren().addAll(valueForm, valueTable);
        VBox.setVgrow(valueTable, Priority.ALWAYS);
        // The value grid also starts disabled, matching the form.
        valueTable.setDisable(true);
    }

    /**
     * New attributes are forced active; the reload passes the saved object's id, so the new
     * attribute is selected if that id is set, otherwise the first attribute is.
     */
    private boolean saveAttribute(Supplier2 attribute) {
        try {
            attribute.setActive(true);
            attributeService.saveAttribute(attribute);
            loadAttributes(attribute.getId());
            return true;
        } catch (IllegalArgumentException ex) {
            showWarning(UserErrorHandler.toDisplayText(ex));
        } catch (SQLException ex) {
            showError("Unable to save variant attribute.", UserErrorHandler.toDisplayText(ex));
        }
        return false;
    }

    /**
     * Used for grid edits: saves without changing the active flag or reloading.
     */
    private boolean insertAttribute(Supplier2 attribute) {
        try {
            attributeService.saveAttribute(attribute);
            return true;
        } catch (IllegalArgumentException ex) {
            showWarning(UserErrorHandler.toDisplayText(ex));
        } catch (SQLException ex) {
            showError("Unable to save variant attribute.", UserErrorHandler.toDisplayText(ex));
        }
        return false;
    }

    private boolean saveValue(SaleLine value) {
        // Without a selected attribute nothing is saved; otherwise the new value is tied to that
        // attribute's id and forced active before saving.
        if (selectedAttribute == null) return false;
        try {
            value.setAttributeId(selectedAttribute.getId());
            value.setActive(true);
            attributeService.saveValue(value);
            loadValues();
            return true;
        } catch (IllegalArgumentException ex) {
            showWarning(UserErrorHandler.toDisplayText(ex));
        } catch (SQLException ex) {
            showError("Unable to save attribute value.", UserErrorHandler.toDisplayText(ex));
        }
        return false;
    }

    /**
     * Used for grid edits of values: saves only, with no reload.
     */
    private boolean insertValue(SaleLine value) {
        try {
            attributeService.saveValue(value);
            return true;
        } catch (IllegalArgumentException ex) {
            showWarning(UserErrorHandler.toDisplayText(ex));
        } catch (SQLException ex) {
            showError("Unable to save attribute value.", UserErrorHandler.toDisplayText(ex));
        }
        return false;
    }

    private void loadAttributes(Long selectId) {
        try {
            List<Supplier2> attributes = attributeService.listAttributes();
            attributeTable.setRecords(attributes);
            // Selection order: the attribute whose id equals selectId, else the first in the list,
            // else none; with ids 3 and 7, selectId 7 picks the second and selectId 9 picks the
            // first.
            Supplier2 selected = attributes.stream().filter(a -> selectId != null && selectId.equals(a.getId())).findFirst().orElse(null);
            if (selected == null && !attributes.isEmpty()) selected = attributes.get(0);
            if (selected != null) attributeTable.getSelectionModel().select(selected);
            else onAttributeSelected(null);
        } catch (SQLException ex) {
            showError("Unable to load variant attributes.", UserErrorHandler.toDisplayText(ex));
        }
    }

    private void onAttributeSelected(Supplier2 attribute) {
        selectedAttribute = attribute;
        // The code is compared ignoring case, so "colour" and "COLOUR" both show swatches.
        boolean colour = attribute != null && "COLOUR".equalsIgnoreCase(attribute.getCode());
        colourColumn.setVisible(colour);
        // Swatches are reloaded on each selection; if loading fails an error is shown and the map
        // stays empty, so the column shows blank cells.
        colourSwatches.clear();
        if (colour) {
            try { colourSwatches.putAll(new GarmentColourService().listColours()); }
            catch (SQLException ex) { showError("Unable to load colour swatches.", UserErrorHandler.toDisplayText(ex)); }
        }
        boolean enabled = attribute != null;
        valuePane.setDisable(!enabled);
        valueTable.setDisable(!enabled);
        valueForm.setDisable(!enabled);
        // The label names the selected attribute or prompts for a selection.
        selectedAttributeLabel.setText(enabled ? "Values for " + attribute.getName() : "Select an attribute to manage its values");
        // Runs last so it reads the selectedAttribute set above.
        loadValues();
    }

    private void loadValues() {
        if (selectedAttribute == null) {
            // No selection shows an empty value grid without calling the service.
            valueTable.setRecords(List.of());
            return;
        }
        try {
            valueTable.setRecords(attributeService.listAttributeValues(selectedAttribute.getId()));
        } catch (SQLException ex) {
            showError("Unable to load attribute values.", UserErrorHandler.toDisplayText(ex));
        }
    }

    /**
     * The service is updated first and the local flag only after it succeeds; on failure the list
     * is reloaded, reselecting the same attribute by id.
     */
    private void setAttributeActive(Supplier2 attribute, boolean active) {
        try {
            attributeService.setAttributeActive(attribute, active);
            attribute.setActive(active);
            attributeTable.refreshFilter();
        } catch (SQLException ex) {
            showError("Unable to update attribute status.", UserErrorHandler.toDisplayText(ex));
            loadAttributes(attribute.getId());
        }
    }

    private void deactivateAttribute(Supplier2 attribute) {
        // Null or already inactive attributes are ignored; a cancelled confirmation only redraws
        // the rows so the status shows unchanged.
        if (attribute == null || !attribute.getActive()) return;
        if (confirmDeactivation("variant attribute")) setAttributeActive(attribute, false);
        else attributeTable.refreshFilter();
    }

    /**
     * Same order as for attributes: service first, local flag after, and a reload of the current
     * attribute's values on failure.
     */
    private void setValueActive(SaleLine value, boolean active) {
        try {
            attributeService.setValueActive(value, active);
            value.setActive(active);
            valueTable.refreshFilter();
        } catch (SQLException ex) {
            showError("Unable to update value status.", UserErrorHandler.toDisplayText(ex));
            loadValues();
        }
    }

    private void deactivateValue(SaleLine value) {
        // Null or inactive values are ignored, and a cancel redraws the value rows.
        if (value == null || !value.getActive()) return;
        if (confirmDeactivation("attribute value")) setValueActive(value, false);
        else valueTable.refreshFilter();
    }

    private boolean confirmDeactivation(String kind) {
        var alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Acme Till");
        alert.setHeaderText("Deactivate " + kind + "?");
        alert.setContentText("It will no longer be available for new product variants.");
        // True only when the dialog returns OK; a closed dialog gives an empty result and counts
        // as no.
        return ThemedDialogs.showAlert(alert).filter(ButtonType.OK::equals).isPresent();
    }

    @FXML
    private void handleRefresh() {
        attributeSearch.clear();
        valueSearch.clear();
        // Clearing both fields resets both grid filters, and the reload keeps the current
        // attribute selected when it still exists.
        loadAttributes(selectedAttribute == null ? null : selectedAttribute.getId());
    }

    @FXML
    private void handleHelp() {
        new RecordScreenHelp().show();
    }

    private void showWarning(String message) {
        var alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Acme Till");
        alert.setHeaderText(null);
        alert.setContentText(message);
        ThemedDialogs.showAlert(alert);
    }

    private void showError(String header, String message) {
        var alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Acme Till");
        alert.setHeaderText(header);
        alert.setContentText(message);
        ThemedDialogs.showAlert(alert);
    }

    private static String textOrEmpty(Object value) {
        // Null becomes an empty string; any other value is stored as its toString() text.
        return value == null ? "" : value.toString();
    }
}
