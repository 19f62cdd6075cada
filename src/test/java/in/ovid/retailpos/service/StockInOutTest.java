/*
 * Drives stock in and out through the purchase, billing, inventory-check and consumption services,
 * then reads the result straight from stock_balance and stock_batch_balance. seed creates one shop
 * and supplier and turns on purchasing once. Each test makes its own product, so the tests never
 * share stock. They do share the one location, which one test switches off and must switch back
 * on. Helpers build each call the way the purchase and billing screens would.
 */
package in.ovid.retailpos.service;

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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Stock in through a purchase and out through a sale, as the purchase and billing screens call them. */
class StockInOutTest {
    /**
     * Filled once by seed and read by every helper; location is also the place stock is measured
     * at.
     */
    private static long user;
    private static long location;
    private static long supplier;

    @BeforeAll
    static void seed() throws Exception {
        TestDatabase.Shop shop = TestDatabase.shop("Corner Store");
        user = shop.user();
        location = shop.location();
        try (Connection c = RetailDatabase.openConnection()) {
            // The value executeUpdate returns is used as the new row's id, here and in product.
            supplier = Jdbc.executeUpdate(c, "INSERT INTO supplier(name) VALUES('Wholesale Co')");
        }
        // Purchasing must be on before any helper calls savePurchase.
        new BusinessFeatures().setModuleEnabled(businessId(), "PURCHASE", true);
    }

    /**
     * Reads business_id from the business table with no filter, so it expects the seeded shop to
     * be the only business.
     */
    static long businessId() throws Exception {
        try (Connection c = RetailDatabase.openConnection()) {
            return Jdbc.queryForLong(c, "SELECT business_id FROM business");
        }
    }

    /**
     * The SKU is made from the name, upper-cased with spaces turned to dashes: "Basmati Rice"
     * becomes "BASMATI-RICE". The unit is KG or PCS, and the product is bought at 40 and sold at
     * 50.
     */
    static long product(String name, boolean kilograms) throws Exception {
        try (Connection c = RetailDatabase.openConnection()) {
            return Jdbc.executeUpdate(c, """
                    INSERT INTO product(name,sku,product_type_id,unit_id,purchase_price,selling_price)
                    VALUES(?,?,(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code=?),40,50)
                    """, name, name.toUpperCase().replace(' ', '-'), kilograms ? "KG" : "PCS");
        }
    }

    static BigDecimal stock(long product) throws Exception {
        // COALESCE around a scalar subquery always yields one row, 0 when the product has no
        // balance at this location yet. That is why r.next() is not checked.
        try (Connection c = RetailDatabase.openConnection(); var st = c.prepareStatement(
                "SELECT COALESCE((SELECT quantity FROM stock_balance WHERE product_id=? AND stock_location_id=?),0)")) {
            Jdbc.bindParameters(st, product, location);
            try (var r = st.executeQuery()) {
                r.next();
                return r.getBigDecimal(1);
            }
        }
    }

    static void purchase(long product, String quantity, LocalDate expiry) throws Exception {
        PurchaseService purchases = new PurchaseService();
        // savePurchase takes the service's own product summary, so the product is found in
        // listProducts rather than built by hand.
        var summary = purchases.listProducts().stream().filter(p -> p.productId() == product).findFirst().orElseThrow();
        // Invoice number INV-<product id>, dated today, at a unit price of 40 with zero discount.
        // expiry is null when the product has no batch date.
        purchases.savePurchase(supplier, LocalDate.now(), "INV-" + product, LocalDate.now(), location, BigDecimal.ZERO, null,
                List.of(new PurchaseService.PurchaseLine(summary, new BigDecimal(quantity), new BigDecimal("40"), BigDecimal.ZERO,
                        null, null, expiry)), user, UUID.randomUUID().toString());
    }

    static void sell(String name, String quantity) throws Exception {
        BillingService billing = new BillingService();
        // Takes the first search hit for the name at this location, so product names in these
        // tests must not overlap.
        var product = billing.searchProducts(name, location).getFirst();
        long cash;
        try (Connection c = RetailDatabase.openConnection()) {
            cash = Jdbc.queryForLong(c, "SELECT payment_method_id FROM payment_method WHERE code='CASH'");
        }
        // A random bill number per sale, paid fully in cash, with one cart line.
        billing.completeSale("BIL-" + UUID.randomUUID(), null, cash, user, location,
                List.of(new BillingService.CartLine(product, new BigDecimal(quantity))));
    }

