/*
 * Forwards clicks on a Switch to MainActivity's static handlers, passing the switch and the
 * clicked view. Mode 0 goes to the primary handler and every other mode goes to the secondary one.
 */
package app.dmr;

import android.view.View;
import android.widget.Switch;

import cn.pelredex.dmr.MainActivity;

public final class SwitchClickListener implements View.OnClickListener {
    public final int mode;
    public final Switch toggle;

    public SwitchClickListener(Switch toggle, int mode) {
        this.mode = mode;
        this.toggle = toggle;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                MainActivity.onPrimarySwitchClick(toggle, view);
                break;
            default:
                MainActivity.onSecondarySwitchClick(toggle, view);
        }
    }
}
