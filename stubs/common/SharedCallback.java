package common;

/** 替身：media3 默认的 MediaSession.Callback（R8 合并类，kind 21）。会话按默认方式接受所有控制器。 */
public final class SharedCallback {
    public final int kind;

    public SharedCallback(int kind) {
        this.kind = kind;
    }
}
