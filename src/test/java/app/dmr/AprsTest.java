/*
 * Drives the APRS-IS feature through MainActivity against a local APRS-IS server. Each test seeds
 * preferences, starts the activity, and then watches the server's recorded login lines and
 * packets, along with the status view. The server's lists are static and shared, so setUp clears
 * them and resets refuseLogins before every test. tearDown stops the activity's client so its
 * retries do not reach the next test.
 */
package app.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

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

import cn.pelredex.dmr.MainActivity;
import standin.AprsIsServer;

@RunWith(RobolectricTestRunner.class)
public class AprsTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AprsIsServer.start();
        AprsIsServer.logins.clear();
        AprsIsServer.packets.clear();
        AprsIsServer.refuseLogins = false;
        // apply() stores these settings before the activity is built. The login line in the first
        // test shows that the ssid 9 replaces the -7 suffix typed in the callsign.
        RuntimeEnvironment.getApplication().getSharedPreferences("arch", Context.MODE_PRIVATE).edit()
                .putString("aprsEnabled", "1").putString("aprsServer", "127.0.0.1")
                .putString("aprsCallsign", "BG2ABC-7").putString("aprsSsid", "9").apply();
    }

    @After
    public void tearDown() {
        if (activity != null && activity.aprsClient != null) activity.aprsClient.stop();
    }

    /**
     * Polls up to ms/50 times and idles the main looper after each sleep so that posted UI updates
     * run; for example, 5000 ms gives 100 rounds. The final assert fails with "timed out" if done
     * is still false.
     */
    static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        // counted in real sleeps: Robolectric's clock stands still while the looper is paused
        for (long i = 0; i < ms / 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void hyphenatedCallsignLogsInVerifiedAndSendsStatusBeacon() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !AprsIsServer.packets.isEmpty(), 5000);
        // The passcode is computed from the base callsign, without any suffix.
        assertTrue(AprsIsServer.logins.get(0).startsWith("user BG2ABC-9 pass " + AprsClient.aprsPasscode("BG2ABC") + " "));
        assertEquals("BG2ABC-9>APRS,TCPIP*:>ARCH业余无线电融合中枢", AprsIsServer.packets.get(0));
        waitFor(() -> activity.statusView.getText().toString().contains("登录成功"), 2000);
    }

    @Test
    public void positionBeaconWhenAFixExistsWithMinutesRolledOver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location("gps");
        // 45.99999° is 45° 59.9994', which rounds to 60.00 minutes and so rolls over into
        // 4600.00N. -121.25° is 121° 15.00' west, written 12115.00W.
        fix.setLatitude(45.99999);
        fix.setLongitude(-121.25);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("gps", fix);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !AprsIsServer.packets.isEmpty(), 5000);
        assertEquals("BG2ABC-9>APRS,TCPIP*:!4600.00N/12115.00W>ARCH业余无线电融合中枢", AprsIsServer.packets.get(0));
    }

    @Test
    public void refusedLoginIsReportedAndRetried() throws Exception {
        AprsIsServer.refuseLogins = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A refused login must first show in the status view. A second login within 15 s then
        // proves the retry, and no packet may have been sent.
        waitFor(() -> activity.statusView.getText().toString().contains("APRS-IS 断开: APRS 登录失败"), 5000);
        waitFor(() -> AprsIsServer.logins.size() >= 2, 15000);
        assertTrue(AprsIsServer.packets.isEmpty());
    }

    @Test
    public void dialogFillsPasscodeAsTypedAndSaves() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("arch", Context.MODE_PRIVATE).edit().putString("aprsEnabled", "0").apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog's fields are found by their position in the depth-first view walk: 0 is the
        // server, 2 the callsign, 3 the passcode and 5 the interval.
        MainActivity.onButtonClick19(activity, null);
        List<View> views = new ArrayList<>();
        collect(activity.aprsDialog.getWindow().getDecorView(), views);
        List<EditText> fields = new ArrayList<>();
        for (View v : views) if (v instanceof EditText) fields.add((EditText) v);
        fields.get(2).setText("BH4XYZ-5");
        assertEquals(AprsClient.aprsPasscode("BH4XYZ"), fields.get(3).getText().toString());
        fields.get(0).setText("127.0.0.1");
        fields.get(5).setText("600");
        // Turning every switch on enables APRS, so saving leads to a new login. That login still
        // uses ssid 9 from setUp.
        for (View v : views) if (v instanceof Switch) ((Switch) v).setChecked(true);
        for (View v : views) if (v instanceof Button && "保存".contentEquals(((Button) v).getText())) v.performClick();
        Settings2 p = MainActivity.getSettings(activity);
        assertEquals("BH4XYZ-5", p.p.getString("aprsCallsign", ""));
        assertEquals(600, p.getIntPref(0, "aprsInterval"));
        assertTrue(p.isAprsEnabled());
        waitFor(() -> AprsIsServer.logins.stream().anyMatch(l -> l.startsWith("user BH4XYZ-9 ")), 5000);
    }

    /**
     * Preorder walk: each group is listed before its children, in child index order, which fixes
     * the field indices used above.
     */
    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
