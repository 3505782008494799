/*
 * Forwards key presses from a dialog to the static MainActivity.onDialogKey, passing along the
 * activity, request code and tag captured at construction, so one handler can tell dialogs apart
 * and decide whether the key is consumed.
 */
package app.dmr;

import android.content.DialogInterface;
import android.view.KeyEvent;

import cn.pelredex.dmr.MainActivity;

public final class DialogKeyListener2 implements DialogInterface.OnKeyListener {
    public final MainActivity activity;
    public final int requestCode;
    public final String tag;

    public DialogKeyListener2(int requestCode, MainActivity activity, String tag) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.tag = tag;
    }

    @Override
    public final boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
        return MainActivity.onDialogKey(this.activity, this.requestCode, this.tag, di, keyCode, event);
    }
}
