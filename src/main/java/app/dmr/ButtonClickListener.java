/*
 * One click listener serves three buttons of the identity screen, chosen by mode: mode 0 closes
 * the activity, mode 1 registers, and any other mode restores an existing identity. For register
 * and restore it validates the form on the UI thread, reads and normalizes the fields, shows a
 * busy status, and hands the values to an IdentityTask on a new thread. That task later reports
 * back on the UI thread through IdentitySuccess or IdentityError.
 */
package app.dmr;

import android.view.View;

import cn.pelredex.dmr.IdentityActivity;

import java.util.Locale;

public final class ButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final IdentityActivity activity;

    public ButtonClickListener(IdentityActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public final void onClick(View clickedView) {
        switch (mode) {
            case 0: activity.finish(); break;
            case 1: {
                // Registration validates with the flag false and restore with true; when
                // validation fails nothing is read, shown or started.
                if (activity.validateFields(false)) {
                    // Upper-casing with Locale.US keeps the result independent of the device
                    // language, so a Turkish locale does not turn "i" into a dotted capital.
                    String callsign = IdentityActivity.textOf(activity.callsignInput).toUpperCase(Locale.US);
                    int dmrId = IdentityActivity.parseNumber(IdentityActivity.textOf(activity.dmrIdInput));
                    // ESSID is clamped to 0..99: an input of 150 gives 99 and -5 gives 0.
                    int essid = Math.max(0, Math.min(99, IdentityActivity.parseNumber(IdentityActivity.textOf(activity.essidInput))));
                    int nxdnId = IdentityActivity.parseNumber(IdentityActivity.textOf(activity.nxdnIdInput));
                    String password = IdentityActivity.textOf(activity.passwordInput);
                    String bmPassword = IdentityActivity.textOf(activity.bmPasswordInput);
                    activity.statusView.setText("状态: 正在注册 / 保存…");
                    activity.statusView.setTextColor(activity.busyColor);
                    // IdentityTask mode 1 falls to its default branch, which posts to the
                    // "register" API and passes any returned account along.
                    new Thread(new IdentityTask(activity, callsign, dmrId, essid, password, bmPassword, nxdnId, 1), "identity-register").start();
                }
                break;
            }
            default: {
                if (activity.validateFields(true)) {
                    String callsign = IdentityActivity.textOf(activity.callsignInput).toUpperCase(Locale.US);
                    int dmrId = IdentityActivity.parseNumber(IdentityActivity.textOf(activity.dmrIdInput));
                    int essid = Math.max(0, Math.min(99, IdentityActivity.parseNumber(IdentityActivity.textOf(activity.essidInput))));
                    String password = IdentityActivity.textOf(activity.passwordInput);
                    String bmPassword = IdentityActivity.textOf(activity.bmPasswordInput);
                    int nxdnId = IdentityActivity.parseNumber(IdentityActivity.textOf(activity.nxdnIdInput));
                    activity.statusView.setText("状态: 正在恢复已注册身份…");
                    activity.statusView.setTextColor(activity.busyColor);
                    // IdentityTask mode 0 is its login branch, which posts to "login" and fails
                    // unless the reply holds an "account" object.
                    new Thread(new IdentityTask(activity, callsign, dmrId, essid, password, bmPassword, nxdnId, 0), "identity-restore").start();
                }
                break;
            }
        }
    }
}
