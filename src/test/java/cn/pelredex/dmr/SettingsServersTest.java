/*
 * Robolectric tests that drive MainActivity through its server lists, pickers, settings and
 * caller-name lookups. setUp starts standin.DownloadHost and resets every static server table to
 * the one-row OLD table and the RadioIdTable cache to empty. A test can then tell whether a start
 * replaced a table, kept it or read it back from the "arch" preferences. Those preferences survive
 * setUp within a test, so a second start() shows what the first one saved. The helpers find
 * widgets and dialogs by type and exact text, and poll the main looper until background work has
 * posted its results.
 */
package cn.pelredex.dmr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dmr.ConfigUtils;
import app.dmr.P25Util;
import app.dmr.RadioIdTable;
import app.dmr.ReflectorRegistry;
import app.dmr.ServerDirectory;
import app.dmr.ServerList;

/** Settings, server lists with their downloads and pickers, caller-name lookups. */
@RunWith(RobolectricTestRunner.class)
public class SettingsServersTest {

    /**
     * A single-row table checked by identity (assertSame) or by length, so any replacement by a
     * load is visible.
     */
    static final String[][] OLD = {{"9999", "9999 旧表", "127.0.0.1", "9"}};

    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        standin.DownloadHost.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("arch", Context.MODE_PRIVATE);
        // 静态表在同一个沙箱里跨测试保留：先换成可辨认的旧表
        ServerDirectory.servers = OLD;
        // Unlike the other tables, the XLX table goes back to its built-in list, not to OLD.
        ReflectorRegistry.servers = ReflectorRegistry.BUILTIN_XLX_SERVERS;
        ServerList.defaultServers = OLD;
        P25Util.servers = OLD;
        ConfigUtils.servers = OLD;
        // Empties the callsign map while holding RadioIdTable.lock, then marks the table as not
        // loaded, so an id lookup can only succeed after a fresh load.
        synchronized (RadioIdTable.lock) { RadioIdTable.callsigns.clear(); }
        RadioIdTable.loaded = false;
        // Stays true for most tests; the two tests that wait on downloads set it to false before
        // calling start().
        ServerList.initialized = true;
    }

    /**
     * Idling the main looper after setup runs the work the activity posted during creation before
     * any assertion reads the screen.
     */
    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /**
     * Polls with real sleeps for up to 20 seconds, idling the looper each round so results posted
     * from background threads get delivered. The final idle drains posts that arrived after the
     * condition turned true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first, parent before children, appending to out. Tests rely on this order when they
     * take get(0) to get(3) as a dialog's fields from top to bottom.
     */
    static <T extends View> ArrayList<T> views(View v, Class<T> type, ArrayList<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /**
     * Returns the first match whose whole text equals the given string and fails the test if none
     * does; a partial match doesn't count.
     */
    static <T extends TextView> T byText(View root, Class<T> type, String text) {
        for (T v : views(root, type, new ArrayList<>())) if (v.getText().toString().equals(text)) return v;
        throw new AssertionError("no " + text);
    }

    /**
     * Idles first so that a dialog opened by a click posted to the looper exists before the latest
     * one is fetched.
     */
    static AlertDialog latestDialog() {
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void downloadsReplaceEveryTableAndANewStartReadsThemBack() throws Exception {
        // Lets this start load the lists itself; the test then waits until at least seven
        // downloads have finished.
        ServerList.initialized = false;
        MainActivity a = start();
        waitFor(() -> a.downloadsDone.get() >= 7);
        assertEquals("127.0.0.1", ServerDirectory.servers[0][2]);
        assertEquals("127.0.0.1", ReflectorRegistry.servers[0][3]);
        assertEquals("41400", ServerList.defaultServers[0][3]);
        assertEquals("41000", P25Util.servers[0][3]);
        assertEquals("42000", ConfigUtils.servers[0][3]);
        assertTrue(RadioIdTable.loaded);
        // The summary line lists the row count of each downloaded list, three for BM and two for
        // each of the others.
        assertTrue(a.listsView.getText().toString().contains("BM 3 · XLX 2 · YSF 2 · NXDN 2 · P25 2"));

        // Calling setUp again puts OLD back in every table and empties the id cache, but it leaves
        // the preferences alone. Every value checked on b must therefore come from what the first
        // start cached.
        setUp();
        MainActivity b = start();
        assertEquals(3, ServerDirectory.servers.length);
        assertEquals("4602 中国（本机）", ServerDirectory.servers[2][1]);
        assertEquals("XLX002", ReflectorRegistry.servers[1][0]);
        assertEquals("NXDN-46001", ServerList.defaultServers[1][0]);
        assertEquals("P25-461", P25Util.servers[1][0]);
        assertEquals("CN-C4FM-TG46001", ConfigUtils.servers[1][0]);
        assertEquals("BH1BBB", RadioIdTable.callsigns.get(46002));
        // The label of the first server view includes host:port of the chosen BM server.
        assertTrue(b.serverViews[0].getText().toString().contains("127.0.0.1:62031"));
    }

    @Test
    public void badCachedListsKeepTheTableOrSkipOnlyTheBadRow() {
        // 严格（BM）：一行 host 为 null 丢掉整张表；宽松（NXDN）：端口坏的那行跳过
        prefs.edit().putString("dmrServersJson", "[{\"id\":\"4602\",\"name\":\"ok\",\"host\":\"127.0.0.1\"},{\"id\":\"4501\",\"name\":\"bad\",\"host\":null}]")
                .putString("nxdnServersJson", "[{\"id\":\"NXDN-1\",\"host\":\"127.0.0.1\",\"port\":41400},{\"id\":\"NXDN-2\",\"host\":\"127.0.0.1\",\"port\":\"abc\"}]")
                .commit();
        start();
        // assertSame shows that the BM table is still the very object setUp put there: one row
        // with a null host made the whole cached BM list be ignored.
        assertSame(OLD, ServerDirectory.servers);
        // Of the two cached NXDN rows only the one with a numeric port remains.
        assertEquals(1, ServerList.defaultServers.length);
        assertEquals("NXDN-1", ServerList.defaultServers[0][1]);
    }

    @Test
    public void serverPickedFromFilteredListIsSavedAndShown() throws Exception {
        standin.ServerListPrefs.seed(RuntimeEnvironment.getApplication());
        MainActivity a = start();
        // Index 5 opens the YSF picker and index 6 the XLX module picker, as the labels checked on
        // b show.
        a.serverViews[5].performClick();
        AlertDialog d = latestDialog();
        assertEquals(2, d.getListView().getCount());
        // Text typed into the dialog's first field filters the list in place: the count drops from
        // 2 to 1, and item 0 is then the only row left.
        views(d.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("tg46001");
        assertEquals(1, d.getListView().getCount());
        shadowOf(d.getListView()).performItemClick(0);
        assertEquals("CN-C4FM-TG46001", prefs.getString("ysfServer", ""));

        a.serverViews[6].performClick();
        // Item 1 of the module list is stored as module "B".
        shadowOf(latestDialog().getListView()).performItemClick(1);
        assertEquals("B", prefs.getString("dstarModule", ""));

        // A new activity rebuilds both labels from the saved ysfServer and dstarModule.
        MainActivity b = start();
        assertTrue(b.serverViews[5].getText().toString().startsWith("YSF 服务器：CN-C4FM-TG46001 / BM TG46001"));
        assertEquals("XLX 模块：B  哈尔滨组-TG460451", b.serverViews[6].getText().toString());
    }

    @Test
    public void serverEnteredByHandIsCheckedChosenAndKept() throws Exception {
        standin.ServerListPrefs.seed(RuntimeEnvironment.getApplication());
        MainActivity a = start();
        // Index 4 opens the P25 picker, whose 手动添加 button opens a four-field form: id, name, host
        // and port.
        a.serverViews[4].performClick();
        byText(latestDialog().getWindow().getDecorView(), Button.class, "手动添加").performClick();
        AlertDialog input = latestDialog();
        ArrayList<EditText> f = views(input.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        f.get(0).setText("P25-7");
        f.get(1).setText("P25-7 自建");
        f.get(2).setText("127.0.0.1");
        // 70000 is above the largest TCP/UDP port, 65535. The form is refused: nothing goes into
        // p25CustomServers and a toast reports incomplete data.
        f.get(3).setText("70000");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(prefs.getString("p25CustomServers", null));
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("服务器资料不完整"));

        a.serverViews[4].performClick();
        byText(latestDialog().getWindow().getDecorView(), Button.class, "手动添加").performClick();
        input = latestDialog();
        f = views(input.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        f.get(0).setText("P25-7");
        f.get(1).setText("P25-7 自建");
        f.get(2).setText("127.0.0.1");
        // With a valid port the entry is saved, and it also becomes the selected p25Server.
        f.get(3).setText("41007");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("P25-7", prefs.getString("p25Server", ""));

        // With the table reset to OLD, the three rows seen after the next start have to be rebuilt
        // from the preferences, with the hand-entered server listed first.
        P25Util.servers = OLD;
        MainActivity b = start();
        assertEquals("P25-7", P25Util.servers[0][0]);
        assertEquals(3, P25Util.servers.length);
        assertTrue(b.serverViews[4].getText().toString().contains("127.0.0.1:41007"));
    }

    @Test
    public void settingsSwitchAndThemePersistAcrossANewStart() {
        MainActivity a = start();
        // The settings card opens from a button on the server card; the switches below are found
        // by their labels.
        byText(a.serverCard, Button.class, "设置").performClick();
        assertEquals(View.VISIBLE, a.settingsCard.getVisibility());
        byText(a.settingsCard, CompoundButton.class, "显示 P25").performClick();
        assertEquals(View.GONE, a.modeCards.get("showP25").getVisibility());
        byText(a.settingsCard, CompoundButton.class, "深色").performClick();
        byText(a.settingsCard, CompoundButton.class, "自动增益（AGC）").performClick();
        assertTrue(a.audioEngine.agcEnabled);
        // Switching to the dark theme recolours views that already exist: the title takes the
        // colour textColor() now returns.
        assertTrue(MainActivity.isDarkTheme());
        assertEquals(MainActivity.textColor(), a.titleView.getCurrentTextColor());
        // The callsign field upper-cases what is typed, and the upper-case form is what gets
        // stored.
        a.inputField.setText("bg0aaa");
        assertEquals("BG0AAA", a.inputField.getText().toString());

        // All four changes must come back from the preferences on a fresh start, including the AGC
        // flag on the new audio engine.
        MainActivity b = start();
        assertFalse(b.prefs.isShowP25());
        assertEquals(View.GONE, b.modeCards.get("showP25").getVisibility());
        assertFalse(byText(b.settingsCard, CompoundButton.class, "显示 P25").isChecked());
        assertTrue(byText(b.settingsCard, CompoundButton.class, "深色").isChecked());
        assertEquals("BG0AAA", b.prefs.getCallsign());
        assertTrue(b.audioEngine.agcEnabled);
    }

    @Test
    public void idsAndPrefixesGiveCallsignAndCountry() throws Exception {
        ServerList.initialized = false;
        MainActivity a = start();
        waitFor(() -> a.downloadsDone.get() >= 7);
        // A DMR id resolves to its callsign from the loaded table plus a country name, joined by "
        // · ".
        assertEquals("BG0AAA · 中国", MainActivity.dmrNameForId(a, 4600001));
        assertEquals("Z35T · 北马其顿", MainActivity.dstarNameForId(a, 46003));
        // An id that no table or prefix knows comes back as its plain number.
        assertEquals("4999999", MainActivity.dmrNameForId(a, 4999999));
        assertTrue(a.idTablesView.getText().toString().contains("DMR ID 1202 条 · NXDN ID 5 条"));
    }
}
