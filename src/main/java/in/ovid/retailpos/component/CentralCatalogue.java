/*
 * Lets the user browse the online product catalogue for the current business, build a
 * multi-product selection and import it with optional prices and a tax group. Each fetch goes
 * through FxHelper.runAsync, which hands either a result or an error to a callback. That callback
 * first clears the shared busy flag and then refreshes the status text and controls. The selection
 * lives in one map keyed by product id. It survives paging and filter changes, and the list cells,
 * bulk-select actions and import all read or write it. Loading categories must come before pages,
 * because every filter change triggers loadPage(0).
 */
package in.ovid.retailpos.component;

import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.CentralCatalogueService;
import in.ovid.retailpos.service.UserSession;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Picks products from the online catalogue by category, subcategory, or search. */
public final class CentralCatalogue extends VBox {
  private final CentralCatalogueService catalogueService = new CentralCatalogueService();
  private final Supplier<Long> businessIdSupplier;
  private final Runnable onImported;
  private final ComboBox<CentralCatalogueService.CategoryGroup> categoryBox = new ComboBox<>();
  private final ComboBox<String> subcategoryBox = new ComboBox<>();
  private final TextField searchField = new TextField();
  private final ListView<CentralCatalogueService.CatalogueProduct> productList = new ListView<>();
  private final Button loadButton = new Button("Load catalogue");
  private final Button previousButton = new Button("Previous");
  private final Button nextButton = new Button("Next");
  private final Button selectCategoryButton = new Button("Select whole category");
  private final Button selectSubcategoryButton = new Button("Select subcategory");
  private final Button selectAllMatchesButton = new Button("Select all matches");
  private final Button reviewButton = new Button("Review & import");
  private final Button clearSelectionButton = new Button("Clear selection");
  private final Button previewPhotoButton = new Button("Preview photo");
  private final Label statusLabel = new Label("Load the online catalogue for your business types.");
  private final Label selectionLabel = new Label();
  /**
   * Insertion-ordered selection keyed by product id. Selecting the same product again, from a cell
   * or a bulk action, overwrites its entry rather than adding a second one.
   */
  private final Map<UUID, CentralCatalogueService.CatalogueProduct> selectedProducts
      = new LinkedHashMap<>();

  /**
   * Changed only after a page loads successfully, so a failed Next or Previous leaves the user on
   * the page they were viewing.
   */
  private int pageIndex;
  /**
   * Set by showBusy and cleared first in every fetch callback. While it is true, new fetches are
   * ignored and refreshControls disables the inputs.
   */
  private boolean busy;
  private boolean hasMorePages;
  /**
   * Raised while code changes the combo boxes itself. Their action handlers fire on every value
   * change, so without it one programmatic change would start several page loads.
   */
  private boolean updatingCategories;

