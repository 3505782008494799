/*
 * Dialog button listener that forwards its stored string argument, the dialog and the pressed
 * button to one MainActivity method chosen by kind: 0 confirmDelete, 1 confirmSave, 2
 * confirmReset, anything else dismissPrompt.
 */
package app.dmr;

import android.content.DialogInterface;

import cn.pelredex.dmr.MainActivity;

public final class DialogButtonAction implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String argument;

    public DialogButtonAction(int kind, MainActivity activity, String argument) {
        this.kind = kind;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0 -> MainActivity.confirmDelete(activity, argument, dialog, which);
            case 1 -> MainActivity.confirmSave(activity, argument, dialog, which);
            case 2 -> MainActivity.confirmReset(activity, argument, dialog, which);
            default -> MainActivity.dismissPrompt(activity, argument, dialog, which);
        }
    }
}
