/*
 * Runs a JavaFX record screen for product categories held as SettingsEntry objects. One list of
 * field definitions drives both a new-row editor and an editable grid: name, perishability, shelf
 * life, display order and parent. The parent combo offers only the active categories found in
 * parentCategories. Any save, activation or deactivation can change that set, so
 * refreshParentCategories reloads it and rebuildTable recreates every column definition, because
 * the combo's options are fixed when the definitions are built. Validation failures
 * (IllegalArgumentException) appear as warnings and database failures (SQLException) as error
 * dialogs. A tree button shows every category, disabled ones included, as a hierarchy.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.EditableGrid;
import in.ovid.retailpos.component.FormField;
import in.ovid.retailpos.component.HierarchyTreeDialog;
import in.ovid.retailpos.component.NewRowEditor;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.help.RecordScreenHelp;
import in.ovid.retailpos.model.SettingsEntry;
import in.ovid.retailpos.service.CategoryService;
import in.ovid.retailpos.service.ExpiryStockService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class CategoryController {

    @FXML
    private BorderPane rootPane;

    @FXML
    private TextField searchField;

    @FXML
    private VBox contentBox;

    @FXML
    private Button treeButton;

    private final CategoryService categoryService = new CategoryService();
    private final EditableGrid<SettingsEntry> categoryTable = new EditableGrid<>();
    private final NewRowEditor<SettingsEntry> categoryForm = new NewRowEditor<>();
    private List<FormField<SettingsEntry>> columns;
    /**
     * Holds the active categories offered as parent choices. It starts empty so column building
     * never sees null, and each refresh assigns a new list instead of changing this one, so column
     * definitions built earlier keep the list they were given.
     */
    private List<SettingsEntry> parentCategories = new ArrayList<>();

    @FXML
    public void initialize() {
        treeButton.setGraphic(HierarchyTreeDialog.createHierarchyIcon());
        // Parents load first because createColumns passes parentCategories as the parent combo's
        // option list. Columns must exist before the form and table are set up, and records load
        // last.
        loadParentCategories();
        createColumns();
        setupForm();
        setupTable();
        bindSearch();
        loadCategories();

        Platform.runLater(searchField::requestFocus);
    }

    /**
     * Load all available parent categories for the dropdown.
     */
    private void loadParentCategories() {
        try {
            parentCategories = new ArrayList<>(categoryService.findActive());
        } catch (SQLException ex) {
            showError("Unable to load parent categories.", UserErrorHandler.toDisplayText(ex));
            parentCategories = new ArrayList<>();
        }
    }

    private void createColumns() {
        // Rebuilt whenever rebuildTable runs. Each call makes new field objects, which then
        // replace those held by the form and the grid.
        columns = List.of(
                FormField.textField(
                        "Category Name",
                        400.0,
                        SettingsEntry::getName,
                        (category, value) -> category.setName(value == null ? "" : value.toString()),
                        true
                ).markModified(),
                FormField.mappedComboFieldWithReader(
                        "Perishability",
                        155.0,
                        "Inherit",
                        SettingsEntry::getPerishabilityMode,
                        category -> ExpiryStockService.perishabilityLabel(category.getPerishabilityMode()),
                        (category, value) -> category.setPerishabilityMode(value == null ? "INHERIT" : value.toString()),
                        List.of("INHERIT", "PERISHABLE", "NON_PERISHABLE"),
                        ExpiryStockService::perishabilityLabel,
                        text -> text
                ),
                FormField.numberField(
                        "Shelf Life (Days)",
                        130.0,
                        SettingsEntry::getShelfLifeDays,
                        (category, value) -> category.setShelfLifeDays(ExpiryStockService.parseShelfLifeDays((Object) value))
                ),
                FormField.numberField(
                        "Display Order",
                        120.0,
                        SettingsEntry::getDisplayOrder,
                        (category, value) -> category.setDisplayOrder(value instanceof Number n ? n.intValue() : 0)
                ),
                FormField.mappedComboFieldWithReader(
                        "Parent Category",
                        260.0,
                        "Select Parent Category",
                        SettingsEntry::getParentId,
                        category -> {
                            // The cell shows the parent's name, looked up by id in the active
                            // list. A parent that is not in that list, such as a disabled one,
                            // falls back to the name stored on the entry. For example, parentId 5
                            // with no active match shows getParentName().
                            Long parentId = category.getParentId();
                            if (parentId == null) {
                                return null;
                            }
                            // The lambda reads the parentCategories field each time it runs, so it
                            // sees the latest list even when the combo options are older.
                            return parentCategories.stream()
                                    .filter(candidate -> parentId.equals(candidate.getId()))
                                    .map(SettingsEntry::getName)
                                    .findFirst()
                                    .orElse(category.getParentName());
                        },
                        (category, value) -> {
                            if (value == null) {
                                category.setParentId((Long) null);
                            } else {
                                // The combo value is the parent's id, a Number matching the
                                // id mapper below, widened to long.
                                category.setParentId(((Number) value).longValue());
                            }
                        },
                        parentCategories,
                        SettingsEntry::getName,
                        SettingsEntry::getId
                )
        );
    }

    private void setupForm() {
        categoryForm.setColumns(columns);
        categoryForm.setNewItemFactory(SettingsEntry::new);
        categoryForm.setSaveHandler(this::saveCategory);
        categoryForm.setCancelHandler(() -> {});
    }

    /**
     * Enables a new category and saves it. The parent list is then refreshed so the new entry can
     * be picked as a parent, and the grid is reloaded from the service.
     */
    private boolean saveCategory(SettingsEntry category) {
        try {
            category.setEnabled(true);
            categoryService.save(category);
            refreshParentCategories();
            loadCategories();
            return true;
        } catch (IllegalArgumentException ex) {
            showWarning(UserErrorHandler.toDisplayText(ex));
            return false;
        } catch (SQLException ex) {
            showError("Unable to save category.", UserErrorHandler.toDisplayText(ex));
            return false;
        }
    }

    private void setupTable() {
        for (FormField<SettingsEntry> column : columns) {
            categoryTable.addColumn(column);
        }

        categoryTable.addActionColumn("Status", 140.0);
        categoryTable.setActivePredicate(SettingsEntry::getEnabled);
        categoryTable.setValidator(this::commitEdit);
        categoryTable.setOnEnable(this::activateCategory);
        categoryTable.setOnDisable(this::deactivateCategory);
        categoryTable.setNewItemFactory(SettingsEntry::new);

        contentBox.getChildren().add(categoryForm);
        contentBox.getChildren().add(categoryTable);
        VBox.setVgrow(categoryTable, Priority.ALWAYS);
    }

    /**
     * Saves an in-grid edit without refreshing the parent list, so a renamed category keeps its
     * old name in the parent combo until the next refreshParentCategories.
     */
    private boolean commitEdit(SettingsEntry category) {
        try {
            categoryService.save(category);
            return true;
        } catch (IllegalArgumentException ex) {
            showWarning(UserErrorHandler.toDisplayText(ex));
            return false;
        } catch (SQLException ex) {
            showError("Unable to save category.", UserErrorHandler.toDisplayText(ex));
            return false;
        }
    }

    private void activateCategory(SettingsEntry category) {
        if (category == null) {
            return;
        }
        try {
            // The enabled flag changes only after the service call succeeds. Parents are refreshed
            // because the active set has grown, and a failure reloads the grid to match the
            // database.
            categoryService.activate(category);
            category.setEnabled(true);
            refreshParentCategories();
            categoryTable.refreshFilter();
        } catch (SQLException ex) {
            showError("Unable to activate category.", UserErrorHandler.toDisplayText(ex));
            loadCategories();
        }
    }

    private void deactivateCategory(SettingsEntry category) {
        if (category == null) {
            return;
        }
        // A category that is already disabled is left alone, with no prompt.
        if (!category.getEnabled()) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("OVID POS");
        alert.setHeaderText("Deactivate category?");
        alert.setContentText("Are you sure you want to deactivate \"" + category.getName() + "\"?");
        Optional<ButtonType> value = ThemedDialogs.showAlert(alert);
        // An empty result means the dialog was closed, and it counts as a refusal. The grid is
        // still refreshed so the row keeps showing its status.
        if (value.isEmpty() || value.get() != ButtonType.OK) {
            categoryTable.refreshFilter();
            return;
        }
        try {
            categoryService.deactivate(category);
            category.setEnabled(false);
            // The deactivated category leaves the active parent list, so the columns are rebuilt
            // without it.
            refreshParentCategories();
            categoryTable.refreshFilter();
        } catch (SQLException ex) {
            showError("Unable to deactivate category.", UserErrorHandler.toDisplayText(ex));
            loadCategories();
        }
    }

    /**
     * On failure the earlier list and columns stay in place. On success the whole column set is
     * rebuilt, because the parent combo's options are fixed when it is created.
     */
    private void refreshParentCategories() {
        try {
            parentCategories = new ArrayList<>(categoryService.findActive());
            rebuildTable();
        } catch (SQLException ex) {
            showError("Unable to refresh parent categories.", UserErrorHandler.toDisplayText(ex));
        }
    }

    private void rebuildTable() {
        createColumns();
        categoryForm.setColumns(columns);
        // The sort order is cleared first because it points at the column objects that
        // setColumnDefs is about to replace.
        categoryTable.getSortOrder().clear();
        categoryTable.setColumnDefs(columns);
        // The Status column is added again after the definitions are reset, as in setupTable.
        categoryTable.addActionColumn("Status", 140.0);
        categoryTable.refreshFilter();
    }

    @FXML
    private void handleRefresh() {
        // Clearing the search fires its listener before the parent list and columns are rebuilt
        // and the records reloaded.
        searchField.clear();
        refreshParentCategories();
        loadCategories();
    }

    @FXML
    private void handleHelp() {
        new RecordScreenHelp().show();
    }

    @FXML
    private void handleTreeView() {
        try {
            // findAll includes disabled categories, and their enabled flag travels with each
            // entry. Parent ids link the entries into the tree.
            List<HierarchyTreeDialog.HierarchyEntry> entries = categoryService.findAll().stream()
                    .map(category -> new HierarchyTreeDialog.HierarchyEntry(
                            category.getId(),
                            category.getParentId(),
                            category.getName(),
                            category.getDisplayOrder(),
                            category.getEnabled()
                    ))
                    .toList();
            HierarchyTreeDialog.showHierarchyDialog("Category Hierarchy", entries);
        } catch (SQLException ex) {
            showError("Unable to load category hierarchy.", UserErrorHandler.toDisplayText(ex));
        }
    }

    private void loadCategories() {
        try {
            // If loading fails, the grid keeps the records it already held.
            List<SettingsEntry> categories = categoryService.findAll();
            categoryTable.setRecords(categories);
        } catch (SQLException ex) {
            showError("Unable to load categories.", UserErrorHandler.toDisplayText(ex));
        }
    }

    private void bindSearch() {
        // Every text change, including the clear in handleRefresh, goes straight to the grid's
        // search filter.
        searchField.textProperty().addListener((value, oldText, newText) -> categoryTable.setSearchText(newText));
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
