package standin;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import cn.pelredex.dmr.Vocoder;

/**
 * Stand-in for a D-Star DCS reflector, UDP on 127.0.0.1:30051 (the DCS port DStarClient links to).
 * A 519-byte link (callsign at 0-7, module at 8) links the sending station to that module and is
 * answered with callsign, module, module, "ACK"; every poll is answered by echoing it; the 11-byte
 * unlink (callsign, module, ' ', 0) removes the station. Each 100-byte "0001" voice frame is relayed
 * to the other stations linked to the sender's module. While {@link #silent} is set the reflector
 * answers and relays nothing (a dropped link), but still counts the links it gets.
 * {@link Peer} is a second station: it links to a module, calls in from PCM through the stand-in
 * codec (cn.pelredex.dmr.Vocoder) and keeps the voice frames relayed to it.
 */
public final class DcsReflector {
    public static final int PORT = 30051;
    static DatagramSocket socket;
    /** Linked stations: address → {callsign, module}. */
    public static final Map<SocketAddress, String[]> stations = new ConcurrentHashMap<>();
    /** "CALLSIGN:port" of every link received, one per client socket. */
    public static final Set<String> links = ConcurrentHashMap.newKeySet();
    public static volatile boolean silent;

    /** Starts once per process; a port taken by an earlier start in another process is left to it. */
    public static synchronized void start() throws Exception {
        if (socket != null) return;
        socket = LoopbackReflector.serve(PORT, "standin-dcs", DcsReflector::handle);
    }

    /** The settings a D-Star link needs (callsign, DMR id), written only where they are still blank. */
    public static void setPrefs(Context context) {
        SharedPreferences p = context.getSharedPreferences("arch", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        if (p.getString("callsign", "").trim().isEmpty()) e.putString("callsign", "BG0ARC");
        if (p.getString("dmrid", "").trim().isEmpty()) e.putString("dmrid", "4600001");
        e.commit();
    }

    static void handle(byte[] d, SocketAddress from) throws Exception {
        int n = d.length;
        if (n == 519) {
            String call = new String(d, 0, 8, StandardCharsets.US_ASCII).trim();
            links.add(call + ":" + ((InetSocketAddress) from).getPort());
            if (silent) return;
            stations.put(from, new String[]{call, String.valueOf((char) d[8])});
            byte[] ack = Arrays.copyOf(d, 14);
            ack[9] = d[8];
            System.arraycopy("ACK\0".getBytes(StandardCharsets.US_ASCII), 0, ack, 10, 4);
            send(ack, from);
        } else if (silent) {
            return;
        } else if (n == 100 && d[0] == '0' && d[1] == '0' && d[2] == '0' && d[3] == '1') {
            String[] sender = stations.get(from);
            if (sender == null) return;
            for (Map.Entry<SocketAddress, String[]> e : stations.entrySet()) {
                if (!e.getKey().equals(from) && e.getValue()[1].equals(sender[1])) send(d, e.getKey());
            }
        } else if (n == 11 && d[9] == ' ' && d[10] == 0) {
            stations.remove(from);
        } else if (n > 11) {
            send(d, from);
        }
    }

    static void send(byte[] d, SocketAddress to) throws Exception {
        socket.send(new DatagramPacket(d, d.length, to));
    }

    /** A second station on the reflector. */
    public static final class Peer implements Closeable {
        public final DatagramSocket socket;
        public final String callsign;
        /** Voice frames relayed to this station. */
        public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

        public Peer(String callsign, char module) throws Exception {
            this.callsign = callsign;
            socket = new DatagramSocket();
            Thread t = new Thread(() -> {
                byte[] buf = new byte[2048];
                while (!socket.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(p);
                        if (p.getLength() == 100) received.add(Arrays.copyOf(p.getData(), 100));
                    } catch (Exception ignored) {
                    }
                }
            }, "standin-dcs-peer");
            t.setDaemon(true);
            t.start();
            byte[] link = new byte[519];
            put(link, 0, callsign);
            link[8] = (byte) module;
            link[9] = (byte) module;
            link[10] = 11;
            socket.send(new DatagramPacket(link, link.length, InetAddress.getLoopbackAddress(), PORT));
        }

        /** Calls in: each 160 samples of pcm coded into one frame, 20 ms apart, then the end frame. */
        public void call(short[] pcm) throws Exception {
            Vocoder codec = new Vocoder();
            int stream = 0x5A00 + (int) (Math.random() * 0xFF);
            int frames = pcm.length / 160;
            for (int i = 0; i <= frames; i++) {
                byte[] f = new byte[100];
                System.arraycopy("0001".getBytes(StandardCharsets.US_ASCII), 0, f, 0, 4);
                // Only the MY callsign at offset 31, the stream id, the frame counter and the AMBE
                // bytes are filled here. A DCS voice frame also carries the RPT2, RPT1 and UR
                // callsigns and slow data, and in these frames those fields stay zero.
                put(f, 31, callsign);
                f[43] = (byte) (stream >> 8);
                f[44] = (byte) stream;
                f[45] = (byte) (i % 21 | (i == frames ? 0x40 : 0));
                if (i < frames) {
                    byte[] ambe = new byte[9];
                    codec.encode(ambe, Arrays.copyOfRange(pcm, i * 160, i * 160 + 160));
                    System.arraycopy(ambe, 0, f, 46, 9);
                }
                socket.send(new DatagramPacket(f, 100, InetAddress.getLoopbackAddress(), PORT));
                Thread.sleep(20);
            }
            codec.release();
        }

        static void put(byte[] d, int off, String call) {
            byte[] b = String.format("%-8s", call).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(b, 0, d, off, 8);
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
