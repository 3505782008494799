/*
 * Forwards each checked-change event, together with two stored objects, to one of two MainActivity
 * handlers. Which constructor built the listener decides which handler is used.
 */
package app.dmr;

import android.widget.CompoundButton;

import app.widget.ToggleListener;
import cn.pelredex.dmr.MainActivity;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * owner and target swap roles by kind. For kind 0, owner is the activity and target the toggle
     * listener. For kind 1, target is the download task and owner the wrapped listener. The casts
     * below rely on this pairing.
     */
    public final Object owner;
    public final Runnable target;
    public final int kind;

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0:
                MainActivity.onToggleChecked((MainActivity) owner, (ToggleListener) target, buttonView, isChecked);
                return;
            // Only the second constructor sets a kind other than 0, namely 1, and that kind takes
            // this branch.
            default:
                MainActivity.onWrappedCheckedChanged((ApkDownloadTask) target, (CompoundButton.OnCheckedChangeListener) owner, buttonView, isChecked);
                return;
        }
    }

    public CheckChangeListener(final ApkDownloadTask task, final CompoundButton.OnCheckedChangeListener listener) {
        kind = 1;
        target = task;
        owner = listener;
    }

    public CheckChangeListener(final MainActivity activity, final ToggleListener listener) {
        kind = 0;
        owner = activity;
        target = listener;
    }
}
