/*
 * Plain entity for one row of the APP_DATA_KEY table: a database id, the key text and four Boolean
 * state flags. AppDataKeyDao reads and writes them in that order.
 */
package co.midalor.sdk.internal.dao;

/**
 * One app data key of the current user as stored in the table APP_DATA_KEY, with its state flags.
 */
public class AppDataKey {
    private Long id;
    private String key;
    /**
     * Boxed, so each flag is null when its column is NULL; callers must check before unboxing.
     */
    private Boolean selected, rejected, unresolved, lastSelected;

    public AppDataKey() {
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Boolean getSelected() { return selected; }
    public void setSelected(Boolean selected) { this.selected = selected; }
    public Boolean getRejected() { return rejected; }
    public void setRejected(Boolean rejected) { this.rejected = rejected; }
    public Boolean getUnresolved() { return unresolved; }
    public void setUnresolved(Boolean unresolved) { this.unresolved = unresolved; }
    public Boolean getLastSelected() { return lastSelected; }
    public void setLastSelected(Boolean lastSelected) { this.lastSelected = lastSelected; }
}
