/*
 * Bundles the activity and a main-thread Handler for the update flow, and gives that flow a way to
 * show a long toast from any thread.
 */
package app.dmr;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

/**
 * 更新流程的宿主：检查更新、下载安装包、打开“允许安装未知应用”设置都经由它拿到界面与主线程 Handler。
 */
public final class DownloadContext {
    public final Activity activity;
    /** 主线程 Handler，下载线程经它把进度与结果交回界面。 */
    public final Handler handler;

    public DownloadContext(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /** 在主线程弹出提示；界面已关闭时不再提示。 */
    public void showMessage(final String text) {
        // Posting means callers need not be on the main thread; the finishing check runs at
        // delivery, when the activity may already be gone.
        handler.post(new Runnable() {
            @Override public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
