package standin;

import cn.pelredex.dmr.P25Vocoder;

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
 * Stand-in P25 reflector on loopback (UDP, 127.0.0.1:41000 for the start command, any port for
 * tests). A station links with the 11-byte poll 0xF0 + callsign, which is echoed back; 0xF1
 * unlinks. Voice records 0x62..0x73 and the 0x80 end record from a linked station are relayed to
 * every other linked station. {@link Peer} is a station that links and calls in: records
 * 0x62..0x73 with 11-byte IMBE frames of a tone through the stand-in codec (P25Vocoder), its
 * source id in 0x66, then 0x80; it keeps the records it receives.
 */
public final class P25Reflector extends LoopbackReflector {
    public static final int PORT = 41000;
    /** Record lengths and IMBE offsets of 0x62..0x6A (0x6B..0x73 repeat them). */
    static final int[] LENGTHS = {22, 14, 17, 17, 17, 17, 17, 17, 16};
    static final int[] OFFSETS = {10, 1, 5, 5, 5, 5, 5, 5, 4};
    static P25Reflector started;

    public P25Reflector(int port) throws SocketException {
        super(port, "standin-p25");
    }

    /** The start command's reflector on 41000, with a peer (id 3100001) that calls in whenever another station is linked. */
    public static synchronized void start() {
        if (started != null) return;
        try {
            started = new P25Reflector(PORT);
        } catch (SocketException e) {
            System.err.println("P25 stand-in: port " + PORT + " taken");
            return;
        }
        started.callWhileLinked("standin-p25-caller", () -> {
            Peer peer = new Peer(PORT, "BG7P25");
            return () -> peer.call(3100001, 75, 500, 60);
        });
    }

    @Override
    protected void handle(byte[] buf, int length, SocketAddress from) throws IOException {
        int type = buf[0] & 0xFF;
        if (type == 0xF0 && length == 11) {
            stations.put(from, new String(buf, 1, 10, StandardCharsets.US_ASCII).trim());
            socket.send(new DatagramPacket(buf, 11, from));
        } else if (type == 0xF1) {
            stations.remove(from);
        } else if (((type >= 0x62 && type <= 0x73) || type == 0x80) && stations.containsKey(from)) {
            relay(buf, length, from);
        }
    }

    /** A P25 station on loopback: links, calls in, keeps the records it receives. */
    public static final class Peer implements Runnable {
        public final DatagramSocket socket;
        public final InetSocketAddress reflector;
        public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

        public Peer(int port, String callsign) throws IOException {
            reflector = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            byte[] poll = new byte[11];
            poll[0] = (byte) 0xF0;
            System.arraycopy(String.format("%-10.10s", callsign).getBytes(StandardCharsets.US_ASCII), 0, poll, 1, 10);
            socket.send(new DatagramPacket(poll, 11, reflector));
            socket.setSoTimeout(3000);
            socket.receive(new DatagramPacket(new byte[64], 64));
            Thread t = new Thread(this, "standin-p25-peer");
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
                    received.add(Arrays.copyOf(buf, p.getLength()));
                } catch (IOException ignored) {
                }
            }
        }

        /** One call from {@code id}: {@code frames} records (20 ms each) of a sine of hz and level (RMS / 128), then 0x80. */
        public void call(int id, int frames, int hz, int level) throws IOException, InterruptedException {
            P25Vocoder vocoder = new P25Vocoder();
            double phase = 0;
            for (int i = 0; i < frames; i++) {
                int k = i % 18;
                byte[] record = new byte[LENGTHS[k % 9]];
                record[0] = (byte) (0x62 + k);
                if (k == 4) {
                    record[1] = (byte) (id >> 16);
                    record[2] = (byte) (id >> 8);
                    record[3] = (byte) id;
                }
                short[] pcm = new short[160];
                for (int n = 0; n < 160; n++, phase += 2 * Math.PI * hz / 8000) {
                    pcm[n] = (short) (level * 128 * Math.sqrt(2) * Math.sin(phase));
                }
                byte[] imbe = new byte[11];
                vocoder.encode(imbe, pcm);
                System.arraycopy(imbe, 0, record, OFFSETS[k % 9], 11);
                send(record);
                Thread.sleep(20);
            }
            byte[] end = new byte[17];
            end[0] = (byte) 0x80;
            send(end);
        }

        void send(byte[] p) throws IOException {
            socket.send(new DatagramPacket(p, p.length, reflector));
        }

        public void close() {
            socket.close();
        }
    }
}
