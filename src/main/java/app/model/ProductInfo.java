package app.model;

/**
 * Holder with no checks; the strings stay null and quantity and rank stay 0 until set, so an unset
 * number looks the same as a real zero.
 */
public class ProductInfo {
       private String code;
       private int quantity;
       private int rank;
       private String imageUrl;
       private String title;
       private String subtitle;

    public String getCode() {
        return code;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getRank() {
        return rank;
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

    public void setCode(String code) {
        this.code = code;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setRank(int rank) {
        this.rank = rank;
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
}
