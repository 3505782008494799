/*
 * Thin wrappers around newer Android APIs: uniform text auto-sizing in sp, the "arch-alerts"
 * notification channel and a builder bound to it, registration of a non-exported broadcast
 * receiver, and starting a foreground service.
 */
package app.dmr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import cn.pelredex.dmr.MainActivity;

public abstract class UiCompat {
    public static void setTextAutoSize(TextView textView, int min, int max) {
        // A step of 1 sp lets the size be any whole sp value in the range: min 12 and max 20 allow
        // 12, 13, … 20.
        textView.setAutoSizeTextTypeUniformWithConfiguration(min, max, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    public static void setButtonAutoSize(Button button, int min, int max) {
        button.setAutoSizeTextTypeUniformWithConfiguration(min, max, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    public static Notification.Builder createAlertBuilder(Context context) {
        // The builder's channel id matches the one created below, so the channel must be
        // registered before these notifications are posted.
        return new Notification.Builder(context, "arch-alerts");
    }

    public static NotificationChannel createAlertChannel() {
        return new NotificationChannel("arch-alerts", "ARCH 提醒", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void noOp() {}

    public static void registerReceiverCompat(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void startForegroundServiceCompat(MainActivity activity, Intent intent) {
        // A service started this way has to call startForeground soon after it starts, or the
        // platform stops it.
        activity.startForegroundService(intent);
    }
}
