/*
 * Plain holder for one past order, filled by the order history parser. Each field is set through
 * its setter and read back unchanged.
 */
package app.model;

public class OrderItem {
    private int id;
    private String date;
    private String description;
    /**
     * Kept as text because the parser reads it with getString, so no arithmetic is done on it
     * here.
     */
    private String price;
    private boolean active;
    private String branchName ;

    public String getBranchName() {
        return branchName;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
