/*
 * One listener class serves two kinds of target: an activity with a caller-chosen mode, or an
 * array of runnables with the mode fixed at 3. The Object field holds either one, and onClick
 * casts it back according to mode.
 */
package app.dmr;

import android.view.View;

import cn.pelredex.dmr.MainActivity;

/** Forwards clicks to the activity handler chosen by mode, or to an indexed runnable. */
public final class ClickDispatcher2 implements View.OnClickListener {
    public final int mode;
    public final int index;
    public final Object target;

    public ClickDispatcher2(MainActivity activity, int index, int mode) {
        this.mode = mode;
        this.target = activity;
        this.index = index;
    }

    public ClickDispatcher2(int index, Runnable[] actions) {
        // Mode 3 matches no case, so clicks from this constructor always take the default branch,
        // where target is cast back to the runnable array.
        this.mode = 3;
        this.index = index;
        this.target = actions;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                MainActivity.onClickMode0((MainActivity)target, index, view);
                break;
            case 1:
                MainActivity.onClickMode1((MainActivity)target, index, view);
                break;
            case 2:
                MainActivity.onClickMode2((MainActivity)target, index, view);
                break;
            default:
                // Reached by mode 3 and by any activity mode other than 0, 1 or 2.
                MainActivity.onRunnableClick(index, (Runnable[])target, view);
                break;
        }
    }
}
