package session;

/** 替身：media3 会话内部的一个回调持有者（混淆名 session.E1）：b 调用并清掉回调。 */
public final class E1 {
    public Runnable callback;

    public E1(Runnable callback) {
        this.callback = callback;
    }

    public void b() {
        Runnable c = callback;
        callback = null;
        if (c != null) c.run();
    }
}
