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
public class MainActivity extends Activity {

    /** 当前主题（Settings2 的 "theme"：light / dark / neon）与紧凑外观，供无参的配色方法读取。 */
    static volatile String theme = "light";
    static volatile boolean compact;

    public Settings2 prefs;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public FrameLayout root;
    public LinearLayout panel;
    public TextView titleView;
    public TextView versionView;
    public TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Settings2(this);
        // 再次创建时替换上一次装的 CrashHandler，仍然只串上最初的那个处理器
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashHandler) previous = ((CrashHandler) previous).defaultHandler;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), previous));
        loadTheme(this);
        buildScreen();
        // 设置、服务器列表与下载

        // 音频
        audioEngine = new app.dmr.AudioEngine();
        startAudioEngine(audioEngine);

        // 数字模式与 APRS

        // FMO、对讲房间与外部 PTT

        startRadio(this);
        // 界面调度、身份与更新

    }

    /** 搭建主界面：网格背景、带角框的面板、标题、版本行、状态行。 */
    void buildScreen() {
        root = new FrameLayout(this);
        root.setBackground(new GridBackgroundDrawable(this));
        ScrollView scroll = new ScrollView(this);
        FrameLayout frame = new FrameLayout(this);
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(this, isCompact(this) ? 18 : 24);
        panel.setPadding(pad, pad, pad, pad);
        frame.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.addView(new CornerFrameView(this, this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scroll.addView(frame);
        root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        titleView = addText(BuildConfig.APP_DISPLAY_TITLE, 20, true);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        versionView = addText(BuildConfig.DISPLAY_VERSION_LABEL, 13, false);
        versionView.setGravity(Gravity.CENTER_HORIZONTAL);
        statusView = addText("就绪", 14, false);
        setContentView(root);
    }

    /** 往面板末尾加一行文字。 */
    TextView addText(String text, int sp, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(textColor());
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, dp(this, 4), 0, dp(this, 4));
        panel.addView(tv);
        return tv;
    }

    // ---- 主题与绘制 ----

    public static void loadTheme(MainActivity a) {
        String t = a.prefs.p.getString("theme", "light");
        theme = t == null ? "light" : t;
        compact = "1".equals(a.prefs.p.getString("compact", "0"));
    }

    public static int dp(MainActivity a, int v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(MainActivity a, int v) {
        return dp(a, v);
    }

    /** 把颜色的 alpha 字节替换为 alpha（0..255）。 */
    public static int withAlpha(MainActivity a, int rgb, int alpha) {
        return (rgb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    public static boolean isDarkTheme() {
        return "dark".equals(theme) || "neon".equals(theme);
    }

    public static boolean isNeonStyle(MainActivity a) {
        return "neon".equals(theme);
    }

    public static boolean isCompact(MainActivity a) {
        return compact;
    }

    public static int accentColor() {
        return "neon".equals(theme) ? 0xFF00E5FF : isDarkTheme() ? 0xFF4FC3F7 : 0xFF1565C0;
    }

    public static int glowColor() {
        return "neon".equals(theme) ? 0xFF00E5FF : isDarkTheme() ? 0xFF29B6F6 : 0xFF42A5F5;
    }

    public static int backgroundColor() {
        return "neon".equals(theme) ? 0xFF05080F : isDarkTheme() ? 0xFF121821 : 0xFFF3F6FA;
    }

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
        g.setColor(isDarkTheme() ? withAlpha(a, Color.WHITE, 14) : withAlpha(a, Color.WHITE, 230));
        g.setStroke(dp(a, 1), withAlpha(a, accentColor(), isDarkTheme() ? 90 : 60));
        return g;
    }

    // ---- 主线程 ----

    public static Handler handler(MainActivity a) {
        return a.handler;
    }

    public static Handler getHandler(MainActivity a) {
        return a.handler;
    }

    public static Handler getUiHandler(MainActivity a) {
        return a.handler;
    }

    public static void runOnUi(MainActivity a, Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else a.handler.post(r);
    }

    public static void postToUi(MainActivity a, Runnable r) {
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

    // ==== 设置、服务器列表与下载 ====

    /** 列表下标排序（SortComparator 类型 0）：先按下标本身。 */
    public static int compareIndices(MainActivity a, int left, int right) {
        return Integer.compare(left, right);
    }

    /** 激活状态面板：由 ApkDownloadTask 模式 0 在主线程交来服务器应答 text。 */
    public static void showActivationResult(MainActivity a, Switch activated, TextView data, TextView maxTalkers, LinearLayout content, String text) {
        // 待激活状态任务填写
    }

    /** 列表选择对话框（DialogClickListener 模式 0）：ids 与 labels 两个平行数组。 */
    public static void onChoiceClick(MainActivity a, String[] ids, String[] labels, DialogInterface dialog, int which) {
        // 待服务器选择任务填写
    }

    // 带 code 的对话框按钮（DialogClickListener 带 code 的构造器）
    public static void onConfirmClick(int code, int which, DialogInterface dialog, MainActivity a, String message) { }

    public static void onSelectClick(int code, int which, DialogInterface dialog, MainActivity a, String message) { }

    public static void onAcceptClick(int code, int which, DialogInterface dialog, MainActivity a, String message) { }

    public static void onChoiceClick(int code, int which, DialogInterface dialog, MainActivity a, String message) { }

    // 通用对话框按钮（DialogClickHandler 0..8）
    public static void confirmAction(MainActivity a, DialogInterface dialog, int which) { }

    public static void cancelAction(MainActivity a, DialogInterface dialog, int which) { }

    public static void chooseOption(MainActivity a, DialogInterface dialog, int which) { }

    public static void resetOption(MainActivity a, DialogInterface dialog, int which) { }

    public static void retryAction(MainActivity a, DialogInterface dialog, int which) { }

    public static void skipAction(MainActivity a, DialogInterface dialog, int which) { }

    public static void openSettings(MainActivity a, DialogInterface dialog, int which) { }

    public static void saveChoice(MainActivity a, DialogInterface dialog, int which) { }

    public static void closeDialog(MainActivity a, DialogInterface dialog, int which) { }

    // ==== 设置、服务器列表与下载 完 ====

    // ==== 音频 ====

    /** 48 kHz 采集与播放（FMO / 双工通话的 Opus 链路）。 */
    public final app.dmr.HqAudio hqAudio = new app.dmr.HqAudio();

    /** 后台工作线程（ToneThreadFactory 0 号）：守护线程，不阻止进程退出。 */
    public static Thread newWorkerThread(Runnable r) {
        Thread t = new Thread(r, "arch-worker");
        t.setDaemon(true);
        return t;
    }

    /** 重建 48 kHz 音频：先停再开播放，原来有采集回调的重新开采集。 */
    public static void restartAudio(app.dmr.HqAudio hq) {
        synchronized (hq) {
            app.dmr.AudioSink sink = hq.sink;
            hq.stopMic();
            hq.stopPlayback();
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
        if (a.radioRecentList == null) return;
        a.radioRecentList.removeAllViews();
        for (String name : a.prefs.p.getString("radioRecent", "").split("\n")) {
            if (name.trim().isEmpty()) continue;
            TextView row = radioRow(a, a.radioRecentList, name.trim());
            app.dmr.TrackInfo station = findStation(a, name.trim());
            if (station != null) row.setOnClickListener(new app.dmr.ClickHandler(a, station, 0));
            row.setClickable(true);
            row.setOnTouchListener(new app.dmr.SwipeDismissListener(a, name.trim()));
        }
    }

    // ==== 音频 完 ====

    // ==== 数字模式与 APRS ====

    // ---- 日志与状态行（任意线程可调；APRS、D-Star、NXDN、YSF、P25 共用一处） ----

    /** 最近的日志行，最多 200 行。 */
    public final java.util.ArrayList<String> logLines = new java.util.ArrayList<>();

    public static void appendLog(MainActivity a, String text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            a.handler.post(new app.dmr.ActivityStringTask(0, a, text));
            return;
        }
        a.logLines.add(text);
        while (a.logLines.size() > 200) a.logLines.remove(0);
        if (a.statusView != null) a.statusView.setText(text);
    }

    public static void showStatus(MainActivity a, String text) {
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

    /** 双工通话的发射权事件（EventTask 2）。 */
    public static void onDuplexEvent(MainActivity a, int event, String callsign, String text) {
        appendLog(a, text);
    }

    // ---- 各模式连接状态 ----

    public volatile boolean ysfConnected, ysfConnecting, p25Connected, p25Connecting, nxdnConnected, nxdnConnecting;
    public volatile boolean dstarConnected, dstarConnecting;
    /** 各模式的连接状态行（protocol 2 YSF，3 P25，4 D-Star，5 NXDN），由卡片放入。 */
    public final java.util.HashMap<Integer, TextView> modeStateViews = new java.util.HashMap<>();
    public final java.util.HashMap<Integer, Integer> modeStates = new java.util.HashMap<>();

    public static void setYsfConnected(MainActivity a, boolean v) { a.ysfConnected = v; }

    public static void setYsfConnecting(MainActivity a, boolean v) { a.ysfConnecting = v; }

    public static void setP25Connected(MainActivity a, boolean v) { a.p25Connected = v; }

    public static void setP25Connecting(MainActivity a, boolean v) { a.p25Connecting = v; }

    public static void setNxdnConnected(MainActivity a, boolean v) { a.nxdnConnected = v; }

    public static void setNxdnConnecting(MainActivity a, boolean v) { a.nxdnConnecting = v; }

    public static void setDstarConnected(MainActivity a, boolean v) { a.dstarConnected = v; }

    /** RadioCallbacks 传入 state == 0，即“连接中”（名字沿用调用处）。 */
    public static void setDstarDisconnected(MainActivity a, boolean v) { a.dstarConnecting = v; }

    public static TextView modeStateView(MainActivity a, int protocol) {
        return a.modeStateViews.get(protocol);
    }

    public static int modeStateColor(int state) {
        switch (state) {
            case 0: return 0xFFF57C00;
            case 1: return receivingColor();
            case 2: return getIdleColor();
            default: return 0xFFD32F2F;
        }
    }

    /** StateTask 显示完状态后调用；按钮随状态变化由各模式卡片处理。 */
    public static void onModeState(MainActivity a, int protocol, int state) {
        a.modeStates.put(protocol, state);
    }

    // ---- 扬声器归属：同一时刻只有一个来源（4 D-Star，5 YSF，6 P25，7 DMR/NXDN） ----

    public volatile boolean rxAudioEnabled = true;
    public volatile boolean outputMuted;
    public volatile boolean transmitting;
    public volatile boolean dstarEnabled = true;
    public volatile boolean dmrEnabled = true;
    public volatile int audioSource;
    public volatile long audioSourceAt;
    public app.dmr.AudioEngine audioEngine;

    public static boolean isReceiveEnabled(MainActivity a) { return a.rxAudioEnabled; }

    public static boolean isPlaybackEnabled(MainActivity a) { return a.rxAudioEnabled; }

    public static boolean isAudioEnabled(MainActivity a) { return a.rxAudioEnabled; }

    /** 来源空闲 1 s 后别的来源才能接过扬声器；持有者每次调用都续期。 */
    public static synchronized void setRxSource(MainActivity a, int source) {
        long now = System.currentTimeMillis();
        if (a.audioSource == 0 || a.audioSource == source || now - a.audioSourceAt > 1000L) {
            a.audioSource = source;
            a.audioSourceAt = now;
        }
    }

    public static void setAudioSource(MainActivity a, int source) { setRxSource(a, source); }

    public static void claimAudio(MainActivity a, int source) { setRxSource(a, source); }

    public static void noteModeActivity(MainActivity a, int mode) { setRxSource(a, mode); }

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

    public static void setRxCallsign(MainActivity a, String v) { a.rxCaller = v; }

    public static String rxCaller(MainActivity a) { return a.rxCaller; }

    public static void setRxCaller(MainActivity a, String v) { a.rxCaller = v; }

    public static long getRxStartTime(MainActivity a) { return a.rxCallStart; }

    public static void setRxStartTime(MainActivity a, long v) { a.rxCallStart = v; }

    public static void setRxCallStart(MainActivity a, long v) { a.rxCallStart = v; }

    public static String getShownCallsign(MainActivity a) { return a.rxLastCaller; }

    public static void setShownCallsign(MainActivity a, String v) { a.rxLastCaller = v; }

    public static void setRxLastCaller(MainActivity a, String v) { a.rxLastCaller = v; }

    public static long getShownCallsignTime(MainActivity a) { return a.rxLastCallAt; }

    public static void setShownCallsignTime(MainActivity a, long v) { a.rxLastCallAt = v; }

    public static void setRxLastCallAt(MainActivity a, long v) { a.rxLastCallAt = v; }

    public static String dmrNameForId(MainActivity a, int id) { return String.valueOf(id); }

    public static String describeSource(MainActivity a, int id) { return dmrNameForId(a, id); }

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

    public static String dstarNameForId(MainActivity a, int id) { return String.valueOf(id); }

    public static String dstarCaller(MainActivity a) { return a.dstarCaller; }

    public static void setDstarCaller(MainActivity a, String v) { a.dstarCaller = v; }

    public static void setDstarTalker(MainActivity a, String v) { a.dstarCaller = v; }

    public static long dstarCallStart(MainActivity a) { return a.dstarCallStart; }

    public static void setDstarCallStart(MainActivity a, long v) { a.dstarCallStart = v; }

    public static long dstarTalkStart(MainActivity a) { return a.dstarCallStart; }

    public static void setDstarTalkStart(MainActivity a, long v) { a.dstarCallStart = v; }

    public static void setDstarLastAudioAt(MainActivity a, long v) { a.dstarLastAudioAt = v; }

    public static String dstarShownCaller(MainActivity a) { return a.dstarShownCaller; }

    public static void setDstarShownCaller(MainActivity a, String v) { a.dstarShownCaller = v == null ? "" : v; }

    /** RadioTask 0 刚显示了新的 D-Star 讲话人。 */
    public static void onDstarCallerShown(MainActivity a) {
    }

    /** 当前讲话人（mode 4 D-Star，5 YSF，6 P25，7 DMR/NXDN）。 */
    public static void showModeCaller(int mode, MainActivity a, String caller) {
        a.shownModeCaller = caller;
    }

    public static void logRxCall(int seconds, MainActivity a, String caller) { logCall(a, "YSF", caller, seconds); }

    public static void logDmrCall(int seconds, MainActivity a, String caller) { logCall(a, "DMR", caller, seconds); }

    public static void logDstarCall(int seconds, MainActivity a, String caller) { logCall(a, "D-Star", caller, seconds); }

    static void logCall(MainActivity a, String mode, String caller, int seconds) {
        String line = mode + " " + caller + " " + seconds + " 秒";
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
    }

    public static int dstarRetries(MainActivity a) { return a.dstarRetries; }

    public static void setDstarRetries(MainActivity a, int v) { a.dstarRetries = v; }

    public static boolean dstarAutoReconnect(MainActivity a) { return a.dstarAutoReconnect; }

    public static Runnable dstarReconnectTask(MainActivity a) { return a.dstarReconnectTask; }

    public static void setDstarReconnectTask(MainActivity a, Runnable r) { a.dstarReconnectTask = r; }

    public static void setActiveSession(MainActivity a, Runnable r) { a.dstarReconnectTask = r; }

    public static boolean isListeningEnabled(MainActivity a) { return a.dstarEnabled; }

    public static boolean isListening(MainActivity a) { return a.dstarConnected || a.dstarConnecting; }

    /** 连接 D-Star（自动重连也走这里）。 */
    public static void startListening(MainActivity a) {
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
        if (a.secondaryStateView == null) a.secondaryStateView = new TextView(a);
        return a.secondaryStateView;
    }

    public static TextView dstarCallerView(MainActivity a) {
        if (a.secondaryCallView == null) a.secondaryCallView = new TextView(a);
        return a.secondaryCallView;
    }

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
        if (list != null) a.stations = list;
        runOnUi(a, () -> {
            if (list == null && a.radioStatusView != null) a.radioStatusView.setText("电台目录加载失败");
            else if (a.radioStatusView != null) a.radioStatusView.setText("共 " + list.size() + " 个电台，点电台名播放");
            refreshStationList(a);
        });
    }

    // ==== 数字模式与 APRS 完 ====

    // ==== FMO、对讲房间与外部 PTT ====

    // ---- 网络对讲房间（DuplexCallClient / StatusUpdateTask / StateRunnable / ServiceTask） ----

    public DuplexCallClient duplexClient;
    /** 房间发射用的 48 kHz Opus 编码器，码率随网络调整。 */
    public FmoOpus roomEncoder;
    public volatile int networkBitrate;
    public volatile boolean roomConnecting;
    public volatile long settleDeadline;
    public volatile int retryCount;
    /** 重连任务：setReconnectTask 与 setPendingTask 是同一个字段。 */
    public Runnable reconnectTask;
    public volatile boolean linkActive;
    public java.util.List onlineUsers = java.util.Collections.emptyList();
    /** 当前连接来源：null 或 "network"。 */
    public String linkSource;
    public boolean autoReconnect = true;
    public volatile boolean roomRunning;
    public volatile boolean roomPaused;
    public volatile boolean roomStopping;
    public volatile boolean roomPlayerReady;
    public volatile boolean duplexActive;
    public String duplexPeer = "";
    public String roomTalker = "";
    public String channelName = "";
    public volatile int roomState;
    public TextView roomStatusView;
    public volatile boolean transmitPending;

    public static RoomSocketListener getActiveLink(MainActivity a) {
        return a.duplexClient == null ? null : a.duplexClient.link;
    }

    public static void setConnecting(MainActivity a, boolean v) { a.roomConnecting = v; }

    public static void setSettleDeadline(MainActivity a, long t) { a.settleDeadline = t; }

    public static void setRetryCount(MainActivity a, int n) { a.retryCount = n; }

    public static void setLinkActive(MainActivity a, boolean v) { a.linkActive = v; }

    public static void setOnlineUsers(MainActivity a, java.util.List users) {
        a.onlineUsers = users == null ? java.util.Collections.emptyList() : users;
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
        if (a.reconnectTask != null) a.handler.removeCallbacks(a.reconnectTask);
        a.reconnectTask = null;
        a.retryCount = 0;
    }

    public static void clearPendingChannel(MainActivity a) { a.channelName = ""; }

    public static void clearCurrentTalker(MainActivity a) { a.roomTalker = ""; }

    public static void resetCallState(MainActivity a) {
        a.duplexActive = false;
        a.duplexPeer = "";
    }

    public static void resetNetworkState(MainActivity a) { a.networkBitrate = 0; }

    public static void clearNetworkInfo(MainActivity a) { a.onlineUsers = java.util.Collections.emptyList(); }

    public static void resetAudioState(MainActivity a) { a.transmitPending = false; }

    public static void stopTransmit(MainActivity a) {
        a.transmitting = false;
        a.transmitPending = false;
    }

    public static boolean isRunning(MainActivity a) { return a.roomRunning; }

    public static boolean isPaused(MainActivity a) { return a.roomPaused; }

    public static boolean isStopping(MainActivity a) { return a.roomStopping; }

    public static int getState(MainActivity a) { return a.roomState; }

    public static void applyState(MainActivity a, int state) {
        a.roomState = state;
        refreshControls(a);
    }

    /** StatusUpdateTask kind 0：把状态文字放到主状态行。 */
    public static void applyStatus(MainActivity a, int seq, String text, int code) {
        if (a.statusView != null) a.statusView.setText(text);
    }

    /** 双工通话状态：0 结束，1 已接通，2 来电，3 正在呼叫。 */
    public static void m6(MainActivity a, int state, int peerId, String callsign, String reason) {
        a.duplexActive = state == 1;
        a.duplexPeer = state == 0 ? "" : callsign;
    }

    /** ServiceTask mode 0；树里没有构造它的地方。 */
    public static void w0(MainActivity a, org.json.JSONArray data, int index, int count, Runnable done) {
    }

    /** 重新连接房间（占位，由对讲房间的任务补全）。 */
    public static void restart(MainActivity a) {
    }

    public static void onLinkConnected(MainActivity a) {
    }

    public static void onLinkConnecting(MainActivity a) {
    }

    public static void onLinkDisconnected(MainActivity a) {
    }

    public static void refreshControls(MainActivity a) {
    }

    public static void refreshChannelInfo(MainActivity a) {
    }

    public static void refreshNotification(MainActivity a) {
    }

    /** 房间收到的一帧 48 kHz 语音（占位：播放与讲话人显示由对讲房间的任务补全）。 */
    public static void onRoomVoice(MainActivity a, int sourceId, String callsign, short[] pcm) {
        a.roomTalker = callsign;
    }

    // ---- 外部 PTT、按键与广播学习 ----

    /** 悬浮按钮、硬件 PTT 广播与耳机键按下（占位：按 pttTargetMode 发射由外部 PTT 的任务补全）。 */
    public static void onPttDown(MainActivity a) {
    }

    public static void onPttUp(MainActivity a) {
    }

    public static void onExternalKeyCaptured(MainActivity a, int keyCode) {
    }

    public static void onKeyReleased(int keyCode, MainActivity a, String action) {
    }

    public static void onKeyNotReleased(int keyCode, MainActivity a, String action) {
    }

    public static void handleBroadcastAction(MainActivity a, String action) {
    }

    /** app.events.DispatchTask 默认分支按 index 分派的界面动作。 */
    public static void handleDispatch(int index, MainActivity a, String data) {
    }


    // ==== FMO、对讲房间与外部 PTT 完 ====

    // ==== 界面调度、身份与更新 ====

    // 各 Dispatcher 调用的处理方法，按作业逐个填写。

    /** 调用方用大写保持的输入框（呼号）。 */
    android.widget.EditText inputField;
    /** 按槽位定时复位：锁、截止时间、取消标记与对话框（布置计时的作业按槽位数分配）。 */
    final Object resetLock = new Object();
    long[] resetTimes;
    boolean[] cancelFlags;
    android.app.Dialog[] resetDialogs;

    // ---- 状态行与提示 ----

    public static void showToast(MainActivity a, String text) {
        runOnUi(a, () -> android.widget.Toast.makeText(a, text, android.widget.Toast.LENGTH_SHORT).show());
    }

    public static void showMessage(MainActivity a, String text) {
        showToast(a, text);
    }

    public static void showError(MainActivity a, String text) {
        showStatus(a, text);
        showToast(a, text);
    }

    public static void showInfo(MainActivity a, String text) {
        showToast(a, text);
    }

    // ---- 按钮（ClickDispatcher） ----

    public static void onButtonClick0(MainActivity a, View v) { }

    public static void onButtonClick1(MainActivity a, View v) { }

    public static void onButtonClick2(MainActivity a, View v) { }

    public static void onButtonClick3(MainActivity a, View v) { }

    public static void onButtonClick4(MainActivity a, View v) { }

    public static void onButtonClick5(MainActivity a, View v) { }

    public static void onButtonClick6(MainActivity a, View v) { }

    public static void onButtonClick7(MainActivity a, View v) { }

    public static void onButtonClick8(MainActivity a, View v) { }

    public static void onButtonClick9(MainActivity a, View v) { }

    public static void onButtonClick10(MainActivity a, View v) { }

    public static void onButtonClick11(MainActivity a, View v) { }

    public static void onButtonClick12(MainActivity a, View v) { }

    public static void onButtonClick13(MainActivity a, View v) { }

    public static void onButtonClick14(MainActivity a, View v) { }

    public static void onButtonClick15(MainActivity a, View v) { }

    public static void onButtonClick16(MainActivity a, View v) { }

    public static void onButtonClick17(MainActivity a, View v) { }

    public static void onButtonClick18(MainActivity a, View v) { }

    public static void onButtonClick19(MainActivity a, View v) { }

    public static void onButtonClick20(MainActivity a, View v) { }

    public static void onButtonClick21(MainActivity a, View v) { }

    public static void onButtonClick22(MainActivity a, View v) { }

    public static void onButtonClick23(MainActivity a, View v) { }

    public static void onButtonClick24(MainActivity a, View v) { }

    /** 网络电台：播放 / 暂停。 */
    public static void onButtonClick25(MainActivity a, View v) {
        app.dmr.PlaybackController p = a.radioPlayer;
        if (p.isPlaying()) p.controller.pause();
        else if (p.trackInfo == null) showToast(a, "请先选择电台");
        else if (p.controller != null && (p.controller.k() == 2 || p.controller.k() == 3)) p.play();
        else onStationClick(a, p.trackInfo, v);
    }

    public static void onButtonClick26(MainActivity a, View v) { }

    public static void onButtonClick27(MainActivity a, View v) { }

    public static void onButtonClick28(MainActivity a, View v) { }

    // ---- 开关（CheckedChangeDispatcher、ToggleDispatcher、CheckChangeListener） ----

    public static void onSwitchChanged0(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged1(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged2(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged3(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged4(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged5(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged6(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged7(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged8(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged9(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged10(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged11(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged12(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged13(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged14(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged15(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged16(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged17(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged18(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged19(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged20(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged21(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged22(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged23(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged24(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged25(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged26(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged27(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged28(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onSwitchChanged29(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onToggleChanged0(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onToggleChanged1(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onToggleChanged2(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onToggleChanged3(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onToggleChanged4(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onToggleChanged5(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onToggleChanged6(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onToggleChanged7(MainActivity a, android.widget.CompoundButton button, boolean checked) { }

    public static void onToggleChecked(MainActivity a, app.widget.ToggleListener listener, android.widget.CompoundButton button, boolean checked) { }

    /** task 是调用方的 ApkDownloadTask（它的类还编不过，这里先按 Runnable 收）。 */
    public static void onWrappedCheckedChanged(Runnable task, android.widget.CompoundButton.OnCheckedChangeListener listener, android.widget.CompoundButton button, boolean checked) { }

    // ---- 投递的动作（ActionRunnable、MainActivityAction、RunnableDispatcher、RunRouter） ----

    public static void runAction0(MainActivity a) { }

    public static void runAction1(MainActivity a) { }

    public static void runAction2(MainActivity a) { }

    public static void runAction3(MainActivity a) { }

    public static void runAction4(MainActivity a) { }

    public static void runAction5(MainActivity a) { }

    public static void runAction6(MainActivity a) { }

    public static void runAction7(MainActivity a) { }

    public static void runAction8(MainActivity a) { }

    public static void runAction9(MainActivity a) { }

    public static void runAction10(MainActivity a) { }

    public static void runAction11(MainActivity a) { }

    public static void runAction12(MainActivity a) { }

    public static void runAction13(MainActivity a) { }

    public static void runAction14(MainActivity a) { }

    public static void runAction15(MainActivity a) { }

    public static void runAction16(MainActivity a) { }

    public static void runAction17(MainActivity a) { }

    public static void runAction18(MainActivity a) { }

    public static void runAction19(MainActivity a) { }

    public static void runAction20(MainActivity a) { }

    public static void runAction21(MainActivity a) { }

    public static void runAction22(MainActivity a) { }

    public static void runAction23(MainActivity a) { }

    public static void runAction24(MainActivity a) { }

    public static void runAction25(MainActivity a) { }

    public static void runAction26(MainActivity a) { }

    public static void runAction27(MainActivity a) { }

    public static void runAction28(MainActivity a) { }

    public static void runAction29(MainActivity a) { }

    public static void b3(MainActivity a) { }

    public static void H3(MainActivity a) { }

    public static void S3(MainActivity a) { }

    public static void q3(MainActivity a) { }

    public static void c4(MainActivity a) { }

    public static void l(MainActivity a) { }

    public static void q2(MainActivity a) { }

    public static void X1(MainActivity a) { }

    public static void H1(MainActivity a) { }

    public static void F1(MainActivity a) { }

    public static void q1(MainActivity a) { }

    public static void X0(MainActivity a) { }

    public static void G2(MainActivity a) { }

    public static void I(MainActivity a) { }

    public static void K(MainActivity a) { }

    public static void J(MainActivity a) { }

    public static void C1(MainActivity a) { }

    public static void W2(MainActivity a) { }

    public static void Z(MainActivity a) { }

    public static void E2(MainActivity a) { }

    public static void x3(MainActivity a) { }

    public static void I0(MainActivity a) { }

    public static void P1(MainActivity a) { }

    public static void o3(MainActivity a) { }

    public static void g2(MainActivity a) { }

    public static void v(MainActivity a) { }

    public static void V3(MainActivity a) { }

    public static void g4(MainActivity a) { }

    public static void n(MainActivity a) { }

    public static void n0(MainActivity a) { }

    public static void runTask0(MainActivity a) { }

    public static void runTask1(MainActivity a) { }

    public static void runTask2(MainActivity a) { }

    public static void runTask3(MainActivity a) { }

    public static void runTask4(MainActivity a) { }

    public static void runTask5(MainActivity a) { }

    public static void runTask6(MainActivity a) { }

    public static void runTask(MainActivity a, Runnable task) { }

    public static void runTaskLater(MainActivity a, Runnable task) { }

    // ---- 带值的任务（IntActionTask、BooleanActionTask、DelayedCall、DelegatedRunnable） ----

    public static void onIntMode0(MainActivity a, int value) { }

    public static void onIntMode1(MainActivity a, int value) { }

    public static void onIntMode2(MainActivity a, int value) { }

    /** 网络电台音量（0..100）。 */
    public static void onIntMode3(MainActivity a, int value) {
        a.radioPlayer.setVolume(value / 100f);
    }

    public static void onIntMode4(MainActivity a, int value) { }

    public static void onIntDefault(MainActivity a, int value) { }

    public static void onFlagMode0(MainActivity a, boolean enabled) { }

    public static void onFlagMode1(MainActivity a, boolean enabled) { }

    public static void onFlagDefault(MainActivity a, boolean enabled) { }

    public static void onDelayedCall0(MainActivity a, int index, boolean enabled, String text) { }

    public static void onDelayedCall1(MainActivity a, int index, boolean enabled, String text) { }

    public static void onDelegated0(MainActivity a, String first, String second, String third, int number) { }

    public static void onDelegated1(MainActivity a, String first, String second, String third, int number) { }

    public static void onDelegated2(MainActivity a, String first, String second, String third, int number) { }

    public static void onDelegated3(MainActivity a, String first, String second, String third, int number) { }

    // ---- 其他点击（ClickDispatcher2、ValueClick*、MainClickListener、ClickAction、SwitchClickListener、ActivityClickListener、ClickHandler、ClickRouter） ----

    public static void onClickMode0(MainActivity a, int index, View v) { }

    public static void onClickMode1(MainActivity a, int index, View v) { }

    /** 网页 SDR 快捷链接：用浏览器打开 ServerDirectory.presets[index]。 */
    public static void onClickMode2(MainActivity a, int index, View v) {
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(app.dmr.ServerDirectory.presets[index].url));
        try {
            a.startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
            showToast(a, "没有可用的浏览器");
        }
    }

    public static void onRunnableClick(int index, Runnable[] actions, View v) { }

    public static void onValueClick0(MainActivity a, String value, View v) { }

    /** 网络电台：收藏 / 取消收藏（radioFavorites，按行存放）。 */
    public static void onValueClick1(MainActivity a, String value, View v) {
        boolean was = a.prefs.isRadioFavorite(value);
        StringBuilder sb = new StringBuilder();
        for (String item : a.prefs.p.getString("radioFavorites", "").split("\n")) {
            if (item.trim().isEmpty() || item.trim().equals(value)) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(item.trim());
        }
        if (!was) sb.append(sb.length() > 0 ? "\n" : "").append(value);
        a.prefs.putPref("radioFavorites", sb.toString());
        refreshStationList(a);
        showToast(a, was ? "已取消收藏" : "已收藏");
    }

    public static void onValueClick2(MainActivity a, String value, View v) { }

    public static void onValueClick(MainActivity a, boolean enabled, String text, int index, View v) { }

    public static void onPrimaryClick(MainActivity a, View v) { }

    public static void onSecondaryClick(MainActivity a, View v) { }

    public static void runClickAction(Runnable action, View v) { }

    public static void runSecondaryClickAction(Runnable action, View v) { }

    public static void onPrimarySwitchClick(android.widget.Switch toggle, View v) { }

    public static void onSecondarySwitchClick(android.widget.Switch toggle, View v) { }

    public static void onActionClick(MainActivity a, A.M_2 action, View v) { }

    public static void onAlternateActionClick(MainActivity a, A.M_2 action, View v) { }

    /** 播放所点的电台，并记入最近播放（最新的在前，最多 10 条）。 */
    public static void onStationClick(MainActivity a, app.dmr.TrackInfo station, View v) {
        app.dmr.PlaybackController p = a.radioPlayer;
        p.trackInfo = station;
        p.retryCount = 0;
        a.radioStatusView.setText(station.title + " · 正在连接");
        if (p.controller != null) p.prepareTrack();
        else p.play();
        StringBuilder sb = new StringBuilder(station.title);
        int n = 1;
        for (String item : a.prefs.p.getString("radioRecent", "").split("\n")) {
            if (item.trim().isEmpty() || item.trim().equals(station.title) || n++ >= 10) continue;
            sb.append('\n').append(item.trim());
        }
        a.prefs.putPref("radioRecent", sb.toString());
        refreshRecentList(a);
    }

    public static void onTalkgroupClick(MainActivity a, app.dmr.Talkgroup talkgroup, View v) { }

    public static void onUserPresenceClick(MainActivity a, app.dmr.UserPresence user, View v) { }

    public static void onButtonClick(MainActivity a, android.widget.Button button, View v) { }

    public static void onEntryClick(MainActivity a, app.dmr.ListEntry entry, View v) { }

    public static void onEntryActionClick(MainActivity a, app.dmr.ListEntry entry, View v) { }

    public static void onEntryMenuClick(MainActivity a, app.dmr.ListEntry entry, View v) { }

    // ---- 列表（ActivityRunnable、ListRefreshTask） ----

    public static void applyList(MainActivity a, java.util.List items) { }

    public static void refreshList(MainActivity a, java.util.List items) { }

    public static void refreshList(android.widget.EditText input, java.util.ArrayList all, java.util.ArrayList shown, String[] names, int position, android.widget.ArrayAdapter adapter, android.widget.ListView listView) { }

    // ---- 对话框（DialogButtonAction、InputDialogListener、SaveClickListener、DialogClickListener、按键监听） ----

    public static void confirmDelete(MainActivity a, String argument, android.content.DialogInterface dialog, int which) { }

    public static void confirmSave(MainActivity a, String argument, android.content.DialogInterface dialog, int which) { }

    public static void confirmReset(MainActivity a, String argument, android.content.DialogInterface dialog, int which) { }

    public static void dismissPrompt(MainActivity a, String argument, android.content.DialogInterface dialog, int which) { }

    public static void onInputDialogClick(MainActivity a, android.widget.EditText first, android.widget.EditText second, android.widget.EditText third, android.widget.EditText fourth, android.content.DialogInterface dialog, int which) { }

    public static void onEditDialogClick(MainActivity a, android.widget.EditText first, android.widget.EditText second, android.widget.EditText third, android.widget.EditText fourth, android.content.DialogInterface dialog, int which) { }

    public static void onSaveClicked(MainActivity a, android.widget.EditText address, android.widget.EditText port, android.widget.EditText user, android.widget.Switch enable, android.widget.EditText key, android.widget.EditText name, String[] labels, android.widget.Spinner first, String[] options, android.widget.Spinner second, android.widget.EditText value, View v) { }

    /** 返回 true 表示按键已处理。 */
    public static boolean onMultiChoiceDialogKey(MainActivity a, int index, boolean[] selected, String themeId, android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        return false;
    }

    public static boolean onTextDialogKey(MainActivity a, int index, String text, String query, android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        return false;
    }

    public static boolean onDialogKey(MainActivity a, int requestCode, String tag, android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        return false;
    }

    // ---- 界面更新（ActivityCall） ----

    public static void runCallUpdate(int code, MainActivity a, String text) { }

    public static void runStatusUpdate(int code, MainActivity a, String text) { }

    public static void runNoticeUpdate(int code, MainActivity a, String text) { }

    public static void runTextUpdate(int code, MainActivity a, String text) { }

    public static void runEventUpdate(int code, MainActivity a, String text) { }

    // ---- 数值与音频帧（ActivityDispatcher） ----

    public static void onValueMode0(MainActivity a, int value) { }

    public static void onValueMode2(MainActivity a, int value) { }

    public static void onValueMode5(MainActivity a, int value) { }

    public static void onValueMode7(MainActivity a, int value) { }

    public static void onValueDefault(MainActivity a, int value) { }

    public static void onSamplesMode1(MainActivity a, short[] samples) { }

    public static void onSamplesMode3(MainActivity a, short[] samples) { }

    public static void onSamplesMode4(MainActivity a, short[] samples) { }

    public static void onSamplesMode6(MainActivity a, short[] samples) { }

    public static void onSamplesMode8(MainActivity a, short[] samples) { }

    public static void onSamplesDefault(MainActivity a, short[] samples) { }

    /** 网络电台播放器状态（0 结束，1 播放中/已暂停/已就绪，2 连接/缓冲/重试，3 失败）；频谱只在播放时动。 */
    public static void onPlayerStatus(MainActivity a, int status, String msg) {
        if (a.radioStatusView == null) return;
        app.dmr.TrackInfo t = a.radioPlayer.trackInfo;
        a.radioStatusView.setText((t == null ? "" : t.title + " · ") + msg);
        a.radioStatusView.setTextColor(status == 3 ? 0xFFD32F2F : status == 2 ? 0xFFF57C00 : status == 1 ? receivingColor() : getIdleColor());
        boolean playing = a.radioPlayer.isPlaying();
        a.waveformView.setActive(playing);
        a.radioPlayButton.setText(playing ? "暂停" : "播放");
    }

    // ---- 回调步骤（DispatchTask） ----

    public static void deliverCallback(boolean[] flags, Callbacks.Callback callback) { }

    public static void completeCallback(boolean[] flags, Callbacks.Callback callback) { }

    public static void finishCallback(boolean[] flags, Callbacks.Callback callback) { }

    public static void resolveCallback(boolean[] flags, Callbacks.Callback callback) { }

    public static void settleCallback(boolean[] flags, Callbacks.Callback callback) { }

    public static void fireCallback(boolean[] flags, Callbacks.Callback callback) { }

    // ---- 增益与发射超时（SeekBarDispatcher） ----

    /** 增益标签：正值带 "+" 号。 */
    public static String formatGain(MainActivity a, int db) {
        return (db > 0 ? "+" : "") + db + " dB";
    }

    public static void applyGain(MainActivity a) { }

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

    public static void refreshAfterReset(MainActivity a) { }

    // ---- 网络电台 ----

    /** 电台播放器（连上 RadioPlaybackService 的媒体控制端）与电台卡片。 */
    public app.dmr.PlaybackController radioPlayer;
    public LinearLayout radioCard, radioFavoriteList, radioRecentList, radioStationList;
    public TextView radioStatusView;
    public app.dmr.WaveformView waveformView;
    public android.widget.Button radioPlayButton;

    /** 搭建网络电台卡片（设置里的 showNetRadio 决定是否显示），并在后台下载电台目录（RadioTask 2）。 */
    public static void startRadio(MainActivity a) {
        a.radioPlayer = new app.dmr.PlaybackController(a);
        a.radioPlayer.statusListener = new app.dmr.ActivityDispatcher(a, 9);
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground(a));
        int pad = dp(a, 12);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 12);
        a.panel.addView(card, lp);
        a.radioCard = card;
        card.setVisibility(a.prefs.isShowNetRadio() ? View.VISIBLE : View.GONE);
        radioHeader(a, card, "网络电台", 16);
        a.radioStatusView = radioRow(a, card, "电台目录加载中…");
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
        volume.setProgress(100);
        volume.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(android.widget.SeekBar bar, int progress, boolean fromUser) {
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
            TextView row = radioRow(a, card, sdr.title + "　" + sdr.subtitle);
            row.setTextColor(accentColor());
            row.setOnClickListener(new app.dmr.ClickDispatcher2(a, i, 2));
        }
        refreshRecentList(a);
        newWorkerThread(new app.dmr.RadioTask(a, a.radioPlayer.statusListener, 2)).start();
    }

    /** 按目录与 radioFavorites 重建收藏和全部电台两个列表；☆/★ 切换收藏。 */
    public static void refreshStationList(MainActivity a) {
        a.radioFavoriteList.removeAllViews();
        a.radioStationList.removeAllViews();
        if (a.stations == null) return;
        for (Object o : a.stations) {
            app.dmr.TrackInfo station = (app.dmr.TrackInfo) o;
            boolean favorite = a.prefs.isRadioFavorite(station.title);
            if (favorite) radioRow(a, a.radioFavoriteList, station.title).setOnClickListener(new app.dmr.ClickHandler(a, station, 0));
            LinearLayout line = new LinearLayout(a);
            line.setGravity(Gravity.CENTER_VERTICAL);
            TextView star = new TextView(a);
            star.setText(favorite ? "★" : "☆");
            star.setTextSize(20);
            star.setTextColor(accentColor());
            star.setPadding(0, 0, dp(a, 10), 0);
            star.setOnClickListener(new app.dmr.ValueClickDispatcher(1, a, station.title));
            line.addView(star);
            String sub = station.subtitle();
            TextView name = radioRow(a, line, sub.isEmpty() ? station.title : station.title + "\n" + sub);
            name.setOnClickListener(new app.dmr.ClickHandler(a, station, 0));
            a.radioStationList.addView(line);
        }
        refreshRecentList(a);
    }

    /** 目录里按名称找电台；没有目录或找不到时为 null。 */
    static app.dmr.TrackInfo findStation(MainActivity a, String title) {
        if (a.stations != null) {
            for (Object o : a.stations) {
                if (((app.dmr.TrackInfo) o).title.equals(title)) return (app.dmr.TrackInfo) o;
            }
        }
        return null;
    }

    static void radioHeader(MainActivity a, LinearLayout parent, String text, int sp) {
        TextView tv = radioRow(a, parent, text);
        tv.setTextSize(sp);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
    }

    static TextView radioRow(MainActivity a, LinearLayout parent, String text) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextColor(textColor());
        tv.setPadding(0, dp(a, 4), 0, dp(a, 4));
        parent.addView(tv);
        return tv;
    }

    static LinearLayout radioList(MainActivity a, LinearLayout parent) {
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        parent.addView(list);
        return list;
    }

    // ==== 界面调度、身份与更新 完 ====
}
