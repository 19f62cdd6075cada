/*
 * Builds a JavaFX screen for garment stock with three tabs: bulk inward of tagged rows, browsing
 * and editing stock lots, and returns against an original bill. The selected business drives every
 * database call, and refresh() reloads the restock product list and the searchable stock list for
 * it. Inward rows build up in the shared batch list under one batchKey until a receive posts them
 * and sets the posted flag. The receiptNumber field is shared: posting writes the new receipt into
 * it, selecting a stock row overwrites it, and label printing reads it. Every handler catches its
 * own exception and shows it in the status label through showError.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.PendingChanges;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.BillingService;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.CatalogInward;
import in.ovid.retailpos.service.CatalogService;
import in.ovid.retailpos.service.CentralCatalogueService;
import in.ovid.retailpos.service.GarmentColourService;
import in.ovid.retailpos.service.GarmentLabels;
import in.ovid.retailpos.service.InventoryService;
import in.ovid.retailpos.service.ProductCatalogService;
import in.ovid.retailpos.service.PurchaseService;
import in.ovid.retailpos.service.SalesReturnService;
import in.ovid.retailpos.service.UserSession;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/** Fashion retailing workflow for bulk inward, tagged stock, returns and markdowns. */
public class FashionController implements PendingChanges {
  /**
   * Injected from FXML; initialize() fills its top, center and bottom regions, so the view is not
   * ready before that call.
   */
  @FXML private BorderPane rootPane;
  private final Label status = new Label();
  /**
   * Active businesses loaded in initialize(); businessId() reads this selection, and changing it
   * triggers refresh().
   */
  private final ComboBox<Choice> business = new ComboBox<>();
  /**
   * Written by a successful receive and by stock-row selection, then read by the tag-print button,
   * so it holds whichever of the two happened last.
   */
  private final TextField receiptNumber = new TextField();
  /**
   * When a product is chosen here, the next added row carries its product id; otherwise the row's
   * product id is null. refresh() repopulates its items.
   */
  private final ComboBox<PurchaseService.ProductSummary> restockProduct = new ComboBox<>();
  /**
   * Rows queued for the next receive. Indices line up one-to-one with the preview list items,
   * which is why Remove deletes the same index from both.
   */
  private final List<CatalogInward.InwardRow> batch = new ArrayList<>();
  /**
   * Passed with every receive call and replaced only by New Inward, so repeated Receive clicks for
   * the same batch send the same key.
   */
  private String batchKey = UUID.randomUUID().toString();
  /**
   * Set after a successful receive. It blocks Add and Remove and makes hasPendingChanges() false,
   * and New Inward clears it.
   */
  private boolean posted;
  private final ListView<Stock> stocks = new ListView<>();
  private final TextField stockSearch = new TextField();
  /**
   * Maps a colour name to its hex swatch. The case-insensitive ordering makes "Navy" and "navy"
   * share one entry.
   */
  private final Map<String, String> colourSwatches = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final Label stockDetails = new Label();
  private final ImageView stockPhoto = new ImageView();

  /**
   * Unsaved work exists only when rows are queued and not yet posted. For example, three posted
   * rows report false, and an empty batch always reports false.
   */
  @Override public boolean hasPendingChanges() { return !posted && !batch.isEmpty(); }
  private Long userId() { return UserSession.getInstance().getUserId(); }
  /**
   * Throws IllegalArgumentException when no business is selected. Each caller's catch turns that
   * into status text instead of a crash.
   */
  private long businessId() {
    if (business.getValue() == null) throw new IllegalArgumentException("Configure a business in Business Features first.");
    return business.getValue().id();
  }

