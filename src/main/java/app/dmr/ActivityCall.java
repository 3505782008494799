/*
 * Holds a code, a text and an activity, and when run passes them to one of five MainActivity
 * update methods chosen by kind. This lets the call be queued as a task and run later.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

public final class ActivityCall implements Runnable {

    public final String text;
    public final int code;
    public final MainActivity activity;
    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.runCallUpdate(code, activity, text);
                return;
            case 1:
                MainActivity.runStatusUpdate(code, activity, text);
                return;
            case 2:
                MainActivity.runNoticeUpdate(code, activity, text);
                return;
            case 3:
                MainActivity.runTextUpdate(code, activity, text);
                return;
            // Any kind other than 0 to 3 goes to the event update.
            default:
                MainActivity.runEventUpdate(code, activity, text);
                return;
        }
    }

    public ActivityCall(final MainActivity activity, final int code, final String text, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.code = code;
        this.text = text;
    }

    /**
     * The parameters come in a different order here, and this constructor always picks kind 3, the
     * text update.
     */
    public ActivityCall(final int code, final MainActivity activity, final String text) {
        kind = 3;
        this.activity = activity;
        this.text = text;
        this.code = code;
    }

}
