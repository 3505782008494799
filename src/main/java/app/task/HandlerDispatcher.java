/*
 * Holds an Android Handler and a session, and turns calls into Runnables posted to that handler so
 * the work runs later on the handler's thread, not in the caller. Each post method silently drops
 * the work when handler is null.
 */
package app.task;

import A.W_2;

import android.os.Handler;

import j.t0_2;

import q.G_2;
import q.g_2;

public final class HandlerDispatcher {
    public final Handler handler;

    public final G_2 session;

    public HandlerDispatcher(Handler handler, G_2 session) {
        this.handler = handler;
        this.session = session;
    }

    public void postForwarder(g_2 counters) {
        // 空同步块：只与持有该锁的线程同步
        synchronized (counters) {}
        Handler handler = this.handler;
        if (handler != null) {
            // kind 1 sends ReleaseTask to its default branch, which reports counters under code
            // 1020.
            handler.post(new ReleaseTask(this, counters, 1));
        }
    }

    public void postEvent(t0_2 event) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new W_2(this, event, 1));
        }
    }
}
