/*
 * Shows a successful registration or restore on the UI thread, then sets RESULT_OK and closes the
 * screen. The two constructors take the same values in different orders and set mode: the
 * account-last form gives mode 0 after registration, the account-second form gives mode 1 after a
 * login restore.
 */
package app.dmr;

import android.app.Activity;

import cn.pelredex.dmr.IdentityActivity;

import org.json.JSONObject;

public final class IdentitySuccess implements Runnable {
    public final int mode;
    public final IdentityActivity activity;
    public final String callsign;
    public final int dmrId;
    public final int essid;
    public final String password;
    public final String bmPassword;
    public final int nxdnId;
    public final JSONObject account;

    public IdentitySuccess(IdentityActivity activity, String callsign, int dmrId, int essid, String password, String bmPassword, int nxdnId, JSONObject account) {
        mode = 0;
        this.activity = activity;
        this.callsign = callsign;
        this.dmrId = dmrId;
        this.essid = essid;
        this.password = password;
        this.bmPassword = bmPassword;
        this.nxdnId = nxdnId;
        this.account = account;
    }

    public IdentitySuccess(IdentityActivity activity, JSONObject account, String callsign, int dmrId, int essid, String password, String bmPassword, int nxdnId) {
        mode = 1;
        this.activity = activity;
        this.account = account;
        this.callsign = callsign;
        this.dmrId = dmrId;
        this.essid = essid;
        this.password = password;
        this.bmPassword = bmPassword;
        this.nxdnId = nxdnId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Registration saves locally first, with ESSID forced to 0 unless the DMR ID is
                // positive: dmrId 0 with essid 5 stores 0, the same value IdentityTask sent.
                activity.store.saveIdentity(callsign, dmrId, dmrId > 0 ? essid : 0, password, bmPassword, nxdnId);
                // The register reply may have no account, so the server identity is applied only
                // when one came back; the local save above happens either way.
                if (account != null) activity.applyServerIdentity(account, callsign, dmrId, dmrId > 0 ? essid : 0, password, bmPassword, nxdnId);
                activity.statusView.setText("状态: 已注册并保存");
                activity.statusView.setTextColor(activity.successColor);
                activity.toast("身份已注册并保存");
                // The result is set before finish so the calling activity receives RESULT_OK.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
            default:
                // Restore does no direct store save; it passes essid unchanged, and IdentityTask
                // has already rejected a reply without an account.
                activity.applyServerIdentity(account, callsign, dmrId, essid, password, bmPassword, nxdnId);
                activity.statusView.setText("状态: 恢复成功，身份已保存");
                activity.statusView.setTextColor(activity.successColor);
                activity.toast("已恢复注册身份");
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
        }
    }
}
