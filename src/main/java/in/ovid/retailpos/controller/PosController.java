/*
 * Runs one billing screen: lines are picked from search, a quick-items panel or a touch menu, and
 * each ends up as an immutable cart line in one observable list. Every edit replaces a line and
 * then calls refreshTotals, which reprices the cart through Discounts.calculate and sets the
 * button states. A bill ends one of three ways: a sale through BillingService, a held bill through
 * HeldBillService, or a saved or confirmed food order through FoodOrderService. Three flags steer
 * every handler: completed, draftMode (editing a food order) and billingOrder (billing a confirmed
 * order). FXML injection and initialize must run before configureFood or resumeHeldBill.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.KeyShortcuts;
import in.ovid.retailpos.component.MenuAvailabilityDialog;
import in.ovid.retailpos.component.OptionPicker;
import in.ovid.retailpos.component.OrderSourcePane;
import in.ovid.retailpos.component.PendingChanges;
import in.ovid.retailpos.component.QuickBillingPane;
import in.ovid.retailpos.component.ReasonPicker;
import in.ovid.retailpos.component.ServiceOrderForm;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.TouchKeyboard;
import in.ovid.retailpos.component.TouchMenuPane;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.service.BillingService;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.CustomerInvoiceWindow;
import in.ovid.retailpos.service.Discounts;
import in.ovid.retailpos.service.ExpiryStockService;
import in.ovid.retailpos.service.FoodOrderService;
import in.ovid.retailpos.service.FoodPrintQueue;
import in.ovid.retailpos.service.FoodTicketPrinter;
import in.ovid.retailpos.service.HeldBillService;
import in.ovid.retailpos.service.InventoryService;
import in.ovid.retailpos.service.ItemOptions;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.OptionService;
import in.ovid.retailpos.service.QuickBillingService;
import in.ovid.retailpos.service.SalesChannelService;
import in.ovid.retailpos.service.SoldOutService;
import in.ovid.retailpos.service.UserSession;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.util.Duration;

/**
 * Billing screen controller for standard, quick and food billing.
 */
public class PosController implements PendingChanges {
    /**
     * Fixed at construction. In initialize, food mode builds the touch layout and otherwise the
     * quick-billing side panel. It also picks shorter button texts, touch-keyboard entry in the
     * options dialog and food-specific focus handling after adding a line.
     */
    private final boolean foodMode;
    /**
     * Created only in applyTouchLayout, so it stays null outside food mode; every use checks for
     * null first.
     */
    private TouchMenuPane touchMenuPanel;
    /**
     * Built in code rather than injected. They do nothing until bindHeaderActions assigns their
     * handlers, and only the food layout places the first three in its navigation bar;
     * standardBillingButton is placed by the touch layout and itemOptionsButton by
     * setupFoodControls.
     */
    private final Button ordersButton = new Button("Orders"),
            heldBillsButton = new Button("Held bills"),
            newOrderButton = new Button("New order"),
            standardBillingButton = new Button("Standard Billing"),
            itemOptionsButton = new Button("Item options / instructions");
    @FXML
    private Label paymentLabel;
    /**
     * Starts as a no-op so completeSale can run it unconditionally after a sale; it runs only once
     * the sale is recorded.
     */
    private Runnable stockChangedAction = () -> {};

    public void setStockChangedAction(Runnable action) {
        stockChangedAction = action;
    }

    /**
     * The no-argument form is the one an FXML loader can call and gives the standard layout; the
     * package-private form selects food mode.
     */
    public PosController() { this(false); }
    PosController(boolean foodMode) { this.foodMode = foodMode; }

    /**
     * Each header button just runs the matching callback; no other code in this class assigns
     * these handlers.
     */
    void bindHeaderActions(Runnable onOrders, Runnable onHeldBills,
            Runnable onNewOrder, Runnable onStandardBilling) {
        ordersButton.setOnAction(event -> onOrders.run());
        heldBillsButton.setOnAction(event -> onHeldBills.run());
        newOrderButton.setOnAction(event -> onNewOrder.run());
        standardBillingButton.setOnAction(event -> onStandardBilling.run());
    }

    @FXML private TextField barcodeField;
    @FXML private TextField quantityField;
    @FXML private ComboBox<BillingService.Customer> customerSelector;
    @FXML private ComboBox<BillingService.PaymentMethod> paymentMethodSelector;
    @FXML private ComboBox<BillingService.StockLocation> stockLocationSelector;
    @FXML private TableView<BillingService.CartLine> cartTable;
    @FXML private TableColumn<BillingService.CartLine, String> numberColumn;
    @FXML private TableColumn<BillingService.CartLine, String> productColumn;
    @FXML private TableColumn<BillingService.CartLine, String> unitColumn;
    @FXML private TableColumn<BillingService.CartLine, String> quantityColumn;
    @FXML private TableColumn<BillingService.CartLine, String> priceColumn;
    @FXML private TableColumn<BillingService.CartLine, String> taxColumn;
    @FXML private TableColumn<BillingService.CartLine, String> amountColumn;
    @FXML private TableColumn<BillingService.CartLine, String> lineDiscountColumn;
    /**
     * One type list is shared by both combo boxes. Changing the bill discount reprices at once,
     * while the line discount is stored on a line only through applyLineDiscount.
     */
    @FXML private ComboBox<Discounts.DiscountType> lineDiscountType, billDiscountType;
    @FXML private TextField lineDiscountField, billDiscountField;
    @FXML private HBox lineDiscountControls, billDiscountControls;
    @FXML private Label discountError;
    /**
     * The last successful result of Discounts.calculate, with its lines in cart order. It is null
     * after a failed calculation, and the cart columns then fall back to the raw cart lines.
     */
    private Discounts.BillTotals totals;
    @FXML private Label subtotalLabel;
    @FXML private Label taxableLabel;
    @FXML private Label discountLabel;
    @FXML private Label taxLabel;
    @FXML private Label totalLabel;
    @FXML private Button checkoutButton;

    /**
     * Supplies the customer, payment-method and stock-location lists, product search and barcode
     * lookup, and records the finished sale.
     */
    private final BillingService catalog = new BillingService();
    /**
     * Holds the only copy of the bill's lines. Lines are never changed in place: edits build a new
     * CartLine and set it at the same index, so the table and listeners see a change.
     */
    private final ObservableList<BillingService.CartLine> cartItems = FXCollections.observableArrayList();
    private final BillingSettingsService.MoneyFormatter moneyFormat = BillingSettingsService.moneyFormatter();
    /**
     * Debounces typing: each keystroke restarts this timer, so a search runs only once no key has
     * been pressed for 140 ms.
     */
    private final PauseTransition searchDelay = new PauseTransition(Duration.millis(140));
    private final Popup suggestionPopup = new Popup();
    private final ListView<BillingService.SellableProduct> suggestionList = new ListView<>();
    /**
     * The product the next add uses. Any change to the search text clears it, so it only survives
     * if it was picked after the last edit.
     */
    private BillingService.SellableProduct selectedProduct;
    @FXML private Button browseButton;
    @FXML private Button addItemButton;
    /**
     * Given by setInvoiceNumber or taken from a resumed held bill. It is passed to the sale and
     * the invoice window and used to find the food order a sale created.
     */
    private String invoiceNumber;
    private Runnable newBillAction;
    /**
     * completed is set only by lockBill and blocks every editing handler. draftMode means saves go
     * to a food order instead of a sale, and billingOrder means a confirmed order is being paid
     * with its lines locked. configureFood sets the two modes to opposite values.
     */
    private boolean completed, draftMode, billingOrder;
    /**
     * Null until the bill is first held or a held bill is resumed. Passing it back to saveHeldBill
     * and completeSale ties later saves to the same held record.
     */
    private Long heldBillId;
    @FXML private Button holdButton;
    @FXML private VBox posHeader;
    @FXML private VBox bottomArea;
    @FXML private BorderPane rootPane;
    @FXML private Button removeButton;
    @FXML private Button clearButton;
    @FXML private Button newBillButton;
    @FXML private Button quantityKeypad;
    @FXML private ToggleButton touchMode;

    /**
     * Per-user preferences node that keeps the touch-mode toggle between sessions.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(PosController.class)
        .node("billing-view");
    private static final String touchStyle = "pos-touch";
    /**
     * Both stay hidden until configureFood shows them for food orders.
     */
    private final Button reloadOrderButton = new Button("Reload saved order"),
        setQuantityButton = new Button("Set selected quantity");
    private ServiceOrderForm foodTicketPanel;
    private OrderSourcePane orderSourcePanel;
    private QuickBillingPane quickItemsPanel;
    private HBox quickQuantityBox;
    private final CheckBox ticketAfterPaymentCheck = new CheckBox(
            "Kitchen / parcel ticket after payment"),
            previewBillCheck = new CheckBox("Preview bill / token after payment");
    private final Button previewBillButton = new Button("Preview / Print bill");
    private final Label saleStatusLabel = new Label();
    private final Button ticketPreviewButton = new Button("Ticket preview / Print");
    private final Label foodStatusLabel = new Label();
    /**
     * The latest order view returned by the service. Its id and revision go back with the next
     * save or action, and it is null for a bill that is not a food order yet.
     */
    private FoodOrderService.OrderView currentFoodOrder;
    /**
     * Starts as a no-op and is replaced by configureFood; completeSale and saveFoodOrder run it
     * after a successful save.
     */
    private Runnable orderSavedAction = () -> {};
    /**
     * Set once a food order is saved or a food sale is recorded; openFoodTicket does nothing while
     * it is null.
     */
    private Long savedOrderId;
    private final FoodOrderService foodOrderService = new FoodOrderService();
    private final OptionService optionCatalog = new OptionService();

