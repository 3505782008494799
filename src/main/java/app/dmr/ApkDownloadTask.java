/*
 * Runs one of two jobs chosen by the constructor. Mode 0 hands a switch, views and text to
 * MainActivity.showActivationResult. Mode 1 downloads an APK over HTTP into a file and hashes it
 * as it streams. It then checks the SHA-256 against an expected value and the archive's package
 * name against the running app's. It ends by posting a Dialogs.DialogUpdate that carries either
 * null or an error message, and progress goes out as DownloadProgressTask posts on the host's
 * Handler.
 */
package app.dmr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.pelredex.dmr.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Both modes share the loosely typed fields. Each constructor fixes which concrete objects they
 * hold, and run casts them back by mode, so a field's meaning depends on which constructor built
 * the instance.
 */
public final class ApkDownloadTask implements Runnable {
    public final int mode;
    public final Object host;
    public final String url;
    public final Object target;
    public final TextView statusView;
    public final Object expectedSha;
    /**
     * Typed as KeyEvent.Callback because both the AlertDialog of mode 1 and the LinearLayout of
     * mode 0 implement that interface.
     */
    public final KeyEvent.Callback dialog;

    // Mode 1: download the APK, verify its SHA-256 and package name, then post the result through the handler.
    public ApkDownloadTask(DownloadContext host, String apkUrl, File apkFile, TextView statusView,
                           String expectedSha256, AlertDialog dialog) {
        mode = 1;
        this.host = host;
        url = apkUrl;
        target = apkFile;
        this.statusView = statusView;
        this.expectedSha = expectedSha256;
        this.dialog = dialog;
    }

    // Mode 0: hands the views and text to MainActivity when run.
    public ApkDownloadTask(MainActivity host, Switch activated, TextView data, TextView maxTalkers,
                           LinearLayout content, String text) {
        // The views land in slots named for mode 1: the maxTalkers view in expectedSha, the layout
        // in dialog and the text in url. Case 0 of run reads them back from these same slots.
        mode = 0;
        this.host = host;
        target = activated;
        statusView = data;
        expectedSha = maxTalkers;
        dialog = content;
        url = text;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                ApkDownloadTask apkDownloadTask;
                apkDownloadTask = this;
                MainActivity.showActivationResult((MainActivity) apkDownloadTask.host, (Switch) apkDownloadTask.target, apkDownloadTask.statusView, (TextView) apkDownloadTask.expectedSha, (LinearLayout) apkDownloadTask.dialog, apkDownloadTask.url);
                break;
            }
            default: {
                // 下载安装包并校验 SHA-256 与包名；包名不符时删除文件并拒绝安装。
                String error;
                File file;
                Activity activity;
                Handler handler;
                HttpURLConnection conn = null;
                StringBuilder sbSha256;
                MessageDigest messageDigest;
                int count;
                long total;
                long readBytes;
                String message;
                String url = this.url;
                file = (File) this.target;
                TextView statusView = this.statusView;
                DownloadContext host = (DownloadContext) this.host;
                activity = host.activity;
                handler = host.handler;
                // A null error means success; any exception below replaces it with a message
                // before the final post.
                error = null;
                try {
                    {
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(60000);
                        // Identity encoding keeps the body uncompressed, so a known content length
                        // matches the bytes written and the percentage stays meaningful.
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        conn.setRequestProperty("User-Agent", "ARCH-Android");
                        conn.setInstanceFollowRedirects(true);
                        // Redirects have already been followed, so this checks the final response.
                        // Any code other than 200 aborts with "HTTP <code>".
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new Exception("HTTP " + conn.getResponseCode());
                        }
                        readBytes = 0;
                        total = conn.getContentLength();
                        // Starting at 0 means the first chunk always posts progress. After that, a
                        // post goes out only when more than 250 ms have passed, so chunks at t,
                        // t+100 and t+300 ms post at t and t+300.
                        long lastProgressTime = 0;
                        messageDigest = MessageDigest.getInstance("SHA-256");
                        try (InputStream is = conn.getInputStream()) {
                            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                // Stream to the file in 64 KiB chunks while hashing.
                                byte[] buffer = new byte[65536];
                                while ((count = is.read(buffer)) > 0) {
                                    fileOutputStream.write(buffer, 0, count);
                                    messageDigest.update(buffer, 0, count);
                                    readBytes += count;
                                    long now = System.currentTimeMillis();
                                    if (now - lastProgressTime > 250) {
                                        int percent;
                                        if (total > 0) {
                                            // The product is computed in long, so 3,000,000 of
                                            // 12,000,000 bytes gives 25. When no length was sent,
                                            // getContentLength gives -1 and -1 is reported
                                            // instead.
                                            percent = (int) (readBytes * 100 / total);
                                        } else {
                                            percent = -1;
                                        }
                                        lastProgressTime = now;
                                        // Post progress updates through the handler.
                                        handler.post(new DownloadProgressTask(statusView, percent, readBytes));
                                    }
                                }
                            }
                        }
                        conn.disconnect();

                        String expectedSha256 = (String) this.expectedSha;
                        // The hash is compared only when a 64-character value is given; a null
                        // value or any other length goes straight to the package check.
                        if (expectedSha256 != null && expectedSha256.length() == 64) {
                            sbSha256 = new StringBuilder();
                            byte[] digest = messageDigest.digest();
                            for (byte b : digest) {
                                // Each of the 32 digest bytes becomes two lowercase hex digits,
                                // with negative bytes included (0xAB gives "ab"). The comparison
                                // ignores case, so an uppercase expected value also matches.
                                sbSha256.append(String.format(Locale.US, "%02x", b));
                            }
                            if (!sbSha256.toString().equalsIgnoreCase(expectedSha256)) {
                                throw new Exception("安装包校验失败（SHA-256 不一致）");
                            }
                        }

                        // getPackageArchiveInfo returns null when the file can't be parsed as an
                        // APK. That case is rejected the same way as a foreign package name.
                        PackageInfo pkgInfo = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
                        if (pkgInfo == null || !activity.getPackageName().equals(pkgInfo.packageName)) {
                            // Delete the file best-effort.
                            file.delete();
                            throw new Exception("安装包版本不匹配，已拒绝安装");
                        }
                        error = null;
                    }
                } catch (Exception e) {
                    // Falling back to the class name keeps a failure from producing a null error,
                    // which would read as success.
                    if (e.getMessage() == null) {
                        message = e.getClass().getSimpleName();
                    } else {
                        message = e.getMessage();
                    }
                    error = message;
                } finally {
                    // A non-200 answer or a failed read also lets the connection go.
                    if (conn != null) conn.disconnect();
                }
                // This is posted on every path, after the connection is released. The file is
                // passed along even when the package check deleted it.
                handler.post(new Dialogs.DialogUpdate(host, (AlertDialog) this.dialog, error, file, 7));
                break;
            }
        }
    }
}
