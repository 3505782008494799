package cn.pelredex.dmr;

import android.app.Activity;
import android.content.Context;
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

        // 数字模式与 APRS

        // FMO、对讲房间与外部 PTT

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

    // ==== 设置、服务器列表与下载 完 ====

    // ==== 音频 ====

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

    /** 目录下载完成；失败时为 null。 */
    public static void onStationsLoaded(MainActivity a, java.util.ArrayList list) {
        if (list != null) a.stations = list;
    }

    // ==== 数字模式与 APRS 完 ====

    // ==== FMO、对讲房间与外部 PTT ====

    // ==== FMO、对讲房间与外部 PTT 完 ====

    // ==== 界面调度、身份与更新 ====

    // ==== 界面调度、身份与更新 完 ====
}
