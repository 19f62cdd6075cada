/*
 * Holds one variant-attribute value as a plain bean with no checks; attributeId links it to its
 * attribute by id only.
 */
package in.ovid.retailpos.model;

import java.math.BigDecimal;

/**
 * One value of a variant attribute.
 */
public class SaleLine {
    private Long id;
    private Long attributeId;
    private String code;
    private String value;
    /**
     * A BigDecimal rather than an int, so it can be null or fractional; nothing here sorts by it.
     */
    private BigDecimal displayOrder;
    private boolean active;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getAttributeId() { return attributeId; }
    public void setAttributeId(Long attributeId) { this.attributeId = attributeId; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public BigDecimal getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(BigDecimal displayOrder) { this.displayOrder = displayOrder; }
    public boolean getActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
