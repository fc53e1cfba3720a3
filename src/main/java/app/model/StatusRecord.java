package app.model;

import java.util.Date;

/**
 * Holder with no checks; both flags start false, and the strings and timestamp start null.
 */
public class StatusRecord {
    private String status;
    private String label;
    private String reference;
    private String note;

    private boolean visible;
    private boolean enabled;
    private Date timestamp;


    public String getStatus() {
        return status;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label;
    }

    public String getReference() {
        return reference;
    }

    public String getNote() {
        return note;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Keeps the caller's Date object itself, and getTimestamp hands out that same object, so
     * changing it elsewhere changes this record.
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
