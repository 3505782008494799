package audio;

import android.media.AudioAttributes;
import android.os.Build;

/**
 * 替身：media3 AudioAttributes（RadioPlaybackService 里叫 audio.TrackReleaser）：
 * 内容类型、标志、用途、录制策略、空间化行为，platform() 转成 Android 的 AudioAttributes。
 */
public final class TrackReleaser {
    public final int contentType;
    public final int flags;
    public final int usage;
    public final int allowedCapturePolicy;
    public final int spatializationBehavior;

    public TrackReleaser(int contentType, int flags, int usage, int allowedCapturePolicy, int spatializationBehavior) {
        this.contentType = contentType;
        this.flags = flags;
        this.usage = usage;
        this.allowedCapturePolicy = allowedCapturePolicy;
        this.spatializationBehavior = spatializationBehavior;
    }

    /**
     * Builds a new platform object on every call, while media3's AudioAttributes caches the one it
     * builds first.
     */
    public AudioAttributes platform() {
        AudioAttributes.Builder b = new AudioAttributes.Builder()
                .setContentType(contentType).setFlags(flags).setUsage(usage);
        if (Build.VERSION.SDK_INT >= 29) b.setAllowedCapturePolicy(allowedCapturePolicy);
        if (Build.VERSION.SDK_INT >= 32) b.setSpatializationBehavior(spatializationBehavior);
        return b.build();
    }
}
