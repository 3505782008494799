package session;

/** 替身：media3 MediaSessionStub（混淆名 session.T0_2），g 是会话的实现。 */
public final class T0_2 {
    public final PlaybackSession.Impl g;

    public T0_2(PlaybackSession.Impl g) {
        this.g = g;
    }
}
