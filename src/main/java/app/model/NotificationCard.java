package app.model;

/**
 * One branch of the "branchs" list. The fields keep the names Branches stores them under:
 * index is the branch id, description the name, url and imageUrl the latitude and longitude,
 * title and subtitle the meal title and icon, iconUrl the image, priority the tax percent, count
 * the minimum purchase, footer the price plan and message the distance text.
 */
public class NotificationCard {
    /** Price plan values of footer. */
    public static final String labelA = "A";
    public static final String labelB = "B";

    private int index;
    private String description;
    private boolean enabled;
    private String url;
    private String imageUrl;
    private String title;
    private String subtitle;
    private String mealTime;
    private String deliveryHeader;
    private String deliveryDescription;
    private String iconUrl;
    private int priority;
    private int count;
    private String footer;
    private String message;

    public int getIndex() {
        return index;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getPriority() {
        return priority;
    }

    public int getCount() {
        return count;
    }

    public String getFooter() {
        return footer;
    }

    public String getMessage() {
        return message;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void onStart(String mealTime) {
        this.mealTime = mealTime;
    }

    public void onFailure(String deliveryHeader) {
        this.deliveryHeader = deliveryHeader;
    }

    public void onStop(String deliveryDescription) {
        this.deliveryDescription = deliveryDescription;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
