/*
 * Pairs a title with a price, both kept as strings with no parsing or checks. Each stays null
 * until its setter is called.
 */
package app.model;

public class ValuePair {
    private String price;
    private String title;
    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
