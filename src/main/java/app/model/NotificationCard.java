/*
 * A mutable branch bean with no logic. Coordinates are kept as strings, so they need parsing
 * before they can go to AndroidUtils.haversineDistance, while distanceText holds a distance that
 * is already formatted. mealTime, deliveryHeader and deliveryDescription can be set but have no
 * getter here.
 */
package app.model;

/**
 * One branch of the "branchs" list; iconUrl is the branch image.
 */
public class NotificationCard {
    /** Values of pricePlan. */
    public static final String labelA = "A";
    /**
     * pricePlan is a free String: its setter takes any value, null included, and comparing it with
     * these constants needs equals rather than ==.
     */
    public static final String labelB = "B";

    private int id;
    private String name;
    /**
     * Defaults to false, so a branch built without setEnabled(true) reads as disabled.
     */
    private boolean enabled;
    private String latitude;
    private String longitude;
    private String mealTitle;
    private String mealIcon;
    private String mealTime;
    private String deliveryHeader;
    private String deliveryDescription;
    private String iconUrl;
    /**
     * A whole-number percent; e.g. applyPercent(80000, 9) gives a tax of 7200. Like
     * minimumPurchase, it reads as 0 when unset.
     */
    private int taxPercent;
    private int minimumPurchase;
    private String pricePlan;
    private String distanceText;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getMealTitle() {
        return mealTitle;
    }

    public String getMealIcon() {
        return mealIcon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getTaxPercent() {
        return taxPercent;
    }

    public int getMinimumPurchase() {
        return minimumPurchase;
    }

    public String getPricePlan() {
        return pricePlan;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMealTitle(String mealTitle) {
        this.mealTitle = mealTitle;
    }

    public void setMealIcon(String mealIcon) {
        this.mealIcon = mealIcon;
    }

    public void setMealTime(String mealTime) {
        this.mealTime = mealTime;
    }

    public void setDeliveryHeader(String deliveryHeader) {
        this.deliveryHeader = deliveryHeader;
    }

    public void setDeliveryDescription(String deliveryDescription) {
        this.deliveryDescription = deliveryDescription;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setTaxPercent(int taxPercent) {
        this.taxPercent = taxPercent;
    }

    public void setMinimumPurchase(int minimumPurchase) {
        this.minimumPurchase = minimumPurchase;
    }

    public void setPricePlan(String pricePlan) {
        this.pricePlan = pricePlan;
    }

    public void setDistanceText(String distanceText) {
        this.distanceText = distanceText;
    }
}
