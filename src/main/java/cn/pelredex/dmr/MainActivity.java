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
    public volatile boolean transmitting;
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

    public static boolean isTransmitting(MainActivity a) { return a.transmitting; }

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

    // ---- 提示 ----

    public static void showMessage(MainActivity a, String text) {
        runOnUi(a, () -> android.widget.Toast.makeText(a, text, android.widget.Toast.LENGTH_SHORT).show());
    }

    public static void showToast(MainActivity a, String text) {
        showMessage(a, text);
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

    // ==== 界面调度、身份与更新 完 ====
}
