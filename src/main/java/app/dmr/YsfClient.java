/*
 * Manages one UDP session with a YSF reflector. connect normalizes the callsign, sends a poll and
 * requires a reply starting with YSFPREFLECTOR, then starts three YsfWorker threads: receive, poll
 * and playback. Those threads share running, paused, socket, the audio queue guarded by queueLock,
 * and lastRxTime, lastVoiceNanos and remoteCallsign, which track the current incoming call.
 * endSession closes a call, teardown stops everything, and every state change reaches the listener
 * through notifyState.
 */
package app.dmr;

import app.state.StateTask;
import app.util.GeneralUtils;
import cn.pelredex.dmr.MainActivity;
import cn.pelredex.dmr.YsfCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;

public final class YsfClient {
    public final Object monitor;
    public final Object queueLock;
    /**
     * Holds 160-sample PCM frames. The receive thread appends to it and the playback thread polls
     * it, both only while holding queueLock.
     */
    public final ArrayDeque audioQueue;
    public final short[] frameBuffer;
    public final YsfCodec codec;
    public volatile boolean running;
    public volatile boolean paused;
    public volatile DatagramSocket socket;
    public volatile Thread rxThread;
    public volatile Thread pingThread;
    public volatile Thread playbackThread;
    public volatile String myCallsign;
    public volatile String remoteCallsign;
    public volatile int port;
    public volatile InetAddress address;
    /**
     * Wall-clock time in milliseconds when the current incoming call began; 0 means no call is
     * active.
     */
    public volatile long lastRxTime;
    /**
     * nanoTime of the last accepted YSFD frame. An end frame resets it to 0, which lets playback
     * drain the queue and end the call without waiting.
     */
    public volatile long lastVoiceNanos;
    public volatile RadioCallbacks listener;
    public volatile int retryCount;
    public volatile int errorCount;

    public YsfClient() {
        monitor = new Object();
        queueLock = new Object();
        audioQueue = new ArrayDeque();
        frameBuffer = new short[800];
        codec = new YsfCodec();
        port = 42000;
        myCallsign = "";
        lastRxTime = 0L;
        lastVoiceNanos = 0L;
        remoteCallsign = "";
    }

    /**
     * Builds the 14-byte poll: "YSFP", then the callsign cut to 10 characters and padded with
     * spaces. For "ABC12", bytes 4–8 hold the callsign and bytes 9–13 are spaces. A null value
     * throws at length().
     */
    public static byte[] buildPollPacket(String value) {
        String callsign = value;
        if (callsign.length() > 10) {
            callsign = callsign.substring(0, 10);
        }
        byte[] packet = new byte[14];
        Charset charset = StandardCharsets.US_ASCII;
        System.arraycopy("YSFP".getBytes(charset), 0, packet, 0, 4);
        byte[] callsignBytes = callsign.getBytes(charset);
        int copyLen = Math.min(10, callsignBytes.length);
        System.arraycopy(callsignBytes, 0, packet, 4, copyLen);
        int i = copyLen + 4;
        while (i < 14) {
            packet[i] = 32;
            i++;
        }
        return packet;
    }

