/*
 * Polls shared preferences every 400 ms while a dialog is open. It waits for a key code that the
 * accessibility source recorded after the dialog opened. When one arrives, it closes the dialog,
 * shows a message and passes the code to the activity. Otherwise it reposts itself on the
 * activity's handler.
 */
package app.dmr;

import android.app.AlertDialog;

import cn.pelredex.dmr.MainActivity;

public final class AccessibilityKeyWatcher implements Runnable {

    public final long startTime;
    public final AlertDialog dialog;
    public int lastCode;
    public final MainActivity activity;

    @Override
    public final void run() {
        // Returning here skips the repost, so polling stops once the dialog is closed.
        if (!dialog.isShowing()) return;
        try {
            final int code = MainActivity.prefs(activity).getIntPref(0, "extKeyLogCode");
            final Settings2 store = MainActivity.prefs(activity);
            long updated = 0L;
            try {
                // The time is stored as a string. An unparsable value leaves it at 0, which fails
                // the check below for any non-negative startTime.
                updated = Long.parseLong(store.p.getString("extKeyLogAt", "0"));
            } catch (Throwable ignored) {
            }
            final String source = MainActivity.prefs(activity).p.getString("extKeyLogSource", "");
            // For a dialog opened at 1,000 ms, a code stored at 1,200 ms from source a11y passes.
            // One stored at 900 ms, or the same code seen before, keeps polling.
            if (code > 0 && updated > startTime && code != lastCode && "a11y".equals(source)) {
                lastCode = code;
                dialog.dismiss();
                MainActivity.showMessage(activity, "\u5df2\u4ece\u65e0\u969c\u788d\u670d\u52a1\u6355\u83b7\u6309\u952e");
                MainActivity.onExternalKeyCaptured(activity, code);
                return;
            }
        } catch (Throwable t) {
        }
        // A failure anywhere in the try still reposts the poll.
        MainActivity.handler(activity).postDelayed(this, 400L);
    }

    public AccessibilityKeyWatcher(final MainActivity activity, final AlertDialog dialog, final long startTime) {
        this.activity = activity;
        this.dialog = dialog;
        this.startTime = startTime;
        // Matches need a code above 0, so -1 can never equal one.
        lastCode = -1;
    }

}
