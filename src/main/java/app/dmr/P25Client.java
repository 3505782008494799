/*
 * Runs a UDP link to a P25 reflector. connect checks the callsign and the vocoder, opens a socket
 * with a 500 ms receive timeout, sends the 11-byte connect packet and starts three P25Worker
 * threads for receive, keep-alive and playback. Received packets go through handlePacket, which
 * decodes each 11-byte voice frame into 160 PCM samples and appends it to audioQueue under
 * queueLock, keeping at most 30 frames. The playback worker drains that queue and uses
 * silenceSince, lastAudioTime, transmissionEnded and streamId to decide when a transmission has
 * finished. disconnect stops the threads, closes the socket and clears the queue, and connect
 * calls it first so a new connect replaces the old link.
 */
package app.dmr;

import app.state.StateTask;
import app.util.GeneralUtils;
import cn.pelredex.dmr.MainActivity;
import cn.pelredex.dmr.P25Vocoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;

public final class P25Client {
    public static final byte[][] initFrames;
    /**
     * These 18 values match, in order, the voice-frame offsets that handlePacket's switch uses for
     * command bytes 98 through 115. The switch hardcodes them instead of reading this array, so a
     * change here must also be made there.
     */
    public static final int[] frameLengths = new int[]{
            10, 1, 5, 5, 5,
            5, 5, 5, 4, 10,
            1, 5, 5, 5, 5,
            5, 5, 4
    };
    public static final byte[] silenceFrame = hexToBytes("8000000000000000000000000000000000");
    public final Object connectLock = new Object();
    public final Object queueLock = new Object();
    /**
     * Holds decoded 160-sample PCM frames as short[]. It is guarded by queueLock, filled by
     * handlePacket on the receive thread, drained by the playback worker and capped at 30 entries.
     */
    public final ArrayDeque audioQueue = new ArrayDeque();
    public final P25Vocoder vocoder = new P25Vocoder();
    public volatile int port = 41000;
    public volatile String callsign = "";
    public volatile int module = 0;
    public volatile int attempts = 0;
    public volatile int reserved = 0;
    public volatile DatagramSocket socket;
    public volatile InetAddress serverAddress;
    public volatile boolean running;
    public volatile boolean paused;
    public volatile Thread rxThread;
    public volatile Thread pingThread;
    public volatile Thread playbackThread;
    public volatile RadioCallbacks callbacks;
    /**
     * Set to the arrival time of the first frame of a transmission and reset to 0 by the playback
     * worker when the transmission is flushed. A value of 0 means no transmission is in progress.
     */
    public volatile long silenceSince = 0L;
    /**
     * Time of the last successfully decoded frame. The playback worker compares it against its 300
     * ms and 1200 ms thresholds.
     */
    public volatile long lastAudioTime = 0L;
    public volatile int streamId = 0;
    /**
     * Set when a 0x80 packet arrives, and cleared when a new transmission starts or after the
     * flush. It lets the playback worker end a transmission without waiting for the 1200 ms
     * timeout.
     */
    public volatile boolean transmissionEnded;

    /**
     * Each byte comes from two hex digits. An odd trailing digit is dropped because the length is
     * halved, so "0a1" gives one byte, 0x0a. A non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }

        return bytes;
    }


    /**
     * Reads bytes 1 to 3 as an unsigned big-endian 24-bit value, so 01 02 03 gives 0x010203 =
     * 66051. The packet must have at least four bytes.
     */
    public static int readUnitId(byte[] packet) {
        return (packet[1] & 255) << 16 | (packet[2] & 255) << 8 | packet[3] & 255;
    }

