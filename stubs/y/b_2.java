package y;

import android.os.Looper;

/** 替身：media3 MetadataRenderer（混淆名 y.b_2）。 */
public final class b_2 extends q.f_2 {
    public final q.G_2 output;
    public final Looper looper;

    /**
     * Only stores both arguments, where media3 also picks the default metadata decoder factory.
     */
    public b_2(q.G_2 output, Looper looper) {
        this.output = output;
        this.looper = looper;
    }

    @Override
    public int getTrackType() {
        return 5;
    }
}
