package x;

/**
 * 替身：media3 AsynchronousMediaCodecCallback（混淆名 x.e_2）：a 锁，m 已关闭，
 * l 未完成的 flush 计数，n 挂起的异常，a() = 全部 flush 完成后清空缓冲队列。
 */
public final class e_2 {
    public final Object a = new Object();
    public boolean m;
    public long l;
    public IllegalStateException n;
    public final java.util.ArrayDeque<Integer> availableBuffers = new java.util.ArrayDeque<>();

    public void a() {
        // Clears at once and ignores m and l, where media3 returns early when shut down or while
        // flushes are pending.
        synchronized (a) {
            availableBuffers.clear();
        }
    }
}
