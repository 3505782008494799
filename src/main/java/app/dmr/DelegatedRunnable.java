/*
 * Stores an activity, three strings and an integer, and when run passes them in that order to one
 * of four static MainActivity methods chosen by mode. Modes 0, 1 and 2 select onDelegated0 through
 * onDelegated2, and any other value, such as 3 or -1, selects onDelegated3. Nothing is checked
 * here, so null strings are passed on as they are.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

public final class DelegatedRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String first;
    public final String second;
    public final String third;
    public final int number;

    public DelegatedRunnable(MainActivity activity, String first, String second, String third, int number, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
        this.number = number;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.onDelegated0(activity, first, second, third, number);
                break;
            case 1:
                MainActivity.onDelegated1(activity, first, second, third, number);
                break;
            case 2:
                MainActivity.onDelegated2(activity, first, second, third, number);
                break;
            default:
                MainActivity.onDelegated3(activity, first, second, third, number);
                break;
        }
    }
}
