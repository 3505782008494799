/*
 * Only keeps its argument as a.
 */
package H;

/**
 * 替身：R8 合并类 H.l_2：CacheBitmapLoader（参数为 o.j_2）与 DefaultAudioOffloadSupportProvider
 * （参数为 Context）。调用方只用到构造器。
 */
public class l_2 {
    public final Object a;

    public l_2(Object a) {
        this.a = a;
    }
}
