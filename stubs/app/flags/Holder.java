package app.flags;

import java.util.BitSet;

/** Stand-in for media3's FlagSet.Builder: collects flags and builds an EventFlags. */
public final class Holder {
    private final BitSet flags = new BitSet();

    public void add(int flag) {
        flags.set(flag);
    }

    /**
     * Copies the flags and leaves the holder usable, while media3's FlagSet.Builder refuses add or
     * build after build.
     */
    public EventFlags build() {
        return new EventFlags((BitSet) flags.clone());
    }
}
