/*
 * Drives external push-to-talk end to end against a local DmrMaster: the app logs into it with BM
 * prefs, then each test keys and unkeys PTT and checks dmrTransmitting. The inputs are vendor and
 * mapped broadcasts, a single-press toggle broadcast with a timeout, the floating overlay button,
 * and learned broadcasts and keys. Robolectric launches no services by itself, so started() takes
 * the intent MainActivity queued, runs that service, and keeps its controller for tearDown. Static
 * state such as ArchAppState.hwTx and the AudioRecord source outlives a test, so tearDown resets
 * both.
 */
package cn.pelredex.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;

import app.dmr.ServerDirectory;
import standin.DmrMaster;

/** 外部 PTT：后台服务与通知、PTT 广播、发射超时、悬浮按钮、学习广播与按键，在 DMR（BM）上对着 stand-in 主控。 */
@RunWith(RobolectricTestRunner.class)
public class PttTest {
    /**
     * The same Application instance that MainActivity and the services see, so prefs written and
     * broadcasts sent through it reach them.
     */
    final Application app = RuntimeEnvironment.getApplication();
    DmrMaster master;
    MainActivity a;
    ServiceController<?> service;

    @After
    public void tearDown() {
        // Releases PTT before disconnecting so no transmission is left open; a is null when
        // start() failed before the activity existed.
        if (a != null) {
            MainActivity.onPttUp(a);
            MainActivity.disconnectDmr(a);
        }
        if (service != null) service.destroy();
        if (master != null) master.close();
        // hwTx is static and survives between tests, so it is cleared here; the timeout test
        // asserts it goes false on its own.
        ArchAppState.hwTx = false;
        ShadowAudioRecord.clearSource();
    }

    /** The app on a stand-in BM master with external PTT on and these prefs; waits for the login. */
    MainActivity start(String... prefs) throws Exception {
        // The master runs in this process, and its actual listening port is read back with port()
        // for the server entry below.
        master = new DmrMaster(0, "s3cret");
        // Replaces the server list with a single loopback entry whose id 9001 matches the
        // bmServerKey pref written next, so the login goes to this master.
        ServerDirectory.servers = ServerDirectory.parseServers("[{\"id\":\"9001\",\"name\":\"9001 本机\",\"host\":\"127.0.0.1\",\"port\":" + master.port() + "}]");
        android.content.SharedPreferences.Editor e = app.getSharedPreferences("arch", Context.MODE_PRIVATE).edit()
                .putString("bmServerKey", "9001").putString("bmCallsign", "BG0ARC").putString("bmId", "4600001")
                .putString("bmPassword", "s3cret").putString("extPttEnabled", "1");
        // Extra prefs come as key, value pairs, so start("pttTargetMode", "bm") writes one pref,
        // and an odd count throws ArrayIndexOutOfBoundsException. The pairs are put into the same
        // editor after the defaults above, so they override them.
        for (int i = 0; i < prefs.length; i += 2) e.putString(prefs[i], prefs[i + 1]);
        e.apply();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The client logs in on its own threads; await keeps pumping the main looper so callbacks
        // posted back to the UI can run.
        await("DMR login", () -> a.dmrClient != null && a.dmrClient.isLoggedIn());
        return a;
    }

