/*
 * A settings pane for per-source item price overrides and per-source item availability. The
 * constructor builds the form, wires its actions and loads the source list. Searching fills the
 * item list, and choosing a source or item calls refreshPrice to load that pair's stored price and
 * availability. The save, reset and availability actions each resolve a source, an item and the
 * active business before calling the pricing service. Every failure goes to showError, which
 * writes the message into the same status label that the success messages use.
 */
package in.ovid.retailpos.component;

import in.ovid.retailpos.service.BillingService;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.SalesChannelPricing;
import in.ovid.retailpos.service.SalesChannelService;
import in.ovid.retailpos.service.UserSession;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** Source-specific item prices and item availability. */
public final class ChannelPricesPane extends VBox {
    /**
     * Each pane creates its own service instances, and sourceService also supplies the active
     * business id that every save and lookup needs.
     */
    private final SalesChannelService sourceService = new SalesChannelService();
    private final BillingService itemService = new BillingService();
    private final SalesChannelPricing channelPriceService = new SalesChannelPricing();
    /**
     * Filled once in the constructor; the selected entry's id keys every price and availability
     * call.
     */
    private final ComboBox<SalesChannelService.ChannelTerms> sourceBox = new ComboBox<>();
    private final TextField searchField = new TextField();
    /**
     * Shows the stored override, or stays blank when there is none; its text is only read and
     * parsed when the price is saved.
     */
    private final TextField priceField = new TextField();
    private final ComboBox<BillingService.SellableProduct> itemBox = new ComboBox<>();
    private final Label statusLabel = new Label();
    /**
     * Set from the stored value by refreshPrice, but a change is only stored when the availability
     * button is pressed.
     */
    private final CheckBox availableCheckBox = new CheckBox("Available for new sales on this source");

    public ChannelPricesPane() {
        super(10);
        setPadding(new Insets(18));
        setMaxWidth(850);
        setId("channel-prices-pane");
        sourceBox.setId("channel-prices-source");
        searchField.setId("channel-prices-search");
        itemBox.setId("channel-prices-product");
        priceField.setId("channel-prices-price");
        statusLabel.setId("channel-prices-status");
        Label help = new Label("Set an optional local price and availability for each source and item. "
            + "If no override is set, the normal item price is used. Select the source before adding items to a bill. Update delivery apps separately.");
        help.setWrapText(true);
        searchField.setPromptText("Item name, SKU or barcode");
        itemBox.setPromptText("Select an item");
        sourceBox.setPromptText("Select a source");
        Button find = new Button("Find items");
        Button save = new Button("Save channel price");
        Button reset = new Button("Use normal price");
        Button availableButton = new Button("Save availability");
        find.setId("channel-prices-find");
        save.setId("channel-prices-save");
        reset.setId("channel-prices-clear");
        find.setOnAction(event -> searchItems());
        searchField.setOnAction(event -> searchItems());
        // Either selection change reloads the pair; refreshPrice returns early until both a source
        // and an item are chosen.
        sourceBox.setOnAction(event -> refreshPrice());
        itemBox.setOnAction(event -> refreshPrice());
        save.setOnAction(event -> {
            try {
                // Source and item are checked before the business id is looked up, so an empty
                // form reports the missing source first.
                SalesChannelService.ChannelTerms channel = requireSource();
                BillingService.SellableProduct item = requireItem();
                // The trimmed text is parsed by parseAmount, and a parse failure lands in the
                // catch below and shows as the status text.
                channelPriceService.setPrice(requireBusinessId(), channel.id(), item.productId(),
                    BillingSettingsService.parseAmount(priceField.getText().trim()), currentUserId());
                // Reloading shows the value as stored rather than as typed; the message set next
                // overwrites the status text that refreshPrice wrote.
                refreshPrice();
                statusLabel.setText("Channel price saved for future selections; update the delivery platform separately.");
            } catch (Exception error) {
                showError(error);
            }
        });
        reset.setOnAction(event -> {
            try {
                SalesChannelService.ChannelTerms channel = requireSource();
                BillingService.SellableProduct item = requireItem();
                // Removing the override makes the refreshed getPrice return null in the
                // no-override case, so the price field goes blank.
                channelPriceService.clearPrice(requireBusinessId(), channel.id(), item.productId(), currentUserId());
                refreshPrice();
                statusLabel.setText("Normal item price will be used for future selections.");
            } catch (Exception error) {
                showError(error);
            }
        });
        availableButton.setOnAction(event -> {
            try {
                // Arguments run left to right, so here a missing active business is reported
                // before a missing source or item; no refresh follows.
                channelPriceService.setAvailability(requireBusinessId(), requireSource().id(), requireItem().productId(),
                    availableCheckBox.isSelected(), currentUserId());
                statusLabel.setText("Local availability saved for future item selections; update the delivery platform separately.");
            } catch (Exception error) {
                showError(error);
            }
        });
        availableCheckBox.setId("channel-available");
        availableButton.setId("channel-availability-save");
        getChildren().addAll(help, labeledField("Source", sourceBox), new HBox(8, searchField, find),
            labeledField("Item", itemBox), labeledField("Price", priceField), new HBox(8, save, reset),
            availableCheckBox, availableButton, statusLabel);
        try {
            // Selecting the first source fires its action, but refreshPrice returns early because
            // no item has been found yet; an empty list leaves the prompt showing.
            sourceBox.getItems().setAll(sourceService.listAllChannels());
            if (!sourceBox.getItems().isEmpty()) sourceBox.getSelectionModel().selectFirst();
        } catch (Exception error) {
            showError(error);
        }
    }

