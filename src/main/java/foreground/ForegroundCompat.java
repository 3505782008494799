/*
 * Starts the keep-alive service in the foreground under notification id 1001, with either a
 * caller-chosen service type or the microphone type.
 */
package foreground;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** ArchKeepAliveService（通知 id 1001）带前台服务类型的 startForeground（API 29+）。 */
public final class ForegroundCompat {
    private ForegroundCompat() {}

    /**
     * The type argument is passed through unchanged, so it should be one or more ServiceInfo
     * FOREGROUND_SERVICE_TYPE_ flags.
     */
    public static void startForegroundTyped(Service service, Notification notification, int type) {
        service.startForeground(1001, notification, type);
    }

    public static void startForegroundMicrophone(Service service, Notification notification) {
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
