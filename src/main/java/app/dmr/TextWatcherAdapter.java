/*
 * Text watcher whose reaction to a finished edit is chosen by mode. Mode 0 treats target as an
 * EditText and fills it with AprsClient.aprsPasscode of the edited text. Any other mode treats
 * target as a Runnable and runs it. The before-change and on-change callbacks do nothing.
 */
package app.dmr;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class TextWatcherAdapter implements TextWatcher {
    public final int mode;
    public final Object target;

    /**
     * target must match mode: an EditText for 0 and a Runnable otherwise, or the cast in
     * afterTextChanged throws ClassCastException.
     */
    public TextWatcherAdapter(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (mode) {
            case 0:
                // A null editable is treated as an empty string instead of failing.
                String text = editable == null ? "" : editable.toString();
                String pass = AprsClient.aprsPasscode(text);
                EditText edit = (EditText) target;
                edit.setText(pass);
                break;
            default:
                Runnable action = (Runnable) target;
                action.run();
                break;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (mode) {
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
        }
    }
}
