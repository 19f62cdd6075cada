/*
 * Sells through sales sources and reconciles platform earnings, using the same calls the billing
 * and earnings screens make. A setup step adds two dishes with no stock tracking at a selling
 * price of 200. The sell helper searches by source, so that source's price and availability apply,
 * and pays with the PLATFORM method under an external order reference. The first test follows one
 * bill from its estimated fees, through a revision-checked settlement, to proceeds, payouts and
 * item sales. The second shows that the module and the feature categories each decide which
 * sources are open, and that a cancelled delivery order is listed as an exception with a readable
 * reason.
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
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sales sources and platform earnings, as the billing screen and the earnings screen call them. */
class SalesChannelsTest {
    private static final SalesChannelService channels = new SalesChannelService();
    /**
     * Fixed when the class loads; the listing date ranges in both tests use this one day.
     */
    private static final LocalDate today = LocalDate.now();
    private static TestDatabase.Shop shop;

    @BeforeAll
    static void seed() throws Exception {
        shop = TestDatabase.shop("Tiffin Corner");
        try (Connection c = RetailDatabase.openConnection()) {
            // SKUs come from the names, as in "IDLI-PLATE"; the cost is 60, the price 200 and no
            // stock is tracked.
            for (String dish : List.of("Idli Plate", "Vada Plate"))
                TestDatabase.insert(c, """
                        INSERT INTO product(name,sku,product_type_id,unit_id,purchase_price,selling_price,track_inventory)
                        VALUES(?,?,(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),60,200,0)
                        """, dish, dish.toUpperCase().replace(' ', '-'));
        }
    }

    /**
     * Looks sources up by name among all sources, including ones not currently enabled.
     */
    static SalesChannelService.ChannelTerms source(String name) {
        return channels.listAllChannels().stream().filter(channel -> channel.name().equals(name)).findFirst().orElseThrow();
    }

    static long paymentMethod(String code) throws Exception {
        try (Connection c = RetailDatabase.openConnection()) {
            return Jdbc.queryForLong(c, "SELECT payment_method_id FROM payment_method WHERE code=?", code);
        }
    }

    /**
     * Sells 2 of the dish found by the source-specific search; the reference is checked for
     * duplicates within the source.
     */
    static void sell(long channel, String reference, String dish) throws Exception {
        var billing = new BillingService();
        var item = billing.searchProductsForChannel(dish, shop.location(), channel).getFirst();
        billing.completeSale("BIL-" + UUID.randomUUID(), null, paymentMethod("PLATFORM"), shop.user(), shop.location(),
                List.of(new BillingService.CartLine(item, new BigDecimal("2"))), null, null,
                new SalesChannelService.ExternalOrderRef(shop.business(), channel, reference));
    }

