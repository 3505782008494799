package cn.pelredex.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.DcsReflector;
import standin.XlxMaster;

/** D-Star DCS and XLX over DMR, from MainActivity's D-Star card, against the stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DstarXlxTest {
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        DcsReflector.start();
        standin.XlxMaster.start();
        DcsReflector.silent = false;
        standin.ServerListPrefs.seed(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.getApplication().getSharedPreferences("arch", Context.MODE_PRIVATE).edit().remove("dstarServersJsonV2").commit();
        DcsReflector.setPrefs(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        DcsReflector.silent = false;
        if (a != null) {
            a.dstarAutoReconnect = false;
            a.dstarClient.stop();
        }
    }

    MainActivity start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.modeStates.getOrDefault(4, -1) == 1, 10);
        return a;
    }

    /** Runs the main looper alongside the real time until the condition holds. */
    static void waitFor(BooleanSupplier condition, int seconds) {
        // The deadline is in wall time. Each pass sleeps 50 ms for real, then moves the looper's
        // clock 50 ms with idleFor, so delayed UI tasks fall due at the pace the network threads
        // run. A 5 s wait thus runs about 100 passes before the assertion fails.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static short[] tone(int samples) {
        // Produces a 500 Hz sine at 8000 samples per second with peak 8000: for i = 4 the angle is
        // 2π·500·4/8000 = π/2, giving 8000. One period is 16 samples, and n samples last n/8000 s.
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * i / 8000.0));
        return pcm;
    }

    boolean logged(String line) {
        // Matching is by prefix, so a name followed by a space matches whatever duration the entry
        // carries.
        synchronized (a.callLog) {
            return a.callLog.stream().anyMatch(l -> l.startsWith(line));
        }
    }

    static long links(String call) {
        return DcsReflector.links.stream().filter(l -> l.startsWith(call + ":")).count();
    }

    static Button button(View v, String text) {
        // Searches depth-first by exact label and returns the first match. It returns null when
        // nothing matches, so a missing label shows up as a NullPointerException at the caller's
        // performClick.
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void dcsLinkHearsPeerWithCallsignAndLogsTheCall() throws Exception {
        start();
        // Captured before the peer talks, so the later equality proves the received stream got its
        // own id rather than overwriting the sending one.
        int outgoing = a.dstarClient.streamId;
        try (DcsReflector.Peer peer = new DcsReflector.Peer("BG9PEER", 'A')) {
            Thread.sleep(200);
            // 160 × 125 = 20000 samples, which is 2.5 s at 8 kHz. The peer closes on leaving the
            // block, before the waits below.
            peer.call(tone(160 * 125)); // 2.5 s
        }
        waitFor(() -> "BG9PEER".equals(MainActivity.dstarCallerView(a).getText().toString()), 5);
        assertTrue(a.audioEngine.dstarTrack != null);
        waitFor(() -> logged("D-Star BG9PEER "), 5);
        assertTrue(logged("D-Star BG9PEER 2 秒")); // the 2.5 s call, not the 1.5 s idle wait after it
        assertEquals("等待呼叫", MainActivity.dstarCallerView(a).getText().toString());
        // the received stream is kept apart from the outgoing one
        assertEquals(outgoing, a.dstarClient.streamId);
        assertTrue(a.dstarClient.activeStreamId >= 0x5A00);
    }

    @Test
    public void pttTransmitIsRelayedToAnotherStation() throws Exception {
        start();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                System.arraycopy(tone(size), 0, data, offset, size);
                return size;
            }
        });
        try (DcsReflector.Peer peer = new DcsReflector.Peer("BG9LSTN", 'A')) {
            Thread.sleep(200);
            MainActivity.pttDownDstar(a);
            Thread.sleep(500);
            MainActivity.pttUpDstar(a);
            // Waits for more than five frames and for bit 0x40 at offset 45 in the newest frame,
            // after PTT is released. received is then copied because it may still grow.
            waitFor(() -> peer.received.size() > 5 && (peer.received.get(peer.received.size() - 1)[45] & 0x40) != 0, 5);
            List<byte[]> frames = new ArrayList<>(peer.received);
            for (byte[] f : frames) {
                assertEquals("BG0ARC", new String(f, 31, 8, StandardCharsets.US_ASCII).trim());
                // Every frame must carry the callsign in bytes 31 to 38 (trimmed) and this
                // client's stream id big-endian in bytes 43 and 44.
                assertEquals(a.dstarClient.streamId, (f[43] & 0xFF) << 8 | f[44] & 0xFF);
            }
            // the microphone's 500 Hz tone, as the stand-in codec carries it (level, pitch)
            byte[] first = frames.get(0);
            assertTrue((first[46] & 0xFF) > 0);
            // Bytes 47 and 48, read big-endian, must land within 50 of the 500 Hz the recorder
            // source supplies.
            assertEquals(500, (first[47] & 0xFF) << 8 | first[48] & 0xFF, 50);
        } finally {
            ShadowAudioRecord.clearSource();
        }
        assertFalse(a.transmitting);
    }

    @Test
    public void droppedLinkReconnectsAtMostThreeTimes() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("arch", Context.MODE_PRIVATE).edit().putString("callsign", "BG0DRP").commit();
        start();
        assertEquals(1, links("BG0DRP"));
        DcsReflector.silent = true;
        // 12 s of silence, then the link is rebuilt and three retries follow, 1.5 s apart
        waitFor(() -> a.dstarRetries == 3 && a.dstarReconnectTask == null && a.modeStates.getOrDefault(4, -1) == 3 && !MainActivity.isListening(a), 45);
        // After the retries stop, 4 more seconds pass so that any further attempt would still
        // appear in links. One initial link, one rebuild and three retries add up to 5.
        long end = System.currentTimeMillis() + 4000;
        waitFor(() -> System.currentTimeMillis() > end, 6);
        assertEquals(1 + 4, links("BG0DRP"));
        assertEquals(3, a.dstarRetries);
        assertFalse(MainActivity.isListening(a));
        assertEquals("连接失败", MainActivity.modeStateView(a, 4).getText().toString());
    }

    @Test
    public void xlxLinkOverDmrHearsTheModuleAndSwitchesIt() throws Exception {
        standin.DownloadHost.start();
        start();
        waitFor(() -> a.contacts.loaded, 10);
        View root = a.getWindow().getDecorView();
        button(root, "XLX 连接/断开").performClick();
        int id = a.prefs.getDmrId();
        // Linking is complete once the voice decoder exists, the master holds this DMR id on
        // module A, and the activity reports a connection.
        waitFor(() -> a.dstarClient.voiceDecoder != null && XlxMaster.moduleOf(id) == 'A' && a.dstarConnected, 10);
        XlxMaster.call(4600777, 'A', tone(480 * 8));
        // The caller view must show callsign and region text, not the id 4600777 sent with the
        // 3840-sample (0.48 s) call.
        waitFor(() -> "BD6ZCW · 中国".equals(MainActivity.dstarCallerView(a).getText().toString()), 5);
        waitFor(() -> logged("D-Star BD6ZCW · 中国 "), 5);
        // Clicking the button labelled for module A must move the master's record for this id to B
        // and store B in preferences.
        button(root, "模块 A").performClick();
        waitFor(() -> XlxMaster.moduleOf(id) == 'B', 5);
        assertEquals("B", a.prefs.getDstarModule());
    }
}
