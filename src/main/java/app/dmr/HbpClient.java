/*
 * Maintains one UDP session with a DMR master. connect opens the socket, starts three
 * NetworkWorker threads and enters state 1. handlePacket then answers successive RPTACK replies
 * with a salted SHA-256 key, a fixed-width config block and optional settings until state becomes
 * 2. Apart from the disconnect packet, outgoing data is only queued: queuePacket appends to
 * sendQueue while running, and sendDmrData wraps 33-byte payloads in DMRD frames for
 * startHandshake, sendVoiceFrame, sendCallHeader and sendTerminator. Incoming DMRD frames are
 * filtered by destination and by the local echo window, tracked as calls, and their voice payloads
 * handed to the ProtocolListener, which also receives state changes and status text.
 */
package app.dmr;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public final class HbpClient {

    /**
     * Each tag is an ASCII prefix; outgoing control packets append the four-byte big-endian
     * repeaterId from intToBytes, e.g. RPTK followed by 00 00 30 39 for repeater 12345.
     */
    public static final byte[] LOGIN_TAG = {'R', 'P', 'T', 'L'};

    public static final byte[] KEY_TAG = {'R', 'P', 'T', 'K'};

    public static final byte[] CONFIG_TAG = {'R', 'P', 'T', 'C'};

    public static final byte[] OPTIONS_TAG = {'R', 'P', 'T', 'O'};

    public static final byte[] PING_TAG = {'R', 'P', 'T', 'P', 'I', 'N', 'G'};

    public static final byte[] DISCONNECT_TAG = {'R', 'P', 'T', 'C', 'L'};

    /**
     * Pending outgoing datagrams; queuePacket stops accepting once more than 512 are waiting, and
     * disconnect clears whatever is left.
     */
    public final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();

    /**
     * Second destination ID that incoming DMRD frames may address besides talkGroup.
     */
    public final int groupId;

    /**
     * When true, received frames keep their 33-byte payload and go through stream and sequence
     * filtering; when false they are repacked to 27 bytes without that filtering.
     */
    public final boolean extended;

    public final ProtocolListener listener;
    public final String host;

    public final int port;

    public final int repeaterId;

    public final int subscriberId;

    /**
     * Volatile because setTalkGroup may change it from another thread; it is the destination of
     * outgoing calls and one of the accepted receive destinations.
     */
    public volatile int talkGroup;

    public final int timeslot;

    public final int colorCode;

    public final String callsign;

    public final String password;

    public final String options;

    /**
     * Replaced on every connect and closed by abort and disconnect.
     */
    public DatagramSocket socket;

    /**
     * Resolved from host by disconnect if still null when it needs to send.
     */
    public volatile InetAddress serverAddress;

    /**
     * Cleared by abort and disconnect; while false, queuePacket drops everything and abort does
     * nothing.
     */
    public volatile boolean running = false;

    public boolean streamActive = false;

    // 0 idle, 1 logging in, 2 connected, 3 failed
    public volatile int state = 0;

    /**
     * Written into byte 4 of each DMRD packet and wrapped to 0–255 there; startHandshake resets it
     * to 0.
     */
    public int seq = 0;

    /**
     * Dispatches one datagram by its ASCII prefix: RPTACK advances the login, MSTNAK and MSTCL
     * abort, MSTPONG is ignored, DMRD frames of at least 53 bytes carry call data, and anything
     * else is dropped.
     */
    public void handlePacket(byte[] data) {
        if (data.length >= 6
                && data[0] == 'R' && data[1] == 'P'
                && data[2] == 'T' && data[3] == 'A'
                && data[4] == 'C' && data[5] == 'K') {
            // First ack while logging in: bytes 6–9 are a salt, and the reply is RPTK, repeaterId
            // and SHA-256 over the salt followed by the UTF-8 password, 40 bytes in all.
            if (state == 1 && !loginSent) {
                if (data.length < 10) {
                    notifyStatus("登录应答缺少盐值");
                    return;
                }
                byte[] salt = new byte[4];
                salt[0] = data[6];
                salt[1] = data[7];
                salt[2] = data[8];
                salt[3] = data[9];
                byte[] hash;
                try {
                    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                    sha256.update(salt);
                    sha256.update(password.getBytes("UTF-8"));
                    hash = sha256.digest();
                } catch (Exception e) {
                    hash = new byte[32];
                }
                byte[] keyPacket = concat2(concat2(KEY_TAG, intToBytes(repeaterId)), hash);
                queuePacket(keyPacket);
                loginSent = true;
                notifyStatus("发送登录应答");
            } else if (state == 1 && !configSent) {
                byte[] rptcPrefix = concat2(CONFIG_TAG, intToBytes(repeaterId));
                byte[] cfg = new byte[294];
                System.arraycopy(padTo(8, callsign), 0, cfg, 0, 8);
                Locale locale = Locale.US;
                long txHz = 438012500L;
                // %09d zero-pads to nine digits, so 438012500 fills its field exactly; the same
                // value is written at offsets 8 and 17.
                System.arraycopy(padTo(9, String.format(locale, "%09d", txHz)), 0, cfg, 8, 9);
                System.arraycopy(padTo(9, String.format(locale, "%09d", txHz)), 0, cfg, 17, 9);
                System.arraycopy(padTo(2, "01"), 0, cfg, 26, 2);
                System.arraycopy(padTo(2, "01"), 0, cfg, 28, 2);
                System.arraycopy(padTo(8, "0.000000"), 0, cfg, 30, 8);
                byte[] lon9 = new byte[9];
                // Unlike padTo this field is right-aligned: the 8-byte text gives lonPad 1, so one
                // leading space precedes it in the 9-byte field.
                byte[] lonRaw = "0.000000".getBytes();
                int lonCopy = Math.min(lonRaw.length, 9);
                int lonPad = 9 - lonCopy;
                System.arraycopy(lonRaw, 0, lon9, lonPad, lonCopy);
                int li = 0;
                while (li < lonPad) {
                    lon9[li] = ' ';
                    li++;
                }
                System.arraycopy(lon9, 0, cfg, 38, 9);
                System.arraycopy(padTo(3, "000"), 0, cfg, 47, 3);
                System.arraycopy(padTo(20, ""), 0, cfg, 50, 20);
                System.arraycopy(padTo(19, ""), 0, cfg, 70, 19);
                cfg[89] = '4';
                // The last three fields span 90–213, 214–253 and 254–293, ending exactly at the
                // array length 294.
                System.arraycopy(padTo(124, "https://dmr-gateway.example"), 0, cfg, 90, 124);
                System.arraycopy(padTo(40, "20260911"), 0, cfg, 214, 40);
                System.arraycopy(padTo(40, "MMDVM"), 0, cfg, 254, 40);
                byte[] rptcPacket = concat2(rptcPrefix, cfg);
                queuePacket(rptcPacket);
                configSent = true;
                notifyStatus("发送配置");
            } else {
                if (state != 1) {
                    return;
                }
                if (options.length() > 0) {
                    queuePacket(concat2(concat2(OPTIONS_TAG, intToBytes(repeaterId)),
                            options.getBytes(StandardCharsets.UTF_8)));
                }
                setState(2, "已连接");
                notifyStatus("登录成功");
            }
        } else if (data.length >= 6
                && data[0] == 'M' && data[1] == 'S'
                && data[2] == 'T' && data[3] == 'N'
                && data[4] == 'A' && data[5] == 'K') {
            abort("BM/Master 拒绝登录");
        } else if (data.length >= 5
                && data[0] == 'M' && data[1] == 'S'
                && data[2] == 'T' && data[3] == 'C'
                && data[4] == 'L') {
            abort("主站关闭连接");
        } else if (data.length >= 7
                && data[0] == 'M' && data[1] == 'S'
                && data[2] == 'T' && data[3] == 'P'
                && data[4] == 'O' && data[5] == 'N'
                && data[6] == 'G') {
            // keepalive from master, ignore
        } else if (data.length >= 53
                && data[0] == 'D' && data[1] == 'M'
                && data[2] == 'R' && data[3] == 'D') {

            // DMRD layout:
            //   seqNo   = data[4], src  = data[5..7], dst = data[8..10], rptId = data[11..14]
            //   control = data[15], streamId = data[16..19]
            //   frameType = (control >> 4) & 0x3, dataType = control & 0x0F
            int seqNo = data[4] & 0xFF;
            // Source and destination are 24-bit big-endian IDs, e.g. bytes 00 30 39 give 12345;
            // the stream ID below is a full 32-bit value.
            int src = ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
            int dst = ((data[8] & 0xFF) << 16) | ((data[9] & 0xFF) << 8) | (data[10] & 0xFF);
            int streamId = ((data[16] & 0xFF) << 24) | ((data[17] & 0xFF) << 16) |
                    ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
            int control = data[15] & 0xFF;
            // Example: control 0x61 gives frameType (0x61 >> 4) & 3 = 2 and dataType 1, a start of
            // call; 0x62 gives dataType 2, an end of call.
            int frameType = (control >> 4) & 0x03;
            int dataType = control & 0x0F;

            // Skips this client's own transmission, from subscriberId with streamId equal to nonce
            // and no later than deadline, and any frame addressed to neither talkGroup nor
            // groupId.
            if ((src == subscriberId && streamId == nonce && System.currentTimeMillis() <= deadline)
                    || (dst != talkGroup && dst != groupId)) {
                return;
            }

            // End of call (frameType=2, dataType=2)
            if (frameType == 2 && dataType == 2) {
                // An end of call only clears tracking when no stream is latched or it belongs to
                // the latched stream, so another stream's terminator leaves it in place.
                if (extended && (!streamActive || streamId == this.streamId)) {
                    streamActive = false;
                    lastSeq = -1;
                    lastStreamTime = 0;
                }
                // Duration in whole seconds, truncated: 4.9 s reports 4, and with no recorded
                // start it reports 0.
                int seconds = 0;
                if (startTime != 0) {
                    seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
                }
                startTime = lastTime = 0;
                if (listener != null) {
                    listener.onSessionStats(src, dst, seconds);
                }
            } else if (frameType == 2 && dataType == 1) {
                // Start of call
                srcId = src;
                dstId = dst;
                startTime = lastTime = System.currentTimeMillis();
                if (listener != null) {
                    listener.onIncomingCall(src, dst);
                }
            } else if (frameType == 0 || frameType == 1) {
                if (data.length < 53) {
                    return;
                }
                // A voice frame arriving without a prior start frame opens the call itself, so
                // onIncomingCall is still raised and the duration is still measured.
                if (startTime == 0) {
                    srcId = src;
                    dstId = dst;
                    startTime = System.currentTimeMillis();
                    if (listener != null) {
                        listener.onIncomingCall(src, dst);
                    }
                }

                long now = System.currentTimeMillis();
                if (extended) {
                    // A stream is latched when none is active or the latched one has been silent
                    // for over 2000 ms; until then frames of any other stream ID are dropped.
                    if (!streamActive || (now - lastStreamTime) > 2000) {
                        streamActive = true;
                        this.streamId = streamId;
                        lastSeq = -1;
                    }
                    if (streamId != this.streamId) {
                        return;
                    }
                    lastStreamTime = now;
                    // A repeated sequence number is a duplicate; lastSeq starts at -1, so the
                    // first frame of a stream never matches.
                    if (seqNo == lastSeq) {
                        return;
                    }
                    lastSeq = seqNo;
                }
                lastTime = now;

                // Voice payload from data: bytes at offset 20
                byte[] voiceData;
                if (extended) {
                    voiceData = new byte[33];
                    System.arraycopy(data, 20, voiceData, 0, 33);
                } else {
                    // Rebuild a 27-byte frame: 13 bytes + one merged nibble byte + 13 bytes
                    voiceData = new byte[27];
                    System.arraycopy(data, 20, voiceData, 0, 13);
                    voiceData[13] = (byte) (((data[33] & 0xF0) | (data[39] & 0x0F)));
                    System.arraycopy(data, 40, voiceData, 14, 13);
                }

                if (listener != null) {
                    // Listener failures become status messages instead of propagating out of
                    // handlePacket.
                    try {
                        listener.onPacket(voiceData);
                    } catch (Exception e) {
                        notifyStatus("解码播放异常: " + e.getClass().getSimpleName() +
                                (e.getMessage() != null ? ": " + e.getMessage() : ""));
                    }
                }
            }
        }
    }

    public boolean isLoggedIn() {
        return state == 2;
    }

    /**
     * Position within a six-frame voice cycle, 0 to 5, used by sendVoiceFrame to pick the control
     * byte.
     */
    public int voiceCounter = 0;

    /**
     * IDs of the current incoming call, set by its start frame or by its first voice frame.
     */
    public int srcId = 0;

    public int dstId = 0;

    /**
     * The outgoing token read as a big-endian int, so it equals the streamId parsed from this
     * client's own DMRD packets.
     */
    public volatile int nonce = 0;

    /**
     * End of the window in which own frames are skipped, 5000 ms after startHandshake.
     */
    public volatile long deadline = 0;

    /**
     * Zero means no incoming call is open; each end-of-call frame resets it.
     */
    public long startTime = 0;

    public long lastTime = 0;

    /**
     * Stream latched in extended mode; handlePacket reaches it as this.streamId because a local of
     * the same name holds the frame's value.
     */
    public int streamId = 0;

    public int lastSeq = -1;

    public long lastStreamTime = 0;

    public long lastAckTime = 0;

    public long connectTime = 0;

    /**
     * Set by disconnect before it closes anything, so abort stays silent during a deliberate
     * shutdown; connect clears it.
     */
    public volatile boolean stopping = false;

    /**
     * Login progress, reset by connect; together with state == 1 they decide which reply each
     * RPTACK gets.
     */
    public boolean loginSent = false;

    public boolean configSent = false;

    /**
     * Stream ID written into bytes 16–19 of every outgoing DMRD packet; randomised at construction
     * and again by each startHandshake.
     */
    public final byte[] token = new byte[4];

    public Thread rxThread;
    public Thread txThread;
    public Thread heartbeatThread;

    public HbpClient(String host, int port, int repeaterId, int subscriberId,
                     int talkGroup, int groupId, int timeslot, int colorCode,
                     String callsign, String password, String options, boolean extended,
                     ProtocolListener listener) {
        this.host = host;
        this.port = port;
        this.repeaterId = repeaterId;
        this.subscriberId = subscriberId;
        this.talkGroup = talkGroup;
        this.groupId = groupId;
        this.timeslot = timeslot;
        this.colorCode = colorCode;
        this.callsign = callsign;
        this.password = password;
        // A null options string is stored as empty, so no RPTO packet is sent at login.
        this.options = options == null ? "" : options;
        this.extended = extended;
        this.listener = listener;
        new Random().nextBytes(token);
        seq = 0;
    }

    public static byte[] concat2(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Left-aligned fixed-width field in the platform default charset: padTo(8, "AB") gives AB plus
     * six spaces, and text longer than len is cut.
     */
    public static byte[] padTo(int len, String s) {
        byte[] out = new byte[len];
        byte[] src = s.getBytes();
        System.arraycopy(src, 0, out, 0, Math.min(src.length, len));
        for (int i = src.length; i < len; i++) {
            out[i] = ' ';
        }
        return out;
    }

    /**
     * Big-endian encoding, e.g. 0x01020304 becomes 01 02 03 04.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{
                (byte) (value >> 24),
                (byte) (value >> 16),
                (byte) (value >> 8),
                (byte) (value)
        };
    }

    /**
     * Acts only while running and not stopping, and clears running first, so later calls and calls
     * during disconnect do nothing; closing the socket releases a blocked receive before state 3
     * is reported.
     */
    public void abort(String reason) {
        if (!stopping && running) {
            running = false;
            try {
                if (socket != null) socket.close();
            } catch (Exception ignored) {
            }
            if (txThread != null) txThread.interrupt();
            if (rxThread != null) rxThread.interrupt();
            if (heartbeatThread != null) heartbeatThread.interrupt();
            setState(3, reason);
        }
    }

    public void notifyStatus(String msg) {
        if (listener != null) {
            listener.onMessage(msg);
        }
    }

    /**
     * Every state change, including 1 and 2, is reported through onError with its reason text.
     */
    public void setState(int newState, String reason) {
        state = newState;
        if (listener != null) {
            listener.onError(newState, reason);
        }
    }

    /**
     * Non-positive IDs are ignored; when connected an RPTO packet is sent, e.g. timeslot 2 and
     * group 91 give TS2=91;, otherwise only the field changes.
     */
    public void setTalkGroup(int talkGroup) {
        if (talkGroup <= 0) {
            return;
        }
        this.talkGroup = talkGroup;
        if (state == 2) {
            String option = (timeslot == 2 ? "TS2=" : "TS1=") + talkGroup + ";";
            queuePacket(concat2(concat2(OPTIONS_TAG, intToBytes(repeaterId)),
                    option.getBytes(StandardCharsets.UTF_8)));
            notifyStatus("发送通话组附着: " + option);
        }
    }

    /**
     * Resets the login flags and timestamps before opening the socket; if the socket cannot be
     * created state goes to 3 and no threads start.
     */
    public void connect() {
        stopping = false;
        loginSent = false;
        configSent = false;
        running = true;
        connectTime = System.currentTimeMillis();
        lastPingTime = System.currentTimeMillis();
        try {
            socket = new DatagramSocket();
            try {
                socket.setReceiveBufferSize(512 * 1024);
                socket.setSendBufferSize(256 * 1024);
            } catch (Throwable ignored) {
            }
            // Blocking receives on this socket return after at most 500 ms with a timeout
            // exception.
            socket.setSoTimeout(500);
        } catch (Exception e) {
            setState(3, "网络错误: " + e.getMessage());
            return;
        }

        // Each NetworkWorker is given this client and a mode number 0, 1 or 2, matching the tx, rx
        // and hb thread names.
        txThread = new Thread(new NetworkWorker(this, 0), "hbp-tx");
        txThread.start();
        rxThread = new Thread(new NetworkWorker(this, 1), "hbp-rx");
        rxThread.start();
        heartbeatThread = new Thread(new NetworkWorker(this, 2), "hbp-hb");
        heartbeatThread.start();
        setState(1, "登录中…");
    }

    /**
     * Sends RPTCL with repeaterId straight on the socket, bypassing the queue, only when
     * connected; send errors are ignored and shutdown always continues to state 0.
     */
    public void disconnect() {
        stopping = true;
        try {
            if (state == 2 && running &&
                    socket != null && !socket.isClosed()) {
                if (serverAddress == null) {
                    serverAddress = InetAddress.getByName(host);
                }
                byte[] disconnectPacket = concat2(DISCONNECT_TAG, intToBytes(repeaterId));
                DatagramPacket p = new DatagramPacket(disconnectPacket, disconnectPacket.length,
                        serverAddress, port);
                socket.send(p);
            }
        } catch (Exception ignored) {
        }

        // running is cleared only after the send above, whose check requires it.
        running = false;

        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }

        sendQueue.clear();

        if (txThread != null) txThread.interrupt();
        if (rxThread != null) rxThread.interrupt();
        if (heartbeatThread != null) heartbeatThread.interrupt();

        setState(0, "已断开");
    }

    public volatile long lastPingTime = 0;

    /**
     * Drops data silently when not running; when more than 512 are waiting it drops with a status
     * message, so the queue can hold at most 513.
     */
    public void queuePacket(byte[] data) {
        if (!running) return;
        if (sendQueue.size() > 512) {
            notifyStatus("发送队列已满，丢弃一帧");
            return;
        }
        sendQueue.offer(data);
    }

    /**
     * Builds a 55-byte DMRD packet: 20-byte header, the first 33 bytes of voiceData at offset 20,
     * and two zero bytes, then queues it; voiceData must hold at least 33 bytes.
     */
    public void sendDmrData(byte[] voiceData, int control, int dstId) {
        // On timeslot 2, set the TS2 bit in control
        if (timeslot == 2) {
            // Bit 0x80 marks timeslot 2, e.g. 0x21 becomes 0xA1; values that already carry it,
            // such as 0xE1, are unchanged.
            control |= 0x80;
        }
        // DMRD header: DMRD(4) + seqNo(1) + srcId(3) + dstId(3) + repeaterId(4) + control(1) + streamId(4) = 20
        byte[] packet = new byte[55]; // 20 header + 33 payload + 2 trailing bytes
        packet[0] = 'D';
        packet[1] = 'M';
        packet[2] = 'R';
        packet[3] = 'D';
        packet[4] = (byte) (seq++ & 0xFF);
        packet[5] = (byte) (subscriberId >> 16);
        packet[6] = (byte) (subscriberId >> 8);
        packet[7] = (byte) subscriberId;
        packet[8] = (byte) (dstId >> 16);
        packet[9] = (byte) (dstId >> 8);
        packet[10] = (byte) dstId;
        byte[] ridBytes = intToBytes(repeaterId);
        System.arraycopy(ridBytes, 0, packet, 11, 4);
        packet[15] = (byte) control;
        System.arraycopy(token, 0, packet, 16, 4);
        System.arraycopy(voiceData, 0, packet, 20, 33);
        // Two trailing bytes left zero
        packet[53] = 0;
        packet[54] = 0;
        queuePacket(packet);
    }

    /**
     * Queues three link-control headers (control 0x61, frameType 2 dataType 1) and then one
     * terminator (0x62, dataType 2), with 0x80 set on timeslot 2.
     */
    public void sendCallHeader(int dstId) {
        byte[] headerData = DmrPacketBuilder.buildLinkControlBurst(false, subscriberId, dstId, colorCode);
        int ctrl = timeslot == 2 ? 0xE1 : 0x61;
        for (int i = 0; i < 3; i++) {
            sendDmrData(headerData, ctrl, dstId);
        }
        byte[] termData = DmrPacketBuilder.buildLinkControlBurst(true, subscriberId, dstId, colorCode);
        ctrl = timeslot == 2 ? 0xE2 : 0x62;
        sendDmrData(termData, ctrl, dstId);
    }

    public void sendTerminator() {
        // Control 0x22 is frameType 2, dataType 2, the same end-of-call pair handlePacket
        // recognises; timeslot 2 adds 0x80 in sendDmrData.
        sendDmrData(DmrPacketBuilder.buildLinkControlBurst(true, subscriberId, talkGroup, colorCode), 0x22, talkGroup);
    }

    /**
     * Starts an outgoing call: new token and nonce, a 5-second window for skipping own frames,
     * reset sequence and voice counters, then one header with control 0x21.
     */
    public void startHandshake() {
        voiceCounter = 0;
        long now = System.currentTimeMillis();
        new Random().nextBytes(token);
        nonce = ((token[0] & 0xFF) << 24) | ((token[1] & 0xFF) << 16) |
                ((token[2] & 0xFF) << 8) | (token[3] & 0xFF);
        deadline = now + 5000L;
        seq = 0;
        byte[] headerData = DmrPacketBuilder.buildLinkControlBurst(false, subscriberId, talkGroup, colorCode);
        sendDmrData(headerData, 0x21, talkGroup);
    }

    /**
     * Expects at least 27 bytes and spreads them into a 33-byte payload: bytes 0–12 and 14–26 go
     * to 0–12 and 20–32, byte 13 is split into its high and low nibbles at 13 and 19, and bytes
     * 14–18 stay zero.
     */
    public void sendVoiceFrame(byte[] frame) {
        byte[] voice = new byte[33];
        System.arraycopy(frame, 0, voice, 0, 13);
        voice[13] = (byte) (frame[13] & 0xF0);
        voice[19] = (byte) (frame[13] & 0x0F);
        System.arraycopy(frame, 14, voice, 20, 13);
        int ctrl;
        // Control runs 0x10, 0x01, 0x02, 0x03, 0x04, 0x05 and then repeats, so every sixth frame
        // starts a new cycle with frameType 1.
        if (voiceCounter == 0) {
            ctrl = 0x10;
        } else {
            ctrl = 0x00 | (voiceCounter & 0x0F);
        }
        voiceCounter++;
        if (voiceCounter >= 6) voiceCounter = 0;
        sendDmrData(voice, ctrl, talkGroup);
    }

}
