/*
 * Exercises YSF, P25 and NXDN end to end through MainActivity, using local reflectors on ephemeral
 * ports that live for the whole class. Each test calls start(), which saves the station identity
 * and swaps each mode's static server table for one local entry before building the activity.
 * Tests then poll UI views, the call log, and the reflectors' recorded stations or peer traffic.
 * Outgoing audio comes from a synthetic microphone set by micTone; incoming calls come from peer
 * clients run on daemon threads. After each test, all three links are dropped and the microphone
 * source is cleared.
 */
package app.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import cn.pelredex.dmr.MainActivity;
import cn.pelredex.dmr.YsfCodec;
import standin.NxdnReflector;
import standin.P25Reflector;
import standin.YsfReflector;

/** YSF, P25 and NXDN: link from the start, calls in from a peer, transmit, unlink — against the stand-in reflectors. */
@RunWith(RobolectricTestRunner.class)
public class ProtoModesTest {
    static YsfReflector ysf;
    static P25Reflector p25;
    static NxdnReflector nxdn;
    MainActivity a;

    @BeforeClass
    public static void reflectors() throws Exception {
        // Port 0 lets the OS pick a free port; tests read it back through port().
        ysf = new YsfReflector(0);
        p25 = new P25Reflector(0);
        nxdn = new NxdnReflector(0);
    }

    @AfterClass
    public static void close() {
        ysf.close();
        p25.close();
        nxdn.close();
    }

    @After
    public void unlink() {
        // Skipped when no activity was started, since a is only set by start().
        if (a == null) return;
        a.ysfClient.teardown();
        a.p25Client.disconnect();
        a.nxdnClient.disconnect();
        ShadowAudioRecord.clearSource();
    }

    /** Points the three modes at the stand-ins (as a downloaded list would) and starts the app. */
    MainActivity start() {
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("arch", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the values are stored before the activity is built.
        // nxdnId and dmrid later show up inside the transmitted NXDN and P25 frames.
        p.edit().putString("callsign", "BG7ARC").putString("nxdnId", "4321").putString("dmrid", "4600123").commit();
        ConfigUtils.servers = new String[][] {{"CN-46002", "CN-46002 / 本机", "127.0.0.1", String.valueOf(ysf.port())}};
        P25Util.servers = new String[][] {{"P25-46002", "P25-46002 / 本机", "127.0.0.1", String.valueOf(p25.port())}};
        ServerList.defaultServers = new String[][] {{"NXDN-46002", "NXDN-46002 / 本机", "127.0.0.1", String.valueOf(nxdn.port())}};
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        return a;
    }

    /**
     * Each pass idles the main looper before checking, so UI updates posted by network threads are
     * applied. It checks every 20 ms until the wall-clock deadline, then throws with the label.
     */
    static void waitFor(String what, long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out: " + what);
    }

    static String text(android.widget.TextView v) {
        // Returns an empty string for a missing view, so a check on it fails rather than throwing.
        return v == null ? "" : v.getText().toString();
    }

    boolean logged(String line) {
        // Reads callLog while holding its monitor, the same lock that loggedWith takes.
        synchronized (a.callLog) {
            return a.callLog.contains(line);
        }
    }

    static void callIn(ThrowingRunnable call) {
        // Runs the peer's call on a daemon thread so it cannot keep the JVM open. An exception
        // only ends that thread and never fails the test directly; failure is left to the waits.
        Thread t = new Thread(() -> {
            try {
                call.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** The microphone gives a 20 ms frame of a sine of hz and level (RMS / 128) per read. */
    static void micTone(int hz, int level) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            double phase;

            @Override
            public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                try {
                    // Sleeping n/8 ms paces reads at 8000 samples per second; for example, 160
                    // samples take 20 ms.
                    Thread.sleep(n / 8);
                } catch (InterruptedException ignored) {
                }
                // phase carries over between reads, so the sine stays continuous across buffers.
                for (int i = 0; i < n; i++, phase += 2 * Math.PI * hz / 8000) {
                    // A peak of level*128*√2 gives an RMS of level*128. Level 40 gives an RMS of
                    // 5120, the value that rms() results are compared with below.
                    buf[off + i] = (short) (level * 128 * Math.sqrt(2) * Math.sin(phase));
                }
                return n;
            }
        });
    }

    /**
     * Root mean square of the samples. An empty array gives NaN, which the int cast turns into 0.
     */
    static int rms(short[] pcm) {
        double sum = 0;
        for (short s : pcm) sum += (double) s * s;
        return (int) Math.sqrt(sum / pcm.length);
    }

    // ---- YSF ----

    @Test
    public void ysfLinksOnStartAndFailsWhenNothingAnswersIn3s() throws Exception {
        start();
        // modeStateViews and modeLinkButtons are indexed by mode: 2 is YSF here, 3 is P25 and 5 is
        // NXDN.
        waitFor("YSF linked", 5000, () -> "已连接".equals(text(a.modeStateViews.get(2))));
        assertTrue(ysf.stations.containsValue("BG7ARC"));
        assertEquals("断开", text(a.modeLinkButtons.get(2)));

        // A bound socket that never answers. The next link attempt must wait out its timeout and
        // then report 连接失败, which takes at least 2900 ms.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            ConfigUtils.servers = new String[][] {{"CN-46002", "CN-46002 / 无应答", "127.0.0.1", String.valueOf(silent.getLocalPort())}};
            a.modeLinkButtons.get(2).performClick();
            waitFor("YSF unlinked", 3000, () -> "已断开".equals(text(a.modeStateViews.get(2))));
            long t0 = System.currentTimeMillis();
            a.modeLinkButtons.get(2).performClick();
            waitFor("YSF failed", 6000, () -> "连接失败".equals(text(a.modeStateViews.get(2))));
            assertTrue(System.currentTimeMillis() - t0 >= 2900);
        }
    }

