/*
 * Builds and runs a JavaFX settings screen, in code rather than markup, with five tabs: the
 * selected business's feature choices and category, billing settings, category and subcategory
 * mappings, starter product suggestions, and the central catalogue. Selecting a business in
 * businessCombo drives refreshFeatures, which rebuilds the feature check boxes, the category and
 * subcategory pickers and the sync status line. Selecting a profile in mappingCombo drives
 * refreshMappings in the same way. The maps featureChecks, mappingChoices and screenChecks are
 * rebuilt by those refreshes and read back by the save handlers, so each save sends exactly the
 * rows on screen. After each successful save or apply, the handler runs changedAction so the
 * caller can react.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.BillingSettingsView;
import in.ovid.retailpos.component.CentralCatalogue;
import in.ovid.retailpos.component.EnterKeySubmit;
import in.ovid.retailpos.component.MultiSelectDropdown;
import in.ovid.retailpos.component.OptionGroupEditor;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.BusinessFeatureService;
import in.ovid.retailpos.service.BusinessFeatures;
import in.ovid.retailpos.service.BusinessSubcategoryService;
import in.ovid.retailpos.service.CatalogService;
import in.ovid.retailpos.service.ConsumptionService;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.ProductCatalogService;
import in.ovid.retailpos.service.UserSession;
import in.ovid.retailpos.sync.OutboundSyncService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Widgets are fields because the refresh methods and the button handlers share them; only rootPane
 * is injected, and everything else is created here and laid out in initialize.
 */
public class BusinessFeaturesController {

    /**
     * Injected from the view; initialize places the tab pane at its centre, and its scene property
     * starts and stops the sync-status timer.
     */
    @FXML private BorderPane rootPane;

    private final ConsumptionService consumptionService = new ConsumptionService();
    /**
     * Stores each business's on/off feature choices and applies presets and defaults;
     * mappingService holds the category and subcategory profiles that decide which modules a
     * business is offered.
     */
    private final BusinessFeatures featureService = new BusinessFeatures();
    private final BusinessFeatureService mappingService = new BusinessFeatureService();
    private final ComboBox<ConsumptionService.BusinessSummary> businessCombo = new ComboBox<>();
    private final TextField businessNameField = new TextField();
    private final VBox featuresBox = new VBox(10);
    private final VBox defaultsBox = new VBox(10);
    private final VBox screensBox = new VBox(10);
    private final ComboBox<BusinessFeatureService.BusinessProfile> mappingCombo = new ComboBox<>();
    /**
     * Module code to check box, in display order; refreshFeatures rebuilds it and the Save
     * Features handler sends every entry, including disabled core boxes.
     */
    private final Map<String, CheckBox> featureChecks = new LinkedHashMap<>();
    /**
     * Module code to the Available and Default on boxes of the profile shown in mappingCombo;
     * refreshMappings rebuilds it.
     */
    private final Map<String, MappingChoice> mappingChoices = new LinkedHashMap<>();
    /**
     * Screen code to check box; the box text is sent back as the screen title when the mapping is
     * saved.
     */
    private final Map<String, CheckBox> screenChecks = new LinkedHashMap<>();
    private final Label featureStatus = new Label();
    private final Label mappingStatus = new Label();
    private final Label categoryHint = new Label();
    /**
     * Reads a business's stored category and subcategory codes, lists the options, and adds
     * subcategories.
     */
    private final in.ovid.retailpos.service.BusinessSubcategoryService categoryService =
            new in.ovid.retailpos.service.BusinessSubcategoryService();
    private final ComboBox<in.ovid.retailpos.service.BusinessSubcategoryService.ProfileOption>
            categoryCombo = new ComboBox<>();
    /**
     * The picker lists each option by its name.
     */
    private final MultiSelectDropdown<in.ovid.retailpos.service.BusinessSubcategoryService.ProfileOption>
            subcategoryPicker = new MultiSelectDropdown<>(
                    in.ovid.retailpos.service.BusinessSubcategoryService.ProfileOption::name);
    private final Label categoryStatus = new Label();
    /**
     * Starts as a no-op so handlers can run it without a null check before the caller sets one.
     */
    private Runnable changedAction = () -> {};
    private Runnable openLocalCatalogue = () -> {};
    /**
     * Assigned at the end of initialize; the two show methods below need initialize to have run
     * first, or tabPane is still null.
     */
    private TabPane tabPane;
    private Tab billingTab;
    private Tab centralTab;

    /** Runs after feature or mapping changes are saved. */
    public void setChangedAction(Runnable changedAction) {
        // Handlers look up this field each time they run, so a replacement takes effect on the
        // next save.
        this.changedAction = changedAction;
    }

    /** Sets the action the central catalogue uses to open the local catalogue. */
    public void setOpenLocalCatalogue(Runnable openLocalCatalogue) {
        // The central catalogue reaches this through a lambda that reads the field on each call,
        // so setting it after initialize still works.
        this.openLocalCatalogue = openLocalCatalogue;
    }

    /** Selects the central catalogue tab. */
    public void showCentralCatalogue() {
        tabPane.getSelectionModel().select(centralTab);
    }

