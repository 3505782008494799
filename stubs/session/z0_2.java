package session;

import java.util.List;

/** 替身：media3 MediaSession.MediaItemsWithStartPosition（混淆名 session.z0_2）。 */
public final class z0_2 {
    public final List<j.I_2> a;
    public final int b;
    public final long c;

    public z0_2(List<j.I_2> items, int startIndex, long startPositionMs) {
        // Stores the caller's list as given, where media3 keeps an immutable copy.
        a = items;
        b = startIndex;
        c = startPositionMs;
    }
}
