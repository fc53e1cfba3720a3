package app.model;

/**
 * Holder with no checks; the strings stay null and id and notifyKey stay 0 until set, so an unset
 * number looks the same as a real zero.
 */
public class ProductInfo {
       private String expire;
       private int id;
       private int notifyKey;
       private String message;
       private String title;
       private String url;

    public String getExpire() {
        return expire;
    }

    public int getId() {
        return id;
    }

    public int getNotifyKey() {
        return notifyKey;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNotifyKey(int notifyKey) {
        this.notifyKey = notifyKey;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
