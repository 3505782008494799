package standin;

import cn.pelredex.dmr.YsfCodec;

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
 * Stand-in YSF reflector on loopback (UDP, 127.0.0.1:42000 for the start command, any port for
 * tests). A station links with the 14-byte poll "YSFP" + callsign and gets "YSFPREFLECTOR "
 * back; "YSFU" unlinks it. 155-byte "YSFD" frames from a linked station are relayed to every
 * other linked station. {@link Peer} is a station that links and calls in: header, voice frames
 * of a tone through the stand-in codec (YsfCodec), terminator; it keeps the frames it receives.
 */
public final class YsfReflector extends LoopbackReflector {
    public static final int PORT = 42000;
    static YsfReflector started;

    public YsfReflector(int port) throws SocketException {
        super(port, "standin-ysf");
    }

    /** The start command's reflector on 42000, with a peer that calls in whenever another station is linked. */
    public static synchronized void start() {
        if (started != null) return;
        try {
            started = new YsfReflector(PORT);
        } catch (SocketException e) {
            System.err.println("YSF stand-in: port " + PORT + " taken");
            return;
        }
        started.callWhileLinked("standin-ysf-caller", () -> {
            Peer peer = new Peer(PORT, "BG7YSF");
            return () -> peer.call(15, 600, 60);
        });
    }

    @Override
    protected void handle(byte[] buf, int length, SocketAddress from) throws IOException {
        String tag = new String(buf, 0, Math.min(4, length), StandardCharsets.US_ASCII);
        if (tag.equals("YSFP") && length == 14) {
            stations.put(from, new String(buf, 4, 10, StandardCharsets.US_ASCII).trim());
            byte[] reply = "YSFPREFLECTOR ".getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(reply, reply.length, from));
        } else if (tag.equals("YSFU")) {
            // Stations leave only on YSFU, so one that stops polling stays linked and keeps
            // receiving relayed frames, whereas a YSF reflector drops stations whose polls stop
            // arriving.
            stations.remove(from);
        } else if (tag.equals("YSFD") && length == 155 && stations.containsKey(from)) {
            relay(buf, 155, from);
        }
    }

    /** A YSF station on loopback: links to the reflector, calls in, keeps the YSFD frames it receives. */
    public static final class Peer implements Runnable {
        public final DatagramSocket socket;
        public final InetSocketAddress reflector;
        public final String callsign;
        public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

        public Peer(int port, String callsign) throws IOException {
            this.callsign = callsign;
            reflector = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            socket.setSoTimeout(3000);
            byte[] poll = Arrays.copyOf(("YSFP" + pad(callsign)).getBytes(StandardCharsets.US_ASCII), 14);
            socket.send(new DatagramPacket(poll, 14, reflector));
            DatagramPacket reply = new DatagramPacket(new byte[64], 64);
            socket.receive(reply);
            Thread t = new Thread(this, "standin-ysf-peer");
            t.setDaemon(true);
            t.start();
        }

        static String pad(String s) {
            return String.format("%-10.10s", s);
        }

        @Override
        public void run() {
            byte[] buf = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    if (p.getLength() == 155) received.add(Arrays.copyOf(buf, 155));
                } catch (IOException ignored) {
                }
            }
        }

        /** The 35-byte YSFD network header: gateway, source, destination "ALL", counter (bit 0: end). */
        byte[] packet(int counter, boolean end) {
            byte[] p = new byte[155];
            byte[] head = ("YSFD" + pad(callsign) + pad(callsign) + pad("ALL")).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(head, 0, p, 0, 34);
            p[34] = (byte) ((counter << 1) | (end ? 1 : 0));
            return p;
        }

        /** One call: header, {@code frames} voice frames (100 ms each) of a sine of hz and level (RMS / 128), terminator. */
        public void call(int frames, int hz, int level) throws IOException, InterruptedException {
            YsfCodec codec = new YsfCodec();
            byte[] calls = (pad(callsign) + pad("ALL")).getBytes(StandardCharsets.US_ASCII);
            byte[] p = packet(0, false);
            codec.encodeHeader(0, true, calls, p);
            send(p);
            double phase = 0;
            for (int i = 0; i < frames; i++) {
                short[] pcm = new short[800];
                for (int n = 0; n < 800; n++, phase += 2 * Math.PI * hz / 8000) {
                    pcm[n] = (short) (level * 128 * Math.sqrt(2) * Math.sin(phase));
                }
                p = packet(i + 1, false);
                codec.encodeVoice(p, calls, pcm, i & 7);
                send(p);
                Thread.sleep(100);
            }
            p = packet(frames + 1, true);
            codec.encodeHeader(2, true, calls, p);
            send(p);
        }

        void send(byte[] p) throws IOException {
            socket.send(new DatagramPacket(p, p.length, reflector));
        }

        public void close() {
            socket.close();
        }
    }
}
