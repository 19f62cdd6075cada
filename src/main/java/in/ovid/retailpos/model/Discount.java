package in.ovid.retailpos.model;

import java.math.BigDecimal;

/**
 * One dated tax rate: productId is the tax id, name the tax's name, amount the rate, date
 * valid_from and reason valid_to (both YYYY-MM-DD text).
 */
public class Discount {
    private Long id;
    private Long productId;
    private String name;
    private BigDecimal amount;
    private String date;
    private String reason;
    private boolean enabled;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getProductId() { return productId; }
    public void setProductId(Long productId) { this.productId = productId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
