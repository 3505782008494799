/*
 * Runnable whose kind picks one of five actions on the untyped target and data fields. Kind 0
 * walks a listener set and hands each record key to an event callback, kind 1 forwards a session
 * event, kind 2 waits for a command result and sends it back over a binder, and kind 3 passes an
 * event pair to a sink. Any other kind goes to the activity dispatcher. ListenerDispatcher.post
 * builds kind 0 tasks and queues them for flush.
 */
package app.events;

import android.os.RemoteException;
import android.util.Pair;

import app.concurrent.PendingResult;
import app.dmr.ActivityDispatcher;
import app.model.EventKey;
import app.player.SourceRegistry;
import app.render.EventPair;
import app.render.EventSink;
import app.session.CommandResult;
import app.session.SessionBinder;
import app.session.SessionController;
import app.source.PromptHost;

import cn.pelredex.dmr.MainActivity;

import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int index;
    public final Object data;

    /**
     * Both constructors fill the same fields. Only the parameter order differs, so callers can
     * pass the int and Object arguments in either position.
     */
    public DispatchTask(Object target, Object data, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
        this.index = index;
    }

    public DispatchTask(Object target, int index, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Delivers the event to every listener that has not been removed.
                Iterator iterator = ((CopyOnWriteArraySet)this.target).iterator();

                while(true) {
                    ListenerRecord record;
                    do {
                        do {
                            if (!iterator.hasNext()) {
                                return;
                            }

                            record = (ListenerRecord)iterator.next();
                        } while(record.removed);

                        // An index of -1 delivers without recording a flag. Otherwise the flag
                        // goes into the record's holder, and pending tells release or
                        // removeListener to report the gathered flags through onStateChanged.
                        if (this.index != -1) {
                            record.holder.add(this.index);
                        }

                        record.pending = true;
                        EventCallback callback = (EventCallback)this.data;
                        callback.accept(record.key);
                    } while(true);
                }
            case 1:
                ((SourceRegistry)((PromptHost)this.target).registry).eventSink.onSessionEvent((Integer)((Pair)this.data).first, (EventKey)((Pair)this.data).second, this.index);
                return;
            case 2:
                PendingResult pendingResult = (PendingResult)this.data;
                int sequence = this.index;
                SessionController controller = (SessionController)this.target;
                controller.getClass();

                CommandResult result;
                try {
                    result = (CommandResult)pendingResult.get();
                    DebugUtil.checkNotNull("SessionResult must not be null", result);
                } catch (CancellationException e) {
                    DebugUtil.warnWithCause("MCImplBase", "Session operation cancelled", e);
                    result = new CommandResult(1);
                } catch (ExecutionException | InterruptedException e) {
                    DebugUtil.warnWithCause("MCImplBase", "Session operation failed", e);
                    result = new CommandResult(-1);
                }

                SessionBinder session = controller.session;
                // With no session bound, the result is dropped without sending.
                if (session == null) {
                    return;
                }

                try {
                    session.sendResult(controller.stub, sequence, result.serialize());
                    return;
                } catch (RemoteException e) {
                    DebugUtil.warn("MCImplBase", "Error in sending");
                    return;
                }
            case 3:
                EventPair info = (EventPair)this.target;
                // The getClass calls only throw NullPointerException when info or sink is null,
                // before dispatch is reached.
                info.getClass();

                EventSink sink = (EventSink)this.data;
                sink.getClass();
                sink.dispatch(info.first, info.second, this.index);
                return;
            default:
                MainActivity activity = ((ActivityDispatcher)this.target).activity;
                MainActivity.handleDispatch(this.index, activity, (String)this.data);
        }
    }
}
