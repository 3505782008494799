package j;

import android.util.SparseBooleanArray;

/** 替身：media3 Player.Commands（混淆名 j.V_2），b 为空命令集。 */
public final class V_2 {
    public static final V_2 b = new V_2(new SparseBooleanArray());

    public final SparseBooleanArray commands;

    public V_2(SparseBooleanArray commands) {
        this.commands = commands;
    }
}
