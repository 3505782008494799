package app.task;

/**
 * 替身：app.task.WorkerTask 第 0 种负载，一个带引用计数的库对象；计数降到 0 时调用
 * releaseTarget.a() 释放。原库认不出来，只保留调用方用到的部分。
 */
public final class ReleaseCounter {
    public interface Target {
        void a();
    }

    public int pendingCount;
    public final Target releaseTarget;

    public ReleaseCounter(int pendingCount, Target releaseTarget) {
        this.pendingCount = pendingCount;
        this.releaseTarget = releaseTarget;
    }
}
