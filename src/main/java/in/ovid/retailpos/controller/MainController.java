/*
 * Runs the main POS window: it manages a tab workspace, a collapsible sidebar with menu groups,
 * and a Ctrl+K command palette, and routes every way of opening a screen through openScreenTab or
 * the billing and food-editor loaders. Feature flags held in boolean fields are filled from
 * services by the refresh methods. refreshMenus then reads those flags, together with permission
 * checks, to show or hide the sidebar buttons and the empty menu groups. While the root pane is in
 * a scene, a one-minute timeline cancels expired held bills and refreshes any open held-bill
 * lists. Each loaded screen controller gets callbacks back into this class, so a change on one
 * screen can update buttons and other tabs.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.auth.BusinessDisplayStore;
import in.ovid.retailpos.auth.CentralClient;
import in.ovid.retailpos.auth.SubscriptionWindow;
import in.ovid.retailpos.component.NavIcons;
import in.ovid.retailpos.component.TabActivity;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.controller.report.ShopReportController;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.master.MasterScreen;
import in.ovid.retailpos.navigation.NavigationCatalog;
import in.ovid.retailpos.navigation.NavigationItem;
import in.ovid.retailpos.navigation.NavigationUsageTracker;
import in.ovid.retailpos.service.BusinessFeatureService;
import in.ovid.retailpos.service.CatalogService;
import in.ovid.retailpos.service.ConsumptionService;
import in.ovid.retailpos.service.DocumentNumberService;
import in.ovid.retailpos.service.ExceptionService;
import in.ovid.retailpos.service.ExpiryStockService;
import in.ovid.retailpos.service.FoodOrderService;
import in.ovid.retailpos.service.FoodPrintQueue;
import in.ovid.retailpos.service.FunctionKeyService;
import in.ovid.retailpos.service.HeldBillService;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.QuickBillingService;
import in.ovid.retailpos.service.SalesChannelService;
import in.ovid.retailpos.service.SalesReport;
import in.ovid.retailpos.service.SetupChecklistService;
import in.ovid.retailpos.service.UserSession;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

public class MainController {

    /**
     * Billing tabs of resumed held bills that are open in the workspace, keyed by held bill id.
     */
    private final Map<Long, Tab> openTabsById = new HashMap<>();

    /** Checks held bills once a minute while the main screen is shown. */
    private final Timeline refreshTimeline = new Timeline(
            new KeyFrame(Duration.minutes(1), ev -> checkHeldBills()));

    /**
     * Its scene property drives several things: the held-bill timer, re-translation, and the
     * one-time installation of the key filter.
     */
    @FXML
    private BorderPane rootPane;

    /**
     * Each tab's user data is its identity key: a screen slug for screens, "billing:" plus the
     * invoice number for bill tabs, and "food-bill:" or "food-edit:" plus the order id for food
     * editors. openScreenTab reuses a tab whose user data equals the requested slug.
     */
    @FXML
    private TabPane workspace;
    /**
     * Its visibility is the only record that the palette is open. handleKeyPress and
     * closeNavigationPalette both test it.
     */
    @FXML
    private StackPane paletteOverlay;
    @FXML
    private TextField navigationSearchField;
    /**
     * Rows mix section headers (item null) with screen rows. Selection logic skips the headers.
     */
    @FXML
    private ListView<PaletteRow> navigationResults;
    @FXML
    private VBox navigationShortcutHint;
    /**
     * Records every opened screen slug and supplies the "recent" and "frequently used" palette
     * sections.
     */
    private final NavigationUsageTracker navigationHistory = new NavigationUsageTracker();
    /**
     * Supplies the next "SALES" document number for each new bill tab and for each food order
     * opened in billing mode.
     */
    private final DocumentNumberService invoiceSequence = new DocumentNumberService();
    /**
     * Maps a function key name such as "F5" to a screen slug. It is queried on every key press,
     * not cached.
     */
    private final FunctionKeyService shortcutBindings = new FunctionKeyService();
    /**
     * Set only when the palette opens from a closed state, so a second Ctrl+K while the palette is
     * open doesn't overwrite it with the search field.
     */
    private Node focusBeforePalette;

    @FXML private VBox mastersMenu;

    @FXML private VBox reportsMenu;
    @FXML private VBox inventoryMenu;
    @FXML private VBox onlineSalesMenu;
    @FXML
    private Button expiryButton;
    @FXML
    private Button expiryReportButton;
    @FXML
    private Button expiryAlertButton;
    /**
     * Set by refreshExpiryButtons. The palette filter, sidebar visibility and openScreenTab all
     * read it.
     */
    private boolean expiryEnabled;
    @FXML
    private Button stockExceptionsButton;
    private boolean stockExceptionsEnabled;
    @FXML
    private Button fashionButton;
    private boolean fashionEnabled;
    @FXML
    private Button consumptionButton;
    @FXML
    private Button consumptionHistoryButton;
    private boolean consumptionEnabled;
    private boolean consumptionHistoryEnabled;
    @FXML private Button inventoryToggleButton;
    @FXML private Button onlineSalesToggleButton;
    @FXML private Button reportsToggleButton;
    @FXML private Button mastersToggleButton;
    @FXML private Button helpTrainingButton;
    @FXML private ComboBox<String> languageSelector;
    @FXML private Label shopNameLabel, shopCityLabel;
    @FXML private VBox sidebar;
    @FXML private Button billingMenuButton;
    @FXML private Button softwareSubscriptionButton;
    /**
     * Answers per-slug screen availability, the whitelist of visible screens, and whether the
     * business is in food-service-only mode.
     */
    private final BusinessFeatureService screenPermissions = new BusinessFeatureService();
    /**
     * Stays null until refreshMenus first runs. Once set, isScreenAvailable treats it as a
     * whitelist.
     */
    private Set<String> allowedScreens;
    /**
     * Cached result of hasSubscription from the last refreshMenus. The palette and sidebar use
     * this cache, while isScreenPermitted re-queries the permission live.
     */
    private boolean subscriptionActive;

    @FXML private Button foodOrdersButton;
    @FXML private Button foodBillingButton;
    /**
     * billingLocked is true in food-service-only mode. It then makes openBilling and openScreen
     * produce food-only tabs and hides the standard billing button.
     */
    private boolean foodOrdersEnabled, channelEarningsEnabled, billingLocked;

    @FXML
    private Button channelEarningsButton;

	/**
	 * Called by the minute timer and once each time the root pane gains a scene. The service
	 * receives the ids of held bills whose tabs are open and returns how many bills it cancelled.
	 * Only a positive count refreshes the held-bill list tabs found through the
	 * "heldBillsController" tab property.
	 */
	private void checkHeldBills() {
    	
    	if (UserSession.getInstance().getUserId() == null) {
    		return; // no user logged in yet, skip this cycle entirely
    	}
    	
    	try {
    		// Held bills whose billing tab is currently open are passed to the service.
    		var openBillIds = new java.util.HashSet<Long>();
    		// A map entry alone isn't enough; only tabs still present in the pane count as open
    		// bills.
    		openTabsById.forEach((id, tab) -> {
    			if (workspace.getTabs().contains(tab)) {
    				openBillIds.add(id);
    			}
    		});
    		int cancelledCount = new HeldBillService().cancelExpiredHeldBills(openBillIds);
    		
    		// Allow the failure alert again once a run succeeds.
    		heldBillAlertShown = false;
    		
    		// For example, a run that cancels 2 bills refreshes every open Held Bills list, while
    		// a run that cancels 0 leaves them untouched.
    		if (cancelledCount >0) {
    			// Refresh the HeldBillsController in whichever tab is open.
    			for (Tab tab : workspace.getTabs()) {
    				Object controller = tab.getProperties().get("heldBillsController");
    				if (controller instanceof HeldBillsController heldBillsController) {
    					heldBillsController.refresh();
    				}
    			}
    		}
    	} catch (Exception error) {
    		// Every failure is logged. The warning dialog appears only on the first failure after
    		// a success, so a persistent fault doesn't raise a dialog every minute.
    		UserErrorHandler.logWithReference(error);
    		if (!heldBillAlertShown) {
    			heldBillAlertShown = true;
    			Alert alert = new Alert(
    					Alert.AlertType.WARNING,
    					"Automatic held-bill cancellation could not run. It will be retried while the POS is open.");
    			alert.setHeaderText("Held bills need attention");
    			ThemedDialogs.showAlert(alert);
    		}
    	}
    }
    
    /** Shows the cancellation-failure alert only once until a run succeeds again. */
    private boolean heldBillAlertShown;
    
    /**
     * POS content is recognised by the "pos-root" style class on the tab content rather than by
     * user data. A null tab or empty content gives false.
     */
    private boolean isPosTab(Tab tab) {
    	return tab != null && tab.getContent() != null && tab.getContent().getStyleClass().contains("pos-root");
    }
    
    /**
     * Shows the fold button only on POS tabs and sets the sidebar default for the new tab. For
     * example, dashboard to bill hides the sidebar, bill to dashboard shows it again, and bill to
     * bill keeps whatever the cashier last chose.
     */
    private void updateBillingButton(Tab previous, Tab selected) {
    	// Only a POS tab must show the fold button
    	boolean selectedIsPos = isPosTab(selected);
    	billingMenuButton.setVisible(selectedIsPos);
    	billingMenuButton.setManaged(selectedIsPos);
    	
    	// Apply the default unless switching between two POS tabs;
    	// then keep the cashier's current choice.
    	if (!selectedIsPos || !isPosTab(previous)) {
    		setSidebarVisible(! selectedIsPos);
    	}
    }
    
    @FXML
    private void toggleBillingMenu() {
    	// The new state comes from the sidebar's own visibility; setSidebarVisible also swaps the
    	// button label.
    	setSidebarVisible(!sidebar.isVisible());
    }
    
    /**
     * Managed follows visible so that a hidden sidebar gives its layout space back to the
     * workspace.
     */
    private void setSidebarVisible(boolean visible) {
    	sidebar.setVisible(visible);
    	sidebar.setManaged(visible);
    	LanguageManager manager = LanguageManager.getInstance();
    	// Keep the button text translated for the selected language.
    	billingMenuButton.setText(manager.translateText(visible ? "Hide menu" : "Show menu"));
    }

    /**
     * Order matters here. refreshConsumptionButtons fills every feature flag, including
     * billingLocked through refreshFoodButtons, and hides sidebar buttons before openBilling at
     * the end reads billingLocked to choose the bill type.
     */
    @FXML
    public void initialize() {
    	// Without INDEFINITE the timeline would run a single one-minute cycle.
    	refreshTimeline.setCycleCount(Animation.INDEFINITE);
    	// A null new scene means the root pane was removed from its scene, so the timer stops.
    	// Reattaching runs an immediate check and restarts it.
    	rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
    		if (newScene == null) {
    			refreshTimeline.stop();
    		} else {
    			// Run a fresh check as soon as the dashboard becomes visible.
    			Platform.runLater(this::checkHeldBills);
    			refreshTimeline.play();
    		}
    	});
        
    	FoodPrintQueue.requestDrain();
        shopNameLabel.getProperties().put("ovid.language.literal", true);
        shopCityLabel.getProperties().put("ovid.language.literal", true);
        // Shows locally stored shop details at once. The optional background refresh below may
        // replace them when it finishes.
        loadShopInfo();
        CentralClient central = CentralClient.getCurrent();
        // Runs only when a central client with an account exists. The refresh runs on the common
        // pool so startup isn't blocked, and the labels are reloaded back on the FX thread. A
        // failure is only logged and leaves the local values shown.
        if (central != null && central.getAccount() != null)
            CompletableFuture.runAsync(() -> {
                try {
                    BusinessDisplayStore.refreshDisplay(central);
                    Platform.runLater(this::loadShopInfo);
                } catch (Exception e) {
                    UserErrorHandler.logWithReference(e);
                }
            });
        LanguageManager languages = LanguageManager.getInstance();
        // The selector lists the manager's languages and starts on the current one. Picking
        // another language calls setLanguage.
        languageSelector.getItems().setAll(languages.getLanguages());
        languageSelector.setValue(languages.getLanguage());
        languageSelector.setOnAction(event -> languages.setLanguage(languageSelector.getValue()));
        // Besides setting flags and buttons, this ends in refreshMenus, which applies sidebar
        // visibility and the menu-group toggles.
        refreshConsumptionButtons();

        // Walks the whole tree from the root. Buttons with no leading symbol in their text, no
        // menu group and no screen override fall back to the given symbol.
        applyIcons(rootPane, "▤");
        languages.registerNode(rootPane);
        // Re-translates whenever the root is placed in a scene. The call is deferred with runLater
        // so it runs after the current event finishes.
        rootPane.sceneProperty().addListener((obs, old, scene) -> {
            if (scene != null)
                Platform.runLater(() -> languages.translateNode(rootPane));
        });
        Platform.runLater(() -> languages.translateNode(rootPane));
        TabActivity.install(workspace);
        // Each tab switch updates the billing fold button, refreshes Today's Bills if that is the
        // new tab, recounts expiry alerts and reloads the shop name.
        workspace.getSelectionModel().selectedItemProperty().addListener((obs, old, tab) -> {
        	updateBillingButton(old, tab);
        	if (tab != null && TabActivity.controllerOf(tab) instanceof TodaysBillsController todaysBills)
        		todaysBills.refresh();
        	refreshExpiryButtons();
        	loadShopInfo();
        });
        // The cell factory draws header rows and screen rows differently; see PaletteCell.
        navigationResults.setCellFactory(list -> new PaletteCell());
        // Every edit to the query rebuilds the result list.
        navigationSearchField.textProperty().addListener((obs, old, query) -> refreshPaletteResults());
        // A click on a header row does nothing, because activatePaletteSelection ignores rows
        // without an item.
        navigationResults.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY)
                activatePaletteSelection();
        });
        navigationShortcutHint.setOnMouseClicked(event -> openNavigationPalette());
        navigationShortcutHint.setCursor(Cursor.HAND);
        Tooltip.install(navigationShortcutHint,
                new Tooltip("Press Ctrl + K to search and open any screen"));
        // The key filter sees Ctrl+K, F1 to F12 and the palette keys before focused controls
        // consume them. It is added once per scene: the maintenance bar moves the root pane into a
        // new root of the same scene, which attaches it again.
        rootPane.sceneProperty().addListener((obs, old, scene) -> {
            // putIfAbsent returns null only for the first attachment, so the class object stored
            // in the scene's properties marks that the filter is already installed.
            if (scene != null && scene.getProperties().putIfAbsent(MainController.class, Boolean.TRUE) == null)
                scene.addEventFilter(KeyEvent.KEY_PRESSED, this::handleKeyPress);
        });

        // Opens a bill tab at startup, food-only when billingLocked is set.
        openBilling();
        try {
            // Get Started opens when setup progress is below 50 percent, unless billing is locked
            // and also permitted. For example, progress 40 with billingLocked false opens it,
            // while a permitted food-only business never opens it automatically. A database error
            // only logs and skips the checklist.
            if ((!billingLocked || !isScreenPermitted("billing"))
                    && new SetupChecklistService().buildProgress().percent() < 50)
                openGetStarted();
        } catch (SQLException e) {
            UserErrorHandler.logWithReference(e);
        }
    }

    /**
     * Resolves the name in order of precedence: a built-in default, then the first active business
     * row, then the cached display record. The business row replaces the name only when it is
     * non-blank, but replaces the city whenever it is non-null. The display record replaces both
     * when its name is non-blank. This runs at startup, after the central refresh and on every tab
     * switch.
     */
    private void loadShopInfo() {
        String name = "Larkspur POS";
        String city = "";
        try (Connection conn = RetailDatabase.openConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(
                        "SELECT name,city FROM business WHERE active=1 ORDER BY business_id LIMIT 1")) {
            if (rs.next()) {
                String loaded = rs.getString("name");
                String loadedCity = rs.getString("city");
                if (loaded != null && !loaded.isBlank())
                    name = loaded.trim();
                if (loadedCity != null)
                    city = loadedCity.trim();
            }
        } catch (SQLException e) {
            UserErrorHandler.logWithReference(e);
        }
        try {
            BusinessDisplayStore.BusinessDisplay display = BusinessDisplayStore.loadDisplay();
            if (display != null && !display.name().isBlank()) {
                name = display.name();
                city = display.city();
            }
        } catch (Exception e) {
            UserErrorHandler.logWithReference(e);
        }
        shopNameLabel.setText(name);
        shopCityLabel.setText(city);
        // The city label also gives up its layout space when blank, so the name isn't followed by
        // an empty gap.
        shopCityLabel.setVisible(!city.isBlank());
        shopCityLabel.setManaged(!city.isBlank());
    }

    /**
     * Resolves the key's bound slug through the catalog and opens it through handleQuickAction, so
     * shortcuts pass the same permission check as the palette. An unbound key, a blank binding or
     * an unknown slug does nothing.
     */
    private void openScreenByShortcut(String key) {
        try {
            String slug = shortcutBindings.findScreenId(key);
            if (slug == null || slug.isBlank())
                return;
            NavigationItem item = NavigationCatalog.findById(slug);
            if (item == null)
                return;
            handleQuickAction(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ctrl+K always opens the palette. F1 to F12 open their bound screens wherever the focus is in
     * the window, the maintenance bar included, unless the window is locked; each key resolves its
     * screen slug at press time, so binding changes apply without rebinding. The other keys are
     * handled and consumed only while the palette is visible, and any other key passes through
     * untouched.
     */
    private void handleKeyPress(KeyEvent event) {
        if (event.isControlDown() && event.getCode() == KeyCode.K) {
            openNavigationPalette();
            event.consume();
            return;
        }
        // isFunctionKey also covers F13 to F24; the enum order comparison keeps only keys declared
        // up to F12. While the root pane is disabled, function keys pass through unconsumed.
        if (event.getCode().isFunctionKey() && event.getCode().compareTo(KeyCode.F12) <= 0 && !rootPane.isDisabled()) {
            openScreenByShortcut(event.getCode().getName());
            event.consume();
            return;
        }
        if (!paletteOverlay.isVisible())
            return;
        // Unlisted keys return before event.consume(), so typed characters still reach the search
        // field.
        switch (event.getCode()) {
            case ESCAPE -> closeNavigationPalette();
            case UP -> moveSelection(-1);
            case DOWN -> moveSelection(1);
            case ENTER -> activatePaletteSelection();
            default -> {
                return;
            }
        }
        event.consume();
    }

    /**
     * Capture focus, show the overlay, then clear the query. The explicit refresh is needed
     * because clearing an already empty field fires no text change, and the list would otherwise
     * keep stale rows.
     */
    private void openNavigationPalette() {
        if (!paletteOverlay.isVisible())
            focusBeforePalette = rootPane.getScene().getFocusOwner();
        paletteOverlay.setManaged(true);
        paletteOverlay.setVisible(true);
        navigationSearchField.clear();
        refreshPaletteResults();
        // Deferred so that the focus request comes after the overlay has just become visible.
        Platform.runLater(navigationSearchField::requestFocus);
    }

    @FXML
    private void closeNavigationPalette() {
        // The guard makes repeated Escape presses or close clicks harmless and tolerates an
        // uninjected overlay.
        if (paletteOverlay == null || !paletteOverlay.isVisible())
            return;
        paletteOverlay.setVisible(false);
        paletteOverlay.setManaged(false);
        // Focus is restored only if the earlier node is still in a scene. A node from a tab closed
        // meanwhile has none.
        if (focusBeforePalette != null && focusBeforePalette.getScene() != null)
            Platform.runLater(focusBeforePalette::requestFocus);
    }

    /**
     * Consuming the click stops it from travelling further up the scene graph, so clicks inside
     * the palette panel don't reach handlers on the enclosing nodes.
     */
    @FXML
    private void consumePaletteClick(MouseEvent event) {
        event.consume();
    }

    /**
     * A non-empty trimmed query shows catalog search results under one heading. An empty query
     * shows up to 5 recent and 5 most visited screens, and a screen can appear in both. The final
     * call starts from index -1 with step +1, so the first screen row gets selected even when row
     * 0 is a header.
     */
    private void refreshPaletteResults() {
        if (navigationResults == null)
            return;
        String query = navigationSearchField.getText().trim();
        navigationResults.setPlaceholder(new Label(query.isEmpty()
                ? "Screens you open will appear here"
                : "No matching screens"));
        ObservableList<PaletteRow> rows = FXCollections.observableArrayList();
        if (!query.isEmpty()) {
            addPaletteSection(rows, "SCREENS", NavigationCatalog.search(query));
        } else {
            addPaletteSection(rows, "RECENT", navigationHistory.recentlyUsed(5));
            addPaletteSection(rows, "FREQUENTLY USED", navigationHistory.mostVisited(5));
        }
        navigationResults.setItems(rows);
        cycleSelection(1, -1);
    }

    /**
     * A feature screen survives only if it is available and its feature flag is on. Other slugs
     * pass the flag filters untouched. A section whose items are all filtered out adds no header,
     * so headers never stand alone.
     */
    private void addPaletteSection(List<PaletteRow> rows,
            String section,
            List<NavigationItem> items) {
        List<NavigationItem> visible = items.stream()
                .filter(item -> isScreenAvailable(item.id()))
                .filter(item -> !"channel-earnings".equals(item.id()) || channelEarningsEnabled)
                .filter(item -> !"food-orders".equals(item.id()) || foodOrdersEnabled)
                .filter(item -> !"stock-exceptions".equals(item.id()) || stockExceptionsEnabled)
                .filter(item -> !"fashion".equals(item.id()) || fashionEnabled)
                .filter(item -> !"expiry".equals(item.id()) || expiryEnabled)
                .filter(item -> !"consumption".equals(item.id()) || consumptionEnabled)
                .filter(item -> !"consumption-history".equals(item.id()) || consumptionHistoryEnabled)
                .toList();
        if (visible.isEmpty())
            return;
        rows.add(new PaletteRow(section, null));
        for (NavigationItem item : visible) {
            rows.add(new PaletteRow(null, item));
        }
    }

    /**
     * Steps from the current selection. With nothing selected the index is -1, which
     * cycleSelection handles the same way as the initial selection.
     */
    private void moveSelection(int direction) {
        cycleSelection(direction, navigationResults.getSelectionModel().getSelectedIndex());
    }

    /**
     * Wraps around and skips header rows. For example, with 6 rows, start 0 and direction -1, the
     * index becomes (0 - 1 + 6) % 6 = 5. The number of attempts is capped at the row count, so a
     * list of only headers stops without selecting anything.
     */
    private void cycleSelection(int direction, int start) {
        ObservableList<PaletteRow> rows = navigationResults.getItems();
        if (rows.isEmpty())
            return;
        int index = start;
        for (int attempts = 0; attempts < rows.size(); attempts++) {
            index = (index + direction + rows.size()) % rows.size();
            if (rows.get(index).item() != null) {
                navigationResults.getSelectionModel().select(index);
                navigationResults.scrollTo(index);
                return;
            }
        }
    }

    /**
     * Header rows and an empty selection are ignored. The palette closes after the screen action,
     * and closing queues the focus restore.
     */
    private void activatePaletteSelection() {
        PaletteRow selected = navigationResults.getSelectionModel().getSelectedItem();
        if (selected == null || selected.item() == null)
            return;
        handleQuickAction(selected.item());
        closeNavigationPalette();
    }

    /**
     * Every palette, shortcut and checklist open passes through this permission gate. Items marked
     * to open a new billing tab always create a fresh bill instead of reusing a tab.
     */
    private void handleQuickAction(NavigationItem item) {
        if (!isScreenPermitted(item.id()))
            return;
        if (item.opensNewBillingTab())
            openBilling();
        else
            openScreen(item.id(), item.title(), item.fxmlPath());
    }

    /**
     * A cheap check for what to display, using only cached state. Subscription-gated screens
     * depend on the cached subscriptionActive. Once allowedScreens is loaded it decides everything
     * else. Before that, only the two restaurant screens query the service, and every other slug
     * counts as available.
     */
    private boolean isScreenAvailable(String screenSlug) {
        if (("business-features".equals(screenSlug) || "settings".equals(screenSlug))
                && !subscriptionActive)
            return false;
        if (allowedScreens != null)
            return allowedScreens.contains(screenSlug);
        if ("restaurant-tables".equals(screenSlug)
                || "restaurant-waiters".equals(screenSlug))
            return isScreenPermitted(screenSlug);
        return true;
    }

    /**
     * The live gate used before actually opening a screen. The subscription is re-queried, and a
     * database error denies access.
     */
    private boolean isScreenPermitted(String screenSlug) {
        if (("business-features".equals(screenSlug) || "settings".equals(screenSlug))
                && !hasSubscription())
            return false;
        try {
            return screenPermissions.isScreenAvailable(screenSlug);
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * The subscription is decided by the current user's SETTINGS permission. The result is true
     * only when requirePermission completes, and either listed exception yields false.
     */
    private boolean hasSubscription() {
        try (java.sql.Connection connection = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(connection,
                    UserSession.getInstance().getUserId(), "SETTINGS");
            return true;
        } catch (SQLException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Refreshes the subscription cache and the whitelist, then button visibility, then the group
     * toggles. The toggles must come last because hasVisibleScreen reads the visibility that
     * applyScreenVisibility has just set.
     */
    private void refreshMenus() {
        subscriptionActive = hasSubscription();
        if (softwareSubscriptionButton != null) {
            softwareSubscriptionButton.setVisible(subscriptionActive);
            softwareSubscriptionButton.setManaged(subscriptionActive);
        }
        // The visible-screens set becomes the whitelist that isScreenAvailable consults. On a
        // database error the fixed list below keeps the setup, information and help screens
        // reachable.
        try {
            allowedScreens = screenPermissions.visibleScreens();
        } catch (SQLException e) {
            allowedScreens = Set.of("get-started", "shop-details", "business-features", "settings",
                    "about", "application-info", "help-training", "contact-us"); // fail closed
        }
        if (sidebar != null)
            applyScreenVisibility(sidebar);
        updateMenuToggle(inventoryToggleButton, inventoryMenu);
        updateMenuToggle(onlineSalesToggleButton, onlineSalesMenu);
        updateMenuToggle(reportsToggleButton, reportsMenu);
        updateMenuToggle(mastersToggleButton, mastersMenu);
    }

    /**
     * Recursively handles buttons whose user data is "screen:<slug>". For example, "screen:expiry"
     * yields slug "expiry", and that button is shown only when expiryEnabled is true and the
     * screen is available. A ScrollPane is entered through its content, because its own children
     * are skin nodes rather than the content.
     */
    private void applyScreenVisibility(Parent parent) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (node instanceof Button button
                    && button.getUserData() instanceof String screen
                    && screen.startsWith("screen:")) {
                String slug = screen.substring("screen:".length());
                boolean modelVisible = switch (slug) {
                    // The standard billing button hides in food-only mode; refreshFoodButtons can
                    // show the food billing button in its place.
                    case "billing" -> !billingLocked;
                    case "food-orders" -> foodOrdersEnabled;
                    case "channel-earnings" -> channelEarningsEnabled;
                    case "fashion" -> fashionEnabled;
                    case "stock-exceptions" -> stockExceptionsEnabled;
                    case "expiry" -> expiryEnabled;
                    case "consumption" -> consumptionEnabled;
                    case "consumption-history" -> consumptionHistoryEnabled;
                    default -> true;
                };
                boolean visible = modelVisible && isScreenAvailable(slug);
                button.setVisible(visible);
                button.setManaged(visible);
            }
            if (node instanceof ScrollPane scrollPane
                    && scrollPane.getContent() instanceof Parent content)
                applyScreenVisibility(content);
            else if (node instanceof Parent child) {
                applyScreenVisibility(child);
            }
        }
    }

    /**
     * When no screen button in the group is visible, the group's toggle hides and the menu itself
     * collapses, so a hidden toggle can't leave an expanded, empty group behind.
     */
    private void updateMenuToggle(Button toggle, VBox menu) {
        if (toggle == null || menu == null)
            return;
        boolean visible = hasVisibleScreen(menu);
        toggle.setVisible(visible);
        toggle.setManaged(visible);
        if (!visible) {
            menu.setVisible(false);
            menu.setManaged(false);
        }
    }

    /**
     * Depth-first search for any screen-tagged button whose own visible flag is set. It returns at
     * the first match.
     */
    private boolean hasVisibleScreen(Parent parent) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (node instanceof Button button
                    && button.getUserData() instanceof String screen
                    && screen.startsWith("screen:")
                    && button.isVisible())
                return true;
            if (node instanceof Parent child && hasVisibleScreen(child))
                return true;
        }
        return false;
    }

    /**
     * Cells are reused while scrolling, so each branch resets both text and graphic to keep no
     * stale content. Header rows get a styled section label, and screen rows get a title with its
     * path beneath.
     */
    private static final class PaletteCell extends ListCell<PaletteRow> {
        @Override
        protected void updateItem(PaletteRow row, boolean empty) {
            super.updateItem(row, empty);
            if (empty || row == null) {
                setGraphic(null);
                setText(null);
                return;
            }
            if (row.item() == null) {
                Label section = new Label(row.section());
                section.getStyleClass().add("navigation-palette-section");
                setGraphic(section);
                setText(null);
                return;
            }
            Label title = new Label(row.item().title());
            title.getStyleClass().add("navigation-palette-item-title");
            Label path = new Label(formatPath(row.item()));
            path.getStyleClass().add("navigation-palette-item-path");
            setGraphic(new VBox(2, title, path));
            setText(null);
        }
    }

    /**
     * Exactly one field is set: a header row carries only the section, and a screen row carries
     * only the item.
     */
    private record PaletteRow(String section, NavigationItem item) {
    }

    /**
     * For example, path "Reports" with title "Sales Summary" gives "Reports  →  Sales Summary".
     */
    private static String formatPath(NavigationItem item) {
        return item.path() + "  →  " + item.title();
    }

    /**
     * Goes through handleQuickAction, so the permission check still applies when it is opened from
     * the sidebar or at startup.
     */
    @FXML
    private void openGetStarted() {
        handleQuickAction(NavigationCatalog.findById("get-started"));
    }

    /**
     * Opens the screen for a setup checklist step, with special handling for three steps. The
     * "catalog" step opens Business Features at its central catalogue section. The billing screen
     * reuses the first unfinished bill tab. The "billing-settings" step opens its screen and then
     * jumps to the billing settings section.
     */
    private void openChecklistStep(SetupChecklistService.ChecklistStep step) {
        NavigationItem item = NavigationCatalog.findById(step.screen());
        if (item == null || !isScreenPermitted(item.id()))
            return;
        if ("catalog".equals(step.id()) && isScreenPermitted("business-features")) {
            openScreen("business-features", "Business Features",
                    "/fxml/business-features.fxml");
            // openScreen selects the tab it opens or reuses. If that failed, the selected tab
            // isn't Business Features, the check fails and the step falls through to the normal
            // path.
            Tab selected = workspace.getSelectionModel().getSelectedItem();
            if (selected != null && TabActivity.controllerOf(selected)
                    instanceof BusinessFeaturesController features) {
                features.showCentralCatalogue();
                return;
            }
        }
        if ("billing".equals(item.id())) {
            for (Tab tab : workspace.getTabs()) {
                // Bill tabs are recognised by the "billing:" prefix of their user data. Food
                // editor tabs carry "food-" keys and are skipped.
                if (!(tab.getUserData() instanceof String key) || !key.startsWith("billing:"))
                    continue;
                if (TabActivity.controllerOf(tab) instanceof PosController pos
                        && !pos.isCompleted()) {
                    workspace.getSelectionModel().select(tab);
                    return;
                }
            }
        }
        handleQuickAction(item);
        if ("billing-settings".equals(step.id())) {
            Tab selected = workspace.getSelectionModel().getSelectedItem();
            if (selected != null && TabActivity.controllerOf(selected)
                    instanceof BusinessFeaturesController features)
                features.showBillingSettings();
        }
    }

    @FXML
    private void openDashboard() {
        openScreen("dashboard", "Dashboard", "/fxml/dashboard.fxml");
    }

    /**
     * The bill type follows the business mode: food-only when billingLocked is set.
     */
    @FXML
    private void openBilling() {
        openBillingTab(billingLocked);
    }

    /**
     * Always a standard bill; standard bill tabs and the food POS header use it as their new-bill
     * action.
     */
    private void openNewBill() {
        openBillingTab(false);
    }

    @FXML
    private void openFoodBilling() {
        openBillingTab(true);
    }

    /**
     * The controller factory must be set before load, because load creates the controller. A
     * document number is drawn only after the FXML loads, so a load failure consumes no number.
     * For example, number 42 gives title "Bill #42" and user data "billing:42". Both bill types
     * record the visit as "billing".
     */
    private void openBillingTab(boolean foodOnly) {
        if (!isScreenPermitted("billing"))
            return;

        try {
            FXMLLoader billingLoader = new FXMLLoader(getClass().getResource("/fxml/pos.fxml"));
            if (foodOnly) {
                if (!canOpenFoodBilling())
                    return;
                billingLoader.setControllerFactory(type -> new PosController(true));
            }
            Node billingContent = billingLoader.load();
            PosController posController = billingLoader.getController();

            String invoiceNumber = invoiceSequence.nextNumber("SALES");
            posController.setInvoiceNumber(invoiceNumber);
            // The new-bill action keeps the tab's type, so a food bill's next bill is also a food
            // bill.
            posController.setNewBillAction(foodOnly ? this::openFoodBilling : this::openNewBill);
            posController.setStockChangedAction(this::refreshExpiryButtons);
            // Only food-only POS tabs get the header shortcuts.
            if (foodOnly)
                wirePosCallbacks(posController);
            LanguageManager.getInstance().translateNode(billingContent);

            Tab billingTab = new Tab((foodOnly ? "Food Bill #" : "Bill #") + invoiceNumber);
            billingTab.setUserData("billing:" + invoiceNumber);
            TabActivity.attach(billingTab, posController);
            TabActivity.setKind(billingTab, TabActivity.Kind.SALES);
            billingTab.setContent(billingContent);

            workspace.getTabs().add(billingTab);
            workspace.getSelectionModel().select(billingTab);
            navigationHistory.recordVisit("billing");

        } catch (IOException | SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * An open, unfinished tab for the same held bill is simply selected. Otherwise the bill is
     * reloaded and a new tab replaces the map entry. The controller is stored under
     * "heldBillController" (singular), which is distinct from the held-bill list property. Closing
     * removes the entry only while it still points to this tab, so closing an older tab can't drop
     * a newer tab for the same id.
     */
    private void resumeHeldBill(long billId, boolean foodOnly) {
        if (!isScreenPermitted("billing"))
            return;
        Tab existing = openTabsById.get(billId);
        // Every tab in openTabsById has its "heldBillController" property set when it is created
        // below, so the cast finds a PosController.
        if (existing != null && workspace.getTabs().contains(existing)
                && !((PosController) existing.getProperties().get("heldBillController"))
                        .isCompleted()) {
            workspace.getSelectionModel().select(existing);
            return;
        }
        try {
            HeldBillService.HeldBill held = new HeldBillService().loadHeldBill(billId);
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/pos.fxml"));
            if (foodOnly)
                loader.setControllerFactory(type -> new PosController(true));
            Node content = loader.load();
            PosController controller = loader.getController();
            if (foodOnly)
                wirePosCallbacks(controller);
            controller.resumeHeldBill(held);
            controller.setNewBillAction(foodOnly ? this::openFoodBilling : this::openNewBill);
            controller.setStockChangedAction(this::refreshExpiryButtons);
            LanguageManager.getInstance().translateNode(content);

            Tab tab = new Tab("Bill #" + held.number(), content);
            tab.setUserData("billing:" + held.number());
            tab.getProperties().put("heldBillController", controller);
            TabActivity.attach(tab, controller);
            TabActivity.setKind(tab, TabActivity.Kind.SALES);
            openTabsById.put(billId, tab);
            tab.setOnClosed(event -> openTabsById.remove(billId, tab));
            workspace.getTabs().add(tab);
            workspace.getSelectionModel().select(tab);
        } catch (Exception error) {
            Alert alert = new Alert(Alert.AlertType.ERROR,
                    UserErrorHandler.toDisplayText(error));
            alert.setHeaderText(LanguageManager.getInstance().translateText("Unable to resume bill"));
            LanguageManager.getInstance().translateNode(alert.getDialogPane());
            ThemedDialogs.showAlert(alert);
        }
    }

    @FXML
    private void openNewPurchase() {
        openScreen("new-purchase", "New Purchase", "/fxml/purchase.fxml");
    }

    @FXML
    private void openHeldBills() {
        openScreen("held-bills", "Held Bills", "/fxml/held-bills.fxml");
    }

    @FXML
    private void openTodaysBills() {
        openScreen("todays-bills", "Today's Bills", "/fxml/todays-bills.fxml");
    }

    @FXML
    private void openNewSalesReturn() {
        openScreen("sales-return", "Sales Return", "/fxml/sales-return.fxml");
    }

    @FXML
    private void openPurchaseReturn() {
        openScreen("purchase-return", "Purchase Return", "/fxml/purchase-return.fxml");
    }

    @FXML
    private void openPaymentsCollections() {
        openScreen("payments-collections", "Payments / Collections",
                "/fxml/payments-collections.fxml");
    }

    @FXML
    private void openExpenses() {
        openScreen("expenses", "Expenses", "/fxml/expenses.fxml");
    }

    @FXML
    private void openCashInOut() {
        openScreen("cash-in-out", "Cash In / Cash Out", "/fxml/cash-in-out.fxml");
    }

    @FXML
    private void openDayClosing() {
        openScreen("day-closing", "Day Closing", "/fxml/day-closing.fxml");
    }

    /**
     * Accordion behaviour: at most the one given group is expanded, and null collapses all four.
     * Each toggle label ends in a down arrow when its group is open and a right arrow when closed.
     */
    private void showMenu(VBox menu) {
        inventoryMenu.setVisible(menu == inventoryMenu);
        inventoryMenu.setManaged(menu == inventoryMenu);
        inventoryToggleButton.setText("Inventory   " + (menu == inventoryMenu ? "▾" : "▸"));
        onlineSalesMenu.setVisible(menu == onlineSalesMenu);
        onlineSalesMenu.setManaged(menu == onlineSalesMenu);
        onlineSalesToggleButton.setText("Online / Social Sales   " + (menu == onlineSalesMenu ? "▾" : "▸"));
        reportsMenu.setVisible(menu == reportsMenu);
        reportsMenu.setManaged(menu == reportsMenu);
        reportsToggleButton.setText("Reports   " + (menu == reportsMenu ? "▾" : "▸"));
        mastersMenu.setVisible(menu == mastersMenu);
        mastersMenu.setManaged(menu == mastersMenu);
        mastersToggleButton.setText("Masters   " + (menu == mastersMenu ? "▾" : "▸"));
    }

    /**
     * Matches a label whose first token starts with a character that is not a letter, digit or
     * whitespace, followed by whitespace and the rest. For example, "# Sales Summary" gives group
     * 1 "#" and group 2 "Sales Summary", while "Sales Summary" does not match.
     */
    private static final Pattern menuLabelPattern =
            Pattern.compile("^([^\\p{L}\\p{N}\\s][^\\s]*)\\s+(.+)$");

    /**
     * Icons are inherited down the tree: each menu group sets the icon for its descendants. A
     * navigation button instead takes the leading symbol from its own text, which is then stripped
     * off, or a per-screen icon from its user data. A graphic is added only when none exists, so
     * running this again doesn't replace icons.
     */
    private void applyIcons(Node root, String fallback) {
        String icon = root == inventoryMenu ? "📦" : root == onlineSalesMenu ? "🌐"
                : root == reportsMenu ? "📊" : root == mastersMenu ? "⚙" : fallback;
        if (root instanceof Button button && (button.getStyleClass().contains("navigation-button")
                || button.getStyleClass().contains("navigation-submenu-button"))) {
            String text = button.getText() == null ? "" : button.getText().strip();
            var matcher = menuLabelPattern.matcher(text);
            if (matcher.matches()) {
                icon = matcher.group(1);
                button.setText(matcher.group(2));
            } else if (button.getUserData() instanceof String screen) {
                icon = switch (screen) {
                    case "screen:get-started" -> "📋";
                    case "screen:food-orders" -> "🍽";
                    case "screen:channel-earnings" -> "📊";
                    case "screen:product-prices", "screen:service-prices" -> "🏷";
                    case "screen:payment-methods" -> "💳";
                    case "screen:restaurant-tables", "screen:restaurant-waiters" -> "🍽";
                    default -> icon;
                };
            }
            if (button.getGraphic() == null)
                button.setGraphic(NavIcons.createIcon(icon));
            button.setGraphicTextGap(8);
        }
        if (root instanceof ScrollPane scrollPane && scrollPane.getContent() != null)
            applyIcons(scrollPane.getContent(), icon);
        // Recursion skips controls, so the inner skin nodes of buttons and fields aren't walked.
        // ScrollPane content is handled above.
        if (root instanceof Parent parent && !(root instanceof Control)) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                applyIcons(child, icon);
            }
        }
    }

    /**
     * Feature flags and menus are refreshed first, so the inventory group opens with its current
     * buttons.
     */
    @FXML
    private void toggleInventory() {
        refreshConsumptionButtons();
        showMenu(inventoryMenu.isVisible() ? null : inventoryMenu);
    }

    @FXML
    private void openChannelEarnings() {
        openScreen("channel-earnings", "Sales Sources & Platform Earnings",
                "/fxml/channel-earnings.fxml");
    }

    /**
     * Any failure, including one with no logged-in user, hides the button.
     */
    private void refreshChannelEarningsButton() {
        try {
            channelEarningsEnabled = new SalesChannelService().isChannelChargeVisible(
                    UserSession.getInstance().getUserId());
        } catch (Exception e) {
            channelEarningsEnabled = false;
        }
        if (channelEarningsButton != null) {
            channelEarningsButton.setVisible(channelEarningsEnabled);
            channelEarningsButton.setManaged(channelEarningsEnabled);
        }
    }

    @FXML
    private void openFoodOrders() {
        openScreen("food-orders", "Food Orders & Paid Tickets", "/fxml/food-orders.fxml");
    }

    /**
     * A missing BILLING permission surfaces as IllegalArgumentException and returns false. A
     * database error propagates to the caller. Otherwise the food-mode quick billing setting
     * decides.
     */
    private boolean canOpenFoodBilling() throws SQLException {
        try (java.sql.Connection connection = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(connection,
                    UserSession.getInstance().getUserId(), "BILLING");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return new QuickBillingService(true).isQuickBillingEnabled();
    }

    /**
     * If the food-only query fails, billingLocked keeps its previous value. The food billing
     * button needs food mode or food activity, plus billing permission and food billing being
     * possible. For example, billingLocked false, food activity true, permission granted and quick
     * billing on makes it visible.
     */
    private void refreshFoodButtons() {
        refreshChannelEarningsButton();
        try {
            billingLocked = screenPermissions.isFoodServiceOnly();
        } catch (SQLException e) {
            UserErrorHandler.logWithReference(e);
        }
        try {
            foodOrdersEnabled = new FoodOrderService().hasFoodActivity(
                    UserSession.getInstance().getUserId());
        } catch (Exception e) {
            foodOrdersEnabled = false;
        }
        if (foodBillingButton != null) {
            boolean foodBillingVisible = false;
            try {
                // A database error inside canOpenFoodBilling leaves the button hidden.
                foodBillingVisible = (billingLocked || foodOrdersEnabled)
                        && isScreenPermitted("billing") && canOpenFoodBilling();
            } catch (SQLException ignored) {
            }
            foodBillingButton.setVisible(foodBillingVisible);
            foodBillingButton.setManaged(foodBillingVisible);
        }
        if (foodOrdersButton != null) {
            foodOrdersButton.setVisible(foodOrdersEnabled);
            foodOrdersButton.setManaged(foodOrdersEnabled);
        }
    }

    /**
     * Callback from food editors and Business Features: refreshes open food order lists, then the
     * food flags, expiry alerts and menus.
     */
    private void refreshAfterFoodChange() {
        for (Tab tab : workspace.getTabs()) {
            if (tab.getProperties().get("foodOrdersController") instanceof FoodOrdersController c)
                c.refresh();
        }
        refreshFoodButtons();
        refreshExpiryButtons();
        refreshMenus();
    }

    /**
     * The four header actions are, in order: food orders and held bills (both opened food-only), a
     * new food order editor, and a new standard bill. Opening those screens food-only makes their
     * follow-up editors and resumed bills food-only too.
     */
    private void wirePosCallbacks(PosController controller) {
        controller.bindHeaderActions(() -> openScreenTab("food-orders", "Food Orders & Paid Tickets",
                "/fxml/food-orders.fxml", true), () -> openScreenTab("held-bills", "Held Bills",
                "/fxml/held-bills.fxml", true), () -> openFoodEditor(null, false, true),
                this::openNewBill);
    }

    /**
     * An existing order reuses an open, unfinished editor with the same key, for example
     * "food-bill:7" or "food-edit:7". A new order (null id) always opens a fresh tab. Billing mode
     * draws a "SALES" number, and the new-bill action opens another new-order editor of the same
     * type.
     */
    private void openFoodEditor(Long orderId, boolean billOrder, boolean foodOnly) {
        String key = "food-" + (billOrder ? "bill:" : "edit:") + orderId;
        if (orderId != null) {
            for (Tab tab : workspace.getTabs()) {
                if (key.equals(tab.getUserData()) && tab.getProperties().get("foodEditorController")
                        instanceof PosController c && !c.isCompleted()) {
                    workspace.getSelectionModel().select(tab);
                    return;
                }
            }
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/pos.fxml"));
            if (foodOnly)
                loader.setControllerFactory(type -> new PosController(true));
            Node content = loader.load();
            PosController controller = loader.getController();
            if (foodOnly)
                wirePosCallbacks(controller);
            controller.configureFood(orderId, billOrder, this::refreshAfterFoodChange);
            if (billOrder)
                controller.setInvoiceNumber(invoiceSequence.nextNumber("SALES"));
            controller.setNewBillAction(() -> openFoodEditor(null, false, foodOnly));
            controller.setStockChangedAction(this::refreshExpiryButtons);
            Tab tab = new Tab(billOrder ? "Food Order Billing"
                    : orderId == null ? "New Food Order" : "Edit Food Order", content);
            tab.setUserData(key);
            tab.getProperties().put("foodEditorController", controller);
            TabActivity.attach(tab, controller);
            TabActivity.setKind(tab, TabActivity.Kind.SALES);
            LanguageManager.getInstance().translateNode(content);
            workspace.getTabs().add(tab);
            workspace.getSelectionModel().select(tab);
        } catch (Exception e) {
            Alert alert = new Alert(Alert.AlertType.ERROR,
                    UserErrorHandler.toDisplayText(e));
            alert.setHeaderText("Unable to open food order");
            ThemedDialogs.showAlert(alert);
        }
    }

    /**
     * The full feature refresh. It runs the food (including channel earnings and billingLocked),
     * fashion, stock-exception, consumption and expiry refreshes, then refreshMenus last, because
     * sidebar visibility reads all those flags.
     */
    private void refreshConsumptionButtons() {
        refreshFoodButtons();
        refreshFashionButton();
        refreshStockExceptionsButton();
        try {
            var businesses = new ConsumptionService().listBusinesses();
            // For example, a business with consumption off but history on enables only the history
            // button.
            consumptionEnabled = businesses.stream().anyMatch(item -> item.enabled());
            consumptionHistoryEnabled = businesses.stream()
                    .anyMatch(item -> item.enabled() || item.history());
        } catch (SQLException e) {
            consumptionEnabled = false;
            consumptionHistoryEnabled = false;
        }
        consumptionButton.setVisible(consumptionEnabled);
        consumptionButton.setManaged(consumptionEnabled);
        consumptionHistoryButton.setVisible(consumptionHistoryEnabled);
        consumptionHistoryButton.setManaged(consumptionHistoryEnabled);
        refreshExpiryButtons();
        refreshMenus();
    }

    /**
     * Expiry is enabled when the service reports expiry data. The alert count is the size of the
     * batch list returned for these arguments. For example, 3 batches show "3 expiry alert(s)",
     * and 0 hides the alert. Any failure disables expiry and hides the alert. This runs on every
     * tab switch and through the stock-changed actions given to POS, purchase, consumption and
     * expiry screens.
     */
    private void refreshExpiryButtons() {
        try {
            ExpiryStockService service = new ExpiryStockService();
            expiryEnabled = service.hasExpiryData();
            int alertCount = !expiryEnabled ? 0
                    : service.listStockBatches(true, "").size();
            expiryAlertButton.setText(alertCount + " expiry alert(s)");
            expiryAlertButton.setVisible(alertCount > 0 && isScreenAvailable("expiry"));
            expiryAlertButton.setManaged(alertCount > 0 && isScreenAvailable("expiry"));
        } catch (SQLException | IllegalArgumentException e) {
            expiryEnabled = false;
            expiryAlertButton.setVisible(false);
            expiryAlertButton.setManaged(false);
        }
        // The screen and report buttons require both the feature and screen availability.
        boolean expiryAvailable = expiryEnabled && isScreenAvailable("expiry");
        expiryButton.setVisible(expiryAvailable);
        expiryButton.setManaged(expiryAvailable);
        expiryReportButton.setVisible(expiryAvailable);
        expiryReportButton.setManaged(expiryAvailable);
    }

    /**
     * Reset first so that any failure, including a missing INVENTORY permission, leaves the button
     * hidden. Fashion is enabled when an active business has product_detail rows, or has an
     * enabled FASHION module that is itself active.
     */
    private void refreshFashionButton() {
        fashionEnabled = false;
        try (java.sql.Connection connection = RetailDatabase.openConnection()) {
            in.ovid.retailpos.service.CatalogService.requirePermission(connection,
                    UserSession.getInstance().getUserId(), "INVENTORY");
            try (Statement statement = connection.createStatement();
                    ResultSet result = statement.executeQuery("""
                            SELECT 1 FROM business b WHERE b.active=1 AND
                              (EXISTS(SELECT 1 FROM product_detail d WHERE d.business_id=b.business_id) OR
                               EXISTS(SELECT 1 FROM business_module bm JOIN module m USING(module_id)
                                 WHERE bm.business_id=b.business_id AND m.code='FASHION' AND bm.enabled=1 AND m.active=1))
                            """)) {
                fashionEnabled = result.next();
            }
        } catch (Exception ignored) {
        }
        if (fashionButton != null) {
            fashionButton.setVisible(fashionEnabled);
            fashionButton.setManaged(fashionEnabled);
        }
    }

    /**
     * Any exception, such as one from a missing user, hides the button.
     */
    private void refreshStockExceptionsButton() {
        try {
            stockExceptionsEnabled = new ExceptionService()
                    .isEnabledFor(UserSession.getInstance().getUserId());
        } catch (Exception e) {
            stockExceptionsEnabled = false;
        }
        if (stockExceptionsButton != null) {
            stockExceptionsButton.setVisible(stockExceptionsEnabled);
            stockExceptionsButton.setManaged(stockExceptionsEnabled);
        }
    }

    @FXML
    private void openStockExceptions() {
        openScreen("stock-exceptions", "Stock Exceptions & Clearance",
                "/fxml/stock-exceptions.fxml");
    }

    @FXML
    private void openFashion() {
        openScreen("fashion", "Fashion Catalog", "/fxml/fashion.fxml");
    }

    @FXML
    private void openExpiry() {
        openScreen("expiry", "Expiry & Disposal", "/fxml/expiry.fxml");
    }

    @FXML
    private void openConsumption() {
        openScreen("consumption", "New Consumption", "/fxml/consumption.fxml");
    }

    @FXML
    private void openConsumptionHistory() {
        openScreen("consumption-history", "Consumption History", "/fxml/consumption-history.fxml");
    }

    /**
     * The permission is re-checked at click time rather than relying on the button's visibility.
     */
    @FXML
    private void openSoftwareSubscription() {
        if (hasSubscription()) {
            SubscriptionWindow.show(workspace.getScene().getWindow());
        }
    }

    @FXML
    private void openShopDetails() {
        openScreen("shop-details", "Shop Details", "/fxml/shop-details.fxml");
    }

    @FXML
    private void openBusinessFeatures() {
        openScreen("business-features", "Business Features", "/fxml/business-features.fxml");
    }

    @FXML
    private void openProductPrices() {
        openScreen("product-prices", "Product Prices & Taxes", "/fxml/product-prices.fxml");
    }

    @FXML
    private void openServicePrices() {
        openScreen("service-prices", "Service Prices & Taxes", "/fxml/service-prices.fxml");
    }

    @FXML
    private void openProducts() {
        openScreen("products", "Products", "/fxml/products.fxml");
    }

    @FXML
    private void openInventoryStock() {
        openScreen("inventory-stock", "Inventory / Stock", "/fxml/report-inventory-stock.fxml");
    }

    @FXML
    private void openStockAdjustment() {
        openScreen("stock-adjustment", "Stock Adjustment", "/fxml/stock-adjustment.fxml");
    }

    @FXML
    private void openStockCount() {
        openScreen("stock-count", "Stock Count", "/fxml/stock-count.fxml");
    }

    @FXML
    private void openProductMovement() {
        openScreen("product-movement", "Product Movement", "/fxml/report-product-movement.fxml");
    }

    @FXML
     private void openLowStock() {
        openScreen("low-stock", "Low Stock", "/fxml/report-low-stock.fxml");
    }

    @FXML
    private void openDamagedLostStock() {
        openScreen("damaged-lost-stock", "Damaged / Lost Stock", "/fxml/damaged-lost-stock.fxml");
    }

    /**
     * master-reference.fxml is shared by many screens; openScreenTab creates a
     * ReferenceMasterController for the slug passed here.
     */
    @FXML
    private void openCustomers() {
        openScreen("customers", "Customers", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openSuppliers() {
        openScreen("suppliers", "Suppliers", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openVendors() {
        openScreen("vendors", "Vendors", "/fxml/master-reference.fxml");
    }
    
    @FXML
    private void openLoyalty(){
        openScreen("loyalty", "Loyalty", "/fxml/loyalty.fxml");
    }

    @FXML
    private void openOffersDiscounts() {
        openScreen("offers-discounts", "Offers & Discounts", "/fxml/offers-discounts.fxml");
    }

    @FXML
    private void toggleOnlineSales() {
        showMenu(onlineSalesMenu.isVisible() ? null : onlineSalesMenu);
    }

    @FXML
    private void openOnlineSalesOrders() {
        openScreen("online-sales-orders", "Orders", "/fxml/online-sales-orders.fxml");
    }

    @FXML
    private void openOnlineSalesPendingOrders() {
        openScreen("online-sales-pending-orders", "Pending Orders", "/fxml/online-sales-pending-orders.fxml");
    }

    @FXML
    private void openOnlineSalesPendingDeliveries() {
        openScreen("online-sales-pending-deliveries", "Pending Deliveries", "/fxml/online-sales-pending-deliveries.fxml");
    }

    @FXML
    private void openOnlineSalesReturns() {
        openScreen("online-sales-returns", "Returns", "/fxml/online-sales-returns.fxml");
    }

    @FXML
    private void openOnlineSalesPayments() {
        openScreen("online-sales-payments", "Payments", "/fxml/online-sales-payments.fxml");
    }

    @FXML
    private void toggleReports() {
        showMenu(reportsMenu.isVisible() ? null : reportsMenu);
    }

    /**
     * The slug comes from the clicked button's user data after the "screen:" prefix. Only slugs
     * known to SalesReport open a tab. They reuse the sales summary FXML, and openScreenTab builds
     * a ShopReportController for that report.
     */
    @FXML
    private void openFoodReport(ActionEvent event) {
        String slug = ((String) ((Button) event.getSource()).getUserData())
                .substring("screen:".length());
        SalesReport.findBySlug(slug).ifPresent(report -> openScreen(slug, report.getTitle(),
                "/fxml/report-sales-summary.fxml"));
    }

    @FXML
    private void openSalesSummary() {
        openScreen("sales-summary", "Sales Summary", "/fxml/report-sales-summary.fxml");
    }

    @FXML
    private void openSalesReturnReport() {
        openScreen("sales-return-report", "Sales Returns", "/fxml/report-sales-return.fxml");
    }

    @FXML
    private void openSalesDetail() {
        openScreen("sales-detail", "Sales Detail", "/fxml/report-sales-detail.fxml");
    }

    @FXML
    private void openProductSales() {
        openScreen("product-sales", "Product Sales", "/fxml/report-product-sales.fxml");
    }

    @FXML
    private void openCustomerSales() {
        openScreen("customer-sales", "Customer Sales", "/fxml/report-customer-sales.fxml");
    }

    @FXML
    private void openDailyClosing() {
        openScreen("daily-closing-report", "Daily Closing", "/fxml/report-daily-closing.fxml");
    }

    @FXML
    private void openCashierPerformance() {
        openScreen("cashier-performance", "Cashier / User Performance", "/fxml/report-cashier-performance.fxml");
    }

    @FXML
    private void openDiscount() {
        openScreen("discount-report", "Discount Report", "/fxml/report-discount.fxml");
    }

    @FXML
    private void openCancelledBills() {
        openScreen("cancelled-bills", "Cancelled / Void Bills", "/fxml/report-cancelled-bills.fxml");
    }

    @FXML
    private void openStockValuation() {
        openScreen("stock-valuation", "Stock Valuation", "/fxml/report-stock-valuation.fxml");
    }

    @FXML
    private void openPurchaseSummary() {
        openScreen("purchase-summary", "Purchase Summary", "/fxml/report-purchase-summary.fxml");
    }

    @FXML
    private void openPurchaseDetail() {
        openScreen("purchase-detail", "Purchase Detail", "/fxml/report-purchase-detail.fxml");
    }

    @FXML
    private void openPurchaseReturnReport() {
        openScreen("purchase-return-report", "Purchase Return", "/fxml/report-purchase-return.fxml");
    }

    @FXML
    private void openSupplierPayables() {
        openScreen("supplier-payables", "Supplier Payables", "/fxml/report-supplier-payables.fxml");
    }

    @FXML
    private void openSupplierLedger() {
        openScreen("supplier-ledger", "Supplier Ledger", "/fxml/report-supplier-ledger.fxml");
    }

    @FXML
    private void openExpenseSummary() {
        openScreen("expense-summary", "Expense Summary", "/fxml/report-expense-summary.fxml");
    }

    @FXML
    private void openExpenseDetail() {
        openScreen("expense-detail", "Expense Detail", "/fxml/report-expense-detail.fxml");
    }

    @FXML
    private void openCategoryWiseExpenses() {
        openScreen("category-wise-expenses", "Category-wise Expenses", "/fxml/report-category-wise-expenses.fxml");
    }

    @FXML
    private void openVendorWiseExpenses() {
        openScreen("vendor-wise-expenses", "Vendor-wise Expenses", "/fxml/report-vendor-wise-expenses.fxml");
    }

    @FXML
    private void openProfitability() {
        openScreen("profitability", "Profitability", "/fxml/report-profitability.fxml");
    }

    @FXML
    private void openCustomerReceivables() {
        openScreen("customer-receivables", "Customer Receivables", "/fxml/report-customer-receivables.fxml");
    }

    @FXML
    private void openPaymentsCollectionsReport() {
        openScreen("payments-collections-report", "Payments / Collections", "/fxml/report-payments-collections.fxml");
    }

    @FXML
    private void openTaxGst() {
        openScreen("tax-gst", "Tax", "/fxml/report-tax-gst.fxml");
    }

    @FXML
    private void openOnlineOrderSummary() {
        openScreen("online-order-summary", "Order Summary", "/fxml/report-online-order-summary.fxml");
    }

    @FXML
    private void openOnlineOrderDetail() {
        openScreen("online-order-detail", "Order Detail", "/fxml/report-online-order-detail.fxml");
    }

    @FXML
    private void openChannelWiseSales() {
        openScreen("channel-wise-sales", "Channel-wise Sales", "/fxml/report-channel-wise-sales.fxml");
    }

    @FXML
    private void openDeliveryReport() {
        openScreen("delivery-report", "Delivery Report", "/fxml/report-delivery.fxml");
    }

    @FXML
    private void openProductTypes() {
        openScreen("product-types", "Product Types", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openStockLocations() {
        openScreen("stock-locations", "Stock Locations", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openVariantAttributes() {
        openScreen("variant-attributes", "Variant Attributes", "/fxml/variant-attributes.fxml");
    }

    @FXML
    private void openRestaurantTables() {
        openScreen("restaurant-tables", "Restaurant Tables", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openRestaurantWaiters() {
        openScreen("restaurant-waiters", "Restaurant Waiters", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openNumberSequences() {
        // master-sequences.fxml gets a SequenceConfigurationController set by openScreenTab.
        openScreen("number-sequences", "Number Sequences", "/fxml/master-sequences.fxml");
    }
    
    @FXML
    private void toggleMasters(){
        showMenu(mastersMenu.isVisible()? null : mastersMenu);
    }

    @FXML
     private void openCategories() {
        openScreen("categories", "Categories", "/fxml/categories.fxml");
    }

    @FXML
    private void openBrands() {
        openScreen("brands", "Brands", "/fxml/brands.fxml");
    }

    @FXML
    private void openUnits() {
        openScreen("units", "Units", "/fxml/units.fxml");
    }

    @FXML
    private void openTax() {
        openScreen("tax", "Tax", "/fxml/tax.fxml");
    }

    @FXML
    private void openTaxGroups() {
        openScreen("tax-groups", "Tax Groups", "/fxml/tax-groups.fxml");
    }

    @FXML
    private void openTaxRates() {
        openScreen("tax-rates", "Tax Rates", "/fxml/tax-rates.fxml");
    }

    @FXML
    private void openTaxGroupComponents() {
        openScreen("tax-group-components", "Tax Group Components", "/fxml/tax-group-components.fxml");
    }

    @FXML
    private void openPaymentMethods() {
        openScreen("payment-methods", "Payment Methods", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openSalesChannels() {
        openScreen("sales-channels", "Sales Channels", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openOperationReasons() {
        openScreen("operation-reasons", "Order & Settlement Reasons", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openReturnReasons() {
        openScreen("return-reasons", "Return Reasons", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openDeliveryMethods() {
        openScreen("delivery-methods", "Delivery Methods", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openExpenseCategories() {
        openScreen("expense-categories", "Expense Categories", "/fxml/master-reference.fxml");
    }

    @FXML 
     private void openCustomerGroups() {
        openScreen("customer-groups", "Customer Groups", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openVendorCategories() {
        openScreen("vendor-categories", "Vendor Categories", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openLoyaltyRules() {
        openScreen("loyalty-rules", "Loyalty Rules", "/fxml/master-reference.fxml");
    }

    @FXML
    private void openOfferTypes() {
        openScreen("offer-types", "Offer Types", "/fxml/master-reference.fxml");
    }
      
    @FXML 
    private void openSettings() {
        openScreen("settings", "Settings", "/fxml/settings.fxml");
    }
    
    @FXML
    private void openAbout() {
        openScreen("about", "About Larkspur", "/fxml/about.fxml");
    }

    @FXML
    private void openApplicationInfo() {
        openScreen("application-info", "Application Info",
                "/fxml/application-info.fxml");
    }

    @FXML
    private void openContactUs() {
        openScreen("contact-us", "Contact Us", "/fxml/contact-us.fxml");
    }

    @FXML
    private void openHelpTraining() {
        openScreen("help-training", helpTrainingTitle(), "/fxml/help-training.fxml");
    }

    /**
     * The title comes from the HelpTraining bundle for the current locale. A missing bundle or key
     * raises MissingResourceException.
     */
    private String helpTrainingTitle() {
        return ResourceBundle.getBundle("i18n.HelpTraining",
                        LanguageManager.getInstance().getLocale())
                .getString("page.title");
    }

    /**
     * Screens opened from the sidebar take the business mode as their food-only flag.
     */
    private void openScreen(String id, String title, String fxml) {
        openScreenTab(id, title, fxml, billingLocked);
    }

    /**
     * Runs for new and reused tabs alike, so a screen opened earlier with one bill type is
     * re-pointed at the current one. For example, Held Bills opened from the sidebar and later
     * from a food bill's header will afterwards resume bills as food-only.
     */
    private void wireScreenCallbacks(Object controller, boolean foodOnly) {
        if (controller instanceof FoodOrdersController orders)
            orders.setOpenAction(
                    (orderId, billOrder) -> openFoodEditor(orderId, billOrder, foodOnly));
        if (controller instanceof HeldBillsController held)
            held.setResumeAction(id -> resumeHeldBill(id, foodOnly));
    }

    /**
     * Checks permission, passes the feature gates, then reuses a tab whose user data equals the
     * id, or loads the FXML, wires callbacks, tags the tab and selects it. Both the reuse and the
     * new-tab paths record the visit.
     */
    private void openScreenTab(String id, String title, String fxml, boolean foodOnly) {
        if (!isScreenPermitted(id))
            return;
        // Each feature gate refreshes its flag just before deciding, so a feature turned off since
        // the last refresh blocks the open.
        if ("channel-earnings".equals(id)) {
            refreshChannelEarningsButton();
            if (!channelEarningsEnabled)
                return;
        }
        if ("food-orders".equals(id)) {
            refreshFoodButtons();
            if (!foodOrdersEnabled)
                return;
        }
        if ("stock-exceptions".equals(id)) {
            refreshStockExceptionsButton();
            if (!stockExceptionsEnabled)
                return;
        }
        if ("fashion".equals(id)) {
            refreshFashionButton();
            if (!fashionEnabled)
                return;
        }
        if ("expiry".equals(id)) {
            refreshExpiryButtons();
            if (!expiryEnabled)
                return;
        }
        if ("consumption".equals(id) || "consumption-history".equals(id)) {
            refreshConsumptionButtons();
            if ("consumption".equals(id) && !consumptionEnabled)
                return;
            if ("consumption-history".equals(id) && !consumptionHistoryEnabled)
                return;
        }

        // Tabs are matched on their user data, so each screen slug has at most one tab opened
        // through this method.
        for (Tab tab : workspace.getTabs()) {
            if (id.equals(tab.getUserData())) {
                wireScreenCallbacks(TabActivity.controllerOf(tab), foodOnly);
                boolean wasSelected = workspace.getSelectionModel().getSelectedItem() == tab;
                workspace.getSelectionModel().select(tab);
                // Re-selecting an already-open tab does not fire the selection listener,
                // so refresh Today's Bills here.
                if (wasSelected
                        && TabActivity.controllerOf(tab) instanceof TodaysBillsController todaysBills) {
                    todaysBills.refresh();
                }
                if (tab.getProperties().get("foodOrdersController")
                        instanceof FoodOrdersController c) {
                    c.refresh();
                }
                if (tab.getProperties().get("channelEarningsController")
                        instanceof ChannelEarningsController c) {
                    c.refresh();
                }
                // Reusing a tab still counts as a visit for the recent and frequent lists.
                navigationHistory.recordVisit(id);
                return;
            }
        }

        try {
            // The shared files receive their controller through setController, which requires that
            // the FXML name no controller of its own. A report slug instead gets a controller
            // factory that returns a ShopReportController whatever class is requested.
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxml));
            if ("/fxml/master-reference.fxml".equals(fxml))
                loader.setController(new ReferenceMasterController(MasterScreen.findBySlug(id)));
            else if ("/fxml/master-sequences.fxml".equals(fxml))
                loader.setController(new SequenceConfigurationController());
            SalesReport.findBySlug(id).ifPresent(report -> loader.setControllerFactory(
                    type -> new ShopReportController(report)));
            Node content = loader.load();
            LanguageManager.getInstance().translateNode(content);
            Object controller = loader.getController();
            // Links from the pricing screen to the four tax screens. Any other target string
            // matches no case and does nothing.
            if (controller instanceof ItemPricingController itemPricing)
                itemPricing.setOpenTaxAction(target -> {
                    switch (target) {
                        case "tax" -> openTax();
                        case "tax-groups" -> openTaxGroups();
                        case "tax-rates" -> openTaxRates();
                        case "tax-group-components" -> openTaxGroupComponents();
                    }
                });
            wireScreenCallbacks(controller, foodOnly);
            // Lets the held bills list ask whether a given bill currently has a live tab.
            if (controller instanceof HeldBillsController held) {
                held.setOpenCartCheck(billId -> {
                    Tab existing = openTabsById.get(billId);
                    return existing != null && workspace.getTabs().contains(existing);
                });
            }
            if (controller instanceof PurchaseController purchase)
                purchase.setStockChangedAction(this::refreshExpiryButtons);
            if (controller instanceof ConsumptionController consumption)
                consumption.setStockChangedAction(this::refreshExpiryButtons);
            if (controller instanceof ExpiryController expiry)
                expiry.setChangedAction(this::refreshExpiryButtons);
            // Feature changes can turn whole screens on or off, so flags, food buttons, menus and
            // palette results are all rebuilt.
            if (controller instanceof BusinessFeaturesController features) {
                features.setChangedAction(() -> {
                    refreshConsumptionButtons();
                    refreshAfterFoodChange();
                    refreshPaletteResults();
                });
                // The local catalogue opens Products when permitted, otherwise Fashion.
                features.setOpenLocalCatalogue(() -> handleQuickAction(
                        NavigationCatalog.findById(isScreenPermitted("products")
                                ? "products" : "fashion")));
            }
            // Selection handlers fire on both selecting and deselecting, so each one checks
            // isSelected and refreshes only when the tab comes to the front.
            Tab tab = new Tab(title);
            if (controller instanceof GetStartedController getStarted) {
                getStarted.initializeNavigation(this::openChecklistStep, this::isScreenPermitted);
                tab.setOnSelectionChanged(event -> {
                    if (tab.isSelected())
                        getStarted.refresh();
                });
            }
            if (controller instanceof ItemPricingController pricing) {
                tab.setOnSelectionChanged(event -> {
                    if (tab.isSelected())
                        pricing.refresh();
                });
            }
            if (controller instanceof StockExceptionsController exceptions) {
                exceptions.setChangedAction(this::refreshExpiryButtons);
                tab.setOnSelectionChanged(event -> {
                    if (tab.isSelected())
                        exceptions.refresh();
                });
            }
            if (controller instanceof FoodOrdersController c)
                tab.setOnSelectionChanged(event -> {
                    if (tab.isSelected())
                        c.refresh();
                });
            if (controller instanceof ChannelEarningsController c)
                tab.setOnSelectionChanged(event -> {
                    if (tab.isSelected())
                        c.refresh();
                });
            if (controller instanceof FashionController fashion)
                tab.setOnSelectionChanged(event -> {
                    if (tab.isSelected())
                        fashion.refresh();
                });
            if (controller instanceof ExpiryController expiry)
                tab.setOnSelectionChanged(event -> {
                    if (tab.isSelected())
                        expiry.refresh();
                });
            if (controller instanceof ConsumptionHistoryController c) {
                c.setChangedAction(this::refreshExpiryButtons);
                tab.setOnSelectionChanged(event -> {
                    if (tab.isSelected())
                        c.refresh();
                });
            }
            if (controller instanceof ConsumptionController c)
                tab.setOnSelectionChanged(event -> {
                    if (tab.isSelected())
                        c.refresh();
                });
            if (controller instanceof HeldBillsController held)
                tab.setOnSelectionChanged(event -> {
                    if (tab.isSelected())
                        held.refresh();
                });
            // The user data is the reuse key checked above. The properties below let the timer,
            // the food refresh and the reuse path find controllers without TabActivity.
            tab.setUserData(id);
            TabActivity.attach(tab, controller);
            if (controller instanceof FoodOrdersController c)
                tab.getProperties().put("foodOrdersController", c);
            if (controller instanceof ChannelEarningsController c)
                tab.getProperties().put("channelEarningsController", c);
            if (controller instanceof HeldBillsController held)
                tab.getProperties().put("heldBillsController", held);
            TabActivity.setKind(tab, TabActivity.kindFor(id, fxml));
            tab.setContent(content);
            workspace.getTabs().add(tab);
            workspace.getSelectionModel().select(tab);
            navigationHistory.recordVisit(id);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The session ends before the login scene replaces the main scene.
     */
    @FXML
    private void logout() {
        UserSession.getInstance().endSession();
        showLoginScreen();
    }

    /**
     * A new Scene carries no stylesheets, so the application CSS is added again before the login
     * scene replaces the one on the current stage.
     */
    private void showLoginScreen() {
        try {
            Parent loginRoot = new FXMLLoader(getClass().getResource("/fxml/login.fxml")).load();

            Scene loginScene = new Scene(loginRoot);
            loginScene.getStylesheets().add(
                    getClass().getResource("/css/application.css").toExternalForm());

            Stage stage = (Stage) rootPane.getScene().getWindow();
            stage.setScene(loginScene);
            stage.show();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
