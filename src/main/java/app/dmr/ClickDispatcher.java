/*
 * Routes view clicks to one of twenty-nine static MainActivity handlers, onButtonClick0 through
 * onButtonClick28, chosen by an integer fixed when the listener is built. onClick forwards the
 * stored activity and the clicked view unchanged. A single instance attached to several views
 * therefore sends them all to one handler, which can tell them apart by the view. Its explicit
 * cases stop one lower than CheckedChangeDispatcher and ActionRunnable, covering 0 to 27.
 */
package app.dmr;

import android.view.View;

import cn.pelredex.dmr.MainActivity;

public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Handler selector; 0 through 27 map by number to onButtonClick0 through onButtonClick27.
     */
    public final int action;
    public final MainActivity activity;

    public ClickDispatcher(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * Android calls click listeners on the main thread, so the selected handler runs there.
     */
    @Override
    public final void onClick(View view) {
        // Example: action 10 calls onButtonClick10(activity, view).
        switch (action) {
            case 0:
                MainActivity.onButtonClick0(activity, view);
                break;
            case 1:
                MainActivity.onButtonClick1(activity, view);
                break;
            case 2:
                MainActivity.onButtonClick2(activity, view);
                break;
            case 3:
                MainActivity.onButtonClick3(activity, view);
                break;
            case 4:
                MainActivity.onButtonClick4(activity, view);
                break;
            case 5:
                MainActivity.onButtonClick5(activity, view);
                break;
            case 6:
                MainActivity.onButtonClick6(activity, view);
                break;
            case 7:
                MainActivity.onButtonClick7(activity, view);
                break;
            case 8:
                MainActivity.onButtonClick8(activity, view);
                break;
            case 9:
                MainActivity.onButtonClick9(activity, view);
                break;
            case 10:
                MainActivity.onButtonClick10(activity, view);
                break;
            case 11:
                MainActivity.onButtonClick11(activity, view);
                break;
            case 12:
                MainActivity.onButtonClick12(activity, view);
                break;
            case 13:
                MainActivity.onButtonClick13(activity, view);
                break;
            case 14:
                MainActivity.onButtonClick14(activity, view);
                break;
            case 15:
                MainActivity.onButtonClick15(activity, view);
                break;
            case 16:
                MainActivity.onButtonClick16(activity, view);
                break;
            case 17:
                MainActivity.onButtonClick17(activity, view);
                break;
            case 18:
                MainActivity.onButtonClick18(activity, view);
                break;
            case 19:
                MainActivity.onButtonClick19(activity, view);
                break;
            case 20:
                MainActivity.onButtonClick20(activity, view);
                break;
            case 21:
                MainActivity.onButtonClick21(activity, view);
                break;
            case 22:
                MainActivity.onButtonClick22(activity, view);
                break;
            case 23:
                MainActivity.onButtonClick23(activity, view);
                break;
            case 24:
                MainActivity.onButtonClick24(activity, view);
                break;
            case 25:
                MainActivity.onButtonClick25(activity, view);
                break;
            case 26:
                MainActivity.onButtonClick26(activity, view);
                break;
            case 27:
                MainActivity.onButtonClick27(activity, view);
                break;
            // Action 28 and every value outside 0 to 27, negatives included, reach
            // onButtonClick28.
            default:
                MainActivity.onButtonClick28(activity, view);
                break;
        }
    }
}
