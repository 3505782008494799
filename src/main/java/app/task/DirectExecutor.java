/*
 * Executor with no thread or queue of its own, so any work it accepts runs inside execute on the
 * calling thread. A task that blocks therefore blocks the caller, and anything the task throws
 * reaches the caller.
 */
package app.task;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    public final int mode;
    public DirectExecutor(int mode) {
        this.mode = mode;
    }

    private final void ignore(Runnable runnable) {}

    /**
     * mode 为 0 时丢弃任务，否则在当前线程直接运行
     */
    @Override
    public final void execute(Runnable runnable) {
        switch (mode) {
            case 0:
                break;
            default:
                runnable.run();
        }
    }
}
