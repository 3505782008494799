package q0;

/**
 * 替身：media3 MediaControllerImpl（混淆名 q0.z）。L0 = isConnected，w0 = setMediaItem；
 * 其余方法取可读的名字，由 session.A_2 转过来。
 */
public abstract class z {
    public abstract void connect();

    public abstract boolean L0();

    public abstract void w0(j.I_2 item);

    public abstract void prepare();

    public abstract void play();

    public abstract void pause();

    public abstract void setVolume(float volume);

    public abstract boolean isPlaying();

    public abstract int getPlaybackState();

    public abstract void addListener(j.X_2 listener);

    public abstract void release();
}
