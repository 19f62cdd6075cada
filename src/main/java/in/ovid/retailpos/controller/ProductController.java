/*
 * Runs a product master screen. It loads lookup lists from several services, builds one shared
 * list of field definitions, and hands that list to an inline new-row editor and to an editable
 * grid of existing products. initialize must load lookups before building columns, because the
 * combo fields are given the lookup lists, and must build columns before the editor and grid use
 * them. Editor saves go through saveFromEditor, where the creatingProduct flag set by
 * copySelectedProduct chooses between creating a copy and an ordinary save. Grid edits, activation
 * and deactivation call the service directly and then refresh or reload the grid, and a separate
 * dialog manages each product's photo.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.EditableGrid;
import in.ovid.retailpos.component.FormField;
import in.ovid.retailpos.component.NewRowEditor;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.help.RecordScreenHelp;
import in.ovid.retailpos.model.Customer;
import in.ovid.retailpos.model.Outlet;
import in.ovid.retailpos.model.PriceBook;
import in.ovid.retailpos.model.Product;
import in.ovid.retailpos.model.ProductType;
import in.ovid.retailpos.model.SettingsEntry;
import in.ovid.retailpos.repository.TaxGroupRepository;
import in.ovid.retailpos.service.BrandService;
import in.ovid.retailpos.service.CategoryService;
import in.ovid.retailpos.service.ExpiryStockService;
import in.ovid.retailpos.service.ProductPhotoService;
import in.ovid.retailpos.service.ProductService;
import in.ovid.retailpos.service.UnitService;
import in.ovid.retailpos.service.UserSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class ProductController {
    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField searchField;

    @FXML
    private VBox contentBox;
    @FXML
    private Button menuPhotoButton;

    /**
     * Only editMenuPhoto uses this service, to load, save and delete the photo of the selected
     * row.
     */
    private final ProductPhotoService menuPhotoService= new ProductPhotoService();

    private final ProductService productService = new ProductService();
    private final CategoryService categoryService = new CategoryService();
    private final BrandService brandService = new BrandService();
    private final UnitService unitService = new UnitService();
    private final TaxGroupRepository taxGroupRepository = new TaxGroupRepository();
    /**
     * The grid and editor exist from construction, but they are only placed on screen by
     * setupTable.
     */
    private final EditableGrid<Product> productTable = new EditableGrid<>();
    private final NewRowEditor<Product> productEditor = new NewRowEditor<>();
    /**
     * Built by buildColumns and shared by the editor and the grid; handleRefresh rebuilds it and
     * passes the new list to both.
     */
    private List<FormField<Product>> columns;
    /**
     * Set to true once a copied product has been loaded into the editor. It is cleared only by a
     * successful editor save or by the editor's cancel handler, so a failed save of a copy is
     * retried as a create.
     */
    private boolean creatingProduct;
    /**
     * The lookup lists start empty so the find methods and createNewProduct work before
     * loadLookups runs. loadLookups replaces them with new list objects, so fields built earlier
     * still hold the previous lists, which is why handleRefresh rebuilds the columns.
     */
    private List<Outlet> brands = new ArrayList<>();
    private List<SettingsEntry> categories = new ArrayList<>();
    private List<Customer> units = new ArrayList<>();
    private List<PriceBook> taxGroups = new ArrayList<>();
    private List<ProductType> productTypes = new ArrayList<>();

    @FXML
    public void initialize() {
        // If any lookup query throws, every later step is skipped, so neither the editor nor the
        // grid is added and only the error dialog appears.
        try {
            loadLookups();
            buildColumns();
            bindEditor();
            setupTable();
            // The photo button stays disabled while no row is selected, although editMenuPhoto
            // still checks for a null selection itself.
            menuPhotoButton.disableProperty().bind(productTable.getSelectionModel().selectedItemProperty().isNull());
            bindSearch();
            reloadProducts();
            // Focus is requested later on the FX thread, after initialize has returned and the
            // controls are in place.
            Platform.runLater(() -> searchField.requestFocus());
        } catch (SQLException ex) {
            showError("Unable to initialize Product Master.", UserErrorHandler.toDisplayText(ex));
        }
    }

    /**
     * Each result is copied into a fresh ArrayList. A failure partway through leaves the lists
     * assigned before it already replaced and the later ones unchanged.
     */
    private void loadLookups() throws SQLException {
        brands = new ArrayList<>(brandService.listActiveBrands());
        categories = new ArrayList<>(categoryService.findActive());
        units = new ArrayList<>(unitService.listActiveUnits());
        taxGroups = new ArrayList<>(taxGroupRepository.findActive());
        productTypes = new ArrayList<>(productService.listProductTypes());
    }

    private void buildColumns() {
        // The order of this list sets the column order in both the grid and the editor. Text
        // setters keep null as null, except the name, which becomes an empty string. Number
        // setters keep only BigDecimal values.
        columns = List.of(
                FormField.textField(
                        "SKU",
                        130,
                        Product::getSku,
                        (product, value) -> product.setSku(value == null ? null : value.toString()),
                        false
                ),
                FormField.textField(
                        "Barcode",
                        150,
                        Product::getBarcode,
                        (product, value) -> product.setBarcode(value == null ? null : value.toString()),
                        false
                ),
                FormField.textField(
                        "Product Name",
                        220,
                        Product::getName,
                        (product, value) -> product.setName(value == null ? "" : value.toString()),
                        true
                ),
                FormField.textField(
                        "Description",
                        220,
                        Product::getDescription,
                        (product, value) -> product.setDescription(value == null ? null : value.toString()),
                        false
                ),
                FormField.mappedComboFieldWithReader(
                        "Type",
                        125,
                        "Select Type",
                        Product::getProductTypeId,
                        Product::getProductTypeName,
                        (product, value) -> {
                            // Choosing a type also resets Track Inventory to that type's default;
                            // clearing the type leaves Track Inventory as it was.
                            ProductType type = findProductType(value);
                            product.setProductTypeId(type == null ? null : type.productTypeId());
                            product.setProductTypeCode(type == null ? null : type.code());
                            product.setProductTypeName(type == null ? null : type.name());
                            if (type != null) {
                                product.setTrackInventory(type.trackInventoryDefault());
                            }
                        },
                        productTypes,
                        ProductType::name,
                        ProductType::productTypeId
                ),
                FormField.mappedComboFieldWithReader(
                        "Brand",
                        140,
                        "Select Brand",
                        Product::getBrandId,
                        Product::getBrandName,
                        (product, value) -> {
                            // The combo supplies a brand id. An id that is not in the loaded
                            // active list clears both the brand id and the brand name.
                            Outlet brand = findBrand(value);
                            product.setBrandId(brand == null ? null : brand.getId());
                            product.setBrandName(brand == null ? null : brand.getName());
                        },
                        brands,
                        Outlet::getName,
                        Outlet::getId
                ),
                FormField.lookupComboField(
                        "Category",
                        170,
                        "Select Category",
                        Product::getCategoryId,
                        Product::getCategoryName,
                        (product, value) -> {
                            // Unlike the other combos, this lookup field is also given each
                            // entry's id, parent id and display order. The setter still clears the
                            // id and name when no match is found.
                            SettingsEntry category = findCategory(value);
                            product.setCategoryId(category == null ? null : category.getId());
                            product.setCategoryName(category == null ? null : category.getName());
                        },
                        categories,
                        SettingsEntry::getName,
                        SettingsEntry::getId,
                        SettingsEntry::getId,
                        SettingsEntry::getParentId,
                        SettingsEntry::getDisplayOrder
                ),
                FormField.mappedComboFieldWithReader(
                        "Unit",
                        90,
                        "Select Unit",
                        Product::getUnitId,
                        Product::getUnitCode,
                        (product, value) -> {
                            // The combo shows the unit code, but picking a unit copies its id,
                            // code and name onto the product.
                            Customer unit = findUnit(value);
                            product.setUnitId(unit == null ? null : unit.getId());
                            product.setUnitCode(unit == null ? null : unit.getCode());
                            // The unit's name is copied alongside the id and code.
                            product.setUnitName(unit == null ? null : unit.getName());
                        },
                        units,
                        Customer::getCode,
                        Customer::getId
                ),
                FormField.checkBoxField(
                        "Purchasable",
                        105,
                        Product::getPurchasable,
                        (product, value) -> product.setPurchasable(Boolean.TRUE.equals(value)),
                        false
                ),
                FormField.checkBoxField(
                        "Sellable",
                        85,
                        Product::getSellable,
                        (product, value) -> product.setSellable(Boolean.TRUE.equals(value)),
                        false
                ),
                FormField.checkBoxField(
                        "Raw Material",
                        105,
                        Product::getRawMaterial,
                        (product, value) -> product.setRawMaterial(Boolean.TRUE.equals(value)),
                        false
                ),
                FormField.checkBoxField(
                        "Consumable",
                        100,
                        Product::getConsumable,
                        (product, value) -> product.setConsumable(Boolean.TRUE.equals(value)),
                        false
                ),
                FormField.checkBoxField(
                        "Packaging",
                        95,
                        Product::getPackaging,
                        (product, value) -> product.setPackaging(Boolean.TRUE.equals(value)),
                        false
                ),
                FormField.checkBoxField(
                        "Track Inventory",
                        115,
                        Product::getTrackInventory,
                        (product, value) -> product.setTrackInventory(Boolean.TRUE.equals(value)),
                        false
                ),
                FormField.mappedComboFieldWithReader(
                        "Perishability",
                        155,
                        "Inherit",
                        Product::getPerishabilityMode,
                        product -> ExpiryStockService.perishabilityLabel(product.getPerishabilityMode()),
                        (product, value) -> product.setPerishabilityMode(value == null ? "INHERIT" : value.toString()),
                        List.of("INHERIT", "PERISHABLE", "NON_PERISHABLE"),
                        ExpiryStockService::perishabilityLabel,
                        label -> label
                ),
                FormField.numberField(
                        "Shelf Life (Days)",
                        130,
                        Product::getShelfLifeDays,
                        (product, value) -> product.setShelfLifeDays(ExpiryStockService.parseShelfLifeDays(value))
                ),
                FormField.numberField(
                        "Minimum Stock",
                        110,
                        Product::getMinimumStockLevel,
                        (product, value) -> product.setMinimumStockLevel(toBigDecimal(value))
                ),
                FormField.numberField(
                        "Reorder Qty",
                        100,
                        Product::getReorderQuantity,
                        (product, value) -> product.setReorderQuantity(toBigDecimal(value))
                ),
                FormField.numberField(
                        "Purchase Price",
                        120,
                        Product::getPurchasePrice,
                        (product, value) -> product.setPurchasePrice(toBigDecimal(value))
                ),
                FormField.numberField(
                        "Selling Price",
                        120,
                        Product::getSellingPrice,
                        (product, value) -> product.setSellingPrice(toBigDecimal(value))
                ),
                FormField.mappedComboFieldWithReader(
                        "Tax Group (Optional)",
                        170,
                        "No tax",
                        Product::getTaxGroupId,
                        product -> {
                            // The label is looked up from the stored tax group id in the current
                            // active list, so a group missing from that list shows as blank.
                            PriceBook priceBook = findTaxGroup(product.getTaxGroupId());
                            return priceBook == null ? "" : priceBook.formatLabel();
                        },
                        (product, value) -> {
                            // The rate is copied from the group at the moment of selection. A null
                            // value clears the id, name and rate together, which is the "No tax"
                            // choice.
                            PriceBook priceBook = findTaxGroup(value);
                            product.setTaxGroupId(priceBook == null ? null : priceBook.getId());
                            product.setTaxGroupName(priceBook == null ? null : priceBook.getName());
                            product.setTaxRate(priceBook == null ? null : priceBook.getRate());
                        },
                        taxGroups,
                        PriceBook::formatLabel,
                        PriceBook::getId
                )
        );
    }

    private void bindEditor() {
        productEditor.setColumnCount(7);
        productEditor.setColumns(columns);
        // The new-item factory and the reset source are both createNewProduct, so a fresh or reset
        // editor starts with the default product type already filled in.
        productEditor.setNewItemFactory(this::createNewProduct);
        productEditor.setResetSource(this::createNewProduct);
        productEditor.setSaveHandler(this::saveFromEditor);
        // Cancelling ends copy mode, so the next editor save goes through saveProduct instead of
        // createProductCopy.
        productEditor.setCancelHandler(() -> { creatingProduct = false; });
    }

    /**
     * Returns true only after the service call succeeds. It returns false after showing a warning
     * for a rejected value or an error for a database failure.
     */
    private boolean saveFromEditor(Product product) {
        try {
            // Every product saved from the editor is marked active before it is written, whether
            // it is a copy or not.
            product.setActive(true);
            if (creatingProduct) {
                productService.createProductCopy(product);
            } else {
                productService.saveProduct(product);
            }
            // The flag is cleared and the grid reloaded only after a successful write, so the grid
            // lists the stored records, including the new one.
            creatingProduct = false;
            reloadProducts();
            return true;
        } catch (IllegalArgumentException ex) {
            showWarning(UserErrorHandler.toDisplayText(ex));
            return false;
        } catch (SQLException ex) {
            showError("Unable to save product.", UserErrorHandler.toDisplayText(ex));
            return false;
        }
    }

    /**
     * Fills contentBox in a fixed order: the editor inside a scroll pane, then the copy button,
     * then the grid, which takes all remaining vertical space.
     */
    private void setupTable() {
        for (FormField<Product> column : columns) {
            productTable.addColumn(column);
        }
        // The Status action column is added after the data columns. handleRefresh adds it again
        // after replacing the column definitions.
        productTable.addActionColumn("Status", 120);
        productTable.setActivePredicate(Product::getActive);
        // The grid's validator is saveProduct, which writes through the service and returns false
        // when the write is rejected or fails.
        productTable.setValidator(this::saveProduct);
        productTable.setOnEnable(this::activateProduct);
        productTable.setOnDisable(this::deactivateProduct);
        productTable.setNewItemFactory(this::createNewProduct);
        ScrollPane pane = new ScrollPane(productEditor);
        pane.setFitToHeight(true);
        pane.setFitToWidth(true);
        // Both scrollbars are turned off and the pane height is fixed at 280, so the editor area
        // keeps one size above the grid.
        pane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        pane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        pane.setPrefViewportHeight(280);
        pane.setMinHeight(280);
        contentBox.getChildren().add(pane);
        Button button = new Button("Copy Selected Product");
        button.setId("copyProductButton");
        button.setOnAction(event -> copySelectedProduct());
        contentBox.getChildren().add(button);
        contentBox.getChildren().add(productTable);
        VBox.setVgrow(productTable, Priority.ALWAYS);
    }

    @FXML
    private void editMenuPhoto() {
        Product selectedItem = productTable.getSelectionModel().getSelectedItem();

        if (selectedItem == null) {
            return;
        }

        try {
            long productId= selectedItem.getId();
            Long userId= UserSession.getInstance().getUserId();
            // The service takes a list of ids and returns a map keyed by id. A null entry means
            // the product has no photo, and this chooses both the button label and the dialog
            // content.
            byte[] photo= menuPhotoService.loadPhotos(List.of(productId)).get(productId);
            ButtonType replaceButton = new ButtonType(photo== null? "Attach photo":"Replace photo");
            ButtonType removeButton = new ButtonType("Remove photo");
            Dialog<ButtonType> dialog = new Dialog<>();
            // The dialog is owned by this screen's window, so it opens in front of the screen.
            dialog.initOwner(rootPane.getScene().getWindow());
            dialog.setTitle("Menu photo · " + selectedItem.getName());
            DialogPane dialogPane= dialog.getDialogPane();
            VBox content= new VBox(8);
            if (photo== null) content.getChildren().add(new Label("Choose a JPEG or PNG to show on the Food Billing tile."));
            else{
                ImageView preview= new ImageView(new Image(new ByteArrayInputStream(photo)));
                preview.setFitWidth(320);
                preview.setFitHeight(200);
                preview.setPreserveRatio(true);
                content.getChildren().add(preview);
            }
            dialogPane.setContent(content);
            // Attach or replace is offered only for products that are both active and sellable.
            // Removing an existing photo is always offered.
            if (selectedItem.getActive() && selectedItem.getSellable()){
                dialogPane.getButtonTypes().add(replaceButton);
            }
            else{content.getChildren().add(new Label("Only active products for sale can receive a menu photo."));}
            if (photo!=null)dialogPane.getButtonTypes().add(removeButton);
            dialogPane.getButtonTypes().add(ButtonType.CLOSE);

            // Closing the dialog without a button counts as Close, so nothing changes.
            ButtonType selected= ThemedDialogs.showDialog(dialog).orElse(ButtonType.CLOSE);

            // The buttons are compared by identity, which works because replaceButton and
            // removeButton are the instances added to the pane above.
            if (selected==removeButton)menuPhotoService.deletePhoto(productId,userId);
            else if (selected==replaceButton){
                FileChooser chooser= new FileChooser();
                chooser.setTitle("Choose menu photo");
                chooser.getExtensionFilters().add(
                        new FileChooser.ExtensionFilter("JPEG and PNG images", "*.jpg", "*.jpeg", "*.png", "*.JPG", "*.JPEG", "*.PNG"));

                // If the chooser is cancelled it returns null and no photo is saved.
                File selectedFile= chooser.showOpenDialog(rootPane.getScene().getWindow());
                if (selectedFile != null) menuPhotoService.savePhoto(productId,userId,selectedFile.toPath());
            }
        }
        catch (Exception ex){
            showError("Unable to update menu photo.", UserErrorHandler.toDisplayText(ex));
        }
    }

    /**
     * Loads a copy of the selected product into the new-row editor. Nothing is written until the
     * editor is saved.
     */
    private void copySelectedProduct() {
        Product source = productTable.getSelectionModel().getSelectedItem();
        if (source == null) {
            showWarning("Select a product to copy.");
            return;
        }
        // If the editor holds unsaved input, the user must confirm. Any answer other than OK,
        // including closing the alert, keeps the current entry.
        if (productEditor.isDirty()) {
            Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
            confirmation.setHeaderText("Replace the unsaved new product?");
            confirmation.setContentText("The current new-product entry will be discarded.");
            if (ThemedDialogs.showAlert(confirmation)
                    .orElse(ButtonType.CANCEL) != ButtonType.OK) {
                return;
            }
        }
        try {
            // The copy is loaded by the selected row's id.
            Product copy = productService.copyProduct(source.getId());
            // creatingProduct is set only after the copy is fetched and placed in the editor, so a
            // failed fetch leaves the editor and the flag unchanged.
            productEditor.copyFrom(copy);
            creatingProduct = true;
        } catch (IllegalArgumentException ex) {
            showWarning(UserErrorHandler.toDisplayText(ex));
        } catch (SQLException ex) {
            showError("Unable to copy product.", UserErrorHandler.toDisplayText(ex));
        }
    }

    /**
     * Used by the grid for row edits. Unlike saveFromEditor, it does not touch the active flag or
     * reload the list.
     */
    private boolean saveProduct(Product product) {
        try {
            productService.saveProduct(product);
            return true;
        } catch (IllegalArgumentException ex) {
            showWarning(UserErrorHandler.toDisplayText(ex));
            return false;
        } catch (SQLException ex) {
            showError("Unable to save product.", UserErrorHandler.toDisplayText(ex));
            return false;
        }
    }

    /**
     * Null is ignored. The row's local active flag is changed only after the service call
     * succeeds, and on failure the whole list is reloaded from the service.
     */
    private void activateProduct(Product product) {
        if (product == null) {
            return;
        }
        try {
            productService.activateProduct(product);
            product.setActive(true);
            // Re-applies the grid's filtering to the changed active flag without querying again.
            productTable.refreshFilter();
        } catch (SQLException ex) {
            showError("Unable to activate product.", UserErrorHandler.toDisplayText(ex));
            reloadProducts();
        }
    }

    /**
     * Null rows and rows that are already inactive are ignored, so no confirmation appears for
     * them.
     */
    private void deactivateProduct(Product product) {
        if (product == null || !product.getActive()) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Counterline");
        alert.setHeaderText("Deactivate product?");
        alert.setContentText("Are you sure you want to deactivate \"" + product.getName() + "\"?");
        Optional<ButtonType> result = ThemedDialogs.showAlert(alert);
        // Only an explicit OK deactivates; an empty result or any other button falls through to
        // the refresh below.
        if (!result.isEmpty() && result.get() == ButtonType.OK) {
            try {
                productService.deactivateProduct(product);
                product.setActive(false);
                productTable.refreshFilter();
            } catch (SQLException ex) {
                showError("Unable to deactivate product.", UserErrorHandler.toDisplayText(ex));
                // After a failed deactivation the list is reloaded so each row's active flag
                // matches the stored data again.
                reloadProducts();
            }
            return;
        }
        // A declined confirmation still refreshes the grid, with the product's active flag
        // unchanged.
        productTable.refreshFilter();
    }

    /**
     * Replaces every grid record with the service's current list. If the query fails, the records
     * already shown stay in place.
     */
    private void reloadProducts() {
        try {
            productTable.setRecords(productService.listProducts());
        } catch (SQLException ex) {
            showError("Unable to load products.", UserErrorHandler.toDisplayText(ex));
        }
    }

    @FXML
    private void handleRefresh() {
        // Clearing the field triggers the search listener, so the grid's search text becomes empty
        // before the reload.
        searchField.clear();
        try {
            // Lookups are reloaded and columns rebuilt before the editor and grid get the new
            // definitions. The sort order is cleared before the grid's columns are replaced. If
            // the lookup query fails, the old columns and records stay.
            loadLookups();
            buildColumns();
            productEditor.setColumns(columns);
            productTable.getSortOrder().clear();
            productTable.setColumnDefs(columns);
            productTable.addActionColumn("Status", 120);
            reloadProducts();
        } catch (SQLException ex) {
            showError("Unable to refresh Product Master.", UserErrorHandler.toDisplayText(ex));
        }
    }

    @FXML
    private void handleHelp() {
        new RecordScreenHelp().show();
    }

    private void bindSearch() {
        // Every text change, including the clear in handleRefresh, is passed to the grid as its
        // search text.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> productTable.setSearchText(newValue));
    }

    /**
     * Picks the type whose code equals "GOODS", ignoring case, and otherwise the first loaded
     * type. For example, types coded SERVICE then goods give goods. With no types loaded, the
     * product is returned with no type and Track Inventory left unset.
     */
    private Product createNewProduct() {
        Product newProduct = new Product();
        ProductType type = productTypes.stream()
                .filter(t -> "GOODS".equalsIgnoreCase(t.code()))
                .findFirst()
                .orElse(productTypes.isEmpty() ? null : productTypes.get(0));
        if (type != null) {
            newProduct.setProductTypeId(type.productTypeId());
            newProduct.setProductTypeCode(type.code());
            newProduct.setProductTypeName(type.name());
            newProduct.setTrackInventory(type.trackInventoryDefault());
        }
        return newProduct;
    }

    /**
     * Only Number values can match; the value is compared to productTypeId as a long, and any
     * other value, null included, gives null.
     */
    private ProductType findProductType(Object value) {
        if (value instanceof Number number) {
            return productTypes.stream().filter(t -> t.productTypeId() == number.longValue()).findFirst().orElse(null);
        }
        return null;
    }

    /**
     * toLongId turns any Number into a Long, so an Integer 5 matches a brand with id 5. A
     * non-number gives a null id, which the filter rejects for every entry.
     */
    private Outlet findBrand(Object value) {
        Long id = toLongId(value);
        return brands.stream().filter(b -> id != null && b.getId().equals(id)).findFirst().orElse(null);
    }

    private SettingsEntry findCategory(Object value) {
        Long id = toLongId(value);
        return categories.stream().filter(c -> id != null && c.getId().equals(id)).findFirst().orElse(null);
    }

    private Customer findUnit(Object value) {
        Long id = toLongId(value);
        return units.stream().filter(u -> id != null && u.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Used by both the tax group reader and setter, so a null or unknown id gives null in both,
     * which shows as blank and clears the tax fields.
     */
    private PriceBook findTaxGroup(Object value) {
        Long id = toLongId(value);
        return taxGroups.stream().filter(t -> id != null && t.getId().equals(id)).findFirst().orElse(null);
    }

    private Long toLongId(Object value) {
        return value instanceof Number number ? number.longValue() : null;
    }

    /**
     * Only BigDecimal values pass through. Any other type, such as a Double or a String, becomes
     * null, and the number field's setter then clears the value.
     */
    private BigDecimal toBigDecimal(Object value) {
        return value instanceof BigDecimal decimal ? decimal : null;
    }

    /**
     * Warnings have no header, so the message is the only text shown.
     */
    private void showWarning(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Counterline");
        alert.setHeaderText(null);
        alert.setContentText(message);
        ThemedDialogs.showAlert(alert);
    }

    /**
     * The header gives a fixed summary of the failed action, and the content holds the exception
     * text from UserErrorHandler.
     */
    private void showError(String header, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Counterline");
        alert.setHeaderText(header);
        alert.setContentText(content);
        ThemedDialogs.showAlert(alert);
    }
}
