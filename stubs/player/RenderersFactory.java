package player;

import android.os.Handler;

/**
 * 替身：media3 RenderersFactory（createRenderers，这里按 PlayerFactory 的写法叫 buildRenderers）：
 * 依次给出视频、音频、字幕、元数据等渲染器。
 */
public interface RenderersFactory {
    q.f_2[] buildRenderers(Handler handler, q.G_2 videoListener, q.G_2 audioListener, q.G_2 textOutput,
                           q.G_2 metadataOutput);
}
