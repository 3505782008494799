/*
 * Tests the in-app updater against UpdateHost. setUp publishes version 596 of ARCH-update.apk with
 * no hash, and each start of MainActivity checks it and offers it in a dialog titled 发现新版本.
 * MainActivity.onClickMode0(main, 0, null) runs the check again on demand. Accepting the offer
 * leads to a permission dialog, the download, hash and package checks, and finally an install
 * intent on an ApkProvider content URI. Tests follow the flow only through dialog titles, toasts,
 * started intents and the cache directory.
 */
package cn.pelredex.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.UpdateHost;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        UpdateHost.start();
        UpdateHost.publish(596, "ARCH-update.apk", null);
    }

    /**
     * At most 400 rounds of 50 ms, about 20 seconds. The assertion after the loop re-reads the
     * condition, so a timeout fails the test with "timed out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // counted in real sleeps: Robolectric's clock stands still while the looper is paused
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Gives "" when no dialog has been shown yet, so startsWith checks can be polled from the very
     * start.
     */
    static String title(AlertDialog d) {
        return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    /** Starts the app, waits for its check's offer and accepts it. */
    void acceptOffer() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> title(ShadowAlertDialog.getLatestAlertDialog()).startsWith("发现新版本"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newerVersionIsOfferedAndAnEqualOneIsNot() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> title(ShadowAlertDialog.getLatestAlertDialog()).startsWith("发现新版本"));
        UpdateHost.publish(595, "ARCH-update.apk", null);
        // Clearing the recorded dialogs lets the final null check prove that the check against 595
        // opened no new dialog.
        ShadowAlertDialog.reset();
        MainActivity.onClickMode0(main, 0, null);
        waitFor(() -> "当前已是最新版本 3.2.63-ASSOCIATION".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void goodDownloadOpensTheInstallerOnTheProvidersUri() throws Exception {
        // Registers ApkProvider under the authority the install URI uses, so openInputStream below
        // can resolve it.
        Robolectric.setupContentProvider(ApkProvider.class, "cn.pelredex.dmr.apkprovider");
        acceptOffer();
        // Without install permission the accepted offer only opens 需要安装权限; its positive button
        // must start the MANAGE_UNKNOWN_APP_SOURCES settings screen.
        waitFor(() -> "需要安装权限".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings;
        // Skips any other started intents until the settings intent turns up, or none are left.
        do settings = shadowOf(main).getNextStartedActivity(); while (settings != null && !"android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(settings.getAction()));
        assertNotNull(settings);

        // Once the permission is granted, a second check and accept must go all the way to the
        // installer.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity.onClickMode0(main, 0, null);
        waitFor(() -> title(ShadowAlertDialog.getLatestAlertDialog()).startsWith("发现新版本"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Drains the started intents on each poll and keeps the first ACTION_VIEW in a
            // one-element array, because a lambda can't assign a local variable.
            for (Intent i; started[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) started[0] = i;
            }
            return started[0] != null;
        });
        Uri uri = started[0].getData();
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("content://cn.pelredex.dmr.apkprovider/ARCH-update.apk", uri.toString());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            assertNotNull(in);
            byte[] served = in.readAllBytes();
            // The bytes served through the content URI must equal target/update/ARCH-update.apk
            // byte for byte.
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(new java.io.File("target/update/ARCH-update.apk").toPath()), served));
        }
    }

    @Test
    public void cancelDuringTheDownloadInstallsNothing() throws Exception {
        acceptOffer();
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        // Holding the main queue's lock keeps the download's posts behind the 取消 click, however fast it ends.
        synchronized (Looper.getMainLooper().getQueue()) {
            while (!"正在下载新版本".equals(title(ShadowAlertDialog.getLatestAlertDialog()))) shadowOf(Looper.getMainLooper()).runOneTask();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        // Waits until no thread named arch-update-dl exists, so the download has stopped before
        // the cache is checked.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "arch-update-dl".equals(t.getName())));
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled download must leave no APK in the upgrade cache folder and must start no
        // ACTION_VIEW.
        assertFalse(new java.io.File(main.getCacheDir(), "upgrade/ARCH-update.apk").exists());
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) assertNotEquals(Intent.ACTION_VIEW, i.getAction());
    }

    @Test
    public void wrongShaAndWrongPackageAreRefused() throws Exception {
        // Publishes the same file with a hash the test expects the download to reject as a SHA-256
        // mismatch.
        UpdateHost.publish(596, "ARCH-update.apk", "0".repeat(64));
        acceptOffer();
        waitFor(() -> "下载失败：安装包校验失败（SHA-256 不一致）".equals(ShadowToast.getTextOfLatestToast()));
        // A different APK under the same version number must be refused after the download.
        UpdateHost.publish(596, "other-package.apk", null);
        MainActivity.onClickMode0(main, 0, null);
        // isShowing is needed because the earlier, dismissed offer dialog is still the latest one
        // until the new check shows its own.
        waitFor(() -> title(ShadowAlertDialog.getLatestAlertDialog()).startsWith("发现新版本")
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "下载失败：安装包版本不匹配，已拒绝安装".equals(ShadowToast.getTextOfLatestToast()));
    }
}
