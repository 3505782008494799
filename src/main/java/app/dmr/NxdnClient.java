/*
 * Links to an NXDN reflector over UDP. connect sends a latch control packet and starts three
 * NxdnTask workers; onPacket handles each received datagram by its length; disconnect sends an
 * unlink packet only if a reply had confirmed the link. buildFrame produces outgoing 43-byte voice
 * packets from a bit-packed header with a CRC, built in headerBuf and payloadBuf, and voice bits
 * from frameBuffer, and it advances frameCounter between calls. Incoming voice is split into
 * 7-byte chunks on audioQueue under queueLock, and pollAudio decodes them one at a time under
 * voiceLock. buildFrame and its helpers write to shared instance buffers and take no lock.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;
import cn.pelredex.dmr.NxdnCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public final class NxdnClient {

    public final Object sendLock = new Object();
    public final Object queueLock = new Object();
    public final Object voiceLock = new Object();
    public final java.util.ArrayDeque pendingQueue = new java.util.ArrayDeque();
    public final java.util.ArrayDeque audioQueue = new java.util.ArrayDeque();
    public volatile DatagramSocket socket;
    public volatile InetAddress address;
    public volatile RadioCallbacks callback;
    public final NxdnCodec vocoder = new NxdnCodec();
    public volatile int remotePort = 41400;
    public volatile String callsign = "";
    public volatile int radioId = 0;
    public volatile int destId = 0;
    public volatile Thread rxThread;
    public volatile Thread pingThread;
    public volatile Thread playbackThread;
    public volatile boolean connected;
    public volatile boolean paused;
    public volatile boolean linked;
    public volatile boolean connecting;
    public volatile boolean tailFlag;
    /**
     * 0 until the first frame of a transmission arrives; while it is 0, the next data frame resets
     * the vocoder.
     */
    public volatile long startTime = 0L;
    public volatile long lastActivityTime = 0L;
    public volatile int rxId = 0;
    /**
     * These are datagram lengths, not byte values: onPacket treats 17-byte packets as link replies
     * and 43-byte packets as data.
     */
    private static final byte CONTROL_LATCH = 17;
    private static final byte CONTROL_DATA = 43;
    /**
     * Voice input for buildFrame: four 7-byte chunks at bytes 0-6, 7-13, 14-20 and 21-27.
     */
    public final byte[] frameBuffer = new byte[28];
    public int unusedCounter = 0;
    /**
     * Frames built since the last end frame. A value of 0 makes buildFrame emit a header-style
     * frame.
     */
    public int frameCounter = 0;
    public int sequence = 0;
    /**
     * Scratch buffers for buildFrame. The first four bytes of headerBuf become packet bytes 11-14.
     */
    public final byte[] headerBuf = new byte[5];
    public final byte[] payloadBuf = new byte[22];

    /**
     * Bits are numbered from the most significant bit of byte 0: index 10 means byte 1, mask 32.
     */
    public static boolean getBit(int index, byte[] array) {
        int mask = 128 >> (index & 7);
        return (array[index >> 3] & mask) != 0;
    }

    public static void setBit(byte[] array, int index, boolean value) {
        int mask = 128 >> (index & 7);
        if (value) {
            array[index >> 3] |= (byte)mask;
        } else {
            array[index >> 3] &= (byte)(~mask);
        }
    }

    /**
     * Forms the sequence byte: bit 7 set, bit 6 cleared, fnBits in bits 4-5, msgTypeBits in bits
     * 2-3, bit 1 cleared and bit 0 kept. Starting from 0, (2,3) gives 128+32+12 = 172 and (0,0)
     * gives 128.
     */
    public final void setSequenceBits(int fnBits, int msgTypeBits) {
        this.sequence = (this.sequence & 63 | 128) & 207;
        this.sequence = this.sequence | (fnBits << 4 & 48);
        this.sequence &= 243;
        this.sequence |= msgTypeBits << 2 & 12;
        this.sequence &= 253;
    }

    /**
     * Sets bit 0 when the top nibble is 128 or 176 and clears it otherwise. So 128 becomes 129,
     * and 172 stays 172.
     */
    public final int nextSequence() {
        switch (this.sequence & 240) {
            case 128:
            case 176:
                this.sequence |= 1;
                break;
            default:
                this.sequence &= 254;
        }

        return this.sequence & 255;
    }

    /**
     * Places the two type bits at the top of headerBuf[0] and keeps its low six bits.
     */
    public final void setType(int typeBits) {
        this.headerBuf[0] = (byte)(this.headerBuf[0] & 63 | (typeBits & 3) << 6);
    }

    /**
     * Copies 18 bits of payloadBuf, starting at bit srcStart, into bits 0-17 of dest. dest needs 3
     * bytes, and srcStart+18 must stay within payloadBuf's 176 bits.
     */
    public final void copyBits(int srcStart, byte[] dest) {
        for (int i = 0; i < 18; i++) {
            boolean bit = getBit(srcStart + i, this.payloadBuf);
            setBit(dest, i, bit);
        }
    }

    /**
     * Both ids are written big-endian into payloadBuf bytes 3-6; header-style frames carry them to
     * packet bytes 18-21.
     */
    public final void setIds() {
        this.payloadBuf[3] = (byte) (this.radioId >> 8);
        this.payloadBuf[4] = (byte) this.radioId;
        this.payloadBuf[5] = (byte) (this.destId >> 8);
        this.payloadBuf[6] = (byte) this.destId;
    }

    /**
     * Copies headerBuf bytes 0-3 into dst bytes 11-14. It then runs the CRC over dst bits 88-113,
     * which are byte 11 plus the 18 header bits, and writes the result into bits 114-119.
     */
    public final void applyChecksum(byte[] dst) {
        System.arraycopy(this.headerBuf, 0, dst, 11, 4);

        // CRC-6 (init 0x3F, polynomial 0x27) over the 26 bits starting at byte 11
        int crc = 63;
        for (int i = 0; i < 26; i++) {
            boolean bit = getBit(88 + i, dst);
            boolean msb = (crc & 32) != 0;
            crc = crc << 1 & 255;
            crc ^= bit ^ msb ? 39 : 0;
        }

        crc &= 63;

        // With i from 2 to 7, CRC bit 5 goes to dst bit 114 and so on down to CRC bit 0 at bit
        // 119, the low six bits of byte 14.
        for (int i = 2; i < 8; i++) {
            int mask = 128 >> i & crc;
            setBit(dst, 112 + i, mask != 0);
        }
    }

    /**
     * Appends each byte, then drops the oldest bytes until at most 280 remain, which is 40
     * seven-byte chunks. onPacket calls it while holding queueLock.
     */
    public final void enqueueAudio(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            byte value = bytes[i];
            this.audioQueue.addLast(value);
        }

        while (this.audioQueue.size() > 280) {
            this.audioQueue.removeFirst();
        }
    }

    /**
     * Returns null when fewer than 7 bytes are queued or the codec rejects the chunk. Otherwise it
     * removes one 7-byte chunk and returns 160 decoded samples. Decoding holds voiceLock, so it
     * cannot overlap the vocoder resets in onPacket.
     */
    public final short[] pollAudio() {
        short[] result;
        if (this.audioQueue.size() < 7) {
            result = null;
        } else {
            byte[] chunk = new byte[7];

            for (int i = 0; i < 7; i++) {
                byte value = (Byte)this.audioQueue.removeFirst();
                chunk[i] = value;
            }

            short[] pcm = new short[160];
            synchronized (this.voiceLock) {
                short[] decoded;
                if (this.vocoder.decode(chunk, pcm)) {
                    decoded = pcm;
                } else {
                    decoded = null;
                }

                result = decoded;
            }
        }

        return result;
    }

    /**
     * Fills a 43-byte packet: the NXDND signature, source and destination ids big-endian at 5-8,
     * flags at 9, the sequence byte at 10, header and CRC at 11-14, and 28 bytes from 15. A
     * frameCounter of 0, or a last frame, produces a header-style frame; any other call produces a
     * voice frame.
     */
    public final byte[] buildFrame(boolean isLastFrame) {
        byte[] pkt = new byte[43];
        byte[] sig = "NXDND".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(sig, 0, pkt, 0, 5);
        pkt[5] = (byte)(this.radioId >> 8);
        pkt[6] = (byte)this.radioId;
        pkt[7] = (byte)(this.destId >> 8);
        pkt[8] = (byte)this.destId;
        pkt[9] = 1;
        int frameMod4;
        if (this.frameCounter != 0 && !isLastFrame) {
            Arrays.fill(this.headerBuf, (byte)0);
            Arrays.fill(this.payloadBuf, (byte)0);
            this.sequence = 0;
            // Voice frames get sequence byte 172.
            this.setSequenceBits(2, 3);
            pkt[10] = (byte) this.nextSequence();
            int value = this.headerBuf[0] & 192;
            this.headerBuf[0] = (byte)((byte)value | (byte)1);
            this.payloadBuf[0] = (byte)((byte) this.payloadBuf[0] & 192 | 1 & 63);
            this.setIds();
            value = this.payloadBuf[2] | 32;
            this.payloadBuf[2] = (byte)value;
            byte[] header = new byte[3];
            // frameCounter mod 4 picks which 18-bit slice of payloadBuf's first 72 bits this frame
            // carries, and its type value. Counter 5 gives 1, which means type 2 and bits 18-35.
            frameMod4 = this.frameCounter % 4;
            switch (frameMod4) {
                case 0:
                    this.setType(3);
                    this.copyBits(0, header);
                    break;
                case 1:
                    this.setType(2);
                    this.copyBits(18, header);
                    break;
                case 2:
                    this.setType(1);
                    this.copyBits(36, header);
                    break;
                default:
                    this.setType(0);
                    this.copyBits(54, header);
            }

            int i;
            // The 18 bits go to headerBuf bits 8-25, right after the type byte.
            for (i = 0; i < 18; i++) {
                boolean bit = getBit(i, header);
                setBit(this.headerBuf, 8 + i, bit);
            }

            this.applyChecksum(pkt);
            // First voice chunk goes to bytes 15-21.
            System.arraycopy(this.frameBuffer, 0, pkt, 15, 7);

            // The second chunk starts one bit into byte 21, 49 bits after the first. Each of its
            // bytes is split across two packet bytes, and its top bits are ORed over the low seven
            // bits of byte 21.
            for (i = 0; i < 7; i++) {
                value = pkt[21 + i] | (this.frameBuffer[7 + i] & 0xFF) >> 1;
                pkt[21 + i] = (byte)value;
                pkt[22 + i] = (byte)((this.frameBuffer[7 + i] & 1) << 7);
            }

            pkt[28] = (byte)(pkt[28] | (this.frameBuffer[13] & 0xFF) >> 2);
            // The third chunk goes to 29-35, and the fourth is shifted one bit from byte 35 in the
            // same way as the second.
            System.arraycopy(this.frameBuffer, 14, pkt, 29, 7);

            for (i = 0; i < 7; i++) {
                value = pkt[35 + i] | (this.frameBuffer[21 + i] & 0xFF) >> 1;
                pkt[35 + i] = (byte)value;
                pkt[36 + i] = (byte)((this.frameBuffer[21 + i] & 1) << 7);
            }

            pkt[41] = (byte)(pkt[41] | (this.frameBuffer[27] & 0xFF) >> 2);
        } else {
            Arrays.fill(this.headerBuf, (byte)0);
            Arrays.fill(this.payloadBuf, (byte)0);
            this.sequence = 0;
            this.setSequenceBits(0, 0);
            // Header-style frames get sequence byte 129: 128, with bit 0 set by nextSequence.
            pkt[10] = (byte) this.nextSequence();
            int value = this.headerBuf[0] & 192;
            this.headerBuf[0] = (byte)((byte)value | (byte)1);
            this.setType(0);
            byte[] header = new byte[]{16, 0, 0};

            int index;
            for (index = 0; index < 18; index++) {
                boolean bit = getBit(index, header);
                setBit(this.headerBuf, 8 + index, bit);
            }

            this.applyChecksum(pkt);
            // The control value in payloadBuf[0], which becomes packet byte 15, is 8 for the last
            // frame and 1 otherwise. The flag logic below depends on it.
            int ctrl = isLastFrame ? 8 : 1;
            this.payloadBuf[0] = (byte)((byte) this.payloadBuf[0] & 192 | ctrl & 63);
            this.setIds();
            value = this.payloadBuf[2] | 32;
            this.payloadBuf[2] = (byte)value;
            // The first 14 payload bytes are sent twice, at 15-28 and at 29-42.
            System.arraycopy(this.payloadBuf, 0, pkt, 15, 14);
            System.arraycopy(this.payloadBuf, 0, pkt, 29, 14);
        }

        // frameMod4 is reused here for the sequence byte. With the values built above, 129 adds
        // flag 4 (byte 15 = 1) or flag 8 (byte 15 = 8), so pkt[9] becomes 5 or 9. A voice frame's
        // 172 matches neither branch and leaves pkt[9] at 1.
        frameMod4 = pkt[10] & 255;
        if (frameMod4 != 129 && frameMod4 != 131) {
            if ((pkt[10] & 240) == 144) {
                pkt[9] = (byte)(pkt[9] | 2);
                switch (frameMod4) {
                    case 144:
                    case 146:
                    case 156:
                    case 158:
                        if (pkt[12] == 9) {
                            pkt[9] = (byte)(pkt[9] | 4);
                        }

                        if (pkt[12] == 8) {
                            pkt[9] = (byte)(pkt[9] | 8);
                        }
                }
            }
        } else {
            if (pkt[15] == 1) {
                pkt[9] = (byte)(pkt[9] | 4);
            }

            if (pkt[15] == 8) {
                pkt[9] = (byte)(pkt[9] | 8);
            }
        }

        // A last frame resets the counter, so the next call starts a new transmission with a
        // header-style frame.
        if (isLastFrame) {
            this.frameCounter = 0;
        } else {
            this.frameCounter++;
        }

        return pkt;
    }

    /**
     * Dispatches on datagram length only. Other lengths, and 43-byte packets without the NXDND
     * signature that buildFrame writes, are ignored.
     */
    public final void onPacket(int length, byte[] src) {
        switch (length) {
            case CONTROL_LATCH:
                // Only the first 17-byte reply reports state 1. Later ones are ignored until
                // disconnect clears linked.
                if (!this.linked) {
                    this.linked = true;
                    this.notifyState(1);
                    this.notifyStatus("NXDN 直连成功");
                }
                return;
            case CONTROL_DATA:
                if (src[0] == 78 && src[1] == 88 && src[2] == 68 && src[3] == 78 && src[4] == 68) {
                    // The source id comes from bytes 5-6, big-endian: 0x12, 0x34 gives 4660.
                    this.rxId = (src[5] & 255) << 8 | src[6] & 255;
                    byte dst0 = src[7];
                    byte dst1 = src[8];
                    // Flag 8 in byte 9 marks the last frame, as buildFrame sets it. Every other
                    // data frame raises onReceiveStart.
                    if ((src[9] & 8) == 0) {
                        RadioCallbacks callbacks = this.callback;
                        if (callbacks != null) {
                            try {
                                callbacks.onReceiveStart(this.rxId);
                            } catch (Throwable notifyError) {
                                this.notifyStatus("NXDN 信号处理异常: " + notifyError);
                            }
                        }
                    }

                    // Bits 4-5 of the sequence byte: 129 gives 0 (header-style) and 172 gives 2
                    // (voice).
                    int kind = (src[10] & 255) >> 4 & 3;
                    if (kind == 0) {
                        // A last frame only records the tail and the time; its payload is not
                        // queued.
                        if ((src[9] & 8) != 0) {
                            this.tailFlag = true;
                            this.lastActivityTime = System.currentTimeMillis();
                            return;
                        }

                        // startTime stays nonzero for the rest of a transmission, so the vocoder
                        // is reset once, by the first frame after it was cleared.
                        if (this.startTime == 0L) {
                            synchronized (this.voiceLock) {
                                this.vocoder.reset();
                            }

                            this.startTime = System.currentTimeMillis();
                            this.tailFlag = false;
                        }
                    } else if (this.startTime == 0L) {
                        synchronized (this.voiceLock) {
                            this.vocoder.reset();
                        }

                        this.startTime = System.currentTimeMillis();
                        this.tailFlag = false;
                    }

                    this.lastActivityTime = System.currentTimeMillis();
                    // Each data packet yields four 7-byte chunks, 28 bytes, taken from the same
                    // bit positions buildFrame writes.
                    synchronized (this.queueLock) {
                        byte[] chunk1 = Arrays.copyOfRange(src, 15, 22);
                        this.enqueueAudio(chunk1);
                        byte[] packed1 = new byte[7];

                        int i;
                        for (i = 0; i < 6; i++) {
                            // Shifts left one bit and pulls in the top bit of the next byte,
                            // undoing the one-bit offset of the second and fourth chunks.
                            byte value1 = (byte)(src[21 + i] << 1 | src[22 + i] >> 7 & 1);
                            packed1[i] = value1;
                        }

                        packed1[6] = (byte)(src[27] << 1);
                        this.enqueueAudio(packed1);
                        byte[] chunk2 = Arrays.copyOfRange(src, 29, 36);
                        this.enqueueAudio(chunk2);
                        byte[] packed2 = new byte[7];

                        for (i = 0; i < 6; i++) {
                            byte value2 = (byte)(src[35 + i] << 1 | src[36 + i] >> 7 & 1);
                            packed2[i] = value2;
                        }

                        packed2[6] = (byte)(src[41] << 1);
                        this.enqueueAudio(packed2);
                    }

                    return;
                }
        }
    }

    /**
     * disconnect runs first and reports state 2 even when nothing was open. Ids are masked to 16
     * bits, so 70000 becomes 4464. An empty cleaned callsign or a codec handle of 0 reports state
     * 3 without opening a socket.
     */
    public final void connect(String hostAddress, String userCallsign, int port, int userRadioId, int targetRadioId) {
        this.disconnect();
        this.remotePort = port;
        this.callsign = userCallsign == null ? "" : userCallsign.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9/]", "");
        this.radioId = userRadioId & 65535;
        this.destId = targetRadioId & 65535;
        if (this.callsign.isEmpty()) {
            this.notifyState(3);
        } else if (this.vocoder.handle == 0L) {
            this.notifyState(3);
        } else {
            try {
                this.address = InetAddress.getByName(hostAddress);
                DatagramSocket sock = new DatagramSocket();
                // Limits each blocking receive on this socket to 500 ms.
                sock.setSoTimeout(500);
                this.socket = sock;
                this.notifyState(0);
                this.connected = true;
                // The latch packet goes out before the workers start. State 1 follows only when a
                // 17-byte reply reaches onPacket.
                byte[] latch = this.buildControlPacket(false);
                this.sendPacket(latch);
                this.rxThread = new Thread(new NxdnTask(this, 0), "nxdn-rx");
                this.pingThread = new Thread(new NxdnTask(this, 1), "nxdn-ping");
                this.playbackThread = new Thread(new NxdnTask(this, 2), "nxdn-playback");
                this.rxThread.start();
                this.pingThread.start();
                this.playbackThread.start();
            } catch (Throwable error) {
                // Any failure, including the name lookup, closes the partly opened socket and
                // reports state 3.
                DatagramSocket failedSocket = this.socket;
                this.socket = null;

                if (failedSocket != null) {
                    try {
                        failedSocket.close();
                    } catch (Throwable ignored) {
                    }
                }

                String message = String.valueOf(error.getMessage() != null ? error.getMessage() : error);
                this.notifyState(3);
            }
        }
    }

    public final void disconnect() {
        boolean wasLinked;
        if (this.linked) {
            wasLinked = true;
        } else {
            wasLinked = false;
        }

        this.connected = false;
        this.linked = false;
        this.connecting = false;
        // The unlink is built and sent before the socket field is cleared, and only when a reply
        // had confirmed the link.
        if (wasLinked && this.socket != null) {
            byte[] unlink = this.buildControlPacket(true);
            this.sendPacket(unlink);
        }

        Thread rx = this.rxThread;
        Thread ping = this.pingThread;
        Thread playback = this.playbackThread;
        this.playbackThread = null;
        this.pingThread = null;
        this.rxThread = null;
        if (rx != null) {
            rx.interrupt();
        }

        if (ping != null) {
            ping.interrupt();
        }

        if (playback != null) {
            playback.interrupt();
        }

        DatagramSocket sock = this.socket;
        this.socket = null;

        if (sock != null) {
            try {
                sock.close();
            } catch (Throwable ignored) {
            }

        }

        // The queues are cleared under queueLock, and state 2 is reported on every call.
        synchronized (this.queueLock) {
            this.audioQueue.clear();
            this.pendingQueue.clear();
        }

        this.notifyState(2);
    }

    public final boolean isConnected() {
        return this.connected && this.socket != null;
    }

    /**
     * Reads the socket and address once, so a concurrent disconnect that nulls them cannot break
     * this send. If either is missing nothing is sent, and send errors become a status message.
     */
    public final void sendPacket(byte[] packet) {
        try {
            DatagramSocket sock = this.socket;
            InetAddress addr = this.address;
            if (sock != null && addr != null) {
                sock.send(new DatagramPacket(packet, packet.length, addr, this.remotePort));
            }
        } catch (Throwable sendError) {
            this.notifyStatus("NXDN 发送失败: " + sendError);
        }

    }

    /**
     * Builds 17 bytes: NXDNP to link or NXDNU to unlink, the callsign in bytes 5-14 cut to 10 and
     * space-padded, and the destination id big-endian at 15-16. For example, AB1C fills bytes 5-8
     * and spaces fill 9-14.
     */
    public final byte[] buildControlPacket(boolean isUnlink) {
        byte[] data = new byte[17];
        String tag = isUnlink ? "NXDNU" : "NXDNP";
        byte[] tagBytes = tag.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(tagBytes, 0, data, 0, 5);
        byte[] nameBytes = this.callsign.getBytes(StandardCharsets.US_ASCII);
        int copyLen = Math.min(10, nameBytes.length);
        System.arraycopy(nameBytes, 0, data, 5, copyLen);

        // Pad the callsign field with spaces
        int offset = 5 + copyLen;
        while(offset < 15) {
            data[offset] = 32;
            ++offset;
        }

        data[15] = (byte)(this.destId >> 8);
        data[16] = (byte)this.destId;
        return data;
    }

    /**
     * State 0 marks the UI as connecting and 1 as connected; any other value clears both. The
     * state is then posted to the UI thread in a StateTask, and errors are swallowed so a callback
     * fault never reaches the caller.
     */
    public final void notifyState(int state) {
        try {
            RadioCallbacks callbacks = this.callback;
            if (callbacks != null) {
                boolean connected = state == 1;
                MainActivity activity = callbacks.activity;
                MainActivity.setNxdnConnected(activity, connected);
                MainActivity.setNxdnConnecting(activity, state == 0);
                app.state.StateTask notify = new app.state.StateTask(state, 5, callbacks);
                MainActivity.postToUi(activity, notify);
            }
        } catch (Throwable ignored) {
        }

    }

    /**
     * Shows the message through the callback's activity; nothing happens without a callback, and
     * errors are swallowed.
     */
    public final void notifyStatus(String status) {
        try {
            RadioCallbacks callbacks = this.callback;
            if (callbacks != null) {
                MainActivity activity = callbacks.activity;
                MainActivity.showStatus(activity, status);
            }
        } catch (Throwable ignored) {
        }

    }

}
