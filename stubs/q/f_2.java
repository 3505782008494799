package q;

/**
 * 替身：media3 Renderer（混淆名 q.f_2）。播放器按轨道类型挑渲染器：
 * 1 音频、2 视频、3 字幕、4 图片、5 元数据、6 相机运动。
 */
public abstract class f_2 {
    public abstract int getTrackType();

    public void release() {
    }
}
