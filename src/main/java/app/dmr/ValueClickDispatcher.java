/*
 * Click listener that carries one string value and passes it, with the activity and the clicked
 * view, to onValueClick0, onValueClick1 or onValueClick2 according to action. Actions 0 and 1 map
 * directly, and any other action reaches onValueClick2. Unlike the other dispatchers, its
 * constructor takes action first.
 */
package app.dmr;

import android.view.View;

import cn.pelredex.dmr.MainActivity;

public final class ValueClickDispatcher implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final String value;

    public ValueClickDispatcher(int action, MainActivity activity, String value) {
        this.action = action;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                MainActivity.onValueClick0(this.activity, this.value, view);
                return;
            case 1:
                MainActivity.onValueClick1(this.activity, this.value, view);
                return;
            default:
                MainActivity.onValueClick2(this.activity, this.value, view);
                return;
        }
    }
}
