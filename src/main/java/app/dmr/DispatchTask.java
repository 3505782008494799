/*
 * Wraps one deferred call to a MainActivity callback helper as a Runnable: the constructor stores
 * the shared flags array, the callback and a mode, and run() later passes the flags and callback
 * to the helper that the mode selects.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final boolean[] flags;
    public final Runnable callback;

    public DispatchTask(boolean[] flags, Callbacks.Callback callback, int mode) {
        this.kind = mode;
        this.flags = flags;
        this.callback = callback;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: MainActivity.deliverCallback(flags, (Callbacks.Callback) callback); break;
            case 1: MainActivity.completeCallback(flags, (Callbacks.Callback) callback); break;
            case 2: MainActivity.finishCallback(flags, (Callbacks.Callback) callback); break;
            case 3: MainActivity.resolveCallback(flags, (Callbacks.Callback) callback); break;
            case 4: MainActivity.settleCallback(flags, (Callbacks.Callback) callback); break;
            // Any mode other than 0 to 4 falls through to fireCallback.
            default: MainActivity.fireCallback(flags, (Callbacks.Callback) callback); break;
        }
    }
}
