/*
 * Runs the DMR mode end to end against a local master on a free port, with password s3cret, plus
 * peer clients that join talkgroups on it. start() seeds a one-server directory and the DMR
 * preferences, then builds MainActivity, which connects on its own. Tests then poll the link text,
 * the call log and UI views, or read what a peer received. The last test drives HbpClient alone
 * against a raw UDP socket to check the login sequence. tearDown disconnects the app and closes
 * peers and master so ports and threads do not carry into the next test.
 */
package cn.pelredex.dmr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToneGenerator;

import app.dmr.HbpClient;
import app.dmr.P25Util;
import app.dmr.ProtocolListener;
import app.dmr.ServerDirectory;
import app.dmr.WorkerPool;
import com.z3.dmr.net.vocoder.Md380Vocoder;
import standin.DmrMaster;
import standin.DmrPeer;

@RunWith(RobolectricTestRunner.class)
public class DmrTest {

    static final int TG = 460451;
    DmrMaster master;
    final List<DmrPeer> peers = new ArrayList<>();
    MainActivity a;

    @After
    public void tearDown() {
        // Each step checks for null or an empty list, so a test that failed before start() still
        // cleans up.
        if (a != null) MainActivity.disconnectDmr(a);
        peers.forEach(DmrPeer::close);
        if (master != null) master.close();
        ShadowAudioRecord.clearSource();
    }

    /** The app started with its BM settings on a stand-in master (on a free port, listed as server 9001). */
    MainActivity start(String password) throws Exception {
        master = new DmrMaster(0, "s3cret");
        standin.ServerListPrefs.seed(RuntimeEnvironment.getApplication());
        // A one-entry directory, id 9001, pointing at the master's port; bmServerKey selects it.
        ServerDirectory.servers = ServerDirectory.parseServers("[{\"id\":\"9001\",\"name\":\"9001 本机\",\"host\":\"127.0.0.1\",\"port\":" + master.port() + "}]");
        // The password argument decides whether the master's login check passes.
        RuntimeEnvironment.getApplication().getSharedPreferences("arch", Context.MODE_PRIVATE).edit()
                .remove("dmrServersJson").putString("bmServerKey", "9001").putString("bmCallsign", "BG0ARC").putString("bmId", "4600001")
                .putString("essid", "01").putString("bmPassword", password).putString("bmTg", String.valueOf(TG)).apply();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        return a;
    }

    /**
     * Each peer is tracked so that tearDown closes it.
     */
    DmrPeer peer(int id, int tg) throws Exception {
        DmrPeer p = new DmrPeer(master.port(), "s3cret", id, "BG2STN", tg);
        peers.add(p);
        return p;
    }

    /**
     * Asserts the 20 s deadline on every pass, then sleeps 20 ms and idles the main looper so
     * posted UI updates run.
     */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void autoConnectLogsInAndShowsLinkState() throws Exception {
        start("s3cret");
        await("connected", () -> text(a.dmrLinkView).equals("链路：已连接"));
        assertEquals(2, a.dmrClient.state);
        // repeaterId is the DMR id with the two-digit essid appended: 4600001 × 100 + 1 =
        // 460000101.
        assertEquals(460000101, a.dmrClient.repeaterId);
        assertEquals("空闲", text(a.tertiaryStateView));
        assertEquals("等待呼叫", text(a.tertiaryCallView));
    }

    @Test
    public void wrongPasswordIsRefusedAndReported() throws Exception {
        start("wrong");
        await("refused", () -> text(a.dmrLinkView).equals("链路：BM/Master 拒绝登录"));
        assertEquals(3, a.dmrClient.state);
        // The refusal text uses the same colour as mode state 3.
        assertEquals(MainActivity.modeStateColor(3), a.dmrLinkView.getCurrentTextColor());
    }

    @Test
    public void callFromPeerPlaysShowsCallerAndIsLogged() throws Exception {
        start("s3cret");
        await("connected", () -> a.dmrClient.isLoggedIn());
        DmrPeer peer = peer(4600002, TG);
        // Zeroing rxLevelTime means a later positive value can only come from this call's
        // playback.
        P25Util.rxLevelTime = 0;
        Thread call = new Thread(() -> {
            try {
                peer.sendCall(DmrPeer.tone(800, 6000, 600));
            } catch (Exception ignored) {
            }
        });
        call.start();
        // The expected caller name comes from the app's own id lookup.
        String name = MainActivity.dmrNameForId(a, 4600002);
        await("caller shown", () -> text(a.tertiaryCallView).equals(name));
        assertEquals("接收中", text(a.tertiaryStateView));
        // Joining the sender thread first means the whole call has been sent before the log check
        // starts.
        call.join();
        await("call logged", () -> a.callLog.contains("DMR " + name + " 1 秒"));
        await("idle again", () -> text(a.tertiaryCallView).equals("等待呼叫"));
        // 6000 peak = 4243 rms: about -17.8 dBFS on the speaker
        assertTrue(P25Util.rxLevelTime > 0);
        assertEquals(-17.8, P25Util.rxLevelDb, 2.0);
    }

