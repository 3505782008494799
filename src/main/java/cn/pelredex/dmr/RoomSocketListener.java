/*
 * Handles the events of one room WebSocket for a DuplexCallClient. On open it sends a JSON join
 * message, and text messages go to the client's handler. Binary frames are decoded from Opus to
 * PCM and posted to the main thread, while close or failure tears the client down and reports
 * status. Each callback first checks that the socket and session id still match the client's
 * current ones, so events from a replaced or older connection are ignored. Receipt times and the
 * jitter estimate are fields on the client and are shared with it.
 */
package cn.pelredex.dmr;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import session.VoiceFrameRunnable;

import app.dmr.RadioCallbacks;

/**
 * WebSocket 响应回调
 */
public final class RoomSocketListener extends WebSocketListener {
    /**
     * Session this listener was created for; every callback compares it with client.sessionId.
     */
    public final int sessionId;
    public final int dmrId;
    public final String callsign;
    public final String name;
    public final int essid;
    public final String password;
    public final DuplexCallClient client;

    public RoomSocketListener(DuplexCallClient client, int sessionId, int dmrId,
                           String callsign, String name,
                           int essid, String pwd) {
        this.client = client;
        this.sessionId = sessionId; this.dmrId = dmrId; this.callsign = callsign;
        this.name = name; this.essid = essid; this.password = pwd;
    }

    @Override
    public void onOpen(WebSocket ws, Response response) {
        if (ws != client.socket || sessionId != client.sessionId) return;
        client.lastRecvTime = System.currentTimeMillis();
        try {
            JSONObject o = new JSONObject();
            o.put("type", "join");
            o.put("room", client.room);
            o.put("dmrId", dmrId);
            // A missing callsign or password is sent as an empty string, and a missing name falls
            // back to the callsign.
            o.put("callsign", callsign != null ? callsign : "");
            o.put("name",     name != null ? name : callsign);
            o.put("essid",    essid);
            o.put("password", password != null ? password : "");
            ws.send(o.toString());
        } catch (Throwable t) {
            client.showToast("join send failed: " + t);
        }
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        if (ws != client.socket || sessionId != client.sessionId) return;
        client.lastRecvTime = System.currentTimeMillis();
        DuplexCallClient.handleText(client, text);
    }

    @Override
    public void onMessage(WebSocket ws, ByteString msg) {
        if (ws != client.socket || sessionId != client.sessionId) return;
        try {
            byte[] data = msg.toByteArray();
            // Frame layout for type 0x03: byte 0 is the type, bytes 5 to 12 hold an ASCII callsign
            // that is trimmed, and the Opus payload starts at byte 13. A blank callsign is shown
            // as "D-Star". These frames skip the jitter tracking and packet counting below.
            if (data.length >= 13 && data[0] == (byte) 0x03) {
                String cs = new String(data, 5, 8, StandardCharsets.US_ASCII).trim();
                int opusLen = data.length - 13;
                byte[] opusDs = new byte[opusLen];
                System.arraycopy(data, 13, opusDs, 0, opusLen);
                short[] pcm = client.opusDecoder == null ? null : client.opusDecoder.decode(960, opusDs);
                if (pcm != null && client.listener != null) {
                    RadioCallbacks listener = client.listener;
                    MainActivity.postToMain(listener.activity,
                            new VoiceFrameRunnable(listener, 0, cs.isEmpty() ? "D-Star" : cs, pcm, 3));
                }
                return;
            }
            // Otherwise only types 1 and 2 with at least five bytes are accepted: byte 0 is the
            // type, bytes 1 to 4 hold the big-endian source id, and the Opus payload starts at
            // byte 5.
            if (data.length < 5 || (data[0] != 1 && data[0] != 2)) return;
            long now = System.currentTimeMillis();
            synchronized (client.lock) {
                long last = client.lastRxPacketTime;
                if (last > 0) {
                    long delta = now - last;
                    // Only gaps from 35 to 1000 ms feed the estimate. The deviation from 20 ms is
                    // smoothed with a weight of 0.2, and the first sample seeds the value.
                    // Example: a gap of 60 ms gives a deviation of 40, so a previous value of 10
                    // becomes 10*0.8+40*0.2 = 16.
                    if (delta >= 35 && delta <= 1000) {
                        double dev = Math.abs(delta - 20);
                        client.rxGapMs = client.rxGapMs == 0 ? dev : client.rxGapMs * 0.8 + dev * 0.2;
                    }
                }
                client.lastRxPacketTime = now;
            }
            int src = ((data[1] & 0xFF) << 24) | ((data[2] & 0xFF) << 16)
                    | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
            int opusLen = data.length - 5;
            byte[] opus = new byte[opusLen];
            System.arraycopy(data, 5, opus, 0, opusLen);
            int rx = ++client.rxPacketCount;
            // Only the first three counted packets raise diagnostic toasts.
            if (rx <= 3) client.showToast("voice rx src=" + src + " bytes=" + opusLen + " mode=" + data[0]);
            short[] pcm = client.opusDecoder == null ? null : client.opusDecoder.decode(960, opus);
            if ((pcm == null || pcm.length == 0) && rx <= 3)
                client.showToast("voice decode failed bytes=" + opusLen);
            if (pcm != null && client.listener != null) {
                // A source with no known callsign is labelled with its numeric id.
                String cs = client.memberCallsigns.get(src);
                RadioCallbacks listener = client.listener;
                MainActivity.postToMain(listener.activity,
                        new VoiceFrameRunnable(listener, src, cs == null ? String.valueOf(src) : cs, pcm, 3));
            }
        } catch (Throwable t) {
            client.showToast("voice decode failed: " + t);
        }
    }

    @Override
    public void onClosed(WebSocket ws, int code, String reason) {
        if (ws != client.socket || sessionId != client.sessionId) return;
        boolean wasActive = client.duplex || client.ringing;
        int savedLastDest = client.peerDmrId;
        String savedLastCallsign = client.peerCallsign;
        // Peer and call state are read before disconnect() so that the update reports the call
        // that was active when the socket closed.
        client.disconnect();
        if (wasActive && client.listener != null) {
            client.listener.postUpdate(0, savedLastDest, savedLastCallsign, "disconnected");
        }
        client.postCallStatus(3, "connection closed");
    }

    @Override
    public void onFailure(WebSocket ws, Throwable t, Response response) {
        if (ws != client.socket || sessionId != client.sessionId) return;
        boolean wasActive = client.duplex || client.ringing;
        int savedLastDest = client.peerDmrId;
        String savedLastCallsign = client.peerCallsign;
        client.disconnect();
        if (wasActive && client.listener != null) {
            client.listener.postUpdate(0, savedLastDest, savedLastCallsign, "disconnected");
        }
        client.postCallStatus(3, "connection failed: " + t.getMessage());
    }
}
