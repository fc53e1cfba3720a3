/*
 * A mutable discount bean with no checks, so nothing ties the fields to the type codes. For a type
 * 0 discount giftAmount simply stays as set, and for type 1 percent does. All ints default to 0,
 * so a new DeviceInfo reads as a percent discount for all branches, from any order, until its
 * fields are set.
 */
package app.model;

/**
 * One discount: type 0 is a percent and 1 a gift, branchId 0 means all branches, and allowedFrom
 * is the minimum order it applies from.
 */
public class DeviceInfo {
    private int type;
    private int branchId;
    private String title;
    private String description;
    /**
     * usableIn and expirationDate are kept as display strings; no date parsing happens here.
     */
    private String usableIn;
    private String expirationDate;
    /**
     * A whole-number percent, the form applyPercent takes; e.g. 10 on an order of 250000 gives
     * 25000.
     */
    private int percent;
    private int giftAmount;
    private int allowedFrom;

    public int getType() {
        return type;
    }

    public int getBranchId() {
        return branchId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUsableIn() {
        return usableIn;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public int getPercent() {
        return percent;
    }

    public int getGiftAmount() {
        return giftAmount;
    }

    public int getAllowedFrom() {
        return allowedFrom;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUsableIn(String usableIn) {
        this.usableIn = usableIn;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setGiftAmount(int giftAmount) {
        this.giftAmount = giftAmount;
    }

    public void setAllowedFrom(int allowedFrom) {
        this.allowedFrom = allowedFrom;
    }
}
