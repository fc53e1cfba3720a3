package app.resources2;

/**
 * Container for resource IDs.
 */
public final class ResourceIdsBlock5 {
    public static final int resourceId;

    static {
        // The first read of this field triggers class initialization, running this assignment.
        resourceId = 2131755252;
    }
}
