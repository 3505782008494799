/*
 * Three loops of one NxdnClient, each for its own thread, stop once connected turns false. The
 * receiver passes each non-empty datagram to onPacket, and the poller sends a control packet once
 * a second. The player ticks every 20 ms and takes audio from the client's queue under queueLock
 * only when enough is buffered. It writes that audio to the activity's player when allowed, and it
 * closes a call once the queue runs low and activity stops, saving a recording with the call's
 * length.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.LockSupport;

/** Worker loops of NxdnClient: receive (mode 0), poll (mode 1) or paced playback (other modes). */
public final class NxdnTask implements Runnable {
    public final int mode;
    public final NxdnClient client;

    public NxdnTask(NxdnClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                NxdnClient client = this.client;
                byte[] buffer = new byte[512];
                while (client.connected) {
                    // The socket is read again on each pass; a null socket ends the loop.
                    DatagramSocket socket = client.socket;
                    if (socket == null) {
                        break;
                    }
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, 512);
                        socket.receive(packet);
                        // Empty datagrams are ignored. onPacket gets the shared buffer, whose
                        // contents hold only until the next receive.
                        if (packet.getLength() > 0) {
                            client.onPacket(packet.getLength(), buffer);
                        }
                    } catch (SocketTimeoutException e) {
                        // no datagram yet; poll again
                    } catch (Throwable e) {
                        // Only errors on the current socket while connected are retried after 20
                        // ms; a closed or replaced socket ends this thread.
                        if (client.connected && socket == client.socket) {
                            client.notifyStatus("NXDN \u63a5\u6536\u91cd\u8bd5: " + e);
                            try {
                                Thread.sleep(20L);
                                continue;
                            } catch (InterruptedException ignored) {
                            }
                        }
                        break;
                    }
                }
                return;
            }
            case 1: {
                NxdnClient client = this.client;
                while (client.connected) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (client.connected) {
                        // The first control packet goes out one second after start.
                        client.sendPacket(client.buildControlPacket(false));
                    }
                }
                return;
            }
            default: {
                NxdnClient client = this.client;
                // Tick deadlines are absolute, so time spent writing audio does not add up to
                // drift. When a tick is already overdue, the schedule restarts from now instead of
                // bursting to catch up.
                long nextTick = System.nanoTime();
                while (client.connected) {
                    // 20 ms pacing
                    nextTick += 20000000L;
                    long wait = nextTick - System.nanoTime();
                    if (wait > 0L) {
                        LockSupport.parkNanos(wait);
                    } else {
                        nextTick = System.nanoTime();
                    }
                    // While paused, the loop keeps ticking but neither plays audio nor ends the
                    // call.
                    if (client.paused) {
                        continue;
                    }
                    long now = System.currentTimeMillis();
                    boolean finishCall;
                    short[] pcm;
                    synchronized (client.queueLock) {
                        int size = client.audioQueue.size();
                        // Plays when at least 7 frames are queued and one more holds: 28 or more
                        // are queued, the tail flag is set, no activity time is recorded, or the
                        // last activity is over 300 ms old. For example, 10 frames with activity
                        // 100 ms ago wait, while the same 10 with activity 400 ms ago play one
                        // frame per tick.
                        if (size >= 7 && (client.audioQueue.size() >= 28 || client.tailFlag || client.lastActivityTime == 0L || now - client.lastActivityTime > 300L)) {
                            pcm = client.pollAudio();
                            finishCall = false;
                        } else {
                            // The call ends when one is in progress, fewer than 7 frames remain,
                            // and one more holds: the tail flag is set, the activity time is 0, or
                            // over 1,200 ms have passed since the last activity.
                            finishCall = client.startTime > 0L && client.audioQueue.size() < 7
                                    && (client.tailFlag || client.lastActivityTime == 0L || now - client.lastActivityTime > 1200L);
                            pcm = null;
                        }
                    }
                    if (pcm != null) {
                        RadioCallbacks listener = client.callback;
                        if (listener != null) {
                            try {
                                MainActivity activity = listener.activity;
                                // When audio is disabled or the frame is empty, the frame has
                                // already been taken from the queue and is simply dropped.
                                if (MainActivity.isAudioEnabled(activity) && pcm.length != 0) {
                                    // Claims the output with 7, then writes only if ownsAudio with
                                    // 7 still holds, a player exists and the activity is not
                                    // transmitting.
                                    MainActivity.claimAudio(activity, 7);
                                    if (MainActivity.ownsAudio(activity, 7) && (MainActivity.getAudioPlayer(activity) != null && !MainActivity.isTransmitting(activity))) {
                                        MainActivity.getAudioPlayer(activity).writeProcessed(pcm);
                                    }
                                }
                            } catch (Throwable e) {
                                // Playback errors are reported, and the loop goes on.
                                client.notifyStatus("NXDN \u63a5\u6536\u5904\u7406\u5f02\u5e38: " + e);
                            }
                        }
                    }
                    if (finishCall) {
                        // startTime is rechecked under the client monitor, so saveRecording fires
                        // once per call.
                        synchronized (client) {
                            if (client.startTime != 0L) {
                                // The length is in whole seconds, rounded down and at least 1: a
                                // 900 ms call is saved as 1 s, and a 2,700 ms call as 2 s.
                                int seconds = (int) ((System.currentTimeMillis() - client.startTime) / 1000L);
                                if (seconds == 0) {
                                    seconds = 1;
                                }
                                RadioCallbacks listener = client.callback;
                                if (listener != null) {
                                    try {
                                        listener.saveRecording(client.rxId, seconds);
                                    } catch (Throwable e) {
                                        client.notifyStatus("NXDN \u7ed3\u675f\u5904\u7406\u5f02\u5e38: " + e);
                                    }
                                }
                                // Clearing the queues and zeroing startTime keeps finishCall false
                                // on later ticks until startTime is set again; leftover frames are
                                // discarded.
                                synchronized (client.queueLock) {
                                    client.audioQueue.clear();
                                    client.pendingQueue.clear();
                                }
                                client.startTime = 0L;
                                client.lastActivityTime = 0L;
                                client.tailFlag = false;
                                client.rxId = 0;
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
