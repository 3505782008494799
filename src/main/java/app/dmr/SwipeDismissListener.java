/*
 * Touch listener for a recent-radio entry. It remembers where a press started and, on release,
 * removes the entry named by action when the finger moved far enough sideways. downX and downY are
 * only meaningful between a down event and its up.
 */
package app.dmr;

import android.view.MotionEvent;
import android.view.View;

import cn.pelredex.dmr.MainActivity;

public final class SwipeDismissListener implements View.OnTouchListener {
    public float downX;
    public float downY;
    public final MainActivity activity;
    public final String action;

    public SwipeDismissListener(MainActivity activity, String action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                downX = e.getX();
                downY = e.getY();
                // Returning false lets the view's own touch handling see the press as well.
                return false;
            }
            case MotionEvent.ACTION_UP -> {
                // Example: dx of -200 px and dy of 100 px passes the ratio (200 > 150) and removes
                // the entry if 64 dp is under 200 px. With dy of 150 px it fails (200 < 225).
                float dx = e.getX() - downX;
                float dy = e.getY() - downY;
                MainActivity activity = this.activity;
                // A mostly horizontal swipe longer than 64 dp removes the entry.
                if (Math.abs(dx) > MainActivity.dp(activity, 64) && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    MainActivity.getSettings(activity).removeRadioRecent(action);
                    MainActivity.refreshRecentList(activity);
                    MainActivity.showToast(activity, "已从最近播放移除");
                    return true;
                }
                // A release that is not a swipe is passed on, so an ordinary tap still reaches the
                // view.
                return false;
            }
            default -> {
                return false;
            }
        }
    }
}
