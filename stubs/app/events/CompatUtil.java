package app.events;

import android.os.Build;

import java.util.Objects;

/** Stand-in for media3's Util: the SDK level and a null-safe equals. */
public final class CompatUtil {
    /**
     * Not final here, unlike media3's Util.SDK_INT, so any code can change it.
     */
    public static int sdkInt = Build.VERSION.SDK_INT;

    private CompatUtil() {}

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
