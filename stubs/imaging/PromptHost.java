package imaging;

/** 替身：media3 CacheBitmapLoader（RadioPlaybackService 里叫 imaging.PromptHost），即 H.l_2。 */
public final class PromptHost extends H.l_2 {
    public PromptHost(loader.ServerTable loader) {
        super(loader);
    }
}
