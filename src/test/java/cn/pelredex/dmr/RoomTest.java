/*
 * Covers the voice room over RoomServer, which acts as the server and as a second member, the
 * peer. The tests cover joining, floor control, voice both ways and the level meter, peer calls
 * with ringing and notifications, reconnecting after a drop, and join and login failures. setUp
 * seeds the server list prefs and feeds the shadowed microphone a 440 Hz tone paced to real time,
 * so transmitting produces frames the peer counts. joined() launches MainActivity and waits for
 * roomState 2, the joined state; waitFor keeps running the main looper while client and server
 * work on their own threads.
 */
package cn.pelredex.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.dmr.P25Util;
import standin.RoomServer;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * Kept so tearDown can leave the room and stop audio even when a test fails midway.
     */
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        standin.ServerListPrefs.seed(RuntimeEnvironment.getApplication());
        RoomServer.usePrefs(RuntimeEnvironment.getApplication());
        // The host's microphone: a 440 Hz tone in real time; the ringtone resource plays as 1 s of media.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample counter that carries across reads, so the sine's phase continues from one
            // buffer to the next.
            int n;
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Sleeping size/48 ms paces the tone at 48 kHz: a 960-sample read waits 20 ms. An
                // interrupt ends the read with 0 samples.
                try { Thread.sleep(size / 48); } catch (InterruptedException e) { return 0; }
                // Peak 8000 within the 16-bit sample range.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / 48000.0));
                return size;
            }
        });
        // Every data source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // silent is static, so a test that turns it on must not leave it on for the next one.
        RoomServer.silent = false;
        if (a != null) {
            // Leaves the room, then stops the 48 kHz microphone and player as well.
            MainActivity.leaveRoom(a);
            a.hqAudio.stopMic();
            a.hqAudio.stopPlayback();
        }
    }

    MainActivity joined() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // State 1 is the pending join and 0 the idle or failed state, as the timeout tests show.
        waitFor(() -> a.roomState == 2);
        return a;
    }

    static void waitFor(BooleanSupplier done) {
        // Ten seconds of real time. Each pass runs due main-looper tasks before checking, so a
        // condition met by a posted callback is seen at once, but the looper clock is never
        // advanced.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void touch(android.view.View v, int action) {
        // Down time, event time and position are all 0, so only the action differs between calls.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void joinShowsLinkChannelOnlineAndBitrate() {
        joined();
        assertEquals("状态: 已连接 · room1 · 点击断开", a.roomStatusView.getText().toString());
        waitFor(() -> a.roomUsersView.getChildCount() == 2);
        // The order of the two rows is not fixed, so they are joined and each checked with
        // contains.
        String users = ((android.widget.TextView) a.roomUsersView.getChildAt(0)).getText() + "|" + ((android.widget.TextView) a.roomUsersView.getChildAt(1)).getText();
        assertTrue(users, users.contains("BG2PEER (4600002) · 点击呼叫") && users.contains("BG2APP (4600001) · 本机"));
        assertEquals("频道: room1 · Opus 32 kbps · 在线 2 人", a.roomChannelView.getText().toString());
        // A poor network (RTT 500 ms) drops the rate at once, down to the encoder and the card.
        DuplexCallClient.updateRtt(a.duplexClient, 500);
        a.duplexClient.adaptBitrate(System.currentTimeMillis());
        waitFor(() -> a.roomChannelView.getText().toString().contains("Opus 16 kbps"));
    }

    @Test
    public void floorGrantedToOneMemberAndDeniedToTheSecond() throws Exception {
        joined();
        // Baseline of frames the peer has received, so the later check counts only this
        // transmission.
        int heard = RoomServer.peer.heardFrames;
        touch(a.roomPttButton, MotionEvent.ACTION_DOWN);
        waitFor(() -> a.transmitting);
        assertTrue(a.roomFloorView.getText().toString().startsWith("发射权: 已获得发射权"));
        // While this member holds the floor, the peer's request is refused.
        assertFalse(RoomServer.peer.talk("room1", 1));
        // More than three new frames means microphone audio reached the peer.
        waitFor(() -> RoomServer.peer.heardFrames > heard + 3);
        touch(a.roomPttButton, MotionEvent.ACTION_UP);
        assertFalse(a.transmitting);
        assertEquals("发射权: —", a.roomFloorView.getText().toString());

        // The peer's 100-frame talk blocks, so it runs on its own thread while this member tries
        // to take the floor.
        Thread peer = new Thread(() -> { try { RoomServer.peer.talk("room1", 100); } catch (Exception ignored) { } });
        peer.start();
        waitFor(() -> "BG2PEER".equals(a.roomTalker));
        touch(a.roomPttButton, MotionEvent.ACTION_DOWN);
        // A press during the peer's turn is denied with a wait message and never starts
        // transmitting.
        waitFor(() -> a.roomFloorView.getText().toString().startsWith("发射权: 对方正在发射，请稍后"));
        assertFalse(a.transmitting);
        touch(a.roomPttButton, MotionEvent.ACTION_UP);
        // Joined after release so the peer's talk finishes before tearDown leaves the room.
        peer.join();
    }

    @Test
    public void voiceFromThePeerPlaysAndShowsTheTalker() throws Exception {
        joined();
        // The 48 kHz player without its writer thread, so the frames handed to it stay queued.
        a.hqAudio.stopPlayback();
        // playing is set without the writer thread, so decoded frames collect in playQueue instead
        // of being written out.
        a.hqAudio.playing = true;
        Thread peer = new Thread(() -> { try { RoomServer.peer.talk("room1", 10); } catch (Exception ignored) { } });
        peer.start();
        waitFor(() -> "讲话: BG2PEER".equals(a.roomTalkerView.getText().toString()));
        peer.join();
        // All 10 frames sent are queued by the time the talker display clears.
        waitFor(() -> a.hqAudio.playQueue.size() == 10 && "讲话: —".equals(a.roomTalkerView.getText().toString()));
        short[] last = null;
        for (short[] f : a.hqAudio.playQueue) last = f;
        long energy = 0;
        for (short v : last) energy += (long) v * v;
        // 960 samples is 20 ms at 48 kHz.
        assertEquals(960, last.length);
        // The source's RMS is 8000/√2 ≈ 5657, so the 1000 floor allows for loss through encoding
        // and decoding while ruling out silence.
        assertTrue("decoded tone", Math.sqrt(energy / 960.0) > 1000);
    }

    @Test
    public void roomVoiceMovesTheMeterBothWays() throws Exception {
        joined();
        // Zeroed so that a later non-zero time proves a fresh measurement.
        P25Util.txLevelTime = P25Util.rxLevelTime = 0L;
        // Runs on the test thread here and returns once the 10 frames are sent.
        RoomServer.peer.talk("room1", 10);
        waitFor(() -> a.hqAudio.playQueue.isEmpty() && "讲话: —".equals(a.roomTalkerView.getText().toString()));
        // both ends are a 440 Hz tone of 8000 peak: about -15.3 dBFS
        assertEquals(-15.3, P25Util.rxLevelDb, 3.0);
        touch(a.roomPttButton, MotionEvent.ACTION_DOWN);
        waitFor(() -> P25Util.txLevelTime > 0);
        touch(a.roomPttButton, MotionEvent.ACTION_UP);
        // The transmit side gets the tighter tolerance, ±1 dB against ±3 dB for received audio.
        assertEquals(-15.3, P25Util.txLevelDb, 1.0);
    }

    @Test
    public void callFromThePeerRingsIsAcceptedAndEnded() throws Exception {
        joined();
        assertTrue(RoomServer.peer.call("room1", 4600001));
        waitFor(() -> a.roomCallState == 2);
        // State 2 is ringing, with the ringtone playing.
        assertTrue(a.ringtone.playing);
        assertEquals("BG2PEER 呼叫你（双工）", a.roomCallView.getText().toString());
        int heard = RoomServer.peer.heardFrames;
        a.roomAcceptButton.performClick();
        // Accepting stops the ringtone and opens a duplex call that both ends see.
        waitFor(() -> a.duplexActive && RoomServer.peer.inCall());
        assertFalse(a.ringtone.playing);
        assertEquals("状态: 双工通话中 · BG2PEER · 点击结束", a.roomStatusView.getText().toString());
        waitFor(() -> RoomServer.peer.heardFrames > heard + 3);
        a.roomHangupButton.performClick();
        waitFor(() -> !RoomServer.peer.inCall());
        // The peer records why the call ended, and a hangup reports ended.
        assertEquals("ended", RoomServer.peer.lastCallEnd);
        assertEquals(0, a.roomCallState);
        assertEquals("通话结束 · ended", a.roomCallView.getText().toString());
    }

    @Test
    public void droppedSocketReconnects() {
        joined();
        // A poor spell (RTT 800 ms) drops the rate to 12 kbps; the new link starts again at 32 with fresh figures.
        DuplexCallClient.updateRtt(a.duplexClient, 800);
        a.duplexClient.adaptBitrate(System.currentTimeMillis());
        // An RTT of 800 ms brings the rate down to 12000 bps.
        assertEquals(12000, a.duplexClient.bitrate);
        RoomServer.dropAll();
        // dropAll closes every connection, and the client falls back to state 0 with a connection
        // failure.
        waitFor(() -> a.roomState == 0);
        assertTrue(a.roomStatusView.getText().toString().startsWith("状态: connection failed"));
        // 1200 ms of looper time lets the reconnect timer fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        waitFor(() -> a.roomState == 2);
        // A successful rejoin clears the pending reconnect task.
        assertNull(a.reconnectTask);
        assertEquals("频道: room1 · Opus 32 kbps · 在线 2 人", a.roomChannelView.getText().toString());
        DuplexCallClient.updateRtt(a.duplexClient, 50);
        a.duplexClient.adaptBitrate(System.currentTimeMillis());
        // An RTT of 50 ms leaves the fresh link at 32000 bps.
        assertEquals(32000, a.duplexClient.bitrate);
    }

    @Test
    public void incomingCallPostsAnAlertOnlyWithShowNotify() throws Exception {
        joined();
        android.app.NotificationManager nm = a.getSystemService(android.app.NotificationManager.class);
        // With showNotify 0, the ringing call posts nothing.
        a.prefs.putPref("showNotify", "0");
        assertTrue(RoomServer.peer.call("room1", 4600001));
        waitFor(() -> a.roomCallState == 2);
        assertEquals(0, shadowOf(nm).size());
        a.roomHangupButton.performClick();
        waitFor(() -> a.roomCallState == 0);
        a.prefs.putPref("showNotify", "1");
        assertTrue(RoomServer.peer.call("room1", 4600001));
        waitFor(() -> a.roomCallState == 2);
        // With showNotify 1, the same call posts an alert on the channel named ARCH 提醒 that
        // carries the call text.
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("ARCH 提醒", nm.getNotificationChannel(n.getChannelId()).getName().toString());
        assertEquals("BG2PEER 呼叫你（双工）", n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void joinNeverAnsweredTimesOutAndReports() {
        // The server accepts the join but never answers it.
        RoomServer.silent = true;
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, a.roomState);
        // Ten seconds of looper time reach the join timeout, which ends in state 0 with a status
        // line and a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, a.roomState);
        assertEquals("状态: join timeout", a.roomStatusView.getText().toString());
        assertEquals("joined timeout, reconnect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordStopsReconnectingAndSaysSo() {
        // Written before launch, so the very first join uses the wrong password.
        RuntimeEnvironment.getApplication().getSharedPreferences("arch", Context.MODE_PRIVATE).edit().putString("password", "wrong").commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.roomState == 0 && a.roomStatusView.getText().toString().contains("account/password"));
        // 1500 ms outlasts the 1200 ms that sufficed to reconnect after a drop, yet the state
        // stays 0 and no task is pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, a.roomState);
        assertNull(a.reconnectTask);
        assertEquals("账号或密码错误，请到「设置」重新保存", ShadowToast.getTextOfLatestToast());
    }
}
