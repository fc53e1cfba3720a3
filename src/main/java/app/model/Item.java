/*
 * A small bean with a setter for id but none for label, so the label can only be given through the
 * two-argument constructor.
 */
package app.model;

/**
 * One food category: its id and the title shown on its tab.
 */
public class Item {
    private int id;
    private String label;

    public Item() {
    }

    public Item(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setId(int id) {
        this.id = id;
    }
}
