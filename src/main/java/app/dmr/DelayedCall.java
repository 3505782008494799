/*
 * Stores an activity, an index, a flag and a text, and when run passes them to one of two static
 * MainActivity methods. The constructor used decides which: the (int, boolean) order sets mode 0
 * for onDelayedCall0, and the (boolean, int) order sets mode 1 for onDelayedCall1. Both calls pass
 * the values in the same order: index, enabled, text.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

public final class DelayedCall implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int index;
    public final boolean enabled;
    public final String text;

    public DelayedCall(MainActivity activity, int index, boolean enabled, String text) {
        mode = 0;
        this.activity = activity;
        this.index = index;
        this.enabled = enabled;
        this.text = text;
    }

    public DelayedCall(MainActivity activity, boolean enabled, int index, String text) {
        mode = 1;
        this.activity = activity;
        this.enabled = enabled;
        this.index = index;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.onDelayedCall0(activity, index, enabled, text);
                break;
            default:
                MainActivity.onDelayedCall1(activity, index, enabled, text);
                break;
        }
    }
}
