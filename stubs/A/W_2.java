/*
 * On run, sends event 25 with the size through core.r, then core.l_3.
 */
package A;

import app.task.HandlerDispatcher;

/**
 * 替身：media3 视频尺寸变化的 lambda（混淆名 A.W_2）：向分析收集器与播放器监听发送
 * 事件 25（VIDEO_SIZE_CHANGED）。
 */
public final class W_2 implements Runnable {
    public final HandlerDispatcher owner;
    public final j.t0_2 size;
    public final int kind;

    public W_2(HandlerDispatcher owner, j.t0_2 size, int kind) {
        this.owner = owner;
        this.size = size;
        this.kind = kind;
    }

    @Override
    public void run() {
        q.J_2 core = owner.session.a;
        r.a_2 eventTime = core.r.a0();
        core.r.b0(eventTime, 25, new d0(eventTime, size));
        core.l_3.f(25, size);
    }
}
