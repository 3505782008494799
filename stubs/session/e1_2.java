package session;

/** 替身：media3 分析事件 lambda（混淆名 session.e1_2），只记下事件参数。 */
public final class e1_2 {
    public final r.a_2 eventTime;
    public final Object[] args;

    public e1_2(r.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        this.eventTime = eventTime;
        this.args = new Object[]{decoderName, initializedTimestampMs, initializationDurationMs};
    }

    public e1_2(int kind) {
        this.eventTime = null;
        this.args = new Object[]{kind};
    }
}
