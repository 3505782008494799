/*
 * Polls on the activity's UI handler every 300 ms while its dialog is showing. It hands the first
 * broadcast action recorded in ArchAppState to handleBroadcastAction, or gives up with a toast
 * after 20 s.
 */
package app.dmr;

import android.app.AlertDialog;

import cn.pelredex.dmr.ArchAppState;
import cn.pelredex.dmr.MainActivity;

public final class BroadcastWaiter implements Runnable {
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final long startedAt;

    public BroadcastWaiter(MainActivity activity, AlertDialog dialog, long startedAt) {
        this.activity = activity;
        this.dialog = dialog;
        this.startedAt = startedAt;
    }

    @Override
    public final void run() {
        // A dismissed dialog ends polling silently.
        if (!dialog.isShowing()) return;
        String act = ArchAppState.lastBroadcastAction;
        long seenAt = ArchAppState.lastBroadcastAt;
        // seenAt >= startedAt ignores a broadcast recorded before waiting began. A blank action
        // keeps waiting.
        if (act != null && !act.trim().isEmpty() && seenAt >= startedAt) {
            dialog.dismiss();
            MainActivity.handleBroadcastAction(activity, act.trim());
            return;
        }
        if (System.currentTimeMillis() - startedAt > 20_000) {
            dialog.dismiss();
            MainActivity.showToast(activity, "没有收到广播，请手动添加 action");
            return;
        }
        MainActivity.getUiHandler(activity).postDelayed(this, 300);
    }
}
