/*
 * Forwards a text and its two times to the session's router when run on a handler thread. target
 * is cast to HandlerDispatcher, router comes from its session, and router.b0 receives an envelope
 * from router.a0(), an event code and a payload built around that same envelope. kind 0 sends code
 * 1016 with an r.b_2 payload, and any other kind sends 1008 with an e1_2 payload.
 */
package app.task;

import session.e1_2;

public final class DeliveryTask implements Runnable {
    public final int kind;

    public final Object target;

    public final String text;

    public final long startTime;

    public final long endTime;

    public DeliveryTask(Object target, String text, long startTime, long endTime, int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public final void run() {
        // target must be a HandlerDispatcher, or this cast throws ClassCastException before
        // anything is sent.
        HandlerDispatcher handlerDispatcher = (HandlerDispatcher) target;
        switch (kind) {
            case 0:
                {
                    int version = m.z.a;
                    r.d_2 router = handlerDispatcher.session.a.r;
                    r.a_2 envelope = router.a0();
                    // Both payloads take endTime before startTime, the reverse of the order in
                    // this class's constructor.
                    router.b0(envelope, 1016, new r.b_2(envelope, text, endTime, startTime));
                    break;
                }
            default:
                {
                    int version = m.z.a;
                    r.d_2 router = handlerDispatcher.session.a.r;
                    r.a_2 envelope = router.a0();
                    router.b0(envelope, 1008, new e1_2(envelope, text, endTime, startTime));
                }
        }
    }
}
