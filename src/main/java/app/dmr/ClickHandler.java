package app.dmr;

import android.view.View;
import android.widget.Button;

import cn.pelredex.dmr.MainActivity;

/**
 * Routes a click to a MainActivity handler by kind. arg must match the kind: 0 TrackInfo (a station), 1
 * Talkgroup, 2 UserPresence, anything else Button. A mismatch throws ClassCastException.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object arg;

    public ClickHandler(MainActivity activity, Object arg, int mode) {
        this.kind = mode;
        this.activity = activity;
        this.arg = arg;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                MainActivity.onStationClick(activity, (TrackInfo) arg, v);
                break;
            case 1:
                MainActivity.onTalkgroupClick(activity, (Talkgroup) arg, v);
                break;
            case 2:
                MainActivity.onUserPresenceClick(activity, (UserPresence) arg, v);
                break;
            default:
                MainActivity.onButtonClick(activity, (Button) arg, v);
                break;
        }
    }
}
