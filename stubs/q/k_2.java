package q;

/** 替身：media3 DefaultLoadControl（混淆名 q.k_2）：缓冲阈值取 media3 的默认值（毫秒）。 */
public final class k_2 {
    public final int minBufferMs = 50_000;
    public final int maxBufferMs = 50_000;
    public final int bufferForPlaybackMs = 1_000;
}
