/*
 * Three loops of one DStarClient, each on its own thread, share the client's connected flag, its
 * socket and two parallel queues guarded by queueLock. The receiver decodes 100-byte voice
 * datagrams into 160-sample PCM frames and appends each frame with its callsign. The player waits
 * on queueLock, takes one frame and callsign at a time and hands them to the listener. The
 * heartbeat sends station packets every two seconds, sends info packets less often, and reconnects
 * after prolonged silence.
 */
package app.dmr;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** Worker loops of DStarClient: receive (mode 0), heartbeat (mode 1) or playback (other modes). */
public final class DStarTask implements Runnable {
    public final int mode;
    public final DStarClient client;

    public DStarTask(DStarClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                DStarClient client = this.client;
                byte[] buffer = new byte[512];
                // The socket is captured once; if the client installs a new one, the loop
                // condition fails and this thread ends instead of reading it.
                DatagramSocket socket = client.socket;
                while (client.connected && socket == client.socket) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, 512);
                        socket.receive(packet);
                        // Every datagram, voice or not, refreshes lastSeenTime, which the
                        // heartbeat loop uses for its 12 s timeout.
                        client.lastSeenTime = System.currentTimeMillis();
                        // 100-byte voice frames start with the ASCII tag "0001"
                        if (packet.getLength() == 100 && buffer[0] == '0' && buffer[1] == '0' && buffer[2] == '0' && buffer[3] == '1') {
                            byte flags = buffer[45];
                            // The stream id is big-endian in bytes 43–44; for example, 0x12 and
                            // 0x34 give 0x1234, which is 4660.
                            int streamId = (buffer[43] & 0xff) << 8 | buffer[44] & 0xff;
                            synchronized (client.queueLock) {
                                // A new stream id drops frames queued from the previous stream and
                                // resets the vocoder before any decoding.
                                if (streamId != client.activeStreamId) {
                                    client.activeStreamId = streamId;
                                    client.audioQueue.clear();
                                    client.pendingQueue.clear();
                                    client.vocoder.reset();
                                }
                            }
                            // end-of-stream flag
                            if ((flags & 0x40) != 0) {
                                synchronized (client.queueLock) {
                                    // Wakes the waiting player so it checks the queue at once.
                                    client.queueLock.notifyAll();
                                }
                                client.notifyStatus("D-Star \u8bed\u97f3\u6d41\u7ed3\u675f");
                                continue;
                            }
                            // Bytes 31–38 hold the callsign as ASCII, with surrounding spaces
                            // trimmed.
                            String callsign = new String(buffer, 31, 8, StandardCharsets.US_ASCII).trim();
                            byte[] voice = new byte[9];
                            // Bytes 46–54 are the 9-byte voice payload; a frame the vocoder
                            // rejects is dropped without notice.
                            System.arraycopy(buffer, 46, voice, 0, 9);
                            short[] pcm = new short[160];
                            if (client.vocoder.decode(voice, pcm)) {
                                synchronized (client.queueLock) {
                                    // Caps the queue at 50 frames by discarding the oldest, taking
                                    // from both queues together so that frames and callsigns stay
                                    // paired.
                                    while (client.audioQueue.size() >= 50) {
                                        client.audioQueue.pollFirst();
                                        client.pendingQueue.pollFirst();
                                    }
                                    client.audioQueue.addLast(pcm);
                                    if (callsign.isEmpty()) {
                                        callsign = "D-Star";
                                    }
                                    client.pendingQueue.addLast(callsign);
                                    client.queueLock.notifyAll();
                                }
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        // no datagram yet; poll again
                    } catch (Throwable e) {
                        // A failure on the current socket while connected is reported and retried
                        // after 50 ms. Otherwise the client has disconnected or replaced the
                        // socket, and the loop ends.
                        if (client.connected && socket == client.socket) {
                            client.notifyStatus("D-Star \u63a5\u6536\u91cd\u8bd5: " + e);
                            try {
                                Thread.sleep(50L);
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
                DStarClient client = this.client;
                // Starts at 0 so that the first pass, after the initial 2 s sleep, sends the info
                // packet.
                long lastLink = 0L;
                while (true) {
                    try {
                        if (!client.connected) {
                            return;
                        }
                        Thread.sleep(2000L);
                        DatagramSocket socket = client.socket;
                        if (!client.connected || socket == null) {
                            return;
                        }
                        long now = System.currentTimeMillis();
                        // Only after at least one packet has arrived: more than 12 s of silence
                        // triggers a reconnect and ends this loop. While lastSeenTime is 0 the
                        // check is skipped.
                        if (client.lastSeenTime > 0L && now - client.lastSeenTime > 12000L) {
                            client.notifyStatus("D-Star \u670d\u52a1\u7aef\u5fc3\u8df3\u8d85\u65f6\uff0c\u91cd\u65b0\u6ce8\u518c");
                            client.reconnect();
                            return;
                        }
                        // Passes come roughly every 2 s, so after an info packet at 2 s the next
                        // goes out at about 18 s, the first pass at least 15 s later.
                        if (now - lastLink >= 15000L) {
                            client.sendInfoPacket(socket);
                            lastLink = now;
                        }
                        client.sendStationInfo(socket);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Throwable e) {
                        // Other errors are reported while connected, and the loop keeps running.
                        if (client.connected) {
                            client.notifyStatus("D-Star \u5fc3\u8df3\u5f02\u5e38: " + e);
                        }
                    }
                }
            }
            default: {
                DStarClient client = this.client;
                while (client.connected) {
                    short[] pcm;
                    String callsign;
                    synchronized (client.queueLock) {
                        // Waits in 100 ms slices so that a disconnect is noticed even without a
                        // notifyAll.
                        while (client.connected && client.audioQueue.isEmpty()) {
                            try {
                                client.queueLock.wait(100L);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        if (!client.connected) {
                            return;
                        }
                        pcm = (short[]) client.audioQueue.pollFirst();
                        // An empty callsign queue yields an empty string rather than null.
                        callsign = client.pendingQueue.isEmpty() ? "" : (String) client.pendingQueue.pollFirst();
                    }
                    if (pcm != null) {
                        // The listener is read once, and playAudio runs outside queueLock, so slow
                        // playback does not block the receiver.
                        RadioCallbacks listener = client.listener;
                        if (listener != null) {
                            listener.playAudio(callsign, pcm);
                        }
                    }
                }
                return;
            }
        }
    }
}
