package in.ovid.retailpos.model;

/**
 * One tax-group component: registerId/reference are the group's id and name, userId/notes the
 * tax's id and name, itemCount the display order and closed the compound-tax flag.
 */
public class RegisterBatch {
    private Long id;
    private Long registerId;
    private String reference;
    private Long userId;
    private String notes;
    private int itemCount;
    private boolean closed;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getRegisterId() { return registerId; }
    public void setRegisterId(Long registerId) { this.registerId = registerId; }
    public String getReference() { return reference; }
    public void setReference(String reference) { this.reference = reference; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public int getItemCount() { return itemCount; }
    public void setItemCount(int itemCount) { this.itemCount = itemCount; }
    public boolean getClosed() { return closed; }
    public void setClosed(boolean closed) { this.closed = closed; }
}
