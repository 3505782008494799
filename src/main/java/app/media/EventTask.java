/*
 * Forwards a duplex event to MainActivity.onDuplexEvent when kind is 2; any other kind does
 * nothing.
 */
package app.media;

import app.dmr.RadioCallbacks;
import cn.pelredex.dmr.MainActivity;

/**
 * 双工通话的发射权事件，在主线程交给 MainActivity。kind 2：event 0 频道空闲，1 已获得发射权，
 * 2 对方正在发射（按 PTT 被拒），3 对方正在发射。
 */
public final class EventTask implements Runnable {
    public final RadioCallbacks callbacks;
    public final int event;
    public final String callsign;
    public final String text;
    public final int kind;

    public EventTask(RadioCallbacks callbacks, int event, String callsign, String text, int kind) {
        this.callbacks = callbacks;
        this.event = event;
        this.callsign = callsign;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The event, callsign and text are passed on unchanged to the activity held by callbacks.
        if (kind == 2) {
            MainActivity.onDuplexEvent(callbacks.activity, event, callsign, text);
        }
    }
}
