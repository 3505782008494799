/*
 * Routes compound-button checked-state changes to one of thirty static MainActivity handlers,
 * chosen by an integer fixed when the listener is built. When the framework reports a change,
 * onCheckedChanged switches on that integer and passes the stored activity, the button that
 * changed and its new checked state straight through. One class therefore stands in for many
 * separate listeners. If the same instance is registered on several buttons, they all reach the
 * same handler, which can tell them apart only by the button argument.
 */
package app.dmr;

import android.widget.CompoundButton;

import cn.pelredex.dmr.MainActivity;

/**
 * Holds no mutable state; both fields are final and assigned once in the constructor.
 */
public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    /**
     * Handler selector; 0 through 28 pick onSwitchChanged0 through onSwitchChanged28 by matching
     * number.
     */
    public final int action;
    public final MainActivity activity;

    /**
     * Parameter order is activity first, then action, as in ClickDispatcher and ActionRunnable;
     * ValueClickDispatcher takes action first.
     */
    public CheckedChangeDispatcher(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // Example: action 3 with checked true calls onSwitchChanged3(activity, button, true).
        switch (action) {
            case 0:
                MainActivity.onSwitchChanged0(activity, button, checked);
                break;
            case 1:
                MainActivity.onSwitchChanged1(activity, button, checked);
                break;
            case 2:
                MainActivity.onSwitchChanged2(activity, button, checked);
                break;
            case 3:
                MainActivity.onSwitchChanged3(activity, button, checked);
                break;
            case 4:
                MainActivity.onSwitchChanged4(activity, button, checked);
                break;
            case 5:
                MainActivity.onSwitchChanged5(activity, button, checked);
                break;
            case 6:
                MainActivity.onSwitchChanged6(activity, button, checked);
                break;
            case 7:
                MainActivity.onSwitchChanged7(activity, button, checked);
                break;
            case 8:
                MainActivity.onSwitchChanged8(activity, button, checked);
                break;
            case 9:
                MainActivity.onSwitchChanged9(activity, button, checked);
                break;
            case 10:
                MainActivity.onSwitchChanged10(activity, button, checked);
                break;
            case 11:
                MainActivity.onSwitchChanged11(activity, button, checked);
                break;
            case 12:
                MainActivity.onSwitchChanged12(activity, button, checked);
                break;
            case 13:
                MainActivity.onSwitchChanged13(activity, button, checked);
                break;
            case 14:
                MainActivity.onSwitchChanged14(activity, button, checked);
                break;
            case 15:
                MainActivity.onSwitchChanged15(activity, button, checked);
                break;
            case 16:
                MainActivity.onSwitchChanged16(activity, button, checked);
                break;
            case 17:
                MainActivity.onSwitchChanged17(activity, button, checked);
                break;
            case 18:
                MainActivity.onSwitchChanged18(activity, button, checked);
                break;
            case 19:
                MainActivity.onSwitchChanged19(activity, button, checked);
                break;
            case 20:
                MainActivity.onSwitchChanged20(activity, button, checked);
                break;
            case 21:
                MainActivity.onSwitchChanged21(activity, button, checked);
                break;
            case 22:
                MainActivity.onSwitchChanged22(activity, button, checked);
                break;
            case 23:
                MainActivity.onSwitchChanged23(activity, button, checked);
                break;
            case 24:
                MainActivity.onSwitchChanged24(activity, button, checked);
                break;
            case 25:
                MainActivity.onSwitchChanged25(activity, button, checked);
                break;
            case 26:
                MainActivity.onSwitchChanged26(activity, button, checked);
                break;
            case 27:
                MainActivity.onSwitchChanged27(activity, button, checked);
                break;
            case 28:
                MainActivity.onSwitchChanged28(activity, button, checked);
                break;
            // Every action outside 0 to 28 reaches onSwitchChanged29, so a wrong selector goes to
            // this handler instead of failing.
            default:
                MainActivity.onSwitchChanged29(activity, button, checked);
                break;
        }
    }
}
