package session;

import player.AudioPlayer;

/**
 * 替身：media3 PlayerWrapper（混淆名 session.A1），包着会话的播放器。
 * k = getPlaybackState，P0 = isCommandAvailable，d = prepare，C0 = seekToDefaultPosition，e = play。
 */
public final class A1 {
    public final AudioPlayer player;

    public A1(AudioPlayer player) {
        this.player = player;
    }

    public int k() {
        return player.getPlaybackState();
    }

    /** The stand-in player supports every command it is asked for except after release. */
    public boolean P0(int command) {
        return player.getPlaybackState() != 0;
    }

    public void d() {
        player.prepare();
    }

    public void C0() {
        player.seekToDefaultPosition();
    }

    public void e() {
        player.play();
    }

    public void setMediaItem(j.I_2 item) {
        player.setMediaItem(item);
    }
}