    public final void connect(int port, int module, String host, String user) {
        this.disconnect();
        this.port = port;
        // Trims the user name, uppercases it and removes everything except A-Z, 0-9 and '/'. For
        // example, " ab-1c/p " becomes "AB1C/P", and null becomes "".
        this.callsign = user != null ? user.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9/]", "") : "";
        this.module = module;
        this.attempts = 0;
        // An empty callsign or a vocoder with no native handle reports state 3 straight away,
        // without opening a socket or starting threads.
        if (this.callsign.isEmpty()) {
            this.notifyState(3);
        } else if (this.vocoder.handle == 0L) {
            this.notifyState(3);
        } else {
            try {
                // Host lookup can block and can throw. Any Throwable up to the thread starts lands
                // in the catch block, which closes the socket and reports state 3.
                this.serverAddress = InetAddress.getByName(host);
                DatagramSocket socket = new DatagramSocket();
                socket.setSoTimeout(500);
                this.socket = socket;
                this.notifyState(0);
                this.sendPacket(this.buildConnectPacket());
                // running must be true before the threads start, because each worker loop tests it
                // on entry and would exit at once otherwise.
                this.running = true;
                this.rxThread = new Thread(new P25Worker(this, 0), "p25-rx");
                this.pingThread = new Thread(new P25Worker(this, 1), "p25-ping");
                this.playbackThread = new Thread(new P25Worker(this, 2), "p25-playback");
                this.rxThread.start();
                this.pingThread.start();
                this.playbackThread.start();
                this.notifyState(1);
                String msg = "P25 直连 " + host + ":" + port;
                RadioCallbacks callbacks = this.callbacks;
                if (callbacks != null) {
                    MainActivity.appendLog(callbacks.activity, msg);
                }
            } catch (Throwable throwable) {
                // Takes the field and then nulls it, so other threads never see a socket that is
                // being closed.
                DatagramSocket socket = this.socket;
                this.socket = null;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Throwable ignored) {
                    }
                }

