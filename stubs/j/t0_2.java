package j;

/** 替身：media3 VideoSize（混淆名 j.t0_2）。 */
public final class t0_2 {
    public final int width;
    public final int height;

    public t0_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
