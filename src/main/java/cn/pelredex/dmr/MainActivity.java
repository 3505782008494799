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

    // ==== 数字模式与 APRS 完 ====

    // ==== FMO、对讲房间与外部 PTT ====

    // ==== FMO、对讲房间与外部 PTT 完 ====

    // ==== 界面调度、身份与更新 ====

    // ==== 界面调度、身份与更新 完 ====
}
