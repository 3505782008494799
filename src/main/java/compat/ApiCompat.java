/*
 * Groups the notification-channel and receiver-registration calls that the keep-alive service uses
 * on newer systems. The channel is low importance, silent and badge-free.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/** ArchKeepAliveService 的新版系统接口：通知渠道 "arch-connection" 与导出的广播接收器注册。 */
public final class ApiCompat {
    private ApiCompat() {}

    public static NotificationChannel newNotificationChannel() {
        // This id must stay equal to the one at 235, or the builder targets a different channel.
        return new NotificationChannel("arch-connection", "ARCH 后台连接", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("保持连接与外部 PTT");
        channel.setShowBadge(false);
        // Passing null for both sound and attributes makes the channel play no sound.
        channel.setSound(null, null);
    }

    public static Notification.Builder newNotificationBuilder(Context context) {
        return new Notification.Builder(context, "arch-connection");
    }

    /** PTT 广播来自其他应用与系统，所以注册为导出的接收器（API 33+）。 */
    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
