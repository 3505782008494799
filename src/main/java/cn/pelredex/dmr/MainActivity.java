/*
 * Main screen of a multi-mode radio and voice client, built entirely in code. onCreate lays out a
 * header and then calls a fixed chain of starters, each appending its own card to panel and
 * opening links marked automatic: audio, talk room, update check, D-Star/XLX, FMO analog, DMR,
 * APRS, identity, YSF/P25/NXDN, web radio and external PTT. Almost every member is a static method
 * taking the activity first, so dispatcher and task objects call back by number into
 * onButtonClickN, onSwitchChangedN, runActionN, runTaskN and similar entry points. Network threads
 * share state with the UI through volatile fields and reach views only through the main-looper
 * handler. Transmission is arbitrated by the shared transmitting flag and txLock, and the speaker
 * by audioSource.
 */
package cn.pelredex.dmr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.dmr.CornerFrameView;
import app.dmr.CrashHandler;
import app.dmr.GridBackgroundDrawable;
import app.dmr.Settings2;

/**
 * 主界面：界面全部在代码里搭建，各模式的卡片依次放进 {@link #panel}。
 * 其他类通过静态方法 {@code MainActivity.x(activity, …)} 调用本类。
 */
public class MainActivity extends Activity implements app.dmr.FmoListener {

    /** 当前主题（Settings2 的 "theme"：light / dark / neon）与紧凑外观，供无参的配色方法读取。 */
    static volatile String theme = "light";
    /**
     * loadTheme writes both statics and the colour helpers read them with no activity at hand;
     * volatile lets a view drawn or a task run off the main thread see the value stored by the
     * last loadTheme.
     */
    static volatile boolean compact;

    /**
     * Created first in onCreate; loadTheme, every card builder and most static helpers read it
     * through a.prefs, so nothing below may run before it is set.
     */
    public Settings2 prefs;
    /**
     * Built at field initialisation on the main looper, so it exists before onCreate; every
     * posting helper and every delayed task (heartbeat, idle timer, reconnects, key-release tests)
     * goes through this one handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public FrameLayout root;
    public LinearLayout panel;
    public TextView titleView;
    public TextView versionView;
    /**
     * Third header line; appendLog and applyStatus overwrite it with the newest text, so it always
     * shows the latest event rather than a history.
     */
    public TextView statusView;

