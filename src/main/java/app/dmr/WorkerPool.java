/*
 * Shares one single-thread executor; submitted tasks run one at a time, in order.
 */
package app.dmr;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class WorkerPool {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new ToneThreadFactory(1));
}
