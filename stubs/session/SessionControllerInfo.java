package session;

/** 替身：media3 MediaSession.ControllerInfo 的另一个名字（RadioPlaybackService 这样写）。 */
public final class SessionControllerInfo extends y0_2 {
    public SessionControllerInfo(String packageName) {
        super(packageName);
    }
}