  /**
   * Loads the businesses and selects the first one before building the tabs. The order matters
   * because buildInward() reads the selected business to load name suggestions and imported
   * styles.
   */
  @FXML public void initialize() {
    try {
      // If this query fails, the combo stays empty, and the null checks in the tab builders and in
      // refresh() skip business-dependent work.
      business.getItems().addAll(queryChoices("SELECT business_id,name FROM business WHERE active=1"));
      business.getSelectionModel().selectFirst();
    } catch (Exception exception) { showError(exception); }
    Label title = new Label("Fashion Catalog");
    title.getStyleClass().add("page-title");
    TabPane tabs = new TabPane();
    tabs.getTabs().addAll(
        tab("Bulk Inward", buildInward()), tab("Stock, Conditions & Labels", buildStock()), tab("Returns", buildReturns()));
    rootPane.setTop(new VBox(8, title, labeled("Business", business)));
    rootPane.setCenter(tabs);
    rootPane.setBottom(status);
    BorderPane.setMargin(status, new Insets(10));
    // The handler is attached before the explicit refresh(), and both load the stock list. The
    // inward suggestions were loaded once during tab building and are not reloaded when the
    // business changes.
    business.setOnAction(event -> refresh());
    refresh();
  }

  /**
   * Tabs are made non-closable so the three workflows are always reachable.
   */
  private Tab tab(String name, Node node) { Tab tab = new Tab(name, node); tab.setClosable(false); return tab; }