    @Test
    public void disconnectDuringCallLogsItAndIdlesTheCard() throws Exception {
        start("s3cret");
        await("connected", () -> a.dmrClient.isLoggedIn());
        DmrPeer peer = peer(4600002, TG);
        new Thread(() -> {
            try {
                // This call is longer than the one in the previous test, so it is still running
                // when the disconnect is clicked.
                peer.sendCall(DmrPeer.tone(800, 6000, 5000));
            } catch (Exception ignored) {
            }
        }).start();
        String name = MainActivity.dmrNameForId(a, 4600002);
        await("caller shown", () -> text(a.tertiaryCallView).equals(name));
        ((ViewGroup) a.dmrPttButton.getParent()).getChildAt(1).performClick(); // 断开
        // Cutting the link mid-call must still log the call and reset both the call view and the
        // state view.
        await("call logged", () -> a.callLog.contains("DMR " + name + " 1 秒"));
        await("idle again", () -> text(a.tertiaryCallView).equals("等待呼叫") && text(a.tertiaryStateView).equals("空闲"));
    }

    @Test
    public void talkgroupChangeSendsNewTalkgroup() throws Exception {
        start("s3cret");
        await("connected", () -> a.dmrClient.isLoggedIn());
        // Row 1 of the talkgroup list is the 46001 entry; clicking it saves bmTg and updates the
        // talkgroup line.
        TextView row = (TextView) a.dmrTgList.getChildAt(1);
        assertTrue(text(row).startsWith("46001 "));
        row.performClick();
        assertEquals("46001", a.prefs.p.getString("bmTg", ""));
        assertTrue(text(a.dmrTgView).startsWith("通话组：46001"));
        // the master now relays talkgroup 46001 to the app, and the app takes it
        DmrPeer peer = peer(4600003, 46001);
        // The pause gives the new peer time to register before it calls.
        Thread.sleep(200);
        peer.sendCall(DmrPeer.tone(800, 6000, 200));
        // A single log entry proves that a call on 46001 now reaches the app.
        await("caller on the new talkgroup", () -> a.callLog.size() == 1);
    }

