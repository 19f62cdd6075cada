package in.ovid.retailpos.model;

import java.math.BigDecimal;

/**
 * One value of a variant attribute: invoiceId is the attribute id, productCode the value's code,
 * description the value, unitPrice the display order and voided the ACTIVE flag.
 */
public class SaleLine {
    private Long id;
    private Long invoiceId;
    private String productCode;
    private String description;
    private BigDecimal unitPrice;
    private boolean voided;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getInvoiceId() { return invoiceId; }
    public void setInvoiceId(Long invoiceId) { this.invoiceId = invoiceId; }
    public String getProductCode() { return productCode; }
    public void setProductCode(String productCode) { this.productCode = productCode; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public BigDecimal getUnitPrice() { return unitPrice; }
    public void setUnitPrice(BigDecimal unitPrice) { this.unitPrice = unitPrice; }
    public boolean getVoided() { return voided; }
    public void setVoided(boolean voided) { this.voided = voided; }
}
