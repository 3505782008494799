/*
 * Creates the low-importance, silent, badge-free notification channel for the overlay PTT service,
 * and builds notifications that go to it.
 */
package notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** ArchOverlayPttService 的通知渠道 "arch-overlay-ptt" 与通知构建器（API 26+）。 */
public final class NotificationHelper {
    private NotificationHelper() {}

    public static NotificationChannel createChannel() {
        // The channel id has to match the one at 344, so that built notifications go to this
        // channel.
        return new NotificationChannel("arch-overlay-ptt", "ARCH 悬浮 PTT", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("悬浮 PTT 按钮");
        channel.setShowBadge(false);
        // Null sound and attributes leave the channel with no sound.
        channel.setSound(null, null);
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, "arch-overlay-ptt");
    }
}
