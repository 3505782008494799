package session;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

/** 替身：media3 MediaNotificationManager（混淆名 session.u0_2）：d = 更新会话的通知。 */
public final class u0_2 {
    public final Service service;

    public u0_2(Service service) {
        this.service = service;
    }

    public void d(A0_2 session, E.k_2 notification, boolean startInForeground) {
        if (startInForeground) {
            service.startForeground(notification.a, notification.b);
        } else {
            // Unlike media3, this stub leaves the service in the foreground here.
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notification.a, notification.b);
        }
    }
}
