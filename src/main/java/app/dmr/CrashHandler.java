/*
 * Uncaught-exception handler that first writes a crash log through ServerList.writeCrashLog,
 * ignoring any failure there, and then passes the exception to the handler it replaced.
 */
package app.dmr;

import android.content.Context;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable e) {
        try {
            ServerList.writeCrashLog(context, thread, e);
        } catch (Throwable ignored) {
        }
        // With no previous handler, the exception stops here after logging.
        Thread.UncaughtExceptionHandler h = defaultHandler;
        if (h != null) h.uncaughtException(thread, e);
    }
}
