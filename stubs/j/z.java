package j;

/**
 * 替身：R8 把两个 media3 Builder 合成了 j.z。
 * 无参构造：MediaItem.DrmConfiguration.Builder（d = scheme，e = licenseUri）。
 * 带 int 构造：DefaultAudioSink.Builder（a floatOutput，b playbackParams，c 已构建，d context，
 * e AudioCapabilities，f 处理链，g 缓冲大小，h offload 支持）。
 */
public final class z {
    public boolean a;
    public boolean b;
    public boolean c;
    public Object d;
    public Object e;
    public A.d_2 f;
    public s.M_2 g;
    public H.l_2 h;

    public z() {
    }

    public z(int kind) {
    }
}
