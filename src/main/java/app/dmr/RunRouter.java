/*
 * Wraps a task so that running it hands the task and the captured activity to MainActivity.runTask
 * for action 0, or to MainActivity.runTaskLater for any other action.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

public final class RunRouter implements Runnable {
    public final Runnable task;
    public final int action;
    public final MainActivity activity;

    public RunRouter(final MainActivity activity, Runnable task, int action) {
        this.action = action;
        this.activity = activity;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                MainActivity.runTask(activity, task);
                break;
            }
            default: {
                MainActivity.runTaskLater(activity, task);
                break;
            }
        }
    }
}
