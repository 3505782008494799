package player;

/**
 * 替身：media3 ExoPlayer 接口。播放状态沿用 media3：1 空闲、2 缓冲、3 就绪、4 结束。
 */
public interface AudioPlayer {
    void addListener(j.X_2 listener);

    void removeListener(j.X_2 listener);

    void setMediaItem(j.I_2 item);

    void prepare();

    void play();

    void pause();

    void setVolume(float volume);

    boolean isPlaying();

    int getPlaybackState();

    void seekToDefaultPosition();

    void release();
}
