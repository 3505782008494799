package app.dmr;

import android.content.DialogInterface;

import cn.pelredex.dmr.MainActivity;

/**
 * One listener for four dialog handlers, chosen by kind: 0 confirm, 1 select, 2 accept, any other
 * value choice.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int code;
    public final String message;
    public final MainActivity activity;
    public final int kind;

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int index) {
        switch (kind) {
            case 0:
                MainActivity.onConfirmClick(code, index, dialogInterface, activity, message);
                return;
            case 1:
                MainActivity.onSelectClick(code, index, dialogInterface, activity, message);
                return;
            case 2:
                MainActivity.onAcceptClick(code, index, dialogInterface, activity, message);
                return;
            default:
                MainActivity.onChoiceClick(code, index, dialogInterface, activity, message);
                return;
        }
    }

    /**
     * A t outside 0 to 2 also ends up in onChoiceClick.
     */
    public DialogClickListener(final MainActivity dmrActivity, final int i, final String runnable, final int t) {
        kind = t;
        activity = dmrActivity;
        code = i;
        message = runnable;
    }

    /**
     * Always kind 3, so clicks go to onChoiceClick.
     */
    public DialogClickListener(final int i, final MainActivity dmrActivity, String text) {
        kind = 3;
        activity = dmrActivity;
        message = text;
        code = i;
    }
}
