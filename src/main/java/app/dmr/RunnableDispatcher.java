/*
 * Runnable wrapper around seven static MainActivity tasks, runTask0 through runTask6, selected by
 * the mode given at construction; each is passed only the stored activity. Modes 0 to 5 map by
 * number, and any other value, including 6, 7 or a negative, runs runTask6. The same instance can
 * be posted repeatedly and reaches the same task each time.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

public final class RunnableDispatcher implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public RunnableDispatcher(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.runTask0(activity);
                break;
            case 1:
                MainActivity.runTask1(activity);
                break;
            case 2:
                MainActivity.runTask2(activity);
                break;
            case 3:
                MainActivity.runTask3(activity);
                break;
            case 4:
                MainActivity.runTask4(activity);
                break;
            case 5:
                MainActivity.runTask5(activity);
                break;
            default:
                MainActivity.runTask6(activity);
                break;
        }
    }
}
