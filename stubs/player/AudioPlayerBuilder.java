package player;

import android.content.Context;

/** 替身：media3 ExoPlayer.Builder：Context 与渲染器工厂；built 标记只能构建一次。 */
public final class AudioPlayerBuilder {
    public final Context context;
    public final RenderersFactory renderersFactory;
    /**
     * Nothing here reads or sets this flag, while media3's ExoPlayer.Builder throws on a second
     * build().
     */
    public boolean built;

    public AudioPlayerBuilder(Context context, RenderersFactory renderersFactory) {
        this.context = context;
        this.renderersFactory = renderersFactory;
    }
}
