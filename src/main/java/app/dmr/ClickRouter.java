/*
 * Routes a view click to one of three static MainActivity handlers, picked by the action code
 * fixed at construction, passing along the activity, the list entry and the clicked view.
 */
package app.dmr;

import android.view.View;

import cn.pelredex.dmr.MainActivity;

public final class ClickRouter implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final ListEntry entry;

    public ClickRouter(final MainActivity activity, ListEntry entry, int action) {
        this.action = action;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(final View v) {
        switch (action) {
            case 0: {
                MainActivity.onEntryClick(activity, entry, v);
                break;
            }
            case 1: {
                MainActivity.onEntryActionClick(activity, entry, v);
                break;
            }
            // Any action other than 0 or 1 goes to the menu handler, so an unknown code still does
            // something.
            default: {
                MainActivity.onEntryMenuClick(activity, entry, v);
                break;
            }
        }
    }
}
