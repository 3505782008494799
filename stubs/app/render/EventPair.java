package app.render;

/** Stand-in for a media3 event pair: two values handed on together. */
public final class EventPair {
    public final Object first;
    public final Object second;

    public EventPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
