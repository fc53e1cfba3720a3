/*
 * A mutable bean with a getter and a setter per field and no logic of its own. Every field starts
 * at Java's default (0, 0.0 or null) and changes only through its setter, so readers see those
 * defaults for anything left unset.
 */
package app.model;

/**
 * One saved address, as Addresses stores it: name is the address text, and giftPrice the
 * delivery price that applies from an order total of giftAllowedFrom (-1 = never). Events keeps
 * an event in title, date, thumbnailUrl and url.
 */
public class Address {
    private int id;
    private String name;
    private String location;
    private int cityId;
    /**
     * Coordinates are held as doubles in degrees, the form AndroidUtils.haversineDistance takes.
     */
    private double latitude;
    private double longitude;
    /**
     * deliveryId has a setter but no getter, so it can be set but not read back through this
     * class.
     */
    private int deliveryId;
    private int deliveryPrice;
    /**
     * The -1 "never" value has to be set explicitly: a new Address holds 0 here until
     * setGiftAllowedFrom is called.
     */
    private int giftAllowedFrom;
    private int giftPrice;
    /**
     * title, date, thumbnailUrl and url are the event fields; an object used only as an address
     * leaves them null.
     */
    private String title;
    private String date;
    private String thumbnailUrl;
    private String url;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public int getCityId() {
        return cityId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getDeliveryPrice() {
        return deliveryPrice;
    }

    public int getGiftAllowedFrom() {
        return giftAllowedFrom;
    }

    public int getGiftPrice() {
        return giftPrice;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setDeliveryId(int deliveryId) {
        this.deliveryId = deliveryId;
    }

    public void setDeliveryPrice(int deliveryPrice) {
        this.deliveryPrice = deliveryPrice;
    }

    public void setGiftAllowedFrom(int giftAllowedFrom) {
        this.giftAllowedFrom = giftAllowedFrom;
    }

    public void setGiftPrice(int giftPrice) {
        this.giftPrice = giftPrice;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
