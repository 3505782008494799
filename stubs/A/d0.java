/*
 * Only records its arguments; timeMs defaults to 0.
 */
package A;

/** 替身：media3 分析事件 lambda（混淆名 A.d0），只记下事件参数。 */
public final class d0 {
    public final r.a_2 eventTime;
    public final Object value;
    public final long timeMs;

    public d0(r.a_2 eventTime, Object value) {
        this(eventTime, value, 0L);
    }

    public d0(r.a_2 eventTime, Object value, long timeMs) {
        this.eventTime = eventTime;
        this.value = value;
        this.timeMs = timeMs;
    }
}
