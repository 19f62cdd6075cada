/*
 * Checks Discounts.calculate and BillingService.completeSale on three untracked products priced
 * 40, 30 and 30. The database is set to INR with two fraction digits and half-up rounding. Line
 * discounts go on Tea only. The bill discount is split across the lines, checked against the
 * amounts, and stored on the sale and its items.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.BillingService.CartLine;
import in.ovid.retailpos.service.BillingService.SellableProduct;
import in.ovid.retailpos.service.Discounts.Discount;
import in.ovid.retailpos.service.Discounts.DiscountType;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DiscountsTest {
    private static final BillingService billing = new BillingService();

    @BeforeAll
    static void seed() throws Exception {
        TestDatabase.fresh();
        try (Connection c = RetailDatabase.openConnection(); var s = c.createStatement()) {
            // INSERT OR REPLACE pins settings row 1, so rounding is half-up to two places whatever
            // the fresh database held.
            s.executeUpdate("INSERT OR REPLACE INTO billing_settings(settings_id,country_code,currency_code,locale_tag,currency_symbol,fraction_digits,rounding_mode,grouping_style,symbol_position,fiscal_start_month,fiscal_start_day,tax_label,registration_label) VALUES(1,'IN','INR','en-IN','',2,'HALF_UP','LOCALE','BEFORE',4,1,'GST','GSTIN')");
            // A business is inserted only when no active one exists.
            if (CatalogService.queryForLong(c, "SELECT COUNT(*) FROM business WHERE active=1") == 0)
                s.executeUpdate("INSERT INTO business(name) VALUES('Test Shop')");
            for (String[] p : new String[][]{{"Tea", "40"}, {"Bun", "30"}, {"Jam", "30"}})
                s.executeUpdate("INSERT INTO product(name,product_type_id,unit_id,track_inventory,selling_price) VALUES('" + p[0]
                        + "',(SELECT MIN(product_type_id) FROM product_type),(SELECT MIN(unit_id) FROM unit),0," + p[1] + ")");
        }
    }

    private static SellableProduct product(String name) throws Exception {
        return billing.searchProducts(name, null).getFirst();
    }

    /**
     * Builds the fixed three-line cart, one unit of each product, where only Tea carries the given
     * line discount.
     */
    private static List<CartLine> cart(Discount teaDiscount) throws Exception {
        return List.of(new CartLine(product("Tea"), BigDecimal.ONE, teaDiscount, BigDecimal.ZERO, ItemOptions.NONE),
                new CartLine(product("Bun"), BigDecimal.ONE, Discount.NONE, BigDecimal.ZERO, ItemOptions.NONE),
                new CartLine(product("Jam"), BigDecimal.ONE, Discount.NONE, BigDecimal.ZERO, ItemOptions.NONE));
    }

    @Test
    void billTotalsShareTheBillDiscountExactlyAndTheSaleStoresThem() throws Exception {
        List<CartLine> lines = cart(new Discount(DiscountType.AMOUNT, new BigDecimal("10")));
        Discount bill = new Discount(DiscountType.AMOUNT, new BigDecimal("10"));
        var totals = Discounts.calculate(lines, bill);
        // A 10 bill discount over lines netting 30, 30 and 30 (Tea is 40 less its 10 line
        // discount) splits as 3.33, 3.33 and 3.34. The last line takes the leftover cent, so the
        // shares sum to exactly 10.
        assertEquals(List.of("3.33", "3.33", "3.34"),
                totals.lines().stream().map(l -> l.billDiscountAmount().toPlainString()).toList());
        // The subtotal is before discounts, 100; the discount is line plus bill, 10 + 10 = 20; and
        // the total is 80.
        assertEquals(0, totals.subtotal().compareTo(new BigDecimal("100")));
        assertEquals(0, totals.discount().compareTo(new BigDecimal("20")));
        assertEquals(0, totals.total().compareTo(new BigDecimal("80")));

        long cash = billing.listPaymentMethods().stream().filter(m -> m.code().equals("CASH")).findFirst().orElseThrow().paymentMethodId();
        billing.completeSale("INV-T1", null, cash, null, null, lines, null, null, null, bill);
        try (Connection c = RetailDatabase.openConnection(); var s = c.createStatement();
             var r = s.executeQuery("SELECT s.discount_amount, s.total_amount, (SELECT SUM(bill_discount_amount) FROM sales_item i WHERE i.sales_id=s.sales_id) FROM sales s WHERE invoice_number='INV-T1'")) {
            r.next();
            assertEquals(0, r.getBigDecimal(1).compareTo(new BigDecimal("20")));
            assertEquals(0, r.getBigDecimal(2).compareTo(new BigDecimal("80")));
            assertEquals(0, r.getBigDecimal(3).compareTo(new BigDecimal("10")));
        }
    }

    @Test
    void discountsAboveTheAmountOrOutOfRangeAreRefused() throws Exception {
        SellableProduct tea = product("Tea");
        // One Tea is worth 40, so a line discount of 40.01 is refused as soon as the cart line is
        // built.
        var tooMuch = assertThrows(IllegalArgumentException.class, () -> new CartLine(tea, BigDecimal.ONE,
                new Discount(DiscountType.AMOUNT, new BigDecimal("40.01")), BigDecimal.ZERO, ItemOptions.NONE));
        assertEquals("Discount cannot exceed the item amount.", tooMuch.getMessage());
        // A bill discount of 100.01 exceeds the 100 net of the undiscounted cart.
        assertThrows(IllegalArgumentException.class, () -> Discounts.calculate(cart(Discount.NONE),
                new Discount(DiscountType.AMOUNT, new BigDecimal("100.01"))));
        // Negative amounts and percentages above 100 are refused by the Discount constructor
        // itself.
        assertThrows(IllegalArgumentException.class, () -> new Discount(DiscountType.AMOUNT, new BigDecimal("-1")));
        assertThrows(IllegalArgumentException.class, () -> new Discount(DiscountType.PERCENT, new BigDecimal("100.5")));
    }

    @Test
    void percentBillDiscountIsTakenOnTheNetAndRounded() throws Exception {
        // Net after the Tea line's 10% discount: 36 + 30 + 30 = 96; 12.5% of it is 12.00, while
        // 3.333% is 3.19968, rounded half up to 3.20.
        List<CartLine> lines = cart(new Discount(DiscountType.PERCENT, BigDecimal.TEN));
        var percent = Discounts.calculate(lines, new Discount(DiscountType.PERCENT, new BigDecimal("12.5")));
        var amount = Discounts.calculate(lines, new Discount(DiscountType.AMOUNT, new BigDecimal("12")));
        assertEquals(0, percent.total().compareTo(amount.total()));
        assertEquals(0, percent.total().compareTo(new BigDecimal("84")));
        var rounded = Discounts.calculate(lines, new Discount(DiscountType.PERCENT, new BigDecimal("3.333")));
        // The 7.20 total discount is Tea's 4.00 line discount (10% of 40) plus the rounded 3.20
        // bill share.
        assertEquals(0, rounded.discount().compareTo(new BigDecimal("7.20")));
    }
}
