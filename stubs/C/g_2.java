/*
 * Reports track type 3 and renders nothing.
 */
package C;

import android.os.Looper;

/** 替身：media3 TextRenderer（混淆名 C.g_2）。电台流没有字幕轨。 */
public final class g_2 extends q.f_2 {
    public final q.G_2 output;
    public final Looper looper;

    public g_2(q.G_2 output, Looper looper) {
        this.output = output;
        this.looper = looper;
    }

    @Override
    public int getTrackType() {
        return 3;
    }
}
