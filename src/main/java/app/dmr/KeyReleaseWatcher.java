/*
 * Runs on the activity's UI handler every 300 ms while a key-binding dialog is open. After 6 s it
 * decides whether the external key sent a release for this code. The decision reads three
 * settings: the key log text, the code it belongs to and its capture time. A match binds the
 * action through onKeyReleased, and anything else goes to onKeyNotReleased. Setting cancelFlags[0]
 * or closing the dialog ends polling with neither call.
 */
package app.dmr;

import android.app.AlertDialog;

import cn.pelredex.dmr.MainActivity;

public final class KeyReleaseWatcher implements Runnable {
    /**
     * Only element 0 is read. Once true, polling stops without dismissing the dialog.
     */
    public final boolean[] cancelFlags;
    public final AlertDialog dialog;
    public final int code;
    public final MainActivity activity;
    public final long startedAt;
    public final String action;

    public KeyReleaseWatcher(MainActivity activity, boolean[] cancelFlags, AlertDialog dialog, long startedAt, int code, String action) {
        this.activity = activity;
        this.cancelFlags = cancelFlags;
        this.dialog = dialog;
        this.startedAt = startedAt;
        this.code = code;
        this.action = action;
    }

    // Polls until 6 s have passed, then checks whether a key-up for the code was logged.
    @Override
    public final void run() {
        String act = action;
        int keyCode = code;
        MainActivity mainActivity = activity;
        if (!cancelFlags[0] && dialog.isShowing()) {
            long now = System.currentTimeMillis();
            // The decision waits the full 6 s even if a release was logged sooner.
            if (now - startedAt >= 6000) {
                try {
                    String log = MainActivity.getSettings(mainActivity).p.getString("extKeyLog", "");
                    if (MainActivity.getSettings(mainActivity).getIntPref(0, "extKeyLogCode") == keyCode) {
                        Settings2 settings = MainActivity.getSettings(mainActivity);
                        long capturedAt;
                        try {
                            // An unparsable timestamp counts as 0, which can never be later than
                            // startedAt.
                            capturedAt = Long.parseLong(settings.p.getString("extKeyLogAt", "0"));
                        } catch (Throwable ignored) {
                            capturedAt = 0;
                        }
                        // The log must be newer than the start and contain the code followed by
                        // "|UP". For example, code 24 needs "24|UP".
                        if (capturedAt > startedAt && log != null && log.contains(keyCode + "|UP")) {
                            dialog.dismiss();
                            MainActivity.onKeyReleased(keyCode, mainActivity, act);
                            MainActivity.showToast(mainActivity, "检测到松开信号，已按“按住发射”绑定");
                            return;
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Reached when no matching release was found or any step above threw.
                dialog.dismiss();
                MainActivity.onKeyNotReleased(keyCode, mainActivity, act);
                return;
            }
            MainActivity.getUiHandler(mainActivity).postDelayed(this, 300);
        }
    }
}
