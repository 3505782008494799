/*
 * Shows an identity failure on the UI thread: the status line gets the error text in the error
 * color and the same text is toasted. Mode 0 reports a failed registration and any other mode a
 * failed restore; IdentityTask passes 0 from its register branch and 1 from its login branch.
 */
package app.dmr;

import cn.pelredex.dmr.IdentityActivity;

public final class IdentityError implements Runnable {
    public final int mode;
    public final IdentityActivity activity;
    public final Exception error;

    public IdentityError(IdentityActivity activity, Exception error, int mode) { this.mode = mode; this.activity = activity; this.error = error; }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // messageOf's text follows " · " in the status line and ": " in the toast.
                activity.statusView.setText("状态: 注册失败 · ".concat(IdentityActivity.messageOf(error)));
                activity.statusView.setTextColor(activity.errorColor);
                activity.toast("注册失败: ".concat(IdentityActivity.messageOf(error)));
                break;
            default:
                activity.statusView.setText("状态: 恢复失败 · ".concat(IdentityActivity.messageOf(error)));
                activity.statusView.setTextColor(activity.errorColor);
                activity.toast("恢复失败: ".concat(IdentityActivity.messageOf(error)));
                break;
        }
    }
}
