package app.model;

/** Stand-in for media3's MediaPeriodId: the period a session event belongs to. */
public final class EventKey {
    public final Object periodUid;

    public EventKey(Object periodUid) {
        this.periodUid = periodUid;
    }
}