    @Test
    public void ysfModeSwitchOffUnlinksYsf() throws Exception {
        start();
        waitFor("YSF linked", 5000, () -> a.ysfConnected);
        for (int i = 0; i < a.settingsCard.getChildCount(); i++) {
            android.view.View v = a.settingsCard.getChildAt(i);
            // Clicks every switch in the settings card whose label is exactly YSF 模式.
            if (v instanceof android.widget.Switch && "YSF 模式".equals(text((android.widget.Switch) v))) v.performClick();
        }
        waitFor("YSF unlinked", 3000, () -> "已断开".equals(text(a.modeStateViews.get(2))));
        assertTrue(!a.ysfConnected);
    }

    @Test
    public void ysfCallFromPeerPlaysShowsAndLogsCaller() throws Exception {
        start();
        waitFor("YSF linked", 5000, () -> a.ysfConnected);
        YsfReflector.Peer peer = new YsfReflector.Peer(ysf.port(), "BG7YSF");
        // Resetting the receive level to -120 dB means a reading above -40 dB afterwards can only
        // come from the call's audio.
        P25Util.rxLevelDb = -120f;
        callIn(() -> peer.call(12, 600, 60));
        waitFor("caller shown", 5000, () -> "BG7YSF".equals(text(a.primaryCallView)));
        assertEquals("接收中", text(a.primaryStateView));
        waitFor("call logged", 6000, () -> logged("YSF BG7YSF 1 秒") || logged("YSF BG7YSF 2 秒"));
        assertEquals("等待呼叫", text(a.primaryCallView));
        assertTrue("played: " + P25Util.rxLevelDb, P25Util.rxLevelDb > -40f);
        peer.close();
    }

    @Test
    public void ysfTransmitIsRelayedToAnotherStation() throws Exception {
        start();
        waitFor("YSF linked", 5000, () -> a.ysfConnected);
        YsfReflector.Peer peer = new YsfReflector.Peer(ysf.port(), "BG7YSF");
        micTone(500, 40);
        MainActivity.pttDownYsf(a);
        Thread.sleep(700);
        MainActivity.pttUpYsf(a);
        // Frames arrive on the peer's receive thread, so the list is copied before it is read.
        // Frame type 2 on the last frame is what the wait treats as the terminator.
        waitFor("terminator relayed", 3000, () -> {
            List<byte[]> got = new ArrayList<>(peer.received);
            return !got.isEmpty() && YsfCodec.decodeFrameType(got.get(got.size() - 1)) == 2;
        });
        List<byte[]> got = new ArrayList<>(peer.received);
        assertEquals(0, YsfCodec.decodeFrameType(got.get(0)));
        // The header's callsign fields are 10 bytes, padded; trim strips the padding.
        byte[] src = new byte[10], dst = new byte[10];
        assertTrue(YsfCodec.decodeHeader(got.get(0), src, dst));
        assertEquals("BG7ARC", new String(src, "US-ASCII").trim());
        assertTrue(got.size() >= 5);
        short[] pcm = new short[800];
        // Frame 2 is decoded as voice into 800 samples. Its RMS must be within 300 of the 5120 the
        // microphone produced.
        assertTrue(new YsfCodec().decodeVoice(got.get(2), pcm, src, dst));
        assertEquals(40 * 128, rms(pcm), 300);
        peer.close();
    }

