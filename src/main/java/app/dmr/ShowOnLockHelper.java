/*
 * Lets MainActivity be shown over the lock screen through Activity.setShowWhenLocked.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

public abstract class ShowOnLockHelper {
    public static void enableShowWhenLocked(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }
}
