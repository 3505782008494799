/*
 * Per-listener entry used by ListenerDispatcher: holder collects flags while pending is set, and
 * removed stops further delivery. Equality and hash use only key, so a set keeps one record per
 * key, and adding a duplicate key leaves the existing record in place.
 */
package app.events;

import app.flags.Holder;

public final class ListenerRecord {
    public Holder holder = new Holder();
    public final Object key;
    public boolean pending;
    public boolean removed;

    public ListenerRecord(Object key) {
        this.key = key;
    }

    @Override
    public final boolean equals(Object other) {
        boolean result = true;
        if (this == other) {
            return true;
        } else if (other != null && ListenerRecord.class == other.getClass()) {
            Object otherKey = ((ListenerRecord)other).key;
            if (!this.key.equals(otherKey)) {
                result = false;
            }
            return result;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.key.hashCode();
    }
}
