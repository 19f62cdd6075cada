/*
 * Builds a side panel for picking items while billing. On the left is a column of category
 * toggles; in the centre are a toolbar, a paged grid of item tiles, page navigation and a message
 * line. refreshItems loads the categories and the user's large-button setting, keeps or picks a
 * category, then calls loadPage. loadPage asks QuickBillingService for one page using the chosen
 * category, the favourites filter, the search text and the current user, location and channel, and
 * builds a tile and a star for each item. A tile click resolves the item's stock lot and hands it
 * to the caller's consumer. The star and the sort dialog write to the service and then redraw the
 * page. selectedCategoryId and currentPage are shared by all of these paths, and every failure is
 * shown in messageLabel.
 */
package in.ovid.retailpos.component;

import in.ovid.retailpos.service.BillingService;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.ProductPhotoService;
import in.ovid.retailpos.service.QuickBillingService;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Quick billing side panel for standard bills: categories, favourites and a paged grid of item
 * buttons, shaped like {@link TouchMenuPane} but backed by the non-food QuickBillingService.
 * Favourites, the display order and large buttons are also set here.
 */
public final class QuickBillingPane extends BorderPane {
    /** Each page shows at most 24 tiles; a 25th row returned only tells that a next page exists. */
    private static final int PAGE_SIZE = 24;
    /**
     * Both services are created by the pane itself, one instance each per pane.
     */
    private final ProductPhotoService photoService = new ProductPhotoService();
    private final QuickBillingService quickBillingService = new QuickBillingService();
    private final long businessId;
    /**
     * The suppliers are read again on every service call, so each query uses the user, location
     * and channel current at that moment rather than those at construction.
     */
    private final Supplier<Long> userSupplier, stockLocationSupplier, channelSupplier;
    /**
     * Receives the product returned by getSingleStockLot at click time, not the row the tile was
     * drawn from.
     */
    private final Consumer<BillingService.SellableProduct> onItemChosen;
    /**
     * Cleared and rebuilt on every loadPage; each child is a VBox holding an item tile and its
     * favourite star.
     */
    private final FlowPane tileGrid = new FlowPane(8, 8);
    private final VBox categoryBox = new VBox(6);
    private final TextField searchField = new TextField();
    private final ToggleButton favouritesButton = new ToggleButton("Favourites");
    private final ToggleButton largeButtons = new ToggleButton("Large buttons");
    private final Button previousButton = new Button("Previous"), nextButton = new Button("Next");
    private final Label pageLabel = new Label(), messageLabel = new Label();
    /**
     * Null until the first successful refreshItems; it is then passed to searchProducts on every
     * page load.
     */
    private Long selectedCategoryId;
    /**
     * Zero-based, and set only after a search succeeds, so a failed load leaves the old page
     * number in place.
     */
    private int currentPage;

