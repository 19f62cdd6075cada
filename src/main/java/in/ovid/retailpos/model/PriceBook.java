package in.ovid.retailpos.model;

import java.math.BigDecimal;

/**
 * One tax group; rate is the summed rate of its taxes valid today.
 */
public class PriceBook {
    private Long id;
    private String code;
    private String name;
    private String taxTreatment;
    private boolean taxInclusive;
    private boolean active;
    private BigDecimal rate;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTaxTreatment() { return taxTreatment; }
    public void setTaxTreatment(String taxTreatment) { this.taxTreatment = taxTreatment; }
    public boolean getTaxInclusive() { return taxInclusive; }
    public void setTaxInclusive(boolean taxInclusive) { this.taxInclusive = taxInclusive; }
    public boolean getActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public BigDecimal getRate() { return rate; }
    public void setRate(BigDecimal rate) { this.rate = rate; }

    /** The group's name with its rate and whether prices include the tax, e.g. "GST 18 (18, included)". */
    public String formatLabel() {
        // A null rate shows as 0; e.g. 18.00 becomes "18", and 10.00, which strips to 1E+1, prints
        // as "10" rather than in exponent form.
        String percent = rate == null ? "0" : rate.stripTrailingZeros().toPlainString();
        return name + " (" + percent + (taxInclusive ? ", included)" : ", added)");
    }

    /** Shown by combo boxes that have no converter. */
    @Override
    public String toString() {
        // Combo boxes without a converter show this label.
        return formatLabel();
    }
}
