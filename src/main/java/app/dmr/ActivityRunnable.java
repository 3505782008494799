/*
 * Holds an activity, a list and a kind so that a posted task calls MainActivity.applyList when
 * kind is 0 and refreshList for any other kind.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

import java.util.List;

public final class ActivityRunnable implements Runnable {
    public final int kind; public final MainActivity activity; public final List items;
    public ActivityRunnable(MainActivity activity, List items, int kind) { this.kind = kind; this.activity = activity; this.items = items; }
    @Override public void run() { switch (kind) { case 0: MainActivity.applyList(activity, items); break; default: MainActivity.refreshList(activity, items); break; } }
}
