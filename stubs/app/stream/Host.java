package app.stream;

/**
 * Stand-in for an obfuscated media3 player internal that RadioTask kind 5 reaches (the holder of a
 * media session whose container keeps one loader per stream URI). Only the members RadioTask uses.
 */
public final class Host {
    public final Session session = new Session();

    public static final class Session {
        public Object container = new Container();
    }
}
