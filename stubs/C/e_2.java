/*
 * q only sets a flag.
 */
package C;

import android.content.Context;

/**
 * 替身：media3 DefaultMediaCodecAdapterFactory（混淆名 C.e_2）。q = forceEnableAsynchronous。
 */
public final class e_2 {
    public final Context context;
    public boolean asynchronous;

    public e_2(Context context) {
        this.context = context;
    }

    public void q() {
        asynchronous = true;
    }
}
