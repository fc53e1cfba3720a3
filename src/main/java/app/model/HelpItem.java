/*
 * A two-field bean with no logic; both fields stay null until their setters are called.
 */
package app.model;

/**
 * One help topic: its title and the page it opens.
 */
public class HelpItem {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