  /**
   * Builds the inward form. Add Row validates each entry and queues it in batch, and Receive posts
   * the whole batch in one call that returns a receipt number.
   */
  private Node buildInward() {
    ComboBox<PurchaseService.SupplierOption> supplier = new ComboBox<>();
    ComboBox<PurchaseService.StockLocationOption> location = new ComboBox<>();
    ComboBox<Choice> productType = new ComboBox<>(), unit = new ComboBox<>(), category = new ComboBox<>(), taxGroup = new ComboBox<>();
    try {
      supplier.getItems().setAll(new PurchaseService().listSuppliers());
      location.getItems().setAll(new PurchaseService().listStockLocations());
      productType.getItems().setAll(queryChoices("SELECT product_type_id,name FROM product_type WHERE active=1"));
      // Only units with decimal_allowed=0 are offered, so inward quantities use whole-unit types.
      unit.getItems().setAll(queryChoices("SELECT unit_id,name FROM unit WHERE active=1 AND decimal_allowed=0"));
      category.getItems().setAll(queryChoices("SELECT category_id,name FROM category WHERE active=1"));
      taxGroup.getItems().setAll(queryChoices("SELECT tax_group_id,name FROM tax_group WHERE active=1"));
      // Category and tax group are left unselected on purpose, so a row gets null ids for them
      // unless the user picks one in Optional details.
      productType.getSelectionModel().selectFirst(); unit.getSelectionModel().selectFirst(); location.getSelectionModel().selectFirst();
    } catch (Exception exception) { showError(exception); }
    DatePicker date = new DatePicker(LocalDate.now());
    TextField invoice = new TextField(), style = new TextField(), quantity = new TextField("1"), cost = new TextField(), price = new TextField();
    // The name combo is editable, and rows read its editor text, so a typed name that is not in
    // the list is accepted.
    ComboBox<String> name = new ComboBox<>(); name.setEditable(true); name.setId("fashion-starter-name"); name.setMaxWidth(Double.MAX_VALUE);
    try {
      // Only starter suggestions of kind GOODS are offered as names.
      if (business.getValue() != null)
        for (ProductCatalogService.StarterSuggestion starter : new ProductCatalogService().listSuggestions(businessId(), userId()))
          if (starter.kind().equals("GOODS")) name.getItems().add(starter.name());
    } catch (Exception exception) { showError(exception); }
    try {
      if (business.getValue() != null) {
        // Maps an imported style name to its style code.
        Map<String, String> central = new CentralCatalogueService().listImportedStyles(businessId(), userId());
        // Imported names already present from the starter suggestions are skipped to avoid
        // duplicate entries.
        for (String importedName : central.keySet()) if (!name.getItems().contains(importedName)) name.getItems().add(importedName);
        name.valueProperty().addListener((observable, old, value) -> {
          String importedStyle = central.get(value);
          // The style code is overwritten only when it is blank or still holds a CENTRAL- code, so
          // a hand-typed code survives. For example, "CENTRAL-12" becomes "" when the picked name
          // has no imported style.
          if (style.getText().isBlank() || style.getText().startsWith("CENTRAL-"))
            style.setText(importedStyle == null ? "" : importedStyle);
        });
      }
    } catch (Exception exception) { showError(exception); }
    // Both boxes list the active values of the COLOUR and SIZE variant attributes but stay
    // editable for new values.
    ComboBox<String> colour = createAttributeBox("COLOUR"), size = createAttributeBox("SIZE");
    colour.setId("fashion-colour"); size.setId("fashion-size"); reloadColourSwatches();
    colour.setCellFactory(view -> createSwatchCell()); colour.setButtonCell(createSwatchCell());
    ColorPicker colourPicker = new ColorPicker(); colourPicker.setId("fashion-colour-picker");
    Label colourStatus = new Label("Choose or name a colour"); colourStatus.setId("fashion-colour-status");
    // Looks up the typed name, trimmed and case-insensitive, and moves the picker to the saved
    // colour when one exists.
    colour.getEditor().textProperty().addListener((observable, old, value) -> {
      String saved = colourSwatches.get(value == null ? "" : value.trim());
      if (saved == null) colourStatus.setText("No saved swatch for this name");
      else { colourPicker.setValue(Color.web(saved)); colourStatus.setText("Saved colour swatch"); }
    });
    Button saveColour = new Button("Save new colour"); saveColour.setId("fashion-save-colour");
    saveColour.setOnAction(event -> {
      try {
        String colourName = colour.getEditor().getText().trim(); Color selected = colourPicker.getValue();
        // Each channel is scaled from 0–1 to 0–255 and rounded, so a red of 0.5 gives 127.5, which
        // rounds to 128 and is written as "80". Opacity is dropped. Locale.ROOT keeps the hex
        // digits ASCII.
        String hex = String.format(Locale.ROOT, "#%02X%02X%02X", (int) Math.round(selected.getRed() * 255),
            (int) Math.round(selected.getGreen() * 255), (int) Math.round(selected.getBlue() * 255));
        new GarmentColourService().addColour(businessId(), userId(), colourName, hex);
        // The map is reloaded first so the new swatch shows at once. The name is added to the list
        // only if no case-insensitive match exists. stocks.refresh() redraws the swatches in the
        // stock list.
        reloadColourSwatches(); if (colour.getItems().stream().noneMatch(item -> item.equalsIgnoreCase(colourName))) colour.getItems().add(colourName);
        colour.setValue(colourName); colour.getEditor().setText(colourName); colourStatus.setText("Saved colour swatch"); stocks.refresh();
        status.setText("Colour saved: " + colourName);
      } catch (Exception exception) { showError(exception); }
    });
    TextField gtin = new TextField(), season = new TextField(), collection = new TextField(), image = new TextField(), attributes = new TextField();
    name.setPromptText("Choose or enter a short name"); style.setPromptText("Optional; repeat code to group colour/size variants");
    restockProduct.setPromptText("Optional — select a SKU to restock");
    Button clearRestock = new Button("New Design"); clearRestock.setOnAction(event -> restockProduct.setValue(null));
    // Picking a SKU copies its name and purchase price into the form. Clearing the choice leaves
    // those fields as they are.
    restockProduct.setOnAction(event -> { if (restockProduct.getValue() != null) { name.getEditor().setText(restockProduct.getValue().name()); cost.setText(restockProduct.getValue().purchasePrice().toPlainString()); } });
    CheckBox traceable = new CheckBox("Give each garment its own barcode"); traceable.setSelected(true);
    ListView<String> preview = new ListView<>(); preview.setPrefHeight(110); preview.setMinHeight(80);
    Button add = new Button("Add Row"), remove = new Button("Remove Selected Row"), receive = new Button("Receive & Create Tags");
    Button reset = new Button("New Inward");
    add.setOnAction(event -> {
      try {
        if (posted) throw new IllegalArgumentException("Start a new inward first.");
        if (productType.getValue() == null || unit.getValue() == null) throw new IllegalArgumentException("Select a product type and unit.");
        // A null product id marks a new design. A selected restock SKU sends its id so the row
        // adds stock to that product.
        CatalogInward.InwardRow row = new CatalogInward.InwardRow(restockProduct.getValue() == null ? null : restockProduct.getValue().productId(),
            name.getEditor().getText(), style.getText(), colour.getEditor().getText(), size.getEditor().getText(), traceable.isSelected(),
            productType.getValue().id(), unit.getValue().id(), category.getValue() == null ? null : category.getValue().id(),
            taxGroup.getValue() == null ? null : taxGroup.getValue().id(), parseAmount(quantity), parseAmount(cost), parseAmount(price),
            gtin.getText(), season.getText(), collection.getText(), image.getText(), attributes.getText());
        // Validation runs before batch.add, so a row that fails is never queued or previewed.
        InventoryService.validateQuantity(row.quantity()); CatalogService.validateGtin(row.gtin());
        batch.add(row); preview.getItems().add(row.name() + " · " + row.styleCode() + " · " + row.colour() + " / " + row.size()
            + " · " + row.quantity() + " @ " + row.cost() + " → " + row.price());
        // Only colour, size and GTIN are cleared, so the next size or colour of the same style can
        // be entered quickly while name, style and prices stay.
        colour.setValue(null); colour.getEditor().clear(); size.setValue(null); size.getEditor().clear(); gtin.clear(); name.requestFocus();
      } catch (Exception exception) { showError(exception); }
    });
    // Ignored when nothing is selected (index -1) or after posting, so the posted batch and its
    // preview stay intact.
    remove.setOnAction(event -> { int index = preview.getSelectionModel().getSelectedIndex(); if (index >= 0 && !posted) { batch.remove(index); preview.getItems().remove(index); } });
    receive.setOnAction(event -> {
      try {
        if (supplier.getValue() == null || location.getValue() == null) throw new IllegalArgumentException("Select supplier and stock location.");
        // List.copyOf passes a snapshot, so later edits to batch cannot change what this call
        // received.
        String receipt = new CatalogInward().postCatalogInward(businessId(), supplier.getValue().supplierId(), location.getValue().stockLocationId(), date.getValue(),
            invoice.getText(), List.copyOf(batch), userId(), batchKey);
        // The receipt goes into the shared receiptNumber field, so the print button on the stock
        // tab prints tags for this inward without retyping it.
        posted = true; receiptNumber.setText(receipt); status.setText("Received " + receipt + ". Open Stock, Conditions & Labels to print tags.");
        refresh();
      } catch (Exception exception) { showError(exception); }
    });
    // Starts a fresh batch under a new key, which makes the next receive a separate request.
    reset.setOnAction(event -> { batch.clear(); preview.getItems().clear(); batchKey = UUID.randomUUID().toString(); posted = false; status.setText("New inward ready."); });
    GridPane header = formGrid(labeled("Supplier", supplier), labeled("Location", location), labeled("Receipt date", date), labeled("Supplier invoice", invoice));
    GridPane fast = formGrid(labeled("Name", name), labeled("Style code (optional)", style), labeled("Colour", new VBox(4, colour, new HBox(6, colourPicker, saveColour), colourStatus)),
        labeled("Size", size), labeled("Quantity", quantity), labeled("Cost before tax", cost), labeled("Selling price before tax", price), labeled("Tracking", traceable));
    TitledPane optional = new TitledPane("Optional details, tax and restocking", formGrid(labeled("Product type", productType), labeled("Unit", unit),
        labeled("Category", category), labeled("Tax group", taxGroup), labeled("Manufacturer GTIN", gtin),
        labeled("Restock existing SKU", new HBox(8, restockProduct, clearRestock)), labeled("Season", season), labeled("Collection", collection),
        labeled("Local image path", image), labeled("Attributes / notes", attributes)));
    optional.setExpanded(false);
    VBox entry = new VBox(10, fast, optional); entry.setPadding(new Insets(4));
    ScrollPane entryScroll = new ScrollPane(entry); entryScroll.setFitToWidth(true);
    Label instruction = new Label("Use short names for new designs. Repeat a style code to group colours and sizes. Set the applicable tax in Optional details.");
    instruction.setWrapText(true);
    VBox layout = new VBox(10, instruction, header, entryScroll, new HBox(8, add, remove), preview, new HBox(8, receive, reset));
    VBox.setVgrow(entryScroll, Priority.ALWAYS); layout.setPadding(new Insets(12)); return layout;
  }

