/*
 * A mutable bag-line bean. Every field except subtitle has a getter and a setter; subtitle can be
 * set but not read back here. Unset ints read as 0.
 */
package app.model;

/**
 * One bag line: price is the unit price, name the title and subtitle the summary.
 */
public class Box {
    private int foodId;
    private int quantity;
    private int price;
    /**
     * A whole-number percent, the form that AndroidUtils' percent helpers take.
     */
    private int discountPercent;
    private String name;
    private String subtitle;

    public int getFoodId() {
        return foodId;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getPrice() {
        return price;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    public String getName() {
        return name;
    }

    public void setFoodId(int foodId) {
        this.foodId = foodId;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setDiscountPercent(int discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
