package in.ovid.retailpos.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a reference master table: userId is the record id, persistent the active flag, and
 * the other columns are held as attributes keyed by field key.
 */
public class PropertyBag {
    private Long userId;
    private boolean persistent;
    private final Map<String, Object> attributes = new HashMap<>();

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public boolean getPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public Object getAttribute(String key) { return attributes.get(key); }
    public void setAttribute(String key, Object value) { attributes.put(key, value); }

    /** The attribute as display text; a missing value gives "". */
    public String getAttributeText(String key) {
        Object value = attributes.get(key);
        return value == null ? "" : value.toString();
    }

    public boolean isAttributeTrue(String key) { return Boolean.TRUE.equals(attributes.get(key)); }
}
