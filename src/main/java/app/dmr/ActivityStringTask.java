/*
 * Runs one of three MainActivity display calls later with a stored activity and message, chosen by
 * kind: 0 shows status, 1 shows an error, and any other value shows info.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

public final class ActivityStringTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String message;

    public ActivityStringTask(int kind, MainActivity activity, String message) {
        this.kind = kind;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> MainActivity.showStatus(activity, message);
            case 1 -> MainActivity.showError(activity, message);
            default -> MainActivity.showInfo(activity, message);
        }
    }
}
