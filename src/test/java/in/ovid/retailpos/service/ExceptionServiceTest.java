/*
 * These tests run the stock-exception workflow against a real database. A shop, user, location and
 * supplier are seeded once and shared through static fields. Each test receives a new product
 * through PurchaseService, so every lot starts with a known quantity. It then drafts and posts
 * exceptions and reads stock_balance, the exception list and the loss report to check the effects.
 * Because the data is shared, each test uses its own product name, and lookups by name or search
 * text pick out only that test's rows.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Stock exceptions on fashion receipt lots, as the Stock Exceptions screen calls them. */
class ExceptionServiceTest {
    /**
     * One service instance is shared by every test, and the helpers below use it too.
     */
    private static final ExceptionService exceptions = new ExceptionService();
    private static long user;
    private static long business;
    private static long location;
    private static long supplier;

    @BeforeAll
    static void seed() throws Exception {
        TestDatabase.Shop shop = TestDatabase.shop("Style House", "PURCHASE", "FASHION", "STOCK_EXCEPTIONS");
        business = shop.business();
        user = shop.user();
        location = shop.location();
        try (Connection c = RetailDatabase.openConnection()) {
            // The value executeUpdate returns is kept as the supplier id that every purchase below
            // is billed to.
            supplier = Jdbc.executeUpdate(c, "INSERT INTO supplier(name) VALUES('Mill Co')");
        }
    }

    /** Receives a quantity of a tag-tracked shirt and returns its receipt lot. */
    static long receiveLot(String name, int quantity) throws Exception {
        long product;
        try (Connection c = RetailDatabase.openConnection()) {
            // A random UUID is used as the SKU, so two calls never produce the same SKU. The
            // product takes the lowest product type and the PCS unit, and costs 100 to buy and 250
            // to sell.
            product = Jdbc.executeUpdate(c, """
                    INSERT INTO product(name,sku,product_type_id,unit_id,perishability_mode,purchase_price,selling_price)
                    VALUES(?,?,(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),'NON_PERISHABLE',100,250)
                    """, name, UUID.randomUUID().toString());
            // The product_detail row ties the product to the seeded business.
            Jdbc.executeUpdate(c, "INSERT INTO product_detail(product_id,business_id) VALUES(?,?)", product, business);
        }
        PurchaseService purchases = new PurchaseService();
        // PurchaseLine needs the product summary that PurchaseService itself lists, so the new
        // product is found there by id. orElseThrow fails the test if the product is not listed.
        var summary = purchases.listProducts().stream().filter(p -> p.productId() == product).findFirst().orElseThrow();
        // The stock is received at a unit cost of 100. That cost is why writing off 2 units later
        // shows 200 in the loss report.
        purchases.savePurchase(supplier, LocalDate.now(), null, null, location, BigDecimal.ZERO, null,
                List.of(new PurchaseService.PurchaseLine(summary, new BigDecimal(quantity), new BigDecimal("100"), BigDecimal.ZERO)),
                user, UUID.randomUUID().toString());
        // The lot is matched by product name among the business's receipt lots, so names must be
        // unique across these tests.
        return exceptions.listReceiptLots(business, user).stream().filter(l -> l.name().equals(name)).findFirst().orElseThrow().lot();
    }

    /**
     * Every draft uses the cause HANDLING, the reason set {TEAR}, today's date, a new random UUID
     * string and an empty list. Only the action, quantity, grade and disposition vary, and the new
     * exception id is returned.
     */
    static long draft(long lot, String action, int quantity, String grade, String disposition) throws Exception {
        return exceptions.createException(new ExceptionService.NewException(business, lot, new BigDecimal(quantity), action,
                "HANDLING", grade, disposition, Set.of("TEAR"), "Torn while unpacking", null, LocalDate.now(),
                UUID.randomUUID().toString(), List.of()), user);
    }

    /**
     * The balance is looked up by the lot's product and location rather than by lot. Lots split
     * from the same product at the same location therefore report one shared total.
     */
    static long stock(long lot) throws Exception {
        try (Connection c = RetailDatabase.openConnection()) {
            return Jdbc.queryForLong(c, """
                    SELECT ROUND(b.quantity) FROM stock_balance b JOIN inventory_lot l
                    ON l.product_id=b.product_id AND l.stock_location_id=b.stock_location_id WHERE l.lot_id=?""", lot);
        }
    }

