package q;

/**
 * 替身：media3 ExoPlayerImpl 的公共部分（混淆名 q.J_2）：r = 分析收集器，P = 视频输出，
 * l_3 = 播放器监听集合。player.AudioPlayerImpl 继承它。
 */
public class J_2 {
    public final r.d_2 r = new r.d_2();
    public Object P;
    public final m.ListenerSet l_3 = new m.ListenerSet();
}
