/*
 * One Comparator for two sorts chosen by type: type 0 orders Integer indices through
 * MainActivity.compareIndices, and any other type orders items by their ScoreSource score with the
 * highest first.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

import java.util.Comparator;

import sorting.ScoreSource;

public final class SortComparator implements Comparator {
    public final int type;
    public final Object owner;

    public SortComparator(int type, Object owner) { this.type = type; this.owner = owner; }

    @Override
    public final int compare(Object left, Object right) {
        switch (type) {
            // owner must be a MainActivity and both items Integers for type 0; otherwise the casts
            // throw ClassCastException.
            case 0: return MainActivity.compareIndices((MainActivity) owner, (Integer) left, (Integer) right);
            // Descending by score
            default: return ((ScoreSource) owner).scoreOf(right) - ((ScoreSource) owner).scoreOf(left);
        }
    }
}