                String msg = throwable.getMessage() != null ? throwable.getMessage() : String.valueOf(throwable);
                RadioCallbacks callbacks = this.callbacks;
                if (callbacks != null) {
                    MainActivity.appendLog(callbacks.activity, "P25 直连失败: " + msg);
                }
                this.notifyState(3);
            }
        }
    }

    // 0xF0 followed by the callsign, space-padded to 10 bytes.
    public final byte[] buildConnectPacket() {
        byte[] packet = new byte[11];
        packet[0] = -16;
        byte[] nameBytes = this.callsign.getBytes(StandardCharsets.US_ASCII);
        // A callsign longer than 10 ASCII bytes is truncated. A shorter one is padded with spaces,
        // so "AB1C" fills bytes 1 to 4 and bytes 5 to 10 become 0x20.
        int writeLen = Math.min(10, nameBytes.length);
        System.arraycopy(nameBytes, 0, packet, 1, writeLen);
        int padStart = 1 + writeLen;

        for (int i = padStart; i < packet.length; i++) {
            packet[i] = 32;
        }
        return packet;
    }

    // The packet type decides where the 11-byte voice frame starts; 0x80 ends a transmission.
    public final void handlePacket(int length, byte[] packet) {
        // The command byte is read unsigned, so 0x80 compares as 128 and not as -128.
        int commandId = packet[0] & 255;
        int payloadOffset;
        switch (commandId) {
            case 98:
                payloadOffset = 10;
                break;
            case 99:
                payloadOffset = 1;
                break;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
                payloadOffset = 5;
                break;
            case 106:
                payloadOffset = 4;
                break;
            case 107:
                payloadOffset = 10;
                break;
            case 108:
                payloadOffset = 1;
                break;
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
                payloadOffset = 5;
                break;
            case 115:
                payloadOffset = 4;
                break;
            default:
                if (commandId == 128) {
                    // The end marker is recorded under queueLock, so the playback worker sees it
                    // together with the queue state it reads under the same lock.
                    synchronized (this.queueLock) {
                        this.transmissionEnded = true;
                    }

                    return;
                }

                payloadOffset = -1;
        }

        // The whole 11-byte frame must fit after the offset. For example, command 100 with offset
        // 5 needs a length of at least 16. Unknown commands and short packets fall through and are
        // ignored.
        if (payloadOffset >= 0 && length >= payloadOffset + 11) {
            if (commandId == 101) {
                readUnitId(packet);
            }

            if (commandId == 102) {
                // Only type 102 packets set streamId. The playback worker uses it to name the
                // talker and to tag the saved recording.
                this.streamId = readUnitId(packet);
            }

            // The first frame after a flush starts a new transmission. It resets the vocoder
            // state, stamps the start time and clears the end flag before decoding.
            if (this.silenceSince == 0L) {
                this.vocoder.reset();
                this.silenceSince = System.currentTimeMillis();
                this.transmissionEnded = false;
            }

            byte[] frameData = Arrays.copyOfRange(packet, payloadOffset, payloadOffset + 11);
            short[] pcm = new short[160];
            // A frame that fails to decode is dropped without updating lastAudioTime. silenceSince
            // stays set, so the transmission still counts as started.
            if (!this.vocoder.decode(frameData, pcm)) {
                return;
            }

            this.lastAudioTime = System.currentTimeMillis();
            synchronized (this.queueLock) {
                this.audioQueue.addLast(pcm);

                // Drops the oldest frames beyond 30. At the playback worker's 20 ms per frame,
                // this holds queued audio to about 600 ms.
                while (this.audioQueue.size() > 30) {
                    this.audioQueue.removeFirst();
                }
            }
        }
    }

    public final boolean isConnected() {
        return this.running && this.socket != null;
    }

    /**
     * Does nothing when the socket or address is null, as after disconnect. Send errors are logged
     * rather than thrown, so the keep-alive loop keeps running.
     */
    public final void sendPacket(byte[] data) {
        try {
            DatagramSocket socket = this.socket;
            InetAddress address = this.serverAddress;
            if (socket != null && address != null) {
                DatagramPacket packet = new DatagramPacket(data, data.length, address, this.port);
                socket.send(packet);
            }
        } catch (Throwable t) {
            String msg = GeneralUtils.appendObject("P25 发送失败: ", t);
            RadioCallbacks callbacks = this.callbacks;
            if (callbacks != null) {
                MainActivity.appendLog(callbacks.activity, msg);
            }
        }
    }

    /**
     * Updates the activity's connected and connecting flags on the calling thread, then posts a
     * StateTask for the UI. Without callbacks, nothing happens. States used here are 0 while
     * connecting, 1 after the threads start, 2 after disconnect and 3 on failure.
     */
    public final void notifyState(int state) {
        RadioCallbacks callbacks = this.callbacks;
        if (callbacks != null) {
            boolean connected = state == 1;
            MainActivity activity = callbacks.activity;
            MainActivity.setP25Connected(activity, connected);
            MainActivity.setP25Connecting(activity, state == 0);
            MainActivity.postToUi(activity, new StateTask(state, 3, callbacks));
        }
    }

    public final void disconnect() {
        this.running = false;
        this.paused = false;
        // Thread references are cleared before interrupting, so a following connect never sees the
        // old threads.
        Thread rx = this.rxThread;
        Thread ping = this.pingThread;
        Thread playback = this.playbackThread;
        this.rxThread = null;
        this.pingThread = null;
        this.playbackThread = null;
        if (rx != null) {
            rx.interrupt();
        }

        if (ping != null) {
            ping.interrupt();
        }

        if (playback != null) {
            playback.interrupt();
        }

        DatagramSocket socket = this.socket;
        this.socket = null;
        // Closing the socket makes a blocked receive throw. The receive loop then sees running
        // false or a changed socket and exits.
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
        }

        synchronized (this.queueLock) {
            this.audioQueue.clear();
        }

        // Because connect calls disconnect first, every connect attempt reports state 2 before it
        // reports 0 or 3.
        this.notifyState(2);
    }

    static {
        byte[][] init = new byte[][]{
                hexToBytes("6202020c0b1264000080000000000000000000000000"),
                hexToBytes("6300000000000000000000000002"),
                hexToBytes("6400000000000000000000000000000002"),
                hexToBytes("6500000000000000000000000000000002"),
                hexToBytes("6600000000000000000000000000000002"),
                hexToBytes("67f09d6a00000000000000000000000002"),
                hexToBytes("6819d42600000000000000000000000002"),
                hexToBytes("69e0eb7b00000000000000000000000002"),
                hexToBytes("6a000002000000000000000000000000"),
                hexToBytes("6b02020c0b1264000080000000000000000000000000"),
                hexToBytes("6c00000000000000000000000002"),
                hexToBytes("6d00000000000000000000000000000002"),
                hexToBytes("6e00000000000000000000000000000002"),
                hexToBytes("6f00000000000000000000000000000002"),
                hexToBytes("7000000000000000000000000000000002"),
                hexToBytes("71acb8a400000000000000000000000002"),
                hexToBytes("729bdc7500000000000000000000000002"),
                hexToBytes("73000002000000000000000000000000")
        };
        initFrames = init;
    }
}
