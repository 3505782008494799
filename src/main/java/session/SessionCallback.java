/*
 * Turns media-button events from the service's media session into PTT broadcasts. Headset hook and
 * the listed media keys send a DOWN broadcast on press and an UP broadcast on release, by way of
 * the service's static helper. The callback consumes those keys, and every other key, missing
 * event or repeat goes to the default handling.
 */
package session;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import cn.pelredex.dmr.ArchKeepAliveService;

/**
 * 后台服务 MediaSession（"ARCH-PTT"）的回调。mode 1：耳机线控键与媒体键按下发
 * OVERLAY_PTT_DOWN，松开发 OVERLAY_PTT_UP。
 */
public final class SessionCallback extends MediaSession.Callback {
    public final int mode;
    public final ArchKeepAliveService service;

    public SessionCallback(int mode, ArchKeepAliveService service) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public boolean onMediaButtonEvent(Intent intent) {
        KeyEvent e = intent == null ? null : (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Skipping repeats means a held key sends one DOWN broadcast, not one per auto-repeat. A
        // null intent or a missing key event falls through to the superclass.
        if (e == null || e.getRepeatCount() > 0) return super.onMediaButtonEvent(intent);
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // Example: a press-and-release of KEYCODE_HEADSETHOOK arrives as ACTION_DOWN then
                // ACTION_UP, which sends PTT_DOWN followed by PTT_UP.
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    ArchKeepAliveService.sendPttBroadcast(service, "cn.pelredex.dmr.OVERLAY_PTT_DOWN");
                } else if (e.getAction() == KeyEvent.ACTION_UP) {
                    ArchKeepAliveService.sendPttBroadcast(service, "cn.pelredex.dmr.OVERLAY_PTT_UP");
                }
                // Returning true for every action, including ones that are neither DOWN nor UP,
                // keeps the default play/pause/skip handling from acting on these keys.
                return true;
            default:
                return super.onMediaButtonEvent(intent);
        }
    }
}
