/*
 * Handles three kinds of seek bar with one listener class and picks the behaviour by mode. Modes 0
 * and 1 turn progress into a value offset by -30, show it through MainActivity.formatGain, and
 * store it under rxDb or txDb and apply it. Any other mode shows a timeout of progress plus 30
 * seconds and stores it under pttTimeout.
 */
package app.dmr;

import android.widget.SeekBar;
import android.widget.TextView;

import cn.pelredex.dmr.MainActivity;

public final class SeekBarDispatcher implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final MainActivity activity;
    public final TextView label;

    public SeekBarDispatcher(MainActivity activity, TextView label, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.label = label;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        switch (mode) {
            case 0: {
                // Example: progress 0 gives -30, progress 30 gives 0 and progress 45 gives 15.
                int db = progress - 30;
                MainActivity activity = this.activity;
                String text = MainActivity.formatGain(activity, db);
                this.label.setText(text);
                // The label updates on every change, but the value is stored and applied only when
                // the user moved the bar and settings are not locked. A programmatic setProgress
                // call therefore refreshes the display without writing preferences.
                if (fromUser && !MainActivity.getSettings(activity).isLocked()) {
                    MainActivity.getSettings(activity).putPref("rxDb", String.valueOf(db));
                    MainActivity.applyGain(activity);
                }
                break;
            }
            case 1: {
                int db = progress - 30;
                MainActivity activity = this.activity;
                String text = MainActivity.formatGain(activity, db);
                this.label.setText(text);
                if (fromUser && !MainActivity.getSettings(activity).isLocked()) {
                    MainActivity.getSettings(activity).putPref("txDb", String.valueOf(db));
                    MainActivity.applyGain(activity);
                }
                break;
            }
            default: {
                // Example: progress 0 gives 30 seconds and progress 90 gives 120; unlike the gain
                // cases, this value is saved without checking the lock.
                int seconds = progress + 30;
                String text = "发射超时 TOT：" + seconds + " 秒";
                label.setText(text);
                if (fromUser) {
                    MainActivity.getSettings(this.activity).putPref("pttTimeout", String.valueOf(seconds));
                }
                break;
            }
        }
    }

    /**
     * No mode reacts to touch start or stop; the empty switches here and below do nothing.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
        switch (mode) {
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        switch (mode) {
        }
    }
}
