/*
 * Holds one tax-group component as a plain bean with no checks. The group and tax names are
 * carried beside their ids, and nothing here keeps each name in step with its id.
 */
package in.ovid.retailpos.model;

/**
 * One tax-group component: a tax of a tax group, with the names of both.
 */
public class RegisterBatch {
    private Long id;
    private Long taxGroupId;
    private String taxGroupName;
    private Long taxId;
    private String taxName;
    /**
     * A primitive int that starts at 0 until set; compoundTax likewise starts false.
     */
    private int displayOrder;
    private boolean compoundTax;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getTaxGroupId() { return taxGroupId; }
    public void setTaxGroupId(Long taxGroupId) { this.taxGroupId = taxGroupId; }
    public String getTaxGroupName() { return taxGroupName; }
    public void setTaxGroupName(String taxGroupName) { this.taxGroupName = taxGroupName; }
    public Long getTaxId() { return taxId; }
    public void setTaxId(Long taxId) { this.taxId = taxId; }
    public String getTaxName() { return taxName; }
    public void setTaxName(String taxName) { this.taxName = taxName; }
    public int getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }
    public boolean getCompoundTax() { return compoundTax; }
    public void setCompoundTax(boolean compoundTax) { this.compoundTax = compoundTax; }
}
