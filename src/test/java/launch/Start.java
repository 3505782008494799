package launch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.pelredex.dmr.MainActivity;

/**
 * The start command: runs ARCH in its host, Robolectric. Starts the stand-in servers of stubs/
 * on loopback, creates MainActivity, lets the main
 * looper run for a while, prints what the screen shows and writes target/screen.png.
 * Not a test: surefire does not pick it up; `main` runs it through JUnit's runner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        standin.StandIns.startAll();
        RuntimeEnvironment.getApplication().getSharedPreferences("arch", android.content.Context.MODE_PRIVATE).edit()
                .putString("callsign", "BG2ABC").putString("dmrid", "4600001")
                .putString("aprsEnabled", "1").putString("aprsServer", "127.0.0.1")
                .putString("showNetRadio", "1")
                .apply();
        standin.ModeLinks.pointAtStandIns(org.robolectric.RuntimeEnvironment.getApplication());
        standin.DmrMaster.pointSettings(RuntimeEnvironment.getApplication());
        standin.FmoRegistry.identity(org.robolectric.RuntimeEnvironment.getApplication());
        standin.RoomServer.usePrefs(org.robolectric.RuntimeEnvironment.getApplication());
        standin.ServerListPrefs.seed(org.robolectric.RuntimeEnvironment.getApplication());
        // the operator's account as the settings now hold it, registered with the stand-in identity service
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("arch", android.content.Context.MODE_PRIVATE);
        // The password defaults to "" and the DMR id to "0" when the preferences lack them.
        cn.pelredex.dmr.IdentityActivity.postApi("register", new org.json.JSONObject()
                .put("callsign", prefs.getString("callsign", "")).put("dmrId", prefs.getString("dmrid", "0"))
                .put("essid", 1).put("password", prefs.getString("password", "")));
        // Robolectric binds no service by itself: hand it the radio's session service
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), cn.pelredex.dmr.RadioPlaybackService.class),
                Robolectric.setupService(cn.pelredex.dmr.RadioPlaybackService.class).onBind(null));
        // Built only after the bind service is registered; an earlier bindService from the
        // activity would get no binder.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric runs no started service by itself: run the keep-alive service MainActivity started
        for (android.content.Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (cn.pelredex.dmr.ArchKeepAliveService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(cn.pelredex.dmr.ArchKeepAliveService.class, i).create().startCommand(0, 1);
                break;
            }
        }
        // Reads the system property arch.runSeconds, 8 by default, so 8 seconds gives 80 steps of
        // 100 ms.
        long seconds = Long.getLong("arch.runSeconds", 8);
        for (long t = 0; t < seconds * 10; t++) {
            // The real sleep gives the servers' own threads time to answer, while idleFor moves
            // the looper clock forward by the same 100 ms.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = a.getWindow().getDecorView();
        print(root, "");
        int w = 1080, h = 2400;
        // Measured and laid out at a fixed phone size, so the decor view has bounds to draw into.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode, set on the class, lets draw fill the bitmap with real pixels.
        root.draw(new Canvas(bmp));
        File out = new File("target/screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen: " + out.getAbsolutePath());
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is printed only while it is still showing, under the [对话框] prefix.
        if (dialog != null && dialog.isShowing()) print(dialog.getWindow().getDecorView(), "[对话框] ");
        for (android.app.Notification n : shadowOf(a.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            System.out.println("[通知] " + n.extras.getString(android.app.Notification.EXTRA_TITLE) + " · " + n.extras.getString(android.app.Notification.EXTRA_TEXT));
        }
        standin.StandIns.report(System.out);
    }

    /** Prints every shown text on the screen, one line each, indented by depth. */
    static void print(View v, String indent) {
        // A view that is not VISIBLE is skipped together with everything inside it.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) System.out.println(indent + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Indentation grows only for children of an AdapterView, so list rows stand out while
            // other nesting stays flush.
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + (v instanceof android.widget.AdapterView ? "  " : ""));
        }
    }
}
