package app.flags;

import java.util.BitSet;

/** Stand-in for media3's FlagSet: the set of event flags gathered for one listener. */
public final class EventFlags {
    public final BitSet flags;

    EventFlags(BitSet flags) {
        this.flags = flags;
    }
}