    public QuickBillingPane(long businessId, Supplier<Long> userSupplier, Supplier<Long> stockLocationSupplier,
            Supplier<Long> channelSupplier, Consumer<BillingService.SellableProduct> onItemChosen) {
        this.businessId = businessId;
        this.userSupplier = userSupplier;
        this.stockLocationSupplier = stockLocationSupplier;
        this.channelSupplier = channelSupplier;
        this.onItemChosen = onItemChosen;
        setId("quick-billing-pane");
        getStyleClass().add("food-touch-menu");
        setPrefWidth(470);
        categoryBox.getStyleClass().add("food-touch-categories");
        ScrollPane categoryScroll = new ScrollPane(categoryBox);
        categoryScroll.setFitToWidth(true);
        categoryScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        categoryScroll.setPrefWidth(130);
        setLeft(categoryScroll);
        ScrollPane tileScroll = new ScrollPane(tileGrid);
        tileScroll.setFitToWidth(true);
        tileScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(tileScroll, Priority.ALWAYS);
        searchField.setPromptText("Search items");
        // A new search starts again at page 0, because the old page number may not exist in the
        // new results.
        searchField.setOnAction(event -> loadPage(0));
        HBox.setHgrow(searchField, Priority.ALWAYS);
        favouritesButton.setOnAction(event -> loadPage(0));
        // The large-button choice is stored per user, so the panel opens the way the user left it.
        largeButtons.setOnAction(event -> {
            try {
                // By the time this handler runs, the click has already flipped isSelected, so the
                // new state is what gets stored.
                quickBillingService.setLargeButtons(businessId, largeButtons.isSelected(), userSupplier.get());
                // The current page is reloaded so the tiles are redrawn at the new width and
                // height.
                loadPage(currentPage);
            } catch (Exception exception) {
                // If the save fails, the toggle is flipped back so the button still matches the
                // stored setting.
                largeButtons.setSelected(!largeButtons.isSelected());
                messageLabel.setText(UserErrorHandler.toDisplayText(exception));
            }
        });
        Button sortButton = new Button("Sort items");
        sortButton.setOnAction(event -> sortItems());
        // Both arrows start disabled inside loadPage, which enables Previous only above page 0, so
        // page -1 is not requested from here.
        previousButton.setOnAction(event -> loadPage(currentPage - 1));
        nextButton.setOnAction(event -> loadPage(currentPage + 1));
        FlowPane toolBar = new FlowPane(8, 6, searchField, favouritesButton, largeButtons, sortButton);
        toolBar.setAlignment(Pos.CENTER_LEFT);
        HBox navBar = new HBox(8, previousButton, pageLabel, nextButton);
        navBar.setAlignment(Pos.CENTER_LEFT);
        messageLabel.setWrapText(true);
        // Binding managed to visible, and visible to non-empty text, makes the label take no space
        // while it has nothing to show.
        messageLabel.managedProperty().bind(messageLabel.visibleProperty());
        messageLabel.visibleProperty().bind(messageLabel.textProperty().isNotEmpty());
        setCenter(new VBox(8, toolBar, tileScroll, navBar, messageLabel));
        // The first load happens during construction, so every supplier must already return a
        // usable value by then.
        refreshItems();
    }

    /**
     * Reloads the categories, the large-button setting and the current category's first page;
     * the previous category is kept while it still exists.
     */
    public void refreshItems() {
        try {
            // setSelected does not fire the toggle's action, so loading the setting here does not
            // save it again.
            largeButtons.setSelected(quickBillingService.hasLargeButtons(businessId, userSupplier.get()));
            List<QuickBillingService.CategoryChoice> categories = quickBillingService.listCategories(businessId,
                    userSupplier.get());
            // The previous category is kept if its id is still in the list; otherwise the first
            // category is used. An empty list makes getFirst throw, and that exception ends up in
            // the message label.
            QuickBillingService.CategoryChoice selected = categories.stream()
                    .filter(category -> Objects.equals(category.id(), selectedCategoryId))
                    .findFirst().orElse(categories.getFirst());
            // Each refresh makes a fresh group, so buttons from the earlier list are not in it.
            ToggleGroup group = new ToggleGroup();
            categoryBox.getChildren().clear();
            for (QuickBillingService.CategoryChoice category : categories) {
                ToggleButton button = new ToggleButton(category.name());
                button.setToggleGroup(group);
                button.setSelected(category.equals(selected));
                button.setWrapText(true);
                button.setMaxWidth(Double.MAX_VALUE);
                button.setOnAction(event -> {
                    // Selecting the button again stops a second click on the current category from
                    // leaving no category selected.
                    button.setSelected(true);
                    selectedCategoryId = category.id();
                    loadPage(0);
                });
                categoryBox.getChildren().add(button);
            }
            selectedCategoryId = selected.id();
            loadPage(0);
        } catch (Exception exception) {
            messageLabel.setText(UserErrorHandler.toDisplayText(exception));
        }
    }

