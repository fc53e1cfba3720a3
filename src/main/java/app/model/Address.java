package app.model;

/**
 * One saved address, as Addresses stores it: id, name (the address text), address (the
 * location), remaining (the city code), longitude and latitude, sequence (the delivery id),
 * duration (the delivery price), capacity (the order total from which reserved, the discounted
 * delivery price, applies; -1 = never). Events keeps an event in street (title), city (date),
 * region (thumbnail URL) and zip (page URL).
 */
public class Address {
    private int id;
    private String name;
    private String address;
    private int remaining;
    private double longitude;
    private double latitude;
    private int sequence;
    private int duration;
    private int capacity;
    private int reserved;
    private String street;
    private String city;
    private String region;
    private String zip;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRemaining() {
        return remaining;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getDuration() {
        return duration;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getReserved() {
        return reserved;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getZip() {
        return zip;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