    /** Selects the billing settings tab. */
    public void showBillingSettings() {
        tabPane.getSelectionModel().select(billingTab);
    }

    /**
     * Called by the FXML loader once rootPane is injected. It builds all five tabs, loads the
     * mapping profiles and then the businesses, in that order.
     */
    @FXML
    public void initialize() {
        Label title = new Label("Business Features");
        title.getStyleClass().add("page-title");
        Label intro = createHintLabel("Tell us how this business operates, then select Save Features. Your choices control the related menus and Get Started steps.");

        businessCombo.setId("business-feature-store");
        mappingCombo.setId("business-profile-picker");
        // When a business changes, rebuild its features and move mappingCombo to that business's
        // primary profile, which in turn rebuilds the mapping rows; if there is no primary
        // profile, the mapping selection stays as it was.
        businessCombo.valueProperty().addListener((obs, old, value) -> {
            refreshFeatures();
            try {
                BusinessFeatureService.BusinessProfile profile = value == null
                        ? null : mappingService.primaryProfile(value.id());
                if (profile != null) mappingCombo.setValue(profile);
            } catch (Exception ex) { ConsumptionController.showError(featureStatus, ex); }
        });
        businessNameField.setPromptText("Business name for first-time setup");
        VBox nameBox = ConsumptionController.labeledField("Business name", businessNameField);
        // The name field shows only while no business exists, which is first-time setup; binding
        // managed to visible stops the hidden box from taking up layout space.
        nameBox.visibleProperty().bind(Bindings.isEmpty(businessCombo.getItems()));
        nameBox.managedProperty().bind(nameBox.visibleProperty());

        Button saveButton = new Button("Save Features");
        saveButton.setId("save-business-features");
        saveButton.getStyleClass().add("primary-button");
        // Runs the permission check first. With no business selected it creates one from the typed
        // name and uses the new id. It then saves every check box state and reloads the list with
        // that id selected.
        saveButton.setOnAction(event -> {
            try {
                snapshotSettings();
                long businessId = businessCombo.getValue() == null
                        ? consumptionService.createBusiness(businessNameField.getText())
                        : businessCombo.getValue().id();
                LinkedHashMap<String, Boolean> choices = new LinkedHashMap<>();
                // Every shown module is sent with its current true or false, not just the ticked
                // ones.
                featureChecks.forEach((code, check) -> choices.put(code, check.isSelected()));
                featureService.saveFeatures(businessId, choices);
                reloadBusinesses(businessId);
                changedAction.run();
                featureStatus.setText("Features saved. Existing data and history are retained.");
            } catch (Exception ex) { ConsumptionController.showError(featureStatus, ex); }
        });
        Button defaultsButton = new Button("Apply Category Defaults");
        // Does nothing without a business. Otherwise it overwrites this business's selections with
        // the module defaults of its mapped category and subcategories, then re-reads the boxes,
        // since the business selection itself has not changed.
        defaultsButton.setOnAction(event -> {
            try {
                snapshotSettings();
                if (businessCombo.getValue() == null) return;
                long id = businessCombo.getValue().id();
                featureService.applyDefaults(id, mappingService.moduleDefaults(id));
                refreshFeatures();
                changedAction.run();
                featureStatus.setText("Category defaults applied to this business. Existing data and history are retained.");
            } catch (Exception ex) { ConsumptionController.showError(featureStatus, ex); }
        });
        // Each preset button asks for confirmation and can apply several feature settings in one
        // step; see presetButton.
        Button fastCounterButton = presetButton(BusinessFeatures.FeaturePreset.FAST_COUNTER);
        Button kitchenButton = presetButton(BusinessFeatures.FeaturePreset.KITCHEN_PACKING);
        Button tableButton = presetButton(BusinessFeatures.FeaturePreset.TABLE_SERVICE);
        Button foodOptionsButton = new Button("Food Item Options");
        // Disabled while no business is selected, so the handler's getValue().id() has a business
        // to read.
        foodOptionsButton.disableProperty().bind(businessCombo.valueProperty().isNull());
        foodOptionsButton.setOnAction(event -> {
            try {
                snapshotSettings();
                Dialog<Void> dialog = new Dialog<>();
                dialog.setTitle("Food Item Options");
                // The editor is scoped to the selected business and the signed-in user id, and
                // showAndWait blocks until the dialog is closed.
                OptionGroupEditor editor = new OptionGroupEditor(
                        businessCombo.getValue().id(), UserSession.getInstance().getUserId());
                ScrollPane optionsPane = new ScrollPane(editor);
                optionsPane.setFitToWidth(true);
                optionsPane.setPrefViewportHeight(570);
                dialog.getDialogPane().setContent(optionsPane);
                dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
                dialog.showAndWait();
            } catch (Exception ex) { ConsumptionController.showError(featureStatus, ex); }
        });

        categoryCombo.setId("business-local-category");
        subcategoryPicker.setId("business-add-subcategories");
        categoryCombo.setMaxWidth(Double.MAX_VALUE);
        // Choosing a category replaces the subcategory choices with that category's list.
        categoryCombo.valueProperty().addListener((obs, old, value) -> refreshSubcategories());
        Button addSubcategoriesButton = new Button("Add Subcategories");
        addSubcategoriesButton.setId("business-save-subcategories");
        // Needs both a business and a category. It sends the codes of the picked subcategories,
        // then refreshes features, because the new subcategories can change which modules and hint
        // the business gets, and finally updates the sync line.
        addSubcategoriesButton.setOnAction(event -> {
            try {
                if (businessCombo.getValue() == null || categoryCombo.getValue() == null) {
                    throw new IllegalArgumentException("Set up your local business and choose a category first.");
                }
                categoryService.addSubcategories(businessCombo.getValue().id(),
                        categoryCombo.getValue().code(),
                        subcategoryPicker.getSelectedItems().stream()
                                .map(in.ovid.retailpos.service.BusinessSubcategoryService.ProfileOption::code)
                                .toList());
                refreshFeatures();
                changedAction.run();
                refreshSyncStatus();
            } catch (Exception ex) { ConsumptionController.showError(featureStatus, ex); }
        });
        Button retrySyncButton = new Button("Retry Online Sync");
        retrySyncButton.setOnAction(event -> {
            // Asks the shared outbound sync service to retry now, then shows the status it reports
            // afterwards.
            OutboundSyncService.getInstance().retryNow();
            refreshSyncStatus();
        });
        categoryStatus.setWrapText(true);
        VBox categoryRow = new VBox(10,
                ConsumptionController.labeledField("Business category", categoryCombo),
                ConsumptionController.labeledField("Additional subcategories", subcategoryPicker),
                addSubcategoriesButton,
                createHintLabel("Saved on this POS first. Changes sync to Central automatically when an online owner session is available. Central never replaces your local business settings."),
                categoryStatus, retrySyncButton);
        // Polls the sync status every two seconds, with no end. The scene listener plays it when
        // rootPane is attached to a scene and stops it when detached, so a screen that has been
        // removed does not keep polling.
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(2), event -> refreshSyncStatus()));
        timeline.setCycleCount(Timeline.INDEFINITE);
        rootPane.sceneProperty().addListener((obs, oldScene, scene) -> {
            if (scene == null) timeline.stop(); else timeline.play();
        });

        // The fields appear in this order on the This Business tab, with the category row above
        // the feature questions it affects.
        VBox thisBusinessContent = new VBox(14);
        thisBusinessContent.getChildren().addAll(title, intro,
                ConsumptionController.labeledField("Business", businessCombo), categoryHint,
                nameBox, categoryRow, featuresBox,
                createHintLabel("Past food orders, expiry records, fashion stock and consumption history remain accessible when a feature is disabled. New operations use the current feature selection."),
                saveButton, defaultsButton, fastCounterButton, kitchenButton, tableButton, foodOptionsButton,
                createHintLabel("Apply Category Defaults replaces this business’s current feature selections with its category and subcategory defaults."),
                featureStatus);

        // A new profile clears and rebuilds the mapping rows and the screen list.
        mappingCombo.valueProperty().addListener((obs, old, value) -> refreshMappings());
        Button saveMappingButton = new Button("Save Business Mapping");
        saveMappingButton.getStyleClass().add("primary-button");
        // Returns silently without a profile. Each row keeps the code, name and core flag of the
        // rule it was loaded from and takes availability and default from its two boxes. After
        // saving, the business's features are refreshed, since availability changes which
        // questions it is offered.
        saveMappingButton.setOnAction(event -> {
            try {
                if (mappingCombo.getValue() == null) return;
                List<BusinessFeatureService.ModuleFeature> edits = mappingChoices.values().stream()
                        .map(entry -> new BusinessFeatureService.ModuleFeature(
                                entry.rule().code(), entry.rule().name(), entry.available().isSelected(),
                                entry.defaults().isSelected(), entry.rule().core()))
                        .toList();
                mappingService.saveProfile(mappingCombo.getValue().id(), edits,
                        screenChecks.entrySet().stream().map(entry -> new BusinessFeatureService.ScreenSetting(
                                entry.getKey(), entry.getValue().getText(), entry.getValue().isSelected())).toList());
                refreshFeatures();
                changedAction.run();
                mappingStatus.setText("Mapping saved locally. Availability applies now; defaults apply to new store selections. Existing choices and history are retained.");
            } catch (Exception ex) { ConsumptionController.showError(mappingStatus, ex); }
        });
        // Both sections start collapsed; their contents are filled by refreshMappings whether
        // expanded or not.
        TitledPane featuresPane = new TitledPane("Features and defaults", defaultsBox);
        TitledPane screensPane = new TitledPane("Screens and masters", screensBox);
        featuresPane.setExpanded(false);
        screensPane.setExpanded(false);
        VBox mappingContent = new VBox(14,
                createHintLabel("Category rules apply to all its subcategories. Subcategory rules override the category. Saving a subcategory stores its displayed choices as explicit overrides."),
                ConsumptionController.labeledField("Business category / subcategory", mappingCombo),
                createHintLabel("Available controls whether a feature can be used. Default on controls the initial selection for a new store. Core billing features remain available."),
                featuresPane,
                createHintLabel("Show only the screens this business uses. A shown screen also needs its feature enabled. Unused screens stay out of menus, search and shortcuts."),
                screensPane,
                saveMappingButton, mappingStatus);
        // Pressing Enter inside each region submits that region's own button.
        EnterKeySubmit.setSubmitButton(categoryRow, addSubcategoriesButton);
        EnterKeySubmit.setSubmitButton(thisBusinessContent, saveButton);
        EnterKeySubmit.setSubmitButton(mappingContent, saveMappingButton);
        Tab thisBusinessTab = new Tab("This Business", wrapInScroll(thisBusinessContent));
        Tab mappingsTab = new Tab("Business Mappings", wrapInScroll(mappingContent));
        thisBusinessTab.setClosable(false);
        mappingsTab.setClosable(false);
        // The billing tab hosts the settings view in a width-fitting scroll pane, like the other
        // tabs.
        ScrollPane billingScroll = new ScrollPane(new BillingSettingsView());
        billingScroll.setFitToWidth(true);
        billingTab = new Tab("Billing settings", billingScroll);
        billingTab.setClosable(false);
        // Suggestions live in starterItems, and the list shows them through filteredItems so the
        // search can hide rows without removing them.
        ListView<ProductCatalogService.StarterSuggestion> starterList = new ListView<>();
        starterList.setId("starter-products-list");
        starterList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        starterList.setPrefHeight(380);
        ObservableList<ProductCatalogService.StarterSuggestion> starterItems = FXCollections.observableArrayList();
        FilteredList<ProductCatalogService.StarterSuggestion> filteredItems = new FilteredList<>(starterItems, item -> true);
        starterList.setItems(filteredItems);
        TextField starterSearch = new TextField();
        starterSearch.setId("starter-search");
        starterSearch.setPromptText("Search products or materials");
        // Clearing the selection first stops rows hidden by the new filter from being included in
        // the add actions. The query is trimmed and lower-cased with the ROOT locale and matched
        // against each item's toString, so " Rice " matches an item shown as "Basmati Rice"; an
        // empty query matches every item.
        starterSearch.textProperty().addListener((obs, old, value) -> {
            starterList.getSelectionModel().clearSelection();
            String query = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
            filteredItems.setPredicate(item -> item.toString()
                    .toLowerCase(java.util.Locale.ROOT).contains(query));
        });
        Label starterStatus = createHintLabel("Select a business type to see suggested items.");
        starterStatus.setId("starter-status");
        ProductCatalogService productCatalog = new ProductCatalogService();
        FlowPane cuisinePane = new FlowPane(12, 6);
        cuisinePane.setId("restaurant-cuisines");
        Label cuisineHint = createHintLabel("Restaurant cuisines: select all that apply and save to create missing material and dish drafts. Previously added products stay in Products.");
        Button saveCuisinesButton = new Button("Save restaurant cuisines");
        saveCuisinesButton.setId("restaurant-cuisines-save");
        VBox cuisineSection = new VBox(6, cuisineHint, cuisinePane, saveCuisinesButton);
        cuisineSection.setVisible(false);
        cuisineSection.setManaged(false);
        // With no business it empties the list and hides the cuisine section. Otherwise it
        // rebuilds one check box per cuisine, with the cuisine code in its user data, and shows
        // the section only when the list is non-empty. It then reloads the suggestions, whose rows
        // report whether they already exist.
        Runnable refreshStarters = () -> {
            try {
                if (businessCombo.getValue() == null) {
                    starterItems.clear();
                    cuisineSection.setVisible(false);
                    cuisineSection.setManaged(false);
                    return;
                }
                java.util.List<ProductCatalogService.RestaurantCuisine> cuisines =
                        productCatalog.listRestaurantCuisines(
                                businessCombo.getValue().id(), UserSession.getInstance().getUserId());
                cuisinePane.getChildren().clear();
                for (ProductCatalogService.RestaurantCuisine cuisine : cuisines) {
                    CheckBox box = new CheckBox(cuisine.name());
                    box.setId("restaurant-cuisine-" + cuisine.code());
                    // The code is kept on the box so the save handler can read it back without a
                    // second lookup.
                    box.setUserData(cuisine.code());
                    box.setSelected(cuisine.selected());
                    cuisinePane.getChildren().add(box);
                }
                // Visible and managed move together so a restaurant-less business has no empty gap
                // above the search box.
                cuisineSection.setVisible(!cuisines.isEmpty());
                cuisineSection.setManaged(!cuisines.isEmpty());
                starterItems.setAll(productCatalog.listSuggestions(
                        businessCombo.getValue().id(), UserSession.getInstance().getUserId()));
                starterStatus.setText(cuisines.isEmpty()
                        ? "Select the items your shop uses."
                        : "Save your cuisine choices, then select the items your restaurant uses.");
            } catch (Exception ex) {
                ConsumptionController.showError(starterStatus, ex);
            }
        };
        // Reads the codes of the ticked boxes in cuisinePane, which holds only the check boxes
        // added by refreshStarters. It asks the catalogue to add drafts for them, then refreshes
        // and reports the row count it returns.
        saveCuisinesButton.setOnAction(event -> {
            try {
                if (businessCombo.getValue() == null) {
                    throw new IllegalArgumentException("Select a business first.");
                }
                java.util.List<String> selectedCodes = cuisinePane.getChildren().stream()
                        .map(node -> (CheckBox) node)
                        .filter(CheckBox::isSelected)
                        .map(cuisine -> (String) cuisine.getUserData())
                        .toList();
                int rows = productCatalog.addRestaurantStarterProducts(
                        businessCombo.getValue().id(), UserSession.getInstance().getUserId(),
                        selectedCodes);
                // Cleared before the reload so no old selection is left attached to the replaced
                // items.
                starterList.getSelectionModel().clearSelection();
                refreshStarters.run();
                starterStatus.setText(rows
                        + " matching material and dish drafts added. Review products, prices, taxes and stock settings before activating.");
            } catch (Exception ex) {
                ConsumptionController.showError(starterStatus, ex);
            }
        });
        Button refreshSuggestionsButton = new Button("Refresh suggestions");
        refreshSuggestionsButton.setOnAction(event -> refreshStarters.run());
        Button addSelectedButton = new Button("Add selected items");
        addSelectedButton.setId("starter-products-add");
        // The selection is copied before the call because refreshStarters replaces the items and
        // would change the live selection list. An empty selection is sent as an empty list, and
        // the message shows the count addSuggestions returns.
        addSelectedButton.setOnAction(event -> {
            try {
                if (businessCombo.getValue() == null) {
                    throw new IllegalArgumentException("Select a business first.");
                }
                int added = productCatalog.addSuggestions(businessCombo.getValue().id(),
                        UserSession.getInstance().getUserId(),
                        List.copyOf(starterList.getSelectionModel().getSelectedItems()));
                refreshStarters.run();
                starterStatus.setText(added
                        + " items added as inactive drafts. Review prices, tax and unit in Products before activating.");
            } catch (Exception ex) {
                ConsumptionController.showError(starterStatus, ex);
            }
        });
        Button priceAndAddButton = new Button("Price and add for sale");
        priceAndAddButton.setId("starter-products-sale");
        // Each check below must pass before any price is asked for: a business, exactly one
        // selected row, a finished product rather than a material, not perishable, and not already
        // in Products.
        priceAndAddButton.setOnAction(event -> {
            try {
                if (businessCombo.getValue() == null) {
                    throw new IllegalArgumentException("Select a business first.");
                }
                List<ProductCatalogService.StarterSuggestion> selected =
                        List.copyOf(starterList.getSelectionModel().getSelectedItems());
                // Two or more selected rows, or none, stop here, because one price is asked for
                // one item.
                if (selected.size() != 1) {
                    throw new IllegalArgumentException("Select exactly one finished product to price.");
                }
                ProductCatalogService.StarterSuggestion item = selected.getFirst();
                if (!item.kind().equals("GOODS")) {
                    throw new IllegalArgumentException("Select a finished product; materials are added as drafts.");
                }
                if (item.perishable()) {
                    throw new IllegalArgumentException(
                            "Add as a draft, set price and tax, activate, then receive stock with the labelled expiry before selling.");
                }
                if (item.exists()) {
                    throw new IllegalArgumentException("This item is already in Products; edit it there.");
                }
                TextInputDialog prompt = new TextInputDialog();
                prompt.setTitle("Set selling price");
                prompt.setHeaderText(item.name());
                prompt.setContentText("Selling price (no tax or stock tracking):");
                // Cancelling the dialog leaves the response empty, and nothing is added.
                Optional<String> response = ThemedDialogs.showDialog(prompt);
                if (response.isEmpty()) return;
                // The trimmed text is parsed by the billing settings parser; text it rejects ends
                // up in the catch block below.
                BigDecimal price = BillingSettingsService.parseAmount(response.get().trim());
                int rows = productCatalog.addSingleSuggestion(businessCombo.getValue().id(),
                        UserSession.getInstance().getUserId(), item, price);
                refreshStarters.run();
                // One row means the item was created; any other count is reported as already
                // existing.
                starterStatus.setText(rows == 1
                        ? item.name() + " is ready for billing with no tax or inventory tracking. Set tax and stock tracking in Products if needed."
                        : "The item already exists in Products.");
            } catch (Exception ex) {
                ConsumptionController.showError(starterStatus, ex);
            }
        });
        VBox starterContent = new VBox(10,
                createHintLabel("Search and choose items your shop uses. Add selected items as inactive drafts, or price one finished product for billing with no tax or inventory tracking. Configure billing settings first. Search clears the current selection. Garment styles use Fashion Catalog."),
                cuisineSection, starterSearch, starterList,
                new HBox(8, refreshSuggestionsButton, addSelectedButton, priceAndAddButton),
                starterStatus);
        // Same padding as wrapInScroll gives, but without a scroll pane, since the list scrolls
        // itself.
        starterContent.setPadding(new Insets(18, 20, 18, 20));
        Tab starterTab = new Tab("Starter products", starterContent);
        starterTab.setClosable(false);
        // Selection events fire on both select and deselect, so the isSelected check reloads
        // suggestions only when the tab is entered, and on every entry.
        starterTab.setOnSelectionChanged(event -> {
            if (starterTab.isSelected()) refreshStarters.run();
        });
        // The lambdas read businessCombo, changedAction and openLocalCatalogue at call time;
        // passing changedAction directly would capture the no-op default before the caller's
        // setter runs.
        CentralCatalogue centralCatalogue = new CentralCatalogue(
                () -> businessCombo.getValue() == null ? null : businessCombo.getValue().id(),
                () -> changedAction.run(), () -> openLocalCatalogue.run());
        centralTab = new Tab("Central catalogue", centralCatalogue);
        centralTab.setClosable(false);
        // The loaded flag in the tab's own properties map makes loadCategories run on the first
        // selection only.
        centralTab.setOnSelectionChanged(event -> {
            if (centralTab.isSelected() && !Boolean.TRUE.equals(centralTab.getProperties().get("loaded"))) {
                centralTab.getProperties().put("loaded", true);
                centralCatalogue.loadCategories();
            }
        });
        // The first tab, This Business, is the one selected when the screen opens.
        tabPane = new TabPane(thisBusinessTab, billingTab, mappingsTab, starterTab, centralTab);
        rootPane.setCenter(tabPane);

        // Profiles are loaded and the first selected before businesses are loaded, so the selected
        // business's primary profile can then replace this default selection.
        try {
            mappingCombo.getItems().setAll(mappingService.listProfiles());
            mappingCombo.getSelectionModel().selectFirst();
        } catch (Exception ex) { ConsumptionController.showError(mappingStatus, ex); }
        // Null selects the first business, if any, which fills in the feature list through the
        // combo listener.
        reloadBusinesses(null);
        // Called last, once the whole tab pane sits inside rootPane.
        LanguageManager.getInstance().registerNode(rootPane);
    }

    /**
     * Clears the old boxes first, so a null business leaves an empty list. For a business it sets
     * the type hint and category, rebuilds the subcategory picker and sync line, then adds one
     * question per module available to the business.
     */
    private void refreshFeatures() {
        featuresBox.getChildren().clear();
        featureChecks.clear();
        ConsumptionService.BusinessSummary business = businessCombo.getValue();
        if (business == null) return;
        try {
            String profileName = mappingService.describeBusinessType(business.id());
            categoryHint.setText(profileName == null
                    ? "Choose your local business category and subcategories." : profileName);
            String categoryCode = categoryService.findCategoryCode(business.id());
            categoryCombo.getItems().setAll(categoryService.listCategories());
            // Picks the category whose code matches the stored one; with no match the combo is
            // left empty.
            categoryCombo.setValue(categoryCombo.getItems().stream()
                    .filter(category -> category.code().equals(categoryCode))
                    .findFirst().orElse(null));
            // Once a category is stored it can no longer be changed here; only subcategories can
            // be added.
            categoryCombo.setDisable(!categoryCode.isBlank());
            // Called directly as well, because setValue with an unchanged category does not fire
            // the category listener.
            refreshSubcategories();
            refreshSyncStatus();
            for (BusinessFeatureService.ModuleFeature capability : mappingService.availableModules(business.id())) {
                boolean tracking = "FOOD_TABLES".equals(capability.code());
                boolean waiter = "FOOD_WAITERS".equals(capability.code());
                // Known module codes get a plain question; any other code falls back to the
                // module's own name.
                String promptText = switch (capability.code()) {
                    case "FOOD_TABLES" -> "Do you offer dine-in?";
                    case "FOOD_WAITERS" -> "Do you assign waiters to dine-in orders?";
                    case "FOOD_ORDERS" -> "Do you take food orders before billing?";
                    case "FOOD_TICKETS" -> "Do you print kitchen or pickup tickets when billing?";
                    case "INVENTORY" -> "Do you track stock in Lumen Till?";
                    case "PURCHASE" -> "Do you record purchase receipts in Lumen Till?";
                    case "SUPPLIER" -> "Do you keep a supplier list in Lumen Till?";
                    case "ECOMMERCE" -> "Do you take orders through your own website or online store?";
                    case "SOCIAL_ORDERS" -> "Do you take orders through social media or messaging apps?";
                    case "DELIVERY_PLATFORMS" ->
                            "Do you partner with delivery platforms such as Zomato or Swiggy?";
                    case "SALES_CHANNELS" -> "Do you track additional sales sources?";
                    case "SERVICE" -> "Do you sell services?";
                    case "CUSTOMER" -> "Do you keep customer records?";
                    case "LOYALTY" -> "Do you offer a loyalty programme?";
                    case "EXPENSE" -> "Do you record business expenses in Lumen Till?";
                    case "QUICK_BILLING" -> "Do you use quick item buttons at the counter?";
                    case "FASHION" -> "Do you manage garments or footwear by style, colour and size?";
                    case "VARIANTS" -> "Do you sell items with variants such as size or colour?";
                    case "BATCH" -> "Do you track stock by batch or lot?";
                    case "EXPIRY" -> "Do you track expiry dates and dispose of expired stock?";
                    case "CONSUMPTION" -> "Do you issue stock for internal use or food preparation?";
                    case "STOCK_EXCEPTIONS" -> "Do you record damaged, missing or clearance stock?";
                    case "SERIAL" -> "Do you track individual serial numbers?";
                    case "WARRANTY" -> "Do you track product warranties?";
                    default -> capability.name();
                };
                CheckBox check = new CheckBox(promptText);
                check.setId("feature-" + capability.code());
                // Table and waiter questions are read through the default-enabled check.
                check.setSelected(tracking || waiter
                        ? featureService.isDefaultEnabled(business.id(), capability.code())
                        : featureService.isEnabled(business.id(), capability.code()));
                // A core module that is on cannot be turned off here, while a core module that is
                // off stays editable.
                check.setDisable(capability.core() && check.isSelected());
                featureChecks.put(capability.code(), check);
                featuresBox.getChildren().add(check);
            }
            // Looked up by code after the loop, since either module may be missing for this
            // business.
            CheckBox tableTracking = featureChecks.get("FOOD_TABLES");
            CheckBox waiterTracking = featureChecks.get("FOOD_WAITERS");
            // The waiter question shows only while the dine-in box is ticked. A hidden waiter box
            // keeps its state and is still sent on save, because it stays in featureChecks.
            if (tableTracking != null && waiterTracking != null) {
                waiterTracking.visibleProperty().bind(tableTracking.selectedProperty());
                waiterTracking.managedProperty().bind(waiterTracking.visibleProperty());
            }
        } catch (Exception ex) { ConsumptionController.showError(featureStatus, ex); }
    }

    /**
     * Offers only the selected category's subcategories that this business does not already have.
     * For example, with A, B and C in the category and B assigned, it offers A and C. Any earlier
     * picks are cleared.
     */
    private void refreshSubcategories() {
        try {
            in.ovid.retailpos.service.BusinessSubcategoryService.ProfileOption category =
                    categoryCombo.getValue();
            Set<String> existingSubcategories = businessCombo.getValue() == null ? Set.of()
                    : categoryService.findSubcategoryCodes(businessCombo.getValue().id());
            // Do not offer subcategories already assigned to this business.
            subcategoryPicker.setAllItems(category == null ? List.of()
                    : categoryService.listSubcategories(category.code()).stream()
                            .filter(subcategory -> !existingSubcategories.contains(subcategory.code()))
                            .toList());
            subcategoryPicker.setSelectedItems(List.of());
        } catch (Exception ex) { ConsumptionController.showError(categoryStatus, ex); }
    }

    /**
     * Does nothing without a business. A blank stored category gives a prompt, and otherwise the
     * line shows the sync status for the business id as text. The two-second timer calls this, so
     * it queries the category each tick.
     */
    private void refreshSyncStatus() {
        if (businessCombo.getValue() == null) return;
        try {
            categoryStatus.setText(categoryService.findCategoryCode(businessCombo.getValue().id())
                    .isBlank() ? "Choose your business category and subcategories locally."
                    : OutboundSyncService.describeStatus(Long.toString(businessCombo.getValue().id())));
        } catch (Exception ex) { ConsumptionController.showError(categoryStatus, ex); }
    }

    /**
     * Clears rows, maps and the status first, so a null profile leaves both sections empty.
     */
    private void refreshMappings() {
        defaultsBox.getChildren().clear();
        screensBox.getChildren().clear();
        mappingChoices.clear();
        screenChecks.clear();
        mappingStatus.setText("");
        if (mappingCombo.getValue() == null) return;
        try {
            for (BusinessFeatureService.ModuleFeature capability : mappingService.profileModules(mappingCombo.getValue().id())) {
                CheckBox available = new CheckBox("Available");
                CheckBox defaults = new CheckBox("Default on");
                available.setSelected(capability.available());
                defaults.setSelected(capability.defaultEnabled());
                // Core rules are locked in both boxes, and the save handler still sends their
                // loaded flags.
                available.setDisable(capability.core());
                defaults.setDisable(capability.core());
                // These listeners keep Default on within Available: unticking Available clears
                // Default on, and ticking Default on ticks Available. They are added after the
                // loaded values are set, so a stored row with default on but not available is
                // shown as stored until either box is touched.
                available.selectedProperty().addListener((obs, old, value) -> {
                    if (!value) defaults.setSelected(false);
                });
                defaults.selectedProperty().addListener((obs, old, value) -> {
                    if (value) available.setSelected(true);
                });
                Label name = new Label(capability.name());
                name.setMinWidth(220);
                name.setWrapText(true);
                defaultsBox.getChildren().add(new HBox(18, name, available, defaults));
                mappingChoices.put(capability.code(), new MappingChoice(capability, available, defaults));
            }
            // One check box per screen, ticked when the profile shows that screen.
            for (BusinessFeatureService.ScreenSetting screen : mappingService.profileScreens(mappingCombo.getValue().id())) {
                CheckBox check = new CheckBox(screen.title());
                check.setSelected(screen.shown());
                screenChecks.put(screen.code(), check);
                screensBox.getChildren().add(check);
            }
        } catch (Exception ex) { ConsumptionController.showError(mappingStatus, ex); }
    }

    /**
     * Replaces the list and selects the business with selectedId. If none matches, or selectedId
     * is null, it selects the first business, and with an empty list the selection is null. The
     * null test keeps the Long from being unboxed when it is null.
     */
    private void reloadBusinesses(Long selectedId) {
        try {
            businessCombo.getItems().setAll(consumptionService.listBusinesses());
            businessCombo.setValue(businessCombo.getItems().stream()
                    .filter(business -> selectedId != null && business.id() == selectedId)
                    .findFirst()
                    .orElse(businessCombo.getItems().isEmpty() ? null : businessCombo.getItems().getFirst()));
            // An empty list leaves no selection, which also makes the name field visible through
            // its binding.
            if (businessCombo.getValue() == null) {
                featureStatus.setText("Enter your business name to set up features.");
            }
        } catch (Exception ex) { ConsumptionController.showError(featureStatus, ex); }
    }

    private static Label createHintLabel(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        return label;
    }

    /**
     * Sets the padding on the content itself before wrapping, so the same VBox should not be
     * passed twice.
     */
    private static ScrollPane wrapInScroll(VBox content) {
        content.setPadding(new Insets(18, 20, 18, 20));
        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        return scrollPane;
    }

    /**
     * Builds one preset button. The id comes from the title, so "Fast counter" becomes
     * "apply-fast-counter". The button is disabled while no business is selected.
     */
    private Button presetButton(BusinessFeatures.FeaturePreset preset) {
        String title = switch (preset) {
            case FAST_COUNTER -> "Fast counter";
            case KITCHEN_PACKING -> "Kitchen and packing";
            case TABLE_SERVICE -> "Table service";
        };
        Button button = new Button("Apply " + title + " preset");
        button.setId("apply-" + title.toLowerCase(java.util.Locale.ROOT).replace(' ', '-'));
        button.disableProperty().bind(businessCombo.valueProperty().isNull());
        button.setOnAction(event -> {
            CheckBox packing = new CheckBox("Require packing before pickup");
            // Pre-ticked only for kitchen and packing. For table service the box is never added to
            // the dialog and stays unticked, so false is passed.
            packing.setSelected(preset == BusinessFeatures.FeaturePreset.KITCHEN_PACKING);
            Dialog<ButtonType> confirmation = new Dialog<>();
            confirmation.setTitle(title);
            String guidance = switch (preset) {
                case FAST_COUNTER -> "Enable Quick Billing, pay-first tickets and order-first service. New orders use one shared Kitchen display. Walk-ins can order without a customer or table.";
                case KITCHEN_PACKING -> "Enable pay-first tickets and order-first service. Each kitchen receives its assigned items. Pickup shows Ready after all kitchens finish and any required packing is complete.";
                case TABLE_SERVICE -> "Enable food orders and tables. New orders start as dine-in. Staff can add rounds to an open check, serve and take payment later.";
            };
            VBox dialogBox = new VBox(10, createHintLabel(guidance));
            if (preset != BusinessFeatures.FeaturePreset.TABLE_SERVICE) {
                dialogBox.getChildren().add(packing);
            }
            confirmation.getDialogPane().setContent(dialogBox);
            confirmation.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            // Closing the dialog without a button gives no result, which is treated as Cancel, and
            // nothing is applied.
            if (confirmation.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            try {
                long businessId = businessCombo.getValue().id();
                Long userId = UserSession.getInstance().getUserId();
                // The preset, the packing flag and the signed-in user are applied to the selected
                // business, then the boxes are re-read.
                featureService.applyPreset(businessId, packing.isSelected(), preset, userId);
                refreshFeatures();
                changedAction.run();
                // The status line ends with the next setup step for the chosen preset.
                String setupStep = switch (preset) {
                    case FAST_COUNTER ->
                            "In Food Orders → Queue displays, pair a Kitchen device for station Kitchen and a Customer display.";
                    case KITCHEN_PACKING ->
                            "In Food Orders → Queue displays, assign product routes and pair the station and pickup displays.";
                    case TABLE_SERVICE ->
                            "In Food Orders, choose New table order or select an open table check to add another round.";
                };
                featureStatus.setText(title + " applied. " + setupStep);
            } catch (Exception exception) { ConsumptionController.showError(featureStatus, exception); }
        });
        return button;
    }

    /**
     * Opens a connection only long enough to run the SETTINGS permission check for the signed-in
     * user. If the check throws, the caller's catch block reports it and the change is skipped.
     */
    private static void snapshotSettings() throws java.sql.SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            CatalogService.requirePermission(connection,
                    UserSession.getInstance().getUserId(), "SETTINGS");
        }
    }

    /**
     * Pairs a loaded rule with its two boxes, so saving can keep the rule's code, name and core
     * flag while taking the edited flags from the boxes.
     */
    private record MappingChoice(BusinessFeatureService.ModuleFeature rule,
                                 CheckBox available, CheckBox defaults) {}
}
