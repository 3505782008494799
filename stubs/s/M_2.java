package s;

/**
 * 替身：media3 DefaultAudioTrackBufferSizeProvider（混淆名 s.M_2），a 为默认实例：
 * 最小缓冲的 4 倍，夹在 250..750 ms 之间。
 */
public final class M_2 {
    public static final M_2 a = new M_2();

    /**
     * This covers PCM only, while media3 also sizes passthrough and offload buffers.
     */
    public int bufferSize(int minBufferSize, int sampleRate, int bytesPerFrame) {
        int min = sampleRate * bytesPerFrame / 4;
        int max = Math.max(minBufferSize, sampleRate * bytesPerFrame * 3 / 4);
        int size = Math.max(min, minBufferSize * 4);
        return Math.min(size, max) / bytesPerFrame * bytesPerFrame;
    }
}
