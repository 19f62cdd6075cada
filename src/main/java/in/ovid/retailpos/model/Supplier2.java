/*
 * Holds one variant attribute as a plain bean with no checks.
 */
package in.ovid.retailpos.model;

import java.math.BigDecimal;

/** One variant attribute (e.g. COLOUR). */
public class Supplier2 {
    private Long id;
    private String code;
    private String name;
    /**
     * A BigDecimal rather than an int, so it can be null or fractional.
     */
    private BigDecimal displayOrder;
    private boolean active;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public BigDecimal getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(BigDecimal displayOrder) { this.displayOrder = displayOrder; }
    public boolean getActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
