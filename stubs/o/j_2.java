package o;

import android.content.Context;

/** 替身：media3 DataSourceBitmapLoader（混淆名 o.j_2）。调用方只用到构造器。 */
public class j_2 {
    public final Context context;

    /**
     * Only the context is kept, while media3 also builds a data source factory from it.
     */
    public j_2(Context context) {
        this.context = context;
    }
}
