package r;

/** 替身：media3 AnalyticsListener.EventTime（混淆名 r.a_2）。 */
public final class a_2 {
    public final long realtimeMs;
    public final A.H_2 mediaPeriodId;

    public a_2(long realtimeMs, A.H_2 mediaPeriodId) {
        this.realtimeMs = realtimeMs;
        this.mediaPeriodId = mediaPeriodId;
    }
}