  public CentralCatalogue(Supplier<Long> businessIdSupplier, Runnable onImported,
      Runnable openLocalCatalogue) {
    this.businessIdSupplier = businessIdSupplier;
    this.onImported = onImported;
    setSpacing(8);
    setPadding(new Insets(18, 20, 18, 20));
    setId("central-catalogue");

    categoryBox.setPromptText("All categories");
    subcategoryBox.setPromptText("All subcategories");
    searchField.setPromptText("Search products or cuisine");
    searchField.setOnAction(event -> loadPage(0));
    Button searchButton = new Button("Search");
    searchButton.setOnAction(event -> loadPage(0));
    Button showAllButton = new Button("All categories");
    // Resets category, subcategory and search together under the guard, then issues one unfiltered
    // load of the first page.
    showAllButton.setOnAction(event -> {
      updatingCategories = true;
      categoryBox.setValue(null);
      updateSubcategories(null);
      searchField.clear();
      updatingCategories = false;
      loadPage(0);
    });
    // A user's category change replaces the subcategory list and then loads page 0 itself. The
    // guard stops the resulting subcategory action from starting a second load.
    categoryBox.setOnAction(event -> {
      if (updatingCategories) return;
      updatingCategories = true;
      updateSubcategories(categoryBox.getValue());
      updatingCategories = false;
      loadPage(0);
    });
    subcategoryBox.setOnAction(event -> {
      if (!updatingCategories) {
        loadPage(0);
      }
    });
    // The three selection modes are category only, category plus subcategory, and whatever filters
    // are active together with the search text.
    selectCategoryButton.setOnAction(event -> selectAll(false, false));
    selectSubcategoryButton.setOnAction(event -> selectAll(true, false));
    selectAllMatchesButton.setOnAction(event -> selectAll(true, true));
    searchField.textProperty().addListener((observable, oldText, newText) -> refreshControls());
    reviewButton.setOnAction(event -> importSelected());
    clearSelectionButton.setOnAction(event -> {
      selectedProducts.clear();
      productList.refresh();
      refreshControls();
    });
    previewPhotoButton.setOnAction(event -> previewPhoto());
    loadButton.setOnAction(event -> loadCategories());
    // loadPage rejects a negative page, so Previous from page 0 does nothing even if the button
    // were enabled.
    previousButton.setOnAction(event -> loadPage(pageIndex - 1));
    nextButton.setOnAction(event -> loadPage(pageIndex + 1));

    // Cells are built by createProductCell so each checkbox reads and writes selectedProducts.
    productList.setCellFactory(listView -> createProductCell());
    productList.setPlaceholder(new Label("No Central products loaded."));
    productList.getSelectionModel().selectedItemProperty()
        .addListener((observable, oldProduct, newProduct) -> refreshControls());
    VBox.setVgrow(productList, Priority.ALWAYS);
    statusLabel.setWrapText(true);

    Button fallbackButton = new Button("Open local catalogue");
    fallbackButton.setOnAction(event -> openLocalCatalogue.run());
    FlowPane filters = new FlowPane(8, 8, loadButton, categoryBox, subcategoryBox,
        searchField, searchButton, showAllButton, fallbackButton);
    // These two buttons follow the category box's disabled state, which refreshControls sets from
    // busy.
    searchButton.disableProperty().bind(categoryBox.disableProperty());
    showAllButton.disableProperty().bind(categoryBox.disableProperty());

    HBox pageControls = new HBox(8, previousButton, nextButton, previewPhotoButton);
    FlowPane selectionControls = new FlowPane(8, 8, selectCategoryButton, selectSubcategoryButton, selectAllMatchesButton,
        clearSelectionButton, reviewButton, selectionLabel);

    getChildren().addAll(filters, productList, pageControls, selectionControls, statusLabel);
    refreshControls();
  }

  /**
   * Fetches the category groups, keeps the previously chosen category when one with the same name
   * still exists, and then loads the first product page. With no business chosen it only shows a
   * hint.
   */
  public void loadCategories() {
    Long businessId = businessIdSupplier.get();
    if (businessId == null) {
      statusLabel.setText("Choose a business first.");
      return;
    }
    if (busy) return;
    Long userId = UserSession.getInstance().getUserId();
    showBusy("Loading product categories…");
    FxHelper.runAsync(() -> catalogueService.fetchCategories(businessId, userId), 0L, (groups, error) -> {
      busy = false;
      if (error != null) {
        showError(error);
      } else {
        // The groups returned are new objects, so the old choice is matched by name. If no group
        // has that name, the filter falls back to all categories.
        CentralCatalogueService.CategoryGroup previous = categoryBox.getValue();
        updatingCategories = true;
        categoryBox.getItems().setAll(groups);
        CentralCatalogueService.CategoryGroup selected = previous == null ? null : groups.stream()
            .filter(group -> group.name().equals(previous.name())).findFirst().orElse(null);
        categoryBox.setValue(selected);
        updateSubcategories(selected);
        updatingCategories = false;
        loadPage(0);
      }
    });
  }

  private void updateSubcategories(CentralCatalogueService.CategoryGroup group) {
    subcategoryBox.setValue(null);
    subcategoryBox.getItems().setAll(group == null ? List.of() : group.subcategories());
  }

