/*
 * On create, the service registers the PTT receiver, creates the notification channel on API 26+
 * and runs syncMediaSession. Each onStartCommand optionally rebuilds the receiver, runs
 * syncMediaSession again, then promotes the service to foreground through a chain of fallbacks.
 * syncMediaSession first applies flag-guarded preference migrations and then creates or releases
 * the single MediaSession according to extPttEnabled. onDestroy tears down the receiver and
 * session, each step guarded separately.
 */
package cn.pelredex.dmr;

import compat.ApiCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import foreground.ForegroundCompat;

import session.SessionCallback;

import app.dmr.Settings2;

/**
 * Foreground service that keeps the connections alive while the app is in the background, hosts the
 * PTT broadcast receiver and, when external PTT is enabled, holds a MediaSession for PTT buttons.
 */
public class ArchKeepAliveService extends Service {
  private static final String CHANNEL = "arch-connection";
  /**
   * Notification ID for the plain startForeground calls; the ForegroundCompat helpers are not
   * passed it here.
   */
  private static final int ID = 1001;
  /**
   * Starting the service with this action rebuilds the PTT broadcast receiver before the usual
   * sync and foreground promotion.
   */
  public static final String ACTION_RELOAD_PTT = "cn.pelredex.dmr.action.RELOAD_PTT";
  /**
   * Null whenever extPttEnabled is not "1"; syncMediaSession creates at most one, and it is
   * released there or in onDestroy.
   */
  private android.media.session.MediaSession mediaSession;
  /**
   * Replaced on every registerPttBroadcastReceiver call and cleared in onDestroy.
   */
  private ArchPttBroadcastReceiver pttBroadcastReceiver;

  /** Lets callers outside this class send a PTT broadcast through the service. */
  public static void sendPttBroadcast(ArchKeepAliveService service, String action) {
    // Requires a non-null service; the broadcast is limited to this app's package.
    service.sendPtt(action);
  }

  /**
   * Binding is not supported; the service only runs as a started service.
   */
  @Override public IBinder onBind(Intent i) { return null; }

  @Override
  public void onCreate() {
    super.onCreate();
    registerPttBroadcastReceiver();
    // On API 26+ a notification only shows if its channel exists, so the channel is created here
    // before onStartCommand builds the foreground notification.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = ApiCompat.newNotificationChannel();
      ApiCompat.configureChannel(channel);
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    syncMediaSession();
  }

