/*
 * Forwards a dialog button press to MainActivity together with four EditText fields captured when
 * the dialog was built. Mode 0 selects the input-dialog handler and every other mode selects the
 * edit-dialog handler.
 */
package app.dmr;

import android.content.DialogInterface;
import android.widget.EditText;

import cn.pelredex.dmr.MainActivity;

public final class InputDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final EditText firstField;
    public final EditText secondField;
    public final EditText thirdField;
    public final EditText fourthField;

    /**
     * The fields are kept as references, so the handler receives the same widgets whose current
     * contents are there when the button is pressed.
     */
    public InputDialogListener(final MainActivity activity, final EditText firstField, final EditText secondField, final EditText thirdField, final EditText fourthField, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstField = firstField;
        this.secondField = secondField;
        this.thirdField = thirdField;
        this.fourthField = fourthField;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0: {
                MainActivity.onInputDialogClick(this.activity, this.firstField, this.secondField, this.thirdField, this.fourthField, dialogInterface, which);
                return;
            }
            default: {
                MainActivity.onEditDialogClick(this.activity, this.firstField, this.secondField, this.thirdField, this.fourthField, dialogInterface, which);
            }
        }
    }
}