    // ---- P25 ----

    boolean loggedWith(String part) {
        synchronized (a.callLog) {
            return a.callLog.stream().anyMatch(line -> line.contains(part));
        }
    }

    @Test
    public void p25LinksPlaysShowsAndLogsTalkerThenUnlinks() throws Exception {
        start();
        waitFor("P25 linked", 5000, () -> "已连接".equals(text(a.modeStateViews.get(3))));
        // Being linked is not enough before calling in: the reflector must also have seen the
        // app's callsign in a poll.
        waitFor("P25 poll", 2000, () -> p25.stations.containsValue("BG7ARC"));
        P25Reflector.Peer peer = new P25Reflector.Peer(p25.port(), "BG7P25");
        P25Util.rxLevelDb = -120f;
        callIn(() -> peer.call(3100001, 40, 500, 60));
        // P25 shows the talker's numeric unit id rather than a callsign.
        waitFor("talker shown", 5000, () -> "3100001".equals(text(a.tertiaryCallView)));
        waitFor("call logged", 5000, () -> loggedWith("3100001"));
        assertEquals("等待呼叫", text(a.tertiaryCallView));
        assertTrue("played: " + P25Util.rxLevelDb, P25Util.rxLevelDb > -40f);
        a.modeLinkButtons.get(3).performClick();
        waitFor("P25 unlinked", 3000, () -> "已断开".equals(text(a.modeStateViews.get(3))));
        assertTrue(!a.p25Client.isConnected());
        peer.close();
    }

    @Test
    public void p25TransmitIsRelayedAsImbeRecordsAndEndRecord() throws Exception {
        start();
        waitFor("P25 linked", 5000, () -> a.p25Connected);
        P25Reflector.Peer peer = new P25Reflector.Peer(p25.port(), "BG7P25");
        micTone(500, 40);
        MainActivity.pttDownP25(a);
        Thread.sleep(600);
        MainActivity.pttUpP25(a);
        waitFor("end record relayed", 3000, () -> {
            List<byte[]> got = new ArrayList<>(peer.received);
            return !got.isEmpty() && (got.get(got.size() - 1)[0] & 0xFF) == 0x80;
        });
        List<byte[]> got = new ArrayList<>(peer.received);
        assertTrue(got.size() >= 10);
        // Every record except the last cycles through 18 kinds. Record i has first byte 0x62 + i %
        // 18 and the length of initFrames for that kind; for example, record i = 19 is kind 1 with
        // first byte 0x63. Kind 3 must carry 46002, and kind 4 the dmrid saved in start().
        for (int i = 0; i < got.size() - 1; i++) {
            byte[] r = got.get(i);
            int k = i % 18;
            assertEquals(0x62 + k, r[0] & 0xFF);
            assertEquals(P25Client.initFrames[k].length, r.length);
            if (k == 3) assertEquals(46002, P25Client.readUnitId(r));
            if (k == 4) assertEquals(4600123, P25Client.readUnitId(r));
            short[] pcm = new short[160];
            // frameLengths[k] gives where the 11-byte voice codeword starts in each record.
            // Decoding that codeword must reproduce the tone's RMS.
            int at = P25Client.frameLengths[k];
            assertTrue(new cn.pelredex.dmr.P25Vocoder().decode(java.util.Arrays.copyOfRange(r, at, at + 11), pcm));
            assertEquals(40 * 128, rms(pcm), 300);
        }
        assertEquals(17, got.get(got.size() - 1).length);
        peer.close();
    }

