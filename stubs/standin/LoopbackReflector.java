package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the stand-in YSF, P25 and NXDN reflectors share: a UDP socket on loopback, the linked
 * stations (address → callsign), a receive loop that hands each datagram to {@link #handle}, the
 * relay to every other linked station, and the start command's peer that calls in; {@link #serve}
 * is the same socket loop for the stand-ins that keep one static socket (DCS, XLX).
 */
public abstract class LoopbackReflector implements Runnable {
    /** One datagram, copied out of the receive buffer, and its sender. */
    public interface Datagrams {
        void handle(byte[] data, SocketAddress from) throws Exception;
    }

    /**
     * A UDP socket on loopback port, with a daemon thread that hands every datagram to handler:
     * for the stand-ins that keep one static socket. Null when the port is taken (an earlier start).
     */
    public static DatagramSocket serve(int port, String threadName, Datagrams handler) throws SocketException {
        DatagramSocket s;
        try {
            s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (java.net.BindException taken) {
            return null;
        }
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                    handler.handle(java.util.Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
                } catch (Exception e) {
                    if (s.isClosed()) return;
                }
            }
        }, threadName);
        t.setDaemon(true);
        t.start();
        return s;
    }

    /** One call of a peer station. */
    public interface Call {
        void call() throws Exception;
    }

    public final DatagramSocket socket;
    public final Map<SocketAddress, String> stations = new ConcurrentHashMap<>();

    protected LoopbackReflector(int port, String threadName) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this, threadName);
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    /** One datagram of length bytes in buf, from a station. */
    protected abstract void handle(byte[] buf, int length, SocketAddress from) throws IOException;

    /** Sends the datagram to every linked station but the sender. */
    protected void relay(byte[] buf, int length, SocketAddress from) throws IOException {
        for (SocketAddress to : stations.keySet()) {
            if (!to.equals(from)) socket.send(new DatagramPacket(buf, length, to));
        }
    }

    @Override
    public void run() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                handle(buf, p.getLength(), p.getSocketAddress());
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** The start command's peer: made once, then one call every 4 s while another station is linked. */
    protected void callWhileLinked(String threadName, Callable<Call> peer) {
        Thread caller = new Thread(() -> {
            try {
                Call call = peer.call();
                while (true) {
                    Thread.sleep(4000);
                    if (stations.size() > 1) call.call();
                }
            } catch (Exception ignored) {
            }
        }, threadName);
        caller.setDaemon(true);
        caller.start();
    }
}
