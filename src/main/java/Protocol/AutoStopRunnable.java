/*
 * Dispatches a posted job by kind. Kind 4 calls ArchPttBroadcastReceiver.stopTxOnTimeout on
 * target; any other kind treats target as a LevelMeterView and runs one redraw tick.
 */
package Protocol;

import app.dmr.LevelMeterView;
import app.dmr.P25Util;

import cn.pelredex.dmr.ArchPttBroadcastReceiver;

/**
 * Posted jobs by kind: 4 ends a broadcast PTT transmission that ran past its time-out
 * (ArchPttBroadcastReceiver); 6 is LevelMeterView's frame tick.
 */
public final class AutoStopRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public AutoStopRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4:
                ArchPttBroadcastReceiver.stopTxOnTimeout((ArchPttBroadcastReceiver) target);
                return;
            default: {
                LevelMeterView meter = (LevelMeterView) target;
                // Clears the pending flag under the view's lock, then redraws; while a level was
                // updated within the last 300 ms the next tick is scheduled so the bars fall back
                // after the audio stops.
                synchronized (meter) {
                    meter.scheduled = false;
                }
                meter.invalidate();
                long now = System.currentTimeMillis();
                // Example: a tx level stamped 250 ms ago schedules another tick; once both stamps
                // are 300 ms or older, the ticks stop until something schedules one again.
                if (now - P25Util.txLevelTime < 300L || now - P25Util.rxLevelTime < 300L) {
                    meter.scheduleRedraw();
                }
            }
        }
    }
}
