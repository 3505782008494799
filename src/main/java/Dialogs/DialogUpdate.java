/*
 * Finishes an update download. It checks whether the user cancelled, closes the progress dialog,
 * reports an error, makes sure the app may install packages, and only then launches the system
 * installer on the file. The cancel test must come before the dismiss, because dismissing also
 * makes isShowing false.
 */
package Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.dmr.DialogClickHandler;
import app.dmr.DownloadContext;

import java.io.File;

/**
 * 下载结束后在主线程运行（kind 7）：关掉进度框，成功则交给系统安装器，失败则提示原因。
 * 安装包经 ApkProvider 以 content://<包名>.apkprovider/<文件名> 交出。
 */
public final class DialogUpdate implements Runnable {
    public final int kind;
    public final DownloadContext host;
    public final AlertDialog dialog;
    public final String error;
    /**
     * The downloaded package: deleted on cancel, otherwise handed to the installer.
     */
    public final File apk;

    public DialogUpdate(DownloadContext host, AlertDialog dialog, String error, File apk, int kind) {
        this.kind = kind;
        this.host = host;
        this.dialog = dialog;
        this.error = error;
        this.apk = apk;
    }

    @Override
    public final void run() {
        Activity activity = host.activity;
        // 对话框已关即按过“取消”：删掉下好的安装包，不再安装
        if (dialog != null && !dialog.isShowing()) {
            apk.delete();
            return;
        }
        try {
            // Any throw from dismiss is swallowed so the result below is still reported.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Throwable ignored) { }
        if (error != null) {
            host.showMessage("下载失败：" + error);
            return;
        }
        // Neither the permission prompt nor the installer is opened for an activity that is
        // closing.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Android 8 起须先允许本应用安装未知应用，否则把用户带到该设置页
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setTitle("需要安装权限")
                    .setMessage("请允许本应用安装未知应用，然后再次下载并安装。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去设置", new DialogClickHandler(9, host)).show();
            return;
        }
        // The file name is URI-encoded so reserved characters stay within one path segment; for
        // example "a b.apk" becomes "a%20b.apk".
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".apkprovider/" + Uri.encode(apk.getName()));
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK starts it in its own
        // task.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Throws when no activity handles the intent; the user gets a message instead of a
            // crash.
            activity.startActivity(install);
        } catch (Exception e) {
            host.showMessage("无法打开安装程序");
        }
    }
}
