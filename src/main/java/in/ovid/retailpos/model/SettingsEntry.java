package in.ovid.retailpos.model;

/**
 * One row of the category table: ownerId is category_id, limit is display_order, mode is
 * perishability_mode, priority is shelf_life_days and code is the parent category's name (display
 * only).
 */
public class SettingsEntry {
    private Long ownerId;
    private Long parentId;
    private String name;
    private boolean enabled;
    private int limit;
    private String mode;
    private Integer priority;
    private String code;

    public Long getOwnerId() { return ownerId; }
    public void setOwnerId(Long ownerId) { this.ownerId = ownerId; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getLimit() { return limit; }
    public void setLimit(int limit) { this.limit = limit; }
    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
    public Integer getPriority() { return priority; }
    public void setPriority(Integer priority) { this.priority = priority; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
}
