package j;

/** 替身：media3 MediaItem（混淆名 j.I_2）。 */
public final class I_2 {
    public final String mediaId;
    public final y_2 clippingConfiguration;
    public final D_2 localConfiguration;
    public final C_2 liveConfiguration;
    public final L_2 mediaMetadata;
    public final E_2 requestMetadata;

    public I_2(String mediaId, y_2 clipping, D_2 local, C_2 live, L_2 metadata, E_2 request) {
        this.mediaId = mediaId;
        this.clippingConfiguration = clipping;
        this.localConfiguration = local;
        this.liveConfiguration = live;
        this.mediaMetadata = metadata;
        this.requestMetadata = request;
    }
}