    /**
     * Read from the session on every call instead of being kept in a field.
     */
    private static Long currentUserId() {
        return UserSession.getInstance().getUserId();
    }

    /**
     * A null id stops the action with a message that showError puts in the status label.
     */
    private Long requireBusinessId() {
        Long businessId = sourceService.findActiveBusinessId();
        if (businessId == null) throw new IllegalArgumentException("Select one active business.");
        return businessId;
    }

    private SalesChannelService.ChannelTerms requireSource() {
        SalesChannelService.ChannelTerms source = sourceBox.getValue();
        if (source == null) throw new IllegalArgumentException("Select a source.");
        return source;
    }

    private BillingService.SellableProduct requireItem() {
        BillingService.SellableProduct item = itemBox.getValue();
        if (item == null) throw new IllegalArgumentException("Find and select an item.");
        return item;
    }

    private void searchItems() {
        try {
            // A null text counts as empty, so a blank query is reported as an error and the item
            // list is left as it was.
            String query = searchField.getText() == null ? "" : searchField.getText().trim();
            if (query.isBlank()) throw new IllegalArgumentException("Enter an item name, SKU or barcode.");
            itemBox.getItems().setAll(itemService.searchProducts(query, null));
            if (itemBox.getItems().isEmpty()) {
                // Clears the selection so that a save cannot use an item left over from an earlier
                // search.
                itemBox.setValue(null);
                statusLabel.setText("No active sellable items found.");
            } else {
                // Selecting the first match fires refreshPrice for it, then the count message
                // replaces that status; three results give "3 matching item(s)".
                itemBox.getSelectionModel().selectFirst();
                statusLabel.setText(itemBox.getItems().size() + " matching item(s). Select the item to edit.");
            }
        } catch (Exception error) {
            showError(error);
        }
    }

    private void refreshPrice() {
        try {
            // Both selections are needed; a null price from getPrice means no override, so the
            // field is blanked and the normal-price message is shown.
            if (sourceBox.getValue() == null || itemBox.getValue() == null) return;
            java.math.BigDecimal price = channelPriceService.getPrice(requireBusinessId(), sourceBox.getValue().id(),
                itemBox.getValue().productId(), currentUserId());
            priceField.setText(price == null ? "" : BillingSettingsService.formatAmount(price));
            availableCheckBox.setSelected(channelPriceService.isAvailable(requireBusinessId(),
                sourceBox.getValue().id(), itemBox.getValue().productId(), currentUserId()));
            statusLabel.setText(price == null ? "No override: the normal item price is used." : "An override is set for this source and item.");
        } catch (Exception error) { showError(error); }
    }

    private static VBox labeledField(String labelText, Node field) {
        return new VBox(4, new Label(labelText), field);
    }

    private void showError(Exception error) {
        // Attaches the copy button once per label and reuses it after that; the button is only
        // visible while the label has text.
        CopyMessageSupport.copyButtonFor(statusLabel);
        statusLabel.setText(UserErrorHandler.toDisplayText(error));
    }
}
