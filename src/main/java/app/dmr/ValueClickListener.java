/*
 * Forwards a view click to MainActivity.onValueClick with the index, enabled flag and text
 * captured at construction, plus the clicked view.
 */
package app.dmr;

import android.view.View;

import cn.pelredex.dmr.MainActivity;

public final class ValueClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final boolean enabled;
    public final String text;
    public final int index;

    public ValueClickListener(final MainActivity activity, final int index, final boolean enabled, final String text) {
        this.activity = activity;
        this.enabled = enabled;
        this.text = text;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onValueClick(this.activity, this.enabled, this.text, this.index, view);
    }
}