    private void loadPage(int page) {
        // The grid is cleared and both arrows are disabled before the query, so a failed query
        // leaves an empty grid and no navigation.
        tileGrid.getChildren().clear();
        previousButton.setDisable(true);
        nextButton.setDisable(true);
        messageLabel.setText("");
        try {
            // The service may return one row beyond PAGE_SIZE. A null search text becomes an empty
            // string, and other text is stripped of surrounding whitespace.
            List<BillingService.SellableProduct> items = quickBillingService.searchProducts(businessId,
                    selectedCategoryId, favouritesButton.isSelected(), stockLocationSupplier.get(),
                    channelSupplier.get(), searchField.getText() == null ? "" : searchField.getText().strip(),
                    page, userSupplier.get());
            currentPage = page;
            // For example, 25 rows returned show 24 tiles and enable Next, while exactly 24 rows
            // show all 24 tiles and leave Next disabled.
            int visibleCount = Math.min(PAGE_SIZE, items.size());
            List<BillingService.SellableProduct> visible = items.subList(0, visibleCount);
            // Photos are fetched once, for the distinct product ids on this page only, because
            // several rows can share one product.
            Map<Long, byte[]> images = photoService.loadPhotos(visible.stream()
                    .map(BillingService.SellableProduct::productId).distinct().toList());
            // The favourite ids are read once per page and not once per tile.
            Set<Long> favourites = quickBillingService.favoriteProductIds(businessId, userSupplier.get());
            var settings = BillingSettingsService.loadSettings();
            boolean large = largeButtons.isSelected();
            // Tiles are 180 wide when large and 128 otherwise; the name, details and photo are
            // given the width minus 16.
            int tileWidth = large ? 180 : 128;
            for (BillingService.SellableProduct item : visible) {
                // A sold-out item shows this text instead of its price, and its tile is disabled
                // further down.
                String price = item.soldOut() ? "Sold out" : settings.money(item.sellingPrice());
                Label productName = new Label(item.name());
                productName.getProperties().put("ovid.language.literal", true);
                productName.setWrapText(true);
                productName.getStyleClass().add("food-touch-item-name");
                // Rows that carry a lot id show the price followed by the barcode; other rows show
                // the price alone.
                Label details = new Label(item.inventoryLotId() == null ? price : price + " · " + item.barcode());
                details.setWrapText(true);
                VBox content = new VBox(3, productName, details);
                content.setPrefWidth(tileWidth - 16);
                byte[] image = images.get(item.productId());
                if (image != null) {
                    ImageView view = new ImageView(new Image(new ByteArrayInputStream(image)));
                    view.setFitHeight(large ? 96 : 64);
                    view.setFitWidth(tileWidth - 16);
                    view.setPreserveRatio(true);
                    // addFirst places the photo above the name.
                    content.getChildren().addFirst(view);
                }
                Button tile = new Button();
                tile.setId("quick-tile-" + item.productId());
                tile.getStyleClass().add("food-touch-item");
                tile.setAlignment(Pos.CENTER_LEFT);
                tile.setGraphic(content);
                tile.setPrefWidth(tileWidth);
                tile.setMinHeight(large ? 110 : 72);
                // As on the food menu, the height is capped: wrapped names otherwise ask for one line per letter.
                tile.setMaxHeight((large ? 110 : 84) + (image == null ? 0 : (large ? 96 : 64)));
                tile.setDisable(item.soldOut());
                tile.setOnAction(event -> chooseItem(item));
                // The star's mark and its selected state both come from the favourite set read for
                // this page.
                ToggleButton star = new ToggleButton(favourites.contains(item.productId()) ? "★" : "☆");
                star.setSelected(favourites.contains(item.productId()));
                star.setAccessibleText("Favourite");
                // The new favourite state comes from the service at click time, not from the
                // star's selected state.
                star.setOnAction(event -> toggleFavourite(item));
                tileGrid.getChildren().add(new VBox(2, tile, star));
            }
            // Previous is disabled only on page 0, and Next is disabled unless an extra row came
            // back.
            previousButton.setDisable(currentPage == 0);
            nextButton.setDisable(items.size() <= PAGE_SIZE);
            // The label shows the page one-based, so currentPage 0 appears as "Page 1".
            pageLabel.setText("Page " + (currentPage + 1));
            // The empty-page text depends on whether the favourites filter is on.
            if (visibleCount == 0)
                messageLabel.setText(favouritesButton.isSelected() ? "No favourite items." : "No matching items.");
        } catch (Exception exception) {
            messageLabel.setText(UserErrorHandler.toDisplayText(exception));
        }
    }

