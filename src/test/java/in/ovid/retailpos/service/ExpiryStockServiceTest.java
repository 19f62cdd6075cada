/*
 * These tests cover expiry alerts, disposals, dating stock that has no expiry, and the sell-time
 * expiry policy. Stock is received through PurchaseService with a purchase date 20 days back and
 * an explicit expiry date, or none. Sales go through BillingService as cash sales. Results are
 * checked by reading stock_balance directly and by reading the service's lists. The policy test
 * sets BLOCK and then WARN itself before each check, so it does not depend on the policy left by
 * earlier tests.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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

/** Expiry & Disposal, as ExpiryController and the billing screen call them. */
class ExpiryStockServiceTest {
    private static final ExpiryStockService expiry = new ExpiryStockService();
    private static TestDatabase.Shop shop;
    private static long supplier;

    @BeforeAll
    static void seed() throws Exception {
        shop = TestDatabase.shop("Corner Dairy", "PURCHASE", "EXPIRY");
        try (Connection c = RetailDatabase.openConnection()) {
            // The id returned here is used as the supplier for every purchase in this class.
            supplier = TestDatabase.insert(c, "INSERT INTO supplier(name) VALUES('Milk Union')");
        }
    }

    static long product(String name, String mode) throws Exception {
        try (Connection c = RetailDatabase.openConnection()) {
            // The SKU comes from the name in upper case with spaces turned into hyphens, so
            // "Yogurt Cup" becomes "YOGURT-CUP". The mode is stored as perishability_mode, with a
            // price of 20 to buy and 30 to sell.
            return TestDatabase.insert(c, """
                    INSERT INTO product(name,sku,product_type_id,unit_id,perishability_mode,purchase_price,selling_price)
                    VALUES(?,?,(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),?,20,30)
                    """, name, name.toUpperCase().replace(' ', '-'), mode);
        }
    }

    static void receive(long product, String quantity, LocalDate expiryDate) throws Exception {
        PurchaseService purchases = new PurchaseService();
        var summary = purchases.listProducts().stream().filter(p -> p.productId() == product).findFirst().orElseThrow();
        // The purchase is dated 20 days ago and costs 20 a unit. The expiry date is the last
        // PurchaseLine argument, and null means the stock arrives undated.
        purchases.savePurchase(supplier, LocalDate.now().minusDays(20), "INV", null, shop.location(), BigDecimal.ZERO, null,
                List.of(new PurchaseService.PurchaseLine(summary, new BigDecimal(quantity), new BigDecimal("20"), BigDecimal.ZERO,
                        null, null, expiryDate)), shop.user(), UUID.randomUUID().toString());
    }

    static long stock(long product) throws Exception {
        try (Connection c = RetailDatabase.openConnection()) {
            // Filters by product alone, which suits a shop with the single location seeded here.
            return Jdbc.queryForLong(c, "SELECT ROUND(quantity) FROM stock_balance WHERE product_id=?", product);
        }
    }

    static void sell(String name, String quantity) throws Exception {
        BillingService billing = new BillingService();
        // Takes the first product that a search by name finds at the shop's location.
        var item = billing.searchProducts(name, shop.location()).getFirst();
        long cash;
        try (Connection c = RetailDatabase.openConnection()) {
            cash = Jdbc.queryForLong(c, "SELECT payment_method_id FROM payment_method WHERE code='CASH'");
        }
        // A random invoice number is used for each sale, so repeated calls don't reuse one.
        billing.completeSale("BIL-" + UUID.randomUUID(), null, cash, shop.user(), shop.location(),
                List.of(new BillingService.CartLine(item, new BigDecimal(quantity))));
    }

    @Test
    void alertsListExpiredStockADisposalLowersItAndUndatedStockGetsItsLabelledExpiry() throws Exception {
        long yogurt = product("Yogurt Cup", "PERISHABLE");
        // The yogurt expired two days ago, so it should show as Expired.
        receive(yogurt, "5", LocalDate.now().minusDays(2));
        long ghee = product("Ghee Jar", "NON_PERISHABLE");
        // The ghee is received with no expiry while the product is non-perishable. Switching the
        // product to perishable afterwards leaves perishable stock with no batch date.
        receive(ghee, "4", null);
        try (Connection c = RetailDatabase.openConnection()) {
            Jdbc.executeUpdate(c, "UPDATE product SET perishability_mode='PERISHABLE' WHERE product_id=?", ghee);
        }

        List<ExpiryStockService.StockBatchRow> alerts = expiry.listStockBatches(true, "");
        var expired = alerts.stream().filter(r -> r.productId() == yogurt).findFirst().orElseThrow();
        assertEquals("Expired", expired.status());
        var undated = alerts.stream().filter(r -> r.productId() == ghee).findFirst().orElseThrow();
        // The undated ghee has no batch, so its row carries a location but no batch id.
        assertNull(undated.batchId());

        // Disposing of 2 of the 5 expired units lowers the balance to 3. The returned disposal
        // number must be the first result when searching for "yogurt".
        String number = expiry.recordDisposal(expired.batchId(), expired.locationId(), new BigDecimal("2"), LocalDate.now(),
                "Expired", shop.user(), UUID.randomUUID().toString());
        assertEquals(3, stock(yogurt));
        assertEquals(number, expiry.searchDisposals("yogurt").getFirst().number());

        // Giving all 4 ghee units an expiry 400 days away keeps the balance at 4. It also means no
        // further alert row is listed for ghee.
        expiry.assignExistingStock(ghee, undated.locationId(), new BigDecimal("4"), LocalDate.now().plusDays(400), shop.user());
        assertEquals(4, stock(ghee));
        assertTrue(expiry.listStockBatches(true, "ghee").isEmpty());
    }

    @Test
    void blockRefusesSellingAnExpiredBatchAndWarnSellsIt() throws Exception {
        long milk = product("Toned Milk", "PERISHABLE");
        receive(milk, "3", LocalDate.now().minusDays(1));

        // The BLOCK policy must report blockExpired as true.
        expiry.saveExpiryPolicy("BLOCK", 3);
        assertTrue(expiry.getExpiryPolicy().blockExpired());
        // The message is only checked for either capitalisation of "expired". The balance stays at
        // 3, which shows the refused sale moved no stock.
        var refused = assertThrows(IllegalArgumentException.class, () -> sell("Toned Milk", "1"));
        assertTrue(refused.getMessage().contains("expired") || refused.getMessage().contains("Expired"), refused.getMessage());
        assertEquals(3, stock(milk));

        expiry.saveExpiryPolicy("WARN", 3);
        // With WARN set, billing can still fetch this exact warning for the expired product at the
        // shop's location.
        assertEquals("Expired stock is present. The current policy allows it; check the batch before proceeding.",
                expiry.expiryWarning(milk, shop.location()));
        // The sale now goes through, and the balance drops from 3 to 2.
        sell("Toned Milk", "1");
        assertEquals(2, stock(milk));
    }
}
