/*
 * Saves purchases through PurchaseService the way the New Purchase screen does, then reads the
 * stored stock and totals with plain SQL. A setup step builds a shop with a supplier, an 18% GST
 * group and one perishable product. A shared helper stamps each purchase with today's dates, the
 * shop's location and a fresh random UUID, and returns the purchase number. The tests cover stock
 * and batch balances, purchase numbering, how totals are worked out, and the checks that reject
 * bad lines.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** New Purchase, as PurchaseController calls it. */
class PurchaseServiceTest {
    /**
     * Static so the static seed and helper methods can use it; the service is shared by both
     * tests.
     */
    private static final PurchaseService purchases = new PurchaseService();
    private static TestDatabase.Shop shop;
    private static long supplier;

    @BeforeAll
    static void seed() throws Exception {
        // Creates the shop with the PURCHASE and EXPIRY names passed to TestDatabase.shop.
        shop = TestDatabase.shop("Fresh Foods", "PURCHASE", "EXPIRY");
        try (Connection c = RetailDatabase.openConnection()) {
            supplier = TestDatabase.insert(c, "INSERT INTO supplier(name) VALUES('Dairy Farm')");
            long tax = TestDatabase.insert(c, "INSERT INTO tax(code,name,tax_type,tax_scope,country_code) VALUES('GST18','GST 18','GST','NATIONAL','IN')");
            // The rate is valid from 2000-01-01, so it applies to purchases dated today.
            TestDatabase.insert(c, "INSERT INTO tax_rate(tax_id,rate,valid_from) VALUES(?,18,'2000-01-01')", tax);
            long group = TestDatabase.insert(c, "INSERT INTO tax_group(code,name) VALUES('G18','GST 18%')");
            TestDatabase.insert(c, "INSERT INTO tax_group_component(tax_group_id,tax_id) VALUES(?,?)", group, tax);
            // Marked PERISHABLE, so each purchase line needs an expiry date or a shelf life; the
            // purchase price is 100 and the selling price 140.
            TestDatabase.insert(c, """
                    INSERT INTO product(name,sku,product_type_id,unit_id,perishability_mode,tax_group_id,purchase_price,selling_price)
                    VALUES('Paneer','PANEER',(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),'PERISHABLE',?,100,140)
                    """, group);
        }
    }

    /**
     * Lists the products again each time, so the summary carries the product's current stored
     * state.
     */
    static PurchaseService.ProductSummary paneer() throws Exception {
        return purchases.listProducts().stream().filter(p -> p.name().equals("Paneer")).findFirst().orElseThrow();
    }

    /**
     * Uses today for both dates and a new UUID on each call; returns the purchase number the
     * service assigns.
     */
    static String save(String invoice, PurchaseService.PurchaseLine line, String otherCharges) throws Exception {
        return purchases.savePurchase(supplier, LocalDate.now(), invoice, LocalDate.now(), shop.location(),
                new BigDecimal(otherCharges), "Morning delivery", List.of(line), shop.user(), UUID.randomUUID().toString());
    }

    @Test
    void aPerishablePurchaseRaisesStockAdvancesTheNumberAndRecordsItsBatch() throws Exception {
        LocalDate expiry = LocalDate.now().plusDays(10);
        // Batch B-42 holds 6 units with a manufacture date of yesterday; the second purchase adds
        // 4 units as batch B-43 with no manufacture date.
        String first = save("INV-1", new PurchaseService.PurchaseLine(paneer(), new BigDecimal("6"), new BigDecimal("100"),
                BigDecimal.ZERO, "B-42", LocalDate.now().minusDays(1), expiry), "0");
        String second = save("INV-2", new PurchaseService.PurchaseLine(paneer(), new BigDecimal("4"), new BigDecimal("100"),
                BigDecimal.ZERO, "B-43", null, expiry), "0");

        // Each saved purchase gets its own number.
        assertNotEquals(first, second);
        try (Connection c = RetailDatabase.openConnection()) {
            // The two purchases add up to 6 + 4 = 10 units in the product's stock balance.
            assertEquals(10, Jdbc.queryForLong(c, "SELECT ROUND(quantity) FROM stock_balance WHERE product_id=?", paneer().productId()));
            // The batch balance is kept separately per batch and expiry, so B-42 still shows its
            // own 6 units.
            assertEquals(6, Jdbc.queryForLong(c, """
                    SELECT ROUND(b.quantity) FROM stock_batch_balance b JOIN product_batch p USING(product_batch_id)
                    WHERE p.batch_number='B-42' AND p.expiry_date=?""", expiry.toString()));
        }
        var zero = assertThrows(IllegalArgumentException.class, () -> save("INV-3",
                new PurchaseService.PurchaseLine(paneer(), BigDecimal.ZERO, new BigDecimal("100"), BigDecimal.ZERO, null, null, expiry), "0"));
        // A zero quantity is refused with the message that covers quantity, price and discount.
        assertEquals("Check each product quantity, price and discount.", zero.getMessage());
    }

    @Test
    void totalsAreTaxableAmountPlusTaxPlusOtherChargesAndAPerishableLineNeedsAnExpiry() throws Exception {
        // 2 × 100 = 200 subtotal, less a 20 discount, gives 180 taxable; 18% of 180 is 32.40; 180
        // + 32.40 + 5 other charges = 217.40.
        String number = save("INV-9", new PurchaseService.PurchaseLine(paneer(), new BigDecimal("2"), new BigDecimal("100"),
                new BigDecimal("20"), null, null, LocalDate.now().plusDays(5)), "5");
        try (Connection c = RetailDatabase.openConnection(); var st = c.prepareStatement(
                "SELECT subtotal,discount_amount,taxable_amount,tax_amount,total_amount FROM purchase WHERE purchase_number=?")) {
            st.setString(1, number);
            try (var r = st.executeQuery()) {
                r.next();
                // compareTo ignores the decimal scale, so 200 matches a stored 200.00, where
                // equals would not.
                assertEquals(0, new BigDecimal("200").compareTo(r.getBigDecimal(1)));
                assertEquals(0, new BigDecimal("20").compareTo(r.getBigDecimal(2)));
                assertEquals(0, new BigDecimal("180").compareTo(r.getBigDecimal(3)));
                assertEquals(0, new BigDecimal("32.40").compareTo(r.getBigDecimal(4)));
                assertEquals(0, new BigDecimal("217.40").compareTo(r.getBigDecimal(5)));
            }
        }
        var undated = assertThrows(IllegalArgumentException.class, () -> save("INV-10",
                new PurchaseService.PurchaseLine(paneer(), BigDecimal.ONE, new BigDecimal("100"), BigDecimal.ZERO), "0"));
        assertEquals("Enter an expiry date or shelf life for perishable stock.", undated.getMessage());
    }
}
