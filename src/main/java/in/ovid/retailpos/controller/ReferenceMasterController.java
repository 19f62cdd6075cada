/*
 * Drives one record maintenance screen for whichever MasterScreen it is given: the screen's field
 * list becomes one shared set of column definitions, used by both the new-row editor and the
 * editable grid below it. New rows are saved as active and the list is reloaded. Grid edits,
 * enabling and confirmed disabling all go through MasterDataService, with failures shown as
 * warning or error dialogs. Stock locations are special: their parent column is a combo of the
 * loaded locations, and a tree button shows the hierarchy. Reloads rebuild the columns so the
 * parent choices match the stored rows.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.EditableGrid;
import in.ovid.retailpos.component.FieldKind;
import in.ovid.retailpos.component.FormField;
import in.ovid.retailpos.component.HierarchyTreeDialog;
import in.ovid.retailpos.component.NewRowEditor;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.help.RecordScreenHelp;
import in.ovid.retailpos.master.MasterField;
import in.ovid.retailpos.master.MasterScreen;
import in.ovid.retailpos.model.PropertyBag;
import in.ovid.retailpos.service.MasterDataService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ReferenceMasterController {
    @FXML
    private BorderPane rootPane;
    @FXML
    private Label pageTitle;
    @FXML
    private Label pageGuidance;
    @FXML
    private TextField searchField;
    @FXML
    private VBox contentBox;
    @FXML
    private Button treeButton;

    /**
     * Set at construction and never changed; every branch that special-cases stock locations
     * compares against it.
     */
    private final MasterScreen masterType;
    private final MasterDataService service = new MasterDataService();
    private final EditableGrid<PropertyBag> grid = new EditableGrid<>();
    private final NewRowEditor<PropertyBag> table = new NewRowEditor<>();
    /**
     * Column definitions shared by the new-row editor and the grid. They start empty until
     * initialize runs, and buildColumns replaces the whole list.
     */
    private List<FormField<PropertyBag>> columns = List.of();
    /**
     * Rows of the stock location screen, used as the parent choices. It stays empty for other
     * screens and is reassigned, not mutated, on each load.
     */
    private List<PropertyBag> stockLocations = new ArrayList<>();

    /**
     * The only constructor takes the screen kind, so the FXML loader cannot create this controller
     * with a no-argument constructor and must be handed an instance or a factory.
     */
    public ReferenceMasterController(MasterScreen masterType) {
        this.masterType = masterType;
    }

    @FXML
    public void initialize() {
        pageTitle.setText(masterType.getLabel());
        pageGuidance.setText(guidanceFor(masterType));
        treeButton.setGraphic(HierarchyTreeDialog.createHierarchyIcon());
        // The hierarchy button is shown and takes layout space only for stock locations; on other
        // screens it is hidden and collapsed.
        treeButton.setVisible(masterType == MasterScreen.STOCK_LOCATION);
        treeButton.setManaged(masterType == MasterScreen.STOCK_LOCATION);
        // Parent choices must be loaded before buildColumns, because the parent combo receives the
        // list when it is built.
        if (masterType == MasterScreen.STOCK_LOCATION) {
            loadStockLocations();
        }
        // Columns are built first because configureTable and configureGrid both read the columns
        // field.
        buildColumns();
        configureTable();
        configureGrid();
        // Each change in the search box becomes the grid's search text.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> grid.setSearchText(newValue));
        // Fills the grid. For stock locations this also rebuilds the columns once more from the
        // same rows.
        reload();
        // Focus is requested later on the FX thread, after the scene holding the field is shown.
        Platform.runLater(searchField::requestFocus);
    }

    /**
     * Returns the help line shown under the title. As a switch expression over the enum with no
     * default, it must name every MasterScreen constant, so adding a screen means adding its text
     * here.
     */
    private static String guidanceFor(MasterScreen screen) {
        return switch (screen) {
            case PAYMENT_METHOD -> "Add ways customers can pay at checkout. Examples: CASH — Cash, CARD — Debit or credit card, UPI — UPI payment.";
            case SALES_CHANNEL -> "Add where an order came from. Examples: STORE — Walk-in, WEBSITE — Online store, PHONE — Phone order.";
            case OPERATION_REASON -> "Manage the reasons staff select for order edits, cancellations, transfers and platform settlements. Deactivate reasons that should no longer be offered.";
            case RETURN_REASON -> "Add a reason staff can select during a return. Examples: DAMAGED, WRONG_ITEM, CUSTOMER_CHANGED_MIND. Choose Sales, Purchase, or Both.";
            case DELIVERY_METHOD -> "Add how an order is handed over. Examples: PICKUP — Store pickup, COURIER — Courier delivery, LOCAL — Local delivery.";
            case EXPENSE_CATEGORY -> "Group operating costs for entry and reports. Examples: RENT, UTILITIES, TRANSPORT, PACKAGING.";
            case CUSTOMER_GROUP -> "Group customers for pricing or service. Examples: RETAIL, WHOLESALE, VIP. Use one clear group per pricing tier.";
            case CUSTOMER -> "Add a customer’s name and contact details. Example: Priya Sharma, phone and email. Customer code is generated automatically.";
            case SUPPLIER -> "Add a stock supplier and contact person. Example: North Star Distributors, phone, tax registration and 30-day payment terms. Supplier code is generated automatically.";
            case VENDOR -> "Add a service provider or other payee. Example: Citywide Repairs, service type, contact and payment terms. Vendor code is generated automatically.";
            case VENDOR_CATEGORY -> "Group vendors by service. Examples: REPAIRS, RENTAL, CLEANING, PROFESSIONAL_SERVICES.";
            case OFFER_TYPE -> "Add a promotion type for offers. Examples: PERCENTAGE_DISCOUNT, FIXED_DISCOUNT, BUY_ONE_GET_ONE.";
            case PRODUCT_TYPE -> "Choose whether items are stock-tracked. Examples: GOODS — track inventory; SERVICE — do not track inventory.";
            case STOCK_LOCATION -> "Create a location tree for stock. Example: Main Store → Floor 1 → Counter A. Leave Parent Location empty for a top-level location.";
            case LOYALTY_RULE -> "Set how sales earn and redeem points. Example: 1 point per 100 currency units, 1 currency unit per point, 500 minimum sale. Keep Amount per Point above zero.";
            case RESTAURANT_TABLE -> "Add a table or seating area. Example: T01 — Table 1, capacity 4. Current status is maintained by the app.";
            case RESTAURANT_WAITER -> "Add, rename or deactivate waiter names for food orders. These names do not create login accounts.";
        };
    }

    /**
     * Turns each MasterField into a FormField in field order. The stock location parent gets a
     * lookup combo, and other fields map by type. TEXT or CHOICE fields that are not editable
     * become plain read-only TEXT columns with no setter.
     */
    private void buildColumns() {
        List<FormField<PropertyBag>> generatedColumns = new ArrayList<>();
        for (MasterField field : masterType.getFields()) {
            FormField<PropertyBag> column;
            // Only the parent id field of the stock location screen is handled this way; any other
            // screen with the same key falls through to the type switch.
            if (masterType == MasterScreen.STOCK_LOCATION && field.key().equals("parent_stock_location_id")) {
                // The getter and setter keep the parent as a Long id, and a chosen value that is
                // not a Number clears it to null. The item list passed here is the stockLocations
                // list as it stands at this call, which is why reloads rebuild the columns.
                column = FormField.lookupComboField(field.label(), field.width(), "Select Parent Location",
                        row -> toLongValue(row.getAttribute(field.key())),
                        row -> {
                            // Shows the matching location's display name, or empty when the row
                            // has no parent or the id matches no loaded location. For example,
                            // parent 7 pointing at inactive location 7 named Floor 1 shows "Floor
                            // 1 (inactive)".
                            Long parentId = toLongValue(row.getAttribute(field.key()));
                            return stockLocations.stream()
                                    .filter(location -> parentId != null && parentId.equals(location.getId()))
                                    .map(this::displayName).findFirst().orElse("");
                        },
                        (row, value) -> row.setAttribute(field.key(), value instanceof Number number ? number.longValue() : null),
                        stockLocations, this::displayName, PropertyBag::getId, PropertyBag::getId,
                        row -> toLongValue(row.getAttribute("parent_stock_location_id")), row -> 0);
            } else {
                // INTEGER and DECIMAL share one number column; TEXT, BOOLEAN and CHOICE each have
                // their own builder.
                column = switch (field.type()) {
                    case TEXT -> field.editable()
                            ? FormField.textField(field.label(), field.width(), row -> row.getAttribute(field.key()),
                            (row, value) -> row.setAttribute(field.key(), value), false)
                            : new FormField<>(field.label(), field.width(), FieldKind.TEXT,
                            row -> row.getAttribute(field.key()), row -> row.getAttribute(field.key()),
                            null, false, false, null, null);
                    case INTEGER, DECIMAL -> FormField.numberField(field.label(), field.width(),
                            row -> row.getAttribute(field.key()), (row, value) -> row.setAttribute(field.key(), value));
                    // The setter stores true only for Boolean.TRUE, so a null value is saved as
                    // false.
                    case BOOLEAN -> FormField.checkBoxField(field.label(), field.width(),
                            row -> row.isAttributeTrue(field.key()),
                            (row, value) -> row.setAttribute(field.key(), Boolean.TRUE.equals(value)), false);
                    case CHOICE -> field.editable()
                            ? FormField.comboField(field.label(), "Select " + field.label(), field.width(),
                            row -> row.getAttribute(field.key()),
                            (row, value) -> row.setAttribute(field.key(), value), field.choices())
                            : new FormField<>(field.label(), field.width(), FieldKind.TEXT,
                            row -> row.getAttribute(field.key()), row -> row.getAttribute(field.key()),
                            null, false, false, null, null);
                };
            }
            // Only fields flagged required get markModified on their column; optional ones are
            // left as built.
            if (field.required()) {
                column.markModified();
            }
            generatedColumns.add(column);
        }
        // Stored as an unmodifiable copy, so the new-row editor and the grid share one fixed list
        // until the next rebuild.
        columns = List.copyOf(generatedColumns);
    }

    private void configureTable() {
        table.setColumns(columns);
        // The new-row editor starts from a blank PropertyBag and passes it to saveNewRow.
        table.setNewItemFactory(PropertyBag::new);
        table.setSaveHandler(this::saveNewRow);
    }

    private void configureGrid() {
        grid.setColumnDefs(columns);
        grid.addActionColumn("Status", 130);
        // A row counts as active when its active flag is true; the Status column switches on
        // this flag.
        grid.setActivePredicate(PropertyBag::getActive);
        // Edited rows go to saveRow, which returns false after showing a dialog when the save
        // fails.
        grid.setValidator(this::saveRow);
        // Enabling happens at once, while disabling first asks for confirmation.
        grid.setOnEnable(row -> changeStatus(row, true));
        grid.setOnDisable(this::confirmDeactivate);
        grid.setNewItemFactory(PropertyBag::new);
        // The new-row editor sits above the grid, and only the grid grows to fill spare height.
        contentBox.getChildren().addAll(new Node[]{table, grid});
        VBox.setVgrow(grid, Priority.ALWAYS);
    }

    /**
     * Every new row is forced active before saving, then the full list is reloaded so the row
     * appears with its stored values. IllegalArgumentException shows as a warning, and
     * SQLException as an error naming the lowercased screen label. In both cases false is returned
     * and nothing is reloaded.
     */
    private boolean saveNewRow(PropertyBag row) {
        try {
            row.setActive(true);
            service.saveRecord(masterType, row);
            reload();
            return true;
        } catch (IllegalArgumentException e) {
            showWarning(UserErrorHandler.toDisplayText(e));
            return false;
        } catch (SQLException e) {
            showError("Unable to save " + masterType.getLabel().toLowerCase() + ".", UserErrorHandler.toDisplayText(e));
            return false;
        }
    }

    /**
     * Grid edits are saved without a reload, except for stock locations, where a changed name or
     * parent must reach the parent choices. Error handling matches saveNewRow.
     */
    private boolean saveRow(PropertyBag row) {
        try {
            service.saveRecord(masterType, row);
            if (masterType == MasterScreen.STOCK_LOCATION) {
                reload();
            }
            return true;
        } catch (IllegalArgumentException e) {
            showWarning(UserErrorHandler.toDisplayText(e));
            return false;
        } catch (SQLException e) {
            showError("Unable to save " + masterType.getLabel().toLowerCase() + ".", UserErrorHandler.toDisplayText(e));
            return false;
        }
    }

    /**
     * Both enable and disable go through setRecordActive with the target state; the local flag
     * changes only once the service call succeeds.
     */
    private void changeStatus(PropertyBag row, boolean active) {
        try {
            service.setRecordActive(masterType, row, active);
            row.setActive(active);
            // The filter is re-applied so the grid reflects the new active flag.
            grid.refreshFilter();
        } catch (SQLException | IllegalArgumentException e) {
            showError("Unable to update status.", UserErrorHandler.toDisplayText(e));
            // On failure the list is reloaded so the grid shows the stored status again.
            reload();
        }
    }

    /**
     * Does nothing for a null or already inactive row; otherwise it asks before calling
     * changeStatus with false.
     */
    private void confirmDeactivate(PropertyBag row) {
        if (row == null || !row.getActive()) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("OVID POS");
        alert.setHeaderText("Deactivate " + masterType.getLabel().toLowerCase() + "?");
        alert.setContentText("This item will no longer be available for new transactions.");
        Optional<ButtonType> result = ThemedDialogs.showAlert(alert);
        // Only an explicit OK deactivates. Cancelling or closing the dialog leaves the flag
        // untouched and only re-applies the filter.
        if (result.filter(ButtonType.OK::equals).isPresent()) {
            changeStatus(row, false);
        } else {
            grid.refreshFilter();
        }
    }

    /**
     * Queries all records of this screen and hands them to the grid. On a load error the grid
     * keeps whatever rows it had.
     */
    private void reload() {
        try {
            List<PropertyBag> rows = service.listRecords(masterType);
            if (masterType == MasterScreen.STOCK_LOCATION) {
                // For stock locations the loaded rows double as parent choices. The columns are
                // rebuilt and pushed to both views so the combo holds the fresh list, and the
                // Status column is added again after the new definitions, as configureGrid does.
                stockLocations = rows;
                buildColumns();
                table.setColumns(columns);
                grid.setColumnDefs(columns);
                grid.addActionColumn("Status", 130);
            }
            grid.setRecords(rows);
        } catch (SQLException e) {
            showError("Unable to load " + masterType.getLabel().toLowerCase() + ".", UserErrorHandler.toDisplayText(e));
        }
    }

    private void loadStockLocations() {
        try {
            stockLocations = service.listRecords(MasterScreen.STOCK_LOCATION);
        } catch (SQLException e) {
            // On failure the parent list falls back to empty so the combo can still be built, and
            // the error is shown.
            stockLocations = List.of();
            showError("Unable to load parent locations.", UserErrorHandler.toDisplayText(e));
        }
    }

    private String displayName(PropertyBag row) {
        // For example, an inactive row named Counter A shows as "Counter A (inactive)".
        return row.getAttributeText("name") + (row.getActive() ? "" : " (inactive)");
    }

    private static Long toLongValue(Object value) {
        // Any Number becomes its long value. Null or any other type gives null, which the parent
        // column treats as no parent.
        return value instanceof Number number ? number.longValue() : null;
    }

    private static int toIntValue(Object value) {
        // Like toLongValue but falls back to 0; used for the display order in the tree.
        return value instanceof Number number ? number.intValue() : 0;
    }

    @FXML
    private void handleRefresh() {
        // Clearing the search text removes the grid filter through the listener before the records
        // are read again.
        searchField.clear();
        reload();
    }

    @FXML
    private void handleHelp() {
        new RecordScreenHelp().show();
    }

    @FXML
    private void handleTreeView() {
        // Ignored on other screens, where the button is hidden.
        if (masterType != MasterScreen.STOCK_LOCATION) {
            return;
        }
        try {
            // Reads the locations fresh rather than using stockLocations. Each becomes an entry
            // with its id, parent id (null for top level), name, display order (0 when not a
            // number) and active flag.
            HierarchyTreeDialog.showHierarchyDialog("Stock Location Hierarchy",
                    service.listRecords(MasterScreen.STOCK_LOCATION).stream().map(row ->
                            new HierarchyTreeDialog.HierarchyEntry(row.getId(),
                                    toLongValue(row.getAttribute("parent_stock_location_id")),
                                    row.getAttributeText("name"), toIntValue(row.getAttribute("display_order")),
                                    row.getActive())).toList());
        } catch (SQLException e) {
            showError("Unable to load stock location hierarchy.", UserErrorHandler.toDisplayText(e));
        }
    }

    private void showWarning(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("OVID POS");
        // Warnings carry no header, only the message text.
        alert.setHeaderText(null);
        alert.setContentText(message);
        ThemedDialogs.showAlert(alert);
    }

    private void showError(String header, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("OVID POS");
        // Error dialogs put the summary in the header and the detail below it.
        alert.setHeaderText(header);
        alert.setContentText(content);
        ThemedDialogs.showAlert(alert);
    }
}
