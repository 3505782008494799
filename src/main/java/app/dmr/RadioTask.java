/*
 * A shared task type. Radio callbacks post kinds 0 and 1 to update caller views. Kind 2 fetches a
 * station catalog over HTTP, using a version-keyed file cache and an optional SHA-256 check, and
 * reports the list to a dispatcher's activity. Kind 3 blocks on a future and then posts a new kind
 * 4 task through the controller's main handler. Kinds 5 and the default act on loader state. Each
 * run does its kind's work once and returns.
 */
package app.dmr;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import app.loader.Loader;
import app.stream.Container;
import app.stream.Host;
import app.stream.Request;
import cn.pelredex.dmr.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Work is picked by kind, and target and arg are cast to that kind's types, so a mismatch throws
 * ClassCastException in run. Kinds: 0 D-Star caller UI, 1 DMR caller UI, 2 catalog fetch, 3 wait
 * for the media controller, 4 attach it, 5 mark a loader entry ready, others load a Uri.
 */
public final class RadioTask implements Runnable {

    public final int kind;
    /**
     * Depending on kind, this is a RadioCallbacks, a Context, a PlaybackController, a Host or a
     * Loader.
     */
    public final Object target;
    /**
     * Depending on kind, this is a caller name, a dispatcher, a future, a media controller, a
     * Request or a Uri.
     */
    public final Object arg;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                final MainActivity dstarActivity = ((RadioCallbacks) target).activity;
                final String dstarName = (String) arg;
                MainActivity.showModeCaller(4, dstarActivity, dstarName);
                // The views are rewritten only when the name differs from the last one shown, so
                // repeated frames from one talker only call showModeCaller.
                if (!MainActivity.dstarShownCaller(dstarActivity).equals(dstarName)) {
                    MainActivity.setDstarShownCaller(dstarActivity, dstarName);
                    MainActivity.dstarStatusView(dstarActivity).setText("\u63a5\u6536\u4e2d");
                    MainActivity.dstarStatusView(dstarActivity).setTextColor(MainActivity.receivingColor());
                    MainActivity.dstarCallerView(dstarActivity).setText(dstarName);
                    MainActivity.dstarCallerView(dstarActivity).setTextColor(MainActivity.callerColor());
                    MainActivity.onDstarCallerShown(dstarActivity);
                }
                return;
            case 1:
                final MainActivity dmrActivity = ((RadioCallbacks) this.target).activity;
                final String dmrName = (String) arg;
                MainActivity.showModeCaller(7, dmrActivity, dmrName);
                // Unlike kind 0, there is no change check, and each view is null-checked before
                // use.
                if (MainActivity.dmrStatusView(dmrActivity) != null) {
                    MainActivity.dmrStatusView(dmrActivity).setText("\u63a5\u6536\u4e2d");
                    MainActivity.dmrStatusView(dmrActivity).setTextColor(MainActivity.receivingColor());
                }
                if (MainActivity.dmrCallerView(dmrActivity) != null) {
                    MainActivity.dmrCallerView(dmrActivity).setText(dmrName);
                    MainActivity.dmrCallerView(dmrActivity).setTextColor(MainActivity.callerColor());
                }
                return;
            case 2:
                final Context context = (Context) this.target;
                // This is the raw list from parseStreamItems. It stays null until a usable list is
                // found.
                ArrayList stations = null;
                HttpURLConnection conn = null;
                // The list is passed on only when it came from the cache or was freshly stored, or as null after a failure
                boolean deliver = false;
                try {
                    final URL url = new URL("https://catalog.example/downloads/radio/current.json");
                    conn = (HttpURLConnection) url.openConnection();
                    // Limits are 4 s to connect and 8 s to read. A timeout throws into the catch
                    // below.
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(8000);
                    conn.setRequestProperty("User-Agent", "Orbit-Radio/3.2.40");
                    final String json;
                    try (final InputStream in = conn.getInputStream()) {
                        json = ConfigUtils.readStream(in);
                    }
                    final JSONObject root = new JSONObject(json);
                    // String.valueOf turns a missing version into the text null, which is then
                    // compared like any other version.
                    final String version = String.valueOf(root.opt("version"));
                    final SharedPreferences prefs = context.getSharedPreferences("arch", Context.MODE_PRIVATE);
                    final String cachedVer = prefs.getString("radioCatalogVersion", "");
                    final File cacheFile = new File(context.getFilesDir(), "radio_stations_cache.json");
                    // The cache is read only when the versions match. A stored 7 against a
                    // manifest 7 reuses the file, while 7 against 8 downloads again.
                    if (version.equals(cachedVer)) {
                        final String cached = ConfigUtils.readFile(cacheFile);
                        stations = ConfigUtils.parseStreamItems(cached);
                    }
                    // A cache that parses to an empty list also forces a download, even when the
                    // versions match.
                    if (stations == null || stations.isEmpty()) {
                        final String stationsUrl = root.optString("stationsUrl", "");
                        final String expectedSha = root.optString("sha256", "");
                        // Without stationsUrl nothing is downloaded, deliver stays false and no
                        // callback happens.
                        if (!stationsUrl.isEmpty()) {
                            final URL stationsUrlObj = new URL(stationsUrl);
                            final HttpURLConnection stationsConn = (HttpURLConnection) stationsUrlObj.openConnection();
                            stationsConn.setConnectTimeout(5000);
                            stationsConn.setReadTimeout(15000);
                            stationsConn.setRequestProperty("User-Agent", "Orbit-Radio/3.2.40");
                            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            try (final InputStream stationsIn = stationsConn.getInputStream()) {
                                final byte[] buf = new byte[8192];
                                int n;
                                // The whole body is collected in memory before it is checked.
                                while ((n = stationsIn.read(buf)) > 0) {
                                    bos.write(buf, 0, n);
                                }
                            } finally {
                                // This connection is closed here. The manifest connection is
                                // closed in the outer finally.
                                stationsConn.disconnect();
                            }
                            final byte[] stationsData = bos.toByteArray();
                            boolean shaOk = true;
                            // An empty sha256 skips the check, and the data is accepted as it is.
                            if (!expectedSha.isEmpty()) {
                                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                final byte[] hash = digest.digest(stationsData);
                                final StringBuilder sb = new StringBuilder();
                                for (byte b : hash) {
                                    // Masking with 255 gives each byte two hex digits in the range
                                    // 00 to ff. A byte of -1 gives ff, not a sign-extended value.
                                    sb.append(String.format("%02x", b & 255));
                                }
                                // The comparison ignores case, so an uppercase digest in the
                                // manifest also matches.
                                shaOk = expectedSha.equalsIgnoreCase(sb.toString());
                            }
                            if (shaOk) {
                                stations = ConfigUtils.parseStreamItems(new String(stationsData, StandardCharsets.UTF_8));
                                if (!stations.isEmpty()) {
                                    // The data is written to a temp file first, so a write failure
                                    // throws before the existing cache is touched.
                                    final File tmpFile = new File(context.getFilesDir(), "radio_stations_cache.json.tmp");
                                    try (final FileOutputStream fos = new FileOutputStream(tmpFile)) {
                                        fos.write(stationsData);
                                    }
                                    if (cacheFile.exists()) {
                                        cacheFile.delete();
                                    }
                                    if (tmpFile.renameTo(cacheFile)) {
                                        // The version is saved only after the rename succeeds, so
                                        // a new version is recorded only once its file is in
                                        // place.
                                        prefs.edit().putString("radioCatalogVersion", version).apply();
                                        deliver = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // A usable cached list is delivered without any download.
                        deliver = true;
                    }
                } catch (Throwable t) {
                    // Any failure, including a parse or hash error, delivers null to the listener.
                    stations = null;
                    deliver = true;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Reached without delivery when the URL is absent, the hash does not match, the
                // parsed list is empty or the rename fails.
                if (!deliver) {
                    return;
                }
                final ActivityDispatcher dispatcher = (ActivityDispatcher) this.arg;
                // A null arg skips the callback after the work is done.
                if (dispatcher != null) {
                    MainActivity.onStationsLoaded(dispatcher.activity, stations);
                }
                return;
            case 3:
                final PlaybackController controller = (PlaybackController) this.target;
                final Future prepareFuture = (session.C_2) arg;
                // get blocks until the media controller is ready, then kind 4 attaches it on the
                // main handler. On failure, connecting is cleared and a failure status is reported.
                try {
                    final session.A_2 mediaController = (session.A_2) prepareFuture.get();
                    controller.mainHandler.post(new RadioTask(controller, mediaController, 4));
                } catch (Throwable t) {
                    controller.connecting = false;
                    controller.notifyStatus(3, "\u64ad\u653e\u5668\u542f\u52a8\u5931\u8d25");
                }
                return;
            case 4:
                final PlaybackController ctrl = (PlaybackController) this.target;
                // This runs on the main handler after kind 3 and clears connecting before the
                // controller is stored.
                ctrl.connecting = false;
                final session.A_2 mediaController = (session.A_2) arg;
                ctrl.controller = mediaController;
                // The listener and m with the stored volume are applied before prepareTrack runs
                // on the new controller.
                ctrl.controller.addListener(ctrl.playerListener);
                ctrl.controller.m(ctrl.volume);
                ctrl.prepareTrack();
                return;
            case 5:
                final Host host = (Host) this.target;
                // The request's Uri is the key for the entry in the host session's container
                // loader, and that entry is marked ready.
                final Request request = (Request) arg;
                ((Loader) ((Container) host.session.container).loader.entries.get(request.uri)).setReady(true);
                return;
            default:
                final Loader resourceLoader = (Loader) this.target;
                // pending is cleared before load is called with arg as a Uri.
                resourceLoader.pending = false;
                resourceLoader.load((Uri) arg);
                return;
        }
    }

    /**
     * The order is target, arg, kind. No types are checked here, so a mismatch shows up only when
     * run casts the fields.
     */
    public RadioTask(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

}
