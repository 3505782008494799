package x;

/** 替身：media3 MediaCodecSelector（混淆名 x.t_2），i 为默认选择器。 */
public final class t_2 {
    public static final t_2 i = new t_2();
}
