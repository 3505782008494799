package j;

/** 替身：media3 MediaMetadata（混淆名 j.L_2），由 Builder 生成。 */
public final class L_2 {
    public final CharSequence title;
    public final CharSequence artist;

    public L_2(K_2 builder) {
        title = builder.a;
        artist = builder.b;
    }
}
