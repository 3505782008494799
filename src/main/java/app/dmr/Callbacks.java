package app.dmr;

/** 回调类型的容器。 */
public final class Callbacks {
    private Callbacks() {
    }

    /** DispatchTask 交给 MainActivity 各回调步骤的回调。 */
    public interface Callback extends Runnable {
    }
}
