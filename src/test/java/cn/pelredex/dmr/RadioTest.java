/*
 * Exercises the internet-radio card against DownloadHost, which serves the catalog index
 * current.json and the station list, and RadioStream, which serves audio tones. setUp installs the
 * index handler and waits until this process really answers. It then turns the radio card on and
 * binds MainActivity to a RadioPlaybackService built here. The tests cover downloading and caching
 * the catalog, reusing the cache on an unchanged version, rejecting a bad checksum, playback
 * moving the shared spectrum, retrying a failing stream, swiping a recent entry away, and
 * favourites and SDR links. The helpers poll the main looper against real time and search view
 * trees by text.
 */
package cn.pelredex.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.dmr.ActivityDispatcher;
import app.dmr.RadioTask;
import app.dmr.ReflectorRegistry;
import app.dmr.ServerDirectory;
import app.dmr.TrackInfo;
import standin.DownloadHost;
import standin.StandIns;

/** Internet radio against the catalog and stream stand-ins on catalog.example (loopback). */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /** current.json as served; null serves the stand-in's own file. */
    static volatile String currentJson;

    Application app;
    ServiceController<RadioPlaybackService> service;

    @Before
    public void setUp() throws Exception {
        standin.DownloadHost.start();
        standin.RadioStream.start();
        currentJson = null;
        // The handler runs on the server's thread, which is why currentJson is volatile; it is
        // read anew on each request, so a test can set it before launching the activity.
        DownloadHost.handle("catalog.example", "/downloads/radio/current.json", ex -> {
            byte[] body = currentJson != null ? currentJson.getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(new File(StandIns.dir(), "www/catalog.example/downloads/radio/current.json").toPath());
            // A marker header that servedHere() looks for, telling this process's handler apart
            // from any other program answering the same address.
            ex.getResponseHeaders().add("X-Radio-Test", "1");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // Another program on this machine may hold port 443 for a while: wait until this process serves it
        for (long end = System.currentTimeMillis() + 300_000; !servedHere() && System.currentTimeMillis() < end; DownloadHost.start()) {
            Thread.sleep(1000);
        }
        app = RuntimeEnvironment.getApplication();
        // With showNetRadio on, the activity builds the radio card the tests read.
        put("showNetRadio", "1");
        service = Robolectric.buildService(RadioPlaybackService.class).create();
        // Robolectric binds nothing by itself, so a bindService for RadioPlaybackService is
        // answered with the binder of the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioPlaybackService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void catalogIsDownloadedCachedAndListed() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two rows is the full served catalog; it arrives off the main thread, so this polls
        // rather than idling once.
        waitFor(() -> a.radioStationList.getChildCount() == 2, 20000);
        assertTrue(texts(a.radioStationList).contains("回环测试台 1 kHz"));
        // The index version is remembered so that a later start with the same version can list the
        // cache.
        assertEquals("1", app.getSharedPreferences("arch", Context.MODE_PRIVATE).getString("radioCatalogVersion", ""));
        assertTrue(new File(a.getFilesDir(), "radio_stations_cache.json").isFile());
    }

    @Test
    public void sameVersionListsTheCache() throws Exception {
        // A one-station cache that differs from the served catalog, so its name in the list proves
        // the cache was used.
        Files.writeString(new File(app.getFilesDir(), "radio_stations_cache.json").toPath(),
                "{\"items\":[{\"id\":\"7\",\"name\":\"缓存台\",\"stream\":\"https://catalog.example/radio/tone-440.wav\"}]}");
        put("radioCatalogVersion", "1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.radioStationList.getChildCount() > 0, 20000);
        // Waiting for the first row and then asserting exactly one shows the two-station download
        // did not replace the cache.
        assertEquals(1, a.radioStationList.getChildCount());
        assertTrue(texts(a.radioStationList).contains("缓存台"));
    }

    @Test
    public void shaMismatchDeliversNothing() throws Exception {
        // The index names a sha256 that the served stations file is expected not to match.
        currentJson = "{\"version\":\"2\",\"stationsUrl\":\"https://catalog.example/downloads/radio/stations.json\",\"sha256\":\"" + "00".repeat(32) + "\"}";
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the catalog task synchronously on the test thread, so its effects are settled after
        // one idle of the main looper.
        new RadioTask(a, new ActivityDispatcher(a, 9), 2).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.stations);
        // A rejected catalog leaves the loading text in place, with no stations, no cache file and
        // no stored version.
        assertEquals("电台目录加载中…", a.radioStatusView.getText().toString());
        assertFalse(new File(a.getFilesDir(), "radio_stations_cache.json").exists());
        assertEquals("", app.getSharedPreferences("arch", Context.MODE_PRIVATE).getString("radioCatalogVersion", ""));
    }

    @Test
    public void playingStationMovesTheSpectrumAtTheTone() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.radioStationList.getChildCount() == 2, 20000);
        ((LinearLayout) a.radioStationList.getChildAt(0)).getChildAt(1).performClick();
        waitFor(() -> a.radioStatusView.getText().toString().equals("回环测试台 1 kHz · 播放中"), 20000);
        assertTrue(a.waveformView.active);
        // 1 kHz at 8 kHz falls in band floor(32 · ln(1000/55) / ln(3800/55)) = 21
        waitFor(() -> loudest() == 21, 5000);
        // Locks the array as loudest() does, so these reads are not interleaved with other code
        // holding the same lock.
        synchronized (ReflectorRegistry.spectrum) {
            for (int b = 0; b < 32; b++) {
                // Bands 20 and 22 are skipped because a tone can spill into its neighbours; every
                // other band must stay under half of band 21.
                if (Math.abs(b - 21) > 1) assertTrue("band " + b, ReflectorRegistry.spectrum[b] < ReflectorRegistry.spectrum[21] / 2);
            }
        }
        // The same button now pauses, which must also stop the waveform.
        a.radioPlayButton.performClick();
        waitFor(() -> a.radioStatusView.getText().toString().endsWith("已暂停"), 5000);
        assertFalse(a.waveformView.active);
    }

    @Test
    public void failingStreamIsRetriedTwiceThenReported() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // A loopback server on a free port that answers every request with 503 and counts the
        // attempts.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", ex -> {
            hits.incrementAndGet();
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        down.start();
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            String url = "http://127.0.0.1:" + down.getAddress().getPort() + "/live.wav";
            // Plays a station built directly from a TrackInfo whose stream points at the failing
            // server.
            MainActivity.onStationClick(a, new TrackInfo("9", "断线台", "", "", "", "", url), null);
            waitFor(() -> a.radioStatusView.getText().toString().equals("断线台 · 线路不可用"), 15000);
            // Three requests are the first attempt plus two retries, after which the status
            // reports the line unavailable.
            assertEquals(3, hits.get());
            assertEquals(2, a.radioPlayer.retryCount);
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            down.stop(0);
        }
    }

    @Test
    public void swipeRemovesFromRecent() throws Exception {
        // radioRecent holds one station name per line; the first line becomes the first row.
        put("radioRecent", "回环测试台 1 kHz\n回环测试台 440 Hz");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = a.radioRecentList.getChildAt(0);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A 50 ms drag of 120 dp to the right at nearly constant height counts as a swipe; the
        // first row and its pref line are removed, leaving the second.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10 + MainActivity.dp(a, 120), 14, 0));
        assertEquals("回环测试台 440 Hz", app.getSharedPreferences("arch", Context.MODE_PRIVATE).getString("radioRecent", ""));
        assertEquals(1, a.radioRecentList.getChildCount());
    }

    @Test
    public void favouriteIsMarkedAndSdrLinkOpensInBrowser() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.radioStationList.getChildCount() == 2, 20000);
        ((LinearLayout) a.radioStationList.getChildAt(1)).getChildAt(0).performClick();
        assertEquals("回环测试台 440 Hz", app.getSharedPreferences("arch", Context.MODE_PRIVATE).getString("radioFavorites", ""));
        assertEquals("回环测试台 440 Hz", texts(a.radioFavoriteList));
        // Finds the preset link anywhere in the card by its title prefix.
        find(a.radioCard, ServerDirectory.presets[1].title).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(ServerDirectory.presets[1].url, opened.getDataString());
    }

    void put(String key, String value) {
        // commit() writes synchronously, so the value is in place before the next activity is
        // built.
        app.getSharedPreferences("arch", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static boolean servedHere() {
        try {
            // Goes through the real HTTPS stack; only the marker header with value 1 counts as
            // served here, and any IOException counts as not yet.
            return "1".equals(new java.net.URL("https://catalog.example/downloads/radio/current.json").openConnection().getHeaderField("X-Radio-Test"));
        } catch (java.io.IOException e) {
            return false;
        }
    }

    static int loudest() {
        synchronized (ReflectorRegistry.spectrum) {
            int best = 0;
            // Scans from band 1 against band 0, so a tie keeps the lower band; an all-zero
            // spectrum returns -1, which never equals a band index.
            for (int b = 1; b < 32; b++) if (ReflectorRegistry.spectrum[b] > ReflectorRegistry.spectrum[best]) best = b;
            return ReflectorRegistry.spectrum[best] > 0 ? best : -1;
        }
    }

    /** Runs the main looper (and its clock) until cond holds, failing after ms of real time. */
    static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Each pass sleeps 50 ms and moves the looper clock by the same 50 ms, so posted delays
        // and background work advance together.
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static String texts(View v) {
        // A TextView returns its own text; other views contribute only through their children.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            // Joins child texts depth first with newlines. Empty texts before the first non-empty
            // one add nothing, but after it each adds a separator.
            sb.append(sb.length() > 0 ? "\n" : "").append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static View find(View v, String prefix) {
        // Depth-first search returning the first TextView whose text starts with prefix, or null
        // when none does.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }
}
