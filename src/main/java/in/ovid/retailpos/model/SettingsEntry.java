/*
 * Holds one category row as a plain bean. parentId links it to another category, and parentName is
 * carried beside it with nothing here keeping the two in step.
 */
package in.ovid.retailpos.model;

/**
 * One row of the category table; parentName is the parent category's name (display only).
 */
public class SettingsEntry {
    private Long id;
    /**
     * Boxed, so null is possible; this class does not say what a null parent means.
     */
    private Long parentId;
    private String name;
    /**
     * Primitive, so it starts false until set, as displayOrder starts at 0.
     */
    private boolean enabled;
    private int displayOrder;
    private String perishabilityMode;
    /**
     * Boxed, so null stays distinct from zero days; perishabilityMode above is unchecked text.
     */
    private Integer shelfLifeDays;
    private String parentName;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }
    public String getPerishabilityMode() { return perishabilityMode; }
    public void setPerishabilityMode(String perishabilityMode) { this.perishabilityMode = perishabilityMode; }
    public Integer getShelfLifeDays() { return shelfLifeDays; }
    public void setShelfLifeDays(Integer shelfLifeDays) { this.shelfLifeDays = shelfLifeDays; }
    public String getParentName() { return parentName; }
    public void setParentName(String parentName) { this.parentName = parentName; }
}
