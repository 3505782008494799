package app.events;

import android.os.Handler;

/** Stand-in for media3's SystemHandlerWrapper: the platform handler and its message holders. */
public final class Reflector {
    public final Handler platformHandler;

    public Reflector(Handler platformHandler) {
        this.platformHandler = platformHandler;
    }

    /**
     * Always makes a new holder, while media3's SystemHandlerWrapper reuses message objects from a
     * small shared pool.
     */
    public static MessageHolder obtainHolder() {
        return new MessageHolder();
    }
}