    @FXML
    public void initialize() {
        // Both discount editors start as an amount of zero, so an untouched bill calculates with
        // no discount.
        lineDiscountType.getItems().setAll(Discounts.DiscountType.all());
        billDiscountType.getItems().setAll(Discounts.DiscountType.all());
        lineDiscountType.setValue(Discounts.DiscountType.AMOUNT);
        billDiscountType.setValue(Discounts.DiscountType.AMOUNT);
        billDiscountField.setText("0");
        lineDiscountField.setText("0");
        // Typing in the bill discount or changing its type reprices at once; an invalid entry
        // shows in the error label through refreshTotals.
        billDiscountField.textProperty().addListener((o,a,b) -> refreshTotals());
        billDiscountType.valueProperty().addListener((o,a,b) -> refreshTotals());
        // Selecting a row loads that line's discount into the line editors so it can be edited;
        // clearing the selection resets them to an amount of zero.
        cartTable.getSelectionModel().selectedItemProperty().addListener((observable,oldValue,newValue) -> {
            lineDiscountType.setValue(newValue == null ? Discounts.DiscountType.AMOUNT
                : newValue.discount().type());
            lineDiscountField.setText(newValue == null ? "0" : formatQuantity(newValue.discount().value()));
        });
        // The style class is removed before the conditional add so repeated toggles never stack
        // duplicates; each change is also saved to preferences.
        touchMode.selectedProperty().addListener((observable,oldValue,enabled) -> {
            rootPane.getStyleClass().remove(touchStyle);
            if (enabled) rootPane.getStyleClass().add(touchStyle);
            preferences.putBoolean("touch", enabled);
        });
        // Runs after the listener is registered, so a stored true applies the touch style at
        // startup.
        touchMode.setSelected(preferences.getBoolean("touch", false));
        // The keypad button appears only in touch mode, takes no layout space while hidden and is
        // disabled whenever the quantity field is, for example during billing or after locking.
        quantityKeypad.visibleProperty().bind(touchMode.selectedProperty());
        quantityKeypad.managedProperty().bind(quantityKeypad.visibleProperty());
        quantityKeypad.disableProperty().bind(quantityField.disabledProperty());
        bindCartColumns();
        setupSearch();
        quantityField.setText("1");
        // Editing the search text forgets any picked product and queues a new suggestion search.
        barcodeField.textProperty().addListener((observable, oldValue, newValue) -> {
            selectedProduct = null;
            scheduleSuggestions(newValue);
        });
        quantityField.setOnAction(event -> addSelectedItem());
        // A filter runs before the text field handles the key, so arrow, Enter and Escape can
        // drive the suggestion popup.
        barcodeField.addEventFilter(KeyEvent.KEY_PRESSED, this::handleSearchKey);
        // Products are tied to a stock location. When the location changes, a picked product's
        // name goes back into the search box and suggestions re-run, so the choice is made again
        // at the new location.
        stockLocationSelector.setOnAction(event -> {
            if (selectedProduct != null) barcodeField.setText(selectedProduct.name());
            selectedProduct = null;
            scheduleSuggestions(barcodeField.getText());
            refreshFoodPanels();
        });
        paymentMethodSelector.setOnAction(event -> refreshTotals());
        cartTable.setItems(cartItems);
        try {
            customerSelector.setItems(FXCollections.observableArrayList(catalog.listCustomers()));
            // The PLATFORM payment method is offered only when the sales-channel feature is on.
            boolean paymentChannelsEnabled = new SalesChannelService().isChannelFeatureEnabled();
            var paymentMethods = catalog.listPaymentMethods().stream()
                    .filter(method -> paymentChannelsEnabled || !"PLATFORM".equals(method.code())).toList();
            paymentMethodSelector.setItems(FXCollections.observableArrayList(paymentMethods));
            // Defaults to the CASH method (case-insensitive), else to the first listed method; the
            // list stays unselected when empty.
            paymentMethods.stream().filter(method -> "CASH".equalsIgnoreCase(method.code())).findFirst()
                    .or(() -> paymentMethods.stream().findFirst()).ifPresent(paymentMethodSelector::setValue);
            var locations = catalog.listStockLocations();
            stockLocationSelector.setItems(FXCollections.observableArrayList(locations));
            // Defaults to the location flagged as default, else to the first one listed.
            locations.stream().filter(BillingService.StockLocation::defaultLocation).findFirst()
                    .or(() -> locations.stream().findFirst()).ifPresent(stockLocationSelector::setValue);
            if (paymentMethods.isEmpty()) {
                showAlert(Alert.AlertType.ERROR, "No payment methods",
                        "Add an active payment method before completing sales.");
                checkoutButton.setDisable(true);
            }
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "Unable to open billing", describeError(ex));
            checkoutButton.setDisable(true);
        }
        Button customerInvoiceButton = new Button("View / Print customer invoice");
        customerInvoiceButton.setId("customer-invoice-preview");
        // Reads invoiceNumber when clicked, so it shows whichever invoice the controller holds at
        // that moment.
        customerInvoiceButton.setOnAction(event -> {
            try {
                CustomerInvoiceWindow.showInvoiceWindow(rootPane.getScene().getWindow(), invoiceNumber);
            } catch (Exception ex) {
                showAlert(Alert.AlertType.ERROR, "Customer invoice", describeError(ex));
            }
        });
        posHeader.getChildren().add(customerInvoiceButton);
        saleStatusLabel.setId("sale-complete-status");
        saleStatusLabel.setVisible(false);
        saleStatusLabel.setManaged(false);
        saleStatusLabel.setWrapText(true);
        previewBillButton.setId("optional-receipt");
        previewBillButton.setVisible(false);
        previewBillButton.setManaged(false);
        // After a food order was saved it opens the food ticket or paid bill; otherwise it opens
        // the customer invoice for the current number.
        previewBillButton.setOnAction(event -> {
            if (savedOrderId != null) openFoodTicket();
            else try {
                CustomerInvoiceWindow.showInvoiceWindow(rootPane.getScene().getWindow(),
                        invoiceNumber);
            } catch (Exception ex) {
                showAlert(Alert.AlertType.ERROR, "Unable to open bill", describeError(ex));
            }
        });
        // The box shows only while the sale status label does. It is inserted at index 0, and the
        // touch layout relies on that position when it takes bottomArea's first child.
        HBox statusBox = new HBox(8, saleStatusLabel, previewBillButton);
        statusBox.visibleProperty().bind(saleStatusLabel.visibleProperty());
        statusBox.managedProperty().bind(statusBox.visibleProperty());
        bottomArea.getChildren().add(0, statusBox);
        // Must run before the layout step, which moves the order-source panel, ticket panel and
        // options button this method places in the header.
        setupFoodControls();
        if (foodMode) applyTouchLayout(customerInvoiceButton);
        else setupQuickBilling();
        // Ctrl+Enter fires only for food-order work (draft or billing), and only while checkout is
        // enabled and the bill is not locked.
        KeyShortcuts.addConditionalShortcut(rootPane, "Ctrl+Enter",
            () -> !completed && (draftMode || billingOrder) && !checkoutButton.isDisabled(),
            this::completeSale);
        // Ctrl+S saves a draft food order only, never a plain sale.
        KeyShortcuts.addConditionalShortcut(rootPane, "Ctrl+S",
            () -> !completed && draftMode && !holdButton.isDisabled(), () -> saveFoodOrder(false));
        // The first calculation sets the labels and the hold and checkout states for the empty
        // cart; in food mode it also fills the banners whose listeners the touch layout added.
        refreshTotals();
        // Deferred until the scene is shown so the focus request takes effect; food mode leaves
        // focus alone.
        if (!foodMode) Platform.runLater(barcodeField::requestFocus);
    }

    private void setupFoodControls() {
        try {
            // Builds the food controls from the business features. If any step fails, only the
            // status label with the reason goes into the header and foodTicketPanel may stay null,
            // which later code checks.
            foodStatusLabel.getStyleClass().add("food-entry-label");
            ticketAfterPaymentCheck.getStyleClass().add("food-entry-check");
            ticketAfterPaymentCheck.setId("food-ticket-after-payment");
            FoodOrderService.BusinessFeatures features = foodOrderService.getBusinessFeatures();
            foodTicketPanel = new ServiceOrderForm(features);
            // With tickets enabled, a ticket after payment is the default; without them, the
            // checkbox, preview option and ticket panel stay hidden.
            ticketAfterPaymentCheck.setSelected(features.tickets());
            ticketAfterPaymentCheck.setVisible(features.tickets());
            ticketAfterPaymentCheck.setManaged(features.tickets());
            previewBillCheck.setId("preview-food-bill");
            previewBillCheck.setVisible(features.tickets());
            previewBillCheck.setManaged(features.tickets());
            previewBillCheck.getStyleClass().add("food-entry-check");
            foodTicketPanel.setVisible(features.tickets());
            foodTicketPanel.setManaged(features.tickets());
            // Unticking hides the ticket panel and the preview option together, so no ticket
            // details are entered for a bill that will not print one.
            ticketAfterPaymentCheck.selectedProperty().addListener((observable, oldValue, selected) -> {
                foodTicketPanel.setVisible(selected);
                foodTicketPanel.setManaged(selected);
                previewBillCheck.setVisible(selected);
                previewBillCheck.setManaged(selected);
            });
            ticketPreviewButton.setVisible(false);
            ticketPreviewButton.setManaged(false);
            ticketPreviewButton.setOnAction(event -> openFoodTicket());
            reloadOrderButton.setVisible(false);
            reloadOrderButton.setManaged(false);
            setQuantityButton.setVisible(false);
            setQuantityButton.setManaged(false);
            // Ignored without a loaded order or after locking. In draft mode it asks before
            // discarding edits, then reloads through configureFood with the same billing mode and
            // callback.
            reloadOrderButton.setOnAction(event -> {
                if (currentFoodOrder == null || completed) return;
                if (draftMode && ThemedDialogs.showAlert(new Alert(Alert.AlertType.CONFIRMATION,
                        "Discard unsaved changes and reload this order?")).orElse(ButtonType.CANCEL)
                        != ButtonType.OK) return;
                try {
                    configureFood(currentFoodOrder.id(), billingOrder, orderSavedAction);
                } catch (Exception ex) {
                    showAlert(Alert.AlertType.ERROR, "Unable to reload order", describeError(ex));
                }
            });
            // Replaces the selected line's quantity outright, unlike adding, which accumulates.
            // The quantity comes from the quantity field and is checked against the unit rules
            // before the line is swapped.
            setQuantityButton.setOnAction(event -> {
                if (!draftMode || completed) return;
                var selected = cartTable.getSelectionModel().getSelectedItem();
                if (selected == null) {
                    foodStatusLabel.setText(
                            "Select an item, enter the quantity above, then choose Set selected quantity.");
                    return;
                }
                try {
                    BigDecimal quantity = parseQuantity(quantityField.getText());
                    InventoryService.validateMovement(selected.product().productId(),
                            selected.product().unitId(), selected.product().trackInventory(), quantity,
                            InventoryService.MovementType.SALE);
                    // Keeps the product, discount and options; only the quantity changes, and the
                    // field resets to 1 for the next entry.
                    cartItems.set(cartItems.indexOf(selected), new BillingService.CartLine(
                            selected.product(), quantity, selected.discount(), BigDecimal.ZERO,
                            selected.options()));
                    quantityField.setText("1");
                    refreshTotals();
                } catch (Exception ex) {
                    showAlert(Alert.AlertType.WARNING, "Check quantity", describeError(ex));
                }
            });
            // On a source change the picked product is dropped and the panels refresh, because
            // search results depend on the channel. A platform source selects PLATFORM payment and
            // any other selects CASH; if that method is missing the payment stays as it was.
            orderSourcePanel = new OrderSourcePane(source -> {
                selectedProduct = null;
                suggestionPopup.hide();
                refreshFoodPanels();
                paymentMethodSelector.getItems().stream()
                        .filter(method -> method.code().equals(source.platform() ? "PLATFORM" : "CASH"))
                        .findFirst().ifPresent(paymentMethodSelector::setValue);
            });
            // Re-evaluated on every cart change: the panel receives true while the cart has lines
            // and false once it is empty.
            cartItems.addListener((ListChangeListener<BillingService.CartLine>)
                    change -> orderSourcePanel.setSourceEnabled(!cartItems.isEmpty()));
            itemOptionsButton.setId("food-item-options");
            // Both buttons appear when either food orders or tickets are enabled.
            itemOptionsButton.setVisible(features.orders() || features.tickets());
            itemOptionsButton.setManaged(itemOptionsButton.isVisible());
            itemOptionsButton.setOnAction(event -> editItemOptions());
            Button menuAvailabilityButton = new Button("Menu availability");
            menuAvailabilityButton.setVisible(features.orders() || features.tickets());
            menuAvailabilityButton.setManaged(menuAvailabilityButton.isVisible());
            // After the availability dialog closes, the item panels refresh so sold-out changes
            // show at once.
            menuAvailabilityButton.setOnAction(event -> {
                MenuAvailabilityDialog.showMenuAvailability(rootPane.getScene().getWindow(),
                        features.businessId(), UserSession.getInstance().getUserId());
                refreshFoodPanels();
            });
            // Header order matters: setupQuickBilling later inserts its toggle at index 1 and
            // moves the order-source panel to index 2.
            posHeader.getChildren().addAll(orderSourcePanel, ticketAfterPaymentCheck,
                    previewBillCheck, foodTicketPanel, foodStatusLabel, new HBox(8, reloadOrderButton,
                    setQuantityButton, itemOptionsButton, menuAvailabilityButton,
                    ticketPreviewButton));
        } catch (Exception ex) {
            foodStatusLabel.setText(LanguageManager.translate("Food features unavailable") + ": "
                    + describeError(ex));
            posHeader.getChildren().add(foodStatusLabel);
        }
    }

    private void editItemOptions() {
        // Options are fixed once the bill is locked or while a confirmed order is being billed.
        if (completed || billingOrder) {
            foodStatusLabel.setText("Edit options on the order before billing it.");
            return;
        }
        var line = cartTable.getSelectionModel().getSelectedItem();
        if (line == null) {
            foodStatusLabel.setText("Select an item first.");
            return;
        }
        try {
            // A product with structured option groups uses the option picker; cancelling it leaves
            // the line unchanged and never falls through to the free-form dialog.
            var structured = optionCatalog.loadProductOptions(line.product().productId());
            if (!structured.isEmpty()) {
                OptionPicker.showOptionPicker(line.product().name(), structured, line.options(),
                        this::formatMoney, foodMode).ifPresent(options -> applyLineOptions(line, options));
                return;
            }
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "Unable to load item options", describeError(ex));
            return;
        }
        Dialog<ItemOptions> dialog = new Dialog<>();
        dialog.setTitle("Options for " + line.product().name());
        // Works on a copy of the line's choices; the line changes only when OK is accepted.
        ObservableList<ItemOptions.OptionChoice> choices = FXCollections.observableArrayList(
                line.options().choices());
        ListView<ItemOptions.OptionChoice> selectedOptions = new ListView<>(choices);
        selectedOptions.setPrefHeight(130);
        selectedOptions.setCellFactory(view -> new ListCell<>() {
            @Override protected void updateItem(ItemOptions.OptionChoice item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null
                        ? null : item.name() + (item.charge().signum() == 0 ? ""
                        : " (" + formatMoney(item.charge()) + " each)"));
            }
        });
        ComboBox<String> presetOption = new ComboBox<>();
        presetOption.setEditable(true);
        presetOption.getItems().setAll("Less spicy", "No onion", "Extra cheese", "Vanilla flavour",
                "Chocolate flavour", "Small portion", "Large portion");
        presetOption.setPromptText("Choose or type an option");
        TextField extraCharge = new TextField("0");
        extraCharge.setPromptText("Extra charge per unit");
        extraCharge.setPrefColumnCount(9);
        Label optionError = new Label();
        optionError.setWrapText(true);
        Button addOption = new Button("Add option");
        Button removeOption = new Button("Remove selected");
        // Before the option is added, the whole list including it is validated, so a bad charge
        // never enters the visible list. The charge is parsed like a discount: blank means zero
        // and bad text raises the discount message.
        addOption.setOnAction(event -> {
            try {
                var option = new ItemOptions.OptionChoice(presetOption.getEditor().getText(),
                        parseDiscount(extraCharge));
                var values = new ArrayList<>(choices);
                values.add(option);
                new ItemOptions(values, "").validateCurrency();
                choices.add(option);
                presetOption.getEditor().clear();
                extraCharge.setText("0");
                optionError.setText("");
            } catch (Exception ex) {
                optionError.setText(describeError(ex));
            }
        });
        removeOption.setOnAction(event -> {
            var selected = selectedOptions.getSelectionModel().getSelectedItem();
            if (selected != null) choices.remove(selected);
        });
        TextField instruction = new TextField(line.options().instructions());
        instruction.setPromptText("Additional instructions for this item (optional)");
        // In food mode, tapping a field opens the on-screen keyboard prefilled with the field's
        // text; cancelling keeps the text.
        if (foodMode) {
            dialog.getDialogPane().getStyleClass().addAll(touchStyle, "food-touch");
            openTextEntryOnClick(presetOption.getEditor(), "Item option");
            openTextEntryOnClick(extraCharge, "Extra charge per unit");
            openTextEntryOnClick(instruction, "Preparation instructions");
        }
        var content = new VBox(8, new Label("Options and charges apply to every unit on this line. "
                + "Add a separate line for a different preparation."), new HBox(8, presetOption,
                extraCharge, addOption, removeOption), selectedOptions, instruction, optionError);
        content.setPrefWidth(650);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Consuming the OK action keeps the dialog open. Saving is refused while typed text has
        // not been added as an option, or when the final choices and instruction fail validation.
        dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(
                ActionEvent.ACTION, event -> {
                    try {
                        if (!presetOption.getEditor().getText().isBlank())
                            throw new IllegalArgumentException(
                                    "Add the entered option or clear it before saving.");
                        new ItemOptions(choices, instruction.getText()).validateCurrency();
                    } catch (Exception ex) {
                        optionError.setText(describeError(ex));
                        event.consume();
                    }
                });
        // Cancel returns null, so showAndWait is empty and the line is untouched.
        dialog.setResultConverter(button -> button == ButtonType.OK
                ? new ItemOptions(choices, instruction.getText()) : null);
        dialog.showAndWait().ifPresent(options -> applyLineOptions(line, options));
    }

    private void applyLineOptions(BillingService.CartLine original, ItemOptions options) {
        try {
            // Swaps in a line with the same product, quantity and discount but the new options,
            // then reselects the row so the discount editors reload. If the original line has left
            // the cart, the index is -1, set throws and the warning alert shows.
            int row = cartItems.indexOf(original);
            cartItems.set(row, new BillingService.CartLine(original.product(), original.quantity(),
                    original.discount(), BigDecimal.ZERO, options));
            cartTable.getSelectionModel().select(row);
            refreshTotals();
        } catch (Exception ex) {
            showAlert(Alert.AlertType.WARNING, "Check item options", describeError(ex));
        }
    }

    private void openTextEntryOnClick(TextField field, String title) {
        // The keyboard opens on the field's window at click time with the current text; only a
        // confirmed entry replaces it.
        field.setOnMouseClicked(event -> TouchKeyboard.showTextInput(field.getScene().getWindow(),
                title, field.getText()).ifPresent(field::setText));
    }

    private void refreshFoodPanels() {
        // Both checks are needed because each mode creates at most one of these panels.
        if (quickItemsPanel != null) quickItemsPanel.refreshItems();
        if (touchMenuPanel != null) touchMenuPanel.showFirstPage();
    }

    private HBox createQuickQuantityBox() {
        // Both buttons stay disabled through a binding while no row is selected; food mode uses
        // bare signs to fit the narrow panel.
        Button decrease = new Button(foodMode ? "−" : "− 1 selected"),
                increase = new Button(foodMode ? "+" : "+ 1 selected");
        decrease.setAccessibleText("Decrease selected quantity");
        increase.setAccessibleText("Increase selected quantity");
        decrease.setId("quick-quantity-minus");
        increase.setId("quick-quantity-plus");
        var selectionEmpty = cartTable.getSelectionModel().selectedItemProperty().isNull();
        decrease.disableProperty().bind(selectionEmpty);
        increase.disableProperty().bind(selectionEmpty);
        decrease.setOnAction(event -> changeCartQuantity(false));
        increase.setOnAction(event -> changeCartQuantity(true));
        HBox box = new HBox(8, new Label("Selected item"), decrease, increase);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(5));
        return box;
    }

    private void applyTouchLayout(Button customerInvoiceButton) {
        // Replaces the FXML layout with a touch layout: a menu in the centre, navigation and a
        // collapsed settings section on top, and the bill on the right. Touch styling is forced
        // on, and the keypad is unbound from the toggle so it stays visible.
        rootPane.getStyleClass().addAll("pos-touch", "food-touch");
        touchMode.setVisible(false);
        touchMode.setManaged(false);
        quantityKeypad.visibleProperty().unbind();
        quantityKeypad.setVisible(true);
        // The three regions are emptied first so their FXML nodes can be placed into the new
        // containers.
        rootPane.setTop(null);
        rootPane.setCenter(null);
        rootPane.setBottom(null);

        // The menu asks these suppliers for the user, stock location and channel each time it
        // needs them, so later selection changes apply; a tapped item goes through addProductLine.
        touchMenuPanel = new TouchMenuPane(() -> UserSession.getInstance().getUserId(),
                () -> stockLocationSelector.getValue() == null ? null
                        : stockLocationSelector.getValue().stockLocationId(),
                () -> orderSourcePanel == null ? null : orderSourcePanel.getChannelId(),
                this::addProductLine);
        rootPane.setCenter(touchMenuPanel);

        Label title = new Label("Food Billing");
        title.getStyleClass().add("food-touch-heading");
        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        HBox navigation = new HBox(10, title, headerSpacer);
        // Orders appears only when the user has food activity and New order only when the orders
        // feature is on; Held bills is always shown.
        if (foodOrderService.hasFoodActivity(UserSession.getInstance().getUserId()))
            navigation.getChildren().add(ordersButton);
        navigation.getChildren().add(heldBillsButton);
        if (foodOrderService.getBusinessFeatures().orders())
            navigation.getChildren().add(newOrderButton);
        navigation.getStyleClass().add("food-touch-header");
        navigation.setAlignment(Pos.CENTER_LEFT);
        // The node is taken out of its FXML container before it goes into the navigation bar.
        detachFromParent(newBillButton);
        navigation.getChildren().add(newBillButton);
        newBillButton.setText("New bill");

        // The ticket panel itself leaves the header; its built layout goes into the settings area
        // and the panel goes into the bill panel below.
        posHeader.getChildren().remove(foodTicketPanel);
        detachFromParent(paymentLabel);
        detachFromParent(paymentMethodSelector);
        detachFromParent(quantityKeypad);
        detachFromParent(holdButton);
        detachFromParent(removeButton);
        detachFromParent(clearButton);
        if (foodTicketPanel != null)
            posHeader.getChildren().add(foodTicketPanel.buildLayout());
        standardBillingButton.setId("standard-billing-link");
        posHeader.getChildren().addFirst(standardBillingButton);
        // Everything left in the header (customer, stock location, discounts, search) goes into a
        // scrolling section that starts collapsed.
        ScrollPane settings = new ScrollPane(posHeader);
        settings.setFitToWidth(true);
        settings.setPrefViewportHeight(235);
        settings.setMaxHeight(255);
        TitledPane advancedSettings = new TitledPane(
                "Bill settings · customer, stock location, discounts and barcode", settings);
        advancedSettings.setExpanded(false);
        rootPane.setTop(new VBox(navigation, advancedSettings));

        // Number, unit, price, line discount and tax columns are hidden to fit the narrow bill
        // panel; the last column takes leftover width.
        numberColumn.setVisible(false);
        unitColumn.setVisible(false);
        priceColumn.setVisible(false);
        lineDiscountColumn.setVisible(false);
        taxColumn.setVisible(false);
        cartTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        productColumn.setMinWidth(125);
        quantityColumn.setMinWidth(52);
        amountColumn.setMinWidth(88);
        VBox.setVgrow(cartTable, Priority.ALWAYS);

        quickQuantityBox = createQuickQuantityBox();
        removeButton.setText("Remove");
        detachFromParent(itemOptionsButton);
        itemOptionsButton.setText("Options");
        // Options need a selected line, and the button is bound to stay disabled otherwise.
        itemOptionsButton.disableProperty().bind(cartTable.getSelectionModel()
                .selectedItemProperty().isNull());
        quickQuantityBox.getChildren().addAll(itemOptionsButton, removeButton);
        // The keypad button shows the quantity the next tap will add and follows every change to
        // the quantity field.
        quantityKeypad.setText(LanguageManager.translate("Next qty") + ": " + quantityField.getText());
        quantityField.textProperty().addListener((observable, oldValue, value) ->
                quantityKeypad.setText(LanguageManager.translate("Next qty") + ": " + value));
        HBox paymentBar = new HBox(8, new Label("Payment"), paymentMethodSelector);
        paymentBar.setAlignment(Pos.CENTER_LEFT);
        paymentMethodSelector.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(paymentMethodSelector, Priority.ALWAYS);
        Label totalBanner = new Label();
        totalBanner.getProperties().put("ovid.language.literal", true);
        // The banner copies the total label's text through a binding.
        totalBanner.textProperty().bind(totalLabel.textProperty());
        Label taxBanner = new Label();
        // These banners follow their labels through listeners, so they stay blank until the next
        // change; initialize calls refreshTotals after this method, which fills them.
        taxLabel.textProperty().addListener((observable, oldValue, value) ->
                taxBanner.setText(LanguageManager.translate("Tax") + " " + value));
        Label taxableBanner = new Label();
        taxableLabel.textProperty().addListener((observable, oldValue, value) ->
                taxableBanner.setText(LanguageManager.translate("Before tax") + " " + value));
        Region totalSpacer = new Region();
        HBox.setHgrow(totalSpacer, Priority.ALWAYS);
        HBox totalBox = new HBox(8, new Label("Total"), totalSpacer, totalBanner);
        totalBox.getStyleClass().add("food-touch-total");
        detachFromParent(checkoutButton);
        checkoutButton.setText("Checkout");
        HBox.setHgrow(checkoutButton, Priority.ALWAYS);
        holdButton.setText("Hold");
        clearButton.setText("Clear");
        HBox actionBox = new HBox(8, holdButton, clearButton, checkoutButton);
        // Takes bottomArea's first child, which is the status box initialize inserted at index 0.
        var status = bottomArea.getChildren().removeFirst();
        // The invoice button shows only while the sale status does, that is, after a completed
        // sale.
        customerInvoiceButton.visibleProperty().bind(saleStatusLabel.visibleProperty());
        customerInvoiceButton.managedProperty().bind(customerInvoiceButton.visibleProperty());
        Label billTitle = new Label("Current bill");
        billTitle.getStyleClass().add("food-touch-heading");
        Region cartSpacer = new Region();
        HBox.setHgrow(cartSpacer, Priority.ALWAYS);
        HBox cartHeader = new HBox(8, billTitle, cartSpacer, quantityKeypad);
        cartHeader.setAlignment(Pos.CENTER_LEFT);
        VBox billPanel = new VBox(7, cartHeader, cartTable, quickQuantityBox,
                paymentBar, new HBox(16, taxableBanner, taxBanner), totalBox, actionBox, status);
        if (foodTicketPanel != null) billPanel.getChildren().add(1, foodTicketPanel);
        billPanel.getStyleClass().add("food-touch-cart");
        // The panel width is 39% of the window, kept between 365 and 440: at 1000 px wide it is
        // 390, at 800 px it clamps to 365 and at 1200 px to 440.
        billPanel.prefWidthProperty().bind(Bindings.min(440,
                Bindings.max(365, rootPane.widthProperty().multiply(0.39))));
        billPanel.setMinWidth(365);
        rootPane.setRight(billPanel);
        cartTable.setPrefHeight(160);
        cartTable.setMinHeight(80);
    }

    private static void detachFromParent(Node node) {
        if (node.getParent() instanceof Pane parent)
            parent.getChildren().remove(node);
    }

    private void setupQuickBilling() {
        try {
            // Returns with the FXML layout untouched when quick billing is off. Otherwise quick
            // items go on the right, the cart with quantity buttons in the centre and the header
            // in a height-limited scroller; any failure only sets the status text.
            QuickBillingService quickBillingService = new QuickBillingService();
            if (!quickBillingService.isQuickBillingEnabled()) return;
            quickItemsPanel = new QuickBillingPane(quickBillingService.activeBusinessId(),
                    () -> UserSession.getInstance().getUserId(),
                    () -> stockLocationSelector.getValue() == null ? null
                            : stockLocationSelector.getValue().stockLocationId(),
                    () -> orderSourcePanel == null ? null : orderSourcePanel.getChannelId(),
                    this::addProductLine);
            rootPane.setRight(quickItemsPanel);
            quickQuantityBox = createQuickQuantityBox();
            rootPane.setCenter(null);
            VBox cartSection = new VBox(quickQuantityBox, cartTable);
            VBox.setVgrow(cartTable, Priority.ALWAYS);
            rootPane.setCenter(cartSection);
            Button quickToggle = new Button("Hide quick items");
            quickToggle.setId("quick-toggle");
            // Hiding also frees the panel's layout space; showing it again refreshes its items.
            quickToggle.setOnAction(event -> {
                boolean visible = !quickItemsPanel.isVisible();
                quickItemsPanel.setVisible(visible);
                quickItemsPanel.setManaged(visible);
                quickToggle.setText(visible ? "Hide quick items" : "Show quick items");
                if (visible) quickItemsPanel.refreshItems();
            });
            // The toggle goes at index 1 of the header, and the order-source panel, when present,
            // moves to index 2 after it.
            posHeader.getChildren().add(1, quickToggle);
            if (orderSourcePanel != null) {
                posHeader.getChildren().remove(orderSourcePanel);
                posHeader.getChildren().add(2, orderSourcePanel);
            }
            rootPane.setTop(null);
            ScrollPane headerScroller = new ScrollPane(posHeader);
            headerScroller.setFitToWidth(true);
            headerScroller.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            headerScroller.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            headerScroller.setMaxHeight(260);
            headerScroller.setPrefViewportHeight(250);
            headerScroller.setMinHeight(120);
            rootPane.setTop(headerScroller);
        } catch (Exception ex) {
            foodStatusLabel.setText(LanguageManager.translate("Quick billing unavailable") + ": "
                    + describeError(ex));
        }
    }

    /** Locks header controls only when payment is required. */
    public void configureFood(Long orderId, boolean billing, Runnable savedAction) {
        // Checks the orders feature first and throws before anything changes. The later checks on
        // the loaded order run after the mode flags and buttons are set, so a caller that catches
        // them is left with a controller already switched to the requested mode.
        var features = foodOrderService.getBusinessFeatures();
        if (!features.orders())
            throw new IllegalArgumentException(
                    "Enable food orders before billing in Business Features first.");
        // Draft and billing are opposite modes; neither is set for a plain sale.
        draftMode = !billing;
        billingOrder = billing;
        orderSavedAction = savedAction;
        ticketAfterPaymentCheck.setVisible(false);
        ticketAfterPaymentCheck.setManaged(false);
        previewBillCheck.setVisible(billing);
        previewBillCheck.setManaged(billing);
        foodTicketPanel.setVisible(true);
        foodTicketPanel.setManaged(true);
        // Hold and checkout are repurposed: hold saves a draft, and checkout confirms the order
        // (draft) or takes payment (billing).
        holdButton.setText(foodMode ? "Save draft" : "Save Order (Ctrl+S)");
        checkoutButton.setText(foodMode ? (billing ? "Checkout" : "Confirm order")
                : (billing
                        ? "Bill & Take Payment (Ctrl+Enter)" : "Save & Confirm (Ctrl+Enter)"));
        newBillButton.setText("New Order");
        removeButton.setDisable(billing);
        clearButton.setDisable(billing);
        if (foodMode) {
            newOrderButton.setVisible(false);
            newOrderButton.setManaged(false);
        }
        reloadOrderButton.setVisible(orderId != null);
        reloadOrderButton.setManaged(orderId != null);
        setQuantityButton.setVisible(!billing);
        setQuantityButton.setManaged(!billing);
        // Cleared so a previous bill's customer never carries over; a loaded order sets its own.
        customerSelector.setValue(null);
        if (orderId != null) {
            // Only open orders with no sale, created with the ORDER_FIRST flow, can be loaded;
            // billing also requires the order to be confirmed.
            currentFoodOrder = foodOrderService.getOrder(orderId,
                    UserSession.getInstance().getUserId());
            if (currentFoodOrder.closed() || currentFoodOrder.salesId() != null
                    || !currentFoodOrder.flow().equals("ORDER_FIRST")) throw new IllegalArgumentException(
                    "This order cannot be edited or billed.");
            if (billing && !currentFoodOrder.confirmed()) throw new IllegalArgumentException(
                    "Confirm the order first.");
            foodTicketPanel.loadSavedOrder(currentFoodOrder);
            orderSourcePanel.selectSource(currentFoodOrder.details().channelId(),
                    currentFoodOrder.source(), currentFoodOrder.details().externalNumber());
            // The order's lines replace the cart; its customer must be among the loaded customers,
            // otherwise the call throws.
            cartItems.setAll(currentFoodOrder.lines());
            if (currentFoodOrder.details().customerId() != null) customerSelector.setValue(customerSelector
                    .getItems()
                    .stream()
                    .filter(c -> c.customerId() == currentFoodOrder.details().customerId()).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("The order customer is inactive.")));
            foodStatusLabel.setText(currentFoodOrder.number() + " · " + currentFoodOrder.state()
                    + " · Revision " + currentFoodOrder.revision());
        } else if (features.tableServiceEntry() && features.tables()) {
            foodTicketPanel.selectDineIn();
            foodStatusLabel.setText("Choose a table and add the first round.");
        } else {
            foodStatusLabel.setText("New food order — save as draft or confirm for preparation.");
        }
        // The bill discount can be changed only while billing; a draft resets it to an amount of
        // zero so an order carries none.
        billDiscountControls.setVisible(billing);
        billDiscountControls.setManaged(billing);
        if (!billing) {
            billDiscountType.setValue(Discounts.DiscountType.AMOUNT);
            billDiscountField.setText("0");
        }
        // Billing locks item entry, customer, source and ticket details. A draft instead locks the
        // payment method, since payment happens at billing.
        if (billing) {
            orderSourcePanel.setDisable(true);
            foodTicketPanel.setDisable(true);
            barcodeField.setDisable(true);
            browseButton.setDisable(true);
            addItemButton.setDisable(true);
            quantityField.setDisable(true);
            customerSelector.setDisable(true);
        } else paymentMethodSelector.setDisable(true);
        if (quickItemsPanel != null) quickItemsPanel.setDisable(billing);
        if (touchMenuPanel != null) touchMenuPanel.setDisable(billing);
        if (quickQuantityBox != null) quickQuantityBox.setDisable(billing);
        refreshTotals();
    }

    private FoodOrderService.OrderDetails buildFoodOrder(Long customerId) {
        // Merges the ticket panel's request with the chosen source. Without a source the channel
        // is null and the reference empty.
        var details = foodTicketPanel.buildOrderRequest(customerId);
        var source = orderSourcePanel == null ? null : orderSourcePanel.buildOrderSource();
        return new FoodOrderService.OrderDetails(details.businessId(), details.customerId(),
                details.type(), details.tableId(), details.waiterId(), details.notes(),
            source == null ? null : source.channelId(), source == null ? "" : source.reference(),
            details.online());
    }

    private void saveFoodOrder(boolean confirm) {
        try {
            // Changing a confirmed order needs a reason from the picker; closing the picker saves
            // nothing.
            String editReason = "";
            if (currentFoodOrder != null && currentFoodOrder.confirmed()) {
                var reason = ReasonPicker.pickReason("ORDER_EDIT",
                        "Reason for changing the confirmed order");
                if (reason.isEmpty()) return;
                editReason = reason.get();
            }
            var customer = customerSelector.getValue();
            // Sends the order id and revision it was loaded with (null and 0 for a new order), so
            // the service can detect edits made elsewhere.
            currentFoodOrder = foodOrderService.saveOrder(
                    currentFoodOrder == null ? null : currentFoodOrder.id(),
                    currentFoodOrder == null ? 0 : currentFoodOrder.revision(),
                    buildFoodOrder(customer == null ? null : customer.customerId()), List.copyOf(cartItems),
                    UserSession.getInstance().getUserId(), editReason);
            // A confirm request on an unconfirmed order applies CONFIRM using the revision the
            // save just returned.
            if (confirm && !currentFoodOrder.confirmed())
                currentFoodOrder = foodOrderService.applyOrderAction(currentFoodOrder.id(),
                        currentFoodOrder.revision(), "CONFIRM", null, null,
                        UserSession.getInstance().getUserId(), "");
            // After saving, the print queue is asked to process its work, the bill locks and the
            // ticket button appears; the callback then lets the caller refresh.
            FoodPrintQueue.requestDrain();
            savedOrderId = currentFoodOrder.id();
            lockBill();
            showTicketButton();
            orderSavedAction.run();
            foodStatusLabel.setText(currentFoodOrder.number() + " saved · " + currentFoodOrder.state()
                    + ". Open Food Orders to continue.");
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "Unable to save order", describeError(ex));
        }
    }

    private void showTicketButton() {
        ticketPreviewButton.setVisible(true);
        ticketPreviewButton.setManaged(true);
    }

    private void openFoodTicket() {
        try {
            // Paid orders (with a sale) show the bill token; unpaid ones show a kitchen ticket
            // labelled as the current order.
            if (savedOrderId == null) return;
            var order = foodOrderService.getOrder(savedOrderId,
                    UserSession.getInstance().getUserId());
            if (order.salesId() != null)
                FoodTicketPrinter.showPaidBill(posHeader.getScene().getWindow(),
                        foodOrderService.buildBillToken(order.id(),
                                UserSession.getInstance().getUserId()));
            else
                FoodTicketPrinter.showKitchenTicket(posHeader.getScene().getWindow(),
                        FoodOrderService.buildKitchenTicket(order, "CURRENT ORDER", ""));
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "Unable to open ticket", describeError(ex));
        }
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setNewBillAction(Runnable newBillAction) {
        this.newBillAction = newBillAction;
    }

    /** Restores a persisted held bill without converting it into a sale. */
    public void resumeHeldBill(HeldBillService.HeldBill heldBill) {
        // The held customer must be in the loaded list, otherwise this throws before any other
        // field changes.
        if (heldBill.customerId() != null)
            customerSelector.setValue(customerSelector.getItems().stream()
                    .filter(customer -> customer.customerId() == heldBill.customerId()).findFirst()
                    .orElseThrow(
                            () -> new IllegalArgumentException("The held customer is inactive or unavailable.")));
        if (heldBill.source() != null && orderSourcePanel != null) {
            orderSourcePanel.selectSource(heldBill.source().channelId(), null,
                    heldBill.source().reference());
        }
        if (heldBill.food() != null && foodTicketPanel != null) {
            // The ticket checkbox's visibility serves as the ticket-feature flag, so a held bill
            // asking for a ticket gets it only when the feature is still on; otherwise the message
            // notes it.
            boolean ticketFeatureEnabled = ticketAfterPaymentCheck.isVisible();
            ticketAfterPaymentCheck.setSelected(ticketFeatureEnabled && heldBill.food().ticketEnabled());
            String message = foodTicketPanel.applyDetails(heldBill.food());
            if (heldBill.food().ticketEnabled() && !ticketFeatureEnabled)
                message = "Food tickets are disabled in Business Features. " + message;
            foodStatusLabel.setText(message.strip());
        }
        invoiceNumber = heldBill.number();
        heldBillId = heldBill.id();
        // Payment and stock location are cleared. Checkout stays disabled until a payment method
        // is picked, because refreshTotals needs one outside draft mode.
        paymentMethodSelector.setValue(null);
        stockLocationSelector.setValue(null);
        cartItems.setAll(heldBill.lines());
        billDiscountType.setValue(heldBill.discount().type());
        billDiscountField.setText(formatQuantity(heldBill.discount().value()));
        refreshTotals();
    }

    /**
     * In draft mode hold saves the food order instead; a bill being paid can't be held. Otherwise
     * the same held record is created or updated, the bill locks and the new-bill action opens the
     * next bill.
     */
    @FXML
    private void holdBill() {
        if (completed || billingOrder) return;
        if (draftMode) {
            saveFoodOrder(false);
            return;
        }
        try {
            BillingService.Customer customer = customerSelector.getValue();
            // Food ticket details are stored only when the ticket feature is visible; the checkbox
            // state goes with them.
            heldBillId = new HeldBillService().saveHeldBill(heldBillId, invoiceNumber,
                    customer == null ? null : customer.customerId(),
                    UserSession.getInstance().getUserId(), List.copyOf(cartItems),
                    orderSourcePanel == null ? null : orderSourcePanel.buildOrderSource(),
                    billDiscount(),
                    foodTicketPanel == null || !ticketAfterPaymentCheck.isVisible() ? null
                            : foodTicketPanel.buildDetails(
                                    ticketAfterPaymentCheck.isSelected()));
            lockBill();
            holdButton.setText(LanguageManager.getInstance().translateText("Bill held"));
            if (newBillAction != null) newBillAction.run();
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "Unable to hold bill", describeError(ex));
        }
    }

    private void lockBill() {
        // Set first; every editing handler checks this flag. Remove and clear stay enabled but do
        // nothing because of that check.
        completed = true;
        if (quickItemsPanel != null) quickItemsPanel.setDisable(true);
        if (touchMenuPanel != null) touchMenuPanel.setDisable(true);
        if (quickQuantityBox != null) quickQuantityBox.setDisable(true);
        searchDelay.stop();
        suggestionPopup.hide();
        lineDiscountControls.setDisable(true);
        billDiscountControls.setDisable(true);
        barcodeField.setDisable(true);
        browseButton.setDisable(true);
        addItemButton.setDisable(true);
        quantityField.setDisable(true);
        customerSelector.setDisable(true);
        paymentMethodSelector.setDisable(true);
        stockLocationSelector.setDisable(true);
        checkoutButton.setDisable(true);
        holdButton.setDisable(true);
        if (orderSourcePanel != null) orderSourcePanel.setDisable(true);
        ticketAfterPaymentCheck.setDisable(true);
        previewBillCheck.setDisable(true);
        reloadOrderButton.setDisable(true);
        setQuantityButton.setDisable(true);
        if (foodTicketPanel != null) foodTicketPanel.setDisable(true);
    }

    public boolean isCompleted() {
        return completed;
    }

    private void bindCartColumns() {
        // The number is the line's position plus one, worked out at render time, so the table must
        // refresh after removals to renumber.
        numberColumn.setCellValueFactory(features -> new ReadOnlyStringWrapper(
                Integer.toString(cartTable.getItems().indexOf(features.getValue()) + 1)));
        productColumn.setCellValueFactory(features -> new ReadOnlyStringWrapper(features.getValue()
                .product().toString() + (features.getValue().options().empty() ? ""
                : " · " + features.getValue().options().summary())));
        unitColumn.setCellValueFactory(
                features -> new ReadOnlyStringWrapper(features.getValue().product().unitCode()));
        quantityColumn.setCellValueFactory(
                features -> new ReadOnlyStringWrapper(formatQuantity(features.getValue().quantity())));
        // The price comes from the raw line, while tax, amount and line discount come from the
        // calculated line at the same index.
        priceColumn.setCellValueFactory(features -> new ReadOnlyStringWrapper(formatMoney(features.getValue().unitPrice())));
        taxColumn.setCellValueFactory(features -> new ReadOnlyStringWrapper(formatMoney(currentCartLine(features.getValue()).taxAmount())));
        amountColumn.setCellValueFactory(features -> new ReadOnlyStringWrapper(formatMoney(currentCartLine(features.getValue()).lineTotal())));
        lineDiscountColumn.setCellValueFactory(features -> new ReadOnlyStringWrapper(formatMoney(currentCartLine(features.getValue()).discountAmount())));
        cartTable.setItems(cartItems);
    }

    private BillingService.CartLine currentCartLine(BillingService.CartLine source) {
        // Relies on the calculated lines being in cart order, since calculate receives a copy of
        // the cart. It falls back to the raw line when there are no totals or the index is out of
        // range, for example right after a change and before the next refresh.
        int index = cartItems.indexOf(source);
        return totals == null || index < 0 || index >= totals.lines().size() ? source
                : totals.lines().get(index);
    }

    private Discounts.Discount billDiscount() {
        // Throws on unparsable text; refreshTotals catches that and shows it as a discount error.
        return new Discounts.Discount(billDiscountType.getValue(), parseDiscount(billDiscountField));
    }
    private java.math.BigDecimal parseDiscount(TextField field) {
        // Blank means zero. Any parse failure becomes a single message, which the item-option
        // charge also uses.
        if (field.getText() == null || field.getText().isBlank())
            return java.math.BigDecimal.ZERO;
        try {
            return BillingSettingsService.parseAmount(field.getText());
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Enter a valid discount.");
        }
    }

    @FXML
    private void applyLineDiscount() {
        // Errors go to the discount label rather than an alert. The discount replaces the line's
        // previous one and the row is reselected, which reloads the editors.
        if (completed) return;
        BillingService.CartLine selected = cartTable.getSelectionModel()
            .getSelectedItem();
        if (selected == null) {
            discountError.setText("Select a bill line to apply its discount.");
            return;
        }
        try {
            int row = cartItems.indexOf(selected);
            BillingService.CartLine updated = new BillingService.CartLine(
                selected.product(), selected.quantity(),
                new Discounts.Discount(lineDiscountType.getValue(),
                    parseDiscount(lineDiscountField)),
                    BigDecimal.ZERO,
                    selected.options());
            cartItems.set(row, updated);
            cartTable.getSelectionModel().select(row);
            refreshTotals();
        } catch (Exception ex) {
            discountError.setText(describeError(ex));
        }
    }

    private void setupSearch() {
        // Each row is drawn by SuggestionCell. The list carries its own stylesheet and registers
        // with the language manager for translation.
        suggestionList.setCellFactory(view -> new SuggestionCell());
        suggestionList.setPrefHeight(280);
        suggestionList.setMaxHeight(280);
        suggestionList.getStyleClass().add("product-suggestions");
        suggestionList.getStylesheets()
            .add(PosController.class.getResource("/css/application.css")
                .toExternalForm());
        LanguageManager.getInstance().registerNode(suggestionList);
        suggestionPopup.getContent().add(suggestionList);
        suggestionPopup.setAutoHide(true);
        suggestionPopup.setAutoFix(true);
        // A single primary click picks the clicked product, the same as Enter on a highlighted
        // row.
        suggestionList.setOnMouseClicked(event -> {
            if (event.getClickCount() == 1 && event.getButton() == MouseButton.PRIMARY) {
                BillingService.SellableProduct product = suggestionList.getSelectionModel()
                    .getSelectedItem();
                if (product != null)
                    selectProduct(product);
            }
        });
    }

    private void scheduleSuggestions(String text) {
        // Each call stops the pending search and replaces the finish handler, so only the latest
        // text is searched. For example, typing r, i, c within 140 ms runs one search for "ric";
        // blank text or a locked bill just hides the popup.
        searchDelay.stop();
        if (completed || text == null || text.isBlank()) {
            suggestionPopup.hide();
            return;
        }
        searchDelay.setOnFinished(event -> showSuggestions(text.trim()));
        searchDelay.playFromStart();
    }

    private void showSuggestions(String query) {
        // Skipped when the bill is locked or billing, or when the field is no longer in a scene.
        if (completed || billingOrder || barcodeField.getScene() == null)
            return;
        try {
            BillingService.StockLocation location = stockLocationSelector.getValue();
            var matches = catalog.searchProductsForChannel(query,
                    location == null ? null : location.stockLocationId(),
                    orderSourcePanel == null ? null : orderSourcePanel.getChannelId());
            // With no matches a translated placeholder shows; otherwise the first match is
            // highlighted, so Enter can take it.
            suggestionList.setItems(FXCollections.observableArrayList(matches));
            if (matches.isEmpty()) {
                Label empty = new Label("No matching products or services");
                LanguageManager.getInstance().translateNode(empty);
                suggestionList.setPlaceholder(empty);
            } else
                suggestionList.getSelectionModel().selectFirst();
            // The popup sits just below the field in screen coordinates and is at least 370 px
            // wide; an open popup is only moved.
            Bounds bounds = barcodeField.localToScreen(barcodeField.getBoundsInLocal());
            if (bounds == null)
                return;
            suggestionList.setPrefWidth(Math.max(370, barcodeField.getWidth()));
            if (!suggestionPopup.isShowing())
                suggestionPopup.show(barcodeField, bounds.getMinX(), bounds.getMaxY());
            else {
                suggestionPopup.setX(bounds.getMinX());
                suggestionPopup.setY(bounds.getMaxY());
            }
        } catch (Exception ex) {
            suggestionPopup.hide();
            showAlert(Alert.AlertType.ERROR, "Item search failed", describeError(ex));
        }
    }

    private void handleSearchKey(KeyEvent event) {
        // Down with the popup closed browses. Down and Up with it open move the highlight within
        // bounds: with nothing highlighted (index -1) Down goes to 0, and Up at 0 stays at 0.
        // Enter is always consumed and submits, and Escape hides an open popup.
        if (event.getCode() == KeyCode.DOWN && !suggestionPopup.isShowing()) {
            browseItems();
            event.consume();
        } else if (event.getCode() == KeyCode.DOWN && suggestionPopup.isShowing()
                && !suggestionList.getItems().isEmpty()) {
            int next = Math.min(suggestionList.getItems().size() - 1,
                    suggestionList.getSelectionModel().getSelectedIndex() + 1);
            suggestionList.getSelectionModel().select(next);
            suggestionList.scrollTo(next);
            event.consume();
        } else if (event.getCode() == KeyCode.UP && suggestionPopup.isShowing()
                && !suggestionList.getItems().isEmpty()) {
            int previous = Math.max(0, suggestionList.getSelectionModel().getSelectedIndex() - 1);
            suggestionList.getSelectionModel().select(previous);
            suggestionList.scrollTo(previous);
            event.consume();
        } else if (event.getCode() == KeyCode.ENTER) {
            event.consume();
            submitBarcode();
        } else if (event.getCode() == KeyCode.ESCAPE && suggestionPopup.isShowing()) {
            suggestionPopup.hide();
            event.consume();
        }
    }

    @FXML
    private void browseItems() {
        // Runs a search at once without the typing delay, even for empty text, and returns focus
        // to the search field.
        if (completed || billingOrder)
            return;
        barcodeField.requestFocus();
        searchDelay.stop();
        showSuggestions(barcodeField.getText().trim());
    }

    private void selectProduct(BillingService.SellableProduct product) {
        searchDelay.stop();
        try {
            // Sold-out products are refused before anything changes, and the popup closes.
            SoldOutService.ensureNotSoldOut(product);
        } catch (Exception ex) {
            selectedProduct = null;
            suggestionPopup.hide();
            showAlert(Alert.AlertType.WARNING, "Menu availability", describeError(ex));
            return;
        }
        // Setting the text fires the search-text listener, which clears selectedProduct and queues
        // a search. So the timer stop and the assignment must come after this line, or the pick
        // would be lost.
        barcodeField.setText(product.toString());
        searchDelay.stop();
        selectedProduct = product;
        suggestionPopup.hide();
        quantityField.requestFocus();
        quantityField.selectAll();
    }

    private void submitBarcode() {
        if (completed || billingOrder)
            return;
        searchDelay.stop();
        // Empty text submits the highlighted suggestion when the popup is open, otherwise it opens
        // browsing.
        String text = barcodeField.getText() == null ? "" : barcodeField.getText().trim();
        if (text.isEmpty()) {
            BillingService.SellableProduct highlighted = suggestionList.getSelectionModel().getSelectedItem();
            if (suggestionPopup.isShowing() && highlighted != null)
                selectProduct(highlighted);
            else
                browseItems();
            return;
        }
        try {
            BillingService.StockLocation location = stockLocationSelector.getValue();
            Long locationId = location == null ? null : location.stockLocationId();
            // An exact barcode with exactly one product is picked at once. With none, a text
            // search runs; with several, they become the candidates.
            var exactMatches = catalog.findProductsByBarcodeForChannel(text, locationId,
                    orderSourcePanel == null ? null : orderSourcePanel.getChannelId());
            if (exactMatches.size() == 1) {
                selectProduct(exactMatches.getFirst());
                return;
            }
            var highlighted = suggestionList.getSelectionModel().getSelectedItem();
            var matches = exactMatches.isEmpty()
                    ? catalog.searchProductsForChannel(text, locationId,
                            orderSourcePanel == null ? null : orderSourcePanel.getChannelId())
                    : exactMatches;
            // A highlighted product counts only if the current matches hold the same stock, so a
            // pick made at another stock location is never reused.
            if (suggestionPopup.isShowing() && highlighted != null) {
                var highlightedAtSelectedStock = matches.stream()
                        .filter(product -> product.sameStock(highlighted)).findFirst();
                // Switching stock locations keeps the popup open; do not keep
                // a stock/service choice from the previous location.
                if (highlightedAtSelectedStock.isPresent()) {
                    selectProduct(highlightedAtSelectedStock.get());
                    return;
                }
            }
            // A single candidate is picked; zero or several open the suggestion list for a choice.
            if (matches.size() == 1)
                selectProduct(matches.getFirst());
            else
                showSuggestions(text);
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "Item search failed", describeError(ex));
        }
    }

    @FXML
    private void addSelectedItem() {
        if (completed || billingOrder)
            return;
        // A pending search is resolved first. If it stays ambiguous, nothing is added and the
        // suggestions stay open.
        if (selectedProduct == null)
            submitBarcode();
        if (selectedProduct != null)
            addProductLine(selectedProduct);
    }

    private void addProductLine(BillingService.SellableProduct product) {
        // Adds in order: sold-out check, quantity parse and unit validation, stock check, expiry
        // warning, required options, then merge or append.
        if (completed || billingOrder)
            return;
        try {
        	SoldOutService.ensureNotSoldOut(product);
            BigDecimal quantity = parseQuantity(quantityField.getText());
            InventoryService.validateMovement(product.productId(), product.unitId(),
                    product.trackInventory(), quantity, InventoryService.MovementType.SALE);
            // The stock check adds all cart lines with the same stock to the new quantity. With 5
            // available and 3 in the cart, adding 3 gives 6 > 5 and is refused; draft food orders
            // skip the check.
            if (product.trackInventory() && !draftMode) {
                BigDecimal currentQuantity = cartItems.stream()
                        .filter(line -> line.product().sameStock(product))
                        .map(BillingService.CartLine::quantity).reduce(BigDecimal.ZERO, BigDecimal::add);
                if (currentQuantity.add(quantity).compareTo(product.availableQuantity()) > 0)
                    throw new IllegalArgumentException("Not enough stock for " + product.name()
                            + ". Available: " + formatQuantity(product.availableQuantity()) + " "
                            + product.unitCode() + ".");
            }
            // An expiry warning does not block billing.
            BillingService.StockLocation expiryLocation = stockLocationSelector.getValue();
            // An expiry warning only alerts; the line is still added.
            if (product.trackInventory() && expiryLocation != null) {
                String expiryWarning = new ExpiryStockService().expiryWarning(product.productId(),
                        expiryLocation.stockLocationId());
                if (expiryWarning != null)
                    showAlert(Alert.AlertType.WARNING, "Expiry warning", expiryWarning);
            }
            ItemOptions options = ItemOptions.NONE;
            var itemGroups = optionCatalog.loadProductOptions(product.productId());
            // The picker opens only when a group requires a choice (minimum above zero);
            // cancelling adds nothing.
            if (itemGroups.stream().anyMatch(group -> group.group().min() > 0)) {
                var selected = OptionPicker.showOptionPicker(product.name(), itemGroups, options,
                        this::formatMoney, foodMode);
                if (selected.isEmpty())
                    return;
                options = selected.get();
            }
            // Merging needs no options on both sides, so a line with options is always new and a
            // repeated plain item adds to its existing line.
            int existingIndex = -1;
            for (int index = 0; index < cartItems.size(); index++) {
                if (options.empty() && cartItems.get(index).product().sameStock(product)
                        && cartItems.get(index).options().empty()) {
                    existingIndex = index;
                    break;
                }
            }
            if (existingIndex >= 0) {
                var existing = cartItems.get(existingIndex);
                cartItems.set(existingIndex,
                        new BillingService.CartLine(existing.product(),
                                existing.quantity().add(quantity), existing.discount(),
                                BigDecimal.ZERO, existing.options()));
            } else {
            	cartItems.add(new BillingService.CartLine(product, quantity,
                		Discounts.Discount.NONE,
                		BigDecimal.ZERO, options));
            }
            // Food mode selects the changed line so the quantity and option buttons act on it.
            if (foodMode)
                cartTable.getSelectionModel().select(existingIndex >= 0 ? existingIndex
                        : cartItems.size() - 1);
            suggestionPopup.hide();
            barcodeField.clear();
            quantityField.setText("1");
            refreshTotals();
            // In food mode focus moves to the search field only if it already had it, so
            // touch-menu taps keep their focus.
            if (foodMode && !barcodeField.isFocused()) return;
            barcodeField.requestFocus();
        } catch (Exception ex) {
            // Any failure leaves the cart unchanged and focuses the quantity field for correction.
            showAlert(Alert.AlertType.WARNING, "Check quantity", UserErrorHandler.toDisplayText(ex));
            quantityField.requestFocus();
        }
    }

    private void changeCartQuantity(boolean increase) {
        if (completed || billingOrder) return;
        BillingService.CartLine selected = cartTable.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        try {
            // Quick billing is checked again on each click, so a menu turned off since the screen
            // opened refuses changes.
            if (!new QuickBillingService(foodMode).isQuickBillingEnabled())
                throw new IllegalArgumentException("This menu is no longer enabled. Reopen billing.");
            int row = cartItems.indexOf(selected);
            // An increase adds 1 after the sold-out, unit and stock checks; the stock check adds 1
            // to all same-stock quantities in the cart, so with 4 available and 4 in the cart it
            // is refused.
            if (increase) {
            	SoldOutService.ensureNotSoldOut(selected.product());
                BigDecimal newQuantity = selected.quantity().add(BigDecimal.ONE);
                InventoryService.validateMovement(selected.product().productId(),
                        selected.product().unitId(), selected.product().trackInventory(),
                        newQuantity, InventoryService.MovementType.SALE);
                if (selected.product().trackInventory() && !draftMode) {
                    BigDecimal currentQuantity = cartItems.stream()
                            .filter(line -> line.product().sameStock(selected.product()))
                            .map(BillingService.CartLine::quantity).reduce(BigDecimal.ZERO, BigDecimal::add);
                    if (currentQuantity.add(BigDecimal.ONE).compareTo(selected.product().availableQuantity()) > 0)
                        throw new IllegalArgumentException("Not enough stock for "
                                + selected.product().name() + ".");
                }
                cartItems.set(row, new BillingService.CartLine(selected.product(), newQuantity,
                        selected.discount(), BigDecimal.ZERO, selected.options()));
                cartTable.getSelectionModel().select(row);
                refreshTotals();
                return;
            }
            // A decrease removes the line at exactly 1 and subtracts 1 above it (2.5 becomes 1.5).
            // Below 1, for example 0.5, it is refused.
            int comparison = selected.quantity().compareTo(BigDecimal.ONE);
            if (comparison < 0) throw new IllegalArgumentException(
                    "Remove the line and enter the desired fractional quantity.");
            if (comparison == 0) cartItems.remove(row);
            else {
                BigDecimal newQuantity = selected.quantity().subtract(BigDecimal.ONE);
                InventoryService.validateMovement(selected.product().productId(),
                        selected.product().unitId(), selected.product().trackInventory(),
                        newQuantity, InventoryService.MovementType.SALE);
                cartItems.set(row, new BillingService.CartLine(selected.product(), newQuantity,
                        selected.discount(), BigDecimal.ZERO, selected.options()));
                cartTable.getSelectionModel().select(row);
            }
            refreshTotals();
        } catch (Exception ex) {
            showAlert(Alert.AlertType.WARNING, "Unable to change quantity", describeError(ex));
        }
    }

    @FXML
    private void removeSelected() {
        // The table refresh after removal renumbers the rows, because the number column is worked
        // out from positions.
        if (completed || billingOrder)
            return;
        BillingService.CartLine selected = cartTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            cartItems.remove(selected);
            cartTable.refresh();
            refreshTotals();
        }
    }

    @FXML
    private void clearBill() {
        // Asks only when the cart has lines. Clearing also resets the bill discount, search text
        // and quantity.
        if (completed || billingOrder)
            return;
        if (!cartItems.isEmpty()) {
            Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                    LanguageManager.getInstance()
                    .translateText("Remove all products and services from this bill?"));
            confirmation.setHeaderText(null);
            LanguageManager.getInstance().translateNode(confirmation.getDialogPane());
            if (ThemedDialogs.showAlert(confirmation).orElse(ButtonType.CANCEL) != ButtonType.OK)
                return;
        }
        cartItems.clear();
        billDiscountField.setText("0");
        billDiscountType.setValue(Discounts.DiscountType.AMOUNT);
        barcodeField.clear();
        quantityField.setText("1");
        refreshTotals();
        barcodeField.requestFocus();
    }

    @FXML
    private void completeSale() {
        // In draft mode checkout saves and confirms the food order instead of selling.
        if (completed)
            return;
        if (draftMode) {
            saveFoodOrder(true);
            return;
        }
        try {
            BillingService.PaymentMethod payment = paymentMethodSelector.getValue();
            BillingService.Customer customer = customerSelector.getValue();
            BillingService.StockLocation stock = stockLocationSelector.getValue();
            FoodOrderService.TicketRef ticket = null;
            // Billing a confirmed order refers to it by id and revision. A plain sale with a
            // ticket sends new order details built from the panels, and with no ticket nothing
            // food-related is sent.
            if (billingOrder) ticket = new FoodOrderService.TicketRef(currentFoodOrder.id(),
                    currentFoodOrder.revision(), null);
            else if (ticketAfterPaymentCheck.isSelected() && foodTicketPanel != null)
                ticket = new FoodOrderService.TicketRef(null, 0,
                        buildFoodOrder(customer == null ? null : customer.customerId()));
            // A missing payment method is sent as id 0. The order source goes separately only when
            // there is no ticket, since a new ticket's details already carry it.
            catalog.completeSale(invoiceNumber,
                    customer == null ? null : customer.customerId(),
                    payment == null ? 0 : payment.paymentMethodId(),
                    UserSession.getInstance().getUserId(),
                    stock == null ? null : stock.stockLocationId(), List.copyOf(cartItems),
                    heldBillId, ticket,
                    ticket == null && orderSourcePanel != null
                            ? orderSourcePanel.buildOrderSource() : null, billDiscount());
            // Lock and callbacks follow a recorded sale only. A failure before this point shows an
            // alert and leaves the bill editable.
            lockBill();
            stockChangedAction.run();
            orderSavedAction.run();
            if (ticket != null) {
                FoodPrintQueue.requestDrain();
            }
            // After a food sale the order is found by this invoice number to enable ticket
            // preview; failing to find it leaves the sale recorded and only sets a status message.
            if (ticket != null) {
                try {
                    savedOrderId = billingOrder ? currentFoodOrder.id()
                            : foodOrderService.searchOrders(invoiceNumber, true,
                                    UserSession.getInstance().getUserId()).stream()
                                    .filter(order -> invoiceNumber.equals(order.invoice())).findFirst()
                                    .orElseThrow().id();
                    ticketPreviewButton.setText("Bill / token preview and print");
                    showTicketButton();
                    if (previewBillCheck.isSelected()) openFoodTicket();
                } catch (Exception ex) {
                    foodStatusLabel.setText(
                            LanguageManager.translate("Payment completed. Reopen the saved ticket from Food Orders")
                                    + ": " + describeError(ex));
                }
            }
            // The preview button and status message appear for every completed sale; the wording
            // depends on whether a ticket was made.
            previewBillButton.setText(ticket == null ? "Preview / Print bill"
                    : "Preview / Print bill and token");
            previewBillButton.setVisible(true);
            previewBillButton.setManaged(true);
            saleStatusLabel.setText(LanguageManager.translate("Sale completed") + ": "
                    + invoiceNumber + ". "
                    + LanguageManager.translate(
                            "Start a new bill for the next customer. Printing is optional."));
            saleStatusLabel.setVisible(true);
            saleStatusLabel.setManaged(true);
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "Unable to complete sale", describeError(ex));
        }
    }

    @FXML
    private void focusSearch() {
        // Ignored once the bill is locked.
        if (!completed)
            barcodeField.requestFocus();
    }

    @FXML
    private void requestNewBill() {
        // Does nothing until a new-bill action is set; unfinished work asks before being replaced.
        if (newBillAction == null)
            return;
        if (hasPendingChanges()) {
            Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION, LanguageManager.getInstance()
                .translateText("This bill has items that have not been completed. Open a new bill anyway?"));
            confirmation.setHeaderText(null);
            LanguageManager.getInstance().translateNode(confirmation.getDialogPane());
            if (ThemedDialogs.showAlert(confirmation).orElse(ButtonType.CANCEL) != ButtonType.OK)
                return;
        }
        newBillAction.run();
    }

    /** Recalculates every total from the cart lines and the bill discount. */
    private void refreshTotals() {
        // Sets the labels, then the button states. Hold needs an editable, non-empty, non-billing
        // bill. Checkout needs a non-empty, unlocked bill and, outside draft mode, a payment
        // method and a total above zero; a 100% discount leaves a total of 0 and blocks checkout
        // except for drafts.
        try {
            totals = Discounts.calculate(List.copyOf(cartItems), billDiscount());
            subtotalLabel.setText(formatMoney(totals.subtotal()));
            discountLabel.setText(formatMoney(totals.discount()));
            taxableLabel.setText(formatMoney(totals.taxable()));
            taxLabel.setText(formatMoney(totals.tax()));
            totalLabel.setText(formatMoney(totals.total()));
            discountError.setText("");
            cartTable.refresh();
            if (holdButton != null)
                holdButton.setDisable(
                        completed || billingOrder || cartItems.isEmpty());
            if (checkoutButton != null)
                checkoutButton.setDisable(completed || cartItems.isEmpty() || !draftMode
                        && (paymentMethodSelector.getValue() == null
                                || totals.total().signum() <= 0));
        } catch (Exception ex) {
            // On failure totals are cleared, so columns show raw lines, and the summary labels
            // show a dash (the subtotal keeps its last value) while hold and checkout are
            // disabled.
            totals = null;
            discountError.setText(describeError(ex));
            totalLabel.setText("—");
            taxableLabel.setText("—");
            taxLabel.setText("—");
            discountLabel.setText("—");
            checkoutButton.setDisable(true);
            holdButton.setDisable(true);
        }
    }

    @FXML
    private void openQuantityKeypad() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(rootPane.getScene().getWindow());
        dialog.setTitle("Quantity");
        DialogPane pane = dialog.getDialogPane();
        pane.getStyleClass().add(touchStyle);
        pane.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        Label value = new Label();
        value.getStyleClass().add("quantity-keypad-value");
        GridPane keys = new GridPane();
        keys.setHgap(6);
        keys.setVgap(6);
        // Twelve keys fill a three-column grid: column index mod 3, row index div 3, giving four
        // rows.
        List<String> labels = List.of("7", "8", "9", "4", "5", "6", "1", "2", "3", ".",
                "0", "Clear");
        Button ok = (Button) pane.lookupButton(ButtonType.OK);
        ok.setDisable(true);
        for (int index = 0; index < labels.size(); index++) {
            String label = labels.get(index);
            Button key = new Button(label);
            key.setMinWidth(76);
            key.setOnAction(event -> {
                String current = value.getText();
                String next = label.equals("Clear") ? "" : current + label;
                // Key presses that would break the pattern are ignored: digits with at most three
                // decimals, so "1.2345" can't be entered.
                if (!next.matches("[0-9]*(\\.[0-9]{0,3})?")) return;
                value.setText(next);
                // OK is enabled only when a digit 1–9 is present, so "", "0", "0.00" and "." keep
                // it disabled and are never parsed; "0.5" enables it.
                ok.setDisable(next.chars().noneMatch(c -> c >= '1' && c <= '9'));
            });
            keys.add(key, index % 3, index / 3);
        }
        pane.setContent(new VBox(10, value, keys));
        if (ThemedDialogs.showDialog(dialog).orElse(ButtonType.CANCEL) == ButtonType.OK)
            quantityField.setText(BillingSettingsService.formatAmount(
                new BigDecimal(value.getText())));
    }

    private BigDecimal parseQuantity(String value) {
        // Blank or zero and below are refused with their own messages; only a
        // NumberFormatException is turned into the generic invalid-quantity message.
        if (value == null || value.isBlank())
            throw new IllegalArgumentException("Enter a quantity.");
        try {
            var quantity = BillingSettingsService.parseAmount(value);
            if (quantity.signum() <= 0)
                throw new IllegalArgumentException(
                        "Quantity must be greater than zero.");
            return quantity;
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("Enter a valid quantity.");
        }
    }

    private String formatQuantity(BigDecimal value) {
        return BillingSettingsService.formatAmount(value);
    }

    private String formatMoney(BigDecimal value) {
        return moneyFormat.formatMoney(value);
    }

    private String describeError(Exception ex) {
        return UserErrorHandler.toDisplayText(ex);
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        // Title and message are translated, then the whole dialog pane, before the themed dialog
        // shows it.
        Alert alert = new Alert(type);
        alert.setTitle(LanguageManager.getInstance().translateText(title));
        alert.setHeaderText(null);
        alert.setContentText(LanguageManager.getInstance().translateText(message));
        LanguageManager.getInstance().translateNode(alert.getDialogPane());
        ThemedDialogs.showAlert(alert);
    }

    @Override
    public boolean hasPendingChanges() {
        // Unfinished means not locked and with cart lines or search text; a held, sold or saved
        // bill reports none.
        return !completed && (!cartItems.isEmpty() || barcodeField != null
                && !barcodeField.getText().isBlank());
    }

    /** One search suggestion: clear name on top, details below. */
    private final class SuggestionCell extends ListCell<BillingService.SellableProduct> {
        /**
         * Cells are reused, so the same labels are refilled on each update and cleared by removing
         * the graphic when the cell is empty.
         */
        private final Label nameLabel = new Label();
        private final Label detailsLabel = new Label();
        private final VBox textBox = new VBox(2, nameLabel, detailsLabel);
        private final HBox rowBox = new HBox(textBox);

        private SuggestionCell() {
            nameLabel.getStyleClass().add("product-suggestion-name");
            detailsLabel.getStyleClass().add("product-suggestion-details");
            textBox.setFillWidth(true);
            textBox.getStyleClass().add("product-suggestion-text");
            rowBox.setAlignment(Pos.CENTER_LEFT);
            rowBox.getStyleClass().add("product-suggestion-row");
        }

        @Override
        protected void updateItem(BillingService.SellableProduct product, boolean empty) {
            super.updateItem(product, empty);
            if (empty || product == null) {
                setGraphic(null);
                setText(null);
                return;
            }
            // Sold-out products still appear, marked on the name line; picking one is refused by
            // selectProduct.
            nameLabel.setText(product.name() + (product.soldOut() ? " · Sold out" : ""));
            // Details read SKU (when set), price and, for stock-tracked products, the available
            // quantity with its unit.
            String skuPrefix = product.sku() == null || product.sku().isBlank() ? ""
                    : product.sku() + "  ·  ";
            String stockText = product.trackInventory()
                    ? "  ·  " + LanguageManager.getInstance().translateText("Stock") + ": "
                    + formatQuantity(product.availableQuantity()) + " " + product.unitCode()
                    : "";
            detailsLabel.setText(
                    skuPrefix + formatMoney(product.sellingPrice()) + stockText);
            setGraphic(rowBox);
            setText(null);
        }
    }
}
