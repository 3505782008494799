/*
 * Keeps a client's link to a voice room server over an OkHttp WebSocket. connect opens the socket,
 * and handleText routes the server's JSON text to the member list, push-to-talk arbitration and
 * private duplex call state. sendAudio wraps each audio frame in a 5-byte header. Shared volatile
 * flags (connected, joined, duplex, ringing, pttHeld, granted, pttGranted) hold session and call
 * state, and disconnect, leave and resetCallState clear them together. Round-trip times from
 * presence/pong and WebSocket queue sizes are smoothed under lock, and adaptBitrate maps them to
 * one of BITRATE_STEPS. UI feedback goes through listener to MainActivity.
 */
package cn.pelredex.dmr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dmr.StateRunnable;
import app.dmr.RadioCallbacks;
import app.dmr.TimeoutTask;
import app.dmr.StatusUpdateTask;
import app.dmr.UserPresence;

public final class DuplexCallClient {
    /**
     * Allowed rates in bits per second, in ascending order. adaptBitrate raises the rate through
     * them one entry at a time, and applyBitrate clamps to entries 0 and 4.
     */
    public static final int[] BITRATE_STEPS = {12000, 16000, 24000, 32000, 48000};

    /**
     * May be null; most methods read it into a local and check it before use.
     */
    public volatile RadioCallbacks listener;
    public final Handler handler;
    public final OkHttpClient httpClient;
    /** dmrId → callsign of the room's members. */
    public final ConcurrentHashMap<Integer, String> memberCallsigns;
    /**
     * timeoutHandler carries joinTimeout and handler carries pttHoldTimeout; both run on the main
     * looper, so removeCallbacks must use the matching handler.
     */
    public final Handler timeoutHandler;
    public final TimeoutTask pttHoldTimeout;
    public final TimeoutTask joinTimeout;
    /**
     * Guards bitrate changes and the smoothed estimates (smoothedRttMs, jitterMs,
     * smoothedQueuedBytes, lastRttSampleTime) shared by updateRtt, updateQueueDelay, adaptBitrate
     * and applyBitrate.
     */
    public final Object lock;
    /**
     * When true, applyBitrate caps the rate at 32000 and the best adaptBitrate tier targets 32000
     * instead of 48000.
     */
    public final boolean lowRamDevice;

    public volatile WebSocket socket;
    /** Listener of the latest socket; its sessionId tags this link's status events. */
    public volatile RoomSocketListener link;
    public volatile FmoOpus opusDecoder;

    /**
     * Set by sendPresence; a "pong" in handleText subtracts it from the current time to get the
     * round-trip sample.
     */
    public volatile long lastSendTime;
    public long lastRxPacketTime;
    public volatile long lastRecvTime;
    public long lastBitrateChangeTime;

    /**
     * sendText and sendAudio send nothing while connected is false. joined and mediaReady become
     * true only on a "joined" message.
     */
    public volatile boolean connected;
    public volatile boolean mediaReady;
    public volatile boolean joined;

    public volatile int localDmrId;
    public volatile String room = "hrb48k";
    public volatile int bitrate;

    public volatile boolean duplex;
    public volatile boolean ringing;
    public volatile int peerDmrId;
    public volatile String peerCallsign = "";

    /**
     * pttGranted lets sendAudio send in PTT mode, granted records that the server gave the floor
     * (so a release must be sent), and pttHeld is the local button state.
     */
    public volatile boolean pttGranted;
    public volatile boolean granted;
    public volatile boolean pttHeld;

    public long lastRttSampleTime;
    /**
     * Incremented by every connect, so each link gets its own number.
     */
    public volatile int sessionId;

    /**
     * A value of 0 means no sample yet: the first sample is taken as is, and later samples are
     * blended in.
     */
    public double smoothedRttMs;
    public double jitterMs;
    public double smoothedQueuedBytes;
    public double rxGapMs;
    public volatile int rxPacketCount;

