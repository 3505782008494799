package app.dmr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import cn.pelredex.dmr.MainActivity;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

import ui.PromptHost;

/**
 * Mode 0 forwards a list choice; any other mode starts an update download with first as the link.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Serializable first;
    public final Serializable second;

    public DialogClickListener(Object owner, Serializable first, Serializable second, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                MainActivity.onChoiceClick((MainActivity) owner, (String[]) first, (String[]) second, dialog, which);
                break;
            }
            default: {
                PromptHost controller = (PromptHost) owner;
                Context activity = (Activity) controller.activity;
                File folder = new File(activity.getCacheDir(), "upgrade");
                if (!folder.exists() && !folder.mkdirs()) {
                    controller.showMessage("无法创建下载目录");
                    break;
                }
                String link = (String) first;
                // The last path segment names the file, e.g. "x/App.APK" keeps "App.APK", but
                // "x/get?id=7" falls back to the fixed name.
                String file = link.substring(link.lastIndexOf('/') + 1);
                if (!file.toLowerCase(Locale.US).endsWith(".apk")) file = "ARCH-update.apk";
                final File target = new File(folder, file);
                final TextView progressText = new TextView(activity);
                progressText.setPadding(48, 40, 48, 40);
                progressText.setTextSize(15);
                progressText.setText("正在下载… 0%");
                // Not cancelable, so the back button and outside taps do not close it; only the
                // button can.
                final AlertDialog progressDialog = new AlertDialog.Builder(activity)
                    .setTitle("正在下载新版本").setView(progressText).setCancelable(false)
                    .setNegativeButton("取消", new NoOpDialogListener()).create();
                progressDialog.show();
                // The download runs off the UI thread and updates progressText and progressDialog.
                new Thread(new ApkDownloadTask(controller, link, target, progressText, (String) second, progressDialog), "arch-update-dl").start();
                break;
            }
        }
    }
}