    /** The host's part: run the service the app started (Robolectric starts none by itself). */
    <T extends Service> T started(Class<T> cls) {
        Intent i;
        // Started-service intents are consumed in order, and those for other classes are dropped,
        // so a later started() call cannot find them.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                // Creates the service and delivers the app's own intent with flags 0 and start id
                // 1; the controller is kept so tearDown destroys it.
                ServiceController<T> c = Robolectric.buildService(cls, i).create().startCommand(0, 1);
                service = c;
                return c.get();
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 s of wall-clock time. Each 20 ms pass only runs what is already due
        // on the main looper, without moving its clock.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The release test takes 6 s (real time: the watchers read System.currentTimeMillis). */
    void awaitKeyBound() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // extKeyMap stays empty until the capture logic binds a key. Each 50 ms of real sleep also
        // moves the looper clock by 300 ms, so posted timers fire while real time advances for the
        // watchers.
        while (a.prefs.p.getString("extKeyMap", "").isEmpty()) {
            assertTrue("release test timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    void broadcast(String action) {
        // Sent on the main looper and drained at once, so receivers have run by the time the next
        // assertion reads dmrTransmitting.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepAliveServiceShowsNotificationAndVendorBroadcastPressesPtt() throws Exception {
        start("pttTargetMode", "bm");
        started(ArchKeepAliveService.class);
        // The keep-alive notification is looked up by id 1001 in the shadow NotificationManager.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("ARCH 正在后台运行", n.extras.getString(Notification.EXTRA_TITLE));
        // A vendor down/up action pair maps onto press and release, and both the field and
        // isTransmitting must follow it.
        broadcast("com.zello.ptt.down");
        assertTrue(a.dmrTransmitting);
        assertTrue(MainActivity.isTransmitting(a));
        broadcast("com.zello.ptt.up");
        assertFalse(a.dmrTransmitting);
        assertFalse(MainActivity.isTransmitting(a));
    }

    @Test
    public void customActionFromBroadcastMapPressesPtt() throws Exception {
        // The map holds one rule per line: D marks the action that presses, U the one that
        // releases.
        start("pttTargetMode", "bm", "extBroadcastMap", "D|org.example.rig.TALK\nU|org.example.rig.STOP");
        started(ArchKeepAliveService.class);
        broadcast("org.example.rig.TALK");
        assertTrue(a.dmrTransmitting);
        broadcast("org.example.rig.STOP");
        assertFalse(a.dmrTransmitting);
    }

    @Test
    public void pttHeldPastTimeoutStopsByItself() throws Exception {
        start("pttTargetMode", "bm", "pttTimeout", "30");
        started(ArchKeepAliveService.class);
        broadcast("android.intent.action.PTT"); // a single-press action: toggles
        assertTrue(a.dmrTransmitting);
        // With pttTimeout 30, 29 s of looper time still leaves PTT keyed. Two more seconds, 31 in
        // all, pass the limit, and the transmission ends without any up action and also clears
        // hwTx.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(a.dmrTransmitting);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(a.dmrTransmitting);
        assertFalse(ArchAppState.hwTx);
    }

    @Test
    public void overlayTouchPressesPttOnAutoTarget() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        start();
        ((android.widget.Switch) a.pttCard.getChildAt(3)).performClick(); // 悬浮 PTT 按钮
        ArchOverlayPttService s = started(ArchOverlayPttService.class);
        // The overlay view lives in the private field btn, read by reflection so touches can be
        // dispatched to it directly.
        java.lang.reflect.Field f = ArchOverlayPttService.class.getDeclaredField("btn");
        f.setAccessible(true);
        View btn = (View) f.get(s);
        assertNotNull(btn);
        // start() left pttTargetMode unset, so this press reaching DMR shows the automatic target
        // picking the logged-in link.
        btn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.dmrTransmitting);
        btn.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.dmrTransmitting);
        // a repeated command rebuilds the button while it is held: PTT is released with it
        ((View) f.get(s)).dispatchTouchEvent(MotionEvent.obtain(20, 20, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.dmrTransmitting);
        // ACTION_SHOW while the button is held rebuilds the overlay; start id 2 follows the 1 used
        // by started().
        s.onStartCommand(new Intent(ArchOverlayPttService.ACTION_SHOW), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.dmrTransmitting);
    }

    @Test
    public void learnedBroadcastActionIsSaved() throws Exception {
        start();
        started(ArchKeepAliveService.class);
        // The view tagged broadcast starts learning; the short real sleep lets
        // System.currentTimeMillis move past the moment learning began before the action arrives.
        a.pttCard.findViewWithTag("broadcast").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
        broadcast("com.runbo.ptt.key.down");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The learned action is stored as a single press rule with the D prefix.
        assertEquals("D|com.runbo.ptt.key.down", a.prefs.p.getString("extBroadcastMap", ""));
        // started() already consumed the keep-alive start, so the next queued service intent is
        // the reload that makes it pick up the new map.
        Intent reload = shadowOf(app).getNextStartedService();
        assertEquals(ArchKeepAliveService.ACTION_RELOAD_PTT, reload.getAction());
    }

    @Test
    public void capturedKeyWithReleaseIsSavedAsHoldToTalk() throws Exception {
        start();
        // Built and created but never started: the test calls onKeyEvent directly, the entry point
        // the accessibility service receives keys through.
        ArchKeyService keys = Robolectric.buildService(ArchKeyService.class).create().get();
        a.pttCard.findViewWithTag("key").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
        keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        // 400 ms of looper time plus real sleeps between down and up make a full press and release
        // for the capture logic to record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Thread.sleep(5);
        keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1));
        awaitKeyBound();
        // H, for hold-to-talk, followed by the key code, because a release was seen.
        assertEquals("H|" + KeyEvent.KEYCODE_F1, a.prefs.p.getString("extKeyMap", ""));
        // the bound key now presses PTT from the accessibility service, in any app
        keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.dmrTransmitting);
        keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.dmrTransmitting);
    }

    @Test
    public void keyWithoutReleaseInTheDialogIsBoundAsToggle() throws Exception {
        start("pttTargetMode", "bm");
        a.pttCard.findViewWithTag("key").performClick();
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        Thread.sleep(5);
        // The key goes to the learning dialog itself, not to the activity.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2)); // no key-up follows
        awaitKeyBound();
        // With no release seen, the key is saved with T as a toggle, and the dialog closes.
        assertEquals("T|" + KeyEvent.KEYCODE_F2, a.prefs.p.getString("extKeyMap", ""));
        assertFalse(d.isShowing());
        // one press transmits, the next one stops
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2));
        assertTrue(a.dmrTransmitting);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        assertFalse(a.dmrTransmitting);
    }
}
