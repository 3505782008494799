/*
 * Turns dialog button and list clicks into calls on MainActivity or into an update download.
 * Listeners built with the owner constructor dispatch on mode, while the two coded constructors
 * set coded and dispatch on kind in onCodedClick; each constructor fills the fields the other path
 * ignores with nulls and zeros. The download path derives a file name from the link, shows a
 * non-cancelable progress dialog, and runs ApkDownloadTask on its own thread, passing it the link,
 * target file, progress text, second and the dialog.
 */
package app.dmr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import cn.pelredex.dmr.MainActivity;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

/**
 * Mode 0 forwards a list choice; any other mode starts an update download with first as the link.
 * The coded constructors (code, activity, message) give one listener for four dialog handlers,
 * chosen by kind: 0 confirm, 1 select, 2 accept, any other value choice.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Read only when coded is false.
     */
    public final int mode;
    /**
     * A MainActivity for mode 0, a DownloadContext for downloads; the coded constructors set it to
     * the activity.
     */
    public final Object owner;
    /**
     * A String[] for mode 0 and the download link String otherwise.
     */
    public final Serializable first;
    /**
     * A String[] for mode 0; for downloads it is cast to String and passed to ApkDownloadTask.
     */
    public final Serializable second;
    /** 由带 code 的构造器建出时为 true，点击按 kind 分派。 */
    public final boolean coded;
    public final int code;
    public final String message;
    public final MainActivity activity;
    public final int kind;

    public DialogClickListener(Object owner, Serializable first, Serializable second, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.first = first;
        this.second = second;
        coded = false;
        code = 0;
        message = null;
        activity = null;
        kind = 0;
    }

    /**
     * A kind outside 0 to 2 also ends up in onChoiceClick.
     */
    public DialogClickListener(final MainActivity activity, final int code, final String message, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.code = code;
        this.message = message;
        coded = true;
        mode = 0;
        owner = activity;
        first = null;
        second = null;
    }

    /**
     * Fixes kind at 3, so every click from this form goes to onChoiceClick.
     */
    public DialogClickListener(final int code, final MainActivity activity, String message) {
        kind = 3;
        this.activity = activity;
        this.message = message;
        this.code = code;
        coded = true;
        mode = 0;
        owner = activity;
        first = null;
        second = null;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Checked before mode because coded listeners also set mode 0 and would otherwise be cast
        // as list-choice listeners.
        if (coded) {
            onCodedClick(dialog, which);
            return;
        }
        switch (mode) {
            case 0: {
                // The casts need the owner constructor to have been given a MainActivity and two
                // String arrays; anything else throws ClassCastException here.
                MainActivity.onChoiceClick((MainActivity) owner, (String[]) first, (String[]) second, dialog, which);
                break;
            }
            default: {
                DownloadContext controller = (DownloadContext) owner;
                Context activity = controller.activity;
                File folder = new File(activity.getCacheDir(), "upgrade");
                // An existing folder skips mkdirs; if it is absent and cannot be made, a message
                // is shown and no dialog or thread is started.
                if (!folder.exists() && !folder.mkdirs()) {
                    controller.showMessage("无法创建下载目录");
                    break;
                }
                String link = (String) first;
                // Takes the text after the last '/': ".../dl/app.apk" gives "app.apk"; a link with
                // no '/' gives lastIndexOf -1, so the whole link is used.
                String file = link.substring(link.lastIndexOf('/') + 1);
                // The check ignores case, so "X.APK" is kept, while a name such as "get?id=7" is
                // replaced by the fixed name.
                if (!file.toLowerCase(Locale.US).endsWith(".apk")) file = "ARCH-update.apk";
                final File target = new File(folder, file);
                final TextView progressText = new TextView(activity);
                progressText.setPadding(48, 40, 48, 40);
                progressText.setTextSize(15);
                progressText.setText("正在下载… 0%");
                // Not cancelable, so back presses and outside touches leave it open; the Cancel
                // button's own listener does nothing.
                final AlertDialog progressDialog = new AlertDialog.Builder(activity)
                    .setTitle("正在下载新版本").setView(progressText).setCancelable(false)
                    .setNegativeButton("取消", new NoOpDialogListener()).create();
                progressDialog.show();
                new Thread(new ApkDownloadTask(controller, link, target, progressText, (String) second, progressDialog), "arch-update-dl").start();
                break;
            }
        }
    }

    public final void onCodedClick(final DialogInterface dialogInterface, final int index) {
        switch (kind) {
            case 0:
                // Every handler receives the same code, button index, dialog, activity and
                // message; only the target method changes with kind.
                MainActivity.onConfirmClick(code, index, dialogInterface, activity, message);
                return;
            case 1:
                MainActivity.onSelectClick(code, index, dialogInterface, activity, message);
                return;
            case 2:
                MainActivity.onAcceptClick(code, index, dialogInterface, activity, message);
                return;
            default:
                MainActivity.onChoiceClick(code, index, dialogInterface, activity, message);
                return;
        }
    }
}