    @Test
    public void pttSendsHeaderVoiceAndTerminatorRelayedToPeer() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // n continues across reads, so the tone stays phase-continuous. Sleeping size/8 ms
                // paces it at 8 kHz, and an interrupt returns 0 to end reading.
                for (int i = 0; i < size; i++, n++) buf[off + i] = (short) Math.round(6000 * Math.sin(2 * Math.PI * 800 * n / 8000.0));
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        start("s3cret");
        await("connected", () -> a.dmrClient.isLoggedIn());
        DmrPeer peer = peer(4600002, TG);
        // Pressing the PTT button starts transmitting at once, before any frame is relayed.
        a.dmrPttButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(MainActivity.isTransmitting(a));
        List<byte[]> got = new ArrayList<>();
        // drainTo never returns a negative count, so the first clause is always true and serves
        // only to move received frames into got.
        await("voice relayed", () -> peer.received.drainTo(got) >= 0 && got.size() >= 4);
        a.dmrPttButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        await("terminator relayed", () -> {
            peer.received.drainTo(got);
            // Byte 15 tells the frames apart here: 0xA1 on the header, 0x90 on the frame after it,
            // and 0xA2 on the last frame after release.
            return !got.isEmpty() && (got.get(got.size() - 1)[15] & 0xFF) == 0xA2;
        });
        byte[] header = got.get(0);
        assertEquals(0xA1, header[15] & 0xFF);
        // Bytes 5–7 and 8–10 hold 24-bit big-endian ids: the station's bmId and the talkgroup.
        assertArrayEquals(new byte[]{0x46, 0x30, (byte) 0xC1}, Arrays.copyOfRange(header, 5, 8)); // 4600001
        assertArrayEquals(new byte[]{0x07, 0x06, (byte) 0xA3}, Arrays.copyOfRange(header, 8, 11)); // 460451
        assertTrue(got.size() >= 5);
        assertEquals(0x90, got.get(1)[15] & 0xFF);
        // Bytes 20–52 of the third frame, 33 bytes, are decoded with Md380Vocoder. Their RMS must
        // be near the 4243 of a sine with a 6000 peak.
        short[] pcm = new Md380Vocoder(null).decode(Arrays.copyOfRange(got.get(2), 20, 53));
        double sum = 0;
        for (short s : pcm) sum += (double) s * s;
        assertEquals(4243, Math.sqrt(sum / pcm.length), 400);
        // Once the terminator is out, the app reports it is no longer transmitting.
        assertTrue(!MainActivity.isTransmitting(a));
    }

    @Test
    public void pttOnTheLinkedModeAcksAndRefusedPttNacks() throws Exception {
        start("s3cret");
        await("connected", () -> a.dmrClient.isLoggedIn());
        // Running the reset on the tone executor clears tones queued during startup, in order with
        // them.
        WorkerPool.executor.submit(ShadowToneGenerator::reset).get(5, TimeUnit.SECONDS);
        a.dmrPttButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        a.dmrPttButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        MainActivity.disconnectDmr(a);
        a.dmrPttButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)); // DMR 未连接
        // The empty task waits for queued tone work to finish before the tones are read.
        WorkerPool.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // Expected: an ACK for the press while linked, then two NACKs, the last of them from the
        // press after the disconnect.
        assertEquals(3, tones.size());
        assertEquals(ToneGenerator.TONE_PROP_ACK, tones.get(0).type());
        assertEquals(ToneGenerator.TONE_PROP_NACK, tones.get(1).type());
        assertEquals(ToneGenerator.TONE_PROP_NACK, tones.get(2).type());
    }

    /** NetworkWorker's 3 s retry after the first RPTACK must start over with RPTK, not RPTC. */
    @Test
    public void loginRetryAfterFirstAckStillAuthenticates() throws Exception {
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            // An 8 s receive timeout makes a missing packet fail the test rather than hang it.
            server.setSoTimeout(8000);
            int[] state = new int[1];
            ProtocolListener quiet = new ProtocolListener() {
                public void onIncomingCall(int callerId, int targetId) { }
                public void onSessionStats(int srcId, int dstId, int durationSec) { }
                public void onMessage(String msg) { }
                // Only onError records anything: the status it reports.
                public void onError(int status, String reason) { state[0] = status; }
                public void onPacket(byte[] data) { }
            };
            HbpClient client = new HbpClient("127.0.0.1", server.getLocalPort(), 460000101, 4600001, TG, 4600001, 2, 1, "BG0ARC", "pw", "", true, quiet);
            client.connect();
            try {
                DatagramPacket p = receive(server);
                assertEquals("RPTL", new String(p.getData(), 0, 4));
                // The first RPTACK carries the salt 1,2,3,4. The RPTK that answers it gets no
                // reply, so the client's retry must start again at RPTL.
                reply(server, p, "RPTACK", new byte[]{1, 2, 3, 4});
                assertEquals("RPTK", new String(receive(server).getData(), 0, 4)); // this answer is "lost"
                p = receive(server);
                assertEquals("RPTL", new String(p.getData(), 0, 4));
                reply(server, p, "RPTACK", new byte[]{5, 6, 7, 8});
                p = receive(server);
                assertEquals("RPTK", new String(p.getData(), 0, 4));
                // The accepted RPTK must carry, in bytes 8–39, the SHA-256 of the second salt
                // followed by the password, which shows the first salt was dropped.
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(new byte[]{5, 6, 7, 8});
                assertArrayEquals(sha.digest("pw".getBytes()), Arrays.copyOfRange(p.getData(), 8, 40));
                assertEquals(1, state[0]);
            } finally {
                // disconnect runs even when an assertion fails, so the client is shut down before
                // the socket closes.
                client.disconnect();
            }
        }
    }

    static DatagramPacket receive(DatagramSocket s) throws Exception {
        // A 512-byte buffer; any longer datagram would be cut to 512 bytes.
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        s.receive(p);
        return p;
    }

    static void reply(DatagramSocket s, DatagramPacket to, String tag, byte[] tail) throws Exception {
        // Builds the tag's bytes followed by tail and sends them back to the sender's address.
        // tag.length() is used as the byte count, which holds for these ASCII tags.
        byte[] d = Arrays.copyOf(tag.getBytes(), tag.length() + tail.length);
        System.arraycopy(tail, 0, d, tag.length(), tail.length);
        s.send(new DatagramPacket(d, d.length, to.getSocketAddress()));
    }
}
