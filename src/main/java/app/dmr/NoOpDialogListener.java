/*
 * Dialog button callback that does nothing when pressed.
 */
package app.dmr;

import android.content.DialogInterface;

/**
 * 空实现的对话框按钮回调。
 */
public final class NoOpDialogListener implements DialogInterface.OnClickListener {
    @Override public void onClick(DialogInterface dialog, int which) { /* no-op */ }
}
