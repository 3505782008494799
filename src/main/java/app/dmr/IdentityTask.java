/*
 * Performs the network half of registration or restore on a background thread. It builds a JSON
 * request from the fields, sends it through IdentityActivity.postApi, and posts an IdentitySuccess
 * or IdentityError back with runOnUiThread. Mode 0 sends a "login" request to restore an identity,
 * any other mode a "register" request; any Exception, including one from postApi, becomes the
 * error runnable.
 */
package app.dmr;

import cn.pelredex.dmr.IdentityActivity;

import org.json.JSONObject;

public final class IdentityTask implements Runnable {
    public final int mode;
    public final IdentityActivity activity;
    public final String callsign;
    public final int dmrId;
    public final int essid;
    public final String password;
    public final String bmPassword;
    public final int nxdnId;

    public IdentityTask(IdentityActivity activity, String callsign, int dmrId, int essid, String password, String bmPassword, int nxdnId, int mode) {
        this.mode = mode;
        this.activity = activity;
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
                try {
                    JSONObject request = new JSONObject();
                    request.put("callsign", callsign);
                    request.put("dmrId", dmrId);
                    request.put("essid", essid);
                    request.put("password", password);
                    // The login request carries only callsign, DMR ID, ESSID and password, with
                    // ESSID sent as given.
                    JSONObject account = IdentityActivity.postApi("login", request).optJSONObject("account");
                    // A reply without an account object is turned into an exception so the failure
                    // path shows it.
                    if (account == null) {
                        throw new Exception("服务器没有返回账号资料");
                    }
                    activity.runOnUiThread(new IdentitySuccess(activity, account, callsign, dmrId, essid, password, bmPassword, nxdnId));
                } catch (Exception error) {
                    // Error mode 1 shows the restore failure text.
                    activity.runOnUiThread(new IdentityError(activity, error, 1));
                }
                break;
            default:
                try {
                    JSONObject request = new JSONObject();
                    request.put("callsign", callsign);
                    request.put("dmrId", dmrId);
                    // ESSID only applies when a DMR ID is set
                    request.put("essid", dmrId > 0 ? essid : 0);
                    request.put("password", password);
                    // Registration also sends the BM password and NXDN ID.
                    request.put("bmPassword", bmPassword);
                    request.put("nxdnId", nxdnId);
                    // No check on account here: a null account reaches IdentitySuccess, which then
                    // only saves locally.
                    JSONObject account = IdentityActivity.postApi("register", request).optJSONObject("account");
                    // The raw ESSID is passed on; IdentitySuccess applies the same dmrId rule
                    // again before saving.
                    activity.runOnUiThread(new IdentitySuccess(activity, callsign, dmrId, essid, password, bmPassword, nxdnId, account));
                } catch (Exception error) {
                    // Error mode 0 shows the registration failure text.
                    activity.runOnUiThread(new IdentityError(activity, error, 0));
                }
                break;
        }
    }
}
