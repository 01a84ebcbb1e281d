/*
 * Holds the app_name string resource id, set once in a static initializer.
 */
package resids;

import com.zenmelin.workout.quarotia.R;

public final class ResourceId {
    public static final int baseId;

    static {
        baseId = R.string.app_name;
    }
}
