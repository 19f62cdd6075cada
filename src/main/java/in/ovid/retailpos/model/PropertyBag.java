package in.ovid.retailpos.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a reference master table: the record id, the active flag, and the other columns held
 * as attributes keyed by field key.
 */
public class PropertyBag {
    private Long id;
    private boolean active;
    /**
     * A key set again replaces its value. A key stored with null reads the same as a missing key.
     */
    private final Map<String, Object> attributes = new HashMap<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public boolean getActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public Object getAttribute(String key) { return attributes.get(key); }
    public void setAttribute(String key, Object value) { attributes.put(key, value); }

    /** The attribute as display text; a missing value gives "". */
    public String getAttributeText(String key) {
        Object value = attributes.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * Only a Boolean TRUE counts, so the text "true" or the number 1 reads as false.
     */
    public boolean isAttributeTrue(String key) { return Boolean.TRUE.equals(attributes.get(key)); }
}