    @Test
    void aPlatformBillUsesTheChannelPriceAndIsReconciledIntoEarningsPayoutsAndItemSales() throws Exception {
        // Turns on the whole sales-sources module for this business.
        new BusinessFeatures().setModuleEnabled(shop.business(), "SALES_CHANNELS", true);
        var swiggy = source("Swiggy");
        // Terms of 20% commission, a fixed 10.00 fee and 18% tax on fees, applied BEFORE_TAX.
        channels.saveChannelTerms(new SalesChannelService.ChannelTerms(swiggy.id(), swiggy.name(), true,
                new BigDecimal("20"), new BigDecimal("10"), new BigDecimal("18"), "BEFORE_TAX"), shop.user());
        var pricing = new SalesChannelPricing();
        var billing = new BillingService();
        long idli = billing.searchProducts("Idli Plate", shop.location()).getFirst().productId();
        long vada = billing.searchProducts("Vada Plate", shop.location()).getFirst().productId();
        // The source price of 220 replaces the shop's 200, so two plates come to 440.
        pricing.setPrice(shop.business(), swiggy.id(), idli, new BigDecimal("220"), shop.user());
        // Turning a dish off for a source hides it from that source's search only; the plain
        // search still finds it.
        pricing.setAvailability(shop.business(), swiggy.id(), vada, false, shop.user());
        assertFalse(pricing.isAvailable(shop.business(), swiggy.id(), vada, shop.user()));
        assertTrue(billing.searchProductsForChannel("Vada Plate", shop.location(), swiggy.id()).isEmpty());
        assertEquals(1, billing.searchProducts("Vada Plate", shop.location()).size());

        sell(swiggy.id(), "SW-1001", "Idli Plate");
        // " sw-1001 " counts as "SW-1001", so the reference is matched after trimming and without
        // regard to case.
        var duplicate = assertThrows(IllegalArgumentException.class, () -> sell(swiggy.id(), " sw-1001 ", "Idli Plate"));
        assertTrue(duplicate.getMessage().startsWith("This external order reference already exists"));

        var bill = channels.listChannelSales(today, today, swiggy.id(), shop.user()).getFirst();
        assertEquals(0, new BigDecimal("440").compareTo(bill.gross()));
        // 20% of 440 plus the 10.00 fee is 98.00; 18% tax on that fee is 17.64.
        assertEquals(0, new BigDecimal("115.64").compareTo(bill.estimatedFees()));
        // Outstanding is 440 − 115.64 = 324.36 until a settlement is recorded.
        assertEquals(0, new BigDecimal("324.36").compareTo(bill.outstanding()));
        var estimate = channels.findLatestSettlement(bill.saleId(), shop.user());
        assertEquals(0, new BigDecimal("17.64").compareTo(estimate.feeTax()));

        var statement = new SalesChannelService.SettlementAmounts(new BigDecimal("100"), new BigDecimal("18"), BigDecimal.ZERO,
                new BigDecimal("5"), BigDecimal.ZERO, new BigDecimal("3"), new BigDecimal("4.40"), new BigDecimal("20"), new BigDecimal("300"));
        // A settlement without a reason code is refused.
        assertThrows(IllegalArgumentException.class,
                () -> channels.recordDatedSettlement(bill.saleId(), 0, statement, "STMT-1", null, shop.user(), today));
        // Saved against revision 0, the bill's current revision.
        channels.recordDatedSettlement(bill.saleId(), 0, statement, "STMT-1", "STATEMENT_MATCH", shop.user(), today);
        // Revision 0 is now stale, so the second save is refused instead of overwriting the first.
        var stale = assertThrows(IllegalArgumentException.class,
                () -> channels.recordDatedSettlement(bill.saleId(), 0, statement, "STMT-2", "FEE_CORRECTION", shop.user(), today));
        assertEquals("Settlement changed. Refresh before saving.", stale.getMessage());

        var reconciled = channels.listChannelSales(today, today, null, shop.user()).getFirst();
        // Net expense 100 + 18 + 5 - 3 = 120; the withheld tax and the platform-funded discount are not expenses.
        assertEquals(0, new BigDecimal("120").compareTo(reconciled.deductions()));
        // Proceeds are 440 − 120 − 4.40 = 315.60 and outstanding is 315.60 − 300 paid out = 15.60.
        assertEquals(0, new BigDecimal("315.60").compareTo(reconciled.proceeds()));
        assertEquals(0, new BigDecimal("15.60").compareTo(reconciled.outstanding()));
        // The one settlement save moved the revision from 0 to 1.
        assertEquals(1, reconciled.revision());
        assertEquals(0, new BigDecimal("300").compareTo(channels.listPayouts(today, today, null, shop.user()).getFirst().amount()));
        var items = channels.listItemSales(today, today, swiggy.id(), shop.user()).getFirst();
        // Item revenue follows the source price: 2 × 220 = 440.
        assertEquals(0, new BigDecimal("440").compareTo(items.netRevenue()));
        assertTrue(channels.describeSettlementHistory(bill.saleId(), shop.user()).contains("Reference: STMT-1"));
    }

    @Test
    void aCategoryFeatureAloneAdmitsOnlyItsOwnSourcesAndCancelledOrdersAreListedAsExceptions() throws Exception {
        var features = new BusinessFeatures();
        features.setModuleEnabled(shop.business(), "SALES_CHANNELS", false);
        // With the module off, a platform sale is refused before its blank reference matters.
        var off = assertThrows(IllegalArgumentException.class, () -> sell(source("Zomato").id(), "", "Idli Plate"));
        assertEquals("Enable Sales Sources & Platform Earnings before using this source.", off.getMessage());

        features.setModuleEnabled(shop.business(), "DELIVERY_PLATFORMS", true);
        // Enabling only the delivery-platform category still counts as the channel feature being
        // on.
        assertTrue(channels.isChannelFeatureEnabled());
        List<String> listed = channels.listEnabledChannels().stream().map(SalesChannelService.ChannelTerms::name).toList();
        assertTrue(listed.contains("Zomato") && !listed.contains("Website"), listed.toString());
        sell(source("Zomato").id(), "ZO-77", "Idli Plate");
        // Website is not in that category, so it is not an enabled source.
        var website = assertThrows(IllegalArgumentException.class, () -> sell(source("Website").id(), "", "Idli Plate"));
        assertEquals("Select an active order source enabled in Business Features.", website.getMessage());

        features.setModuleEnabled(shop.business(), "FOOD_ORDERS", true);
        var orders = new FoodOrderService();
        var item = new BillingService.CartLine(new BillingService().searchProducts("Idli Plate", null).getFirst(), BigDecimal.ONE);
        // A delivery order taken from a platform source, with its own reference.
        var order = orders.saveOrder(null, 0, new FoodOrderService.OrderDetails(shop.business(), null, "DELIVERY", null, null, "",
                source("Zomato").id(), "ZO-78"), List.of(item), shop.user(), "");
        // Cancels at the order's current revision, with the reason code DUPLICATE_ORDER.
        orders.applyOrderAction(order.id(), order.revision(), "CANCEL", null, null, shop.user(), "DUPLICATE_ORDER");
        var exception = channels.listOverdueOrders(today, today, 30, shop.user()).getFirst();
        assertEquals("Zomato", exception.source());
        // The listing shows the reason code as readable text.
        assertEquals("Duplicate order", exception.reason());
    }
}
