package n0;

/** 替身：media3 播放器事件 lambda（混淆名 n0.F_2），kind 为事件种类。 */
public final class F_2 {
    public final int kind;

    public F_2(int kind) {
        this.kind = kind;
    }
}
