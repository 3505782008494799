package r;

import android.os.SystemClock;

/**
 * 替身：media3 DefaultAnalyticsCollector（混淆名 r.d_2）。
 * a0 = 正在读取的周期的事件时间，W = 当前播放周期的事件时间，X = 指定周期的事件时间，
 * b0 = sendEvent，k = 周期队列跟踪（e 正在播放，f 正在读取），m_3 = 监听集合。
 */
public final class d_2 {
    public static final class PeriodTracker {
        public A.H_2 e;
        public A.H_2 f;
    }

    public final PeriodTracker k = new PeriodTracker();
    public final m.ListenerSet m_3 = new m.ListenerSet();

    public a_2 a0() {
        return X(k.f);
    }

    public a_2 W() {
        return X(k.e);
    }

    public a_2 X(A.H_2 periodId) {
        return new a_2(SystemClock.elapsedRealtime(), periodId);
    }

    public void b0(a_2 eventTime, int eventFlag, Object event) {
        // Drops eventTime; media3's sendEvent first records it per flag before notifying.
        m_3.f(eventFlag, event);
    }
}
