/*
 * A mutable holder for one dated tax rate: the tax's id and name, the rate, the first and last
 * valid day as text, and an enabled flag. The setters store values without checking them.
 */
package in.ovid.retailpos.model;

import java.math.BigDecimal;

/**
 * One dated tax rate of a tax; validFrom and validTo are YYYY-MM-DD text.
 */
public class Discount {
    private Long id;
    private Long taxId;
    private String taxName;
    /**
     * A BigDecimal that may stay null, since nothing here sets a default.
     */
    private BigDecimal rate;
    /**
     * Both dates are kept as plain strings, so nothing here parses them or checks that validFrom
     * comes before validTo.
     */
    private String validFrom;
    private String validTo;
    private boolean enabled;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getTaxId() { return taxId; }
    public void setTaxId(Long taxId) { this.taxId = taxId; }
    public String getTaxName() { return taxName; }
    public void setTaxName(String taxName) { this.taxName = taxName; }
    public BigDecimal getRate() { return rate; }
    public void setRate(BigDecimal rate) { this.rate = rate; }
    public String getValidFrom() { return validFrom; }
    public void setValidFrom(String validFrom) { this.validFrom = validFrom; }
    public String getValidTo() { return validTo; }
    public void setValidTo(String validTo) { this.validTo = validTo; }
    /**
     * This boolean getter uses the get prefix, not is.
     */
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