    public DuplexCallClient(Context context) {
        this.memberCallsigns = new ConcurrentHashMap<Integer, String>();
        this.handler = new Handler(Looper.getMainLooper());
        this.timeoutHandler = new Handler(Looper.getMainLooper());
        this.pttHoldTimeout = new TimeoutTask(this, 0);
        this.joinTimeout = new TimeoutTask(this, 1);
        this.lock = new Object();
        context.getApplicationContext();
        boolean lowRam = false;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null && activityManager.isLowRamDevice()) {
                lowRam = true;
            }
        } catch (Throwable ignored) {
        }
        this.lowRamDevice = lowRam;
        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
        okClientBuilder.connectTimeout(10L, TimeUnit.SECONDS);
        // A read timeout of 0 disables it, so a quiet room does not close the socket; the 20 s
        // pings keep the link checked instead.
        okClientBuilder.readTimeout(0L, TimeUnit.MILLISECONDS);
        okClientBuilder.pingInterval(20L, TimeUnit.SECONDS);
        this.httpClient = okClientBuilder.build();
    }

    /**
     * Opens the room socket to url (the room server's ws:// address from the settings). The join
     * goes out from RoomSocketListener.onOpen; a join that gets no answer within 10 s is reported by
     * joinTimeout.
     */
    public final void connect(String url, String room, int dmrId, String callsign, String name, int essid, String password) {
        // Tears down any previous socket, pending timeouts and decoder first, so only one link is
        // live at a time.
        disconnect();
        // The new number goes to RoomSocketListener, and postCallStatus tags events with it.
        int session = ++this.sessionId;
        this.rxPacketCount = 0;
        this.lastRxPacketTime = 0L;
        // A new connection measures afresh from the start bitrate; the old link's figures would
        // hold it down for good.
        this.smoothedRttMs = this.jitterMs = this.rxGapMs = 0.0d;
        this.lastRttSampleTime = 0L;
        // bitrate 0 makes adaptBitrate return early until a positive rate is applied.
        this.bitrate = 0;
        this.localDmrId = dmrId;
        // A null or empty room keeps the previous room name.
        if (room != null && !room.isEmpty()) this.room = room;
        this.opusDecoder = new FmoOpus(48000);
        this.memberCallsigns.clear();
        RoomSocketListener roomListener = new RoomSocketListener(this, session, dmrId, callsign, name, essid, password);
        this.link = roomListener;
        // Set before the socket is created and set back to false if newWebSocket throws.
        this.connected = true;
        postCallStatus(0, "connecting");
        try {
            this.socket = this.httpClient.newWebSocket(new Request.Builder().url(url).build(), roomListener);
        } catch (Throwable th) {
            this.connected = false;
            postCallStatus(3, "connection failed: " + th.getMessage());
            return;
        }
        // Armed only after the socket was created. A "joined" message, disconnect or leave removes
        // it.
        this.timeoutHandler.postDelayed(this.joinTimeout, 10000L);
    }

    /** Rings another member for a private duplex call; the server answers "ringing", then "active" or "declined". */
    public final void startDuplexCall(int peerId, String callsign) {
        // The peer is stored before sending, so later "duplex" messages and endDuplexCall know the
        // peer; a null callsign becomes "". If not connected, sendText drops the request without
        // an error.
        try {
            this.peerDmrId = peerId;
            this.peerCallsign = callsign == null ? "" : callsign;
            JSONObject json = new JSONObject();
            json.put("type", "duplex");
            json.put("state", "call");
            json.put("target", peerId);
            sendText(json.toString());
        } catch (Throwable th) {
            showToast("duplex call failed: " + th);
        }
    }

    /**
     * Text from the room server: "joined" (with the member list), "members", "ptt", "duplex",
     * "pong" (answer to presence) and "error".
     */
    public static void handleText(DuplexCallClient client, String text) {
        JSONObject message;
        try {
            // Text that is not valid JSON is dropped without notice; a missing type becomes "" and
            // matches no branch.
            message = new JSONObject(text);
        } catch (Throwable th) {
            return;
        }
        String type = message.optString("type", "");
        if ("joined".equals(type) || "members".equals(type)) {
            JSONArray members = message.optJSONArray("members");
            ArrayList<UserPresence> online = new ArrayList<UserPresence>();
            // The callsign map is replaced only when a "members" array is present. Entries that
            // are null or have no positive dmrId are skipped, so [{dmrId:0},{dmrId:12}] yields one
            // member.
            if (members != null) {
                client.memberCallsigns.clear();
                long now = System.currentTimeMillis();
                for (int i = 0; i < members.length(); i++) {
                    JSONObject m = members.optJSONObject(i);
                    if (m == null || m.optInt("dmrId", 0) <= 0) continue;
                    client.memberCallsigns.put(m.optInt("dmrId"), m.optString("callsign", ""));
                    online.add(new UserPresence(m.optInt("dmrId"), m.optString("callsign", ""), now));
                }
            }
            // Only "joined" ends the join wait and marks the session ready; "members" just
            // refreshes the list.
            if ("joined".equals(type)) {
                client.timeoutHandler.removeCallbacks(client.joinTimeout);
                client.joined = true;
                client.mediaReady = true;
                client.postCallStatus(1, "connected");
            }
            RadioCallbacks callbacks = client.listener;
            if (callbacks != null) {
                // The list is handed to the activity on the UI thread; without a members array an
                // empty list is posted.
                MainActivity.runOnUi(callbacks.activity, () -> MainActivity.setOnlineUsers(callbacks.activity, online));
            }
        } else if ("ptt".equals(type)) {
            handlePttState(client, message);
        } else if ("duplex".equals(type)) {
            handleCallState(client, message);
        } else if ("pong".equals(type)) {
            // The sample assumes the pong answers the latest presence: sent at 1000 ms and
            // answered at 1180 ms gives 180 ms.
            long now = System.currentTimeMillis();
            updateRtt(client, now - client.lastSendTime);
            client.adaptBitrate(now);
        } else if ("error".equals(type)) {
            // A server error tears the link down first, then reports state 3 with the server's
            // message or "error".
            client.disconnect();
            client.postCallStatus(3, message.optString("message", "error"));
        }
    }

    public final boolean isSessionReady() {
        return this.connected && this.joined && this.socket != null;
    }

    public final void setPttPressed(boolean pressed) {
        // A press during a duplex call is refused with an event and nothing is sent.
        if (pressed) {
            if (this.duplex) {
                this.listener.postEvent(2, this.peerCallsign, "双工通话中不能按 PTT");
                return;
            }
            // pttHeld is set before the request, so a grant arriving at once is accepted. The 1400
            // ms hold timeout is re-armed on every press; handlePttState cancels it on any grant,
            // denial, other station's activity or release.
            this.pttHeld = true;
            sendPtt(true);
            this.handler.removeCallbacks(this.pttHoldTimeout);
            this.handler.postDelayed(this.pttHoldTimeout, 1400L);
            return;
        }
        // A release before any grant sends nothing here; if the grant arrives later,
        // handlePttState sees pttHeld false and releases it at once.
        this.pttHeld = false;
        this.handler.removeCallbacks(this.pttHoldTimeout);
        if (this.granted) {
            this.granted = false;
            this.pttGranted = false;
            sendPtt(false);
        }
    }

    /**
     * Answers an incoming "ring" by accepting or declining it.
     */
    public final void sendDuplexAnswer(boolean accept) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "duplex");
            json.put("state", accept ? "accept" : "decline");
            sendText(json.toString());
        } catch (Throwable th) {
            showToast("duplex answer failed: " + th);
        }
    }

    public final void endDuplexCall() {
        // The peer is read before resetCallState clears it, so the listener update still names the
        // peer.
        int peerId = this.peerDmrId;
        String callsign = this.peerCallsign;
        // Still ringing means the call was never answered, so it is reported as cancelled rather
        // than ended.
        String reason = this.ringing ? "cancelled" : "ended";
        try {
            JSONObject json = new JSONObject();
            json.put("type", "duplex");
            json.put("state", "end");
            json.put("reason", reason);
            sendText(json.toString());
        } catch (Throwable th) {
            showToast("duplex end failed: " + th);
        }
        // Local state is reset and the listener told even if sending failed.
        resetCallState();
        this.listener.postUpdate(0, peerId, callsign, reason);
    }

    /**
     * Clears call and PTT flags only; connection flags and the socket are left as they are.
     */
    public final void resetCallState() {
        this.duplex = false;
        this.ringing = false;
        this.peerDmrId = 0;
        this.peerCallsign = "";
        this.pttGranted = false;
        this.granted = false;
        this.pttHeld = false;
    }

    public final void showToast(String message) {
        RadioCallbacks callbacks = this.listener;
        if (callbacks != null) {
            MainActivity.showMessage(callbacks.activity, message);
        }
    }

    /**
     * State codes used here: 0 for connecting or not connected, 1 for connected, 3 for a failure.
     */
    public final void postCallStatus(int state, String message) {
        RadioCallbacks callbacks = this.listener;
        if (callbacks != null) {
            // The event carries the session generation, which StatusUpdateTask matches against the active link's sessionId.
            MainActivity.runOnUi(callbacks.activity, new StatusUpdateTask(callbacks, this.sessionId, state, message));
        }
    }

    /**
     * Reads the socket once into a local, so a concurrent disconnect cannot null it between the
     * check and the send.
     */
    public final void sendText(String text) {
        WebSocket webSocket = this.socket;
        if (this.connected && webSocket != null) {
            try {
                webSocket.send(text);
            } catch (Throwable th) {
                // A throwing send is treated like a socket failure for that same socket.
                onSocketFailure(webSocket, th);
            }
        }
    }

    /**
     * The "active" boolean tells pressing from releasing; the "state" field is always "active".
     */
    public final void sendPtt(boolean active) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "ptt");
            json.put("state", "active");
            json.put("active", active);
            sendText(json.toString());
        } catch (Throwable th) {
            showToast("json send failed: " + th);
        }
    }

    public final void sendPresence() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "presence");
            // The server's "pong" to this gives the round-trip time.
            this.lastSendTime = System.currentTimeMillis();
            sendText(json.toString());
        } catch (Throwable ignored) {
        }
    }

    public final void sendAudio(byte[] frame) {
        WebSocket webSocket = this.socket;
        // Frames are sent only during a duplex call or after a PTT grant; otherwise they are
        // dropped.
        if (this.connected && webSocket != null && (this.duplex || this.pttGranted)) {
            // Example: an 80-byte frame from DMR id 1234567 (0x12D687) in duplex becomes an
            // 85-byte packet starting 2, 0x00, 0x12, 0xD6, 0x87.
            int length = frame.length + 5;
            byte[] packet = new byte[length];
            // Header: mode (2 = duplex, 1 = PTT) followed by the big-endian local DMR id
            packet[0] = (byte) (this.duplex ? 2 : 1);
            int dmrId = this.localDmrId;
            packet[1] = (byte) (dmrId >> 24);
            packet[2] = (byte) (dmrId >> 16);
            packet[3] = (byte) (dmrId >> 8);
            packet[4] = (byte) dmrId;
            System.arraycopy(frame, 0, packet, 5, frame.length);
            long queuedBefore;
            synchronized (webSocket) {
                // The queue size before sending, plus this packet's length, estimates the peak
                // backlog; the size read after sending gives a second sample. Both feed the
                // smoothed queue.
                queuedBefore = webSocket.queueSize();
            }
            updateQueueDelay(queuedBefore + length);
            try {
                byte[] copy = Arrays.copyOf(packet, length);
                webSocket.send(ByteString.of(copy));
            } catch (Throwable th) {
                onSocketFailure(webSocket, th);
            }
            long queuedAfter;
            synchronized (webSocket) {
                queuedAfter = webSocket.queueSize();
            }
            updateQueueDelay(queuedAfter);
        }
    }

    public final void adaptBitrate(long now) {
        synchronized (this.lock) {
            int current = this.bitrate;
            // No decision is made until a positive bitrate is set and at least one RTT sample
            // exists.
            if (current <= 0 || this.lastRttSampleTime == 0L) {
                return;
            }
            // smoothedQueuedBytes holds a smoothed count of queued bytes; this turns it into milliseconds
            // of audio at the current rate. Example: 6000 bytes at 24000 bps is 6000 * 8000 /
            // 24000 = 2000 ms.
            double queueMs = current > 0 ? (this.smoothedQueuedBytes * 8000.0d) / current : 0.0d;
            double rtt = this.smoothedRttMs;
            int target;
            String reason;
            // Tiers are checked worst first, and any one metric over its limit selects the tier.
            // Example: rtt 200, jitter 30, queue 100, gap 0 fails only the rtt>180 test, so target
            // is 32000.
            if (rtt > 700.0d || this.jitterMs > 260.0d || queueMs > 2500.0d || this.rxGapMs > 300.0d) {
                target = 12000;
                reason = String.format(Locale.US, "critical rtt=%.0fms jitter=%.0fms queue=%.0fms rxgap=%.0fms", Double.valueOf(rtt), Double.valueOf(this.jitterMs), Double.valueOf(queueMs), Double.valueOf(this.rxGapMs));
            } else if (rtt > 450.0d || this.jitterMs > 160.0d || queueMs > 1500.0d || this.rxGapMs > 180.0d) {
                target = 16000;
                reason = String.format(Locale.US, "poor rtt=%.0fms jitter=%.0fms queue=%.0fms rxgap=%.0fms", Double.valueOf(rtt), Double.valueOf(this.jitterMs), Double.valueOf(queueMs), Double.valueOf(this.rxGapMs));
            } else if (rtt > 300.0d || this.jitterMs > 105.0d || queueMs > 900.0d || this.rxGapMs > 110.0d) {
                target = 24000;
                reason = String.format(Locale.US, "fair rtt=%.0fms jitter=%.0fms queue=%.0fms rxgap=%.0fms", Double.valueOf(rtt), Double.valueOf(this.jitterMs), Double.valueOf(queueMs), Double.valueOf(this.rxGapMs));
            } else if (rtt > 180.0d || this.jitterMs > 55.0d || queueMs > 450.0d || this.rxGapMs > 70.0d) {
                target = 32000;
                reason = String.format(Locale.US, "good rtt=%.0fms jitter=%.0fms queue=%.0fms rxgap=%.0fms", Double.valueOf(rtt), Double.valueOf(this.jitterMs), Double.valueOf(queueMs), Double.valueOf(this.rxGapMs));
            } else {
                target = this.lowRamDevice ? 32000 : 48000;
                reason = String.format(Locale.US, "excellent rtt=%.0fms jitter=%.0fms queue=%.0fms rxgap=%.0fms", Double.valueOf(rtt), Double.valueOf(this.jitterMs), Double.valueOf(queueMs), Double.valueOf(this.rxGapMs));
            }
            // Decreases apply at once, even right after another change.
            if (target < current) {
                applyBitrate(target, reason);
                return;
            }
            // Increases wait at least 8 s after the last change, so a brief good spell does not
            // swing the rate up.
            if (target <= current || now - this.lastBitrateChangeTime < 8000L) {
                return;
            }
            // Raise the bitrate by a single step at a time
            int next = current;
            // Example: at 16000 with target 48000, the first step above 16000 is 24000, so only
            // that step is applied.
            for (int step : BITRATE_STEPS) {
                if (step > current && step <= target) {
                    next = step;
                    break;
                }
            }
            if (next > current) {
                applyBitrate(next, "stable · " + reason);
            }
        }
    }

    public final void applyBitrate(int requested, String reason) {
        // Example: 60000 becomes 48000, or 32000 on a low-RAM device; 8000 becomes 12000.
        int clamped = Math.max(BITRATE_STEPS[0], Math.min(BITRATE_STEPS[4], requested));
        if (this.lowRamDevice) {
            clamped = Math.min(32000, clamped);
        }
        synchronized (this.lock) {
            // An unchanged rate returns before the timestamp or UI are touched, so the 8 s
            // increase gate is not restarted.
            if (clamped == this.bitrate) {
                return;
            }
            this.bitrate = clamped;
            // adaptBitrate measures its 8 s wait for increases from this time.
            this.lastBitrateChangeTime = System.currentTimeMillis();
        }
        // The UI and encoder are updated outside lock, after the new rate is stored.
        RadioCallbacks callbacks = this.listener;
        if (callbacks != null) {
            MainActivity activity = callbacks.activity;
            MainActivity.setNetworkBitrate(activity, clamped);
            if (MainActivity.getOpusEncoder(activity) != null) {
                MainActivity.getOpusEncoder(activity).setBitrate(clamped);
            }
            MainActivity.showMessage(activity, "网络 Opus 码率: " + (clamped / 1000) + " kbps");
            MainActivity.runOnUi(activity, new StateRunnable(callbacks, 0));
        }
        showToast("网络码率: " + (clamped / 1000) + " kbps · " + reason);
    }

    public static void updateRtt(DuplexCallClient client, long rttMs) {
        // Samples of 0 ms or less, or over 5000 ms, are dropped as implausible.
        if (rttMs <= 0 || rttMs > 5000) {
            return;
        }
        synchronized (client.lock) {
            long now = System.currentTimeMillis();
            // Jitter starts only from the second sample; the first has nothing to compare against.
            if (client.lastRttSampleTime > 0) {
                double sample = rttMs;
                double reference = client.smoothedRttMs;
                if (!(reference > 0.0d)) {
                    reference = sample;
                }
                // Deviation is measured against the smoothed RTT before this sample is blended in.
                double deviation = Math.abs(sample - reference);
                double previousJitter = client.jitterMs;
                client.jitterMs = previousJitter != 0.0d ? (previousJitter * 0.75d) + (deviation * 0.25d) : deviation;
            }
            double previousRtt = client.smoothedRttMs;
            // Both estimates weight the new sample by 0.25. Example: smoothed 200, sample 300
            // gives deviation 100 (jitter 0 becomes 100) and a new smoothed RTT of 225.
            client.smoothedRttMs = previousRtt == 0.0d ? rttMs : (previousRtt * 0.75d) + (rttMs * 0.25d);
            client.lastRttSampleTime = now;
        }
    }

    public final void updateQueueDelay(long queuedBytes) {
        if (queuedBytes < 0) {
            return;
        }
        synchronized (this.lock) {
            double sample = queuedBytes;
            double previous = this.smoothedQueuedBytes;
            // Example: previous 1000 bytes, sample 2000 bytes gives 0.7*1000 + 0.3*2000 = 1300.
            this.smoothedQueuedBytes = previous == 0.0d ? sample : (previous * 0.7d) + (0.3d * sample);
        }
    }

    public final void onSocketFailure(WebSocket webSocket, Throwable th) {
        // Failures from a replaced socket are ignored, so they cannot tear down the current link.
        if (this.connected && webSocket != null && webSocket == this.socket) {
            // Call state is read before disconnect clears it, so an ongoing or ringing call can be
            // reported as disconnected.
            boolean wasInCall = this.duplex || this.ringing;
            int peerId = this.peerDmrId;
            String callsign = this.peerCallsign;
            disconnect();
            if (wasInCall && this.listener != null) {
                this.listener.postUpdate(0, peerId, callsign, "disconnected");
            }
            postCallStatus(3, "connection failed: " + (th.getMessage() == null ? "socket write failed" : th.getMessage()));
        }
    }

    /**
     * Reports no status itself; callers post what fits.
     */
    public final void disconnect() {
        this.timeoutHandler.removeCallbacks(this.joinTimeout);
        this.handler.removeCallbacks(this.pttHoldTimeout);
        this.connected = false;
        this.joined = false;
        this.mediaReady = false;
        resetCallState();
        WebSocket webSocket = this.socket;
        this.socket = null;
        if (webSocket != null) {
            try {
                // cancel drops the connection at once, discarding queued messages, with no close
                // handshake.
                webSocket.cancel();
            } catch (Throwable ignored) {
            }
        }
        FmoOpus decoder = this.opusDecoder;
        this.opusDecoder = null;
        if (decoder != null) {
            try {
                decoder.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Runs the same teardown as disconnect, but says goodbye to the server first.
     */
    public final void leave(boolean reportStatus) {
        this.timeoutHandler.removeCallbacks(this.joinTimeout);
        this.handler.removeCallbacks(this.pttHoldTimeout);
        this.connected = false;
        this.joined = false;
        this.mediaReady = false;
        resetCallState();
        WebSocket webSocket = this.socket;
        // The field is cleared before sending, so sendText and sendAudio stop using the socket
        // while the leave goes out on the local reference.
        this.socket = null;
        if (webSocket != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "leave");
                json.put("room", this.room);
                webSocket.send(json.toString());
            } catch (Throwable ignored) {
            }
            try {
                // Code 1000 is a normal closure; close lets the queued leave message go out before
                // the socket shuts.
                webSocket.close(1000, "bye");
            } catch (Throwable ignored) {
            }
        }
        FmoOpus decoder = this.opusDecoder;
        this.opusDecoder = null;
        if (decoder != null) {
            try {
                decoder.close();
            } catch (Throwable ignored) {
            }
        }
        // The caller decides whether a "not connected" status should be shown.
        if (reportStatus) {
            postCallStatus(0, "not connected");
        }
    }

    public static void handleCallState(DuplexCallClient client, JSONObject message) {
        String state = message.optString("state", "");
        JSONObject peer = message.optJSONObject("peer");
        // A missing peer object gives id 0 and an empty callsign.
        int peerId = peer == null ? 0 : peer.optInt("dmrId", 0);
        String callsign = peer == null ? "" : peer.optString("callsign", "");
        // On "active" the call is live. pttGranted is set so sendAudio sends duplex frames, and
        // any pending PTT state is cleared.
        if ("active".equals(state)) {
            client.duplex = true;
            client.ringing = false;
            client.granted = false;
            client.pttHeld = false;
            client.peerDmrId = peerId;
            client.peerCallsign = callsign;
            client.pttGranted = true;
            client.listener.postUpdate(1, peerId, callsign, "已接通");
            return;
        }
        // An incoming call only notifies the listener; no state changes until the user answers
        // with sendDuplexAnswer.
        if ("ring".equals(state)) {
            client.listener.postUpdate(2, peerId, callsign, "双工呼叫");
            return;
        }
        // Confirms our own outgoing call is ringing; endDuplexCall will then report "cancelled".
        if ("ringing".equals(state)) {
            client.ringing = true;
            client.listener.postUpdate(3, peerId, callsign, "正在呼叫");
        } else if ("declined".equals(state) || "ended".equals(state)) {
            String reason = message.optString("reason", "");
            client.resetCallState();
            client.listener.postUpdate(0, peerId, callsign, reason);
        }
    }

    public static void handlePttState(DuplexCallClient client, JSONObject message) {
        String callsign = "";
        String state = message.optString("state", "");
        JSONObject holder = message.optJSONObject("holder");
        if (holder != null) {
            callsign = holder.optString("callsign", "");
        }
        // The holder names the station the message is about; a missing holder gives id 0 and an
        // empty callsign.
        int holderId = holder == null ? 0 : holder.optInt("dmrId", 0);
        if ("granted".equals(state)) {
            // Any answer to our request ends the hold timeout.
            client.handler.removeCallbacks(client.pttHoldTimeout);
            client.granted = true;
            if (!client.pttHeld) {
                // PTT was released before the grant arrived
                client.sendPtt(false);
                client.granted = false;
                client.pttGranted = false;
                return;
            } else {
                client.pttGranted = true;
                client.listener.postEvent(1, callsign, "已获得发射权");
                return;
            }
        }
        // The floor is busy, so every local PTT flag is cleared and the user must press again.
        if ("denied".equals(state)) {
            client.handler.removeCallbacks(client.pttHoldTimeout);
            client.granted = false;
            client.pttHeld = false;
            client.pttGranted = false;
            client.listener.postEvent(2, callsign, "对方正在发射，请稍后");
            return;
        }
        if ("active".equals(state)) {
            // Our own transmission echoed back changes nothing.
            if (holderId == client.localDmrId) {
                return;
            }
            // Another station took the floor, so local PTT state is dropped.
            client.handler.removeCallbacks(client.pttHoldTimeout);
            client.pttHeld = false;
            client.granted = false;
            client.pttGranted = false;
            client.listener.postEvent(3, callsign, "对方正在发射");
            return;
        }
        if ("released".equals(state)) {
            client.handler.removeCallbacks(client.pttHoldTimeout);
            client.pttHeld = false;
            client.granted = false;
            client.pttGranted = false;
            // Every release clears PTT state, but the idle notice is shown only when another
            // station released.
            if (holderId != client.localDmrId) {
                client.listener.postEvent(0, callsign, "频道空闲");
            }
        }
    }
}