  @Override public void onDestroy() {
    // Each teardown step has its own try so a failure in one still lets the others run; unregister
    // comes before release.
    try { if (pttBroadcastReceiver != null) unregisterReceiver(pttBroadcastReceiver); } catch (Throwable ignored) {}
    try { if (pttBroadcastReceiver != null) pttBroadcastReceiver.release(); } catch (Throwable ignored) {}
    pttBroadcastReceiver = null;
    if (mediaSession != null) { try { mediaSession.setActive(false); mediaSession.release(); } catch (Throwable ignored) {} mediaSession = null; }
    super.onDestroy();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent is null when the system restarts this sticky service, which then takes the normal
    // path without a receiver reload.
    if (intent != null && ACTION_RELOAD_PTT.equals(intent.getAction())) {
      registerPttBroadcastReceiver();
    }
    // Apply current migrations/PTT settings, then promote to foreground.
    syncMediaSession();
    Notification n = build();
    try {
      int sdk = Build.VERSION.SDK_INT;
      if (sdk >= 29) {
        // Microphone is a foreground type only from API 30, so API 29 gets data sync plus media
        // playback.
        ForegroundCompat.startForegroundTyped(this, n, sdk >= 30
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      } else {
        startForeground(ID, n);
      }
    } catch (Throwable t) {
      // Fallbacks: microphone-only type on API 30+, plain startForeground below, then plain
      // startForeground again; all failures are only logged.
      Log.w("ARCH", "带类型 startForeground 失败，尝试仅麦克风类型: " + t);
      try {
        if (Build.VERSION.SDK_INT >= 30) ForegroundCompat.startForegroundMicrophone(this, n);
        else startForeground(ID, n);
      } catch (Throwable t2) {
        Log.w("ARCH", "仅麦克风 startForeground 失败，降级: " + t2);
        try { startForeground(ID, n); } catch (Throwable t3) { Log.w("ARCH", "startForeground 失败: " + t3); }
      }
    }
    // The system recreates the service after killing it, calling onStartCommand with a null
    // intent.
    return START_STICKY;
  }

  /** Runs the one-time preference migrations, then creates or releases the MediaSession depending on 外部PTT. */
  private void syncMediaSession() {
    // Runs on every onCreate and onStartCommand; each migration writes its own boolean flag, so it
    // takes effect at most once per install.
    SharedPreferences sp = getSharedPreferences("arch", MODE_PRIVATE);
    // One-time migration of the legacy Brandmeister talkgroup defaults.
    String legacyBm = "91:Worldwide,460:China,46001:National,46045:Heilongjiang";
    // Only the exact legacy default string is replaced; any edited list is kept.
    if (legacyBm.equals(sp.getString("bmTalkgroups", ""))) {
      sp.edit()
        .putString("bmTalkgroups", "460451:哈市组,46001:中国组,46002:二区组,46020:广州组")
        .putString("bmStaticTgs", "460451,46001,46002,46020")
        .putString("bmTg", "460451")
        .apply();
    }

    String aprsComm = sp.getString("aprsComment", "");
    // An empty comment or the older English default is replaced with the current default; any
    // other custom comment stays.
    if (aprsComm == null || aprsComm.isEmpty() || "ARCH Amateur Radio Convergence Hub".equals(aprsComm)) {
      sp.edit().putString("aprsComment", "ARCH业余无线电融合中枢").apply();
    }

    // Only set a default D-STAR module when none is stored yet.
    if (!sp.contains("dstarModule")) sp.edit().putString("dstarModule", "A").apply();
    // V1: seed the shared callsign/DMR ID/ESSID once from the per-mode values when they are blank.
    if (!sp.getBoolean("unifiedIdentity_v1", false)) {
      String call = sp.getString("callsign", "");
      if (call == null || call.trim().isEmpty()) {
        // An empty result from firstNonBlank leaves callsign unset rather than writing a blank.
        String seed = Settings2.firstNonBlank(sp.getString("dstarCallsign", ""), sp.getString("ysfCallsign", ""), sp.getString("bmCallsign", ""));
        if (!seed.isEmpty()) sp.edit().putString("callsign", seed).apply();
      }
      String dmrid = sp.getString("dmrid", "");
      // A stored "0" counts as no DMR ID.
      if (dmrid == null || dmrid.trim().isEmpty() || "0".equals(dmrid.trim())) {
        // Prefer the Brandmeister ID before the D-STAR ID.
        String seed = Settings2.firstNonBlank(sp.getString("bmId", ""), sp.getString("dstarId", ""));
        if (!seed.isEmpty()) sp.edit().putString("dmrid", seed).apply();
      }
      String essid = sp.getString("essid", "");
      if (essid == null || essid.trim().isEmpty()) {
        String seed = Settings2.firstNonBlank(sp.getString("bmEssid", ""));
        if (!seed.isEmpty()) sp.edit().putString("essid", seed).apply();
      }
      // The flag is set even when nothing was seeded, so this block never runs again.
      sp.edit().putBoolean("unifiedIdentity_v1", true).apply();
    }
    // V2: copy the current shared values once into the per-mode keys that are still empty.
    if (!sp.getBoolean("independentIdentity_v2", false)) {
      // apply() updates the in-memory preferences at once, so values seeded by V1 in the same call
      // are read here.
      String call = sp.getString("callsign", "").trim();
      String dmr = sp.getString("dmrid", "").trim();
      String ess = sp.getString("essid", "").trim();
      SharedPreferences.Editor editor = sp.edit();
      if (sp.getString("dstarCallsign", "").trim().isEmpty()) editor.putString("dstarCallsign", call);
      if (sp.getString("ysfCallsign", "").trim().isEmpty()) editor.putString("ysfCallsign", call);
      if (sp.getString("bmCallsign", "").trim().isEmpty()) editor.putString("bmCallsign", call);
      if (sp.getString("bmId", "").trim().isEmpty() || "0".equals(sp.getString("bmId", "").trim())) editor.putString("bmId", dmr);
      // With no shared ESSID the Brandmeister ESSID falls back to "1".
      if (sp.getString("bmEssid", "").trim().isEmpty()) editor.putString("bmEssid", ess.isEmpty() ? "1" : ess);
      editor.putBoolean("independentIdentity_v2", true).apply();
    }

    // Hide D-STAR and YSF once.
    if (!sp.getBoolean("showModes250_v1", false)) {
      sp.edit().putString("showDstar", "0").putString("showYsf", "0").putString("modeYsf", "0").putBoolean("showModes250_v1", true).apply();
    }
    // Move an empty or old default NXDN server to NXDN-46002 once.
    if (!sp.getBoolean("nxdnDefault46002_v1", false)) {
      String nxdn = sp.getString("nxdnServer", "").trim();
      SharedPreferences.Editor editor = sp.edit();
      // Matching is case-insensitive; any other chosen server is left alone.
      if (nxdn.isEmpty() || "NXDN-46001".equalsIgnoreCase(nxdn) || "NXDN-46045".equalsIgnoreCase(nxdn)) editor.putString("nxdnServer", "NXDN-46002");
      editor.putBoolean("nxdnDefault46002_v1", true).apply();
    }
    // The order matters on a fresh install: showModes250 hides YSF, this block shows it again,
    // ysfAutoLogin then sees "1", associationAllModes turns every mode on and netDefaultOff turns
    // network off, ending with showDstar "1", showYsf "1", showNetwork "0".
    if (!sp.getBoolean("autoConnectModes_v1", false)) {
      sp.edit().putString("showDigital", "1").putString("dmrAuto", "1").putString("autoDigital", "1")
        .putString("showYsf", "1").putString("modeYsf", "1").putString("autoYsf", "1")
        .putBoolean("autoConnectModes_v1", true).apply();
    }
    // Turn on YSF auto login once, but only when YSF is shown.
    if (!sp.getBoolean("ysfAutoLogin_v2", false)) {
      // A missing showYsf counts as shown.
      boolean ysfShown = "1".equals(sp.getString("showYsf", "1"));
      SharedPreferences.Editor editor = sp.edit();
      if (ysfShown) editor.putString("autoYsf", "1").putString("modeYsf", "1");
      editor.putBoolean("ysfAutoLogin_v2", true).apply();
    }
    if (!sp.getBoolean("associationAllModes_v1", false)) {
      SharedPreferences.Editor editor = sp.edit();
      editor.putString("showDigital", "1").putString("modeDigital", "1").putString("autoDigital", "1").putString("dmrAuto", "1");
      editor.putString("showAnalog", "1").putString("modeAnalog", "1").putString("autoAnalog", "1");
      editor.putString("showBm", "1").putString("autoBm", "1");
      editor.putString("showDstar", "1").putString("autoDstar", "1");
      editor.putString("showYsf", "1").putString("modeYsf", "1").putString("autoYsf", "1");
      editor.putString("showP25", "1").putString("modeP25", "1").putString("autoP25", "1");
      editor.putString("showNxdn", "1").putString("modeNxdn", "1").putString("autoNxdn", "1");
      editor.putString("showNetwork", "1").putString("modeNetwork", "1").putString("autoNetwork", "1");
      editor.putBoolean("associationAllModes_v1", true).apply();
    }
    // Turn the network mode off once by default.
    if (!sp.getBoolean("netDefaultOff_v1", false)) {
      sp.edit().putString("showNetwork", "0").putString("modeNetwork", "0").putString("autoNetwork", "0").putBoolean("netDefaultOff_v1", true).apply();
    }
    // Only the exact value "1" enables external PTT; a missing key reads as "0", which releases
    // any existing session.
    if (!"1".equals(sp.getString("extPttEnabled", "0"))) {
      if (mediaSession != null) { try { mediaSession.setActive(false); mediaSession.release(); } catch (Throwable ignored) {} mediaSession = null; }
      return;
    }
    // An existing session is kept so repeated start commands never create a second one.
    if (mediaSession != null) return;

    mediaSession = new android.media.session.MediaSession(this, "ARCH-PTT");
    // Claims media button and transport control events so hardware PTT keys reach the callback.
    mediaSession.setFlags(android.media.session.MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | android.media.session.MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mediaSession.setCallback(new SessionCallback(1, this));
    // If activation fails the session stays assigned, so later syncs do not retry it.
    try { mediaSession.setActive(true); } catch (Throwable ignored) {}
  }

  private Notification build() {
    Notification.Builder b = (Build.VERSION.SDK_INT >= 26) ? ApiCompat.newNotificationBuilder(this) : new Notification.Builder(this);
    // Ongoing so the user cannot swipe the foreground notification away.
    b.setContentTitle("ARCH 正在后台运行").setContentText("连接与 PTT 保持中")
     .setSmallIcon(R.drawable.ic_launcher_foreground).setOngoing(true);
    return b.build();
  }

  private void registerPttBroadcastReceiver() {
    try {
      // The old receiver is unregistered and released first so a reload never leaves two receivers
      // registered.
      if (pttBroadcastReceiver != null) {
        try { unregisterReceiver(pttBroadcastReceiver); } catch (Throwable ignored) {}
        pttBroadcastReceiver.release();
        pttBroadcastReceiver = null;
      }
    } catch (Throwable ignored) {}
    try {
      pttBroadcastReceiver = new ArchPttBroadcastReceiver(this);
      android.content.IntentFilter filter = ArchPttBroadcast.buildFilter(this);
      // API 33 added receiver registration flags, so that path goes through the ApiCompat helper.
      if (Build.VERSION.SDK_INT >= 33) {
        ApiCompat.registerReceiverCompat(this, pttBroadcastReceiver, filter);
      } else {
        registerReceiver(pttBroadcastReceiver, filter);
      }
      Log.i("ARCH", "PTT broadcast receiver ready: " + filter.countActions() + " actions");
    } catch (Throwable t) {
      // Failure is only logged; PTT broadcasts are not received until the next reload or restart.
      Log.w("ARCH", "PTT broadcast receiver failed: " + t);
    }
  }

  private void sendPtt(String action) {
    // setPackage keeps delivery inside this app, so only its own receivers, such as the one
    // registered here, get the action.
    sendBroadcast(new Intent(action).setPackage(getPackageName()));
  }
}