  /**
   * Loads the active values of one variant attribute, ordered by display_order and then
   * case-insensitively by value. On an SQL error the box is still returned, empty but editable.
   */
  private ComboBox<String> createAttributeBox(String code) {
    ComboBox<String> box = new ComboBox<>(); box.setEditable(true); box.setMaxWidth(Double.MAX_VALUE);
    try (Connection connection = RetailDatabase.openConnection();
        PreparedStatement statement = connection.prepareStatement(
            "SELECT v.value FROM variant_attribute_value v JOIN variant_attribute a USING(variant_attribute_id)"
                + " WHERE a.code=? AND a.active=1 AND v.active=1 ORDER BY v.display_order,v.value COLLATE NOCASE")) {
      statement.setString(1, code);
      try (ResultSet rows = statement.executeQuery()) { while (rows.next()) box.getItems().add(rows.getString(1)); }
    } catch (SQLException exception) { showError(exception); }
    return box;
  }

  /**
   * The map is cleared before loading, so if listColours() fails every swatch disappears until the
   * next successful reload.
   */
  private void reloadColourSwatches() {
    try { colourSwatches.clear(); colourSwatches.putAll(new GarmentColourService().listColours()); }
    catch (SQLException exception) { showError(exception); }
  }

  /**
   * Returns null when the name has no saved swatch, so a cell then shows text only. Names are
   * trimmed before the lookup.
   */
  final Node swatchFor(String name) {
    String hex = colourSwatches.get(name == null ? "" : name.trim());
    if (hex == null) return null;
    Rectangle swatch = new Rectangle(18, 18, Color.web(hex));
    swatch.setStroke(Color.GRAY); swatch.setArcWidth(3); swatch.setArcHeight(3);
    return swatch;
  }

