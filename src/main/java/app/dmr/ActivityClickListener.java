/*
 * Routes a view click to one of two static MainActivity handlers, chosen by the mode fixed at
 * construction. It passes along the activity, the stored callback and the clicked view.
 */
package app.dmr;

import android.view.View;

import cn.pelredex.dmr.MainActivity;

public final class ActivityClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final int mode;
    public final Runnable action;

    /**
     * The callback is stored as a Runnable. It can be cast back to A.M_2 in onClick because this
     * constructor only accepts A.M_2.
     */
    public ActivityClickListener(final MainActivity activity, final A.M_2 callback, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.action = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                MainActivity.onActionClick(this.activity, (A.M_2) this.action, view);
                return;
            }
            // Any mode other than 0 goes to the alternate handler.
            default: {
                MainActivity.onAlternateActionClick(this.activity, (A.M_2) this.action, view);
            }
        }
    }
}
