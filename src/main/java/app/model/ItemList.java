/*
 * A write-mostly bean: userId and branchId have setters but no getters, and only the list of Box
 * lines can be read back. The list is kept by reference, not copied.
 */
package app.model;

import java.util.List;

/**
 * The bag as one order: the user id, the branch id and the bag lines.
 */
public class ItemList {
    private int userId;
    private int branchId;
    private List<Box> items;

    public List<Box> getItems() {
        return items;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    public void setItems(List<Box> items) {
        this.items = items;
    }
}
