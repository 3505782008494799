/*
 * Keeps the id as a and the notification as b.
 */
package E;

import android.app.Notification;

/** 替身：media3 MediaNotification（混淆名 E.k_2）：通知 id 与通知本身。 */
public final class k_2 {
    public final int a;
    public final Notification b;

    public k_2(int notificationId, Notification notification) {
        a = notificationId;
        b = notification;
    }
}