    /**
     * Order matters here: prefs before loadTheme, loadTheme before buildScreen so the first views
     * get theme colours, and audioEngine before setupAudio, which writes its gains and AGC flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.dmr.ShowOnLockHelper.enableShowWhenLocked(this);
        prefs = new Settings2(this);
        // 再次创建时替换上一次装的 CrashHandler，仍然只串上最初的那个处理器
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Worked case: after three recreations the default handler is still one CrashHandler whose
        // defaultHandler is the process's first handler, never a chain of CrashHandlers wrapping
        // each other.
        if (previous instanceof CrashHandler) previous = ((CrashHandler) previous).defaultHandler;
        // The application context outlives this activity, so the process-wide handler holds no
        // reference to a destroyed screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), previous));
        loadTheme(this);
        buildScreen();
        // 设置、服务器列表与下载
        startSettingsAndServers(this);

        // 音频
        audioEngine = new app.dmr.AudioEngine();
        startAudioEngine(audioEngine);
        setupAudio(this);

        // Each starter appends its card to panel, so this sequence is also the on-screen order:
        // header, server and settings cards, audio, room, update button, D-Star, FMO, DMR, APRS,
        // identity, YSF/P25/NXDN, radio, external PTT.
        startRoom(this);
        buildUpdateCard(this);
        initDstar(this);
        startFmo(this);

        // startDmr must come before startProtoModes: buildDmrCard fills tertiaryStateView and
        // tertiaryCallView, and addModeCard only creates its own talker rows when those are still
        // null, so P25 and NXDN then share the DMR rows.
        startDmr(this);
        buildAprsCard(this);
        buildIdentityCard(this);
        startProtoModes(this);
        startRadio(this);
        // Last because it allocates resetTimes, cancelFlags and resetDialogs; onDialogKey and
        // onExternalKeyCaptured index slot 0 of those arrays and would fail if reached first.
        startExternalPtt(this);
    }

    /** 搭建主界面：网格背景、带角框的面板、标题、版本行、状态行。 */
    void buildScreen() {
        // The root carries the grid background; inside a ScrollView sits a FrameLayout stacking
        // panel and a corner view added after it, so the FrameLayout draws the corner view on top
        // of the panel content.
        root = new FrameLayout(this);
        root.setBackground(new GridBackgroundDrawable(this));
        ScrollView scroll = new ScrollView(this);
        FrameLayout frame = new FrameLayout(this);
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Compact look gives 18 dp padding, normal 24 dp; applyLook recomputes the same formula
        // after a theme change, so both places must stay in step.
        int pad = dp(this, isCompact(this) ? 18 : 24);
        panel.setPadding(pad, pad, pad, pad);
        frame.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // MATCH_PARENT height inside the scrolled frame makes the corner view as tall as the
        // frame, which wraps the panel's full content height.
        frame.addView(new CornerFrameView(this, this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scroll.addView(frame);
        root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Title, version and status are appended before any card, so they stay at the top of the
        // panel.
        titleView = addText(BuildConfig.APP_DISPLAY_TITLE, 20, true);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        versionView = addText(BuildConfig.DISPLAY_VERSION_LABEL, 13, false);
        versionView.setGravity(Gravity.CENTER_HORIZONTAL);
        // appendLog checks statusView for null, so log lines written before this point land only
        // in logLines.
        statusView = addText("就绪", 14, false);
        setContentView(root);
    }

    /** 往面板末尾加一行文字。 */
    TextView addText(String text, int sp, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sp);
        // Colour comes from the theme current at creation; restyle later repaints only views whose
        // colour still equals the old textColor, so text recoloured afterwards keeps its own
        // colour.
        tv.setTextColor(textColor());
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        // 4 dp above and below each header line; cards use their own cardText helpers with 2 or 3
        // dp.
        tv.setPadding(0, dp(this, 4), 0, dp(this, 4));
        panel.addView(tv);
        return tv;
    }

    // ---- 主题与绘制 ----

    public static void loadTheme(MainActivity a) {
        // A null from the store becomes "light"; any other unknown string is kept but falls
        // through to the light branch of every colour helper, since they test only "dark" and
        // "neon".
        String t = a.prefs.p.getString("theme", "light");
        theme = t == null ? "light" : t;
        // Compact is stored as "1"/"0" text; anything but exactly "1", including a missing key,
        // reads as off.
        compact = "1".equals(a.prefs.p.getString("compact", "0"));
    }

    public static int dp(MainActivity a, int v) {
        // Worked: 24 dp at density 2.75 gives 66 px; 1 dp at density 1.5 rounds 1.5 up to 2 px.
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(MainActivity a, int v) {
        return dp(a, v);
    }

    /** 把颜色的 alpha 字节替换为 alpha（0..255）。 */
    public static int withAlpha(MainActivity a, int rgb, int alpha) {
        // Keeps the low 24 colour bits and replaces the top byte; alpha is masked to 8 bits, so
        // 300 becomes 44. Example: white with alpha 14 gives 0x0EFFFFFF.
        return (rgb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    public static boolean isDarkTheme() {
        // Neon counts as dark here, so any helper that does not test "neon" first hands neon the
        // dark value.
        return "dark".equals(theme) || "neon".equals(theme);
    }

    public static boolean isNeonStyle(MainActivity a) {
        return "neon".equals(theme);
    }

    public static boolean isCompact(MainActivity a) {
        return compact;
    }

    public static int accentColor() {
        // "neon" is tested first because isDarkTheme is also true for neon; swapping the order
        // would give neon the dark accent.
        return "neon".equals(theme) ? 0xFF00E5FF : isDarkTheme() ? 0xFF4FC3F7 : 0xFF1565C0;
    }

    public static int glowColor() {
        return "neon".equals(theme) ? 0xFF00E5FF : isDarkTheme() ? 0xFF29B6F6 : 0xFF42A5F5;
    }

    public static int backgroundColor() {
        return "neon".equals(theme) ? 0xFF05080F : isDarkTheme() ? 0xFF121821 : 0xFFF3F6FA;
    }

    /**
     * No neon branch: neon shares the dark-theme grid and track colours.
     */
    public static int gridLineColor() {
        return isDarkTheme() ? 0xFFFFFFFF : 0xFF1565C0;
    }

    public static int trackColor() {
        return isDarkTheme() ? 0xFFFFFFFF : 0xFF000000;
    }

    static int textColor() {
        return isDarkTheme() ? 0xFFE8EEF5 : 0xFF1A2330;
    }

    public static GradientDrawable createCardBackground(MainActivity a) {
        GradientDrawable g = new GradientDrawable();
        // Card fill is translucent white in every theme: alpha 14 of 255 on dark themes and 230 on
        // light. Each call returns a new drawable, and applyLook compares its fill colour to find
        // cards to repaint.
        g.setColor(isDarkTheme() ? withAlpha(a, Color.WHITE, 14) : withAlpha(a, Color.WHITE, 230));
        // 1 dp outline in the accent colour, alpha 90 on dark themes and 60 on light.
        g.setStroke(dp(a, 1), withAlpha(a, accentColor(), isDarkTheme() ? 90 : 60));
        return g;
    }

    // ---- 主线程 ----

    public static Handler handler(MainActivity a) {
        // handler, getHandler and getUiHandler all return the same main-looper handler.
        return a.handler;
    }

    public static Handler getHandler(MainActivity a) {
        return a.handler;
    }

    public static Handler getUiHandler(MainActivity a) {
        return a.handler;
    }

    public static void runOnUi(MainActivity a, Runnable r) {
        // On the main thread the runnable runs at once, before this returns; from any other thread
        // it is queued and runs later, so callers cannot rely on the work being done when this
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else a.handler.post(r);
    }

    public static void postToUi(MainActivity a, Runnable r) {
        // postToUi and postToMain always queue, even from the main thread, so the runnable runs
        // after the current callback finishes.
        a.handler.post(r);
    }

    public static void postToMain(MainActivity a, Runnable r) {
        a.handler.post(r);
    }

    // ---- 设置 ----

    public static Settings2 getSettings(MainActivity a) {
        return a.prefs;
    }

    public static Settings2 prefs(MainActivity a) {
        return a.prefs;
    }


    /** 列表下标排序（SortComparator 类型 0）：先按下标本身。 */
    public static int compareIndices(MainActivity a, int left, int right) {
        // Plain ascending order; Integer.compare has no overflow, unlike subtracting two ints such
        // as Integer.MIN_VALUE and 1.
        return Integer.compare(left, right);
    }

    /** 激活状态面板：由 ApkDownloadTask 模式 0 在主线程交来服务器应答 text。 */
    public static void showActivationResult(MainActivity a, Switch activated, TextView data, TextView maxTalkers, LinearLayout content, String text) {
        org.json.JSONObject reply;
        try {
            // Text that is not a JSON object falls back to an empty object, so every opt call
            // below yields its default: not activated, empty data, limit 0.
            reply = new org.json.JSONObject(text);
        } catch (Exception e) {
            reply = new org.json.JSONObject();
        }
        // The switch state comes only from the server reply; onWrappedCheckedChanged re-runs this
        // to snap back any user toggle.
        boolean on = reply.optBoolean("activated", false);
        activated.setChecked(on);
        activated.setText(on ? "已激活" : "未激活");
        String error = reply.optString("error", "");
        // A non-empty error wins over data; fetchActivation turns request failures into an
        // {"error": ...} object, so failures show up here the same way.
        data.setText(!error.isEmpty() ? "激活状态获取失败：" + error : reply.optString("data", ""));
        maxTalkers.setText("同时通话上限：" + reply.optInt("maxTalkers", 0));
        // The block starts hidden in buildIdentityCard and becomes visible only after the first
        // reply, success or error.
        content.setVisibility(View.VISIBLE);
    }

    /** 列表选择对话框（DialogClickListener 模式 0）：ids 与 labels 两个平行数组。 */
    public static void onChoiceClick(MainActivity a, String[] ids, String[] labels, DialogInterface dialog, int which) {
        // 列表经过筛选：按点中的文字找回原来的下标
        Object item = ((android.app.AlertDialog) dialog).getListView().getItemAtPosition(which);
        // The dialog list may be filtered, so its position does not match the arrays; the clicked
        // label is looked up in labels, and when two entries share a label the first one wins.
        int i = java.util.Arrays.asList(labels).indexOf(item);
        // A label not found (-1) saves nothing; otherwise the choice is stored under serverKind,
        // set by openServerPicker or openModulePicker before the dialog opened.
        if (i >= 0) saveServerChoice(a, a.serverKind, ids[i], labels[i]);
    }

    // 带 code 的对话框按钮（DialogClickListener 带 code 的构造器）
    public static void onConfirmClick(int code, int which, DialogInterface dialog, MainActivity a, String message) { } // 没有控件或任务用到它

    public static void onSelectClick(int code, int which, DialogInterface dialog, MainActivity a, String message) { } // 没有控件或任务用到它

    public static void onAcceptClick(int code, int which, DialogInterface dialog, MainActivity a, String message) { } // 没有控件或任务用到它

    public static void onChoiceClick(int code, int which, DialogInterface dialog, MainActivity a, String message) { } // 没有控件或任务用到它

    // 通用对话框按钮（DialogClickHandler 0..8）
    public static void confirmAction(MainActivity a, DialogInterface dialog, int which) { } // 没有控件或任务用到它

    public static void cancelAction(MainActivity a, DialogInterface dialog, int which) { } // 没有控件或任务用到它

    public static void chooseOption(MainActivity a, DialogInterface dialog, int which) { } // 没有控件或任务用到它

    public static void resetOption(MainActivity a, DialogInterface dialog, int which) { } // 没有控件或任务用到它

    public static void retryAction(MainActivity a, DialogInterface dialog, int which) { } // 没有控件或任务用到它

    public static void skipAction(MainActivity a, DialogInterface dialog, int which) { } // 没有控件或任务用到它

    public static void openSettings(MainActivity a, DialogInterface dialog, int which) { } // 没有控件或任务用到它

    public static void saveChoice(MainActivity a, DialogInterface dialog, int which) { } // 没有控件或任务用到它

    public static void closeDialog(MainActivity a, DialogInterface dialog, int which) { } // 没有控件或任务用到它



    /** 48 kHz 采集与播放（FMO / 双工通话的 Opus 链路）。 */
    public final app.dmr.HqAudio hqAudio = new app.dmr.HqAudio();

    /** 后台工作线程（ToneThreadFactory 0 号）：守护线程，不阻止进程退出。 */
    public static Thread newWorkerThread(Runnable r) {
        Thread t = new Thread(r, "arch-worker");
        t.setDaemon(true);
        // Returned unstarted; every caller in this class calls start() itself.
        return t;
    }

    /** 重建 48 kHz 音频：先停再开播放，原来有采集回调的重新开采集。 */
    public static void restartAudio(app.dmr.HqAudio hq) {
        // Locks on the HqAudio object so two restarts from different threads cannot interleave
        // their stop and start calls.
        synchronized (hq) {
            // The sink is read before stopMic, so the same capture callback is reattached after
            // the restart; with no capture running it is null and the mic stays off.
            app.dmr.AudioSink sink = hq.sink;
            hq.stopMic();
            hq.stopPlayback();
            // Playback restarts before capture, so a restarted mic never runs against stopped
            // playback.
            hq.startPlayback();
            if (sink != null) hq.startMic(sink);
        }
    }

    /** 在后台线程里启动扬声器（app.task.WorkerTask 13）。 */
    public static void startAudioEngine(app.dmr.AudioEngine engine) {
        engine.startSpeaker();
    }

    /** 临时改变后的按钮恢复可用（app.task.WorkerTask 12）。 */
    public static void restoreButton(android.widget.Button b) {
        b.setEnabled(true);
        b.setPressed(false);
        b.setAlpha(1f);
    }

    /** 按 radioRecent 重建最近播放列表：点一下重播，左右滑动删除（SwipeDismissListener）。 */
    public static void refreshRecentList(MainActivity a) {
        // Null until startRadio builds the radio card; the list is then redrawn from settings
        // alone.
        if (a.radioRecentList == null) return;
        a.radioRecentList.removeAllViews();
        // radioRecent holds one station title per line; blank lines are skipped and titles
        // trimmed.
        for (String name : a.prefs.p.getString("radioRecent", "").split("\n")) {
            if (name.trim().isEmpty()) continue;
            TextView row = cardText(a, a.radioRecentList, name.trim());
            // Until the directory arrives findStation returns null, so the row appears without a
            // play action; refreshStationList calls this again after loading and attaches it.
            app.dmr.TrackInfo station = findStation(a, name.trim());
            if (station != null) row.setOnClickListener(new app.dmr.ClickHandler(a, station, 0));
            row.setClickable(true);
            // Every row, with or without a station, gets the swipe listener, so stale titles can
            // still be swiped away.
            row.setOnTouchListener(new app.dmr.SwipeDismissListener(a, name.trim()));
        }
    }



    // ---- 日志与状态行（任意线程可调；APRS、D-Star、NXDN、YSF、P25 共用一处） ----

    /** 最近的日志行，最多 200 行。 */
    public final java.util.ArrayList<String> logLines = new java.util.ArrayList<>();

    public static void appendLog(MainActivity a, String text) {
        // From any other thread the text is wrapped in ActivityStringTask mode 0 and posted;
        // logLines is only modified here on the main thread, so the unsynchronized list sees one
        // writer.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            a.handler.post(new app.dmr.ActivityStringTask(0, a, text));
            return;
        }
        // The oldest entries are dropped from the front: adding a 201st line removes index 0 once,
        // leaving 200.
        a.logLines.add(text);
        while (a.logLines.size() > 200) a.logLines.remove(0);
        // The header status line always shows the newest text; the history stays in logLines only.
        if (a.statusView != null) a.statusView.setText(text);
    }

    public static void showStatus(MainActivity a, String text) {
        // showStatus, logStatus, postStatus and showVoiceText all funnel into appendLog, so each
        // is callable from any thread.
        appendLog(a, text);
    }

    public static void logStatus(MainActivity a, String text) {
        appendLog(a, text);
    }

    public static void postStatus(MainActivity a, String text) {
        appendLog(a, text);
    }

    /** XLX 融合直连的状态文字。 */
    public static void showVoiceText(MainActivity a, String text) {
        appendLog(a, text);
    }

    /** 双工通话的发射权事件（EventTask 2）：0 频道空闲，1 已获得发射权，2 被拒，3 对方正在发射。 */
    public static void onDuplexEvent(MainActivity a, int event, String callsign, String text) {
        // The event text goes to the log and header; the floor row below adds the callsign only
        // when one is given.
        appendLog(a, text);
        if (a.roomFloorView != null) a.roomFloorView.setText("发射权: " + text + (callsign == null || callsign.isEmpty() ? "" : " · " + callsign));
        // Event 1 means the floor was granted: an acknowledgement tone plays, transmitting turns
        // on and the pending request ends, which lets onRoomMic start encoding.
        if (event == 1) {
            pttTone(a);
            a.transmitting = true;
            a.transmitPending = false;
        } else if (event != 0 && !a.duplexActive) {
            // Events 2 and 3 outside a duplex call end any local transmission and close the room
            // mic; event 0 (channel idle) leaves a transmission running, and a duplex call keeps
            // its mic whatever floor event arrives.
            a.transmitting = false;
            a.transmitPending = false;
            stopRoomMic(a);
        }
        // Only a refusal (2) gets the two-beep tone; it also went through the stop branch above.
        if (event == 2) refusalTone(a);
        // Event 3 shows who holds the floor, event 0 clears the talker row, and grant or refusal
        // leave it as it was.
        if (event == 3) setRoomTalker(a, callsign);
        else if (event == 0) setRoomTalker(a, "");
        // Redraws the PTT button label, which depends on the transmitting and transmitPending
        // values just changed.
        refreshControls(a);
    }

    // ---- 各模式连接状态 ----

    public volatile boolean ysfConnected, ysfConnecting, p25Connected, p25Connecting, nxdnConnected, nxdnConnecting;
    public volatile boolean dstarConnected, dstarConnecting;
    /** 各模式的连接状态行（protocol 2 YSF，3 P25，4 D-Star，5 NXDN），由卡片放入。 */
    public final java.util.HashMap<Integer, TextView> modeStateViews = new java.util.HashMap<>();
    /**
     * Last state number per protocol as reported through onModeState; other code can read it
     * without parsing view text.
     */
    public final java.util.HashMap<Integer, Integer> modeStates = new java.util.HashMap<>();

    public static void setYsfConnected(MainActivity a, boolean v) { a.ysfConnected = v; }

    public static void setYsfConnecting(MainActivity a, boolean v) { a.ysfConnecting = v; }

    public static void setP25Connected(MainActivity a, boolean v) { a.p25Connected = v; }

    public static void setP25Connecting(MainActivity a, boolean v) { a.p25Connecting = v; }

    public static void setNxdnConnected(MainActivity a, boolean v) { a.nxdnConnected = v; }

    public static void setNxdnConnecting(MainActivity a, boolean v) { a.nxdnConnecting = v; }

    public static void setDstarConnected(MainActivity a, boolean v) { a.dstarConnected = v; }

    public static void setDstarConnecting(MainActivity a, boolean v) { a.dstarConnecting = v; }

    public static TextView modeStateView(MainActivity a, int protocol) {
        return a.modeStateViews.get(protocol);
    }

    public static int modeStateColor(int state) {
        // Numbering follows runAction10's mapping: 0 in progress, 1 connected, 2 idle, anything
        // else failed; runAction20 uses the same fixed colours for FMO's in-progress and failed
        // states.
        switch (state) {
            case 0: return 0xFFF57C00;
            case 1: return receivingColor();
            case 2: return getIdleColor();
            default: return 0xFFD32F2F;
        }
    }

    /** StateTask 显示完状态后调用；按钮随状态变化由各模式卡片处理。 */
    public static void onModeState(MainActivity a, int protocol, int state) {
        // Stored before touching views, so the map is current even for a protocol whose card has
        // no link button.
        a.modeStates.put(protocol, state);
        TextView link = a.modeLinkButtons.get(protocol);
        // States 0 and 1 mean a link is up or being made, so the button offers disconnect; it only
        // relabels, since onButtonClick14-16 decide from the connected/connecting flags, not from
        // this text.
        if (link != null) link.setText(state == 0 || state == 1 ? "断开" : "连接");
    }

    // ---- 扬声器归属：同一时刻只有一个来源（4 D-Star，5 YSF，6 P25，7 DMR/NXDN） ----

    public volatile boolean rxAudioEnabled = true;
    public volatile boolean outputMuted;
    /**
     * Shared by every mode: set by startTx, pttDownDmr, pttDownAnalog, pttDownDstar and duplex
     * events. While true, startTx and pttDownDstar refuse new transmissions, and DMR, FMO and HQ
     * receive audio is dropped.
     */
    public volatile boolean transmitting;
    public volatile boolean dstarEnabled = true;
    public volatile boolean dmrEnabled = true;
    /**
     * Speaker owner: 0 (the initial value) means unclaimed, otherwise 4 D-Star, 5 YSF, 6 P25, 7
     * DMR/NXDN.
     */
    public volatile int audioSource;
    /**
     * Wall-clock millis of the owner's latest claim; setRxSource compares against it to decide
     * whether the owner went quiet.
     */
    public volatile long audioSourceAt;
    public app.dmr.AudioEngine audioEngine;

    public static boolean isReceiveEnabled(MainActivity a) { return a.rxAudioEnabled; }

    public static boolean isPlaybackEnabled(MainActivity a) { return a.rxAudioEnabled; }

    public static boolean isAudioEnabled(MainActivity a) { return a.rxAudioEnabled; }

    /** 来源空闲 1 s 后别的来源才能接过扬声器；持有者每次调用都续期。 */
    public static synchronized void setRxSource(MainActivity a, int source) {
        // Static synchronized locks the class object, so claims from all receive threads are
        // serialized and the owner/time pair is always updated together.
        long now = System.currentTimeMillis();
        // Worked: DMR (7) claims at t=0; a D-Star (4) frame at t=500 ms is refused since 500 ≤
        // 1000; DMR renews at 800; D-Star gets the speaker at 1900 only if DMR sent nothing after
        // 800 (1100 > 1000).
        if (a.audioSource == 0 || a.audioSource == source || now - a.audioSourceAt > 1000L) {
            a.audioSource = source;
            a.audioSourceAt = now;
        }
    }

    public static void setAudioSource(MainActivity a, int source) { setRxSource(a, source); }

    public static void claimAudio(MainActivity a, int source) { setRxSource(a, source); }

    public static void noteModeActivity(MainActivity a, int mode) { setRxSource(a, mode); }

    /**
     * Pure equality tests: a source that lost the claim stays silent until the owner has been idle
     * over a second and this source claims again.
     */
    public static boolean isRxSource(MainActivity a, int source) { return a.audioSource == source; }

    public static boolean isAudioSource(MainActivity a, int source) { return a.audioSource == source; }

    public static boolean ownsAudio(MainActivity a, int source) { return a.audioSource == source; }

    public static boolean isModeAudible(MainActivity a, int mode) { return a.audioSource == mode; }

    public static boolean isOutputMuted(MainActivity a) { return a.outputMuted; }

    public static boolean isAudioMuted(MainActivity a) { return a.outputMuted; }

    public static boolean isTransmitting(MainActivity a) { return a.transmitting; }

    public static boolean isDstarEnabled(MainActivity a) { return a.dstarEnabled; }

    public static boolean isDmrEnabled(MainActivity a) { return a.dmrEnabled; }

    public static app.dmr.AudioEngine audioEngine(MainActivity a) { return a.audioEngine; }

    /** 8 kHz 接收语音写入 AudioEngine（writeProcessed）。 */
    public static app.dmr.AudioEngine getAudioPlayer(MainActivity a) { return a.audioEngine; }

    // ---- 讲话人与通话记录 ----

    /** YSF 接收方（rxCaller…）。 */
    public volatile String rxCaller = "", rxLastCaller = "";
    public volatile long rxCallStart, rxLastCallAt;
    /** DMR、P25、NXDN 共用（dmrCaller…；P25 称 currentTalker / talkStartTime）。 */
    public volatile String dmrCaller = "", dmrLastCaller = "";
    public volatile long dmrCallStart, dmrLastCallerAt;
    /** D-Star（dstarCaller 即 dstarTalker，dstarCallStart 即 dstarTalkStart）。 */
    public volatile String dstarCaller = "", dstarShownCaller = "";
    public volatile long dstarCallStart, dstarLastAudioAt;
    public volatile String shownModeCaller = "";
    /** 结束的通话：“模式 呼号 秒数”。 */
    public final java.util.ArrayList<String> callLog = new java.util.ArrayList<>();

    /**
     * Several setter pairs below write one field under two names: setRxCallsign and setRxCaller
     * both set rxCaller, setRxStartTime and setRxCallStart both set rxCallStart.
     */
    public static void setRxCallsign(MainActivity a, String v) { a.rxCaller = v; }

    public static String rxCaller(MainActivity a) { return a.rxCaller; }

    public static void setRxCaller(MainActivity a, String v) { a.rxCaller = v; }

    public static long getRxStartTime(MainActivity a) { return a.rxCallStart; }

    public static void setRxStartTime(MainActivity a, long v) { a.rxCallStart = v; }

    public static void setRxCallStart(MainActivity a, long v) { a.rxCallStart = v; }

    /**
     * The "shown callsign" accessors read and write rxLastCaller and rxLastCallAt, the same fields
     * as setRxLastCaller and setRxLastCallAt.
     */
    public static String getShownCallsign(MainActivity a) { return a.rxLastCaller; }

    public static void setShownCallsign(MainActivity a, String v) { a.rxLastCaller = v; }

    public static void setRxLastCaller(MainActivity a, String v) { a.rxLastCaller = v; }

    public static long getShownCallsignTime(MainActivity a) { return a.rxLastCallAt; }

    public static void setShownCallsignTime(MainActivity a, long v) { a.rxLastCallAt = v; }

    public static void setRxLastCallAt(MainActivity a, long v) { a.rxLastCallAt = v; }

    /** DMR / NXDN ID 查呼号：先 DMR 呼号库（ContactsCache），再 NXDN.csv（RadioIdTable），带国家/地区；查不到时显示 ID。 */
    public static String dmrNameForId(MainActivity a, int id) {
        String call = null;
        // contacts is null until startSettingsAndServers runs; the lookup holds the map's own
        // monitor, the same one refreshServerCard takes when counting entries.
        if (a.contacts != null) synchronized (a.contacts.entries) { call = a.contacts.entries.get(id); }
        // Only when the DMR table has no entry is the NXDN table tried, under its own lock, so a
        // DMR entry always wins for an ID found in both.
        if (call == null) synchronized (app.dmr.RadioIdTable.lock) { call = app.dmr.RadioIdTable.callsigns.get(id); }
        // callerLabel turns a miss into plain digits: an unknown 1234567 is shown as "1234567", a
        // found call gets a country suffix when CountryLookup knows one.
        return callerLabel(call, id);
    }

    /** P25 讲话人：还没收到带源 ID 的 0x66 记录时显示 "P25"。 */
    public static String describeSource(MainActivity a, int id) { return id == 0 ? "P25" : dmrNameForId(a, id); }

    public static String dmrCaller(MainActivity a) { return a.dmrCaller; }

    public static void setDmrCaller(MainActivity a, String v) { a.dmrCaller = v; }

    public static void setCurrentTalker(MainActivity a, String v) { a.dmrCaller = v; }

    public static long dmrCallStart(MainActivity a) { return a.dmrCallStart; }

    public static void setDmrCallStart(MainActivity a, long v) { a.dmrCallStart = v; }

    public static long getTalkStartTime(MainActivity a) { return a.dmrCallStart; }

    public static void setTalkStartTime(MainActivity a, long v) { a.dmrCallStart = v; }

    public static String dmrLastCaller(MainActivity a) { return a.dmrLastCaller; }

    public static void setDmrLastCaller(MainActivity a, String v) { a.dmrLastCaller = v; }

    public static long dmrLastCallerAt(MainActivity a) { return a.dmrLastCallerAt; }

    public static void setDmrLastCallerAt(MainActivity a, long v) { a.dmrLastCallerAt = v; }

    /** XLX 讲话人的 DMR ID 查呼号：与 dmrNameForId 相同（ContactsCache，再 NXDN.csv）。 */
    public static String dstarNameForId(MainActivity a, int id) {
        return dmrNameForId(a, id);
    }

    public static String dstarCaller(MainActivity a) { return a.dstarCaller; }

    public static void setDstarCaller(MainActivity a, String v) { a.dstarCaller = v; }

    public static void setDstarTalker(MainActivity a, String v) { a.dstarCaller = v; }

    public static long dstarCallStart(MainActivity a) { return a.dstarCallStart; }

    public static void setDstarCallStart(MainActivity a, long v) { a.dstarCallStart = v; }

    public static long dstarTalkStart(MainActivity a) { return a.dstarCallStart; }

    public static void setDstarTalkStart(MainActivity a, long v) { a.dstarCallStart = v; }

    public static void setDstarLastAudioAt(MainActivity a, long v) { a.dstarLastAudioAt = v; }

    public static String dstarShownCaller(MainActivity a) { return a.dstarShownCaller; }

    /**
     * Null is stored as the empty string, so readers can compare or check isEmpty without a null
     * test.
     */
    public static void setDstarShownCaller(MainActivity a, String v) { a.dstarShownCaller = v == null ? "" : v; }

    /** RadioTask 0 刚显示了新的 D-Star 讲话人。 */
    public static void onDstarCallerShown(MainActivity a) { } // 没有控件或任务用到它

    /** 当前讲话人（mode 4 D-Star，5 YSF，6 P25，7 DMR/NXDN）。 */
    public static void showModeCaller(int mode, MainActivity a, String caller) {
        a.shownModeCaller = caller;
    }

    public static void logRxCall(int seconds, MainActivity a, String caller) { logCall(a, "YSF", caller, seconds); }

    public static void logDmrCall(int seconds, MainActivity a, String caller) { logCall(a, "DMR", caller, seconds); }

    public static void logDstarCall(int seconds, MainActivity a, String caller) { logCall(a, "D-Star", caller, seconds); }

    static void logCall(MainActivity a, String mode, String caller, int seconds) {
        // Line layout is mode, caller, seconds and a unit, space separated; a 12-second DMR call
        // logs as "DMR", the caller, "12" and the unit.
        String line = mode + " " + caller + " " + seconds + " 秒";
        // Receive callbacks run on network threads, so adds to callLog hold its monitor; appendLog
        // then reposts itself to the main thread.
        synchronized (a.callLog) {
            a.callLog.add(line);
        }
        appendLog(a, "通话结束：" + line);
    }

    // ---- D-Star 空闲、重连 ----

    public Runnable dstarIdleTask;
    /** WorkerTask 16（重连）挂着时的引用；setActiveSession 是同一个字段。 */
    public Runnable dstarReconnectTask;
    public volatile int dstarRetries;
    public volatile boolean dstarAutoReconnect = true;

    public static Runnable dstarIdleTask(MainActivity a) { return a.dstarIdleTask; }

    public static void clearDstarIdleTask(MainActivity a) { a.dstarIdleTask = null; }

    /** D-Star 每来一帧语音重排“通话结束”计时（DCS 没有结束信号）。 */
    public static void refreshDstarIdleTask(MainActivity a) {
        // One ActionRunnable 12 is created lazily and reused; keeping the same instance is what
        // lets removeCallbacks cancel the copy already queued.
        if (a.dstarIdleTask == null) a.dstarIdleTask = new app.dmr.ActionRunnable(a, 12);
        a.handler.removeCallbacks(a.dstarIdleTask);
        // Each voice frame pushes the deadline back: frames arriving less than 1.5 s apart keep
        // postponing it, and runAction12 fires 1.5 s after the last one.
        a.handler.postDelayed(a.dstarIdleTask, 1500L);
    }

    public static int dstarRetries(MainActivity a) { return a.dstarRetries; }

    public static void setDstarRetries(MainActivity a, int v) { a.dstarRetries = v; }

    public static boolean dstarAutoReconnect(MainActivity a) { return a.dstarAutoReconnect; }

    public static Runnable dstarReconnectTask(MainActivity a) { return a.dstarReconnectTask; }

    public static void setDstarReconnectTask(MainActivity a, Runnable r) { a.dstarReconnectTask = r; }

    public static void setActiveSession(MainActivity a, Runnable r) { a.dstarReconnectTask = r; }

    public static boolean isListeningEnabled(MainActivity a) { return a.dstarEnabled; }

    /**
     * True while linked or still connecting; toggleDstar and onButtonClick13 use it to decide
     * between disconnect, switch or reconnect.
     */
    public static boolean isListening(MainActivity a) { return a.dstarConnected || a.dstarConnecting; }

    /** 连接 D-Star（自动重连也走这里）。 */
    public static void startListening(MainActivity a) {
        // Marks the link as wanted before the worker starts; runTask3 reads this under the client
        // lock and returns without linking when it is false. The DCS/XLX choice in dstarViaXlx is
        // left as last chosen.
        a.dstarLinkWanted = true;
        newWorkerThread(new app.dmr.RunnableDispatcher(a, 3)).start();
    }

    // ---- 讲话人与状态行的视图：primary YSF，secondary D-Star，tertiary DMR/P25/NXDN ----

    public TextView primaryStateView, primaryCallView, secondaryStateView, secondaryCallView, tertiaryStateView, tertiaryCallView;

    public static TextView getPrimaryStateView(MainActivity a) { return a.primaryStateView; }

    public static TextView getPrimaryCallView(MainActivity a) { return a.primaryCallView; }

    public static TextView getSecondaryStateView(MainActivity a) { return a.secondaryStateView; }

    public static TextView getSecondaryCallView(MainActivity a) { return a.secondaryCallView; }

    public static TextView getTertiaryStateView(MainActivity a) { return a.tertiaryStateView; }

    public static TextView getTertiaryCallView(MainActivity a) { return a.tertiaryCallView; }

    /** RadioTask 0 不判空：卡片建好之前给一个未挂上界面的视图。 */
    public static TextView dstarStatusView(MainActivity a) {
        // Views created here are not attached to any layout, so text written before the card
        // exists is simply not shown; initDstar then overwrites the field with its real row.
        if (a.secondaryStateView == null) a.secondaryStateView = new TextView(a);
        return a.secondaryStateView;
    }

    public static TextView dstarCallerView(MainActivity a) {
        if (a.secondaryCallView == null) a.secondaryCallView = new TextView(a);
        return a.secondaryCallView;
    }

    /**
     * Unlike the D-Star getters these may return null until a DMR or mode card creates the
     * tertiary rows.
     */
    public static TextView dmrStatusView(MainActivity a) { return a.tertiaryStateView; }

    public static TextView dmrCallerView(MainActivity a) { return a.tertiaryCallView; }

    public static int receivingColor() { return isDarkTheme() ? 0xFF66BB6A : 0xFF2E7D32; }

    public static int callerColor() { return accentColor(); }

    public static int getIdleColor() { return isDarkTheme() ? 0xFF90A4AE : 0xFF78909C; }

    public static int getWaitingColor() { return isDarkTheme() ? 0xFF78909C : 0xFF9E9E9E; }

    // ---- 网络电台目录（RadioTask 2） ----

    public java.util.ArrayList stations;

    /** 目录下载完成；失败时为 null。在下载线程上调用，列表交给主线程重建。 */
    public static void onStationsLoaded(MainActivity a, java.util.ArrayList list) {
        // A failed download (null) keeps any earlier directory, so the lists below are redrawn
        // from the previous stations.
        if (list != null) a.stations = list;
        // The caller runs on the download thread, so views are touched only inside the runnable
        // handed to runOnUi.
        runOnUi(a, () -> {
            if (list == null && a.radioStatusView != null) a.radioStatusView.setText("电台目录加载失败");
            else if (a.radioStatusView != null) a.radioStatusView.setText("共 " + list.size() + " 个电台，点电台名播放");
            // Runs after both success and failure; with no directory ever loaded the favourite and
            // station lists end up empty.
            refreshStationList(a);
        });
    }



    // ---- 网络对讲房间（DuplexCallClient / StatusUpdateTask / StateRunnable / ServiceTask） ----

    public DuplexCallClient duplexClient;
    /** 房间发射用的 48 kHz Opus 编码器，码率随网络调整。 */
    public FmoOpus roomEncoder;
    /**
     * Bits per second; 0 means unknown, and refreshChannelInfo omits the bitrate part of the
     * channel line then.
     */
    public volatile int networkBitrate;
    public volatile boolean roomConnecting;
    public volatile long settleDeadline;
    /**
     * Reset by onLinkConnected and resetReconnectState, so each new join starts counting retries
     * from zero.
     */
    public volatile int retryCount;
    /** 重连任务：setReconnectTask 与 setPendingTask 是同一个字段。 */
    public Runnable reconnectTask;
    /**
     * onButtonClick23 reads it to choose between leaving and joining, and onDuplexCallState
     * restores the "connected" status only when it is true.
     */
    public volatile boolean linkActive;
    /**
     * Never null: setOnlineUsers maps null to an empty list, and refreshChannelInfo and
     * refreshRoomUsers call size and iterate without checking.
     */
    public java.util.List onlineUsers = java.util.Collections.emptyList();
    /** 当前连接来源：null 或 "network"。 */
    public String linkSource;
    /**
     * Cleared by cancelAutoConnect and set again by every connectRoom call.
     */
    public boolean autoReconnect = true;
    /**
     * The user's intent to be in a room: connectRoom sets it, leaveRoom clears it, and
     * refreshControls mirrors it onto the room switch.
     */
    public volatile boolean roomRunning;
    public volatile boolean roomPaused;
    public volatile boolean roomStopping;
    public volatile boolean roomPlayerReady;
    public volatile boolean duplexActive;
    public String duplexPeer = "";
    public String roomTalker = "";
    public String channelName = "";
    /**
     * 0 not connected, 1 connecting, 2 connected; only 2 enables the room PTT button.
     */
    public volatile int roomState;
    public TextView roomStatusView;
    /**
     * True from PTT press until the floor is granted or refused; it picks the "requesting" label
     * in refreshControls.
     */
    public volatile boolean transmitPending;

    public static RoomSocketListener getActiveLink(MainActivity a) {
        return a.duplexClient == null ? null : a.duplexClient.link;
    }

    public static void setConnecting(MainActivity a, boolean v) { a.roomConnecting = v; }

    public static void setSettleDeadline(MainActivity a, long t) { a.settleDeadline = t; }

    public static void setRetryCount(MainActivity a, int n) { a.retryCount = n; }

    public static void setLinkActive(MainActivity a, boolean v) { a.linkActive = v; }

    public static void setOnlineUsers(MainActivity a, java.util.List users) {
        // Besides storing, both the user rows and the channel line (which shows the online count)
        // are redrawn.
        a.onlineUsers = users == null ? java.util.Collections.emptyList() : users;
        refreshRoomUsers(a);
        refreshChannelInfo(a);
    }

    public static String getLinkSource(MainActivity a) { return a.linkSource; }

    public static boolean isDuplexActive(MainActivity a) { return a.duplexActive; }

    public static String getDuplexPeer(MainActivity a) { return a.duplexPeer; }

    public static String getChannelName(MainActivity a) { return a.channelName; }

    public static boolean isPlayerReady(MainActivity a) { return a.roomPlayerReady; }

    public static boolean isTransmitPending(MainActivity a) { return a.transmitPending; }

    public static Object getStatusView(MainActivity a) { return a.roomStatusView; }

    public static void setStatusText(MainActivity a, String text) {
        if (a.roomStatusView != null) a.roomStatusView.setText(text);
    }

    public static void setNetworkBitrate(MainActivity a, int bps) { a.networkBitrate = bps; }

    public static FmoOpus getOpusEncoder(MainActivity a) { return a.roomEncoder; }

    public static boolean isAutoReconnectEnabled(MainActivity a) { return a.autoReconnect; }

    public static void cancelAutoConnect(MainActivity a) { a.autoReconnect = false; }

    public static Runnable getReconnectTask(MainActivity a) { return a.reconnectTask; }

    public static void setReconnectTask(MainActivity a, Runnable r) { a.reconnectTask = r; }

    public static void setPendingTask(MainActivity a, Runnable r) { a.reconnectTask = r; }

    public static void resetReconnectState(MainActivity a) {
        // The pending task is removed before the reference is dropped; once the field is null
        // nothing could cancel a reconnect already queued on the handler.
        if (a.reconnectTask != null) a.handler.removeCallbacks(a.reconnectTask);
        a.reconnectTask = null;
        a.retryCount = 0;
    }

    public static void clearPendingChannel(MainActivity a) { a.channelName = ""; }

    public static void clearCurrentTalker(MainActivity a) { setRoomTalker(a, ""); }

    public static void resetCallState(MainActivity a) {
        // Clears the duplex call, stops any ringing and redraws the call row from state 0, which
        // hides the accept and hang-up buttons.
        a.duplexActive = false;
        a.duplexPeer = "";
        a.roomCallState = 0;
        if (a.ringtone != null) a.ringtone.stopRingtone();
        refreshCallRow(a);
    }

    public static void resetNetworkState(MainActivity a) { a.networkBitrate = 0; }

    public static void clearNetworkInfo(MainActivity a) { setOnlineUsers(a, null); }

    public static void resetAudioState(MainActivity a) {
        // Leaves transmitting as it is and stops only the room's own capture; stopTransmit below
        // also clears transmitting.
        a.transmitPending = false;
        stopRoomMic(a);
    }

    public static void stopTransmit(MainActivity a) {
        // Clearing transmitting here also lets other modes start, since startTx and pttDownDstar
        // refuse while it is set.
        a.transmitting = false;
        a.transmitPending = false;
        stopRoomMic(a);
    }

    public static boolean isRunning(MainActivity a) { return a.roomRunning; }

    public static boolean isPaused(MainActivity a) { return a.roomPaused; }

    /**
     * A finishing activity also counts as stopping, so code checking this stops reconnecting while
     * the screen closes.
     */
    public static boolean isStopping(MainActivity a) { return a.roomStopping || a.isFinishing(); }

    public static int getState(MainActivity a) { return a.roomState; }

    /** roomState：0 未连接，1 正在连接，2 已连接。 */
    public static void applyState(MainActivity a, int state) {
        a.roomState = state;
        refreshControls(a);
        refreshChannelInfo(a);
    }

    /** StatusUpdateTask kind 0：把状态文字放到主状态行。 */
    public static void applyStatus(MainActivity a, int seq, String text, int code) {
        // Writes straight to the header status line without adding to logLines, unlike appendLog.
        if (a.statusView != null) a.statusView.setText(text);
    }

    /** 双工通话状态：0 结束，1 已接通，2 来电（响铃），3 正在呼叫。 */
    public static void onDuplexCallState(MainActivity a, int state, int peerId, String callsign, String reason) {
        // The previous value is kept so leaving a call (1 to anything else) can be detected after
        // duplexActive is overwritten.
        boolean wasActive = a.duplexActive;
        a.duplexActive = state == 1;
        // Only state 0 clears the peer; ringing (2) and calling (3) keep the other side's callsign
        // for the call row.
        a.duplexPeer = state == 0 ? "" : callsign;
        a.roomCallState = state;
        if (state == 2) {
            // One RingtonePlayer is created lazily and reused for every later incoming call.
            if (a.ringtone == null) a.ringtone = new app.dmr.RingtonePlayer(a);
            a.ringtone.startRingtone();
            // 通知提醒打开时，来电另发一条提醒（ARCH 提醒频道）
            if (a.prefs.isShowNotify()) {
                android.app.NotificationManager nm = a.getSystemService(android.app.NotificationManager.class);
                nm.createNotificationChannel(app.dmr.UiCompat.createAlertChannel());
                // A fixed id of 1003 means a newer incoming call replaces the earlier notification
                // instead of stacking another.
                nm.notify(1003, app.dmr.UiCompat.createAlertBuilder(a).setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setContentTitle("双工来电").setContentText(callsign + " 呼叫你（双工）").setAutoCancel(true).build());
            }
        } else if (a.ringtone != null) {
            // Every state other than ringing stops the ringtone, so answering, calling or ending
            // all silence it.
            a.ringtone.stopRingtone();
        }
        // A connected call opens the room mic and marks transmitting; onRoomMic then encodes
        // because the client reports duplex, without waiting for a floor grant.
        if (state == 1) {
            a.transmitting = true;
            startRoomMic(a);
            setStatusText(a, "状态: 双工通话中 · " + callsign + " · 点击结束");
        } else if (wasActive) {
            // Leaving an active call stops the room's capture; the connected status line is
            // restored only if the room link is still up.
            a.transmitting = false;
            stopRoomMic(a);
            if (a.linkActive) setStatusText(a, "状态: 已连接 · " + a.channelName + " · 点击断开");
        }
        // End of call also resets the talker and floor rows, which a duplex call may have left
        // showing.
        if (state == 0) {
            setRoomTalker(a, "");
            if (a.roomFloorView != null) a.roomFloorView.setText("发射权: —");
        }
        // State 0 still produces text (call ended plus any reason), so refreshCallRow keeps the
        // row visible with that message after a call ends.
        a.roomCallText = state == 1 ? "双工通话中 · " + callsign
                : state == 2 ? callsign + " 呼叫你（双工）"
                : state == 3 ? "正在呼叫 " + callsign
                : "通话结束" + (reason == null || reason.isEmpty() ? "" : " · " + reason);
        refreshCallRow(a);
        refreshControls(a);
    }

    /** ServiceTask mode 0；树里没有构造它的地方。 */
    public static void w0(MainActivity a, org.json.JSONArray data, int index, int count, Runnable done) { } // 没有控件或任务用到它

    /** 掉线后的自动重连（StateRunnable 1）：按当前设置重新加入房间。 */
    public static void restart(MainActivity a) {
        // connectRoom reads the server field on the card, so a reconnect uses whatever is typed
        // there and saves it.
        connectRoom(a);
    }

    /** 已加入房间：起始码率，开始心跳（presence / pong 测 RTT 调码率）。 */
    public static void onLinkConnected(MainActivity a) {
        // A successful join resets the retry count used by the reconnect logic.
        a.retryCount = 0;
        // The single roomHeartbeat instance is removed before being posted, so a repeated
        // connected callback cannot start a second heartbeat chain.
        a.handler.removeCallbacks(a.roomHeartbeat);
        a.handler.postDelayed(a.roomHeartbeat, 2000L);
        // Every join starts at 32000 bps; later pong round-trip times adjust it from there.
        a.duplexClient.applyBitrate(32000, "加入房间");
        // State 2 enables the room PTT button and refreshes the channel line.
        applyState(a, 2);
    }

    public static void onLinkConnecting(MainActivity a) {
        applyState(a, 1);
    }

    public static void onLinkDisconnected(MainActivity a) {
        // Removing the queued heartbeat stops the runAction22 chain at once instead of waiting for
        // its session check.
        a.handler.removeCallbacks(a.roomHeartbeat);
        applyState(a, 0);
    }

    public static void refreshControls(MainActivity a) {
        // Null until buildRoomCard runs; roomCard is set there before the first call.
        if (a.roomCard == null) return;
        // The card's visibility is reapplied from showNetwork on every refresh, agreeing with what
        // saveSetting set.
        a.roomCard.setVisibility(a.prefs.isShowNetwork() ? View.VISIBLE : View.GONE);
        // setChecked fires the switch listener; onSwitchChanged28 returns early because the value
        // already equals roomRunning.
        a.roomSwitch.setChecked(a.roomRunning);
        // PTT works only when joined (state 2); connecting or disconnected leaves it disabled.
        a.roomPttButton.setEnabled(a.roomState == 2);
        // Label precedence: transmitting, then waiting for the floor, then idle.
        a.roomPttButton.setText(a.transmitting ? "发射中…" : a.transmitPending ? "请求发射权…" : "按住说话");
    }

    public static void refreshChannelInfo(MainActivity a) {
        if (a.roomChannelView == null) return;
        // An empty channelName falls back to the saved room; bitrate uses integer kbps, so 32000
        // shows 32 and 24500 shows 24, and it is omitted at 0.
        a.roomChannelView.setText("频道: " + (a.channelName.isEmpty() ? a.prefs.getNetRoom() : a.channelName)
                + (a.networkBitrate > 0 ? " · Opus " + a.networkBitrate / 1000 + " kbps" : "")
                + " · 在线 " + a.onlineUsers.size() + " 人");
    }

    public static void refreshNotification(MainActivity a) { } // 没有控件或任务用到它

    /** 房间收到的一帧 48 kHz 语音：交给 HqAudio 播放，并显示讲话人。 */
    public static void onRoomVoice(MainActivity a, int sourceId, String callsign, short[] pcm) {
        // Playback starts lazily on the first frame when not already playing, and its result is
        // recorded as roomPlayerReady.
        if (!a.hqAudio.playing) a.roomPlayerReady = a.hqAudio.startPlayback();
        a.hqAudio.enqueuePlayback(pcm);
        // callsign must be non-null here; the talker row is rewritten only when the speaker
        // changes, not on every frame.
        if (!callsign.equals(a.roomTalker)) setRoomTalker(a, callsign);
    }

    // ---- 外部 PTT、按键与广播学习 ----

    /** 悬浮按钮、硬件 PTT 广播、耳机键与已绑定的按键按下：在 pttTargetMode 选中的模式上发射（按住期间只认一个模式）。 */
    public static void onPttDown(MainActivity a) {
        // Card refreshed first so its "last broadcast" line updates even when the press is
        // ignored.
        refreshPttCard(a);
        // While one mode is held, later presses are ignored, so the mode chosen at the first press
        // is the one released.
        if (a.pttMode != null) return;
        String mode = pttTarget(a);
        if (mode == null) {
            // The refusal text depends on whether the target is automatic or the relay choice;
            // both cases also play the refusal tone.
            showToast(a, "auto".equals(a.prefs.p.getString("pttTargetMode", "auto")) ? "没有已连接的模式可发射" : "数字中继未连接");
            refusalTone(a);
            return;
        }
        // pttMode is recorded before pttSwitch runs, so even if that mode's own handler refuses,
        // the next release clears it.
        a.pttMode = mode;
        pttSwitch(a, mode, true);
    }

    /** 松开：只停按下时选中的那个模式；别的途径结束的发射也清掉硬件 PTT 的按住状态。 */
    public static void onPttUp(MainActivity a) {
        refreshPttCard(a);
        ArchAppState.hwTx = false;
        // Taking and clearing pttMode before switching means a release with nothing held only
        // refreshes the card and clears hwTx.
        String mode = a.pttMode;
        a.pttMode = null;
        if (mode != null) pttSwitch(a, mode, false);
    }

    /** 无障碍服务捕获到按键按下（学习框已关）：接着做松开检测。按下在最近一次轮询（400 ms）之内，起点往前放 500 ms，已经松开的也算上。 */
    public static void onExternalKeyCaptured(MainActivity a, int keyCode) {
        // The dialog's cancel button sets cancelFlags[0], the same flag array startReleaseTest
        // resets and KeyReleaseWatcher receives.
        android.app.AlertDialog d = new android.app.AlertDialog.Builder(a).setTitle("学习 PTT 键").setMessage("")
                .setNegativeButton("取消", (dialog, which) -> a.cancelFlags[0] = true).show();
        startReleaseTest(a, d, keyCode, "a11y", System.currentTimeMillis() - 500L);
    }

    /** 6 秒内收到松开：按“按住发射”绑定。 */
    public static void onKeyReleased(int keyCode, MainActivity a, String action) {
        // The stored binding is "H|" plus the key code, e.g. "H|24", which dispatchKeyEvent later
        // treats as hold-to-talk.
        savePttKey(a, keyCode, "H", action);
    }

    /** 6 秒内没有松开信号：按“按一下切换发射”绑定。 */
    public static void onKeyNotReleased(int keyCode, MainActivity a, String action) {
        // The binding becomes "T|" plus the key code; dispatchKeyEvent then toggles on each press
        // and ignores releases.
        savePttKey(a, keyCode, "T", action);
        showToast(a, "没有检测到松开信号，已按“按一下切换发射”绑定");
    }

    /** 学到的广播 action 加进自定义列表 extBroadcastMap（“类型|action”，类型按内置表或 action 名推断，推断不出按单次/切换）。 */
    public static void handleBroadcastAction(MainActivity a, String action) {
        // The custom list is newline-separated "type|action" entries; trimming keeps a stray
        // trailing newline from creating an empty line.
        String map = a.prefs.p.getString("extBroadcastMap", "").trim();
        // An action already in the custom list only produces a toast; nothing is written or
        // reloaded.
        if (ArchPttBroadcast.customTypeOf(action, map) != null) {
            showToast(a, "自定义列表里已有：" + action);
            return;
        }
        // Type fallback chain: built-in table, then inference from the action name, then the
        // toggle type, so a type is always stored.
        String type = ArchPttBroadcast.typeOf(action);
        if (type == null) type = ArchPttBroadcast.inferType(action);
        if (type == null) type = ArchPttBroadcast.TYPE_TOGGLE;
        // The first entry is written without a leading newline; later ones are appended on a new
        // line.
        a.prefs.putPref("extBroadcastMap", (map.isEmpty() ? "" : map + "\n") + type + "|" + action);
        // The keep-alive service is told to rebuild its receivers, so the new action is heard
        // without restarting the app.
        reloadPtt(a);
        showToast(a, "已添加广播 " + ArchPttBroadcast.typeLabel(type) + "：" + action);
    }

    /** app.events.DispatchTask 默认分支按 index 分派的界面动作。 */
    public static void handleDispatch(int index, MainActivity a, String data) { } // 没有控件或任务用到它




    // 各 Dispatcher 调用的处理方法。

    /** 调用方用大写保持的输入框（呼号）。 */
    android.widget.EditText inputField;
    /** 按槽位定时复位：锁、截止时间、取消标记与对话框（数组按槽位数分配）。 */
    final Object resetLock = new Object();
    /**
     * Each array has one slot, allocated in startExternalPtt; slot 0 holds the release-test
     * deadline, start time plus 6500 ms, set in startReleaseTest.
     */
    long[] resetTimes;
    /**
     * Slot 0 is set by the learning dialog's cancel button and reset to false at the start of each
     * release test.
     */
    boolean[] cancelFlags;
    /**
     * Slot 0 is the dialog currently running a release test; onDialogKey compares against it to
     * tell a first press from keys during the test.
     */
    android.app.Dialog[] resetDialogs;

    // ---- 状态行与提示 ----

    public static void showToast(MainActivity a, String text) {
        // Wrapped in runOnUi, so every show* helper below can be called from network threads.
        runOnUi(a, () -> android.widget.Toast.makeText(a, text, android.widget.Toast.LENGTH_SHORT).show());
    }

    public static void showMessage(MainActivity a, String text) {
        showToast(a, text);
    }

    public static void showError(MainActivity a, String text) {
        // An error goes to both the log/status line and a toast; the other helpers only toast.
        showStatus(a, text);
        showToast(a, text);
    }

    public static void showInfo(MainActivity a, String text) {
        showToast(a, text);
    }

    // ---- 按钮（ClickDispatcher） ----

    public static void onButtonClick0(MainActivity a, View v) {
        // The settings card starts hidden (buildSettingsCard), and this button flips it on each
        // press.
        a.settingsCard.setVisibility(a.settingsCard.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public static void onButtonClick1(MainActivity a, View v) {
        showStatus(a, "正在刷新服务器列表…");
        // Starts all six list downloads again, even after the once-per-process download at
        // startup.
        downloadServerLists(a);
        // contacts is non-null here because startSettingsAndServers builds it before this button
        // exists; its completion uses the same RunnableDispatcher 0 callback as the server
        // downloads.
        a.contacts.downloadAsync(new app.dmr.RunnableDispatcher(a, 0));
    }

    public static void onButtonClick2(MainActivity a, View v) {
        openModulePicker(a);
    }

    public static void onButtonClick3(MainActivity a, View v) {
        // Adds a new server of the kind whose picker is open; openServerInput dismisses that
        // picker first.
        openServerInput(a, false);
    }

    public static void onButtonClick4(MainActivity a, View v) {
        // Edits the kind's currently chosen server, prefilling its id, name, host and port.
        openServerInput(a, true);
    }

    public static void onButtonClick5(MainActivity a, View v) { } // 没有控件或任务用到它

    public static void onButtonClick6(MainActivity a, View v) { } // 没有控件或任务用到它

    public static void onButtonClick7(MainActivity a, View v) { } // 没有控件或任务用到它

    /** DMR 卡片“连接”。 */
    public static void onButtonClick8(MainActivity a, View v) {
        // connectDmr always tears down any existing client first, so pressing connect while linked
        // logs in again.
        connectDmr(a);
    }

    /** DMR 卡片“断开”。 */
    public static void onButtonClick9(MainActivity a, View v) {
        disconnectDmr(a);
    }

    public static void onButtonClick10(MainActivity a, View v) { } // 没有控件或任务用到它

    /** D-Star 卡片：DCS 连接 / 断开。 */
    public static void onButtonClick11(MainActivity a, View v) {
        toggleDstar(a, false);
    }

    /** D-Star 卡片：经 DMR 连接 XLX / 断开。 */
    public static void onButtonClick12(MainActivity a, View v) {
        toggleDstar(a, true);
    }

    /** D-Star 卡片：换到反射器的下一个模块；XLX 已连接时发模块切换呼叫，DCS 已连接时重新链接。 */
    public static void onButtonClick13(MainActivity a, View v) {
        // The reflector row's module letters come from column 2; an empty column means all 26
        // letters.
        String modules = dstarRow(a)[2].isEmpty() ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ" : dstarRow(a)[2];
        // Worked: modules "ABC", current "C": index 2+1 mod 3 = 0, so "A". A module not in the
        // list gives indexOf -1, +1 = 0, the first module.
        String next = String.valueOf(modules.charAt((modules.indexOf(a.prefs.getDstarModule()) + 1) % modules.length()));
        // Written straight to the store with apply; showDstarReflector and the link code read it
        // back through getDstarModule.
        a.prefs.p.edit().putString("dstarModule", next).apply();
        showDstarReflector(a);
        app.dmr.VoiceDecoder dec = a.dstarClient.voiceDecoder;
        // An XLX session already logged in switches in place: the decoder takes the new module and
        // the HBP source is asked to change state.
        if (dec != null && dec.source != null && dec.source.isLoggedIn()) {
            dec.mode = next;
            dec.source.setState(2, "切换模块");
        } else if (isListening(a)) {
            // A DCS link, up or still connecting, is re-established through runTask3, which stops
            // the old link and connects with the new module.
            startListening(a);
        }
    }

    public static void onButtonClick14(MainActivity a, View v) {
        // Chooses from the connected/connecting flags, so a press during connecting disconnects
        // instead of starting a second attempt.
        toggleMode(a, 2, a.ysfConnected || a.ysfConnecting);
    }

    public static void onButtonClick15(MainActivity a, View v) {
        toggleMode(a, 3, a.p25Connected || a.p25Connecting);
    }

    public static void onButtonClick16(MainActivity a, View v) {
        toggleMode(a, 5, a.nxdnConnected || a.nxdnConnecting);
    }

    public static void onButtonClick17(MainActivity a, View v) { } // 没有控件或任务用到它

    public static void onButtonClick18(MainActivity a, View v) { } // 没有控件或任务用到它

    public static void onButtonClick19(MainActivity a, View v) { showAprsDialog(a); }

    public static void onButtonClick20(MainActivity a, View v) { } // 没有控件或任务用到它

    /** FMO 卡片的连接 / 断开。 */
    public static void onButtonClick21(MainActivity a, View v) {
        // Any client object counts as linked, so a client still registering or retrying is
        // disconnected by this press.
        if (a.fmoClient == null) connectFmo(a);
        else disconnectFmo(a);
    }

    public static void onButtonClick22(MainActivity a, View v) { } // 没有控件或任务用到它

    /** 对讲房间状态行：通话中结束通话，已连接（或正在连接）时离开，否则保存服务器地址并加入。 */
    public static void onButtonClick23(MainActivity a, View v) {
        // An active call or an outgoing one (3) is ended; while ringing (2) this row falls through
        // to leave or join like an idle room.
        if (a.duplexActive || a.roomCallState == 3) a.duplexClient.endDuplexCall();
        else if (a.linkActive) leaveRoom(a);
        else connectRoom(a);
    }

    /** 对讲房间的呼叫按钮：在线用户一行（呼叫他）、“接听”、“拒绝/挂断”。 */
    public static void onButtonClick24(MainActivity a, View v) {
        // The tag tells the caller apart: a UserPresence from a user row, or the strings set on
        // the accept and hang-up buttons.
        DuplexCallClient c = a.duplexClient;
        Object tag = v.getTag();
        if (tag instanceof app.dmr.UserPresence) {
            app.dmr.UserPresence u = (app.dmr.UserPresence) tag;
            // Calls to yourself, before the session is ready, or while any call state is non-zero
            // are ignored, so only one call runs at a time.
            if (u.dmrId == c.localDmrId || !c.isSessionReady() || a.roomCallState != 0) return;
            c.startDuplexCall(u.dmrId, u.callsign);
        } else if ("accept".equals(tag)) {
            // The ringtone stops locally before the answer goes out, without waiting for the state
            // callback.
            if (a.ringtone != null) a.ringtone.stopRingtone();
            c.sendDuplexAnswer(true);
        } else if ("hangup".equals(tag)) {
            if (a.ringtone != null) a.ringtone.stopRingtone();
            // While ringing, hang-up rejects the call; in an active or outgoing call it ends it.
            if (a.roomCallState == 2) c.sendDuplexAnswer(false);
            else c.endDuplexCall();
        }
    }

    /** 网络电台：播放 / 暂停。 */
    public static void onButtonClick25(MainActivity a, View v) {
        // Playing pauses through the controller; with no station chosen a toast asks for one; with
        // the controller in state 2 or 3 play resumes; otherwise the station restarts through
        // onStationClick, which also moves it to the top of the recent list.
        app.dmr.PlaybackController p = a.radioPlayer;
        if (p.isPlaying()) p.controller.pause();
        else if (p.trackInfo == null) showToast(a, "请先选择电台");
        else if (p.controller != null && (p.controller.k() == 2 || p.controller.k() == 3)) p.play();
        else onStationClick(a, p.trackInfo, v);
    }

    public static void onButtonClick26(MainActivity a, View v) { } // 没有控件或任务用到它

    /** 外部 PTT 卡片：PTT 目标、学习按键、学习广播（按钮的 tag 区分）。 */
    public static void onButtonClick27(MainActivity a, View v) {
        // The button tags set in buildPttCard choose the action: "target", "key", and anything
        // else (the "broadcast" button).
        if ("target".equals(v.getTag())) {
            // The chosen position goes to IntActionTask mode 4, which stores PTT_TARGETS at that
            // index; the labels array is in the same order.
            new android.app.AlertDialog.Builder(a).setTitle("PTT 发射的模式")
                    .setItems(PTT_TARGET_LABELS, (d, which) -> new app.dmr.IntActionTask(a, which, 4).run())
                    .setNegativeButton("取消", null).show();
        } else if ("key".equals(v.getTag())) {
            // The opening time is passed on as text; onDialogKey parses it back to ignore
            // accessibility captures logged before this dialog opened.
            long now = System.currentTimeMillis();
            android.app.AlertDialog d = new android.app.AlertDialog.Builder(a).setTitle("学习 PTT 键")
                    .setMessage("请按下要当作 PTT 的按键。\n在其他界面才发出的按键，请先在系统“无障碍”里打开 ARCH 的按键捕获。")
                    .setNegativeButton("取消", null).create();
            // Request code 1 is the only one onDialogKey handles; keys delivered to this dialog
            // therefore reach the release test.
            d.setOnKeyListener(new app.dmr.DialogKeyListener2(1, a, String.valueOf(now)));
            d.show();
            // Posted after show so the watcher starts with the dialog already on screen.
            a.handler.post(new app.dmr.AccessibilityKeyWatcher(a, d, now));
        } else {
            android.app.AlertDialog d = new android.app.AlertDialog.Builder(a).setTitle("学习 PTT 广播")
                    .setMessage("请按一下设备的 PTT 键，等待它发出的广播（20 秒）…")
                    .setNegativeButton("取消", null).show();
            // The waiter gets the dialog and the start time, which it can use to measure its
            // 20-second wait.
            a.handler.post(new app.dmr.BroadcastWaiter(a, d, System.currentTimeMillis()));
        }
    }

    /** 外部 PTT 卡片：自定义广播列表、广播与按键记录。 */
    public static void onButtonClick28(MainActivity a, View v) {
        if ("list".equals(v.getTag())) {
            android.widget.EditText e = new android.widget.EditText(a);
            e.setHint("每行一条：类型|action（D 按下，U 松开，T 单次/切换）");
            e.setText(a.prefs.p.getString("extBroadcastMap", ""));
            // Saving goes through DelayedCall 0 with the edited text, which cleans blank lines,
            // stores the list and reloads the PTT receivers.
            new android.app.AlertDialog.Builder(a).setTitle("自定义 PTT 广播").setView(e)
                    .setPositiveButton("保存", (d, which) -> new app.dmr.DelayedCall(a, 0, true, e.getText().toString()).run())
                    .setNegativeButton("取消", null).show();
        } else {
            // Read-only view of the two log keys; nothing is cleared when it closes.
            new android.app.AlertDialog.Builder(a).setTitle("外部 PTT 记录")
                    .setMessage("广播（action|来源|时间）：\n" + a.prefs.p.getString("extBroadcastLog", "")
                            + "\n\n按键（键码|按下/松开|来源|时间）：\n" + a.prefs.p.getString("extKeyLog", ""))
                    .setPositiveButton("关闭", null).show();
        }
    }

    // ---- 开关（CheckedChangeDispatcher、ToggleDispatcher、CheckChangeListener） ----

    public static void onSwitchChanged0(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        // Switches 0 to 21 mostly just persist SETTING_KEYS at their index via saveSetting; that
        // index must match the switch built at the same position in buildSettingsCard.
        saveSetting(a, 0, checked);
    }

    public static void onSwitchChanged1(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 1, checked);
    }

    public static void onSwitchChanged2(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 2, checked);
    }

    public static void onSwitchChanged3(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 3, checked);
    }

    public static void onSwitchChanged4(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 4, checked);
    }

    public static void onSwitchChanged5(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 5, checked);
    }

