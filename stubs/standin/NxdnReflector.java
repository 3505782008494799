package standin;

import cn.pelredex.dmr.NxdnCodec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in NXDN reflector on loopback (UDP, 127.0.0.1:41400 for the start command, any port for
 * tests). A station links with the 17-byte poll "NXDNP" + callsign + target group; the first poll
 * of a station is echoed back (later polls only keep it linked). "NXDNU" unlinks it and is noted
 * in {@link #unlinked}. 43-byte "NXDND" frames from a linked station are relayed to every other
 * linked station. {@link Peer} is a station that links and calls in with its NXDN ID: a first
 * frame, voice frames carrying four 49-bit frames of a tone through the stand-in codec
 * (NxdnCodec) at bit 0 and 49 of each half, and a last frame; it keeps the frames it receives.
 */
public final class NxdnReflector extends LoopbackReflector {
    public static final int PORT = 41400;
    /** The peer's NXDN ID, listed in stubs/www/files.example/downloads/hotspot/data/NXDN.csv. */
    public static final int PEER_ID = 4601;
    static NxdnReflector started;

    public final List<String> unlinked = Collections.synchronizedList(new ArrayList<>());

    public NxdnReflector(int port) throws SocketException {
        super(port, "standin-nxdn");
    }

    /** The start command's reflector on 41400, with a peer that calls in whenever another station is linked. */
    public static synchronized void start() {
        if (started != null) return;
        try {
            started = new NxdnReflector(PORT);
        } catch (SocketException e) {
            System.err.println("NXDN stand-in: port " + PORT + " taken");
            return;
        }
        started.callWhileLinked("standin-nxdn-caller", () -> {
            Peer peer = new Peer(PORT, "BG7NXD", 46002);
            return () -> peer.call(PEER_ID, 18, 700, 60);
        });
    }

    @Override
    protected void handle(byte[] buf, int length, SocketAddress from) throws IOException {
        String tag = new String(buf, 0, Math.min(5, length), StandardCharsets.US_ASCII);
        if (tag.equals("NXDNP") && length == 17) {
            if (stations.put(from, new String(buf, 5, 10, StandardCharsets.US_ASCII).trim()) == null) {
                socket.send(new DatagramPacket(buf, 17, from));
            }
        } else if (tag.equals("NXDNU") && length == 17) {
            stations.remove(from);
            unlinked.add(new String(buf, 5, 10, StandardCharsets.US_ASCII).trim());
        } else if (tag.equals("NXDND") && length == 43 && stations.containsKey(from)) {
            relay(buf, 43, from);
        }
    }

    /** An NXDN station on loopback: links, calls in, keeps the NXDND frames it receives. */
    public static final class Peer implements Runnable {
        public final DatagramSocket socket;
        public final InetSocketAddress reflector;
        public final int tg;
        public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

        public Peer(int port, String callsign, int tg) throws IOException {
            this.tg = tg;
            reflector = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            byte[] poll = Arrays.copyOf(("NXDNP" + String.format("%-10.10s", callsign)).getBytes(StandardCharsets.US_ASCII), 17);
            poll[15] = (byte) (tg >> 8);
            poll[16] = (byte) tg;
            socket.send(new DatagramPacket(poll, 17, reflector));
            socket.setSoTimeout(3000);
            socket.receive(new DatagramPacket(new byte[64], 64));
            Thread t = new Thread(this, "standin-nxdn-peer");
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void run() {
            byte[] buf = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    if (p.getLength() == 43) received.add(Arrays.copyOf(buf, 43));
                } catch (IOException ignored) {
                }
            }
        }

        /** "NXDND", ids, flags (1, |4 first, |8 last), LICH (0x81 first/last, 0xAC voice). */
        byte[] frame(int id, int flags, int lich) {
            byte[] f = new byte[43];
            System.arraycopy("NXDND".getBytes(StandardCharsets.US_ASCII), 0, f, 0, 5);
            f[5] = (byte) (id >> 8);
            f[6] = (byte) id;
            f[7] = (byte) (tg >> 8);
            f[8] = (byte) tg;
            f[9] = (byte) flags;
            f[10] = (byte) lich;
            return f;
        }

        /** First/last frame: FACCH1 message (0x01 VCALL, 0x08 release) with the ids, in both halves. */
        byte[] control(int id, boolean last) {
            byte[] f = frame(id, last ? 0x09 : 0x05, 0x81);
            for (int half = 15; half <= 29; half += 14) {
                f[half] = (byte) (last ? 0x08 : 0x01);
                f[half + 3] = (byte) (id >> 8);
                f[half + 4] = (byte) id;
                f[half + 5] = (byte) (tg >> 8);
                f[half + 6] = (byte) tg;
            }
            return f;
        }

        /** 49 bits of a 7-byte frame into f from bit {@code at} on (bit 0 = top bit of f[0]). */
        static void putBits(byte[] f, int at, byte[] ambe) {
            for (int i = 0; i < 49; i++) {
                if ((ambe[i >> 3] & (0x80 >> (i & 7))) != 0) f[(at + i) >> 3] |= (byte) (0x80 >> ((at + i) & 7));
            }
        }

        /** One call from {@code id}: first frame, {@code frames} voice frames (80 ms each) of a sine of hz and level (RMS / 128), last frame. */
        public void call(int id, int frames, int hz, int level) throws IOException, InterruptedException {
            NxdnCodec codec = new NxdnCodec();
            send(control(id, false));
            double phase = 0;
            for (int i = 0; i < frames; i++) {
                byte[] f = frame(id, 0x01, 0xAC);
                for (int k = 0; k < 4; k++) {
                    short[] pcm = new short[160];
                    for (int n = 0; n < 160; n++, phase += 2 * Math.PI * hz / 8000) {
                        pcm[n] = (short) (level * 128 * Math.sqrt(2) * Math.sin(phase));
                    }
                    byte[] ambe = new byte[7];
                    codec.encode(ambe, pcm);
                    putBits(f, (k < 2 ? 15 : 29) * 8 + (k % 2) * 49, ambe);
                }
                send(f);
                Thread.sleep(80);
            }
            send(control(id, true));
        }

        void send(byte[] p) throws IOException {
            socket.send(new DatagramPacket(p, p.length, reflector));
        }

        public void close() {
            socket.close();
        }
    }
}
