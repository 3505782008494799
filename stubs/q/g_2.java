package q;

/** 替身：media3 DecoderCounters（混淆名 q.g_2）。 */
public final class g_2 {
    public int decoderInitCount;
    public int renderedOutputBufferCount;
    public int droppedBufferCount;
}
