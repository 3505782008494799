package app.events;

import android.util.Log;

/** Stand-in for media3's Assertions and Log helpers (message first in checkNotNull). */
public final class DebugUtil {
    private DebugUtil() {}

    /**
     * Returns nothing, while media3's Assertions.checkNotNull returns the reference it checks.
     */
    public static void checkNotNull(String message, Object reference) {
        if (reference == null) throw new NullPointerException(message);
    }

    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warnWithCause(String tag, String message, Throwable cause) {
        Log.w(tag, message, cause);
    }
}
