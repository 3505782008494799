/*
 * Holds a shared Md380Vocoder, an HbpClient source, a queue of short arrays and a worker thread,
 * and relays text and state codes to a RadioCallbacks listener. The first constructor call creates
 * the process-wide vocoder with double-checked locking on its instanceLock, and later instances
 * reuse it. stop clears the flags, disconnects the current client, empties the queue under lock
 * and wakes any waiters. It then interrupts the worker and waits up to 200 ms for it.
 */
package app.dmr;

import android.content.Context;

import cn.pelredex.dmr.MainActivity;

import com.z3.dmr.net.vocoder.Md380Vocoder;

import java.util.ArrayDeque;

public final class VoiceDecoder {
    public final Object lock = new Object();
    public final Md380Vocoder vocoder;
    public final ArrayDeque<short[]> queue = new ArrayDeque<>();

    public volatile HbpClient source;
    public volatile RadioCallbacks listener;
    public volatile String mode = "A";
    public volatile boolean running;
    public volatile boolean connected;

    public Thread worker;
    public byte[] buffer = new byte[0];
    public volatile String lastText = "";

    public VoiceDecoder(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        // shared vocoder instance, created once under the class lock
        Md380Vocoder instance = Md380Vocoder.instance;
        if (instance == null) {
            synchronized (Md380Vocoder.instanceLock) {
                // The second read inside the lock picks up an instance another thread created
                // between the first check and taking the lock, so only one is ever assigned.
                instance = Md380Vocoder.instance;
                if (instance == null) {
                    instance = new Md380Vocoder(context);
                    Md380Vocoder.instance = instance;
                }
            }
        }
        this.vocoder = instance;
    }

    public final void sendText(String text) {
        RadioCallbacks callbacks = listener;
        if (callbacks != null) MainActivity.showVoiceText(callbacks.activity, text);
    }

    public final void notifyError(int error, String message) {
        RadioCallbacks callbacks = listener;
        // Only the error code reaches the listener; message is not passed on.
        if (callbacks != null) callbacks.onStateChanged(error);
    }

    public final void stop() {
        running = false;
        connected = false;
        // source is read and cleared before disconnecting, so a repeated stop finds null and does
        // not disconnect again.
        HbpClient client = source;
        source = null;
        if (client != null) {
            try { client.disconnect(); } catch (Throwable ignored) {}
        }
        synchronized (lock) {
            queue.clear();
            lastText = "";
            lock.notifyAll();
        }
        Thread t = worker;
        worker = null;
        if (t != null) {
            t.interrupt();
            // If the stopping thread is interrupted while waiting, its interrupt flag is restored
            // rather than lost.
            try { t.join(200); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
    }

}
