package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.CentralStandInServer;
import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.auth.LocalSettings;
import in.ovid.retailpos.database.RetailDatabase;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The Central catalogue tab of Business Features, against the Central stand-in. */
class CentralCatalogueTest {

    @Test
    void groupsAndItemsAreBrowsedAndASelectedItemIsImportedWithItsPhoto() throws Exception {
        // A shop with a business and a user.
        TestDatabase.Shop shop = TestDatabase.shop("Grain Store");
        Properties settings = new LocalSettings().load();
        settings.setProperty("businessId", UUID.randomUUID().toString());
        new LocalSettings().save(settings);
        new BusinessSubcategoryService(() -> { }).addSubcategories(shop.business(), "RETAIL", List.of("RICE"));

        try (CentralStandInServer central = CentralStandInServer.start()) {
            CentralCatalogueService catalogue = new CentralCatalogueService();
            assertTrue(catalogue.fetchCategories(shop.business(), shop.user()).stream().anyMatch(g -> g.name().equals("Grains")));
            var rice = catalogue.fetchProducts(shop.business(), shop.user(), "Grains", "", "").stream()
                    .filter(p -> p.name().equals("Sona Masoori Rice")).findFirst().orElseThrow();

            var result = catalogue.importProducts(shop.business(), shop.user(),
                    List.of(new CentralCatalogueService.PricedProduct(rice, null)), null);
            assertEquals(1, result.added());
            // Zero missing means the item's photo was fetched with it.
            assertEquals(0, result.photosMissing());
        }
        try (Connection c = RetailDatabase.openConnection()) {
            // The joins require a product, its photo and an import record for the same product.
            assertEquals(1, Jdbc.queryForLong(c, """
                    SELECT COUNT(*) FROM product p JOIN product_menu_photo m USING(product_id)
                    JOIN central_catalogue_import i USING(product_id) WHERE p.name='Sona Masoori Rice'"""));
        }
    }
}
