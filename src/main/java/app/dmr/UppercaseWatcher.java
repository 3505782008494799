/*
 * Forces the field returned by MainActivity.getInputField to upper case as the user types. When
 * upper-casing changes the text, the watcher writes the new text back and moves the cursor to its
 * end; otherwise it does nothing.
 */
package app.dmr;

import android.text.Editable;
import android.text.TextWatcher;

import cn.pelredex.dmr.MainActivity;

import java.util.Locale;

public final class UppercaseWatcher implements TextWatcher {
    public final MainActivity activity;
    /**
     * Set while writing back, because setText fires this watcher again; the early return stops
     * that nested call from repeating the work.
     */
    public boolean updating;

    public UppercaseWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        if (this.updating) {
            return;
        }
        // Locale.US makes the case mapping independent of the device locale, and the cursor uses
        // upper.length() because upper-casing can change the length.
        String upper = editable.toString().toUpperCase(Locale.US);
        if (!upper.equals(editable.toString())) {
            this.updating = true;
            MainActivity.getInputField(this.activity).setText(upper);
            MainActivity.getInputField(this.activity).setSelection(upper.length());
            this.updating = false;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
