package app.model;

/**
 * One bag line: count is the food id, width the quantity, height the unit price, depth the
 * discount percent, name the title and subtitle the summary.
 */
public class Box {
    private int count;
    private int width;
    private int height;
    private int depth;
    private String name;
    private String subtitle;

    public int getCount() {
        return count;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDepth() {
        return depth;
    }

    public String getName() {
        return name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
