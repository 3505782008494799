/*
 * Click listener that keeps the widgets and string arrays of a settings form and, on click, hands
 * them all to MainActivity.onSaveClicked together with the activity. The fields hold references to
 * the widgets, not snapshots of their text or selection. Whatever onSaveClicked reads from them
 * therefore reflects their state when the button is pressed, not when the listener was created.
 */
package app.dmr;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import cn.pelredex.dmr.MainActivity;

public final class SaveClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText addressInput;
    public final EditText portInput;
    public final EditText userInput;
    public final Switch enableSwitch;
    public final EditText keyInput;
    public final EditText nameInput;
    public final String[] labels;
    public final Spinner firstSpinner;
    public final String[] options;
    public final Spinner secondSpinner;
    public final EditText valueInput;

    /**
     * The call in onClick passes these in constructor order, so the order must match
     * onSaveClicked's parameters. The two String[] arguments, labels and options, sit between the
     * spinners, and the compiler would not catch them being swapped.
     */
    public SaveClickListener(MainActivity activity, EditText addressInput, EditText portInput, EditText userInput, Switch enableSwitch, EditText keyInput, EditText nameInput, String[] labels, Spinner firstSpinner, String[] options, Spinner secondSpinner, EditText valueInput) {
        this.activity = activity;
        this.addressInput = addressInput;
        this.portInput = portInput;
        this.userInput = userInput;
        this.enableSwitch = enableSwitch;
        this.keyInput = keyInput;
        this.nameInput = nameInput;
        this.labels = labels;
        this.firstSpinner = firstSpinner;
        this.options = options;
        this.secondSpinner = secondSpinner;
        this.valueInput = valueInput;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view comes last.
        MainActivity.onSaveClicked(activity, addressInput, portInput, userInput, enableSwitch, keyInput, nameInput, labels, firstSpinner, options, secondSpinner, valueInput, view);
    }
}
