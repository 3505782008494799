package app.events;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for media3's Clock.createHandler: wraps a platform Handler on the given looper. */
public class HandlerFactory {
    public Reflector createHandler(Looper looper, Handler.Callback callback) {
        return new Reflector(new Handler(looper, callback));
    }
}
