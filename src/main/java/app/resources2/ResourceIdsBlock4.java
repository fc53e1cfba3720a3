package app.resources2;

/**
 * Container for resource IDs.
 */
public final class ResourceIdsBlock4 {
    public static final int firstResourceId;

    public static final int secondResourceId;

    public static final int thirdResourceId;

    static {
        // Callers read these at runtime; they are not inlined as constants.
        firstResourceId = 2131427330;
        secondResourceId = 2131427331;
        thirdResourceId = 2131427347;
    }
}
