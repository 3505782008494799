/*
 * Runs a foreground service that floats a round, draggable push-to-talk button over other apps and
 * turns touches on it into DOWN and UP broadcasts sent only to this app's package. onStartCommand
 * decides by action: STOP, or no overlay permission, stops the service; HIDE removes the button;
 * any other action first makes the service a foreground service with a notification, then rebuilds
 * the button. That notification's close action sends STOP back to the service. The touch listener
 * and removeButton share the pressed and dragging fields, so each DOWN sent gets exactly one UP.
 * Drawing the idle label also runs one-time preference migrations, each guarded by its own flag
 * key.
 */
package cn.pelredex.dmr;

import notify.NotificationHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import compat.RecordCompat;

import app.dmr.Settings2;

public class ArchOverlayPttService extends Service {
    /**
     * onStartCommand checks only STOP and HIDE, so START, SHOW and any other action take the show
     * path; DOWN and UP are broadcast by send().
     */
    public static final String ACTION_START = "cn.pelredex.dmr.OVERLAY_PTT_START";
    public static final String ACTION_SHOW = "cn.pelredex.dmr.OVERLAY_PTT_SHOW";
    public static final String ACTION_HIDE = "cn.pelredex.dmr.OVERLAY_PTT_HIDE";
    public static final String ACTION_STOP = "cn.pelredex.dmr.OVERLAY_PTT_STOP";
    public static final String ACTION_DOWN = "cn.pelredex.dmr.OVERLAY_PTT_DOWN";
    public static final String ACTION_UP = "cn.pelredex.dmr.OVERLAY_PTT_UP";

    private static final int NOTIFY_ID = 1002;
    private static final String CHANNEL = "arch-overlay-ptt";

    private WindowManager wm;
    private WindowManager.LayoutParams lp;
    private TextView btn;

