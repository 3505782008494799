/*
 * Orders online-list entries alphabetically by callsign, ignoring case; the mode given to the
 * constructor decides which entry type both items are cast to.
 */
package support;

import app.dmr.StationEntry;
import app.dmr.UserPresence;

import java.util.Comparator;

/** 在线列表排序：mode 1 比较 StationEntry，mode 2 比较 UserPresence，都按呼号（不分大小写）。 */
public final class StationComparator implements Comparator<Object> {
    public final int mode;

    public StationComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        // Any mode other than 1 falls through to the UserPresence branch, and an item of the other
        // type throws ClassCastException.
        if (mode == 1) {
            return String.CASE_INSENSITIVE_ORDER.compare(((StationEntry) a).callsign, ((StationEntry) b).callsign);
        }
        return String.CASE_INSENSITIVE_ORDER.compare(((UserPresence) a).callsign, ((UserPresence) b).callsign);
    }
}
