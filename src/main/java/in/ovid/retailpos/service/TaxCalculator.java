/*
 * Computes line-item taxes from an ordered list of tax rules, either adding tax on top of an
 * amount or extracting it from a tax-inclusive price. calculateProductTax and
 * calculateProductTaxOn resolve a product's tax group. calculateTaxForGroup then loads the group's
 * settings and effective rates for the transaction date and applies the discount, and calculateTax
 * does the arithmetic. Rounding is delegated to the billing settings read from the same
 * connection, and each component is rounded on its own before the totals are summed.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public final class TaxCalculator {

    public record TaxRule(Long id, String name, String method, BigDecimal rate, boolean compound) {
    }

    public record TaxLine(Long id, String name, String method, BigDecimal rate, boolean compound, BigDecimal amount) {
    }

    public record TaxResult(BigDecimal taxable, BigDecimal tax, BigDecimal total,
                            List<TaxLine> components, BillingSettingsService.BillingSettings settings) {
    }

    /**
     * Rule order matters: a compound percentage is charged on the taxable amount plus all
     * components before it, while a plain percentage is charged on the taxable amount alone. The
     * first pass works out the combined percentage and the fixed part so that an inclusive price
     * can be split; the second pass computes and rounds each component.
     */
    public static TaxResult calculateTax(BillingSettingsService.BillingSettings settings, BigDecimal amount,
                                         BigDecimal quantity, List<TaxRule> rules, boolean includedInAmount) {
        if (amount.signum() < 0 || quantity.signum() <= 0) {
            throw new IllegalArgumentException("Tax calculation requires a nonnegative amount and positive quantity.");
        }
        MathContext mathContext = MathContext.DECIMAL128;
        BigDecimal additiveBase = BigDecimal.ZERO, fixed = BigDecimal.ZERO;
        for (TaxRule rule : rules) {
            if (rule.rate().signum() < 0) {
                throw new IllegalArgumentException("Tax rates cannot be negative.");
            }
            if (rule.method().equals("PERCENTAGE")) {
                BigDecimal rate = rule.rate().movePointLeft(2);
                // Example for 10% plain then 5% compound: additiveBase becomes 0.10, then the
                // compound multiplier is 1.10, giving 0.055, so additiveBase ends at 0.155 and the
                // combined rate is 15.5%.
                BigDecimal multiplier = rule.compound() ? BigDecimal.ONE.add(additiveBase) : BigDecimal.ONE;
                BigDecimal componentRate = multiplier.multiply(rate, mathContext);
                additiveBase = additiveBase.add(componentRate);
                if (rule.compound()) {
                    // A compound percentage also applies to fixed amounts listed before it, so
                    // those are scaled up by the rate here.
                    fixed = fixed.add(fixed.multiply(rate, mathContext));
                }
            } else if (rule.method().equals("FIXED_AMOUNT")) {
                fixed = fixed.add(rule.rate().multiply(quantity, mathContext));
            } else {
                throw new IllegalArgumentException("Unknown tax calculation method: " + rule.method());
            }
        }
        // For an inclusive price, the fixed part is removed and the rest is divided by one plus
        // the combined rate; with the rules above, 115.50 gives a taxable 100 before rounding.
        BigDecimal taxable = includedInAmount
                ? amount.subtract(fixed).divide(BigDecimal.ONE.add(additiveBase), mathContext)
                : settings.round(amount);
        if (taxable.signum() < 0) {
            throw new IllegalArgumentException("Tax-inclusive price is lower than its fixed taxes.");
        }
        BigDecimal preciseTax = BigDecimal.ZERO;
        List<TaxLine> lines = new ArrayList<>();
        for (TaxRule rule : rules) {
            BigDecimal roundedComponent;
            if (rule.method().equals("FIXED_AMOUNT")) {
                roundedComponent = settings.round(rule.rate().multiply(quantity, mathContext));
            } else {
                // Compound components use the running sum of already rounded components, so with a
                // taxable 100 the 10% line is 10 and the 5% compound line is 5% of 110, that is
                // 5.50.
                BigDecimal base = taxable.add(rule.compound() ? preciseTax : BigDecimal.ZERO);
                roundedComponent = settings.round(base.multiply(rule.rate().movePointLeft(2), mathContext));
            }
            preciseTax = preciseTax.add(roundedComponent);
            lines.add(new TaxLine(rule.id(), rule.name(), rule.method(), rule.rate(), rule.compound(), roundedComponent));
        }
        // In inclusive mode the taxable value is recomputed as the rounded price minus the rounded
        // taxes. This makes taxable plus tax equal the rounded price exactly, even when component
        // rounding shifts the last digit.
        BigDecimal roundedTaxable = includedInAmount ? settings.round(amount).subtract(preciseTax) : taxable;
        BigDecimal total = roundedTaxable.add(preciseTax);
        if (roundedTaxable.signum() < 0) {
            throw new IllegalArgumentException("The rounded taxes exceed the inclusive price.");
        }
        return new TaxResult(settings.round(roundedTaxable), settings.round(preciseTax), settings.round(total),
                List.copyOf(lines), settings);
    }

    public static TaxResult calculateProductTax(long productId, BigDecimal amount, BigDecimal quantity, BigDecimal discount) {
        try (Connection connection = RetailDatabase.openConnection()) {
            return calculateProductTaxOn(connection, productId, amount, quantity, discount, LocalDate.now());
        } catch (SQLException error) {
            throw new IllegalStateException("Cannot calculate the configured product taxes.", error);
        }
    }

    public static TaxResult calculateProductTaxOn(Connection connection, long productId, BigDecimal amount,
                                                  BigDecimal quantity, BigDecimal discount,
                                                  LocalDate transactionDate) throws SQLException {
        Long groupId;
        try (PreparedStatement product = connection.prepareStatement(
                "SELECT tax_group_id FROM product WHERE product_id=?")) {
            product.setLong(1, productId);
            try (ResultSet row = product.executeQuery()) {
                if (!row.next()) {
                    throw new IllegalArgumentException("Product is unavailable.");
                }
                // getObject distinguishes a null tax_group_id from 0, which getLong alone would
                // return for both.
                groupId = row.getObject(1) == null ? null : row.getLong(1);
            }
        }
        return calculateTaxForGroup(connection, groupId, amount, quantity, discount, transactionDate);
    }

    public static TaxResult calculateTaxForGroup(Connection connection, Long taxGroupId, BigDecimal amount,
                                                 BigDecimal quantity, BigDecimal discount,
                                                 LocalDate transactionDate) throws SQLException {
        BillingSettingsService.BillingSettings settings = BillingSettingsService.readSettings(connection);
        boolean inclusive;
        List<TaxRule> rules = new ArrayList<>();
        // Selecting from a one-row derived table and LEFT JOINing the group returns a row even
        // when the id is null or matches no group. The group columns are then null, no rules are
        // loaded, and the price is treated as tax-exclusive, giving zero tax.
        try (PreparedStatement group = connection.prepareStatement(
                "SELECT g.tax_group_id,g.active,g.tax_treatment,g.price_includes_tax "
                        + "FROM (SELECT ? tax_group_id) p LEFT JOIN tax_group g ON g.tax_group_id=p.tax_group_id")) {
            group.setObject(1, taxGroupId);
            try (ResultSet row = group.executeQuery()) {
                if (!row.next()) {
                    throw new IllegalArgumentException("Product is unavailable.");
                }
                if (row.getObject("tax_group_id") != null && !row.getBoolean("active")) {
                    throw new IllegalArgumentException("Select an active tax group for this product.");
                }
                inclusive = row.getObject("tax_group_id") != null && row.getBoolean("price_includes_tax");
                // Only groups with STANDARD treatment load components; any other treatment leaves
                // the rule list empty, so the amount carries no tax.
                if (row.getObject("tax_group_id") != null && row.getString("tax_treatment").equals("STANDARD")) {
                    taxGroupId = row.getLong("tax_group_id");
                    // The rate subquery picks the active rate valid on the transaction date with
                    // the latest valid_from, breaking ties by the highest tax_rate_id. Dates are
                    // compared as ISO yyyy-MM-dd text, which sorts the same as the dates
                    // themselves. Components come back in display order, which becomes the
                    // compounding order.
                    try (PreparedStatement components = connection.prepareStatement("""
                            SELECT t.tax_id,t.name,t.country_code,t.calculation_method,t.active,x.compound_tax,
                             (SELECT rate FROM tax_rate WHERE tax_id=t.tax_id AND active=1 AND valid_from<=?
                               AND (valid_to IS NULL OR valid_to>=?) ORDER BY valid_from DESC,tax_rate_id DESC LIMIT 1) rate
                            FROM tax_group_component x JOIN tax t USING(tax_id) WHERE x.tax_group_id=?
                            ORDER BY x.display_order,x.tax_group_component_id
                            """)) {
                        components.setString(1, transactionDate.toString());
                        components.setString(2, transactionDate.toString());
                        components.setLong(3, taxGroupId);
                        try (ResultSet rows = components.executeQuery()) {
                            while (rows.next()) {
                                if (!rows.getBoolean("active")) {
                                    throw new IllegalArgumentException("The product's tax group contains an inactive tax: "
                                            + rows.getString("name"));
                                }
                                // The country check applies only once the business settings are
                                // configured.
                                if (settings.configured()
                                        && !settings.countryCode().equals(rows.getString("country_code"))) {
                                    throw new IllegalArgumentException("The product's tax country does not match this business: "
                                            + rows.getString("name"));
                                }
                                BigDecimal rate = rows.getBigDecimal("rate");
                                if (rate == null) {
                                    throw new IllegalArgumentException("Configure an effective tax rate for "
                                            + rows.getString("name") + " on " + transactionDate);
                                }
                                rules.add(new TaxRule(rows.getLong("tax_id"), rows.getString("name"),
                                        rows.getString("calculation_method"), rate, rows.getBoolean("compound_tax")));
                            }
                        }
                    }
                }
            }
        }
        if (discount == null || discount.signum() < 0) {
            throw new IllegalArgumentException("Discount cannot be negative.");
        }
        // Without a discount, the unrounded product is passed on. With one, the gross is rounded
        // first so the discount is taken from a rounded amount: 3.333 times 3 gives 9.999, which
        // is rounded before 1.00 is subtracted.
        BigDecimal taxBase = amount.multiply(quantity);
        if (discount.signum() > 0) {
            taxBase = settings.round(taxBase);
        }
        return calculateTax(settings, taxBase.subtract(discount), quantity, rules, inclusive);
    }
}
