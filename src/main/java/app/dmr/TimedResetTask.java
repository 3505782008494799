/*
 * Finishes a timed reset for one slot. Under the activity's reset lock it clears the slot's cancel
 * flag and dialog once its scheduled time has passed, then refreshes the activity outside the
 * lock.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

public final class TimedResetTask implements Runnable {
    public final MainActivity activity;
    public final int index;

    public TimedResetTask(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = activity;
        int key = index;
        synchronized (MainActivity.getResetLock(mainActivity)) {
            long remaining = MainActivity.getResetTimes(mainActivity)[key] - System.currentTimeMillis();
            // Run early, it reposts itself for exactly the remaining time. A reset due 5000 ms
            // from now is retried after 5000 ms.
            if (remaining > 0) {
                MainActivity.getUiHandler(mainActivity).postDelayed(this, remaining);
                return;
            }
            MainActivity.getCancelFlags(mainActivity)[key] = false;
            MainActivity.getResetDialogs(mainActivity)[key] = null;
        }
        MainActivity.refreshAfterReset(mainActivity);
    }
}
