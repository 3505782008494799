package cn.pelredex.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.dmr.Settings2;
import standin.IdentityApi;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        IdentityApi.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // counted in real sleeps: Robolectric's clock stands still while the looper is paused
        for (int i = 0; i < 160 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens the identity screen the way the user does, from MainActivity's identity card. */
    IdentityActivity openIdentity() {
        MainActivity.onPrimaryClick(main, null);
        // The started intent must target IdentityActivity, and that same intent builds the screen,
        // so whatever MainActivity put in it reaches the screen.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IdentityActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(IdentityActivity.class, started.intent).setup().get();
    }

    static void click(View root, String text) {
        // Clicks every button in the tree whose label equals the text, not just the first one
        // found.
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) root.performClick();
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
    }

    void fill(IdentityActivity id, String call, String dmrId, String password) {
        id.callsignInput.setText(call);
        id.dmrIdInput.setText(dmrId);
        // The ESSID, NXDN id and bm password are fixed here. The tests expect 2001 and bmsecret to
        // come back through the settings.
        id.essidInput.setText("7");
        id.nxdnIdInput.setText("2001");
        id.passwordInput.setText(password);
        id.bmPasswordInput.setText("bmsecret");
    }

    /** Registers the account through the identity screen and waits until the screen closes. */
    void register(String call, String dmrId, String password) throws Exception {
        IdentityActivity id = openIdentity();
        fill(id, call, dmrId, password);
        click(id.getWindow().getDecorView(), "注册并保存");
        // Registration counts as done only when the screen finishes. A refusal leaves it open, so
        // this wait fails after about 8 s.
        waitFor(id::isFinishing);
    }

    @Test
    public void registerSavesIdentityForEveryModeAndMainShowsItNotActivated() throws Exception {
        register("bg7reg", "4607001", "pw1");
        Settings2 p = MainActivity.getSettings(main);
        // The lower-case callsign entered must be stored upper-cased for both D-Star and YSF, and
        // the DMR id must be stored as bmId.
        assertEquals("BG7REG", p.p.getString("dstarCallsign", ""));
        assertEquals("BG7REG", p.p.getString("ysfCallsign", ""));
        assertEquals("4607001", p.p.getString("bmId", ""));
        assertEquals(2001, p.getNxdnId());
        assertEquals("bmsecret", p.getBmPassword());
        // Delivers the RESULT_OK the identity screen returns. After that, the identity view must
        // show the callsign.
        shadowOf(main).receiveResult(new Intent(main, IdentityActivity.class), Activity.RESULT_OK, null);
        assertTrue(main.identityView.getText().toString().contains("BG7REG"));
        waitFor(() -> main.activationContent.getVisibility() == View.VISIBLE);
        assertFalse(main.activationSwitch.isChecked());
        assertEquals("未激活", main.activationSwitch.getText().toString());
        main.activationSwitch.setChecked(true);
        assertFalse("the switch shows the server's state", main.activationSwitch.isChecked());
    }

    @Test
    public void restoreAppliesTheServersAccountAndReportsARefusal() throws Exception {
        register("BG7RST", "4607002", "right");
        // Clears the local identity so the restore has to take the callsign and ids from the
        // server's account.
        MainActivity.getSettings(main).saveIdentity("", 0, 1, "", "", 0);

        IdentityActivity wrong = openIdentity();
        fill(wrong, "BG7RST", "4607002", "wrong");
        click(wrong.getWindow().getDecorView(), "恢复已注册身份");
        waitFor(() -> wrong.statusView.getText().toString().contains("呼号、ID 或密码不符"));
        assertFalse(wrong.isFinishing());
        // A refused restore must leave the cleared settings untouched.
        assertEquals("", MainActivity.getSettings(main).getCallsign());

        IdentityActivity right = openIdentity();
        fill(right, "BG7RST", "4607002", "right");
        // The NXDN field is left blank, yet 2001 must still come back from the registered account.
        right.nxdnIdInput.setText("");
        click(right.getWindow().getDecorView(), "恢复已注册身份");
        waitFor(right::isFinishing);
        assertEquals("BG7RST", MainActivity.getSettings(main).getCallsign());
        assertEquals(2001, MainActivity.getSettings(main).getNxdnId());
    }

    @Test
    public void registeringARegisteredCallsignShowsTheRefusal() throws Exception {
        register("BG7DUP", "4607004", "pw1");

        IdentityActivity again = openIdentity();
        fill(again, "bg7dup", "4607005", "pw2");
        click(again.getWindow().getDecorView(), "注册并保存");
        waitFor(() -> again.statusView.getText().toString().startsWith("状态: 注册失败"));
        // The refusal quotes the callsign upper-cased. The first registration's bmId 4607004 stays
        // in place.
        assertEquals("状态: 注册失败 · 呼号 BG7DUP 已注册", again.statusView.getText().toString());
        assertFalse(again.isFinishing());
        assertEquals("4607004", MainActivity.getSettings(main).p.getString("bmId", ""));
    }

    @Test
    public void emptyCallsignIsRefusedBeforeAnyRequest() {
        IdentityActivity id = openIdentity();
        fill(id, "", "4607003", "pw");
        click(id.getWindow().getDecorView(), "注册并保存");
        // The refusal comes before any request, so one idle pass is enough before the status is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("状态: 请填写呼号", id.statusView.getText().toString());
        assertFalse(id.isFinishing());
    }
}
