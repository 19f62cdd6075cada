/*
 * One end-to-end test drives a fashion receipt through catalog inward, colours, per-unit labels, a
 * condition markdown, lifecycle changes, a cash sale and a return. It creates its own shop and
 * supplier and reads the lot, product and invoice back with direct queries between the steps.
 * TestFX starts the JavaFX toolkit so the label preview can be opened and its window checked.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Fashion Catalog: bulk inward, colours, conditions, lifecycle, receipt tags and returns, as FashionController calls them. */
class FashionCatalogTest {

    /**
     * Builds one inward line for style LS-01 "Linen Shirt" in the given colour, size and quantity.
     * It costs 400 and sells at 999, with the lowest product type and the PCS unit.
     */
    static CatalogInward.InwardRow row(String colour, String size, int quantity) throws Exception {
        try (Connection c = RetailDatabase.openConnection()) {
            return new CatalogInward.InwardRow(null, "Linen Shirt", "LS-01", colour, size, true,
                    Jdbc.queryForLong(c, "SELECT MIN(product_type_id) FROM product_type"),
                    Jdbc.queryForLong(c, "SELECT unit_id FROM unit WHERE code='PCS'"), null, null,
                    new BigDecimal(quantity), new BigDecimal("400"), new BigDecimal("999"), "", "Summer", "Coast", "", "");
        }
    }

    @Test
    void bulkInwardCreatesTaggedSkusThatCanBeMarkedDownLabelledSoldAndReturned() throws Exception {
        TestDatabase.Shop shop = TestDatabase.shop("Coast Clothing", "PURCHASE", "FASHION");
        long supplier;
        try (Connection c = RetailDatabase.openConnection()) {
            supplier = TestDatabase.insert(c, "INSERT INTO supplier(name) VALUES('Weavers')");
        }
        // Two rows, 2 × Navy M and 1 × Navy L, receive 3 units in total. The returned receipt
        // string is used to load labels later.
        String receipt = new CatalogInward().postCatalogInward(shop.business(), supplier, shop.location(), LocalDate.now(),
                "SUP-77", List.of(row("Navy", "M", 2), row("Navy", "L", 1)), shop.user(), UUID.randomUUID().toString());
        new GarmentColourService().addColour(shop.business(), shop.user(), "Sea Mist", "#88B0A8");
        // The colour is added as "Sea Mist" but looked up as "sea mist", so listColours is
        // expected to key colours by lower-case name.
        assertEquals("#88B0A8", new GarmentColourService().listColours().get("sea mist"));

        var labels = new GarmentLabels().loadLabelItems(receipt, shop.business(), shop.user());
        assertEquals(3, labels.size());
        // Each of the 3 received units gets its own label, and no two labels share a barcode.
        assertEquals(3, labels.stream().map(GarmentLabels.LabelItem::barcode).distinct().count());
        // The encoder's output for "AB" is compared with a fixed array of symbol values.
        assertArrayEquals(new int[] {104, 33, 34, 102, 106}, GarmentLabels.encodeCode128("AB"));
        // registerPrimaryStage starts the JavaFX toolkit. asyncFx then runs the preview on the FX
        // thread, and get() waits for it before the windows are inspected.
        FxToolkit.registerPrimaryStage();
        WaitForAsyncUtils.asyncFx(() -> new GarmentLabels().showLabelPreview(null, labels)).get();
        // The preview stage is found by its title. Its first button's text must name the 3 labels
        // that were passed in.
        assertTrue(Window.getWindows().stream().anyMatch(w -> w instanceof Stage stage
                && stage.getTitle().equals("Garment Labels — Code 128")
                && ((Button) stage.getScene().getRoot().lookup(".button")).getText().equals("Print 3 labels")));

        long lot;
        long product;
        try (Connection c = RetailDatabase.openConnection()) {
            // The lowest lot id and its product are used for the condition and lifecycle steps.
            lot = Jdbc.queryForLong(c, "SELECT MIN(lot_id) FROM inventory_lot");
            product = Jdbc.queryForLong(c, "SELECT product_id FROM inventory_lot WHERE lot_id=?", lot);
        }
        CatalogService catalog = new CatalogService();
        // One unit is marked DEFECT with a new price of 499. Reloading the labels must show that
        // unit at 499.
        catalog.changeCondition(shop.business(), lot, BigDecimal.ONE, "DEFECT", "Missing button", "", new BigDecimal("499"), shop.user());
        var markedDown = new GarmentLabels().loadLabelItems(receipt, shop.business(), shop.user()).stream()
                .filter(item -> item.condition().equals("DEFECT")).findFirst().orElseThrow();
        assertEquals(0, new BigDecimal("499").compareTo(markedDown.price()));

        catalog.setProductLifecycle(shop.business(), product, "DISCONTINUED", shop.user());
        var archived = assertThrows(IllegalArgumentException.class,
                () -> catalog.setProductLifecycle(shop.business(), product, "ARCHIVED", shop.user()));
        assertEquals("Sell or resolve remaining stock before archiving.", archived.getMessage());
        // The product is made active again before it is sold in the steps below.
        catalog.setProductLifecycle(shop.business(), product, "ACTIVE", shop.user());

        BillingService billing = new BillingService();
        // The search uses the defect unit's barcode, so the cart holds that exact tagged unit.
        var tag = billing.searchProducts(markedDown.barcode(), shop.location()).getFirst();
        long cash;
        try (Connection c = RetailDatabase.openConnection()) {
            cash = Jdbc.queryForLong(c, "SELECT payment_method_id FROM payment_method WHERE code='CASH'");
        }
        billing.completeSale("BIL-" + UUID.randomUUID(), null, cash, shop.user(), shop.location(),
                List.of(new BillingService.CartLine(tag, BigDecimal.ONE)));
        String invoice;
        // The first row of sales supplies the invoice number that the return looks up.
        try (Connection c = RetailDatabase.openConnection(); var st = c.prepareStatement("SELECT invoice_number FROM sales");
             var r = st.executeQuery()) {
            r.next();
            invoice = r.getString(1);
        }
        SalesReturnService returns = new SalesReturnService();
        var line = returns.listReturnableLines(invoice, shop.user()).getFirst();
        // One unit is returned into QUARANTINE, and the line's returned quantity must then read 1.
        returns.createSalesReturn(shop.business(), line.id(), BigDecimal.ONE, cash, "Wrong size", "QUARANTINE",
                "Button still missing", shop.user(), UUID.randomUUID().toString());
        assertEquals(0, BigDecimal.ONE.compareTo(returns.listReturnableLines(invoice, shop.user()).getFirst().returned()));
    }
}
