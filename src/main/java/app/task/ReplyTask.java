/*
 * Sends a value and its time to the router under code 26. Only when value is the very object held
 * in core.P does it also report code 26 to core.l_3, with an F_2 built from 4.
 */
package app.task;

import A.d0;

import q.J_2;

public final class ReplyTask implements Runnable {
    public final HandlerDispatcher owner;

    public final Object value;

    public final long time;

    public ReplyTask(HandlerDispatcher owner, Object value, long time) {
        this.owner = owner;
        this.value = value;
        this.time = time;
    }

    @Override
    public final void run() {
        HandlerDispatcher owner = this.owner;
        int version = m.z.a;
        J_2 core   = owner.session.a;
        r.d_2 router = core.r;
        r.a_2 envelope = router.a0();
        router.b0(envelope, 26, new d0(envelope, value, time));
        // This is a reference comparison, not equals, so an equal but distinct object does not
        // trigger the second report.
        if (core.P == value) {
            n0.F_2 event = new n0.F_2(4);
            core.l_3.f(26, event);
        }
    }
}
