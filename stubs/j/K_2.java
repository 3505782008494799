package j;

/** 替身：media3 MediaMetadata.Builder（混淆名 j.K_2）。a = 标题，b = 艺人。 */
public final class K_2 {
    public CharSequence a;
    public CharSequence b;
}
