/*
 * Keeps only allowedJoiningTimeMs and ignores its other arguments; reports track type 2.
 */
package F;

import android.content.Context;
import android.os.Handler;

/** 替身：media3 MediaCodecVideoRenderer（混淆名 F.p_2）。电台流没有视频轨。 */
public final class p_2 extends q.f_2 {
    public final long allowedJoiningTimeMs;

    public p_2(Context context, C.e_2 codecAdapterFactory, x.t_2 selector, long allowedJoiningTimeMs,
               Handler handler, q.G_2 listener) {
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
    }

    @Override
    public int getTrackType() {
        return 2;
    }
}
