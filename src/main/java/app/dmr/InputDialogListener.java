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

    public InputDialogListener(final MainActivity ma, final EditText editText, final EditText editText2, final EditText editText3, final EditText editText4, final int n) {
        this.mode = n;
        this.activity = ma;
        this.firstField = editText;
        this.secondField = editText2;
        this.thirdField = editText3;
        this.fourthField = editText4;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        // Mode 0 goes to onInputDialogClick and any other value to onEditDialogClick. Both receive
        // the same four fields, the dialog and the button index unchanged, so field order must
        // match what those handlers expect.
        switch (mode) {
            case 0: {
                MainActivity.onInputDialogClick(this.activity, this.firstField, this.secondField, this.thirdField, this.fourthField, dialogInterface, n);
                return;
            }
            default: {
                MainActivity.onEditDialogClick(this.activity, this.firstField, this.secondField, this.thirdField, this.fourthField, dialogInterface, n);
            }
        }
    }
}
