package j;

/**
 * 替身：media3 Player.Listener（混淆名 j.X_2）。
 * V = onIsPlayingChanged，f = onPlayerError，i = onPlaybackStateChanged（1 空闲、2 缓冲、3 就绪、4 结束）。
 */
public interface X_2 {
    default void V(boolean isPlaying) {
    }

    default void f(S_2 error) {
    }

    default void i(int playbackState) {
    }
}
