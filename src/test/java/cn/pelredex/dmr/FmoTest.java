package cn.pelredex.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import launch.ShortWriteAudioTrack;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.FmoPeer;
import standin.FmoRegistry;
import standin.MqttBroker;

/** FMO 模拟互联：注册与登录、在线列表、收听、发射与房间，对着 stubs/standin 的注册服务、MQTT 与对端电台。 */
@RunWith(RobolectricTestRunner.class)
public class FmoTest {
    MqttBroker broker;
    MainActivity a;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // FmoRegistry.start returns the broker whose logins the tests count. The callsign and DMR
        // id are written before any activity reads them.
        broker = FmoRegistry.start();
        standin.ServerListPrefs.seed(RuntimeEnvironment.getApplication());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("arch", Context.MODE_PRIVATE);
        prefs.edit().putString("callsign", "BG0TEST").putString("dmrid", "4600200").apply();
    }

    @After
    public void tearDown() {
        if (a != null) MainActivity.disconnectFmo(a);
        ShadowAudioRecord.clearSource();
    }

    void until(BooleanSupplier cond, String what) throws Exception {
        // Gives up after 10 s of wall time. Each pass first runs the main looper's due tasks, so
        // views updated from client threads are current when the condition reads them.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    MainActivity connected() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // State 2 follows a login. The tests also wait for 0 after a disconnect and 3 after a
        // refused login.
        until(() -> a.fmoState == 2, "FMO login");
        return a;
    }

    static String texts(LinearLayout list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) sb.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        return sb.toString();
    }

    @Test
    public void registersOnceCachesCredentialsAndLogsIn() throws Exception {
        connected();
        File dir = a.getFilesDir();
        String seed = Files.readString(new File(dir, "fmo_seed.txt").toPath());
        assertTrue(Files.readString(new File(dir, "fmo_user.json").toPath()).contains("BG0TEST"));
        assertTrue(new File(dir, "fmo_intermediate.json").isFile());
        // This client's registered key. After the reconnect below, the registry must hold the very
        // same array and the seed file must be unchanged, showing the cached credentials were
        // reused.
        byte[] key = FmoRegistry.registered.get(a.fmoClient.fmoUid);
        assertNotNull("this app's key is registered", key);
        assertEquals("FMO：FMO 已连接", a.fmoStateView.getText().toString());
        String me = "ARCH-Android-" + a.fmoClient.fmoUid;
        assertTrue(broker.logins.contains(me));
        long logins = broker.logins.stream().filter(me::equals).count();

        a.fmoConnectButton.performClick();
        until(() -> a.fmoState == 0, "disconnect");
        assertEquals("连接", a.fmoConnectButton.getText().toString());
        a.fmoConnectButton.performClick();
        until(() -> a.fmoState == 2, "second login");
        assertSame("not registered again", key, FmoRegistry.registered.get(a.fmoClient.fmoUid));
        assertEquals(seed, Files.readString(new File(dir, "fmo_seed.txt").toPath()));
        assertEquals(logins + 1, broker.logins.stream().filter(me::equals).count());
    }

    @Test
    public void listsFillFromPeerAndDropAfter90sOfSilence() throws Exception {
        connected();
        FmoPeer peer = new FmoPeer(broker, 3001, "BG7PEER", 4607001);
        peer.announce();
        until(() -> texts(a.fmoStationList).contains("BG7PEER  439.125 MHz") && texts(a.fmoUserList).contains("BG7PEER  4607001"), "peer listed");
        assertTrue(texts(a.fmoStationList).contains("BG0TEST  438.500 MHz"));

        FmoClient c = a.fmoClient;
        long now = System.currentTimeMillis();
        // Peer records are aged 91 s and this station's own record 89 s. One pruneExpired pass
        // must drop the peer from both lists yet keep this station, which puts the cutoff between
        // the two ages.
        c.teleRecords.get(3001).lastSeen = now - 91_000L;
        c.presences.get(4607001).lastSeen = now - 91_000L;
        c.teleRecords.get(c.fmoUid).lastSeen = now - 89_000L;
        c.pruneExpired(); // 心跳线程每 20 s 做的一步
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(texts(a.fmoStationList).contains("BG7PEER"));
        assertFalse(texts(a.fmoUserList).contains("BG7PEER"));
        assertTrue(texts(a.fmoStationList), texts(a.fmoStationList).contains("BG0TEST"));
    }

    @Test
    public void peerVoicePlaysInEveryFormat() throws Exception {
        connected();
        FmoPeer peer = new FmoPeer(broker, 3002, "BG8VOICE", 4608002);
        // Samples per chunk follow from each row: format 1 gives 1600 / 5 = 320, format 2 gives
        // 1280 / 2 = 640 and format 0 gives 640 / 2 = 320.
        int[][] formats = {{1, 5, 1600}, {2, 2, 1280}, {0, 2, 640}}; // 格式、块数、应得采样数
        for (int[] f : formats) {
            ShortWriteAudioTrack.at8k.clear();
            peer.talk(f[0], f[1]);
            until(() -> count(ShortWriteAudioTrack.at8k) >= f[2], "format " + f[0] + " played");
            assertTrue("format " + f[0] + " is the tone", peak(ShortWriteAudioTrack.at8k) > 3000);
            if (f[0] == 2) { // ADPCM decoded across its chunks of 640 samples: the 440 Hz tone at about the level sent (8000)
                until(() -> adpcmChunks().size() >= 2, "both ADPCM chunks");
                List<short[]> adpcm = adpcmChunks();
                // crossings × 4000 / samples gives the frequency at 8 kHz, with two crossings per
                // period. Worked through: 1280 samples of 440 Hz span 70.4 periods, about 140
                // crossings, and 140 × 4000 / 1280 = 437, within 15 of 440.
                assertEquals(440, crossings(adpcm) * 4000 / count(adpcm), 15);
                assertEquals(8000, peak(adpcm), 800);
            }
        }
        assertEquals("接收：BG8VOICE", a.fmoTalkerView.getText().toString());
        peer.talkHq();
        until(() -> peak(ShortWriteAudioTrack.at48k) > 3000, "48 kHz relay played");
    }

    static int count(List<short[]> l) {
        int n = 0;
        for (short[] s : l) n += s.length;
        return n;
    }

    static int peak(List<short[]> l) {
        int p = 0;
        for (short[] s : l) for (short v : s) p = Math.max(p, Math.abs(v));
        return p;
    }

    /** The ADPCM chunks this activity played: activities left in the sandbox by earlier test classes play the peer too, at their own volume and AGC. */
    List<short[]> adpcmChunks() {
        // Keeps only the 640-sample writes, the chunk length of format 2 here, leaving out the
        // 320-sample chunks of formats 0 and 1.
        return ShortWriteAudioTrack.byTrack.getOrDefault(a.audioEngine.speakerTrack, List.of()).stream().filter(s -> s.length == 640).collect(java.util.stream.Collectors.toList());
    }

    /** Sign changes of the samples within each chunk: two per period of a tone. */
    static int crossings(List<short[]> l) {
        int n = 0;
        // Counted within each chunk only, so the step from one chunk into the next never adds a
        // crossing.
        for (short[] s : l) for (int i = 1; i < s.length; i++) if (s[i] >= 0 != s[i - 1] >= 0) n++;
        return n;
    }

    @Test
    public void holdingPttSendsTheMicrophoneAsFmoRawToThePeer() throws Exception {
        // Held in an array so the anonymous source can advance it. The sine then continues across
        // reads instead of restarting at every buffer.
        long[] phase = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                try {
                    // Sleeps size / 8 ms, the real duration of that many samples at 8 kHz; for
                    // example, 320 samples take 40 ms.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++, phase[0]++) data[off + i] = (short) (6000 * Math.sin(2 * Math.PI * 500 * phase[0] / 8000));
                return size;
            }
        });
        connected();
        FmoPeer peer = new FmoPeer(broker, 3003, "BG9EAR", 4609003);
        long t = SystemClock.uptimeMillis();
        a.fmoPttButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(a.transmitting);
        // The peer records what it heard as space-separated fields. For a line from BG0TEST, the
        // third field, parsed as an integer, must exceed 2000 against the 6000 peak sent.
        until(() -> peer.heard.stream().anyMatch(h -> h.startsWith("BG0TEST ") && Integer.parseInt(h.split(" ")[2]) > 2000), "peer hears the tone");
        a.fmoPttButton.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(a.transmitting);
        assertFalse(a.audioEngine.micActive);
    }

    @Test
    public void roomsHeardAreListedAndPickTheIntercomRoom() throws Exception {
        connected();
        new FmoPeer(broker, 3004, "BG4ROOM", 4604004).announce();
        until(() -> a.fmoRoomList.getChildCount() == 2, "rooms listed");
        assertEquals("hrb48k", ((TextView) a.fmoRoomList.getChildAt(0)).getText().toString());
        a.fmoRoomList.getChildAt(1).performClick();
        assertEquals("bg-test", a.prefs.getNetRoom());
    }

    @Test
    public void changedCallsignRegistersAnew() throws Exception {
        connected();
        int uid = a.fmoClient.fmoUid;
        MainActivity.disconnectFmo(a);
        prefs.edit().putString("callsign", "BG0NEW").apply();
        MainActivity.connectFmo(a);
        until(() -> a.fmoState == 2, "login as BG0NEW");
        assertNotEquals(uid, a.fmoClient.fmoUid);
        assertTrue(Files.readString(new File(a.getFilesDir(), "fmo_user.json").toPath()).contains("BG0NEW"));
    }

    @Test
    public void brokerRefusingTheSignatureShowsTheFailure() throws Exception {
        connected();
        MainActivity.disconnectFmo(a);
        // The cached seed is overwritten while disconnected. The next connect must then end in
        // state 3 and show the failure label.
        Files.writeString(new File(a.getFilesDir(), "fmo_seed.txt").toPath(), "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        MainActivity.connectFmo(a);
        until(() -> a.fmoState == 3, "login refused");
        assertEquals("FMO：FMO 连接失败", a.fmoStateView.getText().toString());
    }

    @Test
    public void autoConnectFollowsTheSetting() throws Exception {
        connected();
        MainActivity.disconnectFmo(a);
        // With autoAnalog set to 0, a freshly built activity must not create an FmoClient at all.
        // The old activity is disconnected first.
        prefs.edit().putString("autoAnalog", "0").apply();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(a.fmoClient);
        assertEquals("FMO：未连接", a.fmoStateView.getText().toString());
    }
}
