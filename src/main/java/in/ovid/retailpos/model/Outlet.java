/*
 * A mutable holder for an id, a name and an active flag, with accessors that check nothing.
 */
package in.ovid.retailpos.model;

/** One row of the brand table. */
public class Outlet {
    private Long id;
    private String name;
    private boolean active;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /**
     * This boolean getter uses the get prefix, not is.
     */
    public boolean getActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
