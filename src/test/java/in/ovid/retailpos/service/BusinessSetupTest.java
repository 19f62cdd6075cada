/*
 * Walks the Business Features setup in the order its controller calls the services. It starts with
 * one admin user and session, a business id in local settings and the first business. It then
 * covers feature saves, defaults, presets, profile mappings, billing settings, starter products,
 * option groups and the sync status message. The @BeforeAll method builds the business and user
 * that every test reads, including the restaurant subcategory the food and cuisine checks rely on.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.auth.LocalSettings;
import in.ovid.retailpos.component.BillingSettingsView;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.sync.OutboundSyncService;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Business Features from the first business to presets, mappings, settings and starter products, as its controller calls them. */
class BusinessSetupTest {
    private static final BusinessFeatures features = new BusinessFeatures();
    private static final BusinessFeatureService mapping = new BusinessFeatureService();
    private static long user;
    private static long business;

    @BeforeAll
    static void firstBusiness() throws Exception {
        TestDatabase.fresh();
        try (Connection c = RetailDatabase.openConnection()) {
            // The owner gets the ADMIN role by copying its role_id from the role table.
            user = TestDatabase.insert(c, "INSERT INTO app_user(username,display_name) VALUES('owner','Owner')");
            TestDatabase.insert(c, "INSERT INTO user_role(user_id,role_id) SELECT ?,role_id FROM role WHERE code='ADMIN'", user);
        }
        UserSession.getInstance().startSession(user, "Owner", "token");
        Properties settings = new LocalSettings().load();
        settings.setProperty("businessId", UUID.randomUUID().toString());
        new LocalSettings().save(settings);

        ConsumptionService stores = new ConsumptionService();
        business = stores.createBusiness("Spice Route");
        // Only one active business may exist, so a second create is refused with a message asking
        // for a reload.
        var second = assertThrows(IllegalArgumentException.class, () -> stores.createBusiness("Another"));
        assertEquals("An active business already exists. Reload Business Features.", second.getMessage());
        // The screen sends every shown feature as its check box stands: nothing is on yet.
        LinkedHashMap<String, Boolean> choices = new LinkedHashMap<>();
        // Each available module keeps its current state and only CONSUMPTION is switched on; the
        // next assertion shows that choice lands on the listed business as enabled.
        for (var module : mapping.availableModules(business)) choices.put(module.code(), features.isEnabled(business, module.code()));
        choices.put("CONSUMPTION", true);
        features.saveFeatures(business, choices);
        assertTrue(stores.listBusinesses().getFirst().enabled());
        new BusinessSubcategoryService().addSubcategories(business, "FOOD_SERVICE", List.of("RESTAURANT"));
    }

    @Test
    void featuresDefaultsAndPresetsSwitchModulesAndTheQueueSetup() throws Exception {
        LinkedHashMap<String, Boolean> choices = new LinkedHashMap<>();
        for (var module : mapping.availableModules(business)) choices.put(module.code(), features.isEnabled(business, module.code()));
        // Saving CONSUMPTION as off also clears the business's enabled flag, as the listed
        // business shows.
        choices.put("FOOD_ORDERS", false);
        choices.put("CONSUMPTION", false);
        features.saveFeatures(business, choices);
        assertFalse(new ConsumptionService().listBusinesses().getFirst().enabled());
        assertFalse(features.isEnabled(business, "FOOD_ORDERS"));

        // Applying the mapping's defaults brings FOOD_ORDERS back on.
        features.applyDefaults(business, mapping.moduleDefaults(business));
        assertTrue(features.isEnabled(business, "FOOD_ORDERS"));

        // Each preset switches both modules and queue setup. Fast counter enables quick billing
        // and the shared kitchen. Kitchen packing, passed true, turns packing on and the shared
        // kitchen off. Table service enables tables.
        features.applyPreset(business, false, BusinessFeatures.FeaturePreset.FAST_COUNTER, user);
        assertTrue(features.isEnabled(business, "QUICK_BILLING"));
        assertTrue(QueueService.isSharedKitchenEnabled(business, user));
        features.applyPreset(business, true, BusinessFeatures.FeaturePreset.KITCHEN_PACKING, user);
        assertTrue(QueueService.isPackingEnabled(business, user));
        assertFalse(QueueService.isSharedKitchenEnabled(business, user));
        features.applyPreset(business, false, BusinessFeatures.FeaturePreset.TABLE_SERVICE, user);
        assertTrue(features.isEnabled(business, "FOOD_TABLES"));
    }

