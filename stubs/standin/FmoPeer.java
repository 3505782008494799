package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

/**
 * Stand-in for a peer FMO station on the {@link MqttBroker}: publishes its presence (the 33-byte
 * FMO/TELE record and the FMO/QSO/ARCH-PRESENCE JSON of an app user), the room list
 * (FMO/QSO/ARCH-ROOMS, a JSON array of room names) and a voice stream of a 440 Hz tone: FMO/RAW
 * with 40 ms chunks as PCM16 (format 0), 8 kHz Opus (1) or IMA ADPCM (2), and 48 kHz Opus relay
 * frames ("A48K" on FMO/QSO/ARCH-HQ). It listens on FMO/RAW and decodes what other stations send
 * (CRC checked, Opus chunks decoded) into {@link #heard}.
 * {@link #start()} runs the start command's peer: it announces itself every 5 s, answers a new
 * station's FMO/TELE at once, and talks for a second every 15 s.
 */
public final class FmoPeer {
    static final int[] STEP = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
            73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598,
            658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660,
            4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
            20350, 22385, 24623, 27086, 29794, 32767};
    static final int[] INDEX = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

    public final MqttBroker broker;
    public final int uid;
    public final int dmrId;
    public final String callsign;
    public final float freqMHz = 439.125f;
    /** Streams heard from other stations: "CALLSIGN samples peak", one per FMO/RAW packet. */
    public final List<String> heard = new CopyOnWriteArrayList<>();
    long phase;
    int streamKey = 7, seq;
    /** The IMA ADPCM encoder's predictor and step index, carried on from chunk to chunk as the decoder carries its own. */
    int pred, idx;
    final OpusDecoder rawDecoder;

    public FmoPeer(MqttBroker broker, int uid, String callsign, int dmrId) throws Exception {
        this.broker = broker;
        this.uid = uid;
        this.callsign = callsign;
        this.dmrId = dmrId;
        this.rawDecoder = new OpusDecoder(8000, 1);
        broker.subscribe("FMO/RAW", (topic, payload) -> hear(payload));
    }

    /** The start command's peer: BG0PEER on the registry's broker. */
    public static synchronized FmoPeer start() throws Exception {
        FmoPeer p = new FmoPeer(FmoRegistry.start(), 2001, "BG0PEER", 4602001);
        p.broker.subscribe("FMO/TELE", (topic, payload) -> {
            if (payload.length >= 33 && le32(payload, 5) != p.uid) p.announce();
        });
        Thread t = new Thread(() -> {
            try {
                for (int n = 1; ; n++) {
                    Thread.sleep(5000);
                    p.announce();
                    if (n % 3 == 0) for (int i = 0; i < 5; i++) {
                        p.talk(1, 5);
                        Thread.sleep(200);
                    }
                }
            } catch (Exception e) {
                // 停止
            }
        }, "fmo-peer");
        t.setDaemon(true);
        t.start();
        return p;
    }

    public void announce() {
        ByteBuffer tele = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN);
        tele.put((byte) 2).putInt(12345).putInt(uid).put(Arrays.copyOf(callsign.getBytes(StandardCharsets.US_ASCII), 12));
        tele.putInt((int) (System.currentTimeMillis() / 1000L)).putFloat(freqMHz).putFloat(freqMHz);
        broker.publish("FMO/TELE", tele.array());
        String presence = "{\"callsign\":\"" + callsign + "\",\"dmrId\":" + dmrId + ",\"fmoUid\":" + uid + ",\"time\":" + System.currentTimeMillis() / 1000L + "}";
        broker.publish("FMO/QSO/ARCH-PRESENCE", presence.getBytes(StandardCharsets.UTF_8));
        broker.publish("FMO/QSO/ARCH-ROOMS", "[\"hrb48k\",\"bg-test\"]".getBytes(StandardCharsets.UTF_8));
    }

    /** One FMO/RAW packet of `chunks` 40 ms chunks of the tone, in format 0 (PCM), 1 (Opus) or 2 (IMA ADPCM). */
    public void talk(int format, int chunks) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        OpusEncoder enc = format == 1 ? new OpusEncoder(8000, 1, OpusApplication.OPUS_APPLICATION_VOIP) : null;
        for (int c = 0; c < chunks; c++) {
            byte[] data;
            if (format == 1) {
                byte[] out = new byte[400];
                data = Arrays.copyOf(out, enc.encode(tone(320, 8000), 0, 320, out, 0, out.length));
            } else if (format == 2) {
                data = adpcm(tone(640, 8000));
            } else {
                ByteBuffer b = ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN);
                for (short s : tone(320, 8000)) b.putShort(s);
                data = b.array();
            }
            ByteBuffer h = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            h.putShort((short) (c + 1)).putShort((short) (16 + data.length)).putInt(0).put((byte) format).putShort((short) (8 + data.length));
            body.write(h.array());
            body.write(data);
        }
        byte[] chunkBytes = body.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(chunkBytes);
        ByteBuffer hdr = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        hdr.putShort((short) 1).putInt(0).putInt(uid).put(Arrays.copyOf(callsign.getBytes(StandardCharsets.US_ASCII), 12));
        hdr.putInt(streamKey).putInt(0).putInt(64 + chunkBytes.length).putShort((short) chunks).putInt((int) crc.getValue());
        hdr.put((byte) 0).putInt(FmoRegistry.SERVER_UID);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(hdr.array());
        packet.write(chunkBytes);
        broker.publish("FMO/RAW", packet.toByteArray());
    }

    /** One 48 kHz relay frame: "A48K", sequence, BE32 id, 12-byte name, 20 ms of Opus. */
    public void talkHq() throws Exception {
        OpusEncoder enc = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        byte[] out = new byte[1275];
        int n = enc.encode(tone(960, 48000), 0, 960, out, 0, out.length);
        ByteBuffer b = ByteBuffer.allocate(23 + n);
        b.put("A48K".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).putShort((short) seq++).putInt(dmrId);
        b.put(Arrays.copyOf(callsign.getBytes(StandardCharsets.US_ASCII), 12)).put(out, 0, n);
        broker.publish("FMO/QSO/ARCH-HQ", b.array());
    }

    short[] tone(int n, int rate) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++, phase++) s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * phase / rate));
        return s;
    }

    /** IMA ADPCM: 8-byte header (LE16 sequence, the LE16 predictor and step index the chunk starts from, 0, byte count, 0), then two codes per byte, high nibble first. */
    byte[] adpcm(short[] pcm) {
        byte[] out = new byte[8 + pcm.length / 2];
        out[0] = (byte) seq;
        out[1] = (byte) (seq >> 8);
        out[2] = (byte) pred;
        out[3] = (byte) (pred >> 8);
        out[4] = (byte) idx;
        seq++;
        out[6] = (byte) (pcm.length / 2);
        for (int i = 0; i < pcm.length; i++) {
            int step = STEP[idx], d = pcm[i] - pred, code = 0, vp = step >> 3;
            if (d < 0) { code = 8; d = -d; }
            if (d >= step) { code |= 4; d -= step; vp += step; }
            if (d >= step >> 1) { code |= 2; d -= step >> 1; vp += step >> 1; }
            if (d >= step >> 2) { code |= 1; vp += step >> 2; }
            pred = Math.max(-32768, Math.min(32767, pred + ((code & 8) != 0 ? -vp : vp)));
            idx = Math.max(0, Math.min(88, idx + INDEX[code]));
            out[8 + i / 2] |= (byte) (i % 2 == 0 ? code << 4 : code);
        }
        return out;
    }

    void hear(byte[] m) {
        if (m.length < 64 || le32(m, 6) == uid) return;
        int end = Math.min(m.length, le32(m, 30));
        CRC32 crc = new CRC32();
        crc.update(m, 64, end - 64);
        if ((int) crc.getValue() != le32(m, 36)) return;
        int samples = 0, peak = 0;
        for (int p = 64; p + 16 <= end; p += (m[p + 2] & 255) | (m[p + 3] & 255) << 8) {
            int len = ((m[p + 9] & 255) | (m[p + 10] & 255) << 8) - 8;
            if (m[p + 8] != 1 || len <= 0) continue;
            short[] pcm = new short[320];
            try {
                int n = rawDecoder.decode(m, p + 16, len, pcm, 0, 320, false);
                samples += n;
                for (int i = 0; i < n; i++) peak = Math.max(peak, Math.abs(pcm[i]));
            } catch (Exception e) {
                return;
            }
        }
        String name = new String(m, 10, 12, StandardCharsets.US_ASCII).trim();
        heard.add(name + " " + samples + " " + peak);
    }

    static int le32(byte[] b, int p) {
        return (b[p] & 255) | (b[p + 1] & 255) << 8 | (b[p + 2] & 255) << 16 | (b[p + 3] & 255) << 24;
    }
}