  /**
   * A missing category or subcategory is sent as an empty string, and the search text is trimmed.
   * A call made while busy, without a business, or for a negative page is ignored.
   */
  private void loadPage(int page) {
    Long businessId = businessIdSupplier.get();
    if (busy || businessId == null || page < 0) return;
    Long userId = UserSession.getInstance().getUserId();
    String category = categoryBox.getValue() == null ? "" : categoryBox.getValue().name();
    String subcategory = subcategoryBox.getValue() == null ? "" : subcategoryBox.getValue();
    String search = searchField.getText().trim();
    showBusy("Loading products…");
    FxHelper.runAsync(() -> catalogueService.fetchProductPage(
        businessId, userId, category, subcategory, search, page), 0L, (result, error) -> {
      busy = false;
      if (error != null) {
        showError(error);
        return;
      }
      pageIndex = page;
      // hasMore drives the Next button. For example, a first page with hasMore true shows "Page
      // 1", leaves Next enabled and keeps Previous disabled.
      hasMorePages = result.hasMore();
      productList.getItems().setAll(result.items());
      statusLabel.setText(result.items().isEmpty()
          ? "No published products match these filters." : "Page " + (pageIndex + 1));
      refreshControls();
    });
  }

  /**
   * Fetches every product matching the chosen mode, not only the visible page, and adds them all
   * to the selection. Category mode needs a category. Search mode accepts an empty category, so it
   * can span all categories.
   */
  private void selectAll(boolean includeSubcategory, boolean currentSearch) {
    if (busy || businessIdSupplier.get() == null) return;
    if (!currentSearch && categoryBox.getValue() == null) return;
    long businessId = businessIdSupplier.get();
    Long userId = UserSession.getInstance().getUserId();
    String category = categoryBox.getValue() == null ? "" : categoryBox.getValue().name();
    String subcategory = includeSubcategory && subcategoryBox.getValue() != null
        ? subcategoryBox.getValue() : "";
    String search = currentSearch ? searchField.getText().trim() : "";
    showBusy(currentSearch ? "Selecting all search matches…"
        : "Selecting all products in " + (includeSubcategory ? subcategory : category) + "…");
    FxHelper.runAsync(() -> catalogueService.fetchProducts(
        businessId, userId, category, subcategory, search), 0L, (products, error) -> {
      busy = false;
      if (error != null) {
        showError(error);
        return;
      }
      // Products are only added, never removed, so repeated bulk selections accumulate. Calling
      // refresh() redraws the visible checkboxes from the updated map.
      products.forEach(product -> selectedProducts.put(product.id(), product));
      productList.refresh();
      // The count covers the products returned by this fetch, not the size of the whole selection,
      // which selectionLabel shows.
      statusLabel.setText(products.size() + " products available in this selection.");
      refreshControls();
    });
  }

  private ListCell<CentralCatalogueService.CatalogueProduct> createProductCell() {
    // Cells are reused across items, so every call rebuilds the graphic from scratch and reads the
    // checkbox state from selectedProducts instead of keeping it in the cell.
    return new ListCell<>() {
      @Override
      protected void updateItem(CentralCatalogueService.CatalogueProduct product, boolean empty) {
        super.updateItem(product, empty);
        setText(null);
        if (empty || product == null) {
          setGraphic(null);
          return;
        }
        String position = product.group()
            + (product.subcategory().isBlank() ? "" : " / " + product.subcategory());
        CheckBox select = new CheckBox(product.name());
        select.setSelected(selectedProducts.containsKey(product.id()));
        select.setOnAction(event -> {
          // Ticking a checkbox also selects its row, so Preview photo becomes available for the
          // product just clicked.
          productList.getSelectionModel().select(product);
          if (select.isSelected()) {
            selectedProducts.put(product.id(), product);
          } else {
            selectedProducts.remove(product.id());
          }
          refreshControls();
        });
        String cuisine = product.cuisines().isEmpty()
            ? "" : " · " + String.join(", ", product.cuisines());
        // Builds the detail line from the group, the optional subcategory, the unit, any cuisines,
        // and Recommended and Photo markers when they apply.
        Label detail = new Label(position + " · " + product.unit() + cuisine
            + (product.recommended() ? " · Recommended" : "")
            + (product.photoKey() == null ? "" : " · Photo"));
        setGraphic(new VBox(3, select, detail));
      }
    };
  }

