/*
 * A mutable food bean with a getter and a setter for every field and no derived values.
 * discountedPrice is stored as given rather than computed from price and discountPercent, so the
 * two can disagree when set separately. Unset fields read as 0, false or null; categories in
 * particular stays null until set.
 */
package app.model;

import java.util.List;

/**
 * One food. visible records that the thumbnail fade has played.
 */
public class ItemGroup {
    private int id;
    private String title;
    private String summary;
    private int price;
    private int meal;
    private String thumbnailUrl;
    /**
     * The list is stored by reference, so later changes to the caller's list show here too.
     */
    private List<Item> categories;
    private String fullDescription;
    private String fullImageUrl;
    /**
     * AndroidUtils.subtractPercent(price, discountPercent) gives one consistent pair, e.g. 10 %
     * off 45000 is 40500.
     */
    private int discountPercent;
    private int discountedPrice;
    private boolean active;
    private boolean specialOffer;
    /**
     * A UI flag kept on the model: it starts false, so a freshly built item counts as not yet
     * faded in until setVisible(true) is called.
     */
    private boolean visible;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public int getPrice() {
        return price;
    }

    public int getMeal() {
        return meal;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public List<Item> getCategories() {
        return categories;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public String getFullImageUrl() {
        return fullImageUrl;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    public int getDiscountedPrice() {
        return discountedPrice;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSpecialOffer() {
        return specialOffer;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setMeal(int meal) {
        this.meal = meal;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setCategories(List<Item> categories) {
        this.categories = categories;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public void setFullImageUrl(String fullImageUrl) {
        this.fullImageUrl = fullImageUrl;
    }

    public void setDiscountPercent(int discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void setDiscountedPrice(int discountedPrice) {
        this.discountedPrice = discountedPrice;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSpecialOffer(boolean specialOffer) {
        this.specialOffer = specialOffer;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
