/*
 * Runs a touch menu: category toggle buttons on the left and a paged, searchable grid of product
 * tiles on the right, whose column count is recomputed from the scroll pane's width.
 * loadCategories rebuilds the categories and then calls loadPage, which fetches one page for the
 * selected category and search text and builds tiles with prices and photos. Choosing a tile
 * resolves a matching stock lot and hands it to the onItemChosen callback. Load and selection
 * errors appear in a message label that collapses when empty.
 */
package in.ovid.retailpos.component;

import in.ovid.retailpos.service.BillingService;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.ProductPhotoService;
import in.ovid.retailpos.service.QuickBillingService;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** Category list and a paged grid of product tiles for touch selling. */
public final class TouchMenuPane extends BorderPane {
    /**
     * TILE_WIDTH, GAP and GRID_MARGIN determine the column count; PAGE_SIZE caps the tiles shown
     * per page.
     */
    private static final int PAGE_SIZE = 24, TILE_WIDTH = 136, GRID_MARGIN = 28, CATEGORY_SPACING = 7;
    private static final int GAP = 8, IMAGE_HEIGHT = 72;
    /**
     * Stays 2 until the first width change recalculates it.
     */
    private int columnCount = 2;
    private final ProductPhotoService photoService = new ProductPhotoService();
    private final QuickBillingService quickBillingService = new QuickBillingService(true);
    private final long businessId;
    /**
     * The suppliers are read on every load, so a change of user, stock location or channel applies
     * to the next page load or tile choice.
     */
    private final Supplier<Long> userIdSupplier, stockLocationIdSupplier, channelIdSupplier;
    private final Consumer<BillingService.SellableProduct> onItemChosen;
    private final GridPane tileGrid = new GridPane();
    private final VBox categoryBox = new VBox(6);
    private final ScrollPane tileScroll = new ScrollPane(tileGrid);
    private final Button previousButton = new Button("Previous"), nextButton = new Button("Next");
    private final Label pageLabel = new Label(), messageLabel = new Label();
    private Long selectedCategoryId;
    private int currentPage;
    private String searchText = "";

    public TouchMenuPane(Supplier<Long> userIdSupplier, Supplier<Long> stockLocationIdSupplier,
            Supplier<Long> channelIdSupplier, Consumer<BillingService.SellableProduct> onItemChosen) {
        // The business is fixed when the pane is built.
        this.businessId = quickBillingService.activeBusinessId();
        this.userIdSupplier = userIdSupplier;
        this.stockLocationIdSupplier = stockLocationIdSupplier;
        this.channelIdSupplier = channelIdSupplier;
        this.onItemChosen = onItemChosen;
        setId("food-touch-menu");
        setMinWidth(0);
        getStyleClass().add("food-touch-menu");
        categoryBox.getStyleClass().add("food-touch-categories");
        ScrollPane categoryScroll = new ScrollPane(categoryBox);
        categoryScroll.setFitToWidth(true);
        categoryScroll.setPannable(true);
        categoryScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        categoryScroll.setPrefWidth(148);
        setLeft(categoryScroll);
        tileGrid.setHgap(GAP);
        tileGrid.setVgap(GAP);
        layoutGrid();
        // The grid is laid out again only when the column count actually changes, not on every
        // pixel of resizing.
        tileScroll.widthProperty().addListener((observable, oldWidth, width) -> {
            int columns = columnsFor(width.doubleValue() - GRID_MARGIN);
            if (columns != columnCount) {
                columnCount = columns;
                layoutGrid();
            }
        });
        tileScroll.setMinWidth(0);
        tileScroll.setPrefViewportWidth(424);
        tileScroll.setFitToWidth(true);
        tileScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        tileScroll.setPannable(true);
        VBox.setVgrow(tileScroll, Priority.ALWAYS);
        // Previous is disabled on page 0 and Next when there is no further page, so these handlers
        // stay within the pages the search reported.
        previousButton.setOnAction(event -> loadPage(currentPage - 1));
        nextButton.setOnAction(event -> loadPage(currentPage + 1));
        Button refreshButton = new Button("Refresh menu");
        // Only loadCategories can throw here; loadPage catches its own errors.
        refreshButton.setOnAction(event -> {
            try {
                loadCategories();
            } catch (RuntimeException exception) {
                messageLabel.setText(UserErrorHandler.toDisplayText(exception));
            }
        });
        HBox navBar = new HBox(8, previousButton, pageLabel, nextButton, refreshButton);
        navBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        messageLabel.setWrapText(true);
        messageLabel.managedProperty().bind(messageLabel.visibleProperty());
        messageLabel.visibleProperty().bind(messageLabel.textProperty().isNotEmpty());
        Button searchButton = new Button("Search menu");
        Button clearSearchButton = new Button("Clear search");
        Label searchLabel = new Label();
        searchLabel.getProperties().put("ovid.language.literal", true);
        searchLabel.setWrapText(true);
        clearSearchButton.setDisable(true);
        // The search text is stripped, and an all-blank entry behaves like clearing the search.
        // Each new search restarts at page 0.
        searchButton.setOnAction(event -> TouchKeyboard.showTextInput(getScene().getWindow(),
                "Search menu", searchText).ifPresent(value -> {
                    searchText = value.strip();
                    searchLabel.setText(searchText);
                    clearSearchButton.setDisable(searchText.isEmpty());
                    loadPage(0);
                }));
        clearSearchButton.setOnAction(event -> {
            searchText = "";
            searchLabel.setText("");
            clearSearchButton.setDisable(true);
            loadPage(0);
        });
        HBox searchBar = new HBox(8, searchButton, clearSearchButton, searchLabel);
        searchBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        setCenter(new VBox(8, searchBar, tileScroll, navBar, messageLabel));
        // An exception from this first load leaves the constructor, because nothing catches it
        // here.
        loadCategories();
    }

