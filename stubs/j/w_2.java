package j;

/** 替身：media3 MediaItem.ClippingConfiguration.Builder（混淆名 j.w_2）：默认不裁剪。 */
public final class w_2 {
    public long startPositionMs = 0L;
    public long endPositionMs = Long.MIN_VALUE;
}
