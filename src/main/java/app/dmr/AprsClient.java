/*
 * Keeps a TCP link to an APRS-IS server on port 14580 and sends beacons for the configured
 * station. start registers location updates and launches a worker thread. connectToAnyServer tries
 * candidate servers in order through connectToServer, which logs in and hands the open reader to a
 * receive thread. sendBeacon picks a position or status packet, and sendLine writes it to the
 * shared socket. running, socket and lastLocation are volatile because several threads read them,
 * and sendBeacon, sendLine and closeSocket synchronize on this client.
 */
package app.dmr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import cn.pelredex.dmr.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import Dialogs.CallsignUpdate;
import app.task.WorkerTask;

public final class AprsClient {
    public final Context context;
    public final Settings2 settings;
    public final ActivityDispatcher statusLog;
    public final LocationManager locationManager;
    public final LocationCallback positionListener;
    /**
     * start sets this and stop clears it. start returns early while it is true, so a second call
     * does not register the listeners twice.
     */
    public volatile boolean running;
    public Thread thread;
    /**
     * Assigned after the TCP connect but before the login exchange, so closeSocket from another
     * thread can abort a login that is still waiting for a reply.
     */
    public volatile Socket socket;
    /**
     * Latest fix. sendBeacon uses it before asking the providers for their last known locations.
     */
    public volatile Location lastLocation;

    public AprsClient(Context context, Settings2 settings, ActivityDispatcher statusLog) {
        // Only the application context is kept, so the client never holds on to an activity.
        this.context = context.getApplicationContext();
        this.settings = settings;
        this.statusLog = statusLog;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        this.positionListener = new LocationCallback(this);
    }

    public final void start() {
        if (running || !settings.isAprsEnabled()) return;
        running = true;
        LocationCallback listener = positionListener;
        // Updates are requested only when fine or coarse permission is granted. Without either,
        // the worker still starts, and beacons become status reports unless a fix is already
        // stored.
        if (locationManager != null && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // Each provider gets its own try, so a device lacking one still registers the other.
            // gps uses a 10 s minimum interval and 20 m minimum distance, network uses 10 s and 50
            // m, and both deliver on the main looper.
            try {
                locationManager.requestLocationUpdates("gps", 10000, 20f, listener, Looper.getMainLooper());
            } catch (Throwable ignored) {
            }
            try {
                locationManager.requestLocationUpdates("network", 10000, 50f, listener, Looper.getMainLooper());
            } catch (Throwable ignored) {
            }
        }
        thread = new Thread(new WorkerTask(9, this), "arch-aprs");
        thread.start();
    }

