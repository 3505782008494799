package q;

/** 替身：media3 ExoPlayerImpl.ComponentListener（混淆名 q.G_2），a 是所属播放器。 */
public final class G_2 {
    public final J_2 a;

    public G_2(J_2 player) {
        a = player;
    }
}