    /**
     * n columns need n * TILE_WIDTH plus n - 1 gaps, so one GAP is added to the available width.
     * For example, a 468 px scroll width leaves 440 px, and (440 + 8) / (136 + 8) = 3.1 gives 3
     * columns. The result is never below 1.
     */
    private static int columnsFor(double available) {
        return Math.max(1, (int) ((available + GAP) / (TILE_WIDTH + GAP)));
    }

    /**
     * Rebuilds fixed-width columns and moves the existing tiles into the same row-major positions
     * that loadPage uses.
     */
    private void layoutGrid() {
        tileGrid.getColumnConstraints().clear();
        for (int column = 0; column < columnCount; column++) {
            tileGrid.getColumnConstraints().add(new javafx.scene.layout.ColumnConstraints(TILE_WIDTH));
        }
        for (int index = 0; index < tileGrid.getChildren().size(); index++) {
            Node tile = tileGrid.getChildren().get(index);
            GridPane.setColumnIndex(tile, index % columnCount);
            GridPane.setRowIndex(tile, index / columnCount);
        }
    }

    /**
     * Keeps the previous category when it is still listed and otherwise selects the first one. An
     * empty category list makes getFirst throw NoSuchElementException.
     */
    private void loadCategories() {
        List<QuickBillingService.CategoryChoice> categories = quickBillingService.listCategories(businessId,
                userIdSupplier.get());
        QuickBillingService.CategoryChoice selected = categories.stream()
                .filter(category -> Objects.equals(category.id(), selectedCategoryId))
                .findFirst().orElse(categories.getFirst());
        ToggleGroup group = new ToggleGroup();
        categoryBox.getChildren().clear();
        for (QuickBillingService.CategoryChoice category : categories) {
            ToggleButton button = new ToggleButton(category.name());
            button.setToggleGroup(group);
            button.setSelected(category.equals(selected));
            button.setWrapText(true);
            button.setMaxWidth(Double.MAX_VALUE);
            button.setOnAction(event -> {
                // Forces the button back on, because clicking an already selected toggle in a
                // ToggleGroup would otherwise deselect it.
                button.setSelected(true);
                selectedCategoryId = category.id();
                loadPage(0);
            });
            categoryBox.getChildren().add(button);
        }
        selectedCategoryId = selected.id();
        loadPage(0);
    }

    public void showFirstPage() {
        loadPage(0);
    }

