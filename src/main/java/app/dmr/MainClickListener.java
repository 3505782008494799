/*
 * Forwards view clicks to one of two static MainActivity handlers with the activity and clicked
 * view: action 0 goes to onPrimaryClick, any other value to onSecondaryClick.
 */
package app.dmr;

import android.view.View;

import cn.pelredex.dmr.MainActivity;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) { this.action = action; this.activity = activity; }

    @Override
    public final void onClick(android.view.View view) {
        switch (action) {
            case 0: MainActivity.onPrimaryClick(activity, view); break;
            default: MainActivity.onSecondaryClick(activity, view); break;
        }
    }
}
