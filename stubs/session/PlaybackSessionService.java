package session;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 替身：media3 MediaSessionService。控制器在同一进程里绑定它，经 LocalBinder 取到
 * onGetSession 交出的会话。
 */
public abstract class PlaybackSessionService extends Service {
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService";

    public final class LocalBinder extends Binder {
        public PlaybackSession getSession(SessionControllerInfo controllerInfo) {
            return onGetSession(controllerInfo);
        }
    }

    private final LocalBinder binder = new LocalBinder();

    public abstract PlaybackSession onGetSession(SessionControllerInfo controllerInfo);

    @Override
    public IBinder onBind(Intent intent) {
        // Any intent gets the binder here, while media3 binds only its service actions and returns
        // null otherwise.
        return binder;
    }
}
