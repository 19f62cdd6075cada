/*
 * A mutable holder for an id, a code, a name, a decimal-allowed flag and an active flag, with
 * plain accessors that check nothing.
 */
package in.ovid.retailpos.model;

/** One row of the unit (unit of measure) table. */
public class Customer {
    /**
     * The id is a boxed Long and can be null, while the two boolean flags default to false.
     */
    private Long id;
    private String code;
    private String name;
    private boolean decimalAllowed;
    private boolean active;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isDecimalAllowed() { return decimalAllowed; }
    public void setDecimalAllowed(boolean decimalAllowed) { this.decimalAllowed = decimalAllowed; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
