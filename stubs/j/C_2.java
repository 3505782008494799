package j;

/** 替身：media3 MediaItem.LiveConfiguration（混淆名 j.C_2）。 */
public final class C_2 {
    public final long targetOffsetMs;

    public C_2(B_2 builder) {
        targetOffsetMs = builder.targetOffsetMs;
    }
}