  /**
   * Fetches the photo bytes for the highlighted row and shows them in a dialog scaled to fit 380
   * by 340 with the aspect ratio kept.
   */
  private void previewPhoto() {
    CentralCatalogueService.CatalogueProduct product = productList.getSelectionModel().getSelectedItem();
    if (product == null || product.photoKey() == null || busy) return;
    showBusy("Loading photo…");
    FxHelper.runAsync(() -> catalogueService.fetchPhoto(product.photoKey()), 0L, (bytes, error) -> {
      busy = false;
      // Re-enables the controls before branching, because the success path has no other refresh
      // after busy is cleared.
      refreshControls();
      if (error != null) {
        showError(error);
        return;
      }
      statusLabel.setText(product.name());
      Dialog<ButtonType> photoPreview = new Dialog<>();
      photoPreview.setTitle(product.name());
      ImageView image = new ImageView(new Image(new ByteArrayInputStream(bytes)));
      image.setFitWidth(380);
      image.setFitHeight(340);
      image.setPreserveRatio(true);
      photoPreview.getDialogPane().setContent(image);
      photoPreview.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
      ThemedDialogs.showDialog(photoPreview);
    });
  }

  /**
   * Opens a review dialog where prices are typed per product, validates them when Import is
   * pressed, and then sends the priced list and the chosen tax group for import.
   */
  private void importSelected() {
    if (selectedProducts.isEmpty() || businessIdSupplier.get() == null || busy) return;
    long businessId = businessIdSupplier.get();
    Long userId = UserSession.getInstance().getUserId();
    // Works on a snapshot, so the review list and the priced list cover exactly the products
    // selected when the dialog opened.
    List<CentralCatalogueService.CatalogueProduct> products = List.copyOf(selectedProducts.values());
    // Shared with every DraftPriceCell, which writes each edit into it by product id. This lets
    // entered prices survive cell reuse while scrolling.
    LinkedHashMap<UUID, String> priceEntries = new LinkedHashMap<>();

    Dialog<ButtonType> review = new Dialog<>();
    review.setTitle("Review products to import");
    ComboBox<CentralCatalogueService.TaxGroup> taxGroup = new ComboBox<>();
    // Tax groups load before the dialog is built. If that fails, the error is shown and no dialog
    // opens.
    try {
      taxGroup.getItems().setAll(catalogueService.listTaxGroups(businessId, userId));
    } catch (Exception error) {
      showError(error);
      return;
    }
    taxGroup.setPromptText("No tax group");
    Button clearTax = new Button("Clear tax group");
    clearTax.setOnAction(event -> taxGroup.setValue(null));
    Label note = new Label("Enter prices to activate eligible items. Blank prices and stock-tracked items are saved as drafts. Fashion imports supply starting names and styles for Fashion Catalog. The tax group applies to priced items.");
    note.setWrapText(true);
    ListView<CentralCatalogueService.CatalogueProduct> reviewList = new ListView<>(FXCollections.observableArrayList(products));
    reviewList.setPrefHeight(390);
    reviewList.setCellFactory(listView -> new DraftPriceCell(this, priceEntries));
    Label reviewError = new Label();
    reviewError.setWrapText(true);
    VBox reviewContent = new VBox(8, note, new HBox(8, taxGroup, clearTax), reviewList, reviewError);
    reviewContent.setPrefWidth(560);
    review.getDialogPane().setContent(reviewContent);
    ButtonType reviewImport = new ButtonType("Import products", ButtonBar.ButtonData.OK_DONE);
    review.getDialogPane().getButtonTypes().setAll(reviewImport, ButtonType.CANCEL);
    List<CentralCatalogueService.PricedProduct> priced = new ArrayList<>();
    // The filter runs before the dialog closes. Consuming the event keeps the dialog open and
    // shows the validation message.
    review.getDialogPane().lookupButton(reviewImport).addEventFilter(ActionEvent.ACTION, event -> {
      // Cleared on every attempt, so pressing Import again after an error does not duplicate
      // entries.
      priced.clear();
      try {
        for (CentralCatalogueService.CatalogueProduct product : products) {
          String entered = priceEntries.getOrDefault(product.id(), "").trim();
          // A blank entry becomes a null price, and the product is imported as a draft. For
          // example, "0" has signum 0 and is rejected, while "12.50" gives a positive price.
          BigDecimal price = entered.isEmpty() ? null : BillingSettingsService.parseAmount(entered);
          if (price != null && price.signum() <= 0) {
            throw new IllegalArgumentException("Enter a positive price for " + product.name());
          }
          priced.add(new CentralCatalogueService.PricedProduct(product, price));
        }
      } catch (RuntimeException error) {
        reviewError.setText(UserErrorHandler.toDisplayText(error));
        event.consume();
      }
    });
    if (ThemedDialogs.showDialog(review).orElse(ButtonType.CANCEL) != reviewImport) return;
    Long selectedTaxGroup = taxGroup.getValue() == null ? null : taxGroup.getValue().id();

    showBusy("Importing products and downloading their photos…");
    FxHelper.runAsync(() -> catalogueService.importProducts(
        businessId, userId, List.copyOf(priced), selectedTaxGroup), 0L, (result, error) -> {
      busy = false;
      if (error != null) {
        showError(error);
        return;
      }
      // The selection is kept when any photo failed to download, so importing the same selection
      // again retries the photos.
      if (result.photosMissing() == 0) selectedProducts.clear();
      productList.refresh();
      refreshControls();
      onImported.run();
      // For example, with 2 photos missing the status ends with "2 photos pending", followed by
      // the retry hint.
      String photos = result.photosMissing() == 0
          ? "" : result.photosMissing() + " photos pending. Review and import the same"
          + " selection to retry photos.";
      statusLabel.setText(result.added() + " added · " + result.sellable() + " ready to sell · "
          + result.skipped() + " skipped. " + photos);
    });
  }

