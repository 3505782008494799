package j;

/** 替身：media3 Format（混淆名 j.q_2）。调用方只带着它走。 */
public final class q_2 {
    public String sampleMimeType;
    public int sampleRate;
    public int channelCount;
}
