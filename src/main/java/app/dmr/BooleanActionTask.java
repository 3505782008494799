/*
 * Captures an activity, a flag and a mode so that a later run, on whichever thread executes this
 * Runnable, calls one of three static MainActivity flag handlers.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

/** Runs the activity action chosen by mode with a boolean argument. */
public final class BooleanActionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean enabled;

    public BooleanActionTask(MainActivity activity, boolean enabled, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        // Any mode other than 0 or 1, negative ones included, goes to onFlagDefault.
        switch (mode) {
            case 0:
                MainActivity.onFlagMode0(activity, enabled);
                break;
            case 1:
                MainActivity.onFlagMode1(activity, enabled);
                break;
            default:
                MainActivity.onFlagDefault(activity, enabled);
                break;
        }
    }
}
