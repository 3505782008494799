/*
 * Runnable that sends one of two fixed events to the session's router, using an envelope from
 * router.X applied to router.k.e. The constructor chosen decides the branch. The (owner, int,
 * long) form sets kind 0 and sends code 1018 with e1_2(25). The (owner, long, int) form sets kind
 * 1 and sends code 1021 with r.b_2(1).
 */
package app.task;

import A.H_2;

import session.e1_2;

public final class StartTask implements Runnable {
    public final int kind;

    public final HandlerDispatcher owner;

    public StartTask(HandlerDispatcher owner, int kind, long t) {
        this.kind = 0;
        this.owner = owner;
    }

    public StartTask(HandlerDispatcher owner, long t, int kind) {
        this.kind = 1;
        this.owner = owner;
    }

    @Override
    public final void run() {
        HandlerDispatcher owner = this.owner;
        switch (kind) {
            case 0:
                {
                    int version = m.z.a;
                    r.d_2 router = owner.session.a.r;
                    router.b0(router.X((H_2) router.k.e), 1018, new e1_2(25));
                    break;
                }
            default:
                {
                    int version = m.z.a;
                    r.d_2 router = owner.session.a.r;
                    router.b0(router.X((H_2) router.k.e), 1021, new r.b_2(1));
                    break;
                }
        }
    }
}
