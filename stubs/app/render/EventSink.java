package app.render;

/** Stand-in for the media3 listener that an EventPair is dispatched to. */
public interface EventSink {
    void dispatch(Object first, Object second, int index);
}