    /**
     * The window position and raw finger position captured at touch-down; each move is applied as
     * an offset from these, so drift does not build up.
     */
    private int startX, startY;
    private int downRawX, downRawY;
    private long downMs;
    private boolean dragging;
    // DOWN was sent and its UP not yet.
    private boolean pressed;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only on API 26 and above. onCreate runs before the first
        // onStartCommand, so the channel is registered before startForeground posts the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = NotificationHelper.createChannel();
            NotificationHelper.configureChannel(ch);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as sent when the system restarts a sticky service, becomes "". A null
        // action becomes "null". Neither matches STOP or HIDE, so both cases show the button.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Without overlay permission addView would fail, so the service stops instead of running
        // in the foreground with nothing on screen.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Failures are only logged, so the button can still appear while the service is not in the
        // foreground.
        try {
            if (Build.VERSION.SDK_INT >= 34) RecordCompat.startForegroundCompat(this, notification());
            else startForeground(NOTIFY_ID, notification());
        } catch (Throwable e) {
            Log.w("ARCH", "overlay foreground failed: " + e);
        }
        boolean hide = ACTION_HIDE.equals(action);
        // addButton returns early while btn is set, so the old button is removed first to let SHOW
        // or START rebuild it at the default position. If HIDE arrives while the button is held,
        // removeButton sends UP and nothing is re-added.
        removeButton();
        if (!hide) addButton();
        // START_STICKY lets the system recreate the service after it is killed; the null intent it
        // then delivers shows the button again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Must run before wm is cleared, because removeButton needs wm to detach the view and may
        // still send a pending UP.
        removeButton();
        wm = null;
        try { stopForeground(true); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    private void addButton() {
        // Guards against attaching a second overlay view.
        if (btn != null) return;
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // A 96dp square that never takes focus, so keys and Back go to the app below. With
        // START|TOP gravity, x and y are offsets from the top-left corner, here 20dp and 240dp.
        lp = new WindowManager.LayoutParams(dp(96), dp(96), type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.x = dp(20);
        lp.y = dp(240);
        btn = new TextView(this);
        btn.setText("PTT");
        btn.setTextSize(22);
        btn.setTextColor(Color.WHITE);
        btn.setGravity(Gravity.CENTER);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        // Applies the idle look, which also calls shortMode and so runs its preference migrations.
        setButtonColor(false);
        btn.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                dragging = false;
                downMs = System.currentTimeMillis();
                downRawX = (int) e.getRawX();
                downRawY = (int) e.getRawY();
                startX = lp.x;
                startY = lp.y;
                // A press sends DOWN at once, so every touch starts a transmission. Exactly one UP
                // follows, at the drag threshold, on release or when the button is removed.
                send(ACTION_DOWN);
                pressed = true;
                setButtonColor(true);
                return true;
            }
            if (e.getAction() == MotionEvent.ACTION_MOVE) {
                int dx = (int) e.getRawX() - downRawX;
                int dy = (int) e.getRawY() - downRawY;
                // Moving past the threshold turns the press into a drag and releases PTT
                if (!dragging && (Math.abs(dx) > dp(8) || Math.abs(dy) > dp(8))) {
                    dragging = true;
                    pressed = false;
                    send(ACTION_UP);
                    setButtonColor(false);
                }
                // dragging stays true until the next ACTION_DOWN resets it, so the button keeps
                // following the finger.
                if (dragging) {
                    lp.x = startX + dx;
                    lp.y = startY + dy;
                    // Layout update errors are ignored, for example when the view was removed
                    // during the gesture.
                    try { wm.updateViewLayout(btn, lp); } catch (Throwable ignored) {}
                }
                return true;
            }
            // CANCEL is handled like a release, so a gesture taken over by the system still sends
            // its UP.
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                if (!dragging) {
                    pressed = false;
                    send(ACTION_UP);
                    // Reports the tap as a click, which accessibility services expect from a view
                    // that handles its own touches.
                    v.performClick();
                }
                setButtonColor(false);
                return true;
            }
            // Other touch actions are not consumed.
            return false;
        });
        // The first attempt uses the type chosen by API level. On failure it retries with
        // TYPE_PHONE. If both fail, a toast asks the user to check the overlay and background
        // permissions, and the service stops.
        try {
            wm.addView(btn, lp);
        } catch (Throwable e) {
            Log.w("ARCH", "APPLICATION_OVERLAY failed: " + e);
            try {
                lp.type = WindowManager.LayoutParams.TYPE_PHONE;
                wm.addView(btn, lp);
            } catch (Throwable e2) {
                Log.w("ARCH", "TYPE_PHONE overlay failed: " + e2);
                Toast.makeText(this, "悬浮窗显示失败，请检查 HyperOS 的悬浮窗、后台弹出界面和后台运行权限", Toast.LENGTH_LONG).show();
                stopSelf();
            }
        }
    }

    private void removeButton() {
        // A button removed while held gets no release of its own, so PTT is released here.
        if (pressed) {
            pressed = false;
            send(ACTION_UP);
        }
        try {
            // Removal errors are ignored and btn is cleared regardless, so a later addButton can
            // build a new view.
            if (wm != null && btn != null) wm.removeView(btn);
        } catch (Throwable ignored) {}
        btn = null;
    }

    private void send(String action) {
        // setPackage limits delivery to receivers in this app's own package.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    private void setButtonColor(boolean active) {
        // Touch callbacks can arrive after the button is removed; the null check skips restyling
        // then.
        if (btn == null) return;
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        // Red fill with a pale red ring while transmitting; blue with a translucent white ring
        // when idle.
        d.setColor(active ? 0xFFDC2626 : 0xFF2563EB);
        d.setStroke(dp(2), active ? 0xFFFFD0D0 : 0x99FFFFFF);
        btn.setBackground(d);
        btn.setElevation(dp(8));
        // The idle label's second line is the mode name, so preferences are read again each time
        // the button returns to idle.
        btn.setText(active ? "发射" : "PTT\n" + shortMode());
    }

    private String shortMode() {
        SharedPreferences p = getSharedPreferences("arch", MODE_PRIVATE);

        // The stored talkgroup list is replaced only when it equals this exact string, which also
        // sets the static talkgroups and the selected talkgroup. Any list the user has edited is
        // left alone.
        String bmTalkgroups = p.getString("bmTalkgroups", "");
        String defaultTalkgroups = "91:Worldwide,460:China,46001:National,46045:Heilongjiang";
        if (defaultTalkgroups.equals(bmTalkgroups)) {
            p.edit()
                    .putString("bmTalkgroups", "460451:哈市组,46001:中国组,46002:二区组,46020:广州组")
                    .putString("bmStaticTgs", "460451,46001,46002,46020")
                    .putString("bmTg", "460451")
                    .apply();
        }

        String aprsComment = p.getString("aprsComment", "");
        if (aprsComment == null || aprsComment.isEmpty() || "ARCH Amateur Radio Convergence Hub".equals(aprsComment)) {
            p.edit().putString("aprsComment", "ARCH业余无线电融合中枢").apply();
        }

        if (!p.contains("dstarModule")) p.edit().putString("dstarModule", "A").apply();

        // Fills the shared callsign, DMR ID and ESSID from the first non-blank per-mode value. A
        // DMR ID of "0" counts as empty. A value is written only if the lookup returns something
        // non-empty. The flag is set either way, so this block runs once.
        if (!p.getBoolean("unifiedIdentity_v1", false)) {
            String callsign = p.getString("callsign", "");
            if (callsign == null || callsign.trim().isEmpty()) {
                String imported = Settings2.firstNonBlank(
                        p.getString("dstarCallsign", ""),
                        p.getString("ysfCallsign", ""),
                        p.getString("bmCallsign", ""));
                if (!imported.isEmpty()) p.edit().putString("callsign", imported).apply();
            }
            String dmrid = p.getString("dmrid", "");
            if (dmrid == null || dmrid.trim().isEmpty() || "0".equals(dmrid.trim())) {
                String imported = Settings2.firstNonBlank(
                        p.getString("bmId", ""),
                        p.getString("dstarId", ""));
                if (!imported.isEmpty()) p.edit().putString("dmrid", imported).apply();
            }
            String essid = p.getString("essid", "");
            if (essid == null || essid.trim().isEmpty()) {
                String imported = Settings2.firstNonBlank(
                        p.getString("bmEssid", ""));
                if (!imported.isEmpty()) p.edit().putString("essid", imported).apply();
            }
            p.edit().putBoolean("unifiedIdentity_v1", true).apply();
        }

        // Copies the shared identity back into each per-mode field that is blank; a bmId of "0"
        // counts as blank. bmEssid falls back to "1" when the shared ESSID is empty. Example:
        // shared callsign X with an empty ysfCallsign gives ysfCallsign X.
        if (!p.getBoolean("independentIdentity_v2", false)) {
            String univCallsign = p.getString("callsign", "").trim();
            String univDmr = p.getString("dmrid", "").trim();
            String univEssid = p.getString("essid", "").trim();
            SharedPreferences.Editor ed = p.edit();
            if (p.getString("dstarCallsign", "").trim().isEmpty()) ed.putString("dstarCallsign", univCallsign);
            if (p.getString("ysfCallsign", "").trim().isEmpty()) ed.putString("ysfCallsign", univCallsign);
            if (p.getString("bmCallsign", "").trim().isEmpty()) ed.putString("bmCallsign", univCallsign);
            if (p.getString("bmId", "").trim().isEmpty() || "0".equals(p.getString("bmId", "").trim())) ed.putString("bmId", univDmr);
            if (p.getString("bmEssid", "").trim().isEmpty()) ed.putString("bmEssid", univEssid.isEmpty() ? "1" : univEssid);
            ed.putBoolean("independentIdentity_v2", true).apply();
        }

        // Each block is guarded by its own flag, but on a fresh install all of them run in this
        // order and later ones overwrite earlier ones. Here showYsf becomes "0", autoConnectModes
        // sets it to "1", associationAllModes turns every mode on, and netDefaultOff finally turns
        // network off.
        if (!p.getBoolean("showModes250_v1", false)) {
            p.edit().putString("showDstar", "0").putString("showYsf", "0").putString("modeYsf", "0").putBoolean("showModes250_v1", true).apply();
        }

        if (!p.getBoolean("nxdnDefault46002_v1", false)) {
            String nxdnServer = p.getString("nxdnServer", "").trim();
            SharedPreferences.Editor ed = p.edit();
            // Only an empty server or one of the two listed names, matched without regard to case,
            // is switched; any other chosen server is kept.
            if (nxdnServer.isEmpty() || "NXDN-46001".equalsIgnoreCase(nxdnServer) || "NXDN-46045".equalsIgnoreCase(nxdnServer)) ed.putString("nxdnServer", "NXDN-46002");
            ed.putBoolean("nxdnDefault46002_v1", true).apply();
        }


        if (!p.getBoolean("autoConnectModes_v1", false)) {
            p.edit()
                    .putString("showDigital", "1")
                    .putString("dmrAuto", "1")
                    .putString("autoDigital", "1")
                    .putString("showYsf", "1")
                    .putString("modeYsf", "1")
                    .putString("autoYsf", "1")
                    .putBoolean("autoConnectModes_v1", true)
                    .apply();
        }


        if (!p.getBoolean("ysfAutoLogin_v2", false)) {
            // A missing showYsf counts as visible, because the lookup defaults to "1".
            boolean ysfVisible = "1".equals(p.getString("showYsf", "1"));
            SharedPreferences.Editor ed = p.edit();
            if (ysfVisible) ed.putString("autoYsf", "1").putString("modeYsf", "1");
            ed.putBoolean("ysfAutoLogin_v2", true).apply();
        }

        if (!p.getBoolean("associationAllModes_v1", false)) {
            p.edit()
                    .putString("showDigital", "1").putString("modeDigital", "1").putString("autoDigital", "1").putString("dmrAuto", "1")
                    .putString("showAnalog", "1").putString("modeAnalog", "1").putString("autoAnalog", "1")
                    .putString("showBm", "1").putString("autoBm", "1")
                    .putString("showDstar", "1").putString("autoDstar", "1")
                    .putString("showYsf", "1").putString("modeYsf", "1").putString("autoYsf", "1")
                    .putString("showP25", "1").putString("modeP25", "1").putString("autoP25", "1")
                    .putString("showNxdn", "1").putString("modeNxdn", "1").putString("autoNxdn", "1")
                    .putString("showNetwork", "1").putString("modeNetwork", "1").putString("autoNetwork", "1")
                    .putBoolean("associationAllModes_v1", true)
                    .apply();
        }

        if (!p.getBoolean("netDefaultOff_v1", false)) {
            p.edit()
                    .putString("showNetwork", "0")
                    .putString("modeNetwork", "0")
                    .putString("autoNetwork", "0")
                    .putBoolean("netDefaultOff_v1", true)
                    .apply();
        }

        String mode = p.getString("pttTargetMode", "auto");
        // Maps pttTargetMode to a short label. Any value outside auto, bm, analog and network,
        // including unknown ones, gets the last label.
        return "auto".equals(mode) ? "自动" : "bm".equals(mode) ? "BM" : "analog".equals(mode) ? "模拟互联" : "network".equals(mode) ? "网络对讲" : "数字中继";
    }

    private int dp(int v) {
        // Converts dp to pixels, truncating. At density 1.5, dp(96) gives 144.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private Notification notification() {
        Intent stopIntent = new Intent(this, ArchOverlayPttService.class).setAction(ACTION_STOP);
        // The close action sends STOP to onStartCommand, which stops the service. FLAG_IMMUTABLE
        // is required for PendingIntents on API 31 and above.
        PendingIntent pi = PendingIntent.getService(this, 2, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        // On API 26 and above the builder comes from NotificationHelper; older versions use the
        // plain constructor.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? NotificationHelper.createBuilder(this) : new Notification.Builder(this);
        return b.setContentTitle("ARCH 悬浮 PTT")
                .setContentText("点击悬浮按钮即可发射所选模式")
                .setSmallIcon(R.drawable.ic_ptt_overlay)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "关闭", pi)
                .build();
    }
}
