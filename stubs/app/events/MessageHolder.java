package app.events;

import android.os.Message;

/** Stand-in for media3's SystemHandlerWrapper.SystemMessage: holds one message until sent. */
public final class MessageHolder {
    public Message message;

    public void recycle() {
        message = null;
    }
}
