/*
 * Flushes pending listener records when a Message arrives. For each record that is not removed and
 * is marked pending, it builds the flags from the record's holder, resets the holder and the
 * pending flag, then calls the state callback.
 */
package app.events;

import android.os.Handler;
import android.os.Message;

/**
 * ListenerSet's message handling (media3, merged with the other app.events classes): once an
 * iteration has finished, each record still pending reports the flags gathered for it to the
 * state listener.
 */
public final class MessageCallback implements Handler.Callback {
    public final int kind;
    public final ListenerDispatcher owner;

    public MessageCallback(int kind, ListenerDispatcher owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The holder and pending flag are reset before the callback, so flags gathered during the
        // callback start a new batch.
        for (Object o : owner.listeners) {
            ListenerRecord record = (ListenerRecord) o;
            if (record.removed || !record.pending) continue;
            app.flags.EventFlags flags = record.holder.build();
            record.holder = new app.flags.Holder();
            record.pending = false;
            owner.callback.onStateChanged(record.key, flags);
        }
        return true;
    }
}