    public static void onSwitchChanged6(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 6, checked);
    }

    public static void onSwitchChanged7(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 7, checked);
    }

    public static void onSwitchChanged8(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 8, checked);
    }

    public static void onSwitchChanged9(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 9, checked);
    }

    public static void onSwitchChanged10(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 10, checked);
    }

    public static void onSwitchChanged11(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 11, checked);
    }

    public static void onSwitchChanged12(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 12, checked);
    }

    public static void onSwitchChanged13(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 13, checked);
    }

    public static void onSwitchChanged14(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 14, checked);
    }

    public static void onSwitchChanged15(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 15, checked);
    }

    public static void onSwitchChanged16(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 16, checked);
    }

    public static void onSwitchChanged17(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 17, checked);
    }

    public static void onSwitchChanged18(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 18, checked);
    }

    public static void onSwitchChanged19(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 19, checked);
        // Turning DMR mode off disconnects at once; turning it on reconnects only if the DMR card
        // exists (dmrLinkView set) and all auto flags are on.
        if (!checked) disconnectDmr(a);
        else if (a.dmrLinkView != null && isAutoDmr(a)) connectDmr(a);
    }

    public static void onSwitchChanged20(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 20, checked);
        if (!checked) disconnectFmo(a);
        else if (a.prefs.isShowAnalog() && "1".equals(a.prefs.p.getString("autoAnalog", "1"))) connectFmo(a);
    }

    public static void onSwitchChanged21(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 21, checked);
        // switchMode disconnects on off and reconnects on on only when both modeYsf and autoYsf
        // are set.
        switchMode(a, 2, "Ysf", checked);
    }

    /** 音频卡片的“锁定设置”：锁定后拖动增益条只改标签，不保存也不生效。 */
    public static void onSwitchChanged22(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        // The in-memory flag applies at once and the stored value restores it on the next start.
        a.prefs.locked = checked;
        a.prefs.putPref("settingsLocked", checked ? "1" : "0");
    }

    public static void onSwitchChanged23(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 23, checked);
        switchMode(a, 3, "P25", checked);
    }

    /** 外部 PTT（extPttEnabled）：后台服务按新设置重建广播接收与耳机键会话；打开时请求通知权限，让后台运行的通知显示出来。 */
    public static void onSwitchChanged24(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        a.prefs.putPref("extPttEnabled", checked ? "1" : "0");
        // The notification permission is requested only when turning on and not yet held; the
        // reload below runs right away without waiting for the answer.
        if (checked && a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 3);
        }
        // The keep-alive service rebuilds broadcast receivers and headset sessions from the new
        // value.
        reloadPtt(a);
    }

    /** 后台也响应外部 PTT（extPttBackground）。 */
    public static void onSwitchChanged25(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        a.prefs.putPref("extPttBackground", checked ? "1" : "0");
        reloadPtt(a);
    }

    /** 悬浮 PTT 按钮（overlayPtt）：打开即显示，关闭即停服务；没有悬浮窗权限先去系统设置授权。 */
    public static void onSwitchChanged26(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        a.prefs.putPref("overlayPtt", checked ? "1" : "0");
        // Without the overlay permission the user is sent to the system settings page for this
        // package; a missing settings screen is swallowed.
        if (checked && !android.provider.Settings.canDrawOverlays(a)) {
            showToast(a, "请允许 ARCH 显示在其他应用上层，然后再打开悬浮 PTT");
            try {
                a.startActivity(new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        android.net.Uri.parse("package:" + a.getPackageName())));
            } catch (Throwable ignored) { }
        }
        // overlay() returns without starting anything when the permission is still missing, except
        // for STOP, which always stops the service.
        overlay(a, checked ? ArchOverlayPttService.ACTION_START : ArchOverlayPttService.ACTION_STOP);
    }

    public static void onSwitchChanged27(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        saveSetting(a, 27, checked);
        switchMode(a, 5, "Nxdn", checked);
    }

    /** 对讲房间卡片的“网络对讲”开关（modeNetwork）：打开即加入房间，关闭即离开。 */
    public static void onSwitchChanged28(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        a.prefs.putPref("modeNetwork", checked ? "1" : "0");
        // refreshControls also calls setChecked on this switch, firing this listener; returning
        // when the value already equals roomRunning keeps that from joining or leaving again.
        if (checked == a.roomRunning) return;
        if (checked) connectRoom(a);
        else leaveRoom(a);
    }

    public static void onSwitchChanged29(MainActivity a, android.widget.CompoundButton button, boolean checked) { } // 没有控件或任务用到它

    public static void onToggleChanged0(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        // Each theme button acts only when it becomes checked; the unchecked one's event is
        // ignored, so one theme change writes once.
        if (checked) applyLook(a, "theme", "light");
    }

    public static void onToggleChanged1(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        if (checked) applyLook(a, "theme", "dark");
    }

    public static void onToggleChanged2(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        if (checked) applyLook(a, "theme", "neon");
    }

    public static void onToggleChanged3(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        // The compact switch writes on both states, unlike the theme buttons.
        applyLook(a, "compact", checked ? "1" : "0");
    }

    public static void onToggleChanged4(MainActivity a, android.widget.CompoundButton button, boolean checked) { } // 没有控件或任务用到它

    public static void onToggleChanged5(MainActivity a, android.widget.CompoundButton button, boolean checked) { } // 没有控件或任务用到它

    public static void onToggleChanged6(MainActivity a, android.widget.CompoundButton button, boolean checked) { } // 没有控件或任务用到它

    public static void onToggleChanged7(MainActivity a, android.widget.CompoundButton button, boolean checked) { } // 没有控件或任务用到它

    public static void onToggleChecked(MainActivity a, app.widget.ToggleListener listener, android.widget.CompoundButton button, boolean checked) { } // 没有控件或任务用到它

    /** 激活开关只显示服务器给的状态：用户拨动后重新套用服务器的应答，再交给原来的监听。 */
    public static void onWrappedCheckedChanged(app.dmr.ApkDownloadTask task, android.widget.CompoundButton.OnCheckedChangeListener listener, android.widget.CompoundButton button, boolean checked) {
        // Re-running the task applies the server's value with setChecked, undoing the user's
        // toggle; that change fires the listener once more, but the nested run sets the same value
        // and the chain stops.
        task.run();
        // The wrapped listener receives the reverted state read back from the button, not the
        // value the user flipped to.
        if (listener != null) listener.onCheckedChanged(button, button.isChecked());
    }

    // ---- 投递的动作（ActionRunnable、MainActivityAction、RunnableDispatcher、RunRouter） ----

    public static void runAction0(MainActivity a) {
        // Runs on the main thread after each download completes (runTask0 posts it).
        refreshServerCard(a);
    }

    public static void runAction1(MainActivity a) {
        // Called on every change of the callsign field, so the stored callsign follows typing; the
        // value is trimmed before saving.
        a.prefs.putPref("callsign", getInputField(a).getText().toString().trim());
        refreshIdentity(a);
    }

    public static void runAction2(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction3(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction4(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction5(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction6(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction7(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction8(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction9(MainActivity a) { } // 没有控件或任务用到它

    /** DMR 链路状态行：HBP 的 0 空闲，1 登录中，2 已连接，3 失败，换成各模式共用的配色。 */
    public static void runAction10(MainActivity a) {
        // The DMR card may not exist when digital display is off.
        if (a.dmrLinkView == null) return;
        a.dmrLinkView.setText("链路：" + a.dmrLinkText);
        // Worked: dmrLinkState 2 (connected) indexes 1 in the table, giving the receiving colour;
        // 0 (idle) gives 2, idle grey. The &3 keeps any state in 0..3, so 5 reads as 1.
        a.dmrLinkView.setTextColor(modeStateColor(new int[]{2, 0, 1, 3}[a.dmrLinkState & 3]));
    }

    /** 与主站失去联系后重连（用户断开后不再重连）。 */
    public static void runAction11(MainActivity a) {
        // Reconnects only while the client is still the current one and in failed state 3;
        // disconnectDmr nulls dmrClient, so a user disconnect inside the 5 s delay cancels it.
        if (a.dmrClient != null && a.dmrClient.state == 3) connectDmr(a);
    }

    /** D-Star 通话结束（空闲计时到）：记下讲话人与时长（从开始到最后一帧语音），讲话人视图回到空闲。 */
    public static void runAction12(MainActivity a) {
        // The shown D-Star caller is cleared before the call is recorded.
        setDstarShownCaller(a, "");
        // Duration is from call start to last audio, at least 1 s: start 10000, last audio 13700
        // gives 3; start 10000, last 10400 gives 0, raised to 1.
        if (a.dstarCallStart > 0L) a.dstarCallbacks.saveRecording(0, Math.max(1, (int) ((a.dstarLastAudioAt - a.dstarCallStart) / 1000)));
    }

    public static void runAction13(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction14(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction15(MainActivity a) {
        // YSF 连接（工作线程）
        String[] s = modeServer(a, 2);
        // Port from the server row or 42000 when column 3 is missing or not a number; column 2 is
        // the host.
        a.ysfClient.connect(modePort(s, 42000), s[2], a.prefs.getYsfCallsign());
    }

    public static void runAction16(MainActivity a) {
        // P25 连接（工作线程）
        String[] s = modeServer(a, 3);
        // Default port 41000; the talkgroup is the digits after the last dash of the server id,
        // and the callsign falls back to the main one.
        a.p25Client.connect(modePort(s, 41000), modeNumber(s), s[2], modeCallsign(a, "p25Callsign"));
    }

    public static void runAction17(MainActivity a) {
        // NXDN 连接（工作线程）：本机 NXDN ID，目标组取服务器号
        String[] s = modeServer(a, 5);
        // Default port 41400; the destination group comes from the server id and the local NXDN ID
        // from settings.
        a.nxdnClient.connect(s[2], modeCallsign(a, "nxdnCallsign"), modePort(s, 41400), a.prefs.getNxdnId(), modeNumber(s));
    }

    public static void runAction18(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction19(MainActivity a) { } // 没有控件或任务用到它

    /** FMO 状态行与连接按钮。 */
    public static void runAction20(MainActivity a) {
        if (a.fmoStateView == null) return;
        // State is read once into a local so the text and colour agree even if a callback changes
        // fmoState meanwhile.
        int s = a.fmoState;
        a.fmoStateView.setText("FMO：" + a.fmoStateText);
        a.fmoStateView.setTextColor(s == 2 ? receivingColor() : s == 1 ? 0xFFF57C00 : s == 3 ? 0xFFD32F2F : getIdleColor());
        // The button follows client presence, not state, matching onButtonClick21's choice between
        // connect and disconnect.
        a.fmoConnectButton.setText(a.fmoClient == null ? "连接" : "断开");
    }

    /** FMO 听到的网络房间，点选设为网络对讲房间。 */
    public static void runAction21(MainActivity a) {
        if (a.fmoRoomList == null) return;
        a.fmoRoomList.removeAllViews();
        // Each room row, when clicked, stores that room as netRoom through ValueClickDispatcher 2;
        // it does not reconnect.
        for (String room : a.fmoRooms) cardText(a, a.fmoRoomList, room, 14, false).setOnClickListener(new app.dmr.ValueClickDispatcher(2, a, room));
    }

    /** 对讲房间心跳：每 2 s 发 presence，服务器回 pong 测 RTT 并调整码率。 */
    public static void runAction22(MainActivity a) {
        DuplexCallClient c = a.duplexClient;
        // The chain stops itself once the session is gone; onLinkConnected starts it again on the
        // next join.
        if (c == null || !c.isSessionReady()) return;
        c.sendPresence();
        // Reposts the same instance, so removeCallbacks in leaveRoom and onLinkDisconnected can
        // cancel it.
        a.handler.postDelayed(a.roomHeartbeat, 2000L);
    }

    public static void runAction23(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction24(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction25(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction26(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction27(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction28(MainActivity a) { } // 没有控件或任务用到它

    public static void runAction29(MainActivity a) { } // 没有控件或任务用到它

    public static void b3(MainActivity a) { } // 没有控件或任务用到它

    public static void H3(MainActivity a) { } // 没有控件或任务用到它

    public static void S3(MainActivity a) { } // 没有控件或任务用到它

    public static void q3(MainActivity a) { } // 没有控件或任务用到它

    public static void c4(MainActivity a) { } // 没有控件或任务用到它

    public static void l(MainActivity a) { } // 没有控件或任务用到它

    public static void q2(MainActivity a) { } // 没有控件或任务用到它

    public static void X1(MainActivity a) { } // 没有控件或任务用到它

    public static void H1(MainActivity a) { } // 没有控件或任务用到它

    public static void F1(MainActivity a) { } // 没有控件或任务用到它

    public static void q1(MainActivity a) { } // 没有控件或任务用到它

    public static void X0(MainActivity a) { } // 没有控件或任务用到它

    public static void G2(MainActivity a) { } // 没有控件或任务用到它

    public static void I(MainActivity a) { } // 没有控件或任务用到它

    public static void K(MainActivity a) { } // 没有控件或任务用到它

    public static void disconnectYsf(MainActivity a) {
        // YSF 断开（工作线程）
        a.ysfClient.teardown();
    }

    public static void disconnectP25(MainActivity a) {
        // P25 断开（工作线程）
        a.p25Client.disconnect();
    }

    public static void disconnectNxdn(MainActivity a) {
        // NXDN 断开（工作线程），已连上时先发 NXDNU
        a.nxdnClient.disconnect();
    }

    public static void Z(MainActivity a) { } // 没有控件或任务用到它

    public static void E2(MainActivity a) { } // 没有控件或任务用到它

    public static void x3(MainActivity a) { } // 没有控件或任务用到它

    public static void I0(MainActivity a) { } // 没有控件或任务用到它

    public static void P1(MainActivity a) { } // 没有控件或任务用到它

    public static void o3(MainActivity a) { } // 没有控件或任务用到它

    public static void g2(MainActivity a) { } // 没有控件或任务用到它

    public static void v(MainActivity a) { } // 没有控件或任务用到它

    public static void V3(MainActivity a) { } // 没有控件或任务用到它

    public static void g4(MainActivity a) { } // 没有控件或任务用到它

    public static void n(MainActivity a) { } // 没有控件或任务用到它

    public static void n0(MainActivity a) { } // 没有控件或任务用到它

    public static void runTask0(MainActivity a) {
        // 下载线程上：合并手动添加的服务器，再回主线程刷新卡片
        a.downloadsDone.incrementAndGet();
        // Runs on the download thread; mergeCustomServers is static synchronized, so concurrent
        // downloads merge one at a time.
        mergeCustomServers(a);
        // Only the card refresh goes to the main thread, as ActionRunnable 0, which redraws the
        // server card.
        postToUi(a, new app.dmr.ActionRunnable(a, 0));
    }

    public static void runTask1(MainActivity a) { } // 没有控件或任务用到它

    public static void runTask2(MainActivity a) { } // 没有控件或任务用到它

    /** 后台：先断开 D-Star 现有链路，需要时再按所选方式（DCS 或经 DMR 的 XLX）连接。 */
    public static void runTask3(MainActivity a) {
        // Locking the client serializes button presses and reconnects, so one stop-then-link
        // sequence finishes before the next starts.
        synchronized (a.dstarClient) {
            // Any existing link, DCS or XLX decoder, is stopped first; a disconnect press ends
            // here because the link is no longer wanted.
            if (a.dstarClient.connected || a.dstarClient.voiceDecoder != null) a.dstarClient.stop();
            // dstarLinkWanted is false after a toggle-off, leaving the link down.
            if (!a.dstarLinkWanted) return;
            // The path follows the last chosen method, so reconnects keep using DCS or XLX as
            // before.
            if (a.dstarViaXlx) linkXlx(a);
            else linkDcs(a);
        }
    }

    public static void runTask4(MainActivity a) {
        // 松开 PTT 后发结束帧：YSF 结束帧，P25 的 0x80 记录，NXDN 末帧
        synchronized (a.txLock) {
            // Holding txLock, the same lock the sample handlers take, keeps the end frame from
            // interleaving with a voice frame being encoded.
            int protocol = a.txProtocol;
            // txProtocol is cleared first, so mic callbacks arriving late in onSamplesMode4/6/8
            // are dropped.
            a.txProtocol = 0;
            // No frame was sent in this transmission (PTT released before any samples), so no end
            // frame is sent either.
            if (a.txFrames == 0) return;
            if (protocol == 2) {
                // The YSF end packet carries the current frame count and the end bit set in the
                // counter byte.
                byte[] p = ysfPacket(a.ysfClient, a.txFrames, true);
                if (a.ysfClient.codec.encodeHeader(2, true, ysfCalls(a.ysfClient), p)) a.ysfClient.sendPacket(p);
            } else if (protocol == 3) {
                // P25 ends with the client's fixed silence frame.
                a.p25Client.sendPacket(app.dmr.P25Client.silenceFrame);
            } else if (protocol == 5) {
                // NXDN ends with the client's final frame, buildFrame(true).
                a.nxdnClient.sendPacket(a.nxdnClient.buildFrame(true));
            }
        }
    }

    /** FMO 最近讲话的电台。 */
    public static void runTask5(MainActivity a) {
        // Posted by showFmoTalker only when the talker changes.
        if (a.fmoTalkerView != null) a.fmoTalkerView.setText("接收：" + a.fmoTalker);
    }

    public static void runTask6(MainActivity a) { } // 没有控件或任务用到它

    public static void runTask(MainActivity a, Runnable task) { } // 没有控件或任务用到它

    public static void runTaskLater(MainActivity a, Runnable task) { } // 没有控件或任务用到它

    // ---- 带值的任务（IntActionTask、BooleanActionTask、DelayedCall、DelegatedRunnable） ----

    public static void onIntMode0(MainActivity a, int value) { } // 没有控件或任务用到它

    public static void onIntMode1(MainActivity a, int value) { } // 没有控件或任务用到它

    public static void onIntMode2(MainActivity a, int value) { } // 没有控件或任务用到它

    /** 网络电台音量（0..100）。 */
    public static void onIntMode3(MainActivity a, int value) {
        // Slider 0..100 becomes player volume 0.0..1.0: 35 gives 0.35.
        a.radioPlayer.setVolume(value / 100f);
    }

    /** PTT 目标选择框选中第 value 项（PTT_TARGETS）。 */
    public static void onIntMode4(MainActivity a, int value) {
        // PTT_TARGET_LABELS is in the same order as PTT_TARGETS, so the dialog position maps
        // straight to the stored value.
        a.prefs.putPref("pttTargetMode", PTT_TARGETS[value]);
        refreshPttCard(a);
    }

    public static void onIntDefault(MainActivity a, int value) { } // 没有控件或任务用到它

    public static void onFlagMode0(MainActivity a, boolean enabled) { } // 没有控件或任务用到它

    /** 界面前台（onResume）/ 退到后台（onPause）：记下可见状态；悬浮 PTT 打开时，在本界面里收起，离开后显示。 */
    public static void onFlagMode1(MainActivity a, boolean enabled) {
        // onResume passes true and onPause false; the hwTx-style state in ArchAppState is only
        // touched by onPttUp.
        ArchAppState.visible = enabled;
        // The floating button hides while this screen is in front and shows again when it goes to
        // the background, but only if the overlay setting is on.
        if (a.prefs.isOverlayPtt()) overlay(a, enabled ? ArchOverlayPttService.ACTION_HIDE : ArchOverlayPttService.ACTION_SHOW);
    }

    public static void onFlagDefault(MainActivity a, boolean enabled) { } // 没有控件或任务用到它

    /** 自定义广播列表保存：去掉空行，后台服务按新列表重建接收器。 */
    public static void onDelayedCall0(MainActivity a, int index, boolean enabled, String text) {
        StringBuilder sb = new StringBuilder();
        // Blank lines are dropped and each line trimmed: " D|x \n\n T|y" becomes "D|x\nT|y".
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(line.trim());
        }
        // Stored even when empty, which clears the custom list.
        a.prefs.putPref("extBroadcastMap", sb.toString());
        reloadPtt(a);
        // The count comes back from Settings2, so it reflects what was actually stored.
        showToast(a, "自定义广播已保存：" + a.prefs.getExtBroadcastMapCount() + " 条");
    }

    public static void onDelayedCall1(MainActivity a, int index, boolean enabled, String text) { } // 没有控件或任务用到它

    public static void onDelegated0(MainActivity a, String first, String second, String third, int number) { } // 没有控件或任务用到它

    public static void onDelegated1(MainActivity a, String first, String second, String third, int number) { } // 没有控件或任务用到它

    public static void onDelegated2(MainActivity a, String first, String second, String third, int number) { } // 没有控件或任务用到它

    public static void onDelegated3(MainActivity a, String first, String second, String third, int number) { } // 没有控件或任务用到它

    // ---- 其他点击（ClickDispatcher2、ValueClick*、MainClickListener、ClickAction、SwitchClickListener、ActivityClickListener、ClickHandler、ClickRouter） ----

    public static void onClickMode0(MainActivity a, int index, View v) { checkForUpdate(a, false); }

    public static void onClickMode1(MainActivity a, int index, View v) { } // 没有控件或任务用到它

    /** 网页 SDR 快捷链接：用浏览器打开 ServerDirectory.presets[index]。 */
    public static void onClickMode2(MainActivity a, int index, View v) {
        // The index comes from the preset row that was clicked in startRadio.
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(app.dmr.ServerDirectory.presets[index].url));
        try {
            a.startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
            // A device with no app for the link gets a toast instead of a crash.
            showToast(a, "没有可用的浏览器");
        }
    }

    public static void onRunnableClick(int index, Runnable[] actions, View v) { } // 没有控件或任务用到它

    public static void onValueClick0(MainActivity a, String value, View v) {
        // The kind arrives as text from the tag set in buildServerCard.
        openServerPicker(a, Integer.parseInt(value));
    }

    /** 网络电台：收藏 / 取消收藏（radioFavorites，按行存放）。 */
    public static void onValueClick1(MainActivity a, String value, View v) {
        // Favourite state is read before the list is rebuilt, since the rebuild removes the title
        // either way.
        boolean was = a.prefs.isRadioFavorite(value);
        StringBuilder sb = new StringBuilder();
        for (String item : a.prefs.p.getString("radioFavorites", "").split("\n")) {
            // Blank lines and every copy of this title are dropped, so duplicates collapse too.
            if (item.trim().isEmpty() || item.trim().equals(value)) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(item.trim());
        }
        // Appended again only if it was not a favourite, so one click toggles: "A\nB" with B
        // clicked becomes "A"; with C clicked becomes "A\nB\nC".
        if (!was) sb.append(sb.length() > 0 ? "\n" : "").append(value);
        a.prefs.putPref("radioFavorites", sb.toString());
        refreshStationList(a);
        showToast(a, was ? "已取消收藏" : "已收藏");
    }

    public static void onValueClick2(MainActivity a, String value, View v) {
        // Only stored; the room is used at the next connectRoom, not joined now.
        a.prefs.putPref("netRoom", value);
        showToast(a, "网络对讲房间：" + value);
    }

    public static void onValueClick(MainActivity a, boolean enabled, String text, int index, View v) { } // 没有控件或任务用到它

    public static void onPrimaryClick(MainActivity a, View v) {
        // The result arrives in onActivityResult with REQUEST_IDENTITY, which refreshes the card
        // and re-queries activation.
        a.startActivityForResult(new android.content.Intent(a, IdentityActivity.class), REQUEST_IDENTITY);
    }

    public static void onSecondaryClick(MainActivity a, View v) { fetchActivation(a); }

    public static void runClickAction(Runnable action, View v) { } // 没有控件或任务用到它

    public static void runSecondaryClickAction(Runnable action, View v) { } // 没有控件或任务用到它

    public static void onPrimarySwitchClick(android.widget.Switch toggle, View v) { } // 没有控件或任务用到它

    public static void onSecondarySwitchClick(android.widget.Switch toggle, View v) { } // 没有控件或任务用到它

    public static void onActionClick(MainActivity a, A.M_2 action, View v) { } // 没有控件或任务用到它

    public static void onAlternateActionClick(MainActivity a, A.M_2 action, View v) { } // 没有控件或任务用到它

    /** 播放所点的电台，并记入最近播放（最新的在前，最多 10 条）。 */
    public static void onStationClick(MainActivity a, app.dmr.TrackInfo station, View v) {
        app.dmr.PlaybackController p = a.radioPlayer;
        // The chosen station and a zero retry count are set before starting, so later status
        // callbacks name it.
        p.trackInfo = station;
        p.retryCount = 0;
        a.radioStatusView.setText(station.title + " · 正在连接");
        // An existing media controller prepares the new track; without one play() is used instead.
        if (p.controller != null) p.prepareTrack();
        else p.play();
        StringBuilder sb = new StringBuilder(station.title);
        // n counts the entries kept, starting with the new title.
        int n = 1;
        for (String item : a.prefs.p.getString("radioRecent", "").split("\n")) {
            // Blanks and the title itself are skipped without counting; after 9 older titles n
            // reaches 10 and the rest are skipped, so the list holds at most 10 with the newest
            // first.
            if (item.trim().isEmpty() || item.trim().equals(station.title) || n++ >= 10) continue;
            sb.append('\n').append(item.trim());
        }
        // Stored, then the recent rows are rebuilt from the stored text.
        a.prefs.putPref("radioRecent", sb.toString());
        refreshRecentList(a);
    }

    /** 选中 BM 通话组：记下并让已连接的链路跟过去。 */
    public static void onTalkgroupClick(MainActivity a, app.dmr.Talkgroup talkgroup, View v) {
        setTalkGroup(a, talkgroup.id);
    }

    public static void onUserPresenceClick(MainActivity a, app.dmr.UserPresence user, View v) {
        // Age is whole seconds since lastSeen: 4500 ms ago shows 4.
        showToast(a, user.callsign + "  DMR ID " + user.dmrId + "，" + (System.currentTimeMillis() - user.lastSeen) / 1000 + " 秒前在线");
    }

    public static void onButtonClick(MainActivity a, android.widget.Button button, View v) { } // 没有控件或任务用到它

    public static void onEntryClick(MainActivity a, app.dmr.ListEntry entry, View v) { } // 没有控件或任务用到它

    public static void onEntryActionClick(MainActivity a, app.dmr.ListEntry entry, View v) { } // 没有控件或任务用到它

    public static void onEntryMenuClick(MainActivity a, app.dmr.ListEntry entry, View v) { } // 没有控件或任务用到它

    // ---- 列表（ActivityRunnable、ListRefreshTask） ----

    /** FMO 在线电台（StationEntry）：呼号与频率。 */
    public static void applyList(MainActivity a, java.util.List items) {
        if (a.fmoStationList == null) return;
        a.fmoStationList.removeAllViews();
        for (Object o : items) {
            app.dmr.StationEntry e = (app.dmr.StationEntry) o;
            // Locale.ROOT keeps a decimal point on every device: 145.5 shows as "145.500 MHz".
            cardText(a, a.fmoStationList, e.callsign + "  " + String.format(java.util.Locale.ROOT, "%.3f MHz", e.freqMHz), 14, false);
        }
    }

    /** FMO 在线 App 用户（UserPresence），点选看详情。 */
    public static void refreshList(MainActivity a, java.util.List items) {
        if (a.fmoUserList == null) return;
        a.fmoUserList.removeAllViews();
        for (Object o : items) {
            app.dmr.UserPresence u = (app.dmr.UserPresence) o;
            // ClickHandler mode 2 leads to onUserPresenceClick, which toasts the user's details.
            cardText(a, a.fmoUserList, u.callsign + "  " + u.dmrId, 14, false).setOnClickListener(new app.dmr.ClickHandler(a, u, 2));
        }
    }

    public static void refreshList(android.widget.EditText input, java.util.ArrayList all, java.util.ArrayList shown, String[] names, int position, android.widget.ArrayAdapter adapter, android.widget.ListView listView) {
        // all 收筛选后各行在 names 里的下标，shown 是列表显示的文字；选中的那行滚到可见处
        String q = input.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
        // Matching is case-insensitive substring; an empty query matches every name.
        all.clear();
        shown.clear();
        for (int i = 0; i < names.length; i++) {
            if (names[i].toLowerCase(java.util.Locale.ROOT).contains(q)) {
                // all keeps each match's index into names, shown its text, in name order.
                all.add(i);
                shown.add(names[i]);
            }
        }
        adapter.notifyDataSetChanged();
        // position is the chosen server's index in names; all.indexOf finds its row: names
        // ["A","B","C"], query "c", position 2 gives all [2] and row 0.
        int at = all.indexOf(position);
        if (at >= 0) listView.setSelection(at);
    }

    // ---- 对话框（DialogButtonAction、InputDialogListener、SaveClickListener、DialogClickListener、按键监听） ----

    public static void confirmDelete(MainActivity a, String argument, android.content.DialogInterface dialog, int which) { } // 没有控件或任务用到它

    public static void confirmSave(MainActivity a, String argument, android.content.DialogInterface dialog, int which) { } // 没有控件或任务用到它

    public static void confirmReset(MainActivity a, String argument, android.content.DialogInterface dialog, int which) { } // 没有控件或任务用到它

    public static void dismissPrompt(MainActivity a, String argument, android.content.DialogInterface dialog, int which) { } // 没有控件或任务用到它

    public static void onInputDialogClick(MainActivity a, android.widget.EditText first, android.widget.EditText second, android.widget.EditText third, android.widget.EditText fourth, android.content.DialogInterface dialog, int which) {
        // A null replacement id means add: no existing row is replaced.
        saveCustomServer(a, first, second, third, fourth, null);
    }

    public static void onEditDialogClick(MainActivity a, android.widget.EditText first, android.widget.EditText second, android.widget.EditText third, android.widget.EditText fourth, android.content.DialogInterface dialog, int which) {
        // The id of the server currently chosen for this kind is replaced by the edited one.
        saveCustomServer(a, first, second, third, fourth, chosenServer(a, a.serverKind)[0]);
    }

    /** APRS 设置对话框的保存：在点击时读各输入框，存入 Settings2，再按新设置重启 APRS-IS。 */
    public static void onSaveClicked(MainActivity a, android.widget.EditText server, android.widget.EditText port, android.widget.EditText callsign, android.widget.Switch enable, android.widget.EditText passcode, android.widget.EditText comment, String[] ssids, android.widget.Spinner ssidSpinner, String[] symbols, android.widget.Spinner symbolSpinner, android.widget.EditText interval, View v) {
        a.prefs.putPref("aprsServer", server.getText().toString().trim());
        // Locale.US keeps uppercasing independent of the device language.
        a.prefs.putPref("aprsCallsign", callsign.getText().toString().trim().toUpperCase(java.util.Locale.US));
        a.prefs.putPref("aprsEnabled", enable.isChecked() ? "1" : "0");
        a.prefs.putPref("aprsComment", comment.getText().toString().trim());
        // Spinner positions index the same arrays that filled them, so position 0 is SSID "0" and
        // the first symbol.
        a.prefs.putPref("aprsSsid", ssids[ssidSpinner.getSelectedItemPosition()]);
        a.prefs.putPref("aprsSymbol", symbols[symbolSpinner.getSelectedItemPosition()]);
        // Stored as typed text; showAprsDialog reads it back through getIntPref with default 300.
        a.prefs.putPref("aprsInterval", interval.getText().toString().trim());
        // The dialog reference was kept in showAprsDialog so it can close here after saving.
        if (a.aprsDialog != null) a.aprsDialog.dismiss();
        applyAprs(a);
        showToast(a, "APRS 设置已保存");
    }

    /** 返回 true 表示按键已处理。 */
    public static boolean onMultiChoiceDialogKey(MainActivity a, int index, boolean[] selected, String themeId, android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event) { return false; } // 没有控件或任务用到它

    public static boolean onTextDialogKey(MainActivity a, int index, String text, String query, android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event) { return false; } // 没有控件或任务用到它

    /**
     * 学习 PTT 键对话框（requestCode 1，tag 为打开时刻）收到的按键：第一次按下记入外设按键记录并开始松开检测，
     * 松开也记下，供 KeyReleaseWatcher 判断。无障碍服务先看到的同一个键交给 AccessibilityKeyWatcher。返回键照常关闭对话框。
     */
    public static boolean onDialogKey(MainActivity a, int requestCode, String tag, android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        // Only the learning dialog is handled; Back and other dialogs' keys return false so the
        // dialog handles them normally.
        if (requestCode != 1 || keyCode == android.view.KeyEvent.KEYCODE_BACK) return false;
        // Key auto-repeat is consumed so a held key counts once.
        if (event.getRepeatCount() > 0) return true;
        Settings2 s = a.prefs;
        boolean down = event.getAction() == android.view.KeyEvent.ACTION_DOWN;
        // If this dialog is not the one running a release test, the key is a first press; releases
        // before that are ignored.
        if (a.resetDialogs[0] != dialog) {
            if (!down) return true;
            long at = 0L;
            // A missing or malformed timestamp reads as 0, which is never after the dialog's
            // opening time.
            try { at = Long.parseLong(s.p.getString("extKeyLogAt", "0")); } catch (NumberFormatException ignored) { }
            // If the accessibility service already logged this same key after the dialog opened,
            // the press was handled there, so no second release test starts.
            if ("a11y".equals(s.p.getString("extKeyLogSource", "")) && s.getIntPref(0, "extKeyLogCode") == keyCode && at > Long.parseLong(tag)) return true;
            // Logged as a press (0) from the dialog source before the test begins.
            s.appendExtKeyLog(keyCode, "key", 0);
            // Starts the test with the current time; the accessibility path backdates its start by
            // 500 ms instead.
            startReleaseTest(a, (android.app.AlertDialog) dialog, keyCode, "key", System.currentTimeMillis());
        } else if (!down) {
            // During the test only releases are logged (1); KeyReleaseWatcher finds them in the
            // key log, and further presses are consumed.
            s.appendExtKeyLog(keyCode, "key", 1);
        }
        // Every other key reaching the learning dialog is consumed so it cannot trigger other
        // actions.
        return true;
    }

    // ---- 界面更新（ActivityCall） ----

    public static void runCallUpdate(int code, MainActivity a, String text) { } // 没有控件或任务用到它

    public static void runStatusUpdate(int code, MainActivity a, String text) { } // 没有控件或任务用到它

    public static void runNoticeUpdate(int code, MainActivity a, String text) { } // 没有控件或任务用到它

    public static void runTextUpdate(int code, MainActivity a, String text) { } // 没有控件或任务用到它

    public static void runEventUpdate(int code, MainActivity a, String text) { } // 没有控件或任务用到它

    // ---- 数值与音频帧（ActivityDispatcher） ----

    public static void onValueMode0(MainActivity a, int value) { } // 没有控件或任务用到它

    public static void onValueMode2(MainActivity a, int value) { } // 没有控件或任务用到它

    public static void onValueMode5(MainActivity a, int value) { } // 没有控件或任务用到它

    public static void onValueMode7(MainActivity a, int value) { } // 没有控件或任务用到它

    public static void onValueDefault(MainActivity a, int value) { } // 没有控件或任务用到它

    /** DMR 发射：话筒 8 kHz 样本攒满 60 ms（480 个）编码成 27 字节 AMBE，作为一个语音突发发出。 */
    public static void onSamplesMode1(MainActivity a, short[] samples) {
        app.dmr.HbpClient c = a.dmrClient;
        // Mic frames arriving after release or without a client are dropped; the partial frame
        // stays until pttDownDmr resets the fill.
        if (c == null || !a.dmrTransmitting) return;
        for (short s : samples) {
            // Worked: with 320-sample mic callbacks the first fills 320; the second reaches 480 at
            // its 160th sample, sends a frame and carries its last 160 into the next frame.
            a.dmrMicFrame[a.dmrMicFill++] = s;
            // 480 samples at 8 kHz are 60 ms, one DMR voice burst.
            if (a.dmrMicFill == a.dmrMicFrame.length) {
                a.dmrMicFill = 0;
                com.z3.dmr.net.vocoder.Md380Vocoder vocoder = dmrVocoder(a);
                byte[] ambe;
                // The vocoder is one shared instance and DmrListener decodes with it on the
                // receive thread, so encode and decode hold its monitor.
                synchronized (vocoder) {
                    ambe = vocoder.encode(a.dmrMicFrame);
                }
                // Each burst is sent as soon as it is encoded; there is no local queue.
                c.sendVoiceFrame(ambe);
            }
        }
    }

    /** D-Star 发射：每 160 个样本编成 9 字节送出。 */
    public static void onSamplesMode3(MainActivity a, short[] samples) {
        byte[] ambe = new byte[9];
        // Sent only while transmitting and when encode reports a frame; the end frame is sent
        // separately by pttUpDstar.
        if (a.transmitting && a.dstarEncoder.encode(ambe, samples)) a.dstarClient.sendVoice(false, ambe);
    }

    public static void onSamplesMode4(MainActivity a, short[] samples) {
        synchronized (a.txLock) {
            // The protocol check is made under txLock, so samples arriving after runTask4 cleared
            // txProtocol are dropped.
            if (a.txProtocol == 2) ysfTxSamples(a, samples);
        }
    }

    public static void onSamplesMode6(MainActivity a, short[] samples) {
        synchronized (a.txLock) {
            if (a.txProtocol == 3) p25TxSamples(a, samples);
        }
    }

    public static void onSamplesMode8(MainActivity a, short[] samples) {
        synchronized (a.txLock) {
            if (a.txProtocol == 5) nxdnTxSamples(a, samples);
        }
    }

    /** 模拟互联发射（ActivityDispatcher 5）：8 kHz 麦克风帧写成 16 位小端进 pcmBuffer，满 40 ms 由 sendPcm 发出。 */
    public static void onSamplesDefault(MainActivity a, short[] samples) {
        FmoClient c = a.fmoClient;
        if (c == null || !a.transmitting) return;
        for (short s : samples) {
            // Little-endian 16-bit: sample -2 (0xFFFE) is written as 0xFE then 0xFF.
            c.pcmBuffer.write(s & 255);
            c.pcmBuffer.write(s >> 8 & 255);
        }
        try {
            // sendPcm is tried after every mic callback; the client decides when enough bytes have
            // gathered.
            c.sendPcm();
        } catch (Exception e) {
            // A send failure is logged but the mic keeps running, so the next callback retries.
            appendLog(a, "FMO 发射失败: " + e.getMessage());
        }
    }

    /** 网络电台播放器状态（0 结束，1 播放中/已暂停/已就绪，2 连接/缓冲/重试，3 失败）；频谱只在播放时动。 */
    public static void onPlayerStatus(MainActivity a, int status, String msg) {
        if (a.radioStatusView == null) return;
        app.dmr.TrackInfo t = a.radioPlayer.trackInfo;
        // The station title prefixes the player's message when a station is set.
        a.radioStatusView.setText((t == null ? "" : t.title + " · ") + msg);
        // Colours: 3 failure, 2 in progress, 1 receiving colour, other statuses (ended) idle grey.
        a.radioStatusView.setTextColor(status == 3 ? 0xFFD32F2F : status == 2 ? 0xFFF57C00 : status == 1 ? receivingColor() : getIdleColor());
        boolean playing = a.radioPlayer.isPlaying();
        // The waveform animates only while the player reports playing, not while paused or
        // buffering.
        a.waveformView.setActive(playing);
        a.radioPlayButton.setText(playing ? "暂停" : "播放");
    }

    // ---- 回调步骤（DispatchTask） ----

    public static void deliverCallback(boolean[] flags, Callbacks.Callback callback) { } // 没有控件或任务用到它

    public static void completeCallback(boolean[] flags, Callbacks.Callback callback) { } // 没有控件或任务用到它

    public static void finishCallback(boolean[] flags, Callbacks.Callback callback) { } // 没有控件或任务用到它

    public static void resolveCallback(boolean[] flags, Callbacks.Callback callback) { } // 没有控件或任务用到它

    public static void settleCallback(boolean[] flags, Callbacks.Callback callback) { } // 没有控件或任务用到它

    public static void fireCallback(boolean[] flags, Callbacks.Callback callback) { } // 没有控件或任务用到它

    // ---- 增益与发射超时（SeekBarDispatcher） ----

    /** 增益标签：正值带 "+" 号。 */
    public static String formatGain(MainActivity a, int db) {
        // Zero and negatives get no sign: 6 shows "+6 dB", 0 "0 dB", -3 "-3 dB".
        return (db > 0 ? "+" : "") + db + " dB";
    }

    /** 重新读取 "rxDb"/"txDb"（dB），换成倍数交给 8 kHz 引擎与 48 kHz 音频的接收、发射增益。 */
    public static void applyGain(MainActivity a) {
        // Decibels become amplitude factors by 10^(dB/20): +6 gives about 1.995, -6 about 0.501, 0
        // exactly 1.0.
        float rx = (float) Math.pow(10.0, a.prefs.getIntPref(0, "rxDb") / 20.0);
        float tx = (float) Math.pow(10.0, a.prefs.getIntPref(0, "txDb") / 20.0);
        // The 8 kHz engine exists once onCreate has created it; the check lets this run earlier
        // without failing.
        if (a.audioEngine != null) {
            a.audioEngine.speakerGain = rx;
            a.audioEngine.micGain = tx;
        }
        // The 48 kHz path takes the same factors, so both audio paths follow one pair of settings.
        a.hqAudio.playGain = rx;
        a.hqAudio.micGain = tx;
    }

    // ---- 输入框（UppercaseWatcher） ----

    public static android.widget.EditText getInputField(MainActivity a) {
        return a.inputField;
    }

    // ---- 按槽位定时复位（TimedResetTask） ----

    public static Object getResetLock(MainActivity a) {
        return a.resetLock;
    }

    public static long[] getResetTimes(MainActivity a) {
        return a.resetTimes;
    }

    public static boolean[] getCancelFlags(MainActivity a) {
        return a.cancelFlags;
    }

    public static android.app.Dialog[] getResetDialogs(MainActivity a) {
        return a.resetDialogs;
    }

    /** 槽位 0（学习按键的松开检测）到期复位后刷新外部 PTT 卡片上的绑定。 */
    public static void refreshAfterReset(MainActivity a) {
        refreshPttCard(a);
    }

    // ---- 音频 ----

    static final int REQUEST_RECORD_AUDIO = 4;
    /** 音频卡片：电平表（接收与发射电平）、接收/发射增益、发射超时与设置锁。 */
    public app.dmr.LevelMeterView levelMeter;
    public android.widget.SeekBar rxGainBar, txGainBar, totBar;
    public Switch lockSwitch;

    /** 启动时：申请录音权限，应用保存的增益与设置锁，搭建音频卡片。 */
    public static void setupAudio(MainActivity a) {
        // The permission request is asynchronous; the card is built regardless of the answer.
        if (a.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
        // The lock is restored before the bars are built, so a locked setting applies from the
        // first drag.
        a.prefs.locked = "1".equals(a.prefs.p.getString("settingsLocked", "0"));
        // Stored gains are applied before the bars exist, so audio starts at saved levels.
        applyGain(a);
        // AGC is applied from the stored flag; saveSetting changes it live later.
        a.audioEngine.agcEnabled = a.prefs.isAgc();
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = createCardBackground(a);
        bg.setCornerRadius(dp(a, 14));
        card.setBackground(bg);
        int pad = dp(a, 12);
        card.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(a);
        title.setText("音频");
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(textColor());
        card.addView(title);
        a.levelMeter = new app.dmr.LevelMeterView(a, a);
        card.addView(a.levelMeter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 32)));
        // 增益条：进度 0..60 即 -30..+30 dB；发射超时条：进度 0..570 即 30..600 秒（getPttTimeout 的范围）
        a.rxGainBar = addAudioBar(a, card, "接收增益", 0, 60, a.prefs.getIntPref(0, "rxDb") + 30);
        // Worked: rxDb -12 gives progress 18; txDb 0 gives 30, the middle of the bar.
        a.txGainBar = addAudioBar(a, card, "发射增益", 1, 60, a.prefs.getIntPref(0, "txDb") + 30);
        // Worked: a 180 s timeout gives progress 150; the null caption leaves only the value label
        // in that row.
        a.totBar = addAudioBar(a, card, null, 2, 570, a.prefs.getPttTimeout() - 30);
        a.lockSwitch = new Switch(a);
        a.lockSwitch.setText("锁定设置");
        a.lockSwitch.setTextColor(textColor());
        a.lockSwitch.setChecked(a.prefs.locked);
        // Dispatcher 22 leads to onSwitchChanged22, which stores the lock in memory and in
        // settings.
        a.lockSwitch.setOnCheckedChangeListener(new app.dmr.CheckedChangeDispatcher(a, 22));
        card.addView(a.lockSwitch);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 10);
        a.panel.addView(card, lp);
    }

    /** 一行标题与数值标签，下面一条 SeekBar，经 SeekBarDispatcher(mode) 保存与应用。 */
    static android.widget.SeekBar addAudioBar(MainActivity a, LinearLayout card, String caption, int mode, int max, int progress) {
        LinearLayout row = new LinearLayout(a);
        if (caption != null) {
            TextView name = new TextView(a);
            name.setText(caption);
            name.setTextColor(textColor());
            // Weight 1 lets the caption take the free width, pushing the value label to the right
            // edge.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        TextView label = new TextView(a);
        label.setTextColor(textColor());
        row.addView(label);
        card.addView(row);
        android.widget.SeekBar bar = new android.widget.SeekBar(a);
        bar.setMax(max);
        // Stored values outside the bar are clamped: +40 dB gives progress 70, shown as 60.
        bar.setProgress(Math.max(0, Math.min(max, progress)));
        app.dmr.SeekBarDispatcher listener = new app.dmr.SeekBarDispatcher(a, label, mode);
        bar.setOnSeekBarChangeListener(listener);
        // Calling the listener once by hand with fromUser false fills the value label before any
        // drag.
        listener.onProgressChanged(bar, bar.getProgress(), false);
        card.addView(bar);
        return bar;
    }

    /** PTT 按下的提示音（一声 ACK）；提示音在 arch-ptt-tone 线程上依次播放。 */
    public static void pttTone(MainActivity a) {
        // Tones play on the shared executor, so the calling thread, often the main thread, is not
        // held up.
        app.dmr.WorkerPool.executor.execute(new app.dmr.RepeatTone());
    }

    /** PTT 被拒绝或失败的提示音（两声 NACK）。 */
    public static void refusalTone(MainActivity a) {
        app.dmr.WorkerPool.executor.execute(new app.dmr.DoubleBeep());
    }

    // ---- APRS ----

    public app.dmr.AprsClient aprsClient;
    /**
     * Kept so onSaveClicked can dismiss the dialog after saving.
     */
    public android.app.AlertDialog aprsDialog;
    /** APRS 设置对话框的 SSID 与图标选项。 */
    static final String[] APRS_SSIDS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"};
    /**
     * Parallel with APRS_SYMBOL_NAMES: the spinner shows a name and its position picks the symbol
     * string stored.
     */
    static final String[] APRS_SYMBOLS = {"/>", "/-", "/[", "/k", "/b", "/y"};
    static final String[] APRS_SYMBOL_NAMES = {"汽车", "住宅", "步行", "卡车", "自行车", "天线"};

    static void buildAprsCard(MainActivity a) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground(a));
        card.setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8));
        TextView title = new TextView(a);
        title.setText("APRS-IS");
        title.setTextColor(textColor());
        card.addView(title);
        android.widget.Button settings = new android.widget.Button(a);
        settings.setText("APRS 设置");
        // ClickDispatcher 19 leads to onButtonClick19, which opens the settings dialog.
        settings.setOnClickListener(new app.dmr.ClickDispatcher(a, 19));
        card.addView(settings);
        a.panel.addView(card);
        // Applied once at startup so a stored enabled flag starts APRS without opening the dialog.
        applyAprs(a);
    }

    /** 按设置启停 APRS-IS：先停下旧的连接，打开时再登录并按间隔发信标。 */
    static void applyAprs(MainActivity a) {
        // The client is created once and reused, so stop below always acts on the running
        // instance.
        if (a.aprsClient == null) a.aprsClient = new app.dmr.AprsClient(a, a.prefs, new app.dmr.ActivityDispatcher(a, 9));
        // Always stopped first: disabled settings leave it stopped, enabled ones restart it with
        // the new values.
        a.aprsClient.stop();
        if (!a.prefs.isAprsEnabled()) return;
        // Location permission is only requested; the client starts either way, and
        // onRequestPermissionsResult restarts it once permission is granted.
        if (a.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        }
        a.aprsClient.start();
    }

    /** 位置权限（请求码 2，applyAprs 申请的）获准了精确或大致位置：像保存 APRS 设置那样重启 APRS，位置更新随之开始（不再申请权限）。 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Either fine or coarse location granted is enough; aprsClient exists because only
        // applyAprs requests code 2, after creating it.
        if (requestCode == 2 && java.util.Arrays.stream(grantResults).anyMatch(r -> r == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
            aprsClient.stop();
            aprsClient.start();
        }
    }

    static void showAprsDialog(MainActivity a) {
        Settings2 p = a.prefs;
        LinearLayout form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 8));
        android.widget.EditText server = aprsField(a, form, "服务器", p.p.getString("aprsServer", "asia.aprs2.net"));
        android.widget.EditText port = aprsField(a, form, "端口", "14580");
        // The port field is shown but not editable.
        port.setEnabled(false);
        // The APRS callsign defaults to the main callsign until one is saved.
        android.widget.EditText call = aprsField(a, form, "呼号", p.p.getString("aprsCallsign", p.getCallsign()));
        android.widget.Switch enable = new android.widget.Switch(a);
        enable.setText("启用 APRS");
        enable.setChecked(p.isAprsEnabled());
        form.addView(enable);
        android.widget.EditText passcode = aprsField(a, form, "验证码", app.dmr.AprsClient.aprsPasscode(call.getText().toString()));
        // The passcode is shown read-only; it was computed from the callsign when the dialog
        // opened.
        passcode.setEnabled(false);
        call.addTextChangedListener(new app.dmr.TextWatcherAdapter(0, passcode));
        android.widget.EditText comment = aprsField(a, form, "注释", p.p.getString("aprsComment", ""));
        android.widget.Spinner ssid = new android.widget.Spinner(a);
        ssid.setAdapter(new android.widget.ArrayAdapter<>(a, android.R.layout.simple_spinner_item, APRS_SSIDS));
        // A stored SSID not in the list gives -1, clamped to 0, so the first entry is selected;
        // the default is "9".
        ssid.setSelection(Math.max(0, java.util.Arrays.asList(APRS_SSIDS).indexOf(p.p.getString("aprsSsid", "9").trim())));
        form.addView(ssid);
        android.widget.Spinner symbol = new android.widget.Spinner(a);
        symbol.setAdapter(new android.widget.ArrayAdapter<>(a, android.R.layout.simple_spinner_item, APRS_SYMBOL_NAMES));
        symbol.setSelection(Math.max(0, java.util.Arrays.asList(APRS_SYMBOLS).indexOf(p.p.getString("aprsSymbol", "/>").trim())));
        form.addView(symbol);
        // Interval defaults to 300 s and is edited as a number.
        android.widget.EditText interval = aprsField(a, form, "间隔（秒）", String.valueOf(p.getIntPref(300, "aprsInterval")));
        interval.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        android.widget.Button save = new android.widget.Button(a);
        save.setText("保存");
        // The listener holds the views and reads them only when Save is clicked, so edits up to
        // that moment count.
        save.setOnClickListener(new app.dmr.SaveClickListener(a, server, port, call, enable, passcode, comment, APRS_SSIDS, ssid, APRS_SYMBOLS, symbol, interval));
        form.addView(save);
        // The dialog has no buttons of its own; the Save button inside the form does the work.
        a.aprsDialog = new android.app.AlertDialog.Builder(a).setTitle("APRS 设置").setView(form).show();
    }

    static android.widget.EditText aprsField(MainActivity a, LinearLayout form, String hint, String value) {
        android.widget.EditText e = new android.widget.EditText(a);
        e.setHint(hint);
        e.setText(value);
        form.addView(e);
        return e;
    }

    // ---- 身份与激活状态 ----

    static final int REQUEST_IDENTITY = 7;
    public TextView identityView;
    public Switch activationSwitch;
    public TextView activationData;
    public TextView activationMax;
    public LinearLayout activationContent;

    static void buildIdentityCard(MainActivity a) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground(a));
        card.setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8));
        a.identityView = new TextView(a);
        a.identityView.setTextColor(textColor());
        card.addView(a.identityView);
        android.widget.Button open = new android.widget.Button(a);
        open.setText("身份注册 / 恢复");
        // MainClickListener 0 opens the identity screen (onPrimaryClick); 1 on the refresh button
        // re-queries activation (onSecondaryClick).
        open.setOnClickListener(new app.dmr.MainClickListener(a, 0));
        card.addView(open);
        a.activationContent = new LinearLayout(a);
        a.activationContent.setOrientation(LinearLayout.VERTICAL);
        // Hidden until the first activation reply arrives.
        a.activationContent.setVisibility(View.GONE);
        a.activationSwitch = new Switch(a);
        a.activationData = new TextView(a);
        a.activationMax = new TextView(a);
        a.activationData.setTextColor(textColor());
        a.activationMax.setTextColor(textColor());
        a.activationContent.addView(a.activationSwitch);
        a.activationContent.addView(a.activationData);
        a.activationContent.addView(a.activationMax);
        card.addView(a.activationContent);
        android.widget.Button refresh = new android.widget.Button(a);
        refresh.setText("刷新激活状态");
        refresh.setOnClickListener(new app.dmr.MainClickListener(a, 1));
        card.addView(refresh);
        a.panel.addView(card);
        // The identity line is drawn from settings first, then the activation query starts in the
        // background.
        refreshIdentity(a);
        fetchActivation(a);
    }

    static void refreshIdentity(MainActivity a) {
        Settings2 p = a.prefs;
        String call = p.getCallsign();
        // An empty callsign shows "unregistered"; the NXDN ID part appears only when it is above
        // 0.
        a.identityView.setText(call.isEmpty() ? "身份：未登记"
                : "身份：" + call + " · DMR ID " + p.getDmrId() + " · ESSID " + p.getEssid() + (p.getNxdnId() > 0 ? " · NXDN ID " + p.getNxdnId() : ""));
    }

    /** 在后台向身份服务查询本呼号的激活状态，应答交给 showActivationResult。 */
    static void fetchActivation(MainActivity a) {
        String call = a.prefs.getCallsign();
        int dmrId = a.prefs.getDmrId();
        // Values are read on the calling thread; with no callsign no request is made and the
        // activation block stays hidden.
        if (call.isEmpty()) return;
        newWorkerThread(() -> {
            String text;
            try {
                org.json.JSONObject body = new org.json.JSONObject().put("callsign", call).put("dmrId", dmrId);
                // postApi runs on the worker because it blocks on the network.
                text = IdentityActivity.postApi("status", body).toString();
            } catch (Exception e) {
                // A failure becomes an {"error": ...} object with the message quoted, so
                // showActivationResult parses it like a real reply and shows the error.
                text = "{\"error\":" + org.json.JSONObject.quote(IdentityActivity.messageOf(e)) + "}";
            }
            // The task is built on the worker with the views and reply text; it runs on the main
            // thread below.
            app.dmr.ApkDownloadTask task = new app.dmr.ApkDownloadTask(a, a.activationSwitch, a.activationData, a.activationMax, a.activationContent, text);
            runOnUi(a, () -> {
                // The old listener is removed so the programmatic setChecked inside task.run is
                // not treated as a user toggle; the wrapping listener is installed afterwards.
                a.activationSwitch.setOnCheckedChangeListener(null);
                task.run();
                a.activationSwitch.setOnCheckedChangeListener(new app.dmr.CheckChangeListener(task, null));
            });
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the identity screen refreshes the card and re-queries
        // activation.
        if (requestCode == REQUEST_IDENTITY && resultCode == RESULT_OK) {
            refreshIdentity(this);
            fetchActivation(this);
        }
    }

    // ---- YSF、P25、NXDN ----

    public app.dmr.YsfClient ysfClient;
    public app.dmr.P25Client p25Client;
    public app.dmr.NxdnClient nxdnClient;
    /** 各模式卡片的服务器行与连接按钮（protocol 2 YSF，3 P25，5 NXDN）。 */
    public final java.util.HashMap<Integer, TextView> modeServerViews = new java.util.HashMap<>();
    /**
     * onModeState relabels these buttons by protocol.
     */
    public final java.util.HashMap<Integer, TextView> modeLinkButtons = new java.util.HashMap<>();
    /** 正在发射的模式（0 无，2 YSF，3 P25，5 NXDN）与麦克风帧的编码状态，都在 txLock 下改。 */
    public volatile int txProtocol;
    /**
     * Guards txProtocol, txFrames, txFill and txPcm; startTx, the sample handlers and runTask4 all
     * take it.
     */
    final Object txLock = new Object();
    /**
     * txFrames counts frames sent this transmission, the YSF header and NXDN first frame counting
     * as 1; txFill is how many samples txPcm holds.
     */
    int txFrames, txFill;
    /**
     * Sized for the largest block: YSF uses 800, NXDN 640 and P25 160 samples.
     */
    short[] txPcm = new short[800];
    /**
     * Both encoders are created lazily on the first transmission of their mode.
     */
    P25Vocoder p25Encoder;
    NxdnCodec nxdnEncoder;

    /** 建 YSF、P25、NXDN 卡片与各自的客户端；模式与自动连接都打开的模式在后台连接。 */
    public static void startProtoModes(MainActivity a) {
        a.ysfClient = new app.dmr.YsfClient();
        // Callback modes 5 YSF, 6 P25, 7 NXDN; NXDN shares mode 7 with DMR, like the talker rows.
        a.ysfClient.listener = new app.dmr.RadioCallbacks(a, 5);
        a.p25Client = new app.dmr.P25Client();
        a.p25Client.callbacks = new app.dmr.RadioCallbacks(a, 6);
        a.nxdnClient = new app.dmr.NxdnClient();
        a.nxdnClient.callback = new app.dmr.RadioCallbacks(a, 7);
        // Click indices 14, 15, 16 lead to onButtonClick14-16, the connect toggles.
        addModeCard(a, 2, "YSF", 14);
        addModeCard(a, 3, "P25", 15);
        addModeCard(a, 5, "NXDN", 16);
        // Each mode connects at startup only when both its mode switch and its auto switch are
        // stored as "1".
        if (isAutoMode(a, "Ysf")) linkMode(a, 2);
        if (isAutoMode(a, "P25")) linkMode(a, 3);
        if (isAutoMode(a, "Nxdn")) linkMode(a, 5);
    }

    static boolean isAutoMode(MainActivity a, String mode) {
        // Keys are built from the name: "Ysf" reads modeYsf and autoYsf; a missing key counts as
        // off here.
        return "1".equals(a.prefs.p.getString("mode" + mode, "0")) && "1".equals(a.prefs.p.getString("auto" + mode, "0"));
    }

    /** 模式开关：关闭即断开，打开时像启动时一样按自动连接开关连接。 */
    static void switchMode(MainActivity a, int protocol, String mode, boolean checked) {
        // Turning off always disconnects; turning on connects only when the auto flag is also set.
        if (!checked) unlinkMode(a, protocol);
        else if (isAutoMode(a, mode)) linkMode(a, protocol);
    }

    /** 卡片：标题、服务器、连接状态、讲话人（YSF 用 primary 行，P25 / NXDN 共用 tertiary 行）、连接与按住讲话按钮；按 show* 键登记并显示或隐藏。 */
    static void addModeCard(MainActivity a, int protocol, String title, int click) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground(a));
        int pad = dp(a, 12);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 10);
        a.panel.addView(card, lp);
        // Protocols other than 2 and 3 use the NXDN key.
        String show = protocol == 2 ? "showYsf" : protocol == 3 ? "showP25" : "showNxdn";
        // Registered so saveSetting can show or hide this card when its show switch changes.
        a.modeCards.put(show, card);
        // A missing key shows the card.
        card.setVisibility("1".equals(a.prefs.p.getString(show, "1")) ? View.VISIBLE : View.GONE);
        cardText(a, card, title, 16, true);
        a.modeServerViews.put(protocol, cardText(a, card, "服务器：" + modeServer(a, protocol)[1], 13, false));
        a.modeStateViews.put(protocol, cardText(a, card, "未连接", 13, false));
        // YSF always gets its own talker rows; P25 and NXDN get them only when none exist yet, so
        // with a DMR card they reuse the DMR rows, and without one NXDN reuses P25's.
        if (protocol == 2) {
            a.primaryStateView = cardText(a, card, "空闲", 13, false);
            a.primaryCallView = cardText(a, card, "等待呼叫", 15, true);
        } else if (a.tertiaryStateView == null) {
            a.tertiaryStateView = cardText(a, card, "空闲", 13, false);
            a.tertiaryCallView = cardText(a, card, "等待呼叫", 15, true);
        }
        LinearLayout row = new LinearLayout(a);
        card.addView(row);
        android.widget.Button link = new android.widget.Button(a);
        link.setText("连接");
        // The connect button's click index picks which protocol onButtonClickN toggles.
        link.setOnClickListener(new app.dmr.ClickDispatcher(a, click));
        row.addView(link);
        a.modeLinkButtons.put(protocol, link);
        android.widget.Button ptt = new android.widget.Button(a);
        ptt.setText("按住讲话");
        // Touch, not click, so press and release start and stop transmission.
        ptt.setOnTouchListener((v, e) -> onModePttTouch(a, protocol, e));
        row.addView(ptt);
    }

    static TextView cardText(MainActivity a, LinearLayout card, String text, int sp, boolean bold) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(textColor());
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        // 2 dp vertical padding, tighter than the header lines.
        tv.setPadding(0, dp(a, 2), 0, dp(a, 2));
        card.addView(tv);
        return tv;
    }

    /** 所选服务器 {id, 名称, 主机, 端口}：按 ysfServer / p25Server / nxdnServer 的 id 找，找不到用第一行。 */
    public static String[] modeServer(MainActivity a, int protocol) {
        // Protocol 2 reads the YSF table, 3 the P25 table, anything else the NXDN table.
        String[][] rows = protocol == 2 ? app.dmr.ConfigUtils.servers : protocol == 3 ? app.dmr.P25Util.servers : app.dmr.ServerList.defaultServers;
        String id = a.prefs.p.getString(protocol == 2 ? "ysfServer" : protocol == 3 ? "p25Server" : "nxdnServer", "").trim();
        for (String[] row : rows) {
            // Ids match case-insensitively.
            if (row[0].equalsIgnoreCase(id)) return row;
        }
        // A missing or unknown id falls back to the first row; the table needs at least one row.
        return rows[0];
    }

    static int modePort(String[] row, int def) {
        try {
            // Surrounding spaces are trimmed: " 42000 " gives 42000.
            return Integer.parseInt(row[3].trim());
        } catch (Throwable e) {
            // Any failure, including a row too short to have column 3, returns the default.
            return def;
        }
    }

    /** 服务器 id 最后一个 '-' 之后的数字（NXDN-46002 → 46002）：NXDN 的目标组、P25 的通话组。 */
    static int modeNumber(String[] row) {
        // Everything after the last dash with non-digits removed: "TG-91a" gives 91; an id without
        // a dash is taken whole.
        String digits = row[0].substring(row[0].lastIndexOf('-') + 1).replaceAll("[^0-9]", "");
        try {
            // No digits gives 0; a number too large for int fails to parse and also gives 0.
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (Throwable e) {
            return 0;
        }
    }

    /** 连接在后台线程里做（connect 会阻塞）：ActionRunnable 15 YSF，16 P25，17 NXDN。 */
    public static void linkMode(MainActivity a, int protocol) {
        TextView server = a.modeServerViews.get(protocol);
        // The server row is updated before connecting so the card names the server being tried.
        if (server != null) server.setText("服务器：" + modeServer(a, protocol)[1]);
        // Connecting blocks, so it runs on a worker: ActionRunnable 15, 16 or 17 picks
        // runAction15-17.
        newWorkerThread(new app.dmr.ActionRunnable(a, protocol == 2 ? 15 : protocol == 3 ? 16 : 17)).start();
    }

    /** 断开也在后台线程（NXDN 要发 NXDNU）：MainActivityAction 15 YSF，16 P25，17 NXDN。 */
    public static void unlinkMode(MainActivity a, int protocol) {
        // Disconnect also runs on a worker, through MainActivityAction 15, 16 or 17.
        newWorkerThread(new app.dmr.MainActivityAction(a, protocol == 2 ? 15 : protocol == 3 ? 16 : 17)).start();
    }

    static void toggleMode(MainActivity a, int protocol, boolean linked) {
        if (linked) unlinkMode(a, protocol);
        else linkMode(a, protocol);
    }

    static boolean onModePttTouch(MainActivity a, int protocol, android.view.MotionEvent e) {
        int action = e.getActionMasked();
        boolean down = action == android.view.MotionEvent.ACTION_DOWN;
        // Moves and other events are consumed but ignored; only down, up and cancel act.
        if (!down && action != android.view.MotionEvent.ACTION_UP && action != android.view.MotionEvent.ACTION_CANCEL) return true;
        if (protocol == 2) {
            if (down) pttDownYsf(a); else pttUpYsf(a);
        } else if (protocol == 3) {
            if (down) pttDownP25(a); else pttUpP25(a);
        } else {
            if (down) pttDownNxdn(a); else pttUpNxdn(a);
        }
        // Returning true consumes every event, so the button never receives a click.
        return true;
    }

    /** 开始发射：记下模式、清编码状态，麦克风帧交给 ActivityDispatcher（4 YSF，6 P25，8 NXDN）。 */
    static void startTx(MainActivity a, int protocol, int samplesMode) {
        synchronized (a.txLock) {
            // One transmission across all modes: if any mode is already transmitting, this press
            // does nothing.
            if (a.transmitting) return;
            a.transmitting = true;
            a.txProtocol = protocol;
            // Frame count and fill restart, so a header or first frame is sent again and no
            // leftover samples are reused.
            a.txFrames = 0;
            a.txFill = 0;
        }
        // The tone is queued after the lock is released.
        pttTone(a);
        // The dispatcher mode routes mic frames to onSamplesMode4, 6 or 8.
        if (a.audioEngine != null) a.audioEngine.startMicDefault(new app.dmr.ActivityDispatcher(a, samplesMode));
    }

    /** 松开：停麦克风，结束帧在后台线程发出（RunnableDispatcher 4）。 */
    static void stopTx(MainActivity a, int protocol) {
        // Only the protocol that started can stop: releasing P25 while YSF transmits does nothing.
        if (a.txProtocol != protocol) return;
        if (a.audioEngine != null) a.audioEngine.stopMic();
        // transmitting clears here, but txProtocol stays until runTask4 takes it under the lock
        // and sends the end frame.
        a.transmitting = false;
        // The end frame goes out on a worker.
        newWorkerThread(new app.dmr.RunnableDispatcher(a, 4)).start();
    }

    public static void pttDownYsf(MainActivity a) {
        if (a.ysfClient != null && a.ysfClient.isConnected()) startTx(a, 2, 4);
        else refusalTone(a);
    }

    public static void pttUpYsf(MainActivity a) {
        stopTx(a, 2);
    }

    public static void pttDownP25(MainActivity a) {
        if (a.p25Client != null && a.p25Client.isConnected()) startTx(a, 3, 6);
        else refusalTone(a);
    }

    public static void pttUpP25(MainActivity a) {
        stopTx(a, 3);
    }

    public static void pttDownNxdn(MainActivity a) {
        // NXDN checks its linked field rather than an isConnected method.
        if (a.nxdnClient != null && a.nxdnClient.linked) startTx(a, 5, 8);
        else refusalTone(a);
    }

    public static void pttUpNxdn(MainActivity a) {
        stopTx(a, 5);
    }

    /** YSFD 数据包的网络头：网关、源、目的（ALL）呼号各 10 字节，计数字节（bit 0 为结束）。 */
    static byte[] ysfPacket(app.dmr.YsfClient c, int counter, boolean end) {
        // Fixed 155-byte packet; only the header fields are written here, the codec fills the
        // rest.
        byte[] p = new byte[155];
        System.arraycopy("YSFD".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, p, 0, 4);
        // Gateway and source callsigns are both the local callsign; destination is "ALL".
        System.arraycopy(app.dmr.YsfClient.padCallsign(c.myCallsign), 0, p, 4, 10);
        System.arraycopy(app.dmr.YsfClient.padCallsign(c.myCallsign), 0, p, 14, 10);
        System.arraycopy(app.dmr.YsfClient.padCallsign("ALL"), 0, p, 24, 10);
        // Counter byte: frame 5 without end gives (5<<1)|0 = 10; frame 130 wraps with &0x7F to 2,
        // giving 4; end adds 1.
        p[34] = (byte) (((counter & 0x7F) << 1) | (end ? 1 : 0));
        return p;
    }

    /** 头帧与结束帧的呼号数据：源 10 字节 + 目的 10 字节。 */
    static byte[] ysfCalls(app.dmr.YsfClient c) {
        byte[] calls = new byte[20];
        System.arraycopy(app.dmr.YsfClient.padCallsign(c.myCallsign), 0, calls, 0, 10);
        System.arraycopy(app.dmr.YsfClient.padCallsign("ALL"), 0, calls, 10, 10);
        return calls;
    }

    /** 头帧之后每 800 个样本（100 ms）编一帧 YSF 语音。 */
    static void ysfTxSamples(MainActivity a, short[] samples) {
        app.dmr.YsfClient c = a.ysfClient;
        byte[] calls = ysfCalls(c);
        // The first batch of each transmission sends a header with counter 0, then counts it as
        // frame 1.
        if (a.txFrames == 0) {
            byte[] p = ysfPacket(c, 0, false);
            if (c.codec.encodeHeader(0, true, calls, p)) c.sendPacket(p);
            a.txFrames = 1;
        }
        for (short sample : samples) {
            a.txPcm[a.txFill++] = sample;
            // 800 samples at 8 kHz is 100 ms; leftovers stay in txPcm for the next callback.
            if (a.txFill < 800) continue;
            a.txFill = 0;
            byte[] p = ysfPacket(c, a.txFrames, false);
            // The voice frame number cycles 0..7: txFrames 1 gives 0, 8 gives 7, 9 gives 0 again.
            if (c.codec.encodeVoice(p, calls, a.txPcm, (a.txFrames - 1) & 7)) c.sendPacket(p);
            a.txFrames++;
        }
    }

    /** 每 160 个样本编一个 IMBE 帧，按 P25Client 的模板依次放进 0x62..0x73 记录；0x65 带通话组，0x66 带本机 ID。 */
    static void p25TxSamples(MainActivity a, short[] samples) {
        // Created on the first P25 transmission and kept for later ones.
        if (a.p25Encoder == null) a.p25Encoder = new P25Vocoder();
        for (short sample : samples) {
            a.txPcm[a.txFill++] = sample;
            if (a.txFill < 160) continue;
            a.txFill = 0;
            // 18 record templates are used in turn: txFrames 21 gives k = 3.
            int k = a.txFrames % 18;
            // The template is cloned so the shared template array stays unchanged.
            byte[] record = app.dmr.P25Client.initFrames[k].clone();
            byte[] imbe = new byte[11];
            a.p25Encoder.encode(imbe, java.util.Arrays.copyOf(a.txPcm, 160));
            // The 11 IMBE bytes go at frameLengths[k] within that record.
            System.arraycopy(imbe, 0, record, app.dmr.P25Client.frameLengths[k], 11);
            // Record 3 carries the talkgroup from the server id, record 4 the local DMR ID.
            if (k == 3) putUnitId(record, modeNumber(modeServer(a, 3)));
            if (k == 4) putUnitId(record, a.prefs.getDmrId());
            a.p25Client.sendPacket(record);
            a.txFrames++;
        }
    }

    static void putUnitId(byte[] record, int id) {
        // 24-bit big-endian into bytes 1..3: 1234567 (0x12D687) gives 0x12, 0xD6, 0x87; bits above
        // 24 are dropped.
        record[1] = (byte) (id >> 16);
        record[2] = (byte) (id >> 8);
        record[3] = (byte) id;
    }

    /** 先发首帧，之后每 640 个样本编四个 7 字节帧放进 frameBuffer，发一个 NXDND 语音帧。 */
    static void nxdnTxSamples(MainActivity a, short[] samples) {
        app.dmr.NxdnClient c = a.nxdnClient;
        if (a.nxdnEncoder == null) a.nxdnEncoder = new NxdnCodec();
        // The first call of each transmission sends a non-final frame before any voice, then
        // counts it.
        if (a.txFrames == 0) {
            c.sendPacket(c.buildFrame(false));
            a.txFrames = 1;
        }
        for (short sample : samples) {
            a.txPcm[a.txFill++] = sample;
            // 640 samples are four 160-sample blocks, 80 ms at 8 kHz.
            if (a.txFill < 640) continue;
            a.txFill = 0;
            for (int k = 0; k < 4; k++) {
                byte[] ambe = new byte[7];
                // Block k uses samples k*160 to k*160+159 and fills bytes k*7 to k*7+6 of the
                // client's frame buffer.
                a.nxdnEncoder.encode(ambe, java.util.Arrays.copyOfRange(a.txPcm, k * 160, k * 160 + 160));
                System.arraycopy(ambe, 0, c.frameBuffer, k * 7, 7);
            }
            // After all four blocks are in frameBuffer, one non-final frame is built and sent.
            c.sendPacket(c.buildFrame(false));
            a.txFrames++;
        }
    }

    static String modeCallsign(MainActivity a, String key) {
        String v = a.prefs.p.getString(key, "");
        // A per-mode callsign is trimmed and uppercased; missing or blank falls back to the main
        // callsign.
        return v != null && !v.trim().isEmpty() ? v.trim().toUpperCase(java.util.Locale.US) : a.prefs.getCallsign();
    }

    // ---- DMR ----

    /** BrandMeister 链路；dmrLinkState 是 HBP 的状态码（0 空闲，1 登录中，2 已连接，3 失败），dmrLinkText 是它的说明。 */
    public volatile app.dmr.HbpClient dmrClient;
    /**
     * Created in buildDmrCard; disconnectDmr and DmrListener use it to record calls.
     */
    public app.dmr.RadioCallbacks dmrCallbacks;
    public volatile int dmrLinkState;
    public volatile String dmrLinkText = "未连接";
    public TextView dmrLinkView, dmrTgView, dmrTitleView;
    public LinearLayout dmrTgList;
    public android.widget.Button dmrPttButton;
    /**
     * Separate from transmitting: it marks DMR's own transmission, so onSamplesMode1 and pttUpDmr
     * act only for DMR.
     */
    public volatile boolean dmrTransmitting;
    /** 发射时攒够 60 ms（480 个样本）再编码。 */
    final short[] dmrMicFrame = new short[480];
    /**
     * Samples gathered in dmrMicFrame so far; pttDownDmr resets it.
     */
    int dmrMicFill;

    /** 启动时：显示 DMR 时搭卡片，DMR 模式与自动连接都打开时登录 BM 主站。 */
    public static void startDmr(MainActivity a) {
        // With digital display off no card is built, dmrLinkView stays null, and onSwitchChanged19
        // then never auto-connects.
        if (!a.prefs.isShowDigital()) return;
        buildDmrCard(a);
        if (isAutoDmr(a)) connectDmr(a);
    }

    /** DMR 模式、自动连接 DMR 与自动连接 BM（autoBm）都打开。 */
    static boolean isAutoDmr(MainActivity a) {
        // All four must be on: modeDigital, dmrAuto and autoBm default to on, the digital auto
        // flag comes from Settings2.
        return "1".equals(a.prefs.p.getString("modeDigital", "1")) && a.prefs.isAutoDigital()
                && "1".equals(a.prefs.p.getString("dmrAuto", "1")) && "1".equals(a.prefs.p.getString("autoBm", "1"));
    }

    /** DMR 卡片：主站、链路、通话组、接收状态与讲话人（dmrNameForId 带国家或地区）、连接/断开/按住发射、通话组列表。 */
    static void buildDmrCard(MainActivity a) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground(a));
        int pad = dp(a, 12);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 12);
        a.panel.addView(card, lp);
        // Registered under showBm, so that switch shows or hides this card.
        a.modeCards.put("showBm", card);
        card.setVisibility(a.prefs.isShowBm() ? View.VISIBLE : View.GONE);
        // The title is updated by saveServerChoice when another BM server is picked.
        a.dmrTitleView = cardText(a, card, "DMR · BrandMeister " + a.prefs.getBmServerName(), 16, false);
        a.dmrTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        a.dmrLinkView = cardText(a, card, "", 14, false);
        a.dmrTgView = cardText(a, card, "", 14, false);
        // The tertiary rows are assigned here unconditionally, so P25 and NXDN cards built later
        // reuse them.
        a.tertiaryStateView = cardText(a, card, "", 14, false);
        a.tertiaryCallView = cardText(a, card, "", 18, false);
        LinearLayout buttons = new LinearLayout(a);
        card.addView(buttons);
        android.widget.Button connect = new android.widget.Button(a);
        connect.setText("连接");
        connect.setOnClickListener(new app.dmr.ClickDispatcher(a, 8));
        buttons.addView(connect);
        android.widget.Button disconnect = new android.widget.Button(a);
        disconnect.setText("断开");
        disconnect.setOnClickListener(new app.dmr.ClickDispatcher(a, 9));
        buttons.addView(disconnect);
        a.dmrPttButton = new android.widget.Button(a);
        a.dmrPttButton.setText("按住发射");
        // Returning false lets the button keep its normal pressed look; the FMO and D-Star buttons
        // consume the events instead.
        a.dmrPttButton.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) pttDownDmr(a);
            else if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP || e.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) pttUpDmr(a);
            return false;
        });
        buttons.addView(a.dmrPttButton);
        a.dmrTgList = new LinearLayout(a);
        a.dmrTgList.setOrientation(LinearLayout.VERTICAL);
        card.addView(a.dmrTgList);
        for (app.dmr.Talkgroup tg : dmrTalkgroups(a)) {
            TextView row = cardText(a, a.dmrTgList, tg.id + "  " + tg.name, 14, false);
            // ClickHandler mode 1 leads to onTalkgroupClick for that talkgroup.
            row.setOnClickListener(new app.dmr.ClickHandler(a, tg, 1));
        }
        a.dmrCallbacks = new app.dmr.RadioCallbacks(a, 7);
        new app.task.WorkerTask(17, a.dmrCallbacks).run();
        // The link row is drawn once from the initial state before any connection.
        runAction10(a);
        // Highlights the stored talkgroup in the freshly built list.
        showDmrTalkgroup(a);
    }


    /** 设置 "bmTalkgroups" 的 "id:name,…"；没存过时用 Settings2 迁移写入的默认列表。 */
    static java.util.ArrayList<app.dmr.Talkgroup> dmrTalkgroups(MainActivity a) {
        java.util.ArrayList<app.dmr.Talkgroup> list = new java.util.ArrayList<>();
        // Entries are comma-separated "id:name": "91:World,abc:x,9" gives (91, World) and (9,
        // empty name); "abc" is skipped.
        for (String item : a.prefs.p.getString("bmTalkgroups", "460451:哈市组,46001:中国组,46002:二区组,46020:广州组").split(",")) {
            int colon = item.indexOf(':');
            try {
                // An entry without a colon is all id with an empty name; both parts are trimmed.
                list.add(new app.dmr.Talkgroup(Integer.parseInt((colon < 0 ? item : item.substring(0, colon)).trim()), colon < 0 ? "" : item.substring(colon + 1).trim()));
            } catch (NumberFormatException ignored) {
                // 不是数字的项不列出
            }
        }
        return list;
    }

    /** 通话组行与列表里当前组的高亮。 */
    static void showDmrTalkgroup(MainActivity a) {
        int tg = a.prefs.getBmTg();
        String name = "";
        // With duplicate ids the last matching name wins.
        for (app.dmr.Talkgroup t : dmrTalkgroups(a)) if (t.id == tg) name = t.name;
        if (a.dmrTgView != null) a.dmrTgView.setText("通话组：" + tg + " " + name);
        if (a.dmrTgList == null) return;
        for (int i = 0; i < a.dmrTgList.getChildCount(); i++) {
            TextView row = (TextView) a.dmrTgList.getChildAt(i);
            // A row is highlighted when its text starts with the id and a space, so talkgroup 46
            // does not highlight row 460451.
            row.setTextColor(row.getText().toString().startsWith(tg + " ") ? accentColor() : textColor());
        }
    }

    /** 换通话组：存入 "bmTg"，已登录时 HbpClient 发 RPTO 附着新组。 */
    public static void setTalkGroup(MainActivity a, int tg) {
        // Stored as text; connectDmr reads it back for the next login's options.
        a.prefs.putPref("bmTg", String.valueOf(tg));
        app.dmr.HbpClient c = a.dmrClient;
        // A live client switches at once; without one the new group waits for the next login.
        if (c != null) c.setTalkGroup(tg);
        showDmrTalkgroup(a);
    }

    /**
     * 登录所选 BM 主站（Settings2 bmServerKey → ServerDirectory 行的主机与端口）：中继 ID 为 BM ID 后接两位
     * ESSID，时隙 2，登录选项附着当前通话组；语音按 33 字节整帧交给 Md380Vocoder。
     */
    public static void connectDmr(MainActivity a) {
        // Any earlier client is torn down first, so two logins never run together.
        disconnectDmr(a);
        Settings2 s = a.prefs;
        int id = s.getBmId();
        // No BM ID means failed state 3 with a hint, shown through runAction10, and no network
        // traffic.
        if (id <= 0) {
            a.dmrLinkState = 3;
            a.dmrLinkText = "请先填写 BM ID";
            runAction10(a);
            return;
        }
        // The BM server row comes from the directory by stored key: column 2 host, column 3 port.
        String[] row = app.dmr.ServerDirectory.findServerById(s.getBmServerKey());
        int tg = s.getBmTg();
        DmrListener listener = new DmrListener(a);
        // Repeater id is BM ID times 100 plus ESSID: 1234567 with ESSID 5 gives 123456705; slot 2
        // and the current talkgroup go into the options; listener.client lets callbacks from older
        // clients be ignored.
        a.dmrClient = listener.client = new app.dmr.HbpClient(row[2], Integer.parseInt(row[3].trim()), id * 100 + s.getEssid(), id, tg, id,
                2, 1, s.getBmCallsign(), s.getBmPassword(), "TS2=" + tg + ";", true, listener);
        a.dmrClient.connect();
    }

    /** 断开：RPTCL 在工作线程里发出。 */
    public static void disconnectDmr(MainActivity a) {
        app.dmr.HbpClient c = a.dmrClient;
        // Nothing to do without a client.
        if (c == null) return;
        // A transmission in progress is released first, so its terminator goes out while the
        // client is still set.
        if (a.dmrTransmitting) pttUpDmr(a);
        // A received call still in progress is recorded with 0 seconds.
        if (a.dmrCallStart > 0L) a.dmrCallbacks.saveRecording(0, 0);
        // Nulled before the network disconnect, so callbacks from the old client fail the client
        // check and runAction11 will not reconnect it.
        a.dmrClient = null;
        // Disconnect runs on a worker.
        newWorkerThread(c::disconnect).start();
        a.dmrLinkState = 0;
        a.dmrLinkText = "已断开";
        // The link row is redrawn on the main thread whatever thread called this.
        runOnUi(a, new app.dmr.ActionRunnable(a, 10));
    }

    /** XLX 融合直连与 BM 共用的 Md380Vocoder（Md380Vocoder.instance，只建一次）。 */
    static com.z3.dmr.net.vocoder.Md380Vocoder dmrVocoder(MainActivity a) {
        // One class-level lock guards creation, so DMR and XLX decoding share a single instance
        // created on first use.
        synchronized (com.z3.dmr.net.vocoder.Md380Vocoder.instanceLock) {
            if (com.z3.dmr.net.vocoder.Md380Vocoder.instance == null) {
                com.z3.dmr.net.vocoder.Md380Vocoder.instance = new com.z3.dmr.net.vocoder.Md380Vocoder(a);
            }
            return com.z3.dmr.net.vocoder.Md380Vocoder.instance;
        }
    }

    /** 按下发射：新的语音流先发 LC 头，话筒帧经 onSamplesMode1 编码发出。 */
    public static void pttDownDmr(MainActivity a) {
        app.dmr.HbpClient c = a.dmrClient;
        // Refused without a logged-in client: toast plus refusal tone.
        if (c == null || !c.isLoggedIn()) {
            showToast(a, "DMR 未连接");
            refusalTone(a);
            return;
        }
        // A second press while DMR already transmits is ignored.
        if (a.dmrTransmitting) return;
        pttTone(a);
        // Fill is reset so samples left from the previous transmission are not sent.
        a.dmrMicFill = 0;
        // Both flags are set: dmrTransmitting for DMR's own frames, transmitting to block other
        // modes and mute DMR receive.
        a.dmrTransmitting = true;
        a.transmitting = true;
        // A new stream is started on the client before mic frames arrive.
        c.startHandshake();
        // Dispatcher mode 1 routes mic frames to onSamplesMode1.
        a.audioEngine.startMic(new app.dmr.ActivityDispatcher(a, 1), android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION, 0, false);
        if (a.dmrPttButton != null) a.dmrPttButton.setText("发射中…");
    }

    /** 松开发射：停话筒，发结束帧。 */
    public static void pttUpDmr(MainActivity a) {
        if (!a.dmrTransmitting) return;
        // Cleared first so onSamplesMode1 drops frames still arriving from the mic.
        a.dmrTransmitting = false;
        a.audioEngine.stopMic();
        a.transmitting = false;
        app.dmr.HbpClient c = a.dmrClient;
        // The terminator goes out only if a client still exists; samples left in a partial frame
        // are discarded.
        if (c != null) c.sendTerminator();
        if (a.dmrPttButton != null) a.dmrPttButton.setText("按住发射");
    }

    /** BM HbpClient 的回调（在它的工作线程里调用）：状态、讲话人、语音与通话结束。 */
    static final class DmrListener implements app.dmr.ProtocolListener {
        final MainActivity a;
        app.dmr.HbpClient client;

        DmrListener(MainActivity a) {
            this.a = a;
        }

        @Override
        public void onIncomingCall(int callerId, int targetId) {
            // A new received call is handed to the shared radio callbacks with the caller id.
            a.dmrCallbacks.onReceiveStart(callerId);
        }

        @Override
        public void onSessionStats(int srcId, int dstId, int durationSec) {
            // The client reports a finished call with its duration, recorded through the same
            // callbacks.
            a.dmrCallbacks.saveRecording(srcId, durationSec);
        }

        @Override
        public void onMessage(String msg) {
            appendLog(a, "DMR " + msg);
        }

        /** 每次状态变化都从这里来；与主站失去联系（“正在重连”）时 5 秒后重新登录。 */
        @Override
        public void onError(int status, String reason) {
            // Callbacks from a replaced or disconnected client are ignored.
            if (client != a.dmrClient) return;
            a.dmrLinkState = status;
            a.dmrLinkText = reason;
            // The link row is redrawn on the main thread via ActionRunnable 10.
            runOnUi(a, new app.dmr.ActionRunnable(a, 10));
            // State 1 (logging in) updates the link row but is not written to the log.
            if (status != 1) appendLog(a, "DMR " + reason);
            // A failure during a received call records it with 0 seconds.
            if (status == 3 && a.dmrCallStart > 0L) a.dmrCallbacks.saveRecording(0, 0);
            // Only failures whose reason mentions reconnecting schedule runAction11 after 5 s;
            // other failures stay failed.
            if (status == 3 && reason.contains("重连")) a.handler.postDelayed(new app.dmr.ActionRunnable(a, 11), 5000L);
        }

        /** 一帧 33 字节语音：本机不在发射、扬声器归 DMR 时解码成 480 个样本播放。 */
        @Override
        public void onPacket(byte[] data) {
            // Frames are dropped for stale clients, while this device transmits, or when DMR
            // receive is disabled.
            if (client != a.dmrClient || isTransmitting(a) || !isDmrEnabled(a)) return;
            // DMR claims or renews the speaker before the mute check, so it keeps ownership even
            // while muted.
            noteModeActivity(a, 7);
            // Decoding happens only when DMR owns the speaker and output is not muted.
            if (!isModeAudible(a, 7) || isAudioMuted(a) || a.audioEngine == null) return;
            com.z3.dmr.net.vocoder.Md380Vocoder vocoder = dmrVocoder(a);
            short[] pcm;
            synchronized (vocoder) {
                // Decoding holds the shared vocoder's monitor, the same one the encoder takes.
                pcm = vocoder.decode(data);
            }
            // A frame the vocoder cannot decode returns null and is skipped.
            if (pcm != null) a.audioEngine.writeProcessed(pcm);
        }
    }

    // ---- FMO 模拟互联 ----

    public FmoClient fmoClient;
    /** FmoListener 的状态：0 未连接，1 注册/登录中，2 已连接，3 失败重连中。 */
    public volatile int fmoState;
    /**
     * Written by onFmoState on the client's thread and shown by runAction20.
     */
    public volatile String fmoStateText = "未连接";
    public volatile String fmoTalker = "";
    /**
     * Replaced as a whole list, never changed in place, so the main thread reads a complete list.
     */
    public volatile java.util.List<String> fmoRooms = java.util.Collections.emptyList();
    public TextView fmoStateView, fmoTalkerView;
    public LinearLayout fmoStationList, fmoUserList, fmoRoomList;
    public android.widget.Button fmoConnectButton, fmoPttButton;

    /** 搭 FMO 卡片（按 showAnalog 显示或隐藏），showAnalog、modeAnalog 与 autoAnalog 都打开时自动连接。 */
    public static void startFmo(MainActivity a) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground(a));
        int pad = dp(a, 12);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 8);
        a.panel.addView(card, lp);
        // Registered under showAnalog for saveSetting.
        a.modeCards.put("showAnalog", card);
        card.setVisibility(a.prefs.isShowAnalog() ? View.VISIBLE : View.GONE);
        cardText(a, card, "FMO 模拟互联", 16, false).setTypeface(Typeface.DEFAULT_BOLD);
        a.fmoStateView = cardText(a, card, "FMO：未连接", 14, false);
        LinearLayout row = new LinearLayout(a);
        card.addView(row);
        a.fmoConnectButton = new android.widget.Button(a);
        a.fmoConnectButton.setText("连接");
        // ClickDispatcher 21 connects or disconnects depending on whether a client exists.
        a.fmoConnectButton.setOnClickListener(new app.dmr.ClickDispatcher(a, 21));
        row.addView(a.fmoConnectButton);
        a.fmoPttButton = new android.widget.Button(a);
        a.fmoPttButton.setText("按住发射");
        a.fmoPttButton.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) pttDownAnalog(a);
            else if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP || e.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) pttUpAnalog(a);
            // Consumes every touch event, so no click is delivered to this button.
            return true;
        });
        row.addView(a.fmoPttButton);
        a.fmoTalkerView = cardText(a, card, "", 14, false);
        cardText(a, card, "在线电台", 14, false).setTypeface(Typeface.DEFAULT_BOLD);
        a.fmoStationList = new LinearLayout(a);
        a.fmoStationList.setOrientation(LinearLayout.VERTICAL);
        card.addView(a.fmoStationList);
        cardText(a, card, "在线用户", 14, false).setTypeface(Typeface.DEFAULT_BOLD);
        a.fmoUserList = new LinearLayout(a);
        a.fmoUserList.setOrientation(LinearLayout.VERTICAL);
        card.addView(a.fmoUserList);
        cardText(a, card, "网络房间", 14, false).setTypeface(Typeface.DEFAULT_BOLD);
        a.fmoRoomList = new LinearLayout(a);
        a.fmoRoomList.setOrientation(LinearLayout.VERTICAL);
        card.addView(a.fmoRoomList);
        // Auto-connect requires the card shown plus the analog mode and auto switches, all
        // defaulting to on.
        if (a.prefs.isShowAnalog() && "1".equals(a.prefs.p.getString("modeAnalog", "1")) && "1".equals(a.prefs.p.getString("autoAnalog", "1"))) connectFmo(a);
    }


    /** 以设置里的呼号与 DMR ID 连接 FMO；密钥与证书缓存在 getFilesDir()。 */
    public static void connectFmo(MainActivity a) {
        // Only one client at a time; a second connect is ignored.
        if (a.fmoClient != null) return;
        String call = a.prefs.getCallsign();
        if (call.isEmpty()) {
            // Without a callsign the state is set to 0 with a hint instead of starting a client.
            a.onFmoState(0, "请先设置呼号");
            return;
        }
        // The client is handed this activity as its listener, so every onFmo* callback below comes
        // from it.
        a.fmoClient = new FmoClient(a.getFilesDir(), call, a.prefs.getDmrId(), a);
        a.fmoClient.start();
        // The FMO row is redrawn so the button shows disconnect immediately.
        a.handler.post(new app.dmr.ActionRunnable(a, 20));
    }

    public static void disconnectFmo(MainActivity a) {
        FmoClient c = a.fmoClient;
        // Nulled before stop, so a callback during stop sees no current client.
        a.fmoClient = null;
        if (c != null) c.stop();
        // 清空这条连接的在线电台、用户与房间（排在已发出的列表更新之后）
        a.onFmoOnline(java.util.Collections.emptyList());
        a.onFmoAppOnline(java.util.Collections.emptyList());
        a.onRooms("[]");
    }

    /** 模拟互联按住发射：麦克风 8 kHz 帧经 onSamplesDefault 写入 pcmBuffer 后 sendPcm（FMO/RAW）。 */
    public static void pttDownAnalog(MainActivity a) {
        FmoClient c = a.fmoClient;
        if (c == null || a.fmoState != 2) {
            showToast(a, "FMO 未连接");
            refusalTone(a);
            return;
        }
        // Bytes left from an earlier transmission are discarded.
        c.pcmBuffer.reset();
        pttTone(a);
        a.transmitting = true;
        // Dispatcher mode 5 routes mic frames to onSamplesDefault.
        a.audioEngine.startMic(new app.dmr.ActivityDispatcher(a, 5), android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION, 0, false);
        if (a.fmoPttButton != null) a.fmoPttButton.setText("发射中…");
    }

    public static void pttUpAnalog(MainActivity a) {
        // Guarded by the shared transmitting flag; releasing only stops the mic, with no end
        // frame.
        if (!a.transmitting) return;
        a.audioEngine.stopMic();
        a.transmitting = false;
        if (a.fmoPttButton != null) a.fmoPttButton.setText("按住发射");
    }

    @Override
    public void onFmoState(int state, String msg) {
        // Called on the client's thread: fields are written first, then the row redraw is posted.
        fmoState = state;
        fmoStateText = msg;
        handler.post(new app.dmr.ActionRunnable(this, 20));
    }

    @Override
    public void onFmoOnline(java.util.List users) {
        // ActivityRunnable mode 0 redraws the station list on the main thread; apps below use mode
        // 1 for the user list.
        handler.post(new app.dmr.ActivityRunnable(this, users, 0));
    }

    @Override
    public void onFmoAppOnline(java.util.List apps) {
        handler.post(new app.dmr.ActivityRunnable(this, apps, 1));
    }

    /** 8 kHz 语音（FMO/RAW 的 PCM、ADPCM、Opus 与 8 kHz 中继）送扬声器。 */
    @Override
    public void onFmoVoice(int relaySrcUid, String relaySrcName, short[] pcm8k) {
        // Dropped when receive is off, output muted, or any mode is transmitting.
        if (!rxAudioEnabled || outputMuted || transmitting) return;
        audioEngine.writeProcessed(pcm8k);
        // The talker is updated from the relay name on every frame; showFmoTalker posts only when
        // it changes.
        showFmoTalker(relaySrcName);
    }

    /** 48 kHz 中继语音走 hqAudio 播放。 */
    @Override
    public void onHqVoice(int from, String name, short[] pcm) {
        if (!rxAudioEnabled || outputMuted || transmitting) return;
        // startPlayback is called for every frame, followed by queueing the samples.
        hqAudio.startPlayback();
        hqAudio.enqueuePlayback(pcm);
        showFmoTalker(name);
    }

    void showFmoTalker(String name) {
        // String.valueOf turns a null name into the text "null".
        String n = String.valueOf(name);
        // Unchanged talkers post nothing, avoiding a redraw per frame.
        if (n.equals(fmoTalker)) return;
        fmoTalker = n;
        handler.post(new app.dmr.RunnableDispatcher(this, 5));
    }

    @Override
    public void onFmoLog(String msg) {
        appendLog(this, msg);
    }

    /** 房间列表：JSON 数组，或逗号分隔。 */
    @Override
    public void onRooms(String roomsCsv) {
        java.util.ArrayList<String> rooms = new java.util.ArrayList<>();
        try {
            // Tried as a JSON array of strings first.
            for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(roomsCsv).getAsJsonArray()) rooms.add(e.getAsString());
        } catch (RuntimeException notJson) {
            // Any parse failure falls back to comma splitting: "a, b,,c" gives a, b and c.
            for (String s : roomsCsv.split(",")) if (!s.trim().isEmpty()) rooms.add(s.trim());
        }
        // Swapped in whole, then the room rows are redrawn on the main thread.
        fmoRooms = rooms;
        handler.post(new app.dmr.ActionRunnable(this, 21));
    }

    // ---- 网络对讲房间：卡片、连接、PTT 与双工呼叫 ----

    public LinearLayout roomCard, roomUsersView, roomCallRow;
    public Switch roomSwitch;
    public android.widget.EditText roomServerField;
    public TextView roomChannelView, roomTalkerView, roomFloorView, roomCallView;
    public android.widget.Button roomPttButton, roomAcceptButton, roomHangupButton;
    public app.dmr.RingtonePlayer ringtone;
    /** 双工呼叫状态（onDuplexCallState）：0 无，1 通话中，2 来电，3 正在呼叫。 */
    public volatile int roomCallState;
    /**
     * Empty text hides the call row in refreshCallRow.
     */
    public String roomCallText = "";
    /**
     * One instance so removeCallbacks always finds the queued heartbeat.
     */
    public final Runnable roomHeartbeat = new app.dmr.ActionRunnable(this, 22);
    /** 房间发射的麦克风：HqAudio 的 48 kHz 采样凑满 960 个（20 ms）编一帧 Opus。 */
    public final app.dmr.AudioSink roomMicSink = samples -> onRoomMic(this, samples);
    /**
     * 960 samples at 48 kHz are 20 ms, one Opus frame.
     */
    final short[] roomMicFrame = new short[960];
    int roomMicFill;

    /** 启动时：搭房间卡片，建 DuplexCallClient；网络对讲与自动连接都打开时加入房间。 */
    static void startRoom(MainActivity a) {
        // The client gets callback mode 3, which routes room events back here.
        a.duplexClient = new DuplexCallClient(a);
        a.duplexClient.listener = new app.dmr.RadioCallbacks(a, 3);
        // 48 kHz encoder shared by every room transmission.
        a.roomEncoder = new FmoOpus(48000);
        // The channel line shows the saved room before any join.
        a.channelName = a.prefs.getNetRoom();
        buildRoomCard(a);
        // Joins at startup only when network mode and auto-join are both on; both default off.
        if ("1".equals(a.prefs.p.getString("modeNetwork", "0")) && "1".equals(a.prefs.p.getString("autoNetwork", "0"))) connectRoom(a);
    }

    static void buildRoomCard(MainActivity a) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground(a));
        card.setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8));
        a.roomCard = card;
        // Registered under showNetwork; refreshControls also reapplies that setting.
        a.modeCards.put("showNetwork", card);
        a.roomSwitch = new Switch(a);
        a.roomSwitch.setText("网络对讲");
        a.roomSwitch.setTextColor(textColor());
        card.addView(a.roomSwitch);
        a.roomServerField = new android.widget.EditText(a);
        a.roomServerField.setHint("房间服务器（ws://地址:端口/路径）");
        // The field starts with the saved server; connectRoom saves whatever it holds when
        // joining.
        a.roomServerField.setText(a.prefs.p.getString("netServer", ""));
        a.roomServerField.setSingleLine(true);
        a.roomServerField.setTextColor(textColor());
        a.roomServerField.setHintTextColor(getIdleColor());
        card.addView(a.roomServerField);
        a.roomStatusView = cardText(a, card, "状态: 未连接");
        // Clicking the status row runs onButtonClick23: end call, leave, or join.
        a.roomStatusView.setOnClickListener(new app.dmr.ClickDispatcher(a, 23));
        a.roomChannelView = cardText(a, card, "");
        a.roomTalkerView = cardText(a, card, "讲话: —");
        a.roomFloorView = cardText(a, card, "发射权: —");
        a.roomCallRow = new LinearLayout(a);
        a.roomCallView = cardText(a, a.roomCallRow, "");
        a.roomAcceptButton = new android.widget.Button(a);
        a.roomAcceptButton.setText("接听");
        // The tags let onButtonClick24 tell accept and hang-up from user rows.
        a.roomAcceptButton.setTag("accept");
        a.roomAcceptButton.setOnClickListener(new app.dmr.ClickDispatcher(a, 24));
        a.roomCallRow.addView(a.roomAcceptButton);
        a.roomHangupButton = new android.widget.Button(a);
        // No text yet: refreshCallRow labels it reject or hang up by call state.
        a.roomHangupButton.setTag("hangup");
        a.roomHangupButton.setOnClickListener(new app.dmr.ClickDispatcher(a, 24));
        a.roomCallRow.addView(a.roomHangupButton);
        card.addView(a.roomCallRow);
        a.roomUsersView = new LinearLayout(a);
        a.roomUsersView.setOrientation(LinearLayout.VERTICAL);
        card.addView(a.roomUsersView);
        a.roomPttButton = new android.widget.Button(a);
        // Down and up or cancel drive the room PTT and then redraw the button; other events return
        // false.
        a.roomPttButton.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) pttDownNetwork(a);
            else if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP || e.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) pttUpNetwork(a);
            else return false;
            refreshControls(a);
            return true;
        });
        card.addView(a.roomPttButton);
        a.panel.addView(card);
        // The initial refresh runs before the switch has a listener, so setting its checked state
        // here triggers nothing.
        refreshControls(a);
        refreshChannelInfo(a);
        refreshCallRow(a);
        // The listener is attached last for the same reason.
        a.roomSwitch.setOnCheckedChangeListener(new app.dmr.CheckedChangeDispatcher(a, 28));
    }


    /** 加入设置里的房间（netServer、netRoom，账号用呼号、DMR ID、ESSID 与密码）；卡片上改过的服务器地址先保存。 */
    static void connectRoom(MainActivity a) {
        String url = a.roomServerField.getText().toString().trim();
        // Saved even when empty.
        a.prefs.putPref("netServer", url);
        // An empty address stops here with a hint; roomRunning is not set.
        if (url.isEmpty()) {
            setStatusText(a, "状态: 请先填写房间服务器地址");
            return;
        }
        // Intent to be joined is recorded before connecting, and auto-reconnect re-enabled.
        a.roomRunning = true;
        a.autoReconnect = true;
        a.linkSource = "network";
        a.channelName = a.prefs.getNetRoom();
        // Playback is started before joining so the first frame can play at once.
        a.roomPlayerReady = a.hqAudio.startPlayback();
        Settings2 p = a.prefs;
        // The room account uses the DMR ID, callsign, ESSID and password from settings.
        a.duplexClient.connect(url, a.channelName, p.getDmrId(), p.getCallsign(), null, p.getEssid(), p.getPassword());
    }

    /** 主动离开：不再重连。 */
    static void leaveRoom(MainActivity a) {
        // Cleared first so nothing restarts the link while it is torn down.
        a.roomRunning = false;
        // Any queued reconnect is cancelled and its counter reset.
        resetReconnectState(a);
        a.handler.removeCallbacks(a.roomHeartbeat);
        // The client is told to leave; the argument true is passed as is.
        a.duplexClient.leave(true);
    }

    /** 网络对讲的 PTT 按下：请求发射权，同时打开麦克风（获准后才编码发送）。 */
    public static void pttDownNetwork(MainActivity a) {
        DuplexCallClient c = a.duplexClient;
        if (c == null || !c.isSessionReady()) {
            showToast(a, "网络对讲未连接");
            refusalTone(a);
            return;
        }
        // The client is told first; in a duplex call that is all, since the call already owns the
        // mic.
        c.setPttPressed(true);
        if (c.duplex) return;
        // Pending until onDuplexEvent reports a grant or a refusal.
        a.transmitPending = true;
        if (a.roomFloorView != null) a.roomFloorView.setText("发射权: 请求中…");
        // The mic opens at once; onRoomMic throws samples away until the floor is granted.
        startRoomMic(a);
    }

    public static void pttUpNetwork(MainActivity a) {
        DuplexCallClient c = a.duplexClient;
        // In a duplex call a release is ignored; the call continues until hung up.
        if (c == null || c.duplex) return;
        c.setPttPressed(false);
        a.transmitting = false;
        a.transmitPending = false;
        // Only the room's own capture stops; HqAudio used by another mode is left alone.
        stopRoomMic(a);
        if (a.roomFloorView != null) a.roomFloorView.setText("发射权: —");
    }

    static void startRoomMic(MainActivity a) {
        // Fill reset so no leftover samples start the next frame.
        a.roomMicFill = 0;
        // A mic that fails to open only produces a toast; the pending state stays.
        if (!a.hqAudio.startMic(a.roomMicSink)) showToast(a, "麦克风打开失败");
    }

    /** 只停房间自己的采集，别的模式正在用 HqAudio 时不动。 */
    static void stopRoomMic(MainActivity a) {
        // Identity check against the single roomMicSink instance, so another mode's capture sink
        // is never stopped here.
        if (a.hqAudio.sink == a.roomMicSink) a.hqAudio.stopMic();
    }

    /** hq-mic 线程：持有发射权或双工通话中才编码发送。 */
    static void onRoomMic(MainActivity a, short[] samples) {
        DuplexCallClient c = a.duplexClient;
        FmoOpus enc = a.roomEncoder;
        // Without a grant or duplex call samples are dropped and the fill reset, so a partial
        // frame never mixes into the next granted transmission.
        if (c == null || enc == null || !(c.duplex || c.pttGranted)) {
            a.roomMicFill = 0;
            return;
        }
        for (short sample : samples) {
            a.roomMicFrame[a.roomMicFill++] = sample;
            // With 480-sample callbacks every second callback completes a frame and sends it.
            if (a.roomMicFill == a.roomMicFrame.length) {
                a.roomMicFill = 0;
                byte[] packet = enc.encode(a.roomMicFrame);
                // A frame the encoder returns as null is skipped.
                if (packet != null) c.sendAudio(packet);
            }
        }
    }

    static void setRoomTalker(MainActivity a, String callsign) {
        // Null is stored as empty; an empty talker shows a dash.
        a.roomTalker = callsign == null ? "" : callsign;
        if (a.roomTalkerView != null) a.roomTalkerView.setText("讲话: " + (a.roomTalker.isEmpty() ? "—" : a.roomTalker));
    }

    /** 在线用户一行一个，点别人即发起双工呼叫。 */
    static void refreshRoomUsers(MainActivity a) {
        if (a.roomUsersView == null) return;
        a.roomUsersView.removeAllViews();
        // The local id marks the own row; without a client it is 0.
        int self = a.duplexClient == null ? 0 : a.duplexClient.localDmrId;
        for (Object o : a.onlineUsers) {
            app.dmr.UserPresence u = (app.dmr.UserPresence) o;
            TextView row = cardText(a, a.roomUsersView, u.callsign + " (" + u.dmrId + ")" + (u.dmrId == self ? " · 本机" : " · 点击呼叫"));
            // The UserPresence tag lets onButtonClick24 start a call to that user.
            row.setTag(u);
            row.setOnClickListener(new app.dmr.ClickDispatcher(a, 24));
        }
    }

    static void refreshCallRow(MainActivity a) {
        if (a.roomCallRow == null) return;
        a.roomCallView.setText(a.roomCallText);
        // The row is shown whenever there is call text, including the end-of-call message.
        a.roomCallRow.setVisibility(a.roomCallText.isEmpty() ? View.GONE : View.VISIBLE);
        // Accept only while ringing; hang-up whenever any call state is active.
        a.roomAcceptButton.setVisibility(a.roomCallState == 2 ? View.VISIBLE : View.GONE);
        a.roomHangupButton.setVisibility(a.roomCallState == 0 ? View.GONE : View.VISIBLE);
        // While ringing hang-up rejects, otherwise it ends the call.
        a.roomHangupButton.setText(a.roomCallState == 2 ? "拒绝" : "挂断");
    }

    // ---- 设置与服务器列表 ----

    /** 服务器种类沿用 ServerDownloader 的 kind：0 BM 主控，1 XLX/D-Star，3 NXDN，4 P25，5 YSF（2 是 NXDN.csv）；6 为 XLX 模块。 */
    static final String[] SERVER_TITLES = {"BM 主控", "XLX 反射器", "", "NXDN 反射器", "P25 反射器", "YSF 服务器", "XLX 模块"};
    /** 各表下载后缓存的原始 JSON（prefs "arch"），启动时按同一个解析器读回。 */
    static final String[] SERVER_JSON_KEYS = {"dmrServersJson", "dstarServersJsonV2", null, "nxdnServersJson", "p25ServersJson", "ysfServersJson"};
    /** 选中的服务器 id 存在这些键里。 */
    static final String[] SERVER_KEYS = {"bmServerKey", "dstarServer", null, "nxdnServer", "p25Server", "ysfServer", "dstarModule"};
    /** 手动添加的服务器（四栏 {id, name, host, port}），与下载的表合并，放在最前。 */
    static final String[] CUSTOM_KEYS = {"dmrCustomServers", null, null, "nxdnCustomServers", "p25CustomServers", "ysfCustomServers"};
    /** 设置页的 "1"/"0" 开关：下标即 CheckedChangeDispatcher 的编号；null 的编号是别处卡片上的开关。 */
    static final String[] SETTING_KEYS = {"showDigital", "showBm", "showAnalog", "showDstar", "showYsf", "showP25", "showNxdn",
            "showNetwork", "showNetRadio", "showNotify", "autoDigital", "autoBm", "autoAnalog", "autoDstar", "autoYsf", "autoP25",
            "autoNxdn", "autoNetwork", "agc", "modeDigital", "modeAnalog", "modeYsf", null, "modeP25", null, null, null, "modeNxdn"};
    /**
     * Parallel with SETTING_KEYS: the null slots 22 and 24-26 are the audio lock and the external
     * PTT switches, built on their own cards.
     */
    static final String[] SETTING_LABELS = {"显示 DMR 数字", "显示 BrandMeister", "显示模拟", "显示 D-Star / XLX", "显示 YSF", "显示 P25",
            "显示 NXDN", "显示网络接入", "显示网络电台", "通知提醒", "自动连接 DMR", "自动连接 BM", "自动连接模拟", "自动连接 D-Star",
            "自动连接 YSF", "自动连接 P25", "自动连接 NXDN", "自动连接网络接入", "自动增益（AGC）", "DMR 数字模式", "模拟互联模式",
            "YSF 模式", null, "P25 模式", null, null, null, "NXDN 模式"};

    /** DMR ID → 呼号表。 */
    public app.dmr.ContactsCache contacts;
    /** 各模式的面板按 show* 键登记在这里，设置开关改变时跟着显示或隐藏。 */
    public final java.util.HashMap<String, View> modeCards = new java.util.HashMap<>();
    /**
     * serverCard null means refreshServerCard returns early.
     */
    public LinearLayout serverCard, settingsCard;
    /**
     * Two summary lines: list sizes and ID-table sizes.
     */
    public TextView listsView, idTablesView;
    /** 服务器卡片上每种服务器一行（下标同 kind）。 */
    public final TextView[] serverViews = new TextView[7];
    /**
     * Atomic because download threads increment it concurrently.
     */
    public final java.util.concurrent.atomic.AtomicInteger downloadsDone = new java.util.concurrent.atomic.AtomicInteger();
    /** 正在选择或编辑的服务器种类。 */
    public int serverKind;
    /**
     * Kept so openServerInput can dismiss the picker before opening its form.
     */
    public android.app.AlertDialog serverDialog;

    /** 启动：读回缓存的服务器列表与 ID 表，本进程第一次时在后台下载全部列表。 */
    public static void startSettingsAndServers(MainActivity a) {
        // XLX servers load through their own loader; the other kinds come from cached JSON below.
        app.dmr.ReflectorRegistry.loadServers(a);
        for (int kind : new int[]{0, 3, 4, 5}) {
            // Cached JSON for kinds 0, 3, 4 and 5; empty or unparsable text leaves the built-in
            // table in place.
            String[][] rows = parseServerTable(kind, a.prefs.p.getString(SERVER_JSON_KEYS[kind], ""));
            if (rows != null && rows.length > 0) setServerTable(kind, rows);
        }
        // Custom servers go to the front of every table before any card shows them.
        mergeCustomServers(a);
        java.io.File csv = new java.io.File(a.getFilesDir(), "NXDN.csv");
        // The NXDN ID table is optional; read errors are ignored and the table stays as it was.
        if (csv.exists()) {
            try { app.dmr.RadioIdTable.loadCallsigns(csv); } catch (java.io.IOException ignored) { }
        }
        // Built before the cards, because refreshServerCard locks its entries to count them.
        a.contacts = new app.dmr.ContactsCache(a);
        buildServerCard(a);
        buildSettingsCard(a);
        // The contact table loads on a worker; completion refreshes the card through
        // RunnableDispatcher 0.
        newWorkerThread(new app.dmr.ContactsLoadTask(a.contacts, new app.dmr.RunnableDispatcher(a, 0), 0)).start();
        // A process-wide static, so recreating the activity does not download the lists again; it
        // is set before the downloads start.
        if (!app.dmr.ServerList.initialized) {
            app.dmr.ServerList.initialized = true;
            downloadServerLists(a);
        }
    }

    /** 后台下载六项列表（BM、XLX、NXDN.csv、NXDN、P25、YSF），每项完成后刷新卡片。 */
    public static void downloadServerLists(MainActivity a) {
        // Kinds 0..5 including 2, the NXDN ID table, which has no server table of its own.
        for (int kind = 0; kind <= 5; kind++) {
            // Each download is told its kind and finishes through RunnableDispatcher 0, counting
            // in downloadsDone.
            newWorkerThread(new app.dmr.ServerDownloader(a.getApplicationContext(), new app.dmr.RunnableDispatcher(a, 0), kind)).start();
        }
    }

    public static String[][] serverTable(int kind) {
        // Kinds 5, 2 and 6 all land on the default branch, the YSF table.
        switch (kind) {
            case 0: return app.dmr.ServerDirectory.servers;
            case 1: return app.dmr.ReflectorRegistry.servers;
            case 3: return app.dmr.ServerList.defaultServers;
            case 4: return app.dmr.P25Util.servers;
            default: return app.dmr.ConfigUtils.servers;
        }
    }

    static void setServerTable(int kind, String[][] rows) {
        // Same default branch as serverTable, so reading and writing a kind always hit the same
        // table.
        switch (kind) {
            case 0: app.dmr.ServerDirectory.servers = rows; break;
            case 1: app.dmr.ReflectorRegistry.servers = rows; break;
            case 3: app.dmr.ServerList.defaultServers = rows; break;
            case 4: app.dmr.P25Util.servers = rows; break;
            default: app.dmr.ConfigUtils.servers = rows; break;
        }
    }

    static String[][] parseServerTable(int kind, String json) {
        // Each kind uses its own parser; a null result means invalid data.
        switch (kind) {
            case 0: return app.dmr.ServerDirectory.parseServers(json);
            case 1: return app.dmr.ReflectorRegistry.parseServers(json);
            case 3: return app.dmr.ServerList.parseServerJson(json);
            case 4: return app.dmr.P25Util.parseServerList(json);
            default: return app.dmr.ConfigUtils.parseServerList(json);
        }
    }

    /** 手动添加的服务器放到各表最前，同 id 的下载行让位。 */
    static synchronized void mergeCustomServers(MainActivity a) {
        for (int kind : new int[]{0, 3, 4, 5}) {
            // Custom entries parse with the kind's normal parser; missing text returns null and
            // leaves the table untouched.
            String[][] custom = parseServerTable(kind, a.prefs.p.getString(CUSTOM_KEYS[kind], ""));
            if (custom == null) continue;
            java.util.ArrayList<String[]> rows = new java.util.ArrayList<>(java.util.Arrays.asList(custom));
            // Downloaded rows follow the customs, minus any with a matching id: customs [X1] plus
            // table [x1, Y] give [X1, Y].
            for (String[] row : serverTable(kind)) {
                // Customs from an earlier merge are already in the table and match themselves
                // here, so repeated merges never duplicate them.
                if (findRow(custom, row[0]) == null) rows.add(row);
            }
            setServerTable(kind, rows.toArray(new String[0][]));
        }
    }

    static String[] findRow(String[][] rows, String id) {
        // First case-insensitive match by id; null when none.
        for (String[] row : rows) if (row[0].equalsIgnoreCase(id)) return row;
        return null;
    }

    /** 当前选中的服务器行；存的 id 不在表里时取第一行。 */
    public static String[] chosenServer(MainActivity a, int kind) {
        // BM rows come from the directory lookup by stored key.
        if (kind == 0) return app.dmr.ServerDirectory.findServerById(a.prefs.getBmServerKey());
        String[][] rows = serverTable(kind);
        // XLX reads its id through getDstarServer; the other kinds through SERVER_KEYS.
        String[] row = findRow(rows, kind == 1 ? a.prefs.getDstarServer() : a.prefs.p.getString(SERVER_KEYS[kind], ""));
        if (row != null) return row;
        // With no match each table's own clamp helper maps index 0 to a valid row; XLX takes row
        // 0.
        return rows[kind == 3 ? app.dmr.ServerList.clampIndex(0) : kind == 4 ? app.dmr.P25Util.clampServerIndex(0) : kind == 5 ? app.dmr.ConfigUtils.clampServerIndex(0) : 0];
    }

    /** 服务器行的端口：XLX 行的第 6 栏可能没有，默认 62130。 */
    static String serverAddress(int kind, String[] row) {
        // XLX rows keep the host in column 3 and the port in column 5 when present: a 5-column row
        // shows host:62130.
        if (kind == 1) return row[3] + ":" + (row.length > 5 ? row[5] : "62130");
        return row[2] + ":" + row[3];
    }

    static String serverLabel(int kind, String[] row) {
        return kind == 1 ? app.dmr.ReflectorRegistry.getServerLabel(row[0]) : row[1];
    }

    /** XLX 行的模块：{字母…} 与 “A  说明” 两个平行数组。 */
    static String[][] moduleChoices(String[] row) {
        // Columns 2 and 4 are optional; missing columns give no modules and no descriptions.
        String modules = row.length > 2 ? row[2] : "";
        String text = row.length > 4 ? row[4] : "";
        String[] ids = new String[modules.length()], labels = new String[modules.length()];
        for (int i = 0; i < modules.length(); i++) {
            ids[i] = String.valueOf(modules.charAt(i));
            labels[i] = ids[i];
            for (String line : text.split("\n")) {
                // A line "B=East" makes the label "B  East"; later matching lines overwrite
                // earlier ones. Example: modules "AB", text "A=Main" gives labels "A  Main" and
                // "B".
                if (line.startsWith(ids[i] + "=")) labels[i] = ids[i] + "  " + line.substring(2);
            }
        }
        return new String[][]{ids, labels};
    }

    static LinearLayout addCard(MainActivity a, String title) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = createCardBackground(a);
        // 14 dp corners; restyle copies the radius into repainted backgrounds.
        bg.setCornerRadius(dp(a, 14));
        card.setBackground(bg);
        // Compact look uses 10 dp padding, normal 14 dp.
        int pad = dp(a, isCompact(a) ? 10 : 14);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 10);
        a.panel.addView(card, lp);
        TextView head = cardText(a, card, title);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        return card;
    }

    static TextView cardText(MainActivity a, LinearLayout card, String text) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextColor(textColor());
        // Default text size and 3 dp vertical padding.
        tv.setPadding(0, dp(a, 3), 0, dp(a, 3));
        card.addView(tv);
        return tv;
    }

    static android.widget.Button cardButton(MainActivity a, LinearLayout row, String text, View.OnClickListener l) {
        android.widget.Button b = new android.widget.Button(a);
        b.setText(text);
        b.setOnClickListener(l);
        // Weight 1 with zero width gives every button in a row the same width.
        row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    /** 服务器卡片：各模式选中的服务器（点击打开选择框）、列表条数、刷新与设置按钮。 */
    static void buildServerCard(MainActivity a) {
        a.serverCard = addCard(a, "服务器");
        // Row order on the card: BM, XLX, module, YSF, NXDN, P25; slot 2 stays empty.
        for (int kind : new int[]{0, 1, 6, 5, 3, 4}) {
            a.serverViews[kind] = cardText(a, a.serverCard, "");
            // The module row opens the module picker; every other row opens the server picker for
            // its kind through ValueClickDispatcher 0.
            a.serverViews[kind].setOnClickListener(kind == 6 ? new app.dmr.ClickDispatcher(a, 2) : new app.dmr.ValueClickDispatcher(0, a, String.valueOf(kind)));
        }
        a.listsView = cardText(a, a.serverCard, "");
        a.idTablesView = cardText(a, a.serverCard, "");
        LinearLayout buttons = new LinearLayout(a);
        cardButton(a, buttons, "刷新列表", new app.dmr.ClickDispatcher(a, 1));
        cardButton(a, buttons, "设置", new app.dmr.ClickDispatcher(a, 0));
        a.serverCard.addView(buttons);
        refreshServerCard(a);
    }

    public static void refreshServerCard(MainActivity a) {
        if (a.serverCard == null) return;
        for (int kind : new int[]{0, 1, 3, 4, 5}) {
            String[] row = chosenServer(a, kind);
            // BM shows the stored server name rather than the row's own name.
            String label = kind == 0 ? a.prefs.getBmServerName() : serverLabel(kind, row);
            a.serverViews[kind].setText(SERVER_TITLES[kind] + "：" + label + "（" + serverAddress(kind, row) + "）");
        }
        String module = a.prefs.getDstarModule();
        String[][] modules = moduleChoices(chosenServer(a, 1));
        int at = java.util.Arrays.asList(modules[0]).indexOf(module);
        // A module missing from the reflector's list shows its bare letter.
        a.serverViews[6].setText(SERVER_TITLES[6] + "：" + (at >= 0 ? modules[1][at] : module));
        // The count line includes downloads finished so far.
        a.listsView.setText("服务器列表：BM " + serverTable(0).length + " · XLX " + serverTable(1).length + " · YSF " + serverTable(5).length
                + " · NXDN " + serverTable(3).length + " · P25 " + serverTable(4).length + "（下载结束 " + a.downloadsDone.get() + " 项）");
        int dmrIds;
        // Counted under the map's own monitor, like dmrNameForId's lookup.
        synchronized (a.contacts.entries) { dmrIds = a.contacts.entries.size(); }
        int nxdnIds;
        synchronized (app.dmr.RadioIdTable.lock) { nxdnIds = app.dmr.RadioIdTable.callsigns.size(); }
        a.idTablesView.setText("呼号库：DMR ID " + dmrIds + " 条 · NXDN ID " + nxdnIds + " 条");
    }

    /** 设置卡片（默认收起）：呼号、各开关、主题与紧凑外观。 */
    static void buildSettingsCard(MainActivity a) {
        a.settingsCard = addCard(a, "设置");
        // Hidden at start; onButtonClick0 toggles it.
        a.settingsCard.setVisibility(View.GONE);
        android.widget.EditText call = new android.widget.EditText(a);
        call.setHint("呼号");
        call.setSingleLine(true);
        call.setTextColor(textColor());
        call.setHintTextColor(getIdleColor());
        call.setText(a.prefs.getCallsign());
        // runAction1 reads this field on every change.
        a.inputField = call;
        // The uppercase watcher is added before the saving watcher.
        call.addTextChangedListener(new app.dmr.UppercaseWatcher(a));
        call.addTextChangedListener(new app.dmr.TextWatcherAdapter(1, new app.dmr.ActionRunnable(a, 1)));
        a.settingsCard.addView(call);
        for (int i = 0; i < SETTING_KEYS.length; i++) {
            // Null keys belong to switches on other cards and are skipped.
            if (SETTING_KEYS[i] == null) continue;
            Switch sw = new Switch(a);
            sw.setText(SETTING_LABELS[i]);
            sw.setTextColor(textColor());
            // Defaults: keys ending in "Network", showNetRadio and agc are off, everything else
            // on; autoNetwork reads "0", showYsf "1".
            String def = SETTING_KEYS[i].endsWith("Network") || "showNetRadio".equals(SETTING_KEYS[i]) || "agc".equals(SETTING_KEYS[i]) ? "0" : "1";
            sw.setChecked("1".equals(a.prefs.p.getString(SETTING_KEYS[i], def)));
            // Dispatcher index i leads to onSwitchChanged i, so this index must match SETTING_KEYS
            // order.
            sw.setOnCheckedChangeListener(new app.dmr.CheckedChangeDispatcher(a, i));
            a.settingsCard.addView(sw);
        }
        android.widget.RadioGroup themes = new android.widget.RadioGroup(a);
        themes.setOrientation(LinearLayout.HORIZONTAL);
        String[] names = {"浅色", "深色", "霓虹"}, values = {"light", "dark", "neon"};
        for (int i = 0; i < 3; i++) {
            android.widget.RadioButton rb = new android.widget.RadioButton(a);
            // RadioGroup.check needs an id, so each button gets a generated one.
            rb.setId(View.generateViewId());
            rb.setText(names[i]);
            rb.setTextColor(textColor());
            themes.addView(rb);
            // The current theme is checked before the listener is attached, so building the card
            // does not call applyLook.
            if (values[i].equals(theme)) themes.check(rb.getId());
            // ToggleDispatcher 0..2 leads to onToggleChanged0..2.
            rb.setOnCheckedChangeListener(new app.dmr.ToggleDispatcher(a, i));
        }
        a.settingsCard.addView(themes);
        Switch compactSwitch = new Switch(a);
        compactSwitch.setText("紧凑外观");
        compactSwitch.setTextColor(textColor());
        compactSwitch.setChecked(compact);
        // Index 3 leads to onToggleChanged3.
        compactSwitch.setOnCheckedChangeListener(new app.dmr.ToggleDispatcher(a, 3));
        a.settingsCard.addView(compactSwitch);
    }

    /** 存一个 "1"/"0" 开关；show* 同时显示或隐藏登记的模式面板。 */
    static void saveSetting(MainActivity a, int index, boolean checked) {
        // Every switch stores "1" or "0".
        a.prefs.putPref(SETTING_KEYS[index], checked ? "1" : "0");
        // AGC applies to the running engine at once.
        if ("agc".equals(SETTING_KEYS[index])) a.audioEngine.agcEnabled = checked;
        View card = a.modeCards.get(SETTING_KEYS[index]);
        // Only show* keys register cards, so other switches find nothing here.
        if (card != null) card.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    /** 存主题或紧凑外观后马上换上：文字与卡片底色按新主题重设，背景重绘。 */
    static void applyLook(MainActivity a, String key, String value) {
        // The old text and card colours are taken before the theme changes, so restyle can find
        // views still painted with them.
        int oldText = textColor();
        int oldCard = createCardBackground(a).getColor().getDefaultColor();
        a.prefs.putPref(key, value);
        // Reloads the statics the colour helpers read.
        loadTheme(a);
        // Walks the whole view tree from the root.
        restyle(a, a.root, oldText, oldCard);
        // Compact look changes the panel padding too.
        int pad = dp(a, isCompact(a) ? 18 : 24);
        a.panel.setPadding(pad, pad, pad, pad);
    }

    static void restyle(MainActivity a, View v, int oldText, int oldCard) {
        // Only views with exactly the old text colour are repainted; accent or status colours are
        // kept.
        if (v instanceof TextView && ((TextView) v).getCurrentTextColor() == oldText) ((TextView) v).setTextColor(textColor());
        if (v.getBackground() instanceof GradientDrawable) {
            GradientDrawable old = (GradientDrawable) v.getBackground();
            // Cards are recognised by their old fill colour; the new background keeps the old
            // corner radius.
            if (old.getColor() != null && old.getColor().getDefaultColor() == oldCard) {
                GradientDrawable bg = createCardBackground(a);
                bg.setCornerRadius(old.getCornerRadius());
                v.setBackground(bg);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) restyle(a, ((ViewGroup) v).getChildAt(i), oldText, oldCard);
        }
        // Every view is invalidated, which also redraws the grid background in the new theme.
        v.invalidate();
    }

    /** 打开服务器选择框：输入关键字筛选（ListRefreshTask），点选即保存（DialogClickListener 0）。 */
    public static void openServerPicker(MainActivity a, int kind) {
        String[][] rows = serverTable(kind);
        String[] ids = new String[rows.length], labels = new String[rows.length];
        String[] current = chosenServer(a, kind);
        int position = 0;
        for (int i = 0; i < rows.length; i++) {
            ids[i] = rows[i][0];
            labels[i] = serverLabel(kind, rows[i]);
            // Identity comparison: it finds the row when chosenServer returns the table's own
            // array, otherwise position stays 0.
            if (rows[i] == current) position = i;
        }
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        android.widget.EditText filter = new android.widget.EditText(a);
        filter.setHint("输入关键字筛选");
        filter.setSingleLine(true);
        box.addView(filter);
        // XLX has no custom-server key, so it gets no add or edit buttons.
        if (kind != 1) {
            LinearLayout buttons = new LinearLayout(a);
            cardButton(a, buttons, "手动添加", new app.dmr.ClickDispatcher(a, 3));
            cardButton(a, buttons, "编辑当前", new app.dmr.ClickDispatcher(a, 4));
            box.addView(buttons);
        }
        java.util.ArrayList<String> items = new java.util.ArrayList<>();
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(a, android.R.layout.simple_list_item_1, items);
        // serverKind is set before the dialog, so click, add and edit all act on this kind.
        a.serverKind = kind;
        // DialogClickListener 0 leads to onChoiceClick with the parallel ids and labels.
        a.serverDialog = new android.app.AlertDialog.Builder(a).setTitle("选择" + SERVER_TITLES[kind])
                .setView(box).setAdapter(adapter, new app.dmr.DialogClickListener(a, ids, labels, 0))
                .setNegativeButton("取消", null).show();
        // The refresh task fills the list from labels, filtered by the text field, and scrolls to
        // the current server.
        app.dmr.ListRefreshTask refresh = new app.dmr.ListRefreshTask(filter, new java.util.ArrayList<Integer>(), items, labels, position, adapter, a.serverDialog.getListView());
        filter.addTextChangedListener(new app.dmr.TextWatcherAdapter(1, refresh));
        // Run once by hand to fill the list before any typing.
        refresh.run();
    }

    /** XLX 模块选择框。 */
    public static void openModulePicker(MainActivity a) {
        String[][] modules = moduleChoices(chosenServer(a, 1));
        // Kind 6 saves to the dstarModule key.
        a.serverKind = 6;
        a.serverDialog = new android.app.AlertDialog.Builder(a).setTitle("选择" + SERVER_TITLES[6])
                .setItems(modules[1], new app.dmr.DialogClickListener(a, modules[0], modules[1], 0))
                .setNegativeButton("取消", null).show();
    }

    /** 四栏服务器对话框（编号、名称、地址、端口）：edit 时填入当前选中的服务器。 */
    public static void openServerInput(MainActivity a, boolean edit) {
        // The picker is closed before this form opens.
        if (a.serverDialog != null) a.serverDialog.dismiss();
        // Editing fills the four fields from the current row's first four columns; adding starts
        // blank.
        String[] row = edit ? chosenServer(a, a.serverKind) : new String[]{"", "", "", ""};
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        String[] hints = {"编号", "名称", "地址", "端口"};
        android.widget.EditText[] fields = new android.widget.EditText[4];
        for (int i = 0; i < 4; i++) {
            fields[i] = new android.widget.EditText(a);
            fields[i].setHint(hints[i]);
            fields[i].setSingleLine(true);
            fields[i].setText(row[i]);
            box.addView(fields[i]);
        }
        // Only digits can be typed for the port.
        fields[3].setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // InputDialogListener mode 0 adds, mode 1 edits the current server.
        a.serverDialog = new android.app.AlertDialog.Builder(a).setTitle((edit ? "编辑" : "添加") + SERVER_TITLES[a.serverKind]).setView(box)
                .setPositiveButton("保存", new app.dmr.InputDialogListener(a, fields[0], fields[1], fields[2], fields[3], edit ? 1 : 0))
                .setNegativeButton("取消", null).show();
    }

    /** 存手动输入的服务器（replaceId 为被编辑的那一行），按该表自己的解析器检查后并入并选中。 */
    static void saveCustomServer(MainActivity a, android.widget.EditText id, android.widget.EditText name, android.widget.EditText host, android.widget.EditText port, String replaceId) {
        int kind = a.serverKind;
        // One entry is built with the same four fields the custom lists store.
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("id", id.getText().toString().trim());
        o.addProperty("name", name.getText().toString().trim());
        o.addProperty("host", host.getText().toString().trim());
        o.addProperty("port", port.getText().toString().trim());
        com.google.gson.JsonArray one = new com.google.gson.JsonArray();
        one.add(o);
        // Checked with the kind's own parser; a null result rejects the entry with a hint.
        if (parseServerTable(kind, one.toString()) == null) {
            showToast(a, "服务器资料不完整：编号、名称、地址与 1..65535 的端口都要填");
            return;
        }
        com.google.gson.JsonArray saved = new com.google.gson.JsonArray();
        try {
            // A missing or corrupt stored list starts empty.
            saved = com.google.gson.JsonParser.parseString(a.prefs.p.getString(CUSTOM_KEYS[kind], "[]")).getAsJsonArray();
        } catch (RuntimeException ignored) { }
        com.google.gson.JsonArray kept = new com.google.gson.JsonArray();
        for (com.google.gson.JsonElement e : saved) {
            String old = e.getAsJsonObject().get("id").getAsString();
            // Entries with the same id or the edited id are dropped, so an edit replaces and a
            // re-add overwrites.
            if (!old.equalsIgnoreCase(o.get("id").getAsString()) && !old.equalsIgnoreCase(replaceId)) kept.add(e);
        }
        // The new entry goes last in the stored list.
        kept.add(o);
        a.prefs.putPref(CUSTOM_KEYS[kind], kept.toString());
        // An edit that changed the id also removes the old row from the live table, which merging
        // alone would keep.
        if (replaceId != null && !replaceId.equalsIgnoreCase(o.get("id").getAsString())) {
            java.util.ArrayList<String[]> rows = new java.util.ArrayList<>();
            for (String[] row : serverTable(kind)) if (!row[0].equalsIgnoreCase(replaceId)) rows.add(row);
            setServerTable(kind, rows.toArray(new String[0][]));
        }
        // Merging puts the new entry first in the live table.
        mergeCustomServers(a);
        String[] row = findRow(serverTable(kind), o.get("id").getAsString());
        // The saved server becomes the chosen one.
        saveServerChoice(a, kind, row[0], row[1]);
    }

    /** 选中的服务器存进 Settings2 的键（BM 另存名称，getBmServerName 优先读它）。 */
    static void saveServerChoice(MainActivity a, int kind, String id, String label) {
        // Kind 6 stores under dstarModule, so module choices share this path.
        a.prefs.putPref(SERVER_KEYS[kind], id);
        // BM also stores the display name, which getBmServerName reads.
        if (kind == 0) a.prefs.putPref("bmServerName", label);
        if (kind == 0 && a.dmrTitleView != null) a.dmrTitleView.setText("DMR · BrandMeister " + a.prefs.getBmServerName());
        // XLX or module changes redraw the D-Star card's reflector line.
        if (kind == 1 || kind == 6) showDstarReflector(a);
        refreshServerCard(a);
        // The choice is logged and shown on the status line.
        showStatus(a, "已选择" + SERVER_TITLES[kind] + "：" + label);
    }

    /** 显示用的呼号：带国家/地区（CountryLookup）；没有呼号时显示 ID。 */
    static String callerLabel(String call, int id) {
        // A null or empty call shows the ID digits.
        if (call == null || call.isEmpty()) return String.valueOf(id);
        String country = app.dmr.CountryLookup.countryOf(call);
        // No known country leaves the bare callsign.
        return country.isEmpty() ? call : call + " · " + country;
    }

    // ---- 应用更新 ----

    static void buildUpdateCard(MainActivity a) {
        android.widget.Button check = new android.widget.Button(a);
        check.setText("检查更新（当前 " + BuildConfig.VERSION_NAME + "）");
        // ClickDispatcher2 index 0 mode 0 runs a non-silent update check.
        check.setOnClickListener(new app.dmr.ClickDispatcher2(a, 0, 0));
        a.panel.addView(check);
        // The startup check is silent.
        checkForUpdate(a, true);
    }

    /**
     * 在后台读 BuildConfig.UPDATE_VERSION_URL，结果交给 MultiTaskRunnable 的更新分支：
     * 有新版本时弹出下载对话框；silent 时不提示“已是最新”与失败。
     */
    static void checkForUpdate(MainActivity a, boolean silent) {
        // Built on the main thread with the handler, then handed to the result task.
        app.dmr.DownloadContext host = new app.dmr.DownloadContext(a, a.handler);
        newWorkerThread(() -> {
            com.google.gson.JsonObject info = null;
            String error = null;
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(BuildConfig.UPDATE_VERSION_URL).openConnection();
                // 15 s to connect, 20 s to read.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                // Any response other than 200 becomes an error message with the status code.
                if (conn.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) throw new java.io.IOException("HTTP " + conn.getResponseCode());
                try (java.io.InputStream in = conn.getInputStream()) {
                    // The body is read as UTF-8 and parsed as a JSON object; anything else throws
                    // and becomes an error.
                    info = com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                }
            } catch (Exception e) {
                // Exceptions without a message fall back to their class name.
                error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            // Success and failure both post the result task; silent decides whether failures are
            // shown.
            a.handler.post(new session.MultiTaskRunnable(host, info, error, silent, 2));
        }).start();
    }

    // ---- D-Star / XLX ----

    /** DCS 反射器的端口。 */
    static final int DCS_PORT = 30051;
    /** D-Star 发射结束帧（静音 AMBE）。 */
    static final byte[] DSTAR_END_FRAME = {(byte) 0xDC, (byte) 0x8E, (byte) 0x0A, 0x40, (byte) 0xAD, (byte) 0xED, (byte) 0xAD, 0x39, 0x6E};

    /**
     * Created in initDstar before anything else uses it.
     */
    public app.dmr.DStarClient dstarClient;
    /** D-Star 的回调（mode 1：通话记录走 D-Star 分支）；DCS 与 XLX 共用。 */
    public app.dmr.RadioCallbacks dstarCallbacks;
    /**
     * Encodes mic samples for DCS transmission in onSamplesMode3.
     */
    public Vocoder dstarEncoder;
    /** 上一次选的连接方式：true 为经 DMR 连接 XLX，false 为 DCS；自动重连沿用它。 */
    public volatile boolean dstarViaXlx;
    /**
     * False after a toggle-off; runTask3 then leaves the link down.
     */
    public volatile boolean dstarLinkWanted;
    public TextView dstarReflectorView;
    public android.widget.Button dstarModuleButton;

    /** 搭建 D-Star 卡片（状态、讲话人、反射器与模块、连接按钮、按住讲话），按 autoDstar 自动连接。 */
    static void initDstar(MainActivity a) {
        // Reloaded here too, so dstarRow has rows even before the server card exists.
        app.dmr.ReflectorRegistry.loadServers(a);
        a.dstarClient = new app.dmr.DStarClient(a);
        // Callback mode 1 sends call records down the D-Star branch.
        a.dstarCallbacks = new app.dmr.RadioCallbacks(a, 1);
        a.dstarClient.listener = a.dstarCallbacks;
        a.dstarEncoder = new Vocoder();
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground(a));
        card.setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8));
        TextView title = cardText(a, card, "D-Star / XLX");
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Protocol 4 is D-Star in modeStateViews.
        a.modeStateViews.put(4, cardText(a, card, "未连接"));
        a.dstarReflectorView = cardText(a, card, "");
        // Replaces any detached view created by dstarStatusView or dstarCallerView.
        a.secondaryStateView = cardText(a, card, "空闲");
        a.secondaryCallView = cardText(a, card, "等待呼叫");
        LinearLayout row = new LinearLayout(a);
        // Click indices 11 and 12 toggle DCS and XLX; 13 steps the module.
        dstarButton(a, row, "DCS 连接/断开").setOnClickListener(new app.dmr.ClickDispatcher(a, 11));
        dstarButton(a, row, "XLX 连接/断开").setOnClickListener(new app.dmr.ClickDispatcher(a, 12));
        a.dstarModuleButton = dstarButton(a, row, "");
        a.dstarModuleButton.setOnClickListener(new app.dmr.ClickDispatcher(a, 13));
        dstarButton(a, row, "按住讲话").setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) pttDownDstar(a);
            else if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP || e.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) pttUpDstar(a);
            return true;
        });
        card.addView(row);
        card.setVisibility(a.prefs.isShowDstar() ? View.VISIBLE : View.GONE);
        a.modeCards.put("showDstar", card);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 8);
        a.panel.addView(card, lp);
        showDstarReflector(a);
        // Auto-connect needs the card shown and the auto flag; it uses the last chosen method.
        if (a.prefs.isShowDstar() && a.prefs.isAutoDstar()) startListening(a);
    }


    static android.widget.Button dstarButton(MainActivity a, LinearLayout parent, String text) {
        android.widget.Button b = new android.widget.Button(a);
        b.setText(text);
        parent.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return b;
    }

    /** 所选反射器在 ReflectorRegistry 里的一行 {id, 名称, 模块, 主机, 模块说明?, 端口?}；找不到时用第一行。 */
    static String[] dstarRow(MainActivity a) {
        String[][] rows = app.dmr.ReflectorRegistry.servers;
        for (String[] row : rows) {
            // Stored reflector id matched case-insensitively.
            if (row[0].equalsIgnoreCase(a.prefs.getDstarServer())) return row;
        }
        // No match falls back to the first row.
        return rows[0];
    }

    static void showDstarReflector(MainActivity a) {
        String[] row = dstarRow(a);
        String module = a.prefs.getDstarModule();
        String label = "";
        for (String line : (row.length > 4 ? row[4] : "").split("\n")) {
            // A line "B=East" adds " East" after the module letter; the last matching line wins.
            if (line.startsWith(module + "=")) label = " " + line.substring(2);
        }
        a.dstarReflectorView.setText(app.dmr.ReflectorRegistry.getServerLabel(row[0]) + " · 模块 " + module + label);
        a.dstarModuleButton.setText("模块 " + module);
    }

    /** DCS 与 XLX 按钮：同一方式已连接（或连接中）时断开，否则断开现有链路后按这种方式连接。 */
    static void toggleDstar(MainActivity a, boolean viaXlx) {
        // Off only when linked by the same method: with DCS up, pressing XLX switches methods;
        // pressing XLX again disconnects.
        boolean off = isListening(a) && a.dstarViaXlx == viaXlx;
        // Any queued reconnect is cancelled and the retry count reset.
        if (a.dstarReconnectTask != null) a.handler.removeCallbacks(a.dstarReconnectTask);
        a.dstarReconnectTask = null;
        a.dstarRetries = 0;
        a.dstarViaXlx = viaXlx;
        a.dstarLinkWanted = !off;
        // The stop and relink run on a worker through runTask3.
        newWorkerThread(new app.dmr.RunnableDispatcher(a, 3)).start();
    }

    /** 后台：连接所选反射器的 DCS 模块（端口 30051）。 */
    static void linkDcs(MainActivity a) {
        String[] row = dstarRow(a);
        String call = a.prefs.getDstarCallsign();
        // Without a D-Star callsign a message is shown and no link is made.
        if (call.isEmpty()) {
            showMessage(a, "请先设置 D-Star 呼号");
            return;
        }
        // Host from column 3, the fixed DCS port, the reflector id and the stored module.
        a.dstarClient.connect(row[3], DCS_PORT, call, row[0], a.prefs.getDstarModule());
    }

    /** 连接 XLX 的 DMR 端口（行里没有端口时 62130）：Homebrew 登录，TS2 组 9，扩展帧交 VoiceDecoder 解码。 */
    static void linkXlx(MainActivity a) {
        String[] row = dstarRow(a);
        int id = a.prefs.getDmrId();
        // XLX needs a DMR ID; without one a message is shown.
        if (id <= 0) {
            showMessage(a, "请先设置 DMR ID");
            return;
        }
        // Port from column 5 when present, otherwise 62130.
        int port = row.length > 5 ? Integer.parseInt(row[5].trim()) : 62130;
        app.dmr.VoiceDecoder dec = new app.dmr.VoiceDecoder(a);
        dec.listener = a.dstarCallbacks;
        dec.mode = a.prefs.getDstarModule();
        // The same DMR ID serves as repeater and radio id, with group 9 on both and slot 2.
        dec.source = new app.dmr.HbpClient(row[3], port, id, id, 9, 9, 2, 1, a.prefs.getDstarCallsign(), "passw0rd", "", true,
                new app.events.NetworkStatus(dec, row[0], row[3], port));
        // The decoder is attached before connecting, so runTask3's check sees it and stops it next
        // time.
        a.dstarClient.voiceDecoder = dec;
        dec.source.connect();
    }

    /** D-Star 按下讲话：DCS 已连接时开一个新的发射流并打开麦克风（帧由 onSamplesMode3 编码发出）。 */
    public static void pttDownDstar(MainActivity a) {
        app.dmr.DStarClient c = a.dstarClient;
        // Any transmission already running blocks this one.
        if (a.transmitting) return;
        // Transmitting is only possible over DCS; the XLX path refuses.
        if (a.dstarViaXlx || !c.isReady()) {
            showMessage(a, "D-Star 未连接");
            refusalTone(a);
            return;
        }
        pttTone(a);
        // Stream id drawn from 1..65534.
        c.streamId = 1 + new java.util.Random().nextInt(0xFFFE);
        // Sequence restarts for each new stream.
        c.sequence = 0;
        // Set while the stream is open; pttUpDstar sends the end frame only while it is still set.
        c.reconnect = true;
        a.transmitting = true;
        // Dispatcher mode 3 routes mic frames to onSamplesMode3.
        a.audioEngine.startMic(new app.dmr.ActivityDispatcher(a, 3), android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION, 0, false);
    }

    /** D-Star 松开讲话：关麦克风，发结束帧。 */
    public static void pttUpDstar(MainActivity a) {
        app.dmr.DStarClient c = a.dstarClient;
        // Nothing to release when no transmission is running.
        if (!a.transmitting) return;
        a.audioEngine.stopMic();
        a.transmitting = false;
        // 链路在发射中断开时 reconnect 已被清掉，不再发结束帧
        if (c.reconnect) c.sendVoice(true, DSTAR_END_FRAME);
        // Cleared so a later release without a new stream sends no end frame.
        c.reconnect = false;
    }

    // ---- 网络电台 ----

    /** 电台播放器（连上 RadioPlaybackService 的媒体控制端）与电台卡片。 */
    public app.dmr.PlaybackController radioPlayer;
    /**
     * The four lists on the radio card; refreshStationList and refreshRecentList redraw them.
     */
    public LinearLayout radioCard, radioFavoriteList, radioRecentList, radioStationList;
    public TextView radioStatusView;
    public app.dmr.WaveformView waveformView;
    public android.widget.Button radioPlayButton;

    /** 搭建网络电台卡片（设置里的 showNetRadio 决定是否显示），并在后台下载电台目录（RadioTask 2）。 */
    public static void startRadio(MainActivity a) {
        a.radioPlayer = new app.dmr.PlaybackController(a);
        // Status mode 9 leads to onPlayerStatus.
        a.radioPlayer.statusListener = new app.dmr.ActivityDispatcher(a, 9);
        LinearLayout card = addCard(a, "网络电台");
        a.radioCard = card;
        // Registered under showNetRadio for saveSetting.
        a.modeCards.put("showNetRadio", card);
        card.setVisibility(a.prefs.isShowNetRadio() ? View.VISIBLE : View.GONE);
        a.radioStatusView = cardText(a, card, "电台目录加载中…");
        a.waveformView = new app.dmr.WaveformView(a);
        card.addView(a.waveformView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 56)));
        LinearLayout controls = new LinearLayout(a);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        a.radioPlayButton = new android.widget.Button(a);
        a.radioPlayButton.setText("播放");
        a.radioPlayButton.setOnClickListener(new app.dmr.ClickDispatcher(a, 25));
        controls.addView(a.radioPlayButton);
        TextView volumeLabel = new TextView(a);
        volumeLabel.setText("  音量");
        volumeLabel.setTextColor(textColor());
        controls.addView(volumeLabel);
        android.widget.SeekBar volume = new android.widget.SeekBar(a);
        volume.setMax(100);
        // Volume starts at full; it is not restored from settings.
        volume.setProgress(100);
        volume.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(android.widget.SeekBar bar, int progress, boolean fromUser) {
                // Only user drags apply, through IntActionTask mode 3 (onIntMode3).
                if (fromUser) new app.dmr.IntActionTask(a, progress, 3).run();
            }
            @Override public void onStartTrackingTouch(android.widget.SeekBar bar) { }
            @Override public void onStopTrackingTouch(android.widget.SeekBar bar) { }
        });
        controls.addView(volume, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(controls);
        radioHeader(a, card, "收藏", 14);
        a.radioFavoriteList = radioList(a, card);
        radioHeader(a, card, "最近播放（左右滑动删除）", 14);
        a.radioRecentList = radioList(a, card);
        radioHeader(a, card, "全部电台", 14);
        a.radioStationList = radioList(a, card);
        radioHeader(a, card, "网页 SDR", 14);
        for (int i = 0; i < app.dmr.ServerDirectory.presets.length; i++) {
            app.dmr.SdrPreset sdr = app.dmr.ServerDirectory.presets[i];
            TextView row = cardText(a, card, sdr.title + "　" + sdr.subtitle);
            row.setTextColor(accentColor());
            // Each preset row opens its own index through onClickMode2.
            row.setOnClickListener(new app.dmr.ClickDispatcher2(a, i, 2));
        }
        // The recent list is drawn before the directory arrives, without play actions.
        refreshRecentList(a);
        // The directory downloads on a worker and returns through onStationsLoaded.
        newWorkerThread(new app.dmr.RadioTask(a, a.radioPlayer.statusListener, 2)).start();
    }

    /** 按目录与 radioFavorites 重建收藏和全部电台两个列表；☆/★ 切换收藏。 */
    public static void refreshStationList(MainActivity a) {
        // Both lists are cleared first; with no directory they stay empty.
        a.radioFavoriteList.removeAllViews();
        a.radioStationList.removeAllViews();
        if (a.stations == null) return;
        for (Object o : a.stations) {
            app.dmr.TrackInfo station = (app.dmr.TrackInfo) o;
            // Favourites match by title, so a renamed station loses its star.
            boolean favorite = a.prefs.isRadioFavorite(station.title);
            if (favorite) cardText(a, a.radioFavoriteList, station.title).setOnClickListener(new app.dmr.ClickHandler(a, station, 0));
            LinearLayout line = new LinearLayout(a);
            line.setGravity(Gravity.CENTER_VERTICAL);
            TextView star = new TextView(a);
            star.setText(favorite ? "★" : "☆");
            star.setTextSize(20);
            star.setTextColor(accentColor());
            star.setPadding(0, 0, dp(a, 10), 0);
            // The star toggles favourite state through ValueClickDispatcher 1 (onValueClick1).
            star.setOnClickListener(new app.dmr.ValueClickDispatcher(1, a, station.title));
            line.addView(star);
            String sub = station.subtitle();
            // A subtitle, when present, is shown on a second line.
            TextView name = cardText(a, line, sub.isEmpty() ? station.title : station.title + "\n" + sub);
            name.setOnClickListener(new app.dmr.ClickHandler(a, station, 0));
            a.radioStationList.addView(line);
        }
        // Recent rows are rebuilt so they pick up play actions from the new directory.
        refreshRecentList(a);
    }

    /** 目录里按名称找电台；没有目录或找不到时为 null。 */
    static app.dmr.TrackInfo findStation(MainActivity a, String title) {
        if (a.stations != null) {
            for (Object o : a.stations) {
                // Exact title match; the first match wins.
                if (((app.dmr.TrackInfo) o).title.equals(title)) return (app.dmr.TrackInfo) o;
            }
        }
        return null;
    }

    static void radioHeader(MainActivity a, LinearLayout parent, String text, int sp) {
        TextView tv = cardText(a, parent, text);
        tv.setTextSize(sp);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
    }


    static LinearLayout radioList(MainActivity a, LinearLayout parent) {
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        parent.addView(list);
        return list;
    }

    // ---- 外部 PTT：后台服务、悬浮按钮、PTT 目标、按键与广播学习 ----

    /** pttTargetMode 的取值与显示（与 ArchOverlayPttService 的标签一致；其余取值都算数字中继）。 */
    static final String[] PTT_TARGETS = {"auto", "bm", "analog", "network", "digital"};
    /**
     * Same order as PTT_TARGETS, so one index serves both.
     */
    static final String[] PTT_TARGET_LABELS = {"自动", "BM", "模拟互联", "网络对讲", "数字中继"};
    /** 正在由外部 PTT 发射的模式（bm、dstar、ysf、p25、nxdn、analog、network），没有为 null。 */
    public volatile String pttMode;
    /**
     * Receives the floating button's and hardware PTT's down and up broadcasts; unregistered in
     * onDestroy.
     */
    public app.events.EventReceiver pttReceiver;
    public LinearLayout pttCard;
    /**
     * Target button, counts line and last-broadcast line, redrawn by refreshPttCard.
     */
    public TextView pttTargetButton, pttInfoView, pttLastView;

    /** 启动：复位槽位（0 为学习按键的松开检测）、收悬浮按钮与硬件 PTT 的 OVERLAY_PTT_DOWN/UP、起后台保活服务、搭卡片。 */
    static void startExternalPtt(MainActivity a) {
        // One slot each; slot 0 serves the key-release test.
        a.resetTimes = new long[1];
        a.cancelFlags = new boolean[1];
        a.resetDialogs = new android.app.Dialog[1];
        // EventReceiver mode 3 is registered for the down and up actions below.
        a.pttReceiver = new app.events.EventReceiver(3, a);
        android.content.IntentFilter f = new android.content.IntentFilter(ArchOverlayPttService.ACTION_DOWN);
        f.addAction(ArchOverlayPttService.ACTION_UP);
        app.dmr.UiCompat.registerReceiverCompat(a, a.pttReceiver, f);
        // A null action just starts or keeps the keep-alive service running.
        keepAlive(a, null);
        // The card is built last, after the slots it relies on exist.
        buildPttCard(a);
    }

    /** 起（或通知）后台保活服务；action 为 RELOAD_PTT 时它按新设置重建 PTT 广播接收。 */
    static void keepAlive(MainActivity a, String action) {
        try {
            // A failed start is logged and ignored, so startup continues.
            app.dmr.UiCompat.startForegroundServiceCompat(a, new android.content.Intent(a, ArchKeepAliveService.class).setAction(action));
        } catch (Throwable t) {
            android.util.Log.w("ARCH", "keep-alive start failed: " + t);
        }
    }

    /** PTT 设置改了：通知后台服务重建接收器与会话，刷新卡片。 */
    static void reloadPtt(MainActivity a) {
        keepAlive(a, ArchKeepAliveService.ACTION_RELOAD_PTT);
        refreshPttCard(a);
    }

    /** 悬浮 PTT 服务的 START / SHOW / HIDE / STOP；没有悬浮窗权限时不启动。 */
    static void overlay(MainActivity a, String action) {
        // STOP always stops the service.
        if (ArchOverlayPttService.ACTION_STOP.equals(action)) {
            a.stopService(new android.content.Intent(a, ArchOverlayPttService.class));
            return;
        }
        // Other actions need the overlay permission; without it nothing starts.
        if (!android.provider.Settings.canDrawOverlays(a)) return;
        try {
            a.startService(new android.content.Intent(a, ArchOverlayPttService.class).setAction(action));
        } catch (Throwable t) {
            // Start failures are logged only.
            android.util.Log.w("ARCH", "overlay start failed: " + t);
        }
    }

    static void buildPttCard(MainActivity a) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground(a));
        card.setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8));
        a.pttCard = card;
        TextView title = cardText(a, card, "外部 PTT");
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Each row is key, default and label; the defaults apply only until a value is stored.
        String[][] switches = {{"extPttEnabled", "0", "外部 PTT（硬件键、PTT 广播、耳机键）"}, {"extPttBackground", "1", "在后台也响应外部 PTT"}, {"overlayPtt", "0", "悬浮 PTT 按钮"}};
        for (int i = 0; i < switches.length; i++) {
            Switch sw = new Switch(a);
            sw.setText(switches[i][2]);
            sw.setTextColor(textColor());
            sw.setChecked("1".equals(a.prefs.p.getString(switches[i][0], switches[i][1])));
            // Indices 24, 25, 26 lead to onSwitchChanged24-26.
            sw.setOnCheckedChangeListener(new app.dmr.CheckedChangeDispatcher(a, 24 + i));
            card.addView(sw);
        }
        // The tag "target" makes onButtonClick27 open the target chooser.
        a.pttTargetButton = pttButton(a, card, "", "target", 27);
        a.pttInfoView = cardText(a, card, "");
        a.pttLastView = cardText(a, card, "");
        LinearLayout row = new LinearLayout(a);
        pttButton(a, row, "学习按键", "key", 27);
        pttButton(a, row, "学习广播", "broadcast", 27);
        // Tags "list" and "log" make onButtonClick28 open the editor or the log.
        pttButton(a, row, "自定义广播", "list", 28);
        pttButton(a, row, "记录", "log", 28);
        card.addView(row);
        a.panel.addView(card);
        refreshPttCard(a);
    }

    static android.widget.Button pttButton(MainActivity a, LinearLayout parent, String text, String tag, int index) {
        android.widget.Button b = new android.widget.Button(a);
        b.setText(text);
        b.setTag(tag);
        b.setOnClickListener(new app.dmr.ClickDispatcher(a, index));
        parent.addView(b);
        return b;
    }

    public static void refreshPttCard(MainActivity a) {
        if (a.pttCard == null) return;
        // An unknown stored value gives -1, shown as the relay label at index 4, matching
        // pttTarget's treatment.
        int t = java.util.Arrays.asList(PTT_TARGETS).indexOf(a.prefs.p.getString("pttTargetMode", "auto"));
        a.pttTargetButton.setText("PTT 目标：" + PTT_TARGET_LABELS[t < 0 ? 4 : t]);
        String keys = a.prefs.p.getString("extKeyMap", "").trim();
        a.pttInfoView.setText("内置广播 " + ArchPttBroadcast.builtInCount() + " 条 · 自定义 " + a.prefs.getExtBroadcastMapCount()
                + " 条 · 绑定按键 " + (keys.isEmpty() ? 0 : keys.split("\n").length) + " 个");
        String last = a.prefs.getLastExtBroadcastLog();
        a.pttLastView.setText("最近广播：" + (last.isEmpty() ? "—" : last));
    }

    /** 外部 PTT 的目标模式：bm / analog / network 照设置；auto 先取占着扬声器的已连接模式，否则第一个已连接的；其余取数字中继里的。 */
    static String pttTarget(MainActivity a) {
        String t = a.prefs.p.getString("pttTargetMode", "auto");
        // Explicit BM, analog and network targets are returned unchecked; that mode's own down
        // handler refuses when not connected.
        if ("bm".equals(t) || "analog".equals(t) || "network".equals(t)) return t;
        boolean auto = "auto".equals(t);
        int src = a.audioSource;
        // The speaker owner maps to a mode; source 7 is shared by DMR and NXDN, so BM is chosen
        // when logged in, NXDN otherwise.
        String speaker = src == 4 ? "dstar" : src == 5 ? "ysf" : src == 6 ? "p25" : src == 7 ? (pttConnected(a, "bm") ? "bm" : "nxdn") : null;
        // In relay mode BM is never chosen. Example: relay target with YSF owning the speaker and
        // connected gives "ysf".
        if (speaker != null && (auto || !"bm".equals(speaker)) && pttConnected(a, speaker)) return speaker;
        // Otherwise the first connected mode in this order wins; relay mode only looks at D-Star,
        // YSF, P25 and NXDN.
        for (String m : auto ? new String[]{"bm", "dstar", "ysf", "p25", "nxdn", "analog", "network"} : new String[]{"dstar", "ysf", "p25", "nxdn"}) {
            if (pttConnected(a, m)) return m;
        }
        return null;
    }

    static boolean pttConnected(MainActivity a, String mode) {
        switch (mode) {
            case "bm": return a.dmrClient != null && a.dmrClient.isLoggedIn();
            // D-Star counts only over DCS; an XLX link cannot transmit here.
            case "dstar": return a.dstarClient != null && !a.dstarViaXlx && a.dstarClient.isReady();
            case "ysf": return a.ysfClient != null && a.ysfClient.isConnected();
            case "p25": return a.p25Client != null && a.p25Client.isConnected();
            case "nxdn": return a.nxdnClient != null && a.nxdnClient.linked;
            case "analog": return a.fmoClient != null && a.fmoState == 2;
            // Any other name is treated as the network room.
            default: return a.duplexClient != null && a.duplexClient.isSessionReady();
        }
    }

    /** 按下 / 松开该模式自己的“按住发射”。 */
    static void pttSwitch(MainActivity a, String mode, boolean down) {
        switch (mode) {
            case "bm": if (down) pttDownDmr(a); else pttUpDmr(a); break;
            case "dstar": if (down) pttDownDstar(a); else pttUpDstar(a); break;
            case "ysf": if (down) pttDownYsf(a); else pttUpYsf(a); break;
            case "p25": if (down) pttDownP25(a); else pttUpP25(a); break;
            case "nxdn": if (down) pttDownNxdn(a); else pttUpNxdn(a); break;
            case "analog": if (down) pttDownAnalog(a); else pttUpAnalog(a); break;
            default:
                if (down) pttDownNetwork(a); else pttUpNetwork(a);
                // Only the room path redraws its controls afterwards.
                refreshControls(a);
        }
    }

    /** extKeyMap（“H|键码” 按住发射，“T|键码” 按一下切换）里该键的绑定，没有为 null。ArchKeyService 也用它。 */
    public static String pttKeyType(Context c, int keyCode) {
        // Reads the store through a Context, so callers without this activity can use it too.
        String map = c.getSharedPreferences("arch", Context.MODE_PRIVATE).getString("extKeyMap", "");
        for (String line : map.split("\n")) {
            // "H|24" splits into type "H" and code "24"; lines without exactly two parts are
            // skipped.
            String[] kv = line.trim().split("\\|");
            if (kv.length == 2 && kv[1].equals(String.valueOf(keyCode))) return kv[0];
        }
        return null;
    }

    /** 保存按键绑定（同一个键只留最新的一条）。 */
    static void savePttKey(MainActivity a, int keyCode, String type, String source) {
        StringBuilder sb = new StringBuilder();
        for (String line : a.prefs.p.getString("extKeyMap", "").split("\n")) {
            // Lines for the same key are dropped: "H|24" is removed for key 24, "H|124" is kept
            // because it does not end with "|24".
            if (line.trim().isEmpty() || line.trim().endsWith("|" + keyCode)) continue;
            sb.append(line.trim()).append('\n');
        }
        // The new binding is appended last, e.g. "T|24".
        a.prefs.putPref("extKeyMap", sb.append(type).append('|').append(keyCode).toString());
        appendLog(a, "PTT 键 " + android.view.KeyEvent.keyCodeToString(keyCode) + "（" + source + "）：" + ("H".equals(type) ? "按住发射" : "按一下切换发射"));
        refreshPttCard(a);
    }

    /** 松开检测：占用槽位 0 到 6.5 秒后（TimedResetTask 复位），KeyReleaseWatcher 6 秒时按有无松开记录绑定。 */
    static void startReleaseTest(MainActivity a, android.app.AlertDialog dialog, int keyCode, String source, long startedAt) {
        // The slot is set under resetLock, the lock TimedResetTask uses.
        synchronized (a.resetLock) {
            a.cancelFlags[0] = false;
            a.resetDialogs[0] = dialog;
            // The deadline is 6.5 s after the start, leaving time past the watcher's 6 s check.
            a.resetTimes[0] = startedAt + 6500L;
        }
        dialog.setMessage("已收到按键 " + android.view.KeyEvent.keyCodeToString(keyCode) + "，请松开。\n6 秒内检测到松开按“按住发射”绑定，否则按“按一下切换发射”。");
        // The watcher starts right away and decides between hold and toggle.
        a.handler.post(new app.dmr.KeyReleaseWatcher(a, a.cancelFlags, dialog, startedAt, keyCode, source));
        // The reset fires at the same 6.5 s the deadline marks.
        a.handler.postDelayed(new app.dmr.TimedResetTask(a, 0), 6500L);
    }

    /** 界面里按下已绑定的 PTT 键（外部 PTT 打开时）：按住式按下发射、松开停；切换式每按一下切换。 */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Only bound keys are handled, and only while external PTT is enabled; everything else
        // takes the normal path.
        String type = prefs.isExtPttEnabled() ? pttKeyType(this, event.getKeyCode()) : null;
        if (type == null) return super.dispatchKeyEvent(event);
        boolean down = event.getAction() == android.view.KeyEvent.ACTION_DOWN;
        // Repeats and toggle-key releases are swallowed.
        if (event.getRepeatCount() > 0 || ("T".equals(type) && !down)) return true;
        // Toggle keys press when nothing is held and release otherwise; hold keys press on down
        // and release on up.
        if ("T".equals(type) ? pttMode == null : down) onPttDown(this);
        else onPttUp(this);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the screen visible and hides the floating button while the screen is in front.
        new app.dmr.BooleanActionTask(this, true, 1).run();
    }

    @Override
    protected void onPause() {
        // Runs before super, marking the screen hidden and showing the floating button again.
        new app.dmr.BooleanActionTask(this, false, 1).run();
        super.onPause();
    }

    /** 界面销毁：松开外部 PTT，退订悬浮按钮与硬件 PTT 的广播（后台服务照常运行）。 */
    @Override
    protected void onDestroy() {
        // A held external PTT is released so no mode keeps transmitting after the screen closes.
        if (pttMode != null) onPttUp(this);
        // Unregistered once and nulled, so a second destroy path does not unregister twice.
        if (pttReceiver != null) unregisterReceiver(pttReceiver);
        pttReceiver = null;
        super.onDestroy();
    }

}
