package m;

import android.util.Log;

/** 替身：R8 合并的 media3 Assertions 与 Log（混淆名 m.b_2）：i = checkState，B = Log.w。 */
public final class b_2 {
    private b_2() {
    }

    public static void i(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }

    public static void B(String tag, String message) {
        Log.w(tag, message);
    }
}
