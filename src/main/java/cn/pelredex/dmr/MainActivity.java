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
        setupAudio(this);

        // 数字模式与 APRS

        // FMO、对讲房间与外部 PTT

        buildAprsCard(this);
        buildIdentityCard(this);
        initDstar(this);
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
    /** 激活状态面板：由 ApkDownloadTask 模式 0 在主线程交来服务器应答 text。 */
    public static void showActivationResult(MainActivity a, Switch activated, TextView data, TextView maxTalkers, LinearLayout content, String text) {
        org.json.JSONObject reply;
        try {
            reply = new org.json.JSONObject(text);
        } catch (Exception e) {
            reply = new org.json.JSONObject();
        }
        boolean on = reply.optBoolean("activated", false);
        activated.setChecked(on);
        activated.setText(on ? "已激活" : "未激活");
        String error = reply.optString("error", "");
        data.setText(!error.isEmpty() ? "激活状态获取失败：" + error : reply.optString("data", ""));
        maxTalkers.setText("同时通话上限：" + reply.optInt("maxTalkers", 0));
        content.setVisibility(View.VISIBLE);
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

    /** 最近播放列表删掉一项后重建；电台卡片由网络电台的任务搭建。 */
    public static void refreshRecentList(MainActivity a) {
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
        if (a.dstarIdleTask == null) a.dstarIdleTask = new app.dmr.ActionRunnable(a, 12);
        a.handler.removeCallbacks(a.dstarIdleTask);
        a.handler.postDelayed(a.dstarIdleTask, 1500L);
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

    /** 目录下载完成；失败时为 null。 */
    public static void onStationsLoaded(MainActivity a, java.util.ArrayList list) {
        if (list != null) a.stations = list;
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
        String modules = dstarRow(a)[2].isEmpty() ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ" : dstarRow(a)[2];
        String next = String.valueOf(modules.charAt((modules.indexOf(a.prefs.getDstarModule()) + 1) % modules.length()));
        a.prefs.p.edit().putString("dstarModule", next).apply();
        showDstarReflector(a);
        app.dmr.VoiceDecoder dec = a.dstarClient.currentConnection;
        if (dec != null && dec.source != null && dec.source.isLoggedIn()) {
            dec.mode = next;
            dec.source.setState(2, "切换模块");
        } else if (isListening(a)) {
            startListening(a);
        }
    }

    public static void onButtonClick14(MainActivity a, View v) { }

    public static void onButtonClick15(MainActivity a, View v) { }

    public static void onButtonClick16(MainActivity a, View v) { }

    public static void onButtonClick17(MainActivity a, View v) { }

    public static void onButtonClick18(MainActivity a, View v) { }

    public static void onButtonClick19(MainActivity a, View v) { showAprsDialog(a); }

    public static void onButtonClick20(MainActivity a, View v) { }

    public static void onButtonClick21(MainActivity a, View v) { }

    public static void onButtonClick22(MainActivity a, View v) { }

    public static void onButtonClick23(MainActivity a, View v) { }

    public static void onButtonClick24(MainActivity a, View v) { }

    public static void onButtonClick25(MainActivity a, View v) { }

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

    /** 音频卡片的“锁定设置”：锁定后拖动增益条只改标签，不保存也不生效。 */
    public static void onSwitchChanged22(MainActivity a, android.widget.CompoundButton button, boolean checked) {
        a.prefs.locked = checked;
        a.prefs.putPref("settingsLocked", checked ? "1" : "0");
    }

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
    /** 激活开关只显示服务器给的状态：用户拨动后重新套用服务器的应答，再交给原来的监听。 */
    public static void onWrappedCheckedChanged(app.dmr.ApkDownloadTask task, android.widget.CompoundButton.OnCheckedChangeListener listener, android.widget.CompoundButton button, boolean checked) {
        task.run();
        if (listener != null) listener.onCheckedChanged(button, button.isChecked());
    }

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

    /** D-Star 通话结束（空闲计时到）：记下讲话人与时长，讲话人视图回到空闲。 */
    public static void runAction12(MainActivity a) {
        setDstarShownCaller(a, "");
        if (a.dstarCallStart > 0L) a.dstarCallbacks.saveRecording(0, 0);
    }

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

    /** 后台：先断开 D-Star 现有链路，需要时再按所选方式（DCS 或经 DMR 的 XLX）连接。 */
    public static void runTask3(MainActivity a) {
        synchronized (a.dstarClient) {
            if (a.dstarClient.connected || a.dstarClient.currentConnection != null) a.dstarClient.stop();
            if (!a.dstarLinkWanted) return;
            if (a.dstarViaXlx) linkXlx(a);
            else linkDcs(a);
        }
    }

    public static void runTask4(MainActivity a) { }

    public static void runTask5(MainActivity a) { }

    public static void runTask6(MainActivity a) { }

    public static void runTask(MainActivity a, Runnable task) { }

    public static void runTaskLater(MainActivity a, Runnable task) { }

    // ---- 带值的任务（IntActionTask、BooleanActionTask、DelayedCall、DelegatedRunnable） ----

    public static void onIntMode0(MainActivity a, int value) { }

    public static void onIntMode1(MainActivity a, int value) { }

    public static void onIntMode2(MainActivity a, int value) { }

    public static void onIntMode3(MainActivity a, int value) { }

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

    public static void onClickMode2(MainActivity a, int index, View v) { }

    public static void onRunnableClick(int index, Runnable[] actions, View v) { }

    public static void onValueClick0(MainActivity a, String value, View v) { }

    public static void onValueClick1(MainActivity a, String value, View v) { }

    public static void onValueClick2(MainActivity a, String value, View v) { }

    public static void onValueClick(MainActivity a, boolean enabled, String text, int index, View v) { }

    public static void onPrimaryClick(MainActivity a, View v) {
        a.startActivityForResult(new android.content.Intent(a, IdentityActivity.class), REQUEST_IDENTITY);
    }

    public static void onSecondaryClick(MainActivity a, View v) { fetchActivation(a); }

    public static void runClickAction(Runnable action, View v) { }

    public static void runSecondaryClickAction(Runnable action, View v) { }

    public static void onPrimarySwitchClick(android.widget.Switch toggle, View v) { }

    public static void onSecondarySwitchClick(android.widget.Switch toggle, View v) { }

    public static void onActionClick(MainActivity a, A.M_2 action, View v) { }

    public static void onAlternateActionClick(MainActivity a, A.M_2 action, View v) { }

    public static void onStationClick(MainActivity a, app.dmr.TrackInfo station, View v) { }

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

    /** APRS 设置对话框的保存：在点击时读各输入框，存入 Settings2，再按新设置重启 APRS-IS。 */
    public static void onSaveClicked(MainActivity a, android.widget.EditText address, android.widget.EditText port, android.widget.EditText user, android.widget.Switch enable, android.widget.EditText key, android.widget.EditText name, String[] labels, android.widget.Spinner first, String[] options, android.widget.Spinner second, android.widget.EditText value, View v) {
        a.prefs.putPref("aprsServer", address.getText().toString().trim());
        a.prefs.putPref("aprsCallsign", user.getText().toString().trim().toUpperCase(java.util.Locale.US));
        a.prefs.putPref("aprsEnabled", enable.isChecked() ? "1" : "0");
        a.prefs.putPref("aprsComment", name.getText().toString().trim());
        a.prefs.putPref("aprsSsid", labels[first.getSelectedItemPosition()]);
        a.prefs.putPref("aprsSymbol", options[second.getSelectedItemPosition()]);
        a.prefs.putPref("aprsInterval", value.getText().toString().trim());
        if (a.aprsDialog != null) a.aprsDialog.dismiss();
        applyAprs(a);
        showToast(a, "APRS 设置已保存");
    }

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

    /** D-Star 发射：每 160 个样本编成 9 字节送出。 */
    public static void onSamplesMode3(MainActivity a, short[] samples) {
        byte[] ambe = new byte[9];
        if (a.transmitting && a.dstarEncoder.encode(ambe, samples)) a.dstarClient.sendVoice(false, ambe);
    }

    public static void onSamplesMode4(MainActivity a, short[] samples) { }

    public static void onSamplesMode6(MainActivity a, short[] samples) { }

    public static void onSamplesMode8(MainActivity a, short[] samples) { }

    public static void onSamplesDefault(MainActivity a, short[] samples) { }

    public static void onPlayerStatus(MainActivity a, int status, String msg) { }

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

    /** 重新读取 "rxDb"/"txDb"（dB），换成倍数交给 8 kHz 引擎与 48 kHz 音频的接收、发射增益。 */
    public static void applyGain(MainActivity a) {
        float rx = (float) Math.pow(10.0, a.prefs.getIntPref(0, "rxDb") / 20.0);
        float tx = (float) Math.pow(10.0, a.prefs.getIntPref(0, "txDb") / 20.0);
        if (a.audioEngine != null) {
            a.audioEngine.speakerGain = rx;
            a.audioEngine.micGain = tx;
        }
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

    public static void refreshAfterReset(MainActivity a) { }

    // ---- 音频 ----

    static final int REQUEST_RECORD_AUDIO = 4;
    /** 音频卡片：电平表（接收与发射电平）、接收/发射增益、发射超时与设置锁。 */
    public app.dmr.LevelMeterView levelMeter;
    public android.widget.SeekBar rxGainBar, txGainBar, totBar;
    public Switch lockSwitch;

    /** 启动时：申请录音权限，应用保存的增益与设置锁，搭建音频卡片。 */
    public static void setupAudio(MainActivity a) {
        if (a.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
        a.prefs.locked = "1".equals(a.prefs.p.getString("settingsLocked", "0"));
        applyGain(a);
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
        a.txGainBar = addAudioBar(a, card, "发射增益", 1, 60, a.prefs.getIntPref(0, "txDb") + 30);
        a.totBar = addAudioBar(a, card, null, 2, 570, a.prefs.getPttTimeout() - 30);
        a.lockSwitch = new Switch(a);
        a.lockSwitch.setText("锁定设置");
        a.lockSwitch.setTextColor(textColor());
        a.lockSwitch.setChecked(a.prefs.locked);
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
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        TextView label = new TextView(a);
        label.setTextColor(textColor());
        row.addView(label);
        card.addView(row);
        android.widget.SeekBar bar = new android.widget.SeekBar(a);
        bar.setMax(max);
        bar.setProgress(Math.max(0, Math.min(max, progress)));
        app.dmr.SeekBarDispatcher listener = new app.dmr.SeekBarDispatcher(a, label, mode);
        bar.setOnSeekBarChangeListener(listener);
        listener.onProgressChanged(bar, bar.getProgress(), false);
        card.addView(bar);
        return bar;
    }

    /** PTT 按下的提示音（一声 ACK）；提示音在 arch-ptt-tone 线程上依次播放。 */
    public static void pttTone(MainActivity a) {
        app.dmr.WorkerPool.executor.execute(new app.dmr.RepeatTone());
    }

    /** PTT 被拒绝或失败的提示音（两声 NACK）。 */
    public static void refusalTone(MainActivity a) {
        app.dmr.WorkerPool.executor.execute(new app.dmr.DoubleBeep());
    }

    // ---- APRS ----

    public app.dmr.AprsClient aprsClient;
    public android.app.AlertDialog aprsDialog;
    /** APRS 设置对话框的 SSID 与图标选项。 */
    static final String[] APRS_SSIDS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"};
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
        settings.setOnClickListener(new app.dmr.ClickDispatcher(a, 19));
        card.addView(settings);
        a.panel.addView(card);
        applyAprs(a);
    }

    /** 按设置启停 APRS-IS：先停下旧的连接，打开时再登录并按间隔发信标。 */
    static void applyAprs(MainActivity a) {
        if (a.aprsClient == null) a.aprsClient = new app.dmr.AprsClient(a, a.prefs, new app.dmr.ActivityDispatcher(a, 9));
        a.aprsClient.stop();
        if (!a.prefs.isAprsEnabled()) return;
        if (a.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        }
        a.aprsClient.start();
    }

    static void showAprsDialog(MainActivity a) {
        Settings2 p = a.prefs;
        LinearLayout form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 8));
        android.widget.EditText server = aprsField(a, form, "服务器", p.p.getString("aprsServer", "asia.aprs2.net"));
        android.widget.EditText port = aprsField(a, form, "端口", "14580");
        port.setEnabled(false);
        android.widget.EditText call = aprsField(a, form, "呼号", p.p.getString("aprsCallsign", p.getCallsign()));
        android.widget.Switch enable = new android.widget.Switch(a);
        enable.setText("启用 APRS");
        enable.setChecked(p.isAprsEnabled());
        form.addView(enable);
        android.widget.EditText passcode = aprsField(a, form, "验证码", app.dmr.AprsClient.aprsPasscode(call.getText().toString()));
        passcode.setEnabled(false);
        call.addTextChangedListener(new app.dmr.TextWatcherAdapter(0, passcode));
        android.widget.EditText comment = aprsField(a, form, "注释", p.p.getString("aprsComment", ""));
        android.widget.Spinner ssid = new android.widget.Spinner(a);
        ssid.setAdapter(new android.widget.ArrayAdapter<>(a, android.R.layout.simple_spinner_item, APRS_SSIDS));
        ssid.setSelection(Math.max(0, java.util.Arrays.asList(APRS_SSIDS).indexOf(p.p.getString("aprsSsid", "9").trim())));
        form.addView(ssid);
        android.widget.Spinner symbol = new android.widget.Spinner(a);
        symbol.setAdapter(new android.widget.ArrayAdapter<>(a, android.R.layout.simple_spinner_item, APRS_SYMBOL_NAMES));
        symbol.setSelection(Math.max(0, java.util.Arrays.asList(APRS_SYMBOLS).indexOf(p.p.getString("aprsSymbol", "/>").trim())));
        form.addView(symbol);
        android.widget.EditText interval = aprsField(a, form, "间隔（秒）", String.valueOf(p.getIntPref(300, "aprsInterval")));
        interval.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        android.widget.Button save = new android.widget.Button(a);
        save.setText("保存");
        save.setOnClickListener(new app.dmr.SaveClickListener(a, server, port, call, enable, passcode, comment, APRS_SSIDS, ssid, APRS_SYMBOLS, symbol, interval));
        form.addView(save);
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
        open.setOnClickListener(new app.dmr.MainClickListener(a, 0));
        card.addView(open);
        a.activationContent = new LinearLayout(a);
        a.activationContent.setOrientation(LinearLayout.VERTICAL);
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
        refreshIdentity(a);
        fetchActivation(a);
    }

    static void refreshIdentity(MainActivity a) {
        Settings2 p = a.prefs;
        String call = p.getCallsign();
        a.identityView.setText(call.isEmpty() ? "身份：未登记"
                : "身份：" + call + " · DMR ID " + p.getDmrId() + " · ESSID " + p.getEssid() + (p.getNxdnId() > 0 ? " · NXDN ID " + p.getNxdnId() : ""));
    }

    /** 在后台向身份服务查询本呼号的激活状态，应答交给 showActivationResult。 */
    static void fetchActivation(MainActivity a) {
        String call = a.prefs.getCallsign();
        int dmrId = a.prefs.getDmrId();
        if (call.isEmpty()) return;
        newWorkerThread(() -> {
            String text;
            try {
                org.json.JSONObject body = new org.json.JSONObject().put("callsign", call).put("dmrId", dmrId);
                text = IdentityActivity.postApi("status", body).toString();
            } catch (Exception e) {
                text = "{\"error\":" + org.json.JSONObject.quote(IdentityActivity.messageOf(e)) + "}";
            }
            app.dmr.ApkDownloadTask task = new app.dmr.ApkDownloadTask(a, a.activationSwitch, a.activationData, a.activationMax, a.activationContent, text);
            runOnUi(a, () -> {
                a.activationSwitch.setOnCheckedChangeListener(null);
                task.run();
                a.activationSwitch.setOnCheckedChangeListener(new app.dmr.CheckChangeListener(task, null));
            });
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IDENTITY && resultCode == RESULT_OK) {
            refreshIdentity(this);
            fetchActivation(this);
        }
    }

    // ---- D-Star / XLX ----

    /** DCS 反射器的端口。 */
    static final int DCS_PORT = 30051;
    /** D-Star 发射结束帧（静音 AMBE）。 */
    static final byte[] DSTAR_END_FRAME = {(byte) 0xDC, (byte) 0x8E, (byte) 0x0A, 0x40, (byte) 0xAD, (byte) 0xED, (byte) 0xAD, 0x39, 0x6E};

    public app.dmr.DStarClient dstarClient;
    /** D-Star 的回调（mode 1：通话记录走 D-Star 分支）；DCS 与 XLX 共用。 */
    public app.dmr.RadioCallbacks dstarCallbacks;
    public Vocoder dstarEncoder;
    /** 上一次选的连接方式：true 为经 DMR 连接 XLX，false 为 DCS；自动重连沿用它。 */
    public volatile boolean dstarViaXlx;
    public volatile boolean dstarLinkWanted;
    public TextView dstarReflectorView;
    public android.widget.Button dstarModuleButton;

    /** 搭建 D-Star 卡片（状态、讲话人、反射器与模块、连接按钮、按住讲话），按 autoDstar 自动连接。 */
    static void initDstar(MainActivity a) {
        app.dmr.ReflectorRegistry.loadServers(a);
        a.dstarClient = new app.dmr.DStarClient(a);
        a.dstarCallbacks = new app.dmr.RadioCallbacks(a, 1);
        a.dstarClient.listener = a.dstarCallbacks;
        a.dstarEncoder = new Vocoder();
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground(a));
        card.setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8));
        TextView title = dstarText(a, card, "D-Star / XLX");
        title.setTypeface(Typeface.DEFAULT_BOLD);
        a.modeStateViews.put(4, dstarText(a, card, "未连接"));
        a.dstarReflectorView = dstarText(a, card, "");
        a.secondaryStateView = dstarText(a, card, "空闲");
        a.secondaryCallView = dstarText(a, card, "等待呼叫");
        LinearLayout row = new LinearLayout(a);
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
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 8);
        a.panel.addView(card, lp);
        showDstarReflector(a);
        if (a.prefs.isShowDstar() && a.prefs.isAutoDstar()) startListening(a);
    }

    static TextView dstarText(MainActivity a, LinearLayout parent, String text) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextColor(textColor());
        parent.addView(tv);
        return tv;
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
            if (row[0].equalsIgnoreCase(a.prefs.getDstarServer())) return row;
        }
        return rows[0];
    }

    static void showDstarReflector(MainActivity a) {
        String[] row = dstarRow(a);
        String module = a.prefs.getDstarModule();
        String label = "";
        for (String line : (row.length > 4 ? row[4] : "").split("\n")) {
            if (line.startsWith(module + "=")) label = " " + line.substring(2);
        }
        a.dstarReflectorView.setText(app.dmr.ReflectorRegistry.getServerLabel(row[0]) + " · 模块 " + module + label);
        a.dstarModuleButton.setText("模块 " + module);
    }

    /** DCS 与 XLX 按钮：同一方式已连接（或连接中）时断开，否则断开现有链路后按这种方式连接。 */
    static void toggleDstar(MainActivity a, boolean viaXlx) {
        boolean off = isListening(a) && a.dstarViaXlx == viaXlx;
        if (a.dstarReconnectTask != null) a.handler.removeCallbacks(a.dstarReconnectTask);
        a.dstarReconnectTask = null;
        a.dstarRetries = 0;
        a.dstarViaXlx = viaXlx;
        a.dstarLinkWanted = !off;
        newWorkerThread(new app.dmr.RunnableDispatcher(a, 3)).start();
    }

    /** 后台：连接所选反射器的 DCS 模块（端口 30051）。 */
    static void linkDcs(MainActivity a) {
        String[] row = dstarRow(a);
        String call = a.prefs.getDstarCallsign();
        if (call.isEmpty()) {
            showMessage(a, "请先设置 D-Star 呼号");
            return;
        }
        a.dstarClient.connect(row[3], DCS_PORT, call, row[0], a.prefs.getDstarModule());
    }

    /** 连接 XLX 的 DMR 端口（行里没有端口时 62130）：Homebrew 登录，TS2 组 9，扩展帧交 VoiceDecoder 解码。 */
    static void linkXlx(MainActivity a) {
        String[] row = dstarRow(a);
        int id = a.prefs.getDmrId();
        if (id <= 0) {
            showMessage(a, "请先设置 DMR ID");
            return;
        }
        int port = row.length > 5 ? Integer.parseInt(row[5].trim()) : 62130;
        app.dmr.VoiceDecoder dec = new app.dmr.VoiceDecoder(a);
        dec.listener = a.dstarCallbacks;
        dec.mode = a.prefs.getDstarModule();
        dec.source = new app.dmr.HbpClient(row[3], port, id, id, 9, 9, 2, 1, a.prefs.getDstarCallsign(), "passw0rd", "", true,
                new app.events.NetworkStatus(dec, row[0], row[3], port));
        a.dstarClient.currentConnection = dec;
        dec.source.connect();
    }

    /** D-Star 按下讲话：DCS 已连接时开一个新的发射流并打开麦克风（帧由 onSamplesMode3 编码发出）。 */
    public static void pttDownDstar(MainActivity a) {
        app.dmr.DStarClient c = a.dstarClient;
        if (a.transmitting) return;
        if (a.dstarViaXlx || !c.isReady()) {
            showMessage(a, "D-Star 未连接");
            return;
        }
        c.streamId = 1 + new java.util.Random().nextInt(0xFFFE);
        c.sequence = 0;
        c.reconnect = true;
        a.transmitting = true;
        a.audioEngine.startMic(new app.dmr.ActivityDispatcher(a, 3), android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION, 0, false);
    }

    /** D-Star 松开讲话：关麦克风，发结束帧。 */
    public static void pttUpDstar(MainActivity a) {
        app.dmr.DStarClient c = a.dstarClient;
        if (!a.transmitting) return;
        a.audioEngine.stopMic();
        a.transmitting = false;
        // 链路在发射中断开时 reconnect 已被清掉，不再发结束帧
        if (c.reconnect) c.sendVoice(true, DSTAR_END_FRAME);
        c.reconnect = false;
    }

    // ==== 界面调度、身份与更新 完 ====
}