  private void showBusy(String message) {
    busy = true;
    statusLabel.setText(message);
    refreshControls();
  }

  /**
   * Does not clear busy itself. Every caller in a fetch callback clears it first, so the refresh
   * here re-enables the controls.
   */
  private void showError(Throwable error) {
    statusLabel.setText(UserErrorHandler.toDisplayText(error)
        + " Bundled starter products remain available in the Starter products tab.");
    refreshControls();
  }

  /**
   * Holds every enable rule in one place and is called after any change to busy, filters, page,
   * row selection or the selection map. Subcategory actions need a chosen subcategory, search-wide
   * selection needs non-blank search text, and Previous stays off on page 0.
   */
  private void refreshControls() {
    loadButton.setDisable(busy);
    categoryBox.setDisable(busy);
    subcategoryBox.setDisable(busy || categoryBox.getValue() == null);
    searchField.setDisable(busy);
    productList.setDisable(busy);
    previousButton.setDisable(busy || pageIndex == 0);
    nextButton.setDisable(busy || !hasMorePages);
    selectCategoryButton.setDisable(busy || categoryBox.getValue() == null);
    selectSubcategoryButton.setDisable(busy || subcategoryBox.getValue() == null);
    selectAllMatchesButton.setDisable(busy || searchField.getText().isBlank());
    reviewButton.setDisable(busy || selectedProducts.isEmpty());
    clearSelectionButton.setDisable(busy || selectedProducts.isEmpty());
    CentralCatalogueService.CatalogueProduct selected = productList.getSelectionModel().getSelectedItem();
    previewPhotoButton.setDisable(busy || selected == null || selected.photoKey() == null);
    selectionLabel.setText(selectedProducts.size() + " selected");
  }
}
