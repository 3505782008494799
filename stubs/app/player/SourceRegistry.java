package app.player;

import app.model.EventKey;

/** Stand-in for media3's ForwardingEventListener target: the sink that session events go to. */
public final class SourceRegistry {
    public interface Sink {
        void onSessionEvent(int windowIndex, EventKey periodId, int state);
    }

    public final Sink eventSink;

    public SourceRegistry(Sink eventSink) {
        this.eventSink = eventSink;
    }
}
