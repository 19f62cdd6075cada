/*
 * Runs a stock issue and its reversal end to end on a shop with purchasing, expiry and consumption
 * switched on. Two purchases of 3 each give Cooking Oil two batches, one expiring in 20 days and
 * one in 60. An issue of 4 must empty the sooner batch and take 1 from the later one. The reversal
 * must restore both batches and the available total, appear in the issue history, and be refused a
 * second time without moving stock again.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** New Consumption and Consumption History, as their controllers call them. */
class ConsumptionServiceTest {

    /**
     * Reads the balance of one product's batch with the given expiry, rounded to a whole number so
     * it compares as a long; the expiry is matched as its ISO date text.
     */
    static long batchStock(long product, LocalDate expiry) throws Exception {
        try (Connection c = RetailDatabase.openConnection()) {
            return Jdbc.queryForLong(c, """
                    SELECT ROUND(b.quantity) FROM stock_batch_balance b JOIN product_batch p USING(product_batch_id)
                    WHERE p.product_id=? AND p.expiry_date=?""", product, expiry.toString());
        }
    }

    @Test
    void anIssueTakesBatchesByMovementItemIsListedAndItsReversalRestoresStockAndBatchesOnce() throws Exception {
        TestDatabase.Shop shop = TestDatabase.shop("Cafe Kitchen", "PURCHASE", "EXPIRY", "CONSUMPTION");
        long oil;
        long supplier;
        try (Connection c = RetailDatabase.openConnection()) {
            supplier = TestDatabase.insert(c, "INSERT INTO supplier(name) VALUES('Oil Mill')");
            // The oil is consumable, bought at 90 and sold at 0, using the lowest product type id
            // and the PCS unit.
            oil = TestDatabase.insert(c, """
                    INSERT INTO product(name,sku,product_type_id,unit_id,is_consumable,purchase_price,selling_price)
                    VALUES('Cooking Oil','OIL',(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),1,90,0)
                    """);
        }
        LocalDate soon = LocalDate.now().plusDays(20), later = LocalDate.now().plusDays(60);
        PurchaseService purchases = new PurchaseService();
        var summary = purchases.listProducts().stream().filter(p -> p.name().equals("Cooking Oil")).findFirst().orElseThrow();
        // The later expiry is bought first, so emptying the sooner batch shows the issue takes
        // batches by expiry rather than by purchase order.
        for (LocalDate expiry : List.of(later, soon))
            purchases.savePurchase(supplier, LocalDate.now(), "INV", null, shop.location(), BigDecimal.ZERO, null,
                    List.of(new PurchaseService.PurchaseLine(summary, new BigDecimal("3"), new BigDecimal("90"), BigDecimal.ZERO,
                            null, null, expiry)), shop.user(), UUID.randomUUID().toString());

        ConsumptionService consumption = new ConsumptionService();
        var item = consumption.listConsumableProducts(shop.location()).getFirst();
        // Two purchases of 3 make 6 available before the issue.
        assertEquals(0, new BigDecimal("6").compareTo(item.available()));
        String number = consumption.issueStock(shop.business(), shop.location(), LocalDate.now(), "Chef", "Frying", shop.user(),
                List.of(new ConsumptionService.IssueLine(item, new BigDecimal("4"))), UUID.randomUUID().toString());
        assertEquals(0, batchStock(oil, soon));
        assertEquals(2, batchStock(oil, later));

        var issue = consumption.searchIssues(shop.business(), null, null, "oil").getFirst();
        assertEquals(number, issue.number());
        assertEquals(0, new BigDecimal("4").compareTo(consumption.listIssueLines(shop.business(), issue.id()).getFirst().quantity()));

        // The reversal number is "REV-" plus the issue number. Afterwards each batch is back to 3
        // and 6 are available again.
        String reversal = consumption.reverseIssue(shop.business(), issue.id(), "Entered twice", true, shop.user());
        assertEquals("REV-" + number, reversal);
        assertEquals(3, batchStock(oil, soon));
        assertEquals(3, batchStock(oil, later));
        assertEquals(0, new BigDecimal("6").compareTo(consumption.listConsumableProducts(shop.location()).getFirst().available()));
        assertEquals(reversal, consumption.searchIssues(shop.business(), null, null, "").getFirst().reversalNumber());
        // A second reversal is refused and the sooner batch stays at 3, so the stock comes back
        // only once.
        var again = assertThrows(IllegalArgumentException.class,
                () -> consumption.reverseIssue(shop.business(), issue.id(), "Another reason", true, shop.user()));
        assertEquals("This issue has already been reversed.", again.getMessage());
        assertEquals(3, batchStock(oil, soon));
    }
}
