/*
 * Checked-change listener that forwards to one of eight static MainActivity handlers,
 * onToggleChanged0 through onToggleChanged7, picked by the action fixed at construction. The
 * activity, the button and its new state are passed through unchanged. It has the same shape as
 * CheckedChangeDispatcher but calls a separate family of handlers, so equal action numbers in the
 * two classes reach different methods.
 */
package app.dmr;

import android.widget.CompoundButton;

import cn.pelredex.dmr.MainActivity;

public final class ToggleDispatcher implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    public final MainActivity activity;

    public ToggleDispatcher(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (action) {
            case 0:
                MainActivity.onToggleChanged0(activity, button, checked);
                break;
            case 1:
                MainActivity.onToggleChanged1(activity, button, checked);
                break;
            case 2:
                MainActivity.onToggleChanged2(activity, button, checked);
                break;
            case 3:
                MainActivity.onToggleChanged3(activity, button, checked);
                break;
            case 4:
                MainActivity.onToggleChanged4(activity, button, checked);
                break;
            case 5:
                MainActivity.onToggleChanged5(activity, button, checked);
                break;
            case 6:
                MainActivity.onToggleChanged6(activity, button, checked);
                break;
            // Actions outside 0 to 6 all reach onToggleChanged7, so action 7 and any invalid value
            // behave the same.
            default:
                MainActivity.onToggleChanged7(activity, button, checked);
                break;
        }
    }
}