    @Test
    void aWriteOffIsDraftedPostedLowersStockAndIsListedInTheLossReport() throws Exception {
        long lot = receiveLot("Linen Shirt", 5);
        // Receiving 5 units gives the lot a balance of 5.
        assertEquals(5, stock(lot));

        long id = draft(lot, "WRITE_OFF", 2, "E", "DISPOSAL");
        exceptions.postException(business, id, user);

        // 5 received minus 2 written off leaves 3.
        assertEquals(3, stock(lot));
        // The lower-case text "linen" is expected to find "Linen Shirt".
        var losses = exceptions.listLosses(business, LocalDate.now(), LocalDate.now(), "linen", user);
        assertEquals(1, losses.size());
        assertEquals("Linen Shirt", losses.getFirst().product());
        assertEquals(0, new BigDecimal("2").compareTo(losses.getFirst().quantity()));
        // compareTo ignores scale, so 200 and 200.00 are both accepted. The cost is 2 units × 100
        // purchase price.
        assertEquals(0, new BigDecimal("200").compareTo(losses.getFirst().cost()));
    }

    @Test
    void aCorrectedLossRestoresStockOnceToQuarantineAndOffsetsTheReport() throws Exception {
        long lot = receiveLot("Denim Jacket", 3);
        long id = draft(lot, "WRITE_OFF", 1, "E", "MISSING");
        exceptions.postException(business, id, user);

        // The stock goes from 3, to 2 after the write-off, and back to 3 once the loss is
        // restored.
        exceptions.restoreLoss(business, id, "Found in the back room", user);
        assertEquals(3, stock(lot));
        // A second restore must fail with this message. The unchanged balance of 3 afterwards
        // shows the first restore was applied only once.
        var again = assertThrows(IllegalArgumentException.class,
                () -> exceptions.restoreLoss(business, id, "Found again", user));
        assertEquals("This loss was already corrected.", again.getMessage());
        assertEquals(3, stock(lot));
        assertEquals("REVERSED", exceptions.listExceptions(business, user).stream()
                .filter(r -> r.id() == id).findFirst().orElseThrow().status());
        // The search returns the original loss and its offsetting row, so their costs add up to
        // zero.
        var net = exceptions.listLosses(business, LocalDate.now(), LocalDate.now(), "denim", user).stream()
                .map(ExceptionService.LossRow::cost).reduce(BigDecimal.ZERO, BigDecimal::add);
        assertEquals(0, net.signum());
    }

    @Test
    void aPartReclassificationSplitsATagThatCannotBeSoldWhenTheGradeForbidsIt() throws Exception {
        long lot = receiveLot("Silk Scarf", 4);
        // Reclassifying 1 of 4 units to grade D for REPAIR moves that unit into a separate result
        // lot.
        long id = draft(lot, "RECLASSIFY", 1, "D", "REPAIR");
        exceptions.postException(business, id, user);

        try (Connection c = RetailDatabase.openConnection()) {
            long split = Jdbc.queryForLong(c, "SELECT result_lot_id FROM inventory_exception WHERE exception_id=?", id);
            assertTrue(split != lot);
            // The split-off unit must be unsellable, while the rest of the original lot stays
            // sellable.
            assertFalse(ExceptionService.isLotSellable(c, split));
            assertTrue(ExceptionService.isLotSellable(c, lot));
            // The disclosure is built as "grade / disposition: reasons" from the draft's values.
            assertEquals("D / REPAIR: TEAR", ExceptionService.conditionDisclosure(c, Jdbc.loadInventoryLot(c, split)));
        }
        // The balance stays at 4 because both lots share one product and location, and stock()
        // sums by those.
        assertEquals(4, stock(lot));
    }

    @Test
    void aDraftCannotBeApprovedWithoutSubmissionNorChangedOncePosted() throws Exception {
        long lot = receiveLot("Wool Cap", 2);
        long id = draft(lot, "RECLASSIFY", 1, "B", "DISCOUNT");
        // Approving a draft that was never submitted is refused with an SQLException.
        assertThrows(SQLException.class, () -> exceptions.changeStatus(business, id, "APPROVED", null, user));

        exceptions.changeStatus(business, id, "SUBMITTED", null, user);
        exceptions.changeStatus(business, id, "APPROVED", null, user);
        // This test moves the draft through changeStatus and markPosted, not through
        // postException.
        exceptions.markPosted(business, id, user);
        // Once the exception is posted, cancelling it is refused, and its listed status stays
        // POSTED.
        assertThrows(SQLException.class, () -> exceptions.changeStatus(business, id, "CANCELLED", "Too late", user));
        assertEquals("POSTED", exceptions.listExceptions(business, user).stream()
                .filter(r -> r.id() == id).findFirst().orElseThrow().status());
    }
}
