package w;

/** 替身：media3 ImageRenderer（混淆名 w.f_2）。 */
public final class f_2 extends q.f_2 {
    public final b_2 decoderFactory;

    /**
     * Takes no image output, unlike the media3 ImageRenderer constructor.
     */
    public f_2(b_2 decoderFactory) {
        this.decoderFactory = decoderFactory;
    }

    @Override
    public int getTrackType() {
        return 4;
    }
}
