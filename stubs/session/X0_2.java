package session;

/** 替身：media3 会话内部的一个待办（混淆名 session.X0_2）：a 执行并标记完成，只执行一次。 */
public final class X0_2 {
    public final Runnable task;
    public boolean done;

    public X0_2(Runnable task) {
        this.task = task;
    }

    public static void a(X0_2 pending) {
        if (pending.done) return;
        pending.done = true;
        pending.task.run();
    }
}
