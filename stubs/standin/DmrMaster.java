package standin;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a BrandMeister master (DMR Homebrew protocol over UDP, loopback only).
 * RPTL+id → RPTACK+salt; RPTK+id+SHA-256(salt ‖ password) → RPTACK+id, or MSTNAK+id when the hash is
 * wrong; RPTC (the 302-byte configuration) → RPTACK+id; RPTO ("TS1=…;TS2=…") → RPTACK+id and sets the
 * station's talkgroups; RPTPING → MSTPONG; RPTCL ends the login. A DMRD packet from a logged-in
 * station is relayed unchanged to every other logged-in station that listens on its talkgroup (a
 * station that transmits on a talkgroup listens on it from then on). {@link #close()} sends MSTCL.
 */
public final class DmrMaster implements Runnable {
    public static final int PORT = 62031;
    public static final String PASSWORD = "passw0rd";
    /** Talkgroup of the peer station that the start command runs with the master. */
    public static final int TG = 460451;
    static DmrMaster running;

    final DatagramSocket socket;
    final String password;
    /**
     * A station stays here until RPTCL, a refused RPTK or RPTC, or close(). No ping timeout is
     * kept, unlike a Homebrew master, which drops a station that stops sending RPTPING.
     */
    final Map<SocketAddress, Station> stations = new ConcurrentHashMap<>();

    static final class Station {
        byte[] salt;
        /** 1 salted, 2 key checked, 3 configured (logged in). */
        int stage;
        final Set<Integer> talkgroups = ConcurrentHashMap.newKeySet();
    }

    public DmrMaster(int port, String password) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.password = password;
        Thread t = new Thread(this, "standin-dmr-master");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /**
     * The start command's master on 127.0.0.1:62031 and a peer station on talkgroup 460451 that
     * sends a 2 s tone call every 20 s; once per process.
     */
    public static synchronized void start() throws IOException {
        if (running != null) return;
        try {
            running = new DmrMaster(PORT, PASSWORD);
        } catch (BindException taken) {
            return; // 已由本进程里先前的一次启动占用
        }
        Thread peer = new Thread(() -> {
            try {
                Thread.sleep(2000);
                DmrPeer p = new DmrPeer(PORT, PASSWORD, 4600002, "BG2STN", TG);
                while (true) {
                    p.sendCall(DmrPeer.tone(800, 6000, 2000));
                    Thread.sleep(20000);
                }
            } catch (Exception ignored) {
            }
        }, "standin-dmr-peer");
        peer.setDaemon(true);
        peer.start();
    }

    /**
     * Points the app's BM settings ("arch" preferences) at the master on 127.0.0.1:62031: the
     * server row of 127.0.0.1 in stubs/www/files.example/…/dmr-servers.json (or one of its own), kept
     * as the downloaded list, and a BM identity with the master's password.
     */
    public static void pointSettings(Context context) throws IOException {
        String json = "[{\"id\":\"9001\",\"name\":\"9001 本机\",\"host\":\"127.0.0.1\",\"port\":" + PORT + "}]";
        File list = new File(StandIns.dir(), "www/files.example/downloads/hotspot/data/dmr-servers.json");
        if (list.isFile()) json = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
        String[][] rows = app.dmr.ServerDirectory.parseServers(json);
        String key = "9001";
        for (String[] row : rows) {
            if (row[2].equals("127.0.0.1") && row[3].equals(String.valueOf(PORT))) {
                key = row[0];
                break;
            }
        }
        app.dmr.ServerDirectory.servers = rows;
        context.getSharedPreferences("arch", Context.MODE_PRIVATE).edit()
                .putString("dmrServersJson", json).putString("bmServerKey", key)
                .putString("bmCallsign", "BG0ARC").putString("bmId", "4600001").putString("essid", "01")
                .putString("bmPassword", PASSWORD).apply();
    }

    /** Tells every logged-in station MSTCL and stops. */
    public void close() {
        for (SocketAddress to : stations.keySet()) send(concat("MSTCL".getBytes(StandardCharsets.US_ASCII), new byte[4]), to);
        socket.close();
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
            handle(Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
        }
    }

    void handle(byte[] d, SocketAddress from) {
        String tag = new String(d, 0, Math.min(d.length, 7), StandardCharsets.US_ASCII);
        Station s = stations.get(from);
        byte[] id = d.length >= 8 ? Arrays.copyOfRange(d, 4, 8) : new byte[4];
        if (tag.startsWith("DMRD")) {
            if (s == null || s.stage < 3 || d.length < 53) return;
            int tg = ((d[8] & 0xFF) << 16) | ((d[9] & 0xFF) << 8) | (d[10] & 0xFF);
            s.talkgroups.add(tg);
            for (Map.Entry<SocketAddress, Station> e : stations.entrySet()) {
                Station o = e.getValue();
                if (o != s && o.stage >= 3 && o.talkgroups.contains(tg)) send(d, e.getKey());
            }
        } else if (tag.startsWith("RPTPING")) {
            if (s != null && s.stage >= 3) send(concat(ascii("MSTPONG"), Arrays.copyOfRange(d, 7, Math.max(7, d.length))), from);
        } else if (tag.startsWith("RPTL") && d.length >= 8) {
            Station n = new Station();
            n.salt = new byte[4];
            new SecureRandom().nextBytes(n.salt);
            n.stage = 1;
            stations.put(from, n);
            send(concat(ascii("RPTACK"), n.salt), from);
        } else if (tag.startsWith("RPTK")) {
            boolean ok = s != null && s.stage == 1 && d.length >= 40 && MessageDigest.isEqual(Arrays.copyOfRange(d, 8, 40), hash(s.salt, password));
            if (ok) {
                s.stage = 2;
                send(concat(ascii("RPTACK"), id), from);
            } else {
                stations.remove(from);
                send(concat(ascii("MSTNAK"), id), from);
            }
        } else if (tag.startsWith("RPTCL")) {
            stations.remove(from);
        } else if (tag.startsWith("RPTC")) {
            if (s != null && s.stage >= 2 && d.length >= 302) {
                s.stage = 3;
                send(concat(ascii("RPTACK"), id), from);
            } else {
                stations.remove(from);
                send(concat(ascii("MSTNAK"), id), from);
            }
        } else if (tag.startsWith("RPTO")) {
            if (s == null || s.stage < 3) return;
            // TS1 and TS2 talkgroups go into one set, so the slot a talkgroup was asked for is
            // lost. DMRD packets are then relayed whatever slot bits they carry, where
            // BrandMeister routes by timeslot.
            s.talkgroups.clear();
            for (String option : new String(d, 8, d.length - 8, StandardCharsets.UTF_8).split(";")) {
                option = option.trim();
                if (!option.startsWith("TS1=") && !option.startsWith("TS2=")) continue;
                for (String tg : option.substring(4).split(",")) {
                    try {
                        s.talkgroups.add(Integer.parseInt(tg.trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            send(concat(ascii("RPTACK"), id), from);
        }
    }

    static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(salt);
            sha.update(password.getBytes(StandardCharsets.UTF_8));
            return sha.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void send(byte[] data, SocketAddress to) {
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException ignored) {
        }
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
