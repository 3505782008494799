package r;

import java.util.Random;

/** 替身：media3 DefaultPlaybackSessionManager（混淆名 r.f_2），i 为生成会话 id 的随机源。 */
public final class f_2 {
    public static final Random i = new Random();
}
