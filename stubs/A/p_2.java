/*
 * Only stores kind.
 */
package A;

/**
 * 替身：R8 合并类 A.p_2。kind 20 是不做事的 MediaController.Listener，kind 5 是
 * app.task.StateListener.EMPTY。调用方只用到构造器。
 */
public final class p_2 {
    public final int kind;

    public p_2(int kind) {
        this.kind = kind;
    }
}