    public final void stop() {
        // running is cleared before the socket closes and the thread is interrupted.
        running = false;
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(positionListener);
            } catch (Throwable ignored) {
            }
        }
        closeSocket();
        // The reference is dropped before the interrupt. A later start always creates its own
        // thread.
        Thread t = thread;
        thread = null;
        if (t != null) t.interrupt();
    }

    public final void connectToAnyServer() {
        closeSocket();
        // Insertion-ordered set, so the stored server is tried first. A stored value equal to a
        // fixed fallback host is tried only once.
        LinkedHashSet servers = new LinkedHashSet<>();
        String preferred = settings.p.getString("aprsServer", "asia.aprs2.net").trim();
        // A blank setting and one specific excluded host are both replaced with the default host.
        if (preferred.isEmpty() || "aprs.cn".equalsIgnoreCase(preferred)) preferred = "asia.aprs2.net";
        servers.add(preferred.trim());
        servers.add("asia.aprs2.net");
        servers.add("rotate.aprs2.net");
        servers.add("aprs.tv");
        // Only the first failure is kept for the final throw. Later failures are only logged.
        Exception firstError = null;
        Iterator i = servers.iterator();
        while (i.hasNext()) {
            String s = (String) i.next();
            try {
                connectToServer(s);
                return;
            } catch (Exception e) {
                if (firstError == null) firstError = e;
                MainActivity.logStatus(statusLog.activity, "APRS 服务器失败 " + s + ": " + e.getMessage());
            }
        }
        // Reached only when every candidate failed. sneakyThrow rethrows the first error
        // unchecked.
        throw sneakyThrow(firstError != null ? firstError : new IllegalStateException("APRS 连接失败"));
    }

    public final void connectToServer(String server) {
        try {
            closeSocket();
            // buildCallsign runs before any network work, so a blank callsign or bad SSID throws
            // without opening a socket.
            String login = buildCallsign();
            String baseCallsign = settings.getCallsign();
            // The passcode comes from the aprsCallsign setting, which defaults to the base
            // callsign. aprsPasscode drops any SSID suffix itself.
            String passcodeCallsign = settings.p.getString("aprsCallsign", baseCallsign).trim().toUpperCase(Locale.US);
            Socket s = new Socket();
            // The connect and each login read wait at most 12 s.
            s.connect(new InetSocketAddress(server, 14580), 12000);
            s.setSoTimeout(12000);
            socket = s;
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out.write("user " + login + " pass " + aprsPasscode(passcodeCallsign) + " vers ARCH 3.2.63-ASSOCIATION\r\n");
            out.flush();
            boolean ok = false;
            while (true) {
                String line = in.readLine();
                if (line == null) break;
                String lower = line.toLowerCase(Locale.US);
                // Acceptance is tested before rejection. "verified" counts only when "unverified"
                // is absent, so a line containing "unverified" skips acceptance and is then
                // rejected. Lines matching neither test are skipped.
                if (lower.contains("# ok") || (lower.contains("verified") && !lower.contains("unverified"))
                        || lower.contains("login by")) {
                    ok = true;
                    break;
                }
                if (lower.contains("login failed") || lower.contains("unverified") || lower.contains("invalid")
                        || lower.contains("denied") || lower.contains("passcode") || lower.contains("not allowed")) {
                    throw new IllegalStateException("APRS 登录失败: " + line);
                }
            }
            // End of stream without any acceptance line also fails.
            if (!ok) throw new IllegalStateException("APRS 登录未确认");
            // The read timeout is lifted after login so the receive thread can wait indefinitely
            // between server lines.
            s.setSoTimeout(0);
            // The receive thread reuses the same BufferedReader, so lines already buffered during
            // login are kept. As a daemon thread it does not keep the process alive.
            Thread rx = new Thread(new CallsignUpdate(this, in, 21), "arch-aprs-rx");
            rx.setDaemon(true);
            rx.start();
            MainActivity.logStatus(statusLog.activity, "APRS-IS 已连接 " + server + ":14580 / " + login + " / 登录成功");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final synchronized void sendBeacon() throws IOException {
        // A stored fix wins. Otherwise, with permission, the last known gps location is tried,
        // then network. If there is no fix at all, a status packet is sent instead.
        Location location = lastLocation;
        if (location == null && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            if (locationManager != null) {
                try {
                    location = locationManager.getLastKnownLocation("gps");
                } catch (Throwable ignored) {
                }
                if (location == null) {
                    try {
                        location = locationManager.getLastKnownLocation("network");
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        if (location != null) {
            sendPositionReport(location);
        } else {
            sendStatusReport();
        }
    }

    public final void sendPositionReport(Location location) throws IOException {
        String call = buildCallsign();
        // A blank comment falls back to the built-in English text.
        String comment = settings.p.getString("aprsComment", "ARCH业余无线电融合中枢").trim();
        if (comment.isEmpty()) comment = "ARCH Amateur Radio Convergence Hub";
        String symbol = settings.p.getString("aprsSymbol", ">").trim();
        String symbolTable = "/";
        String symbolCode = ">";
        if (!symbol.isEmpty()) symbolCode = symbol;
        // "/>" gives table '/' and code '>', and "\n" the alternate table '\' with code 'n'. A value
        // that does not start with '/', '\' or '_' keeps table '/' and uses only its first character
        // as the code.
        if (symbolCode.length() >= 2 && (symbolCode.charAt(0) == '/' || symbolCode.charAt(0) == '\\' || symbolCode.charAt(0) == '_')) {
            symbolTable = symbolCode.substring(0, 1);
            symbolCode = symbolCode.substring(1, 2);
        } else {
            symbolCode = symbolCode.substring(0, 1);
        }
        // Example with call AB-7, latitude 31.5, longitude -122.25 and symbol "/>":
        // AB-7>APRS,TCPIP*:!3130.00N/12215.00W> then the comment and CRLF.
        String packet = call + ">APRS,TCPIP*:!"
                + aprsLatitude(location.getLatitude()) + symbolTable
                + aprsLongitude(location.getLongitude()) + symbolCode
                + comment + "\r\n";
        sendLine(packet);
    }

    public final void sendStatusReport() throws IOException {
        String call = buildCallsign();
        String comment = settings.p.getString("aprsComment", "ARCH业余无线电融合中枢").trim();
        if (comment.isEmpty()) comment = "ARCH Amateur Radio Convergence Hub";
        // A status packet carries only the comment after the > type marker and has no position.
        sendLine(call + ">APRS,TCPIP*:>" + comment + "\r\n");
    }

    public final String buildCallsign() {
        String base = settings.getCallsign();
        Settings2 settings = this.settings;
        // Everything from the first dash is removed, so "ab-3" becomes "AB". The SSID then comes
        // only from aprsSsid, which defaults to 9.
        String call = settings.p.getString("aprsCallsign", base).trim()
                .toUpperCase(Locale.US).replaceAll("-.*$", "");
        String ssid = settings.p.getString("aprsSsid", "9").trim();
        if (call.isEmpty()) throw new IllegalArgumentException("APRS 台站呼号为空");
        // The format check (one or two digits) runs before the range check. "07" gives 7 and the
        // result "AB-7", while "16" passes the format but fails the range.
        if (!ssid.matches("\\d{1,2}")) throw new IllegalArgumentException("APRS SSID 必填，范围 0-15");
        int numericSsid = -1;
        try {
            numericSsid = Integer.parseInt(ssid);
        } catch (Exception ignored) {
        }
        if (numericSsid < 0 || numericSsid > 15) throw new IllegalArgumentException("APRS SSID 必填，范围 0-15");
        return call + "-" + numericSsid;
    }

    // APRS-IS passcode, computed from the callsign without its SSID.
    public static String aprsPasscode(String call) {
        // Null counts as empty and yields 29666. Characters are taken in pairs: the first is XORed
        // in shifted to the high byte, the second in the low byte, and the result is kept to 15
        // bits. For "A": 29666 ^ (65 << 8) = 13026.
        String c = call == null ? "" : call.trim().toUpperCase(Locale.US);
        int dash = c.indexOf('-');
        if (dash >= 0) c = c.substring(0, dash);
        int hash = 29666;
        for (int i = 0; i < c.length(); i += 2) {
            hash ^= (c.charAt(i) << 8);
            if (i + 1 < c.length()) hash ^= c.charAt(i + 1);
        }
        return String.valueOf(hash & 0x7fff);
    }

    private String aprsLatitude(double lat) {
        char hemi = lat >= 0 ? 'N' : 'S';
        lat = Math.abs(lat);
        // Degrees plus decimal minutes. 31.5 gives d 31 and m 30.0, formatted "3130.00N". A
        // negative value gets S and uses its absolute value.
        int d = (int) lat;
        double m = (lat - d) * 60.0;
        // 59.995 及以上按两位小数会印成 "60.00"，进到下一度
        if (Math.round(m * 100.0) >= 6000) { d++; m = 0.0; }
        return String.format(Locale.US, "%02d%05.2f%c", d, m, hemi);
    }

    private String aprsLongitude(double lon) {
        char hemi = lon >= 0 ? 'E' : 'W';
        lon = Math.abs(lon);
        int d = (int) lon;
        double m = (lon - d) * 60.0;
        // Same carry as latitude. 10.99999 gives m 59.9994, which rounds to 6000 hundredths, so
        // the output is "01100.00E" rather than "01060.00E".
        if (Math.round(m * 100.0) >= 6000) { d++; m = 0.0; }
        // Longitude degrees are padded to three digits against two for latitude, keeping both
        // fields fixed width.
        return String.format(Locale.US, "%03d%05.2f%c", d, m, hemi);
    }

    public final synchronized void sendLine(String line) throws IOException {
        // The volatile field is read once, so a concurrent closeSocket cannot null it between
        // check and write. A missing or closed socket throws an unchecked IllegalStateException,
        // not an IOException.
        Socket s = socket;
        if (s == null || s.isClosed()) throw new IllegalStateException("未连接");
        // A fresh writer is built for each call and flushed at once, so nothing is left buffered
        // in it.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
        out.write(line);
        out.flush();
    }

    public final synchronized void closeSocket() {
        // The field is cleared before closing so sendLine sees no socket. Closing also makes a
        // read blocked on this socket fail.
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (Throwable ignored) {
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
