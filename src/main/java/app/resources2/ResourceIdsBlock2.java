package app.resources2;

/**
 * Container for resource IDs.
 */
public final class ResourceIdsBlock2 {
    /**
     * Not a constant variable, so unusable as a switch case label.
     */
    public static final int resourceId;

    static {
        resourceId = 2131165211;
    }
}
