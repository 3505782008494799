package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in APRS-IS server on 127.0.0.1:14580 (the port the app fixes). It checks each login's
 * passcode against the login callsign (the APRS-IS hash of the callsign without its SSID), answers
 * "verified" or "unverified", and records the login and packet lines it receives.
 */
public final class AprsIsServer {
    public static final int PORT = 14580;
    /** Every "user …" login line received, in order. */
    public static final List<String> logins = new CopyOnWriteArrayList<>();
    /** Every packet line received after a verified login, in order. */
    public static final List<String> packets = new CopyOnWriteArrayList<>();
    /** Set by a test to answer every login with a refusal, as a server in maintenance would. */
    public static volatile boolean refuseLogins;
    static ServerSocket server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        try {
            server = new ServerSocket(PORT, 16, InetAddress.getLoopbackAddress());
        } catch (BindException taken) {
            return;
        }
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "aprs-is-client");
                    c.setDaemon(true);
                    c.start();
                } catch (Exception e) {
                    return;
                }
            }
        }, "aprs-is-standin");
        t.setDaemon(true);
        t.start();
    }

    static void serve(Socket s) {
        try (Socket socket = s) {
            OutputStream out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out.write("# aprs-is stand-in\r\n".getBytes(StandardCharsets.UTF_8));
            String login = in.readLine();
            if (login == null) return;
            logins.add(login);
            String[] w = login.trim().split("\\s+");
            String call = w.length > 1 ? w[1] : "";
            String pass = w.length > 3 ? w[3] : "";
            boolean verified = !refuseLogins && w[0].equals("user") && pass.equals(String.valueOf(passcode(call)));
            out.write(("# logresp " + call + (verified ? " verified" : " unverified") + ", server STANDIN\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Unverified logins are closed here; a real APRS-IS server keeps them open for
            // receiving and only discards what they send.
            if (!verified) return;
            // Nothing more is ever sent, not even the periodic '#' keepalive lines a real server
            // writes.
            for (String line; (line = in.readLine()) != null; ) packets.add(line);
        } catch (Exception ignored) {
        }
    }

    /** The APRS-IS passcode: a 15-bit hash over the callsign's characters in pairs, SSID left out. */
    static int passcode(String call) {
        String c = call.toUpperCase(Locale.US).split("-")[0];
        int hash = 0x73e2;
        for (int i = 0; i < c.length(); i++) hash ^= c.charAt(i) << (i % 2 == 0 ? 8 : 0);
        return hash & 0x7fff;
    }
}
