package m;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/** 替身：media3 Util（混淆名 m.z）：a = SDK_INT，u = getCurrentOrMainLooper，P = postOrRun。 */
public final class z {
    public static final int a = Build.VERSION.SDK_INT;

    private z() {
    }

    public static Looper u() {
        Looper looper = Looper.myLooper();
        return looper != null ? looper : Looper.getMainLooper();
    }

    /** Runs at once when already on the handler's thread, else posts; false if the post failed. */
    public static boolean P(Handler handler, Runnable runnable) {
        if (handler.getLooper() == Looper.myLooper()) {
            runnable.run();
            return true;
        }
        return handler.post(runnable);
    }
}
