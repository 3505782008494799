package standin;

import com.z3.dmr.net.vocoder.Md380Vocoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in peer station for the DMR master (stand-in, loopback only): it logs in like a hotspot
 * (RPTL, RPTK with SHA-256(salt ‖ password), RPTC, RPTO "TS2=tg;") and sends group calls made from
 * PCM through the stand-in codec (Md380Vocoder): a voice LC header, one voice burst of three
 * frames per 60 ms, a terminator, all on timeslot 2. Every DMRD packet the master relays to it is
 * kept in {@link #received}.
 */
public final class DmrPeer implements Runnable {
    public final int id;
    public final int tg;
    public final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    final DatagramSocket socket;
    final InetSocketAddress master;
    final Md380Vocoder codec = new Md380Vocoder(null);
    final byte[] stream = new byte[4];
    int seq;

    public DmrPeer(int masterPort, String password, int id, String callsign, int tg) throws IOException {
        this.id = id;
        this.tg = tg;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        socket.setSoTimeout(3000);
        master = new InetSocketAddress(InetAddress.getLoopbackAddress(), masterPort);
        byte[] rid = be(id, 4);
        send(DmrMaster.concat(DmrMaster.ascii("RPTL"), rid));
        byte[] salt = Arrays.copyOfRange(expectAck(), 6, 10);
        send(DmrMaster.concat(DmrMaster.concat(DmrMaster.ascii("RPTK"), rid), DmrMaster.hash(salt, password)));
        expectAck();
        byte[] config = new byte[294];
        // Past the callsign the configuration is all spaces. A hotspot's RPTC fills these bytes
        // with frequencies, power, colour code, location, description, URL and software fields.
        Arrays.fill(config, (byte) ' ');
        byte[] call = callsign.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(call, 0, config, 0, Math.min(8, call.length));
        send(DmrMaster.concat(DmrMaster.concat(DmrMaster.ascii("RPTC"), rid), config));
        expectAck();
        send(DmrMaster.concat(DmrMaster.concat(DmrMaster.ascii("RPTO"), rid), DmrMaster.ascii("TS2=" + tg + ";")));
        expectAck();
        // After login this peer never sends RPTPING, as a hotspot keeps doing. It stays logged in
        // only because DmrMaster keeps no ping timeout.
        Thread t = new Thread(this, "standin-dmr-peer-rx");
        t.setDaemon(true);
        t.start();
    }

    byte[] expectAck() throws IOException {
        byte[] buf = new byte[512];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        socket.receive(p);
        String tag = new String(buf, 0, Math.min(6, p.getLength()), StandardCharsets.US_ASCII);
        if (!tag.equals("RPTACK")) throw new IOException("master answered " + tag);
        return Arrays.copyOf(buf, p.getLength());
    }

    @Override
    public void run() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                continue;
            }
            if (p.getLength() >= 53 && buf[0] == 'D' && buf[1] == 'M' && buf[2] == 'R' && buf[3] == 'D') {
                received.add(Arrays.copyOf(buf, p.getLength()));
            }
        }
    }

    /** Sends pcm (8 kHz) as one group call on tg, in real time. */
    public void sendCall(short[] pcm) throws Exception {
        new Random().nextBytes(stream);
        seq = 0;
        dmrd(0xA1, app.dmr.DmrPacketBuilder.buildLinkControlBurst(false, id, tg, 1));
        for (int off = 0, n = 0; off < pcm.length; off += 480, n++) {
            byte[] ambe = codec.encode(Arrays.copyOfRange(pcm, off, off + 480));
            byte[] burst = new byte[33];
            System.arraycopy(ambe, 0, burst, 0, 13);
            // The 48 bits between the two AMBE halves (the low nibble of byte 13, bytes 14 to 18
            // and the high nibble of byte 19) stay zero. In a DMR voice burst they carry the sync
            // pattern or embedded signalling.
            burst[13] = (byte) (ambe[13] & 0xF0);
            burst[19] = (byte) (ambe[13] & 0x0F);
            System.arraycopy(ambe, 14, burst, 20, 13);
            dmrd(n % 6 == 0 ? 0x90 : 0x80 | (n % 6), burst);
            Thread.sleep(60);
        }
        dmrd(0xA2, app.dmr.DmrPacketBuilder.buildLinkControlBurst(true, id, tg, 1));
    }

    void dmrd(int control, byte[] payload) throws IOException {
        byte[] p = new byte[55];
        System.arraycopy(DmrMaster.ascii("DMRD"), 0, p, 0, 4);
        p[4] = (byte) seq++;
        System.arraycopy(be(id, 3), 0, p, 5, 3);
        System.arraycopy(be(tg, 3), 0, p, 8, 3);
        System.arraycopy(be(id, 4), 0, p, 11, 4);
        p[15] = (byte) control;
        System.arraycopy(stream, 0, p, 16, 4);
        System.arraycopy(payload, 0, p, 20, 33);
        send(p);
    }

    /** A sine of hz at the given peak amplitude, ms long, 8 kHz. */
    public static short[] tone(int hz, int amplitude, int ms) {
        short[] pcm = new short[ms * 8];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / 8000.0));
        return pcm;
    }

    public void close() {
        socket.close();
    }

    void send(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length, master));
    }

    static byte[] be(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * (n - 1 - i)));
        return b;
    }
}
