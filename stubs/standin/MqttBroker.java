package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Stand-in for the FMO relay's MQTT 3.1.1 broker, on 127.0.0.1 and a free port (the registry,
 * {@link FmoRegistry}, names it). Checks CONNECT (protocol "MQTT" level 4, username and password,
 * the SAS password through {@link FmoRegistry#checkLogin}) and answers CONNACK; keeps each
 * connection's SUBSCRIBE filters (a header other than 0x82 is malformed and closes the link, as a
 * conforming broker does); forwards every PUBLISH at QoS 0 to the subscribers whose filters
 * match ('+' and '#'), the sender included; answers PINGREQ. In-process stations (the peer)
 * subscribe and publish through {@link #subscribe} and {@link #publish}.
 */
public final class MqttBroker {
    public final int port;
    final ServerSocket listener;
    /** Connected clients and their topic filters. */
    final Map<Socket, List<String>> clients = new ConcurrentHashMap<>();
    final List<Object[]> local = new CopyOnWriteArrayList<>();
    /** Client ids that logged in, in order. */
    public final List<String> logins = new CopyOnWriteArrayList<>();

    MqttBroker(ServerSocket s) {
        this.listener = s;
        this.port = s.getLocalPort();
    }

    static MqttBroker start() throws IOException {
        MqttBroker b = new MqttBroker(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket c = b.listener.accept();
                    Thread r = new Thread(() -> b.serve(c), "mqtt-client");
                    r.setDaemon(true);
                    r.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "mqtt-broker");
        t.setDaemon(true);
        t.start();
        return b;
    }

    /** An in-process subscriber: gets (topic, payload) of every matching PUBLISH. */
    public void subscribe(String filter, BiConsumer<String, byte[]> sink) {
        local.add(new Object[] {filter, sink});
    }

    void serve(Socket c) {
        try (Socket s = c) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int first = in.read();
            if (first != 0x10) return;
            DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(readBody(in)));
            String protocol = str(body);
            int level = body.read();
            int flags = body.read();
            // The keep-alive is read and dropped, so this stub never disconnects a silent client,
            // unlike an MQTT 3.1.1 broker, which closes the link after one and a half keep-alive
            // periods without a packet.
            body.readUnsignedShort();
            String clientId = str(body);
            String user = (flags & 0x80) != 0 ? str(body) : null;
            String pass = (flags & 0x40) != 0 ? str(body) : null;
            int rc = 0;
            if (!"MQTT".equals(protocol) || level != 4) rc = 1;
            else if (clientId.isEmpty() && (flags & 0x02) == 0) rc = 2;
            else if (user == null || pass == null) rc = 4;
            else if (FmoRegistry.checkLogin(user, pass) != null) rc = 5;
            write(s, 0x20, new byte[] {0, (byte) rc});
            if (rc != 0) return;
            // A client id that is already connected is let in beside the old link, unlike an MQTT
            // 3.1.1 broker, which disconnects the existing client with that id.
            logins.add(clientId);
            clients.put(s, new CopyOnWriteArrayList<>());
            while (true) {
                int h = in.read();
                if (h < 0) return;
                byte[] b = readBody(in);
                int type = h >> 4;
                // UNSUBSCRIBE and other unhandled types are read and dropped: filters stay and no
                // UNSUBACK is sent, unlike an MQTT 3.1.1 broker.
                if (type == 8) {
                    if ((h & 15) != 2) return; // SUBSCRIBE 头部保留位必须是 0010
                    DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(b));
                    int id = d.readUnsignedShort();
                    ByteArrayOutputStream ack = new ByteArrayOutputStream();
                    ack.write(id >> 8);
                    ack.write(id);
                    while (d.available() > 0) {
                        clients.get(s).add(str(d));
                        d.read();
                        ack.write(0);
                    }
                    write(s, 0x90, ack.toByteArray());
                } else if (type == 3) {
                    int tlen = (b[0] & 255) << 8 | (b[1] & 255);
                    String topic = new String(b, 2, tlen, StandardCharsets.UTF_8);
                    // The retain flag is ignored and nothing is kept for later subscribers, unlike
                    // an MQTT 3.1.1 broker, which sends the retained message on SUBSCRIBE.
                    int qos = (h >> 1) & 3;
                    int start = 2 + tlen + (qos > 0 ? 2 : 0);
                    // Only QoS 1 is acknowledged; a QoS 2 PUBLISH gets no PUBREC here, whereas an
                    // MQTT 3.1.1 broker answers it with one.
                    if (qos == 1) write(s, 0x40, new byte[] {b[2 + tlen], b[3 + tlen]});
                    publish(topic, java.util.Arrays.copyOfRange(b, start, b.length));
                } else if (type == 12) {
                    write(s, 0xD0, new byte[0]);
                } else if (type == 14) {
                    return;
                }
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(c);
        }
    }

    /** Forwards a PUBLISH to every matching subscriber, remote and in-process. */
    public void publish(String topic, byte[] payload) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        byte[] t = topic.getBytes(StandardCharsets.UTF_8);
        p.write(t.length >> 8);
        p.write(t.length);
        p.write(t, 0, t.length);
        p.write(payload, 0, payload.length);
        byte[] packet = p.toByteArray();
        for (Map.Entry<Socket, List<String>> e : clients.entrySet()) {
            for (String f : e.getValue()) {
                if (matches(f, topic)) {
                    try {
                        write(e.getKey(), 0x30, packet);
                    } catch (IOException ignored) {
                    }
                    break;
                }
            }
        }
        for (Object[] l : local) {
            if (matches((String) l[0], topic)) {
                @SuppressWarnings("unchecked") BiConsumer<String, byte[]> sink = (BiConsumer<String, byte[]>) l[1];
                sink.accept(topic, payload);
            }
        }
    }

    /**
     * Wildcards here also match topics starting with '$', unlike an MQTT 3.1.1 broker, where a
     * filter starting with '#' or '+' never matches them.
     */
    static boolean matches(String filter, String topic) {
        String[] f = filter.split("/", -1), t = topic.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            if (f[i].equals("#")) return true;
            if (i >= t.length || !(f[i].equals("+") || f[i].equals(t[i]))) return false;
        }
        return f.length == t.length;
    }

    static void write(Socket s, int header, byte[] body) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(header);
        int len = body.length;
        do {
            int d = len % 128;
            len /= 128;
            o.write(len > 0 ? d | 128 : d);
        } while (len > 0);
        o.write(body, 0, body.length);
        synchronized (s) {
            s.getOutputStream().write(o.toByteArray());
            s.getOutputStream().flush();
        }
    }

    static byte[] readBody(InputStream in) throws IOException {
        int len = 0, mul = 1, b;
        do {
            b = in.read();
            if (b < 0) throw new EOFException();
            len += (b & 127) * mul;
            mul *= 128;
        } while ((b & 128) != 0);
        byte[] body = new byte[len];
        new DataInputStream(in).readFully(body);
        return body;
    }

    static String str(DataInputStream d) throws IOException {
        byte[] b = new byte[d.readUnsignedShort()];
        d.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
