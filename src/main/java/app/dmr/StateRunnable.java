/*
 * Runnable with two behaviours for a RadioCallbacks owner, reaching the activity through
 * owner.activity on each run. Mode 0 reapplies the activity's current state. Any other mode clears
 * the pending task and then restarts only when the activity is running, not paused and not
 * stopping.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

public final class StateRunnable implements Runnable {
    public final int mode;
    public final RadioCallbacks owner;

    public StateRunnable(RadioCallbacks owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity activity = owner.activity;
                MainActivity.applyState(activity, MainActivity.getState(activity));
                break;
            default:
                MainActivity activity2 = owner.activity;
                // Cleared before the checks, so the pending task is dropped even when no restart
                // follows.
                MainActivity.setPendingTask(activity2, null);
                if (MainActivity.isRunning(activity2) && !MainActivity.isPaused(activity2) && !MainActivity.isStopping(activity2)) {
                    MainActivity.restart(activity2);
                    break;
                }
        }
    }
}