    public static byte[] padCallsign(String value) {
        byte[] padded = new byte[10];
        Arrays.fill(padded, (byte) 32);
        // Null gives all spaces. Otherwise the value is trimmed, uppercased and reduced to A–Z,
        // 0–9 and '/', so " ab-1/p " becomes "AB1/P" plus five spaces.
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9/]", "");
        byte[] src = normalized.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(src, 0, padded, 0, Math.min(10, src.length));
        return padded;
    }

    public final void connect(int port, String host, String callsign) {
        // Stopping any previous session first makes connect repeatable; that teardown also reports
        // state 2 before the new attempt.
        teardown();
        this.port = port;
        myCallsign = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9/]", "");
        if (myCallsign.isEmpty()) {
            notifyState(3);
            return;
        }
        // Without a native codec handle the connection fails.
        if (codec.handle == 0) {
            notifyState(3);
            return;
        }
        try {
            address = InetAddress.getByName(host);
            DatagramSocket socket = new DatagramSocket();
            // The 3 s timeout bounds the handshake: with no reply, receive throws and the catch
            // reports failure.
            socket.setSoTimeout(3000);
            this.socket = socket;
            notifyState(0);
            byte[] poll = buildPollPacket(myCallsign);
            socket.send(new DatagramPacket(poll, poll.length, address, port));
            byte[] response = new byte[64];
            DatagramPacket packet = new DatagramPacket(response, response.length);
            socket.receive(packet);
            String reply = new String(response, 0, packet.getLength(), StandardCharsets.US_ASCII);
            if (!reply.startsWith("YSFPREFLECTOR")) {
                throw new IllegalStateException("YSF 反射器无响应: " + reply.trim());
            }
            // Lowered to 1 s so the receive thread wakes every second to check for silent calls
            // and shutdown.
            socket.setSoTimeout(1000);
            // This must be true before the threads start, because each worker loop exits as soon
            // as it reads false.
            this.running = true;
            rxThread = new Thread(new YsfWorker(this, 0), "ysf-rx");
            pingThread = new Thread(new YsfWorker(this, 1), "ysf-ping");
            playbackThread = new Thread(new YsfWorker(this, 2), "ysf-playback");
            this.rxThread.start();
            this.pingThread.start();
            this.playbackThread.start();
            notifyState(1);
            String connectedMessage = "YSF 直连 " + host + ":" + port;
            RadioCallbacks listener = this.listener;
            if (listener != null) {
                MainActivity.appendLog(listener.activity, connectedMessage);
            }
        } catch (Throwable e) {
            // This reads the field, so whatever socket was stored before the failure is closed and
            // cleared.
            DatagramSocket failed = socket;
            socket = null;
            if (failed != null) {
                try {
                    failed.close();
                } catch (Throwable ignored) {
                }
            }
            String failureMessage = String.valueOf(e.getMessage() != null ? e.getMessage() : e);
            RadioCallbacks listener = this.listener;
            if (listener != null) {
                MainActivity.appendLog(listener.activity, "YSF 直连失败: " + failureMessage);
            }
            notifyState(3);
        }
    }

    /**
     * The lastRxTime guard plus synchronization means that when the receive and playback threads
     * both detect a call's end, only the first reports it. Seconds round down with a floor of 1,
     * so 2,700 ms gives 2 and 400 ms gives 1.
     */
    public final synchronized void endSession() {
        if (lastRxTime == 0) {
            return;
        }
        int seconds = (int) ((System.currentTimeMillis() - lastRxTime) / 1000);
        if (seconds == 0) {
            seconds = 1;
        }
        RadioCallbacks listener = this.listener;
        if (listener != null) {
            listener.endRxCall(seconds, remoteCallsign);
        }
        synchronized (queueLock) {
            audioQueue.clear();
        }
        lastRxTime = 0L;
        lastVoiceNanos = 0L;
        remoteCallsign = "";
    }

    public final boolean isConnected() {
        return running && socket != null;
    }

    public final void sendPacket(byte[] packet) {
        DatagramSocket socket;
        try {
            // Reading the socket once into a local stops a concurrent teardown from nulling it
            // between the check and the send. A send on a closed socket throws and is only logged.
            socket = this.socket;
            if (socket == null) {
                return;
            }
            if (address == null) {
                return;
            }
            DatagramPacket datagram = new DatagramPacket(packet, packet.length, address, port);
            socket.send(datagram);
        } catch (Throwable e) {
            String errorMessage = GeneralUtils.appendObject("YSF 发送失败: ", e);
            RadioCallbacks listener = this.listener;
            if (listener != null) {
                MainActivity.appendLog(listener.activity, errorMessage);
            }
        }
    }

    // state: 0 connecting, 1 connected, 2 disconnected, 3 failed
    public final void notifyState(int state) {
        RadioCallbacks listener = this.listener;
        if (listener != null) {
            // Only state 1 sets connected and only state 0 sets connecting, so states 2 and 3
            // clear both flags.
            boolean connected = state == 1;
            MainActivity activity = listener.activity;
            MainActivity.setYsfConnected(activity, connected);

            boolean connecting = state == 0;
            MainActivity.setYsfConnecting(activity, connecting);

            MainActivity.runOnUi(activity, new StateTask(state, 2, listener));
        }
    }

    public final void teardown() {
        Thread rx;
        Thread ping;
        Thread playback;
        // running goes false first so every worker loop sees it on its next check. The thread
        // fields are cleared so a later connect starts fresh.
        running = false;
        paused = false;
        rx = rxThread;
        ping = pingThread;
        playback = playbackThread;
        playbackThread = null;
        pingThread = null;
        rxThread = null;
        if (rx != null) {
            rx.interrupt();
        }
        if (ping != null) {
            ping.interrupt();
        }
        if (playback != null) {
            playback.interrupt();
        }
        // Closing the socket makes the receive thread's blocked receive throw. Its loop then exits
        // because the socket no longer matches client.socket.
        DatagramSocket closing = socket;
        socket = null;
        if (closing != null) {
            try {
                closing.close();
            } catch (Throwable ignored) {
            }
        }
        synchronized (queueLock) {
            audioQueue.clear();
        }
        notifyState(2);
    }
}