  /**
   * Used for both the dropdown cells and the button cell, so the chosen colour shows its swatch
   * too.
   */
  private ListCell<String> createSwatchCell() {
    return new ListCell<>() {
      @Override protected void updateItem(String name, boolean empty) {
        super.updateItem(name, empty); setText(empty ? null : name);
        setGraphic(empty ? null : swatchFor(name));
      }
    };
  }

  /**
   * Builds the stock tab. Each row is one lot with its product data, and the actions below use the
   * selected row's lot or product id.
   */
  private Node buildStock() {
    stocks.setCellFactory(view -> new ListCell<>() {
      @Override protected void updateItem(Stock item, boolean empty) {
        super.updateItem(item, empty); setText(empty || item == null ? null : item.toString());
        setGraphic(empty || item == null ? null : swatchFor(item.colour()));
      }
    });
    // The button and Enter in the search field both call refresh(), which applies the search text.
    stockSearch.setPromptText("Name, SKU, tag, style, collection or season"); Button search = new Button("Search / Refresh"); search.setOnAction(event -> refresh());
    stockSearch.setOnAction(event -> refresh());
    TextField quantity = new TextField("1"), reason = new TextField(), price = new TextField(), image = new TextField();
    // Defaults to DEFECT.
    ComboBox<String> condition = new ComboBox<>(); condition.getItems().addAll("GOOD", "DEFECT", "QUARANTINE"); condition.setValue("DEFECT");
    Button apply = new Button("Apply Condition / Markdown"), discontinue = new Button("Discontinue"), archive = new Button("Archive"), activate = new Button("Restore Active");
    Button print = new Button("Preview / Print Receipt Tags");
    apply.setOnAction(event -> {
      try {
        // A blank price is sent as null rather than parsed, so the service receives no new price.
        // An unparsable quantity or price stops the call with a generic message.
        Stock item = selectedStock(); long movement = new CatalogService().changeCondition(businessId(), item.lot(), parseAmount(quantity),
            condition.getValue(), reason.getText(), image.getText(), price.getText().isBlank() ? null : parseAmount(price), userId());
        refresh(); status.setText("Condition saved for tag record " + movement + ". Reprint its receipt tags.");
      } catch (Exception exception) { showError(exception); }
    });
    // All three buttons share changeCatalogStatus() and differ only in the lifecycle string.
    discontinue.setOnAction(event -> changeCatalogStatus("DISCONTINUED")); archive.setOnAction(event -> changeCatalogStatus("ARCHIVED")); activate.setOnAction(event -> changeCatalogStatus("ACTIVE"));
    // Prints for whatever receipt number the shared field holds, whether from the last inward or
    // the last selected row.
    print.setOnAction(event -> { try { new GarmentLabels().showLabelPreview(rootPane.getScene().getWindow(),
        new GarmentLabels().loadLabelItems(receiptNumber.getText().trim(), businessId(), userId())); } catch (Exception exception) { showError(exception); } });
    // Shows the selected row's details and loads its receipt number. A null value, such as when
    // the list is replaced, is ignored.
    stocks.getSelectionModel().selectedItemProperty().addListener((observable, old, value) -> {
      if (value == null) return;
      receiptNumber.setText(value.receipt());
      stockDetails.setText("SKU " + value.sku() + " · " + value.receipt() + " · " + value.season() + " / " + value.collection()
          + "\nSupplier: " + value.supplier() + " · Original cost: " + value.cost() + "\n" + value.attributes() + "\n"
          + Objects.toString(value.defect(), ""));
      stockPhoto.setImage(null);
      // The photo is loaded only if the path names an existing regular file, scaled to 180 pixels
      // with its ratio kept. An invalid path string lands in the catch.
      if (value.photo() != null && !value.photo().isBlank()) try {
        Path photo = Path.of(value.photo()); if (Files.isRegularFile(photo)) stockPhoto.setImage(new Image(photo.toUri().toString(), 180, 180, true, true));
      } catch (Exception exception) { status.setText("Saved image is unavailable."); }
    });
    stockDetails.setWrapText(true); stockPhoto.setFitWidth(180); stockPhoto.setFitHeight(180); stockPhoto.setPreserveRatio(true);
    VBox layout = new VBox(10, new HBox(8, stockSearch, search), stocks, new HBox(10, stockDetails, stockPhoto), new HBox(8, discontinue, archive, activate),
        formGrid(labeled("Affected quantity", quantity), labeled("Condition", condition), labeled("Defect / reason", reason),
            labeled("New price; blank uses catalog price", price), labeled("Defect image path", image)),
        apply, labeled("Receipt number for labels", receiptNumber), print);
    VBox.setVgrow(stocks, Priority.ALWAYS); layout.setPadding(new Insets(12)); return layout;
  }

