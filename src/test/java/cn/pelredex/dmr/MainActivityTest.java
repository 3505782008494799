/*
 * Launches MainActivity under Robolectric and checks two startup effects. One is the header texts
 * and the grid background the activity paints. The other is the default uncaught-exception
 * handler, which must write crash files into the app's files directory.
 */
package cn.pelredex.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.dmr.GridBackgroundDrawable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void startShowsTitleAndVersionOnThemedBackground() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BuildConfig.APP_DISPLAY_TITLE, a.titleView.getText().toString());
        assertEquals(BuildConfig.DISPLAY_VERSION_LABEL, a.versionView.getText().toString());
        assertTrue(a.root.getBackground() instanceof GridBackgroundDrawable);
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        a.root.getBackground().setBounds(0, 0, 200, 200);
        a.root.getBackground().draw(new Canvas(bmp));
        // Compares only the RGB bits, masking off alpha, at the middle of the bottom row of the
        // 200 by 200 drawing.
        assertEquals(MainActivity.backgroundColor() & 0xFFFFFF, bmp.getPixel(100, 199) & 0xFFFFFF);
    }

    @Test
    public void crashingThreadLeavesCrashLogs() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof app.dmr.CrashHandler);
        // Calls the installed handler directly with an unstarted thread named crasher, so no real
        // thread has to die; that thread name is what the history line records.
        installed.uncaughtException(new Thread("crasher"), new IllegalStateException("boom"));
        assertTrue(Files.readString(new File(a.getFilesDir(), "last_crash.txt").toPath()).contains("boom"));
        assertTrue(Files.readString(new File(a.getFilesDir(), "crash_history.txt").toPath()).contains("thread=crasher"));
    }
}