    @Test
    void aPurchaseRaisesStockASaleLowersItAndAShortSaleIsRefused() throws Exception {
        long rice = product("Basmati Rice", false);
        purchase(rice, "10", null);
        // compareTo is used rather than equals because BigDecimal.equals also compares scale, and
        // 10 and 10.000 would differ.
        assertEquals(0, new BigDecimal("10").compareTo(stock(rice)));

        sell("Basmati Rice", "3");
        assertEquals(0, new BigDecimal("7").compareTo(stock(rice)));

        // Seven are left and eight are asked for, so the sale is refused. The balance check below
        // shows the refused sale changed nothing.
        var refused = assertThrows(IllegalArgumentException.class, () -> sell("Basmati Rice", "8"));
        assertTrue(refused.getMessage().startsWith("Not enough eligible stock."), refused.getMessage());
        assertEquals(0, new BigDecimal("7").compareTo(stock(rice)));
    }

    @Test
    void quantitiesMustSuitTheUnitAndAnInactiveLocationTakesNoStock() throws Exception {
        long tea = product("Green Tea", false);
        try (Connection c = RetailDatabase.openConnection()) {
            // A PCS unit with 1.5 should fail the whole-quantity rule before any stock is touched.
            var fraction = assertThrows(IllegalArgumentException.class, () -> InventoryService.validateMovement(c, tea,
                    Jdbc.queryForLong(c, "SELECT unit_id FROM unit WHERE code='PCS'"), true, new BigDecimal("1.5"),
                    InventoryService.MovementType.SALE));
            assertEquals("This unit requires a whole quantity.", fraction.getMessage());
            // A quantity this small is refused outright by validateQuantity.
            assertThrows(IllegalArgumentException.class, () -> InventoryService.validateQuantity(new BigDecimal("0.0001")));
            // The location is switched off directly in the table so that the purchase below must
            // refuse it.
            Jdbc.executeUpdate(c, "UPDATE stock_location SET active=0 WHERE stock_location_id=?", location);
        }
        // The finally block switches the location back on even if an assertion fails, since the
        // other tests buy and sell at the same location.
        try {
            var inactive = assertThrows(IllegalArgumentException.class, () -> purchase(tea, "5", null));
            assertEquals("Select an active stock location.", inactive.getMessage());
        } finally {
            try (Connection c = RetailDatabase.openConnection()) {
                Jdbc.executeUpdate(c, "UPDATE stock_location SET active=1 WHERE stock_location_id=?", location);
            }
        }
    }

    @Test
    void consumptionTakesTheEarliestExpiringBatchFirst() throws Exception {
        long business = businessId();
        // Expiry tracking and consumption are turned on here only, for this test's batches and
        // stock issue.
        new BusinessFeatures().setModuleEnabled(business, "EXPIRY", true);
        new BusinessFeatures().setModuleEnabled(business, "CONSUMPTION", true);
        long soap = product("Hand Soap", false);
        try (Connection c = RetailDatabase.openConnection()) {
            // Marks the soap consumable so listConsumableProducts offers it for issue.
            Jdbc.executeUpdate(c, "UPDATE product SET is_consumable=1 WHERE product_id=?", soap);
        }
        // The first batch bought expires in 90 days and the second in 30. Buying order and expiry
        // order are opposite, so taking stock by receipt order would give a different split.
        purchase(soap, "4", LocalDate.now().plusDays(90));
        purchase(soap, "4", LocalDate.now().plusDays(30));
        var item = new ConsumptionService().listConsumableProducts(location).stream()
                .filter(p -> p.id() == soap).findFirst().orElseThrow();
        // Issues 5 of the 8 on hand.
        new ConsumptionService().issueStock(business, location, LocalDate.now(), "Staff", "Cleaning", user,
                List.of(new ConsumptionService.IssueLine(item, new BigDecimal("5"))), UUID.randomUUID().toString());

        // 8 − 5 leaves 3 in total.
        assertEquals(0, new BigDecimal("3").compareTo(stock(soap)));
        try (Connection c = RetailDatabase.openConnection()) {
            // The 30-day batch gives all 4 and is empty. The remaining 1 comes from the 90-day
            // batch, which keeps 3. Expiry is matched as ISO date text from LocalDate.toString.
            assertEquals(0, Jdbc.queryForLong(c, """
                    SELECT ROUND(b.quantity) FROM stock_batch_balance b JOIN product_batch p USING(product_batch_id)
                    WHERE p.product_id=? AND p.expiry_date=?""", soap, LocalDate.now().plusDays(30).toString()));
            assertEquals(3, Jdbc.queryForLong(c, """
                    SELECT ROUND(b.quantity) FROM stock_batch_balance b JOIN product_batch p USING(product_batch_id)
                    WHERE p.product_id=? AND p.expiry_date=?""", soap, LocalDate.now().plusDays(90).toString()));
        }
    }
}