  /**
   * Throws a user-facing message instead of returning null, so callers can use the result
   * directly.
   */
  private Stock selectedStock() {
    if (stocks.getSelectionModel().getSelectedItem() == null) throw new IllegalArgumentException("Select a stock tag first.");
    return stocks.getSelectionModel().getSelectedItem();
  }

  /**
   * Sends the selected row's product id, not its lot id, then refreshes the list so the bracketed
   * lifecycle in each name updates.
   */
  private void changeCatalogStatus(String lifecycle) {
    try { new CatalogService().setProductLifecycle(businessId(), selectedStock().product(), lifecycle, userId()); refresh(); status.setText("Catalog status: " + lifecycle); }
    catch (Exception exception) { showError(exception); }
  }

  /**
   * Builds the returns tab: find the bill's returnable lines, pick one, and post a return with a
   * refund.
   */
  private Node buildReturns() {
    TextField invoice = new TextField(); TextField quantity = new TextField("1"), reason = new TextField(), defect = new TextField();
    ComboBox<SalesReturnService.ReturnableLine> line = new ComboBox<>(); line.setMaxWidth(Double.MAX_VALUE);
    ComboBox<BillingService.PaymentMethod> refundMethod = new ComboBox<>();
    try { refundMethod.getItems().setAll(new BillingService().listPaymentMethods()); refundMethod.getSelectionModel().selectFirst(); } catch (Exception exception) { showError(exception); }
    ComboBox<String> received = new ComboBox<>(); received.getItems().addAll("QUARANTINE", "GOOD"); received.setValue("QUARANTINE");
    Button find = new Button("Find Original Bill"), save = new Button("Return & Refund"), reset = new Button("New Return");
    // Held in a one-element array so the button lambdas can replace it. A retried save reuses the
    // key, and picking another sale line or "New Return" issues a new one.
    String[] returnKey = new String[] {UUID.randomUUID().toString()};
    // Any change of line, including the selectFirst after Find, issues a new key.
    line.valueProperty().addListener((observable, old, picked) -> returnKey[0] = UUID.randomUUID().toString());
    find.setOnAction(event -> {
      // The invoice text is trimmed before the lookup, and an empty result is reported in the
      // status line.
      try { line.getItems().setAll(new SalesReturnService().listReturnableLines(invoice.getText().trim(), userId()));
        line.getSelectionModel().selectFirst(); if (line.getItems().isEmpty()) status.setText("No tagged garment lines found on that bill."); }
      catch (Exception exception) { showError(exception); }
    });
    save.setOnAction(event -> {
      try {
        if (line.getValue() == null || refundMethod.getValue() == null) throw new IllegalArgumentException("Select the original sale line and refund method.");
        // Sends the current returnKey, so retrying after a failed save reuses it.
        String refund = new SalesReturnService().createSalesReturn(businessId(), line.getValue().id(), parseAmount(quantity),
            refundMethod.getValue().paymentMethodId(), reason.getText(), received.getValue(), defect.getText(), userId(), returnKey[0]);
        status.setText("Return and refund saved: " + refund); refresh();
      } catch (Exception exception) { showError(exception); }
    });
    // Clears the reason, notes and lines and issues a new key, but keeps the invoice number and
    // quantity.
    reset.setOnAction(event -> { returnKey[0] = UUID.randomUUID().toString(); reason.clear(); defect.clear(); line.getItems().clear(); status.setText("Ready for a new return."); });
    VBox layout = new VBox(12, new Label("Return the garment against its original bill. Refund uses the original sale price and tax. Quarantine keeps the returned garment unavailable until inspected."),
        labeled("Invoice number", invoice), find, labeled("Original sale line", line),
        formGrid(labeled("Quantity", quantity), labeled("Refund method", refundMethod), labeled("Return reason", reason), labeled("Returned condition", received), labeled("Defect / inspection notes", defect)),
        new HBox(8, save, reset));
    layout.setPadding(new Insets(12)); return layout;
  }

