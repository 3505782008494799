package w;

/** 替身：media3 ImageDecoder.Factory（混淆名 w.b_2），g 为默认工厂。 */
public final class b_2 {
    public static final b_2 g = new b_2();
}
