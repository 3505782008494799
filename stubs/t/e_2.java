package t;

import java.util.HashSet;
import java.util.Set;

/**
 * 替身：media3 DefaultDrmSessionManager.PreacquiredSessionReference（混淆名 t.e_2）：
 * j 已释放，i 会话，h 事件分发器，k 所属管理器（n 是预获取引用的集合）。
 */
public final class e_2 {
    public static final class Manager {
        public final Set<e_2> n = new HashSet<>();
    }

    public final Manager k;
    public final Object h;
    public h_2 i;
    public boolean j;

    public e_2(Manager k, Object h) {
        this.k = k;
        this.h = h;
    }
}
