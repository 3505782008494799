package j;

/** 替身：media3 MediaItem.ClippingProperties（混淆名 j.y_2）。 */
public final class y_2 {
    public final long startPositionMs;
    public final long endPositionMs;

    public y_2(w_2 builder) {
        startPositionMs = builder.startPositionMs;
        endPositionMs = builder.endPositionMs;
    }
}
