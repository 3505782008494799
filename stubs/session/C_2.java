package session;

import android.os.Looper;

import com.google.common.util.concurrent.AbstractFuture;

import java.util.concurrent.Executor;

/**
 * 替身：media3 MediaControllerHolder（混淆名 session.C_2），一个 ListenableFuture：
 * 控制器交到手里且会话接受连接后完成；连接被拒时以异常完成并释放控制器。a = addListener。
 */
public final class C_2 extends AbstractFuture<A_2> {
    public final Looper looper;
    private A_2 controller;
    private boolean accepted;
    private boolean rejected;

    public C_2(Looper looper) {
        this.looper = looper;
    }

    public void a(Runnable listener, Executor executor) {
        addListener(listener, executor);
    }

    public void setController(A_2 controller) {
        this.controller = controller;
        if (rejected) controller.R0();
        else maybeSetResult();
    }

    void onAccepted() {
        accepted = true;
        maybeSetResult();
    }

    void onRejected(Throwable cause) {
        rejected = true;
        setException(cause);
        if (controller != null) controller.R0();
    }

    private void maybeSetResult() {
        if (controller != null && accepted) set(controller);
    }
}
