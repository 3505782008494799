/*
 * Only reports track type 6.
 */
package G;

/** 替身：media3 CameraMotionRenderer（混淆名 G.a_2）。 */
public final class a_2 extends q.f_2 {
    @Override
    public int getTrackType() {
        return 6;
    }
}
