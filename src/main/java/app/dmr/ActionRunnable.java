/*
 * Wraps one of thirty static MainActivity action methods in a Runnable so it can be queued or
 * posted like any other task. The integer given at construction picks the method, and each call to
 * run selects it again through the switch and passes the stored activity as the only argument.
 * Both fields are final and set once, so running the same instance several times always reaches
 * the same method.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

public final class ActionRunnable implements Runnable {
    /**
     * Selector for the target method; values 0 through 28 map by matching number to runAction0
     * through runAction28.
     */
    public final int mode;
    /**
     * Passed unchanged to whichever method is selected; it is not null-checked here.
     */
    public final MainActivity activity;

    public ActionRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Example: mode 5 reaches runAction5(activity) and mode 12 reaches runAction12(activity).
        switch (mode) {
            case 0:
                MainActivity.runAction0(activity);
                break;
            case 1:
                MainActivity.runAction1(activity);
                break;
            case 2:
                MainActivity.runAction2(activity);
                break;
            case 3:
                MainActivity.runAction3(activity);
                break;
            case 4:
                MainActivity.runAction4(activity);
                break;
            case 5:
                MainActivity.runAction5(activity);
                break;
            case 6:
                MainActivity.runAction6(activity);
                break;
            case 7:
                MainActivity.runAction7(activity);
                break;
            case 8:
                MainActivity.runAction8(activity);
                break;
            case 9:
                MainActivity.runAction9(activity);
                break;
            case 10:
                MainActivity.runAction10(activity);
                break;
            case 11:
                MainActivity.runAction11(activity);
                break;
            case 12:
                MainActivity.runAction12(activity);
                break;
            case 13:
                MainActivity.runAction13(activity);
                break;
            case 14:
                MainActivity.runAction14(activity);
                break;
            case 15:
                MainActivity.runAction15(activity);
                break;
            case 16:
                MainActivity.runAction16(activity);
                break;
            case 17:
                MainActivity.runAction17(activity);
                break;
            case 18:
                MainActivity.runAction18(activity);
                break;
            case 19:
                MainActivity.runAction19(activity);
                break;
            case 20:
                MainActivity.runAction20(activity);
                break;
            case 21:
                MainActivity.runAction21(activity);
                break;
            case 22:
                MainActivity.runAction22(activity);
                break;
            case 23:
                MainActivity.runAction23(activity);
                break;
            case 24:
                MainActivity.runAction24(activity);
                break;
            case 25:
                MainActivity.runAction25(activity);
                break;
            case 26:
                MainActivity.runAction26(activity);
                break;
            case 27:
                MainActivity.runAction27(activity);
                break;
            case 28:
                MainActivity.runAction28(activity);
                break;
            // Every mode outside 0 to 28 lands here, including 29 itself and negative values, so
            // runAction29 also catches unexpected selectors.
            default:
                MainActivity.runAction29(activity);
                break;
        }
    }
}
