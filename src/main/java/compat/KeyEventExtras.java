/*
 * Reads the key event from an intent using the typed extra lookup.
 */
package compat;

import android.content.Intent;
import android.view.KeyEvent;

/** API 33+ 按类型读取 Intent 里的 KeyEvent。 */
public final class KeyEventExtras {
    private KeyEventExtras() {}

    public static KeyEvent keyEventOf(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
    }
}
