/*
 * Runs the three background loops that P25Client.connect starts, chosen by mode. One receives
 * datagrams into handlePacket, one resends the connect packet every 5 s as a keep-alive, and one
 * paces decoded audio to the player at one frame per 20 ms. Every loop stops once client.running
 * turns false, and disconnect also interrupts the threads and closes the socket. The playback loop
 * shares audioQueue with the receive loop under queueLock. It ends a transmission by saving a
 * recording and resetting the client's per-transmission fields.
 */
package app.dmr;

import Dialogs.CallsignUpdate;
import app.util.GeneralUtils;
import cn.pelredex.dmr.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.LockSupport;

// Mode 0 receives packets, mode 1 sends keep-alives, any other mode paces playback.
public final class P25Worker implements Runnable {
    public final int mode;
    public final P25Client client;

    public P25Worker(P25Client client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                P25Client client = this.client;
                // One buffer is reused for every datagram. This works because handlePacket copies
                // the frame out with copyOfRange before queueing it.
                byte[] buffer = new byte[512];
                while (client.running) {
                    DatagramSocket socket = client.socket;
                    // A null socket means disconnect already ran, so the thread ends.
                    if (socket == null) return;

                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        if (packet.getLength() > 0) {
                            client.handlePacket(packet.getLength(), buffer);
                        }
                    } catch (SocketTimeoutException ignored) {
                    } catch (Throwable t) {
                        // After disconnect, or after a reconnect swapped the socket, the error is
                        // expected and the thread exits quietly instead of logging.
                        if (!client.running || socket != client.socket) return;
                        String error = GeneralUtils.appendObject("P25 接收重试: ", t);
                        RadioCallbacks callbacks = client.callbacks;
                        if (callbacks != null) {
                            MainActivity.appendLog(callbacks.activity, error);
                        }
                        try {
                            // A short pause keeps repeated errors from spinning the CPU. An
                            // interrupt during the pause ends the thread.
                            Thread.sleep(20L);
                        } catch (InterruptedException ignored2) {
                            return;
                        }
                    }
                }
                return;
            }
            case 1:
                while (client.running) {
                    try {
                        // An interrupt from disconnect wakes the sleep and ends the thread at once
                        // instead of up to 5 s later.
                        Thread.sleep(5000L);
                    } catch (InterruptedException ignored) {
                        return;
                    }

                    // Rechecks after the sleep so no keep-alive is sent to a link that was shut
                    // down meanwhile.
                    if (client.running) {
                        client.sendPacket(client.buildConnectPacket());
                    }
                }
                return;
            default: {
                // One 20 ms frame per tick.
                long deadline = System.nanoTime();
                while (client.running) {
                    // Advancing an absolute deadline keeps the average rate at 20 ms per frame
                    // even when a tick runs late.
                    deadline += 20000000L;
                    long waitNanos = deadline - System.nanoTime();
                    if (waitNanos > 0L) {
                        LockSupport.parkNanos(waitNanos);
                    } else {
                        // When the loop is already behind, the deadline restarts from now instead
                        // of firing a burst of catch-up ticks.
                        deadline = System.nanoTime();
                    }

                    // While paused, ticks keep going but the queue is left untouched, so frames
                    // pile up to the 30-frame cap in handlePacket.
                    if (client.paused) {
                        continue;
                    }

                    long now = System.currentTimeMillis();
                    short[] audio = null;
                    boolean flushTail = false;
                    synchronized (client.queueLock) {
                        // Acts as a small jitter buffer. Play starts when at least 4 frames are
                        // queued, or when no frame time is recorded, or when the last frame is
                        // over 300 ms old and the stream seems stalled. With 2 frames queued and
                        // the last one 100 ms old, playback waits; at 350 ms it drains them.
                        if (!client.audioQueue.isEmpty()
                                && (client.audioQueue.size() >= 4
                                || client.lastAudioTime == 0L
                                || now - client.lastAudioTime > 300L)) {
                            audio = (short[]) client.audioQueue.removeFirst();
                        } else if (client.silenceSince > 0L && client.audioQueue.isEmpty()
                                && (client.transmissionEnded
                                || client.lastAudioTime == 0L
                                || now - client.lastAudioTime > 1200L)) {
                            flushTail = true;
                        }
                    }

                    if (audio != null) {
                        RadioCallbacks callbacks = client.callbacks;
                        if (callbacks != null) {
                            // streamId is read before any UI work, so the name and the recording
                            // refer to the same sender even if a new stream id arrives meanwhile.
                            int streamId = client.streamId;
                            MainActivity activity = callbacks.activity;
                            if (MainActivity.isPlaybackEnabled(activity) && audio.length != 0) {
                                MainActivity.setAudioSource(activity, 6);
                                if (MainActivity.isAudioSource(activity, 6)) {
                                    if (MainActivity.getAudioPlayer(activity) != null && !MainActivity.isOutputMuted(activity)) {
                                        MainActivity.getAudioPlayer(activity).writeProcessed(audio);
                                    }

                                    String name = MainActivity.describeSource(activity, streamId);
                                    MainActivity.setCurrentTalker(activity, name);
                                    // The talk start time is set only if still 0, so it marks the
                                    // first played frame.
                                    if (MainActivity.getTalkStartTime(activity) == 0L) {
                                        MainActivity.setTalkStartTime(activity, System.currentTimeMillis());
                                    }

                                    MainActivity.postToUi(activity, new CallsignUpdate(callbacks, name, 29));
                                }
                            }
                        }
                    }

                    if (flushTail) {
                        // Rechecks silenceSince under the client lock, so the recording is saved
                        // and the fields reset only once per transmission.
                        synchronized (client) {
                            if (client.silenceSince != 0L) {
                                // The duration is rounded down to whole seconds with a minimum of
                                // 1. For example, 2700 ms gives 2 and 400 ms gives 1.
                                int seconds = (int) ((System.currentTimeMillis() - client.silenceSince) / 1000L);
                                if (seconds == 0) {
                                    seconds = 1;
                                }

                                RadioCallbacks callbacks = client.callbacks;
                                if (callbacks != null) {
                                    callbacks.saveRecording(client.streamId, seconds);
                                }

                                synchronized (client.queueLock) {
                                    client.audioQueue.clear();
                                }

                                // Clearing these lets handlePacket treat the next frame as the
                                // start of a new transmission.
                                client.silenceSince = 0L;
                                client.lastAudioTime = 0L;
                                client.transmissionEnded = false;
                                client.streamId = 0;
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