    // ---- NXDN ----

    @Test
    public void nxdnLinksOnAnswerPlaysCallerFromCsvLogsAndUnlinks() throws Exception {
        // Loading the NXDN callsign file before start() lets the caller's id be shown by name.
        RadioIdTable.loadCallsigns(new java.io.File(standin.StandIns.dir(), "www/files.example/downloads/hotspot/data/NXDN.csv"));
        start();
        waitFor("NXDN linked", 5000, () -> "已连接".equals(text(a.modeStateViews.get(5))));
        assertTrue(a.logLines.contains("NXDN 直连成功"));
        NxdnReflector.Peer peer = new NxdnReflector.Peer(nxdn.port(), "BG7NXD", 46002);
        P25Util.rxLevelDb = -120f;
        callIn(() -> peer.call(NxdnReflector.PEER_ID, 18, 700, 60));
        waitFor("caller shown", 5000, () -> MainActivity.dmrNameForId(a, NxdnReflector.PEER_ID).equals(text(a.tertiaryCallView)));
        waitFor("call logged", 6000, () -> loggedWith("BG7NXD"));
        assertTrue("played: " + P25Util.rxLevelDb, P25Util.rxLevelDb > -40f);
        a.modeLinkButtons.get(5).performClick();
        // Unlinking must first reach the reflector as an unlink for the app's callsign; only then
        // may the view turn to 已断开.
        waitFor("NXDNU", 3000, () -> nxdn.unlinked.contains("BG7ARC"));
        waitFor("NXDN unlinked", 3000, () -> "已断开".equals(text(a.modeStateViews.get(5))));
        peer.close();
    }

    /** Loud voice (level byte 0x96, pitch byte 0xBC) must come out of the relayed frames as sent. */
    @Test
    public void nxdnTransmitIsRelayedIntactWithHighVoiceBytes() throws Exception {
        start();
        waitFor("NXDN linked", 5000, () -> a.nxdnClient.linked);
        NxdnReflector.Peer peer = new NxdnReflector.Peer(nxdn.port(), "BG7NXD", 46002);
        micTone(700, 150);
        MainActivity.pttDownNxdn(a);
        Thread.sleep(700);
        MainActivity.pttUpNxdn(a);
        waitFor("last frame relayed", 3000, () -> {
            List<byte[]> got = new ArrayList<>(peer.received);
            // Bit 0x08 of byte 9 marks the last frame. In the first frame, byte 9 is 0x05, and
            // bytes 5–6 and 7–8 are big-endian 16-bit ids; 4321 is the nxdnId saved in start().
            return !got.isEmpty() && (got.get(got.size() - 1)[9] & 8) != 0;
        });
        List<byte[]> got = new ArrayList<>(peer.received);
        assertEquals(0x05, got.get(0)[9]);
        assertEquals(4321, ((got.get(0)[5] & 0xFF) << 8) | (got.get(0)[6] & 0xFF));
        assertEquals(46002, ((got.get(0)[7] & 0xFF) << 8) | (got.get(0)[8] & 0xFF));
        assertTrue(got.size() >= 6);
        // Each middle frame is fed to a fresh NxdnClient's onPacket, after which its audioQueue
        // holds 28 bytes in four 7-byte groups. Clearing the queue first keeps each frame's bytes
        // separate.
        NxdnClient rx = new NxdnClient();
        for (byte[] frame : got.subList(1, got.size() - 1)) {
            assertEquals((byte) 0xAC, frame[10]);
            rx.audioQueue.clear();
            rx.onPacket(43, frame);
            Object[] bytes = rx.audioQueue.toArray();
            assertEquals(28, bytes.length);
            for (int k = 0; k < 4; k++) {
                // Level 150 is above 127, so it only stays within 140–160 if the byte is carried
                // as unsigned through the relay and the decode.
                int level = (Byte) bytes[k * 7] & 0xFF;
                assertTrue("level " + level, level >= 140 && level <= 160);
                assertEquals(0x02, (Byte) bytes[k * 7 + 1] & 0xFF);
                assertEquals(0, (Byte) bytes[k * 7 + 6] & 0x80);
            }
        }
        peer.close();
    }
}
