/*
 * Dialog button listener whose kind picks the action and how target is read. Kinds 0 to 8 cast
 * target to MainActivity and forward the dialog and button to a matching MainActivity method. Any
 * other kind treats target as a DownloadContext and opens the system screen for allowing installs
 * from unknown sources. A target of the wrong type for its kind fails with ClassCastException.
 */
package app.dmr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.pelredex.dmr.MainActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0 -> MainActivity.confirmAction((MainActivity) target, dialog, which);
            case 1 -> MainActivity.cancelAction((MainActivity) target, dialog, which);
            case 2 -> MainActivity.chooseOption((MainActivity) target, dialog, which);
            case 3 -> MainActivity.resetOption((MainActivity) target, dialog, which);
            case 4 -> MainActivity.retryAction((MainActivity) target, dialog, which);
            case 5 -> MainActivity.skipAction((MainActivity) target, dialog, which);
            case 6 -> MainActivity.openSettings((MainActivity) target, dialog, which);
            case 7 -> MainActivity.saveChoice((MainActivity) target, dialog, which);
            case 8 -> MainActivity.closeDialog((MainActivity) target, dialog, which);
            // The settings screen is opened for this app's own package. If starting it throws, the
            // user is told through the download context's message to allow installs manually.
            default -> {
                DownloadContext dl = (DownloadContext) target;
                Activity activity = dl.activity;
                try {
                    activity.startActivity(new Intent(
                            "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception e) {
                    dl.showMessage("请到系统设置里允许安装未知应用");
                }
            }
        }
    }
}
