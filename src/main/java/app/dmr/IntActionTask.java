/*
 * Holds an activity, an int and a mode so that, when run later on whichever thread executes it,
 * exactly one static MainActivity int handler gets the value.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

/** Runs the activity action chosen by mode with an int argument. */
public final class IntActionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int value;

    public IntActionTask(MainActivity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        // Modes 0 to 4 each have a handler; every other mode, negative ones included, goes to
        // onIntDefault.
        switch (mode) {
            case 0:
                MainActivity.onIntMode0(activity, value);
                break;
            case 1:
                MainActivity.onIntMode1(activity, value);
                break;
            case 2:
                MainActivity.onIntMode2(activity, value);
                break;
            case 3:
                MainActivity.onIntMode3(activity, value);
                break;
            case 4:
                MainActivity.onIntMode4(activity, value);
                break;
            default:
                MainActivity.onIntDefault(activity, value);
                break;
        }
    }
}