  /**
   * Reloads the restock products and the stock list for the selected business. It returns early
   * when no business is selected, and the connection still closes through try-with-resources.
   */
  public void refresh() {
    try (Connection connection = RetailDatabase.openConnection()) {
      if (business.getValue() == null) return;
      restockProduct.getItems().setAll(new CatalogInward().activeProducts());
      // The business and INVENTORY permission checks run before the query, so a failure leaves the
      // previous list shown and puts the error in the status line.
      CatalogService.requireActiveBusiness(connection, businessId(), false); CatalogService.requirePermission(connection, userId(), "INVENTORY");
      // Lots are LEFT JOINed, so a product with no lot still gives one row with null lot columns,
      // and getLong then reads lot_id as 0. Lot values take precedence over detail values, which
      // take precedence over style values, for photo and price. Only the newest 300 rows are
      // loaded.
      String sql = "SELECT p.product_id,p.name,p.sku,d.lifecycle,d.colour,COALESCE(d.attributes,ps.attributes) attributes,d.image_uri,COALESCE(d.season,ps.season) season,"
          + "COALESCE(d.collection,ps.collection) collection,l.*,COALESCE(l.image_uri,d.image_uri,ps.image_uri) photo,COALESCE(l.selling_price,p.selling_price) price,"
          + "pr.purchase_number,su.name supplier_name "
          + "FROM product_detail d JOIN product p USING(product_id) LEFT JOIN product_style ps USING(style_id) "
          + "LEFT JOIN inventory_lot l USING(product_id) LEFT JOIN purchase_item pi ON pi.purchase_item_id=l.purchase_item_id "
          + "LEFT JOIN purchase pr USING(purchase_id) LEFT JOIN supplier su ON su.supplier_id=pr.supplier_id WHERE d.business_id=? "
          + "AND (p.name LIKE ? OR p.sku LIKE ? OR l.barcode LIKE ? OR ps.code LIKE ? OR COALESCE(d.collection,ps.collection) LIKE ? OR COALESCE(d.season,ps.season) LIKE ?) "
          + "ORDER BY p.product_id DESC,l.lot_id DESC LIMIT 300";
      try (PreparedStatement statement = connection.prepareStatement(sql)) {
        // The search text becomes a contains pattern, for example "shirt" becomes "%shirt%".
        statement.setLong(1, businessId()); String pattern="%"+stockSearch.getText().trim()+"%";
        // Parameters 2 to 7 are the six LIKE placeholders, all bound to the same pattern.
        for (int i=2;i<=7;i++) statement.setString(i, pattern);
        try (ResultSet rows = statement.executeQuery()) {
          List<Stock> loaded = new ArrayList<>();
          // The lifecycle is appended to the name in brackets, and unit_cost is kept as text for
          // display.
          while (rows.next()) loaded.add(new Stock(rows.getLong("product_id"), rows.getLong("lot_id"), rows.getString("name") + " [" + rows.getString("lifecycle") + "]",
              rows.getString("sku"), rows.getString("barcode"), rows.getString("condition"), rows.getString("defect"), rows.getBigDecimal("quantity"),
              rows.getBigDecimal("price"), rows.getString("purchase_number"), rows.getString("photo"), rows.getString("attributes"),
              rows.getString("season"), rows.getString("collection"), rows.getString("supplier_name"), rows.getString("unit_cost"), rows.getString("colour")));
          stocks.getItems().setAll(loaded);
        }
      }
    } catch (Exception exception) { showError(exception); }
  }