    @Test
    void aBusinessMappingIsSavedForItsProfile() throws Exception {
        var profile = mapping.primaryProfile(business);
        // The profile's modules are copied with LOYALTY rebuilt with both boolean flags true,
        // keeping its code, name and core flag. The screens are saved unchanged, and the saved
        // mapping then feeds moduleDefaults for the business.
        var modules = mapping.profileModules(profile.id()).stream()
                .map(m -> m.code().equals("LOYALTY") ? new BusinessFeatureService.ModuleFeature(m.code(), m.name(), true, true, m.core()) : m)
                .toList();
        mapping.saveProfile(profile.id(), modules, mapping.profileScreens(profile.id()));
        assertTrue(mapping.profileModules(profile.id()).stream().anyMatch(m -> m.code().equals("LOYALTY") && m.defaultEnabled()));
        assertTrue(mapping.moduleDefaults(business).get("LOYALTY"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void billingSettingsStarterProductsCuisinesAndTheRefusedSyncStatus() throws Exception {
        FxToolkit.registerPrimaryStage();
        // The view is built and filled on the FX thread: country, currency and locale are typed
        // into the combo editors, fiscal month is set to 4 and the tax label to VAT, and then the
        // save button is fired.
        WaitForAsyncUtils.asyncFx(() -> {
            BillingSettingsView view = new BillingSettingsView();
            ((ComboBox<?>) view.lookup("#billing-country")).getEditor().setText("IN");
            ((ComboBox<?>) view.lookup("#billing-currency")).getEditor().setText("INR");
            ((ComboBox<?>) view.lookup("#billing-locale")).getEditor().setText("en-IN");
            ((ComboBox<Object>) view.lookup("#billing-fiscal-month")).setValue(4);
            ((TextField) view.lookup("#billing-tax-label")).setText("VAT");
            ((Button) view.lookup("#billing-save-settings")).fire();
        }).get();
        var saved = BillingSettingsService.loadSettings();
        // The stored settings are read back without the view, comparing currency, fiscal start
        // month and tax label as one list.
        assertEquals(List.of("INR", 4, "VAT"), List.of(saved.currencyCode(), saved.fiscalStartMonth(), saved.taxLabel()));

        ProductCatalogService catalog = new ProductCatalogService();
        // The first goods suggestion that is not perishable and not yet a product is added at
        // price 45, after which exactly one active product with that name and price must exist.
        var item = catalog.listSuggestions(business, user).stream()
                .filter(s -> s.kind().equals("GOODS") && !s.perishable() && !s.exists()).findFirst().orElseThrow();
        assertEquals(1, catalog.addSingleSuggestion(business, user, item, new BigDecimal("45")));
        try (Connection c = RetailDatabase.openConnection()) {
            assertEquals(1, Jdbc.queryForLong(c, "SELECT COUNT(*) FROM product WHERE name=? AND active=1 AND selling_price=45", item.name()));
        }
        // Adding starter products for the first cuisine returns a positive count and marks that
        // cuisine selected on the next listing.
        var cuisine = catalog.listRestaurantCuisines(business, user).getFirst();
        assertTrue(catalog.addRestaurantStarterProducts(business, user, List.of(cuisine.code())) > 0);
        assertTrue(catalog.listRestaurantCuisines(business, user).getFirst().selected());

        // An option group saved with a null id comes back first in the business's group list under
        // its name.
        new OptionService().saveGroup(business, null, "Spice level", 1, 1, user);
        assertEquals("Spice level", new OptionService().listGroups(business, user).getFirst().name());

        // Even after a forced retry, the status for this business is the local-only message tied
        // to payment and activation.
        OutboundSyncService.getInstance().retryNow();
        assertEquals("Saved locally. Central data sync is available after payment and paid POS activation.",
                OutboundSyncService.describeStatus(Long.toString(business)));
    }
}
