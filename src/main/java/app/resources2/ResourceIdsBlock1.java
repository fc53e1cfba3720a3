package app.resources2;

/**
 * Container for resource IDs.
 */
public final class ResourceIdsBlock1 {
    /**
     * Set in the static block, so not a compile-time constant.
     */
    public static final int resourceId;

    static {
        resourceId = 2131099675;
    }
}
