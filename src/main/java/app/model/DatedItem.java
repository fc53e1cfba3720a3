/*
 * Holds a title and a date and can be sorted by that date.
 */
package app.model;

import java.util.Date;

public class DatedItem implements Comparable<DatedItem> {
    private String title;
    private Date date;

    // Newest first
    @Override
    public int compareTo(DatedItem item) {
        // The operands are swapped, so a later date here gives a negative result. A null date on
        // either side throws NullPointerException.
        return item.date.compareTo(this.date);
    }

    public String getTitle() {
        return title;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
