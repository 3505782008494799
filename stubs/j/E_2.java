package j;

/** 替身：media3 MediaItem.RequestMetadata（混淆名 j.E_2），d 为空实例。 */
public final class E_2 {
    public static final E_2 d = new E_2();
}
