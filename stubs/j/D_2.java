package j;

import android.net.Uri;

import java.util.List;

/** 替身：media3 MediaItem.LocalConfiguration（混淆名 j.D_2）：播放器只读 uri 与 mimeType。 */
public final class D_2 {
    public final Uri uri;
    public final String mimeType;
    public final A_2 drmConfiguration;
    public final List streamKeys;
    public final String customCacheKey;
    public final List subtitleConfigurations;
    public final long imageDurationMs;

    /**
     * The ads and tag arguments are dropped here, while media3 keeps both as fields.
     */
    public D_2(Uri uri, String mimeType, A_2 drm, Object ads, List streamKeys, String cacheKey,
               List subtitles, Object tag, long imageDurationMs) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.drmConfiguration = drm;
        this.streamKeys = streamKeys;
        this.customCacheKey = cacheKey;
        this.subtitleConfigurations = subtitles;
        this.imageDurationMs = imageDurationMs;
    }
}
