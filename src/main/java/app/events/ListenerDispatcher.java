/*
 * Queues events for a set of listener records and runs the resulting tasks on the thread of the
 * handler's looper. post snapshots the current listeners into a kind 0 DispatchTask in taskQueue,
 * and flush moves those tasks into runQueue and runs them in order. removeListener and release
 * report any flags a record gathered while pending to the StateListener. lock guards only
 * released, and addListener is the one entry point that takes the lock instead of checking the
 * thread.
 */
package app.events;

import android.os.Looper;
import android.os.Message;

import app.flags.EventFlags;
import app.flags.Holder;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerDispatcher {
    public final Reflector handler;
    public final Object lock;
    public final ArrayDeque runQueue;
    public final ArrayDeque taskQueue;
    public final HandlerFactory factory;
    public final CopyOnWriteArraySet listeners;
    public final StateListener callback;
    public boolean released;
    public final boolean threadChecksEnabled;

    public ListenerDispatcher(Looper looper, HandlerFactory factory, StateListener callback) {
        this(new CopyOnWriteArraySet(), looper, factory, callback, true);
    }

    public ListenerDispatcher(CopyOnWriteArraySet listeners, Looper looper, HandlerFactory factory, StateListener callback, boolean threadChecksEnabled) {
        this.factory = factory;
        this.listeners = listeners;
        this.callback = callback;
        this.lock = new Object();
        this.runQueue = new ArrayDeque();
        this.taskQueue = new ArrayDeque();
        this.handler = factory.createHandler(looper, new MessageCallback(0, this));
        this.threadChecksEnabled = threadChecksEnabled;
    }

    public final void addListener(Object listener) {
        // A null listener throws here before the lock is taken, and once released is set, adds are
        // ignored.
        listener.getClass();
        synchronized(this.lock) {
            if (!this.released) {
                this.listeners.add(new ListenerRecord(listener));
            }

        }
    }

    // Runs the queued tasks unless a flush further up the stack is already running them.
    public final void flush() {
        this.checkThread();
        ArrayDeque pending = this.taskQueue;
        if (!pending.isEmpty()) {
            Reflector wrapper = this.handler;
            // Message 1 is sent to the front of the handler queue unless one is already waiting,
            // so repeated flushes do not stack extra copies.
            if (!wrapper.platformHandler.hasMessages(1)) {
                wrapper.getClass();
                MessageHolder holder = Reflector.obtainHolder();
                holder.message = wrapper.platformHandler.obtainMessage(1);
                wrapper.getClass();
                Message message = holder.message;
                message.getClass();
                wrapper.platformHandler.sendMessageAtFrontOfQueue(message);
                holder.recycle();
            }

            ArrayDeque running = this.runQueue;
            boolean alreadyRunning = !running.isEmpty();
            running.addAll(pending);
            pending.clear();
            // A task stays at the head of runQueue while it runs. A flush made from inside it
            // therefore sees a non-empty queue, appends its tasks and returns, and the outer loop
            // runs them next. Example: task A posts and flushes B, the inner call leaves runQueue
            // as [A, B], then the outer loop removes A and runs B.
            if (!alreadyRunning) {
                while(!running.isEmpty()) {
                    Runnable task = (Runnable)running.peekFirst();
                    task.run();
                    running.removeFirst();
                }

            }
        }
    }

    public final void post(int flag, EventCallback event) {
        this.checkThread();
        // The copy holds the same record objects. Listeners added later miss this event, while
        // ones removed later are skipped through their removed flag.
        CopyOnWriteArraySet snapshot = new CopyOnWriteArraySet(this.listeners);
        DispatchTask task = new DispatchTask(snapshot, flag, event, 0);
        this.taskQueue.add(task);
    }

    public final void postAndFlush(int flag, EventCallback event) {
        this.post(flag, event);
        this.flush();
    }

    public final void release() {
        this.checkThread();
        synchronized(this.lock) {
            // Setting released under lock stops addListener from adding records once release has
            // begun.
            this.released = true;
        }

        // Each pending record reports its gathered flags once, before the set is cleared.
        for(Iterator iterator = this.listeners.iterator(); iterator.hasNext(); ) {
            ListenerRecord record = (ListenerRecord)iterator.next();
            StateListener listener = this.callback;
            record.removed = true;
            if (record.pending) {
                record.pending = false;
                Holder holder = record.holder;
                EventFlags flags = holder.build();
                listener.onStateChanged(record.key, flags);
            }
        }

        this.listeners.clear();
    }

    public final void removeListener(Object listener) {
        this.checkThread();
        Iterator iterator = this.listeners.iterator();

        while(true) {
            while(true) {
                ListenerRecord record;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    record = (ListenerRecord)iterator.next();
                } while(!record.key.equals(listener));

                record.removed = true;
                if (record.pending) {
                    record.pending = false;
                    Holder holder = record.holder;
                    EventFlags flags = holder.build();
                    StateListener stateListener = this.callback;
                    stateListener.onStateChanged(record.key, flags);
                }

                this.listeners.remove(record);
            }
        }
    }

    public final void checkThread() {
        if (this.threadChecksEnabled) {
            // The current thread is compared with the looper thread of the platform handler; when
            // threadChecksEnabled is false, nothing is checked.
            DebugUtil.checkState(Thread.currentThread() == this.handler.platformHandler.getLooper().getThread());
        }
    }
}
