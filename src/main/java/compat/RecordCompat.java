/*
 * Puts newer AudioRecord and Service calls behind static helpers, so the callers reach them only
 * past an API check.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.media.AudioRecord;
import android.media.MicrophoneDirection;

/**
 * API-level helpers kept out of the callers so that older systems never load the newer methods:
 * AudioEngine calls the record hooks only on API 29+, ArchOverlayPttService the foreground start
 * only on API 34+.
 */
public final class RecordCompat {
    private RecordCompat() {}

    /** Voice is picked up from the user's side of the phone. */
    public static void configureRecord(AudioRecord record) {
        record.setPreferredMicrophoneDirection(MicrophoneDirection.MIC_DIRECTION_TOWARDS_USER);
    }

    /** Narrows the pickup toward that direction (1 = narrowest field). */
    public static void configureRecordInput(AudioRecord record) {
        // The field dimension is a float, and 1.0f is passed here.
        record.setPreferredMicrophoneFieldDimension(1.0f);
    }

    /** The overlay PTT service runs in the foreground under the special-use type. */
    public static void startForegroundCompat(Service service, Notification notification) {
        // Id 1002 keeps this notification apart from the keep-alive service's 1001. The
        // special-use type also has to be declared for the service in the manifest.
        service.startForeground(1002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
