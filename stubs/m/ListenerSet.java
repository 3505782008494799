package m;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 替身：media3 ListenerSet（代码里以字段 l_3 / m_3 出现，类名取可读的名字）。
 * f = sendEvent(事件号, 事件)，d = release。
 */
public final class ListenerSet {
    public interface Listener {
        void onEvent(int eventFlag, Object event);
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean released;

    public void add(Listener listener) {
        if (!released) listeners.add(listener);
    }

    public void remove(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls listeners at once, even from inside another dispatch, while media3's sendEvent queues
     * nested events so that they keep their order.
     */
    public void f(int eventFlag, Object event) {
        if (released) return;
        for (Listener listener : listeners) listener.onEvent(eventFlag, event);
    }

    public void d() {
        released = true;
        listeners.clear();
    }
}
