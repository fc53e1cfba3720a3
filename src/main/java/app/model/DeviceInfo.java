package app.model;

/**
 * One discount: level 0 is a percent and 1 a gift, kind the branch id (0 = all branches), label
 * the title, primaryText the description, code the usable-in text, secondaryText the expiry date,
 * maxCount the percent, minCount the gift amount and flags the minimum order it applies from.
 */
public class DeviceInfo {
    private int level;
    private int kind;
    private String label;
    private String primaryText;
    private String code;
    private String secondaryText;
    private int maxCount;
    private int minCount;
    private int flags;

    public int getLevel() {
        return level;
    }

    public int getKind() {
        return kind;
    }

    public String getLabel() {
        return label;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public String getCode() {
        return code;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getMinCount() {
        return minCount;
    }

    public int getFlags() {
        return flags;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPrimaryText(String primaryText) {
        this.primaryText = primaryText;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
