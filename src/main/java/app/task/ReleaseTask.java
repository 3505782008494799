/*
 * Runnable posted by HandlerDispatcher that reports a g_2 target to the session's router. kind 0
 * takes its envelope from router.a0() and sends code 1015 with a b_2 payload tagged 8. Any other
 * kind first synchronizes on the target, takes its envelope from router.X on router.k.e, and sends
 * code 1020 with a d0 payload.
 */
package app.task;

import A.H_2;
import A.d0;

import q.G_2;
import q.J_2;
import q.g_2;

import r.b_2;
import r.d_2;

public final class ReleaseTask implements Runnable {
    public final int kind;

    public final HandlerDispatcher owner;

    public final g_2 target;

    public ReleaseTask(HandlerDispatcher owner, g_2 target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    HandlerDispatcher owner = this.owner;
                    // The getClass() calls on owner and core throw NullPointerException early if
                    // either is null.
                    owner.getClass();
                    int version = m.z.a;
                    J_2 core = owner.session.a;
                    core.getClass();
                    d_2 router = core.r;
                    r.a_2 envelope = router.a0();
                    router.b0(envelope, 1015, new b_2(envelope, target, 8));
                    break;
                }
            default:
                {
                    HandlerDispatcher owner = this.owner;
                    g_2 counters = target;
                    owner.getClass();
                    // 空同步块：只与持有该锁的线程同步
                    synchronized (counters) {}
                    G_2 session = owner.session;
                    int version = m.z.a;
                    d_2 router = session.a.r;
                    r.a_2 envelope = router.X((H_2) router.k.e);
                    router.b0(envelope, 1020, new d0(envelope, counters));
                }
        }
    }
}
