package app.resources2;

/**
 * Container for resource IDs.
 */
public final class ResourceIdsBlock3 {
    public static final int firstResourceId;

    public static final int secondResourceId;

    static {
        // Reading either field first runs this block, setting both values together.
        firstResourceId = 2131230801;
        secondResourceId = 2131231371;
    }
}
