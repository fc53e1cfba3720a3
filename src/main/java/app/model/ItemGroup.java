package app.model;

import java.util.List;

/**
 * One food: position is its id, groupId the price, length the discounted price, score the
 * discount percent, note the thumbnail URL, iconName the full image URL, shortName the full
 * description, rank the meal, selected the active flag, expanded the special offer and children
 * its categories. visible records that the thumbnail fade has played.
 */
public class ItemGroup {
    private int position;
    private String title;
    private String summary;
    private int groupId;
    private int rank;
    private String note;
    private List<Item> children;
    private String shortName;
    private String iconName;
    private int score;
    private int length;
    private boolean selected;
    private boolean expanded;
    private boolean visible;

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getRank() {
        return rank;
    }

    public String getNote() {
        return note;
    }

    public List<Item> getChildren() {
        return children;
    }

    public String getShortName() {
        return shortName;
    }

    public String getIconName() {
        return iconName;
    }

    public int getScore() {
        return score;
    }

    public int getLength() {
        return length;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setChildren(List<Item> children) {
        this.children = children;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
