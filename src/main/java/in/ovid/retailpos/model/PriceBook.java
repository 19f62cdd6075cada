package in.ovid.retailpos.model;

import java.math.BigDecimal;

/**
 * One tax group: name is the group code, title its name, type the tax treatment and adjustment the
 * summed rate of its taxes valid today.
 */
public class PriceBook {
    private Long id;
    private String name;
    private String title;
    private String type;
    private boolean taxInclusive;
    private boolean active;
    private BigDecimal adjustment;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean getTaxInclusive() { return taxInclusive; }
    public void setTaxInclusive(boolean taxInclusive) { this.taxInclusive = taxInclusive; }
    public boolean getActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public BigDecimal getAdjustment() { return adjustment; }
    public void setAdjustment(BigDecimal adjustment) { this.adjustment = adjustment; }

    /** The group's name with its rate and whether prices include the tax, e.g. "GST 18 (18, included)". */
    public String formatLabel() {
        String rate = adjustment == null ? "0" : adjustment.stripTrailingZeros().toPlainString();
        return title + " (" + rate + (taxInclusive ? ", included)" : ", added)");
    }

    /** Shown by combo boxes that have no converter. */
    @Override
    public String toString() {
        return formatLabel();
    }
}
