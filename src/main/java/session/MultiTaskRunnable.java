/*
 * Runnable that holds up to three objects and a boolean, and on run picks one of three actions by
 * type. Type 0 passes the objects to u0_2.d. Type 1 is set by the four-argument constructor: it
 * hands the payload and a player to t1.j, calls player methods that depend on the player's state
 * and on flag, then passes extra to the owner. Any other type handles an update-check result by
 * showing a message or a download dialog. The fields are final, so each instance runs one fixed
 * action, and the casts in run only work if the constructor was given matching types.
 */
package session;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.SparseBooleanArray;

import app.dmr.DialogClickListener;
import app.dmr.DownloadContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import session.A0_2;
import session.A1;
import session.T0_2;
import session.t1;
import session.u0_2;
import session.y0_2;
import session.z0_2;

public final class MultiTaskRunnable implements Runnable {
    public final Object extra;
    public final boolean flag;
    public final Object payload;
    /**
     * Picks the branch in run: 0, 1, or any other value for the update-check branch.
     */
    public final int type;
    public final Object target;

    public MultiTaskRunnable(Object target, Object payload, Object extra, boolean flag, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.flag = flag;
    }

    /**
     * Always builds a type-1 task. The target must be a q.b_2 whose field k is a T0_2, or the cast
     * in run fails.
     */
    public MultiTaskRunnable(q.b_2 target, z0_2 payload, boolean flag, y0_2 extra) {
        this.type = 1;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ((u0_2) this.target).d((A0_2) this.payload, (E.k_2) this.extra, this.flag);
                return;
            case 1: {
                // The player is reached through owner.g.s, and the same owner.g receives extra at
                // the end of this branch.
                T0_2 owner = (T0_2) ((q.b_2) this.target).k;
                A1 player = owner.g.s;
                t1.j(player, (z0_2) this.payload);
                int state = player.k();
                // Only states 1 and 4 lead to a call: d() when P0(2) holds, or C0() when P0(4)
                // holds. Any other state skips both.
                if (state == 1) {
                    if (player.P0(2)) {
                        player.d();
                    }
                } else if (state == 4 && player.P0(4)) {
                    player.C0();
                }
                boolean play = this.flag;
                // This step runs after the state handling above, so e() only follows a d() or C0()
                // call that already happened.
                if (play && player.P0(1)) {
                    player.e();
                }
                // the command set built here is not used further
                SparseBooleanArray commands = new SparseBooleanArray();
                // For example, with play true the array ends up holding keys 31, 2 and 1; with
                // play false it holds only 31 and 2.
                for (int command : new int[]{31, 2}) {
                    m.b_2.i(!false);
                    commands.append(command, true);
                }
                if (play) {
                    m.b_2.i(!false);
                    commands.append(1, true);
                }
                Object unused = j.V_2.b;
                m.b_2.i(!false);
                // extra is passed on last, after all player calls have been made.
                owner.g.p((y0_2) this.extra);
                return;
            }
            default: {
                // update check result: offers the new version in a dialog or shows a status message
                DownloadContext host = (DownloadContext) this.target;
                JsonObject info = (JsonObject) this.payload;
                boolean silent = this.flag;
                // A null payload means the check failed; extra is then cast to a String error
                // text, which is shown only when silent is false.
                if (info == null) {
                    if (!silent) {
                        host.showMessage("检查更新失败：" + (String) this.extra);
                    }
                } else {
                    Map<String, JsonElement> fields = info.asMap();
                    int versionCode;
                    // A missing key falls back to a default: versionCode 0, versionName the code
                    // as text, and an empty apkUrl, sha256 or notes.
                    if (fields.containsKey("versionCode")) {
                        versionCode = info.get("versionCode").getAsInt();
                    } else {
                        versionCode = 0;
                    }
                    String versionName;
                    if (fields.containsKey("versionName")) {
                        versionName = info.get("versionName").getAsString();
                    } else {
                        versionName = String.valueOf(versionCode);
                    }
                    String notes = "";
                    String apkUrl;
                    if (fields.containsKey("apkUrl")) {
                        apkUrl = info.get("apkUrl").getAsString();
                    } else {
                        apkUrl = "";
                    }
                    String sha256 = fields.containsKey("sha256") ? info.get("sha256").getAsString() : "";
                    if (fields.containsKey("notes")) {
                        notes = info.get("notes").getAsString();
                    }
                    String message;
                    // 595 is the build the summary labels as current, so versionCode 595 or 0
                    // counts as up to date and 596 offers an update. In silent mode the up-to-date
                    // case shows nothing.
                    if (versionCode <= 595) {
                        if (silent) {
                            return;
                        }
                        message = "当前已是最新版本 3.2.63-ASSOCIATION";
                    } else {
                        // An update with a download URL leads to the dialog. Without a URL it
                        // falls through to the missing-address message, which silent mode
                        // suppresses.
                        if (!apkUrl.isEmpty()) {
                            String summary = "当前版本：3.2.63-ASSOCIATION（595）\n最新版本："
                                    + versionName + "（" + versionCode + "）\n";
                            // The notes section is added only when notes is non-empty; for
                            // example, notes "" gives the summary followed directly by the install
                            // question.
                            String dialogMessage = (notes != null && notes.length() > 0
                                    ? summary + "\n更新内容：\n" + notes + "\n" : summary)
                                    + "\n是否现在下载并安装？";
                            Activity activity = host.activity;
                            // When the activity is finishing or destroyed, nothing at all is
                            // shown, even if silent is false.
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                try {
                                    // The positive button hands apkUrl and sha256 to
                                    // DialogClickListener together with the host and 1; the
                                    // negative button only closes the dialog.
                                    new AlertDialog.Builder(activity).setTitle("发现新版本 " + versionName)
                                            .setMessage(dialogMessage).setNegativeButton("以后再说", null)
                                            .setPositiveButton("下载并安装",
                                            new DialogClickListener(host, apkUrl, sha256, 1)).show();
                                    return;
                                } catch (Throwable e) {
                                    return;
                                }
                            }
                            return;
                        }
                        if (silent) {
                            return;
                        }
                        message = "最新版本缺少下载地址";
                    }
                    host.showMessage(message);
                }
                return;
            }
        }
    }
}
