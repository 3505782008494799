package standin;

import android.content.Context;

/** Writes settings into the app's "arch" SharedPreferences before MainActivity starts (the host's part). */
public final class Prefs {

    /** keyValues: key, value, key, value, … */
    public static void put(Context context, String... keyValues) {
        android.content.SharedPreferences.Editor e = context.getSharedPreferences("arch", Context.MODE_PRIVATE).edit();
        for (int i = 0; i + 1 < keyValues.length; i += 2) e.putString(keyValues[i], keyValues[i + 1]);
        e.commit();
    }
}
