package in.ovid.retailpos.service;

import in.ovid.retailpos.service.BillingService.CartLine;
import in.ovid.retailpos.service.BillingSettingsService.BillingSettings;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Line and bill discounts. A bill discount is shared out over the lines in proportion to their
 * amounts after line discounts; the rounding remainder goes to the last line, so the shares add up
 * exactly to the bill discount.
 */
public final class Discounts {

    /** Stored by name in the *_discount_type columns, which allow only these two. */
    public enum DiscountType {
        /**
         * Stored and parsed by constant name. The label is only what toString shows.
         */
        AMOUNT("Amount"), PERCENT("Percentage");

        private final String label;

        DiscountType(String label) { this.label = label; }

        public static List<DiscountType> all() { return List.of(values()); }

        /**
         * valueOf throws IllegalArgumentException for an unknown code and NullPointerException for
         * null.
         */
        public static DiscountType fromCode(String code) { return valueOf(code); }

        @Override public String toString() { return label; }
    }

    /** A fixed amount, or a percentage from 0 to 100, as the database checks allow. */
    public record Discount(DiscountType type, BigDecimal value) {
        /**
         * A zero amount discount. The constructor accepts it, and it takes nothing off.
         */
        public static final Discount NONE = new Discount(DiscountType.AMOUNT, BigDecimal.ZERO);

        public Discount {
            if (type == null) throw new IllegalArgumentException("Choose a discount type.");
            if (value == null || value.signum() < 0) throw new IllegalArgumentException("Discount cannot be negative.");
            if (type == DiscountType.PERCENT && value.compareTo(BigDecimal.valueOf(100)) > 0)
                throw new IllegalArgumentException("A percentage discount cannot exceed 100.");
        }

        /** The discount on the given amount: the value itself, or that percentage of it rounded. */
        public BigDecimal amount(BigDecimal gross, BillingSettings settings) {
            // An amount is returned as given, whatever the gross. A percentage is exact before
            // rounding: 250.00 at 12.5 gives 31.25, since movePointLeft(2) divides by 100.
            return type == DiscountType.AMOUNT ? value
                    : settings.round(gross.multiply(value).movePointLeft(2));
        }
    }

    /** The lines carrying their bill share, in input order, and the bill's totals. */
    public record BillTotals(List<CartLine> lines, BigDecimal subtotal, BigDecimal discount,
                             BigDecimal taxable, BigDecimal tax, BigDecimal total) {}

    private Discounts() {}

    /**
     * Works out the bill: every line is rebuilt with its share of the bill discount (any old share
     * is replaced), and the totals are summed from the rebuilt lines.
     */
    public static BillTotals calculate(List<CartLine> lines, Discount bill) {
        // An empty cart returns zero totals before settings are read, since there is no first line
        // to take them from.
        if (lines.isEmpty())
            return new BillTotals(List.of(), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        // The first line's settings govern the rounding of every share.
        BillingSettings settings = lines.getFirst().pricing().settings();
        List<BigDecimal> nets = new ArrayList<>();
        BigDecimal net = BigDecimal.ZERO;
        for (CartLine line : lines) {
            BigDecimal lineNet = line.grossAmount().subtract(line.lineDiscountAmount());
            nets.add(lineNet);
            net = net.add(lineNet);
        }
        BigDecimal billAmount = bill.amount(net, settings);
        // Checked against the net after line discounts. An amount discount of 50.00 on a net of
        // 40.00 is refused.
        if (billAmount.compareTo(net) > 0)
            throw new IllegalArgumentException("The bill discount cannot exceed the bill amount.");
        List<CartLine> result = new ArrayList<>();
        BigDecimal shared = BigDecimal.ZERO, subtotal = BigDecimal.ZERO, discount = BigDecimal.ZERO,
                taxable = BigDecimal.ZERO, tax = BigDecimal.ZERO, total = BigDecimal.ZERO;
        for (int i = 0; i < lines.size(); i++) {
            CartLine line = lines.get(i);
            // Each share is rounded, and the last line takes the remainder so the shares add up
            // exactly. For 10.00 over three nets of 20.00, rounding half up, the shares are 3.33,
            // 3.33 and 3.34. A zero bill discount skips the division, so a net of 0 never divides
            // by zero.
            BigDecimal share = i == lines.size() - 1 ? billAmount.subtract(shared)
                    : billAmount.signum() == 0 ? BigDecimal.ZERO
                    : billAmount.multiply(nets.get(i)).divide(net, settings.fractionDigits(), settings.rounding());
            shared = shared.add(share);
            CartLine priced = new CartLine(line.product(), line.quantity(), line.discount(), share, line.options());
            result.add(priced);
            // The totals are summed from the rebuilt lines, so they always match the lines
            // returned.
            subtotal = subtotal.add(priced.grossAmount());
            discount = discount.add(priced.discountAmount());
            taxable = taxable.add(priced.taxableAmount());
            tax = tax.add(priced.taxAmount());
            total = total.add(priced.lineTotal());
        }
        return new BillTotals(List.copyOf(result), subtotal, discount, taxable, tax, total);
    }
}