  /**
   * Expects the id in column 1 and the display name in column 2.
   */
  private List<Choice> queryChoices(String sql) throws SQLException {
    try (Connection connection = RetailDatabase.openConnection(); Statement statement = connection.createStatement();
        ResultSet rows = statement.executeQuery(sql)) {
      List<Choice> choices = new ArrayList<>();
      while (rows.next()) choices.add(new Choice(rows.getLong(1), rows.getString(2))); return choices;
    }
  }

  /**
   * Any parse failure is replaced with one generic message, whichever field caused it.
   */
  private static BigDecimal parseAmount(TextField field) {
    try { return BillingSettingsService.parseAmount(field.getText().trim()); }
    catch (Exception exception) { throw new IllegalArgumentException("Enter a valid quantity or amount."); }
  }
  private static VBox labeled(String label, Node input) { return new VBox(4, new Label(label), input); }
  /**
   * Places nodes in two columns, filling each row left to right. Node i goes to column i%2 and row
   * i/2, so the fifth node (i=4) sits in column 0 of row 2.
   */
  private static GridPane formGrid(Node... nodes) {
    GridPane grid = new GridPane(); grid.setHgap(12); grid.setVgap(10);
    for (int i=0;i<nodes.length;i++) { grid.add(nodes[i], i % 2, i / 2); GridPane.setHgrow(nodes[i], Priority.ALWAYS); }
    return grid;
  }
  /**
   * Every handler routes errors here, so errors only replace the status text and nothing else.
   */
  private void showError(Exception exception) { status.setText(UserErrorHandler.toDisplayText(exception)); }
  /**
   * toString returns the name so combo boxes show it.
   */
  private record Choice(long id, String name) { @Override public String toString(){return name;} }
  /**
   * One stock-list row. product and lot are the ids used by the actions, tag holds the lot
   * barcode, and receipt holds the purchase number.
   */
  record Stock(long product, long lot, String name, String sku, String tag, String condition, String defect, BigDecimal quantity,
      BigDecimal price, String receipt, String photo, String attributes, String season, String collection, String supplier, String cost, String colour) {
    @Override public String toString(){return name+" · "+sku+" · "+tag+" · "+quantity+" · "+condition+" · "+price;}
  }
}
