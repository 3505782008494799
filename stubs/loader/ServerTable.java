package loader;

import android.content.Context;

/** 替身：media3 DataSourceBitmapLoader（RadioPlaybackService 里叫 loader.ServerTable），即 o.j_2。 */
public final class ServerTable extends o.j_2 {
    public ServerTable(Context context) {
        super(context);
    }
}
