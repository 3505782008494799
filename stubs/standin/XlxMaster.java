package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import com.z3.dmr.net.vocoder.Md380Vocoder;

/**
 * Stand-in for an XLX reflector's DMR port (Homebrew/MMDVM protocol), UDP on 127.0.0.1:62130 (the
 * port ReflectorRegistry gives XLX rows). Login: RPTL → RPTACK + 4-byte salt; RPTK → RPTACK when
 * the SHA-256 of salt and "passw0rd" matches, else MSTNAK; RPTC → RPTACK; RPTO → RPTACK;
 * RPTPING → MSTPONG; RPTCL ends the session. A private-call header (DMRD control bit 0x40) to 4000
 * unlinks the repeater from its module, to 4001..4026 links it to module A..Z. Group voice on TG 9
 * is relayed to the other repeaters on the sender's module. {@link #call} is a peer station calling
 * into a module from PCM through the stand-in DMR codec (Md380Vocoder): header, voice bursts 60 ms
 * apart, terminator, on timeslot 2 to TG 9.
 */
public final class XlxMaster {
    public static final int PORT = 62130;
    public static final String PASSWORD = "passw0rd";
    static DatagramSocket socket;
    /** Logged-in repeaters by address: {repeater id, salt, logged in 0/1, module char or 0}. */
    static final Map<SocketAddress, int[]> peers = new ConcurrentHashMap<>();

    public static synchronized void start() throws Exception {
        if (socket != null) return;
        socket = LoopbackReflector.serve(PORT, "standin-xlx", XlxMaster::handle);
    }

    /** The module letter a logged-in repeater is linked to, or 0. */
    public static char moduleOf(int repeaterId) {
        for (int[] p : peers.values()) {
            if (p[0] == repeaterId && p[2] == 1) return (char) p[3];
        }
        return 0;
    }

    static boolean tag(byte[] d, String t) {
        return d.length >= t.length() && new String(d, 0, t.length(), StandardCharsets.US_ASCII).equals(t);
    }

    static int id(byte[] d, int off) {
        return (d[off] & 0xFF) << 24 | (d[off + 1] & 0xFF) << 16 | (d[off + 2] & 0xFF) << 8 | d[off + 3] & 0xFF;
    }

    /**
     * Peers leave the map only on RPTCL or a failed RPTK, so a repeater that stops sending RPTPING
     * stays linked and keeps getting relayed voice, whereas an XLX reflector drops MMDVM clients
     * whose keepalives stop.
     */
    static void handle(byte[] d, SocketAddress from) throws Exception {
        int[] peer = peers.get(from);
        if (tag(d, "RPTL") && d.length == 8) {
            int salt = new Random().nextInt();
            peers.put(from, new int[]{id(d, 4), salt, 0, 0});
            send(concat("RPTACK", salt), from);
        } else if (tag(d, "RPTK") && peer != null && d.length == 40) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(new byte[]{(byte) (peer[1] >> 24), (byte) (peer[1] >> 16), (byte) (peer[1] >> 8), (byte) peer[1]});
            sha.update(PASSWORD.getBytes(StandardCharsets.UTF_8));
            boolean ok = Arrays.equals(sha.digest(), Arrays.copyOfRange(d, 8, 40));
            if (!ok) peers.remove(from);
            send(concat(ok ? "RPTACK" : "MSTNAK", peer[0]), from);
        } else if ((tag(d, "RPTCL") || tag(d, "RPTC")) && peer != null) {
            if (d.length == 9) {
                peers.remove(from);
                return;
            }
            peer[2] = 1;
            send(concat("RPTACK", peer[0]), from);
        } else if (tag(d, "RPTO") && peer != null) {
            send(concat("RPTACK", peer[0]), from);
        } else if (tag(d, "RPTPING") && peer != null) {
            send(concat("MSTPONG", peer[0]), from);
        } else if (tag(d, "DMRD") && d.length >= 53 && peer != null && peer[2] == 1) {
            int dst = (d[8] & 0xFF) << 16 | (d[9] & 0xFF) << 8 | d[10] & 0xFF;
            int control = d[15] & 0xFF;
            if ((control & 0x40) != 0) {
                if ((control & 0x3F) == 0x21 && dst == 4000) peer[3] = 0;
                else if ((control & 0x3F) == 0x21 && dst > 4000 && dst <= 4026) peer[3] = 'A' + dst - 4001;
            } else if (dst == 9 && peer[3] != 0) {
                for (Map.Entry<SocketAddress, int[]> e : peers.entrySet()) {
                    if (!e.getKey().equals(from) && e.getValue()[2] == 1 && e.getValue()[3] == peer[3]) send(d, e.getKey());
                }
            }
        }
    }

    /** A peer station with DMR id src calls into the module: pcm in 60 ms bursts of 480 samples. */
    public static void call(int src, char module, short[] pcm) throws Exception {
        Md380Vocoder codec = new Md380Vocoder(null);
        byte[] stream = new byte[4];
        new Random().nextBytes(stream);
        int bursts = pcm.length / 480;
        for (int i = -1; i <= bursts; i++) {
            byte[] payload = new byte[33];
            int control;
            if (i < 0) {
                control = 0xA1;
            } else if (i == bursts) {
                control = 0xA2;
            } else {
                byte[] ambe = codec.encode(Arrays.copyOfRange(pcm, i * 480, i * 480 + 480));
                System.arraycopy(ambe, 0, payload, 0, 13);
                payload[13] = (byte) (ambe[13] & 0xF0);
                payload[19] = (byte) (ambe[13] & 0x0F);
                System.arraycopy(ambe, 14, payload, 20, 13);
                control = 0x80 | (i % 6 == 0 ? 0x10 : i % 6);
            }
            byte[] f = new byte[55];
            System.arraycopy("DMRD".getBytes(StandardCharsets.US_ASCII), 0, f, 0, 4);
            f[4] = (byte) (i + 1);
            f[5] = (byte) (src >> 16);
            f[6] = (byte) (src >> 8);
            f[7] = (byte) src;
            f[10] = 9;
            f[15] = (byte) control;
            System.arraycopy(stream, 0, f, 16, 4);
            System.arraycopy(payload, 0, f, 20, 33);
            for (Map.Entry<SocketAddress, int[]> e : peers.entrySet()) {
                if (e.getValue()[2] == 1 && e.getValue()[3] == module) send(f, e.getKey());
            }
            Thread.sleep(60);
        }
    }

    static byte[] concat(String tag, int value) {
        byte[] t = tag.getBytes(StandardCharsets.US_ASCII);
        byte[] out = Arrays.copyOf(t, t.length + 4);
        out[t.length] = (byte) (value >> 24);
        out[t.length + 1] = (byte) (value >> 16);
        out[t.length + 2] = (byte) (value >> 8);
        out[t.length + 3] = (byte) value;
        return out;
    }

    static void send(byte[] d, SocketAddress to) throws Exception {
        socket.send(new DatagramPacket(d, d.length, to));
    }
}
