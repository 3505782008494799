package s;

/** 替身：media3 AudioCapabilities（混淆名 s.f_2），c 为默认能力：只输出 16 位 PCM。 */
public final class f_2 {
    public static final f_2 c = new f_2(2);

    public final int maxChannelCount;

    public f_2(int maxChannelCount) {
        this.maxChannelCount = maxChannelCount;
    }
}
