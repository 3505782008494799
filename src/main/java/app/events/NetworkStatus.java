/*
 * A class whose four fields take a different meaning for each constructor. Built from a context,
 * it tracks a network type code: an EventReceiver feeds connectivity changes into updateState,
 * which notifies weakly held NetworkTypeListener objects, and getInstance keeps one shared
 * instance. Built from an action, name and icon, it validates them, and buildInfo turns them,
 * together with extras from setExtras, into a CustomActionInfo. Built from a VoiceDecoder, it is
 * the ProtocolListener for that decoder, feeding decoded audio frames into the decoder's queue and
 * turning link status and calls into decoder state and text messages.
 */
package app.events;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.dmr.HbpClient;
import app.dmr.ProtocolListener;
import app.dmr.VoiceDecoder;
import app.media.CustomActionInfo;
import app.net.NetworkTypeListener;
import app.task.WorkerTask;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NetworkStatus implements ProtocolListener {
    /**
     * Shared instance, created lazily by getInstance.
     */
    public static NetworkStatus instance;
    public final Object label;
    public final Object listeners;
    public Object lock;
    public int state;

    public NetworkStatus(String action, CharSequence name, int icon) {
        // TextUtils.isEmpty treats null as empty, so a null action or name is rejected too. The
        // checks run in the order action, name, icon, and lock stays null until setExtras.
        if (TextUtils.isEmpty(action)) {
            throw new IllegalArgumentException("You must specify an action to build a CustomAction");
        } else if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("You must specify a name to build a CustomAction");
        } else if (icon == 0) {
            throw new IllegalArgumentException("You must specify an icon resource id to build a CustomAction");
        } else {
            this.label = action;
            this.listeners = name;
            this.state = icon;
        }
    }

    public NetworkStatus(Context context) {
        this.label = new Handler(Looper.getMainLooper());
        this.listeners = new CopyOnWriteArrayList();
        // lock and listeners are set before the receiver is registered, because updateState, which
        // the receiver calls, synchronizes on lock and iterates listeners.
        this.lock = new Object();
        this.state = 0;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        EventReceiver receiver = new EventReceiver(0, this);
        context.registerReceiver(receiver, filter);
    }

    public NetworkStatus(int kind, String name, int value, ArrayList items, byte[] data) {
        this.label = name;
        this.state = value;
        List list;
        // A null list becomes an empty list. Otherwise items is wrapped in a read-only view, so
        // later changes made through items still show here.
        if (items == null) {
            list = Collections.emptyList();
        } else {
            list = Collections.unmodifiableList(items);
        }

        this.listeners = list;
        this.lock = data;
    }

    /**
     * Protocol listener bound to the decoder held in lock. label holds the reflector name,
     * listeners the host and state the port.
     */
    public NetworkStatus(VoiceDecoder decoder, String name, String host, int port) {
        this.lock = decoder;
        this.label = name;
        this.listeners = host;
        this.state = port;
    }

    // Stores the new network type and notifies live listeners, dropping cleared references.
    public static void updateState(int networkType, NetworkStatus status) {
        // Only the compare and store run under lock, and listeners are called outside it. A
        // repeated value returns without notifying anyone, so setting 5 twice notifies once.
        synchronized(status.lock) {
            if (status.state == networkType) {
                return;
            }

            status.state = networkType;
        }

        Iterator iterator = ((CopyOnWriteArrayList)status.listeners).iterator();

        while(true) {
            WeakReference reference;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                reference = (WeakReference)iterator.next();
                NetworkTypeListener listener = (NetworkTypeListener)reference.get();
                // A cleared reference breaks out to the removal below, and iteration then resumes
                // with the same iterator. The removal does not disturb the loop, because the
                // iterator walks a snapshot of the list.
                if (listener == null) {
                    break;
                }

                listener.onNetworkTypeChanged(networkType);
            } while(true);

            ((CopyOnWriteArrayList)status.listeners).remove(reference);
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls create a single instance. The context
     * of the first call is the one registered, and later contexts are ignored.
     */
    public static synchronized NetworkStatus getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkStatus(context);
        }

        return instance;
    }

    // Splits decoded audio into 160-sample frames and keeps at most 30 of them queued.
    @Override
    public void onPacket(byte[] packet) {
        // Packets shorter than 33 bytes, and packets that arrive while connected is false, are
        // dropped.
        if (packet.length >= 33) {
            boolean active = ((VoiceDecoder)this.lock).connected;
            if (active) {
                short[] samples;
                // Decoding runs under the vocoder's monitor, and the queue lock is taken only
                // afterwards, for the enqueue.
                synchronized (((VoiceDecoder)this.lock).vocoder) {
                    samples = ((VoiceDecoder)this.lock).vocoder.decode(packet);
                }

                if (samples == null) {
                } else {
                    // A null result or fewer than 160 samples adds nothing, and leftover samples
                    // past the last whole frame are dropped. Example: 500 samples give frameCount
                    // 3, with chunks 0 to 160, 160 to 320 and 320 to 480, and the last 20 samples
                    // are discarded.
                    int size = samples.length;
                    if (size < 160) {
                    } else {
                        int frame = 0;
                        int frameCount = size / 160;
                        Object queueLock = ((VoiceDecoder)this.lock).lock;
                        synchronized (queueLock) {
                            // Checked again under the queue lock because connected can change while
                            // decoding.
                            boolean stillActive = ((VoiceDecoder)this.lock).connected;
                            if (!stillActive) {
                                return;
                            }

                            while (frame < frameCount) {
                                ArrayDeque queue = ((VoiceDecoder)this.lock).queue;
                                int start = frame * 160;
                                int next = frame + 1;
                                int end = next * 160;
                                short[] chunk = Arrays.copyOfRange(samples, start, end);
                                queue.addLast(chunk);
                                frame = next;
                            }

                            // Trimming removes from the head, so the newest 30 frames remain.
                            while (((VoiceDecoder)this.lock).queue.size() > 30) {
                                ((VoiceDecoder)this.lock).queue.pollFirst();
                            }

                            ((VoiceDecoder)this.lock).getClass();
                            // notifyAll wakes any thread waiting on the queue lock so it sees the
                            // new frames.
                            Object waiter = ((VoiceDecoder)this.lock).lock;
                            waiter.notifyAll();
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onMessage(String message) {
        ((VoiceDecoder)this.lock).sendText(message);
    }

    @Override
    public void onError(int status, String message) {
        // label holds the name used in the status texts. Status 1 is passed on as notice code 0,
        // status 3 as code 3, and any other status besides 2 as code 2, each with the given
        // message.
        String name = (String)this.label;
        // Status 2 sets connected to true and starts a playback worker unless a live one exists.
        // Status 1 only reports, and every other status sets connected to false.
        if (status == 2) {
            ((VoiceDecoder)this.lock).connected = true;
            VoiceDecoder decoder = (VoiceDecoder)this.lock;
            // A Thread cannot be started twice, so a missing or finished worker is replaced by a
            // new thread, while a live one is kept.
            Thread worker = decoder.worker;
            if (worker == null) {
                VoiceDecoder owner = (VoiceDecoder)this.lock;
                worker = new Thread(new WorkerTask(11, (VoiceDecoder)this.lock), "dstar-fusion-playback");
                owner.worker = worker;
                ((VoiceDecoder)this.lock).worker.start();
            } else {
                boolean alive = worker.isAlive();
                if (!alive) {
                    VoiceDecoder owner = (VoiceDecoder)this.lock;
                    worker = new Thread(new WorkerTask(11, (VoiceDecoder)this.lock), "dstar-fusion-playback");
                    owner.worker = worker;
                    ((VoiceDecoder)this.lock).worker.start();
                }
            }

            HbpClient client = ((VoiceDecoder)this.lock).source;
            String text;
            String separator;
            // Module switching needs a source client whose state is 2 and a mode whose first
            // character is a letter A to Z in either case. Example: a mode starting with c
            // upper-cases to C (67), so after 4000 the header 67 + 3936 = 4003 is sent.
            if (client != null) {
                VoiceDecoder current = (VoiceDecoder)this.lock;
                text = current.mode;
                char module = text.charAt(0);
                int value = client.state;
                if (value == 2) {
                    value = Character.toUpperCase(module);
                    value -= 'A';
                    boolean valid;
                    if (0 <= value) {
                        value = Character.toUpperCase(module);
                        value -= 'A';
                        if (value < 26) {
                            valid = true;
                        } else {
                            valid = false;
                        }
                    } else {
                        valid = false;
                    }

                    // Module letters A..Z are selected as 4001..4026 after sending 4000.
                    if (valid) {
                        int header = 4000;
                        client.sendCallHeader(header);
                        header = Character.toUpperCase(module) + 3936;
                        client.sendCallHeader(header);
                        client.notifyStatus("XLX 模块切换: " + Character.toUpperCase(module));
                    }
                }
            }

            ((VoiceDecoder)this.lock).getClass();
            decoder = (VoiceDecoder)this.lock;
            // After the worker and module steps, the decoder gets a connected notice with the name
            // and mode under code 1, and a summary text with name, mode, host and port is sent.
            StringBuilder connected = (new StringBuilder()).append("已连接 ");
            connected.append(name);
            separator = " ";
            connected.append(separator);
            text = ((VoiceDecoder)this.lock).mode;
            connected.append(text);
            text = connected.toString();
            decoder.notifyError(1, text);
            VoiceDecoder target = (VoiceDecoder)this.lock;
            StringBuilder summary = (new StringBuilder()).append("融合语音直连 ");
            summary.append(name);
            summary.append(" 模块 ");
            text = ((VoiceDecoder)this.lock).mode;
            summary.append(text);
            separator = " @";
            summary.append(separator);
            String host = (String)this.listeners;
            summary.append(host);
            summary.append(":");
            // The status parameter is reused to hold the port, which is appended after the colon.
            status = this.state;
            summary.append(status);
            text = summary.toString();
            target.sendText(text);
        } else if (status == 1) {
            ((VoiceDecoder)this.lock).getClass();
            ((VoiceDecoder)this.lock).notifyError(0, message);
        } else if (status == 3) {
            ((VoiceDecoder)this.lock).connected = false;
            ((VoiceDecoder)this.lock).getClass();
            ((VoiceDecoder)this.lock).notifyError(3, message);
        } else {
            ((VoiceDecoder)this.lock).connected = false;
            ((VoiceDecoder)this.lock).getClass();
            ((VoiceDecoder)this.lock).notifyError(2, message);
        }
    }

    @Override
    public void onIncomingCall(int callerId, int targetId) {
        // Calls are ignored while connected is false.
        boolean active = ((VoiceDecoder)this.lock).connected;
        if (!active) {
        } else {
            VoiceDecoder decoder = (VoiceDecoder)this.lock;
            // The caller id becomes the decoder's lastText, and queued audio is cleared under the
            // queue lock with waiters woken. A text with the caller and target ids is then sent.
            String text = String.valueOf(callerId);
            decoder.lastText = text;
            Object queueLock = ((VoiceDecoder)this.lock).lock;
            synchronized (queueLock) {
                ((VoiceDecoder)this.lock).queue.clear();
                ((VoiceDecoder)this.lock).getClass();
                Object waiter = ((VoiceDecoder)this.lock).lock;
                waiter.notifyAll();
            }

            VoiceDecoder target = (VoiceDecoder)this.lock;
            StringBuilder builder = (new StringBuilder()).append("融合语音收到呼叫 ID=");
            builder.append(callerId);
            String separator = " 目标=";
            builder.append(separator);
            builder.append(targetId);
            text = builder.toString();
            target.sendText(text);
        }
    }

    @Override
    public void onSessionStats(int first, int second, int third) {
        // The three counts are not read; the call only wakes threads waiting on the queue lock.
        Object queueLock = ((VoiceDecoder)this.lock).lock;
        synchronized (queueLock) {
            ((VoiceDecoder) this.lock).getClass();
            Object waiter = ((VoiceDecoder) this.lock).lock;
            waiter.notifyAll();
        }
    }

    public CustomActionInfo buildInfo() {
        // Meaningful for the action constructor: label is the action, listeners the name, state
        // the icon, and lock the extras Bundle, which is null until setExtras runs.
        CharSequence name = (CharSequence)this.listeners;
        int icon = this.state;
        Bundle extras = (Bundle)this.lock;
        return new CustomActionInfo((String)this.label, name, icon, extras);
    }

    public int getState() {
        // Reads state under the same lock that updateState writes it under.
        synchronized(this.lock) {
            return this.state;
        }
    }

    public int getFlags() {
        // State 2 gives 2048, 3 gives 512, and any other value gives 0.
        int value = this.state;
        return value != 2 ? (value != 3 ? 0 : 512) : 2048;
    }

    public void setExtras(Bundle extras) {
        // Stores the Bundle in lock, which buildInfo later passes on as extras.
        this.lock = extras;
    }
}