    /**
     * Any refusal from getSingleStockLot, such as an item without exactly one stock row, is shown
     * as the message and nothing is passed on.
     */
    private void chooseItem(BillingService.SellableProduct item) {
        try {
            messageLabel.setText("");
            // The item is checked again at click time: it must still have exactly one stock row.
            onItemChosen.accept(quickBillingService.getSingleStockLot(businessId, item.productId(),
                    stockLocationSupplier.get(), channelSupplier.get(), userSupplier.get()));
        } catch (Exception exception) {
            messageLabel.setText(UserErrorHandler.toDisplayText(exception));
        }
    }

    private void toggleFavourite(BillingService.SellableProduct item) {
        try {
            // The stored favourite state is read and then inverted.
            boolean favourite = !quickBillingService.isFavorite(businessId, item.productId(), userSupplier.get());
            quickBillingService.setFavorite(businessId, item.productId(), favourite, userSupplier.get());
            loadPage(currentPage);
        } catch (Exception exception) {
            // The page is reloaded before the error text is set, because loadPage clears the
            // message. This order redraws the star from its stored state and still leaves the
            // error visible.
            loadPage(currentPage);
            messageLabel.setText(UserErrorHandler.toDisplayText(exception));
        }
    }

    /** Lets the user move items up and down; the save is refused if the order changed meanwhile. */
    private void sortItems() {
        try {
            // This list is the starting order; it is later sent with the new order so the save can
            // be checked against it.
            List<QuickBillingService.QuickProduct> current = quickBillingService.listSortableProducts(businessId,
                    userSupplier.get());
            // The dialog's edits change only this copy; current stays as it was loaded.
            ObservableList<QuickBillingService.QuickProduct> ordered = FXCollections.observableArrayList(current);
            ListView<QuickBillingService.QuickProduct> list = new ListView<>(ordered);
            list.setPrefHeight(380);
            Button up = new Button("Move up"), down = new Button("Move down");
            up.setOnAction(event -> move(list, -1));
            down.setOnAction(event -> move(list, 1));
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Sort items");
            dialog.getDialogPane().setContent(new VBox(8, list, new HBox(8, up, down)));
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            // Closing the dialog any way other than OK saves nothing.
            if (ThemedDialogs.showDialog(dialog).orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            // The edited order and the order first loaded are both sent as lists of product ids.
            quickBillingService.saveProductOrder(businessId,
                    ordered.stream().map(QuickBillingService.QuickProduct::id).toList(),
                    current.stream().map(QuickBillingService.QuickProduct::id).toList(), userSupplier.get());
            // After a new order is saved, the grid returns to its first page.
            loadPage(0);
        } catch (Exception exception) {
            messageLabel.setText(UserErrorHandler.toDisplayText(exception));
        }
    }

    /**
     * The selected row moves one step. For example, with [A, B, C], B selected and a step of 1,
     * removing B gives [A, C] and adding it at index 2 gives [A, C, B]. Nothing happens when no
     * row is selected or the target falls outside the list. Selecting the target again lets
     * repeated clicks keep moving the same row.
     */
    private static void move(ListView<QuickBillingService.QuickProduct> list, int step) {
        int index = list.getSelectionModel().getSelectedIndex();
        int target = index + step;
        if (index < 0 || target < 0 || target >= list.getItems().size()) return;
        list.getItems().add(target, list.getItems().remove(index));
        list.getSelectionModel().select(target);
    }
}