    private void loadPage(int page) {
        // The grid is cleared and navigation disabled before the query, so a failed load leaves no
        // stale tiles or active buttons. currentPage changes only after the search succeeds.
        tileGrid.getChildren().clear();
        previousButton.setDisable(true);
        nextButton.setDisable(true);
        messageLabel.setText("");
        try {
            List<BillingService.SellableProduct> items = quickBillingService.searchProducts(businessId,
                    selectedCategoryId, false, stockLocationIdSupplier.get(), channelIdSupplier.get(), searchText, page,
                    userIdSupplier.get());
            currentPage = page;
            // The search may return more than PAGE_SIZE items; only the first PAGE_SIZE are shown,
            // and any extra item means another page exists. For example, 25 results give 24 tiles
            // with Next enabled.
            int visibleCount = Math.min(PAGE_SIZE, items.size());
            // Photos for the visible products are fetched in one call, with duplicate product ids
            // removed.
            Map<Long, byte[]> images = photoService.loadPhotos(items.subList(0, visibleCount).stream()
                    .map(BillingService.SellableProduct::productId).distinct().toList());
            var settings = BillingSettingsService.loadSettings();
            for (int index = 0; index < visibleCount; index++) {
                BillingService.SellableProduct item = items.get(index);
                String label = item.soldOut() ? "Sold out" : settings.money(item.sellingPrice());
                Label productName = new Label(item.name());
                productName.getProperties().put("ovid.language.literal", true);
                productName.setWrapText(true);
                productName.getStyleClass().add("food-touch-item-name");
                // The barcode is appended only when the item is tied to an inventory lot.
                Label details = new Label(item.inventoryLotId() == null ? label : label + " · " + item.barcode());
                details.setWrapText(true);
                Button tile = new Button();
                tile.setId("food-tile-" + item.productId());
                tile.setAccessibleText(item.name() + ", " + label);
                tile.getStyleClass().add("food-touch-item");
                tile.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                VBox content = new VBox(3, productName, details);
                content.setPrefWidth(TILE_WIDTH - 16);
                content.setMaxWidth(TILE_WIDTH - 16);
                byte[] image = images.get(item.productId());
                if (image != null) {
                    ImageView view = new ImageView(new Image(new ByteArrayInputStream(image)));
                    view.setFitHeight(IMAGE_HEIGHT);
                    view.setFitWidth(TILE_WIDTH - 16);
                    view.setPreserveRatio(true);
                    content.getChildren().addFirst(new StackPane(view));
                }
                tile.setGraphic(content);
                tile.setPrefWidth(TILE_WIDTH);
                tile.setMaxWidth(TILE_WIDTH);
                // A tile with a photo may grow taller (144) than a text-only tile (84).
                tile.setMaxHeight(image == null ? 84 : 144);
                tile.setDisable(item.soldOut());
                tile.setOnAction(event -> chooseItem(item));
                // Tiles are placed row-major: with 3 columns, index 4 goes to column 1 of row 1.
                tileGrid.add(tile, index % columnCount, index / columnCount);
            }
            tileScroll.setVvalue(0);
            previousButton.setDisable(currentPage == 0);
            nextButton.setDisable(items.size() <= PAGE_SIZE);
            pageLabel.setText("Page " + (currentPage + 1));
            if (visibleCount == 0) {
                messageLabel.setText(searchText.isEmpty()
                        ? "No sellable items in this category." : "No matching items.");
            }
        } catch (SQLException | RuntimeException exception) {
            messageLabel.setText(UserErrorHandler.toDisplayText(exception));
        }
    }

    /**
     * Looks up the lot when the tile is clicked, using the current supplier values. Any failure is
     * shown in the message label instead of reaching the callback.
     */
    private void chooseItem(BillingService.SellableProduct item) {
        try {
            messageLabel.setText("");
            onItemChosen.accept(quickBillingService.findMatchingLot(businessId, item,
                    stockLocationIdSupplier.get(), channelIdSupplier.get(), userIdSupplier.get()));
        } catch (Exception exception) {
            messageLabel.setText(UserErrorHandler.toDisplayText(exception));
        }
    }
}
