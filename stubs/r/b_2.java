package r;

/** 替身：R8 合并的 media3 分析事件 lambda（混淆名 r.b_2），只记下事件的参数。 */
public final class b_2 {
    public final a_2 eventTime;
    public final Object[] args;

    public b_2(a_2 eventTime) {
        this.eventTime = eventTime;
        this.args = new Object[0];
    }

    public b_2(a_2 eventTime, String name, long initializedTimestampMs, long initializationDurationMs) {
        this.eventTime = eventTime;
        this.args = new Object[]{name, initializedTimestampMs, initializationDurationMs};
    }

    public b_2(a_2 eventTime, Object value, int kind) {
        this.eventTime = eventTime;
        this.args = new Object[]{value, kind};
    }

    public b_2(int kind) {
        this.eventTime = null;
        this.args = new Object[]{kind};
    }
}
