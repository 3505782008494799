package j;

/** 替身：media3 MediaItem.DrmConfiguration（混淆名 j.A_2）。 */
public final class A_2 {
    public final Object scheme;
    public final Object licenseUri;

    public A_2(z builder) {
        // A null scheme is kept here, while media3 rejects it.
        scheme = builder.d;
        licenseUri = builder.e;
    }
}
