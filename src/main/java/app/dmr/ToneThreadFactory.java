/*
 * ThreadFactory whose variant 0 delegates to MainActivity.newWorkerThread; any other variant makes
 * a thread named arch-ptt-tone.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

import java.util.concurrent.ThreadFactory;

public final class ToneThreadFactory implements ThreadFactory {
    public final int variant;

    public ToneThreadFactory(int variant) {
        this.variant = variant;
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (variant) {
            case 0: {
                return MainActivity.newWorkerThread(r);
            }
            default: {
                Thread t = new Thread(r, "arch-ptt-tone");
                // Daemon, so this thread does not keep the JVM from exiting.
                t.setDaemon(true);
                return t;
            }
        }
    }
}
