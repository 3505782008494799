/*
 * Runnable that shows download progress in a TextView, as a percentage when percent is zero or
 * more and otherwise as totalBytes in kilobytes.
 */
package app.dmr;

import android.widget.TextView;

public final class DownloadProgressTask implements Runnable {
    public final TextView label;
    public final int percent;
    public final long totalBytes;

    public DownloadProgressTask(TextView label, int percent, long totalBytes) {
        this.label = label;
        this.percent = percent;
        this.totalBytes = totalBytes;
    }

    @Override
    public final void run() {
        String text;

        if (percent >= 0) {
            text = "正在下载… " + percent + "%";
        } else {
            // Integer division truncates, so 2047 bytes shows as 1 KB.
            text = "正在下载… " + totalBytes / 1024L + " KB";
        }

        label.setText(text);
    }
}
