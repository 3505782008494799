/*
 * Receives third-party PTT broadcasts and turns them into the app's own overlay PTT down/up
 * broadcasts. onReceive logs every action, then checks the enable and background settings. It
 * resolves a type from the custom map first, then the built-in table, then name inference. For
 * toggle-type actions it asks intentEvent for the key state carried in the extras. startTx, stopTx
 * and toggleTx share the static ArchAppState.hwTx flag, which keeps down and up broadcasts paired.
 * They also share a main-thread timer that ends a transmission left running past the configured
 * timeout.
 */
package cn.pelredex.dmr;

import Protocol.AutoStopRunnable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import compat.KeyEventExtras;
import app.dmr.Settings2;

/**
 * Third-party PTT broadcast receiver: down → overlay PTT down, up → overlay PTT up, toggle actions switch transmit.
 * Types come from user-added custom actions, the {@link ArchPttBroadcast} built-in table, or inference from the
 * action name; every received action is appended to the broadcast log so it can be added manually.
 */
public class ArchPttBroadcastReceiver extends BroadcastReceiver {

    /**
     * The application context taken in the constructor is used for settings and sending,
     * independent of the Context passed to onReceive.
     */
    private final android.content.Context appContext;
    /**
     * Bound to the main looper, so the timeout always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance is kept so that removeCallbacks cancels exactly the pending timeout.
     */
    private final Runnable autoStop = new AutoStopRunnable(4, this);

    /** Called by autoStop when the transmit timeout elapses. */
    public static void stopTxOnTimeout(ArchPttBroadcastReceiver self) {
        // Ends transmission with source "TOT"; it does nothing if hwTx is already false.
        self.stopTx("TOT");
    }

    public ArchPttBroadcastReceiver(android.content.Context c) { this.appContext = c.getApplicationContext(); }

    /** Summary of intent extras (first 4 key=value pairs) appended to the logged action. */
    private String extraSummary(Intent intent) {
        try {
            android.os.BaseBundle b = intent.getExtras();
            if (b == null || b.isEmpty()) return "";
            StringBuilder sb = new StringBuilder(" {");
            int n = 0;
            for (String k : b.keySet()) {
                // The check happens before adding, so a fifth key appends " …" and stops. Six
                // extras therefore log four pairs and the ellipsis.
                if (n++ >= 4) { sb.append(" …"); break; }
                String v = String.valueOf(b.get(k));
                // Values longer than 80 characters are cut to 80 plus an ellipsis. Any failure
                // returns "" so the log call still proceeds.
                if (v.length() > 80) v = v.substring(0, 80) + "…";
                sb.append(k).append('=').append(v).append(';');
            }
            sb.append('}'); return sb.toString();
        } catch (Throwable ignored) { return ""; }
    }

    /** Take key event D/U (down/up) from intent, null if cannot confirm. */
    private String intentEvent(Intent intent) {
        // 1) Standard extra: Parcelable KeyEvent
        try {
            // On API 33 and later the KeyEvent is read through KeyEventExtras; older versions use
            // the untyped getParcelableExtra.
            android.os.Parcelable ke = android.os.Build.VERSION.SDK_INT >= 33
                    ? (android.os.Parcelable) KeyEventExtras.keyEventOf(intent)
                    : intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            // Only ACTION_DOWN and ACTION_UP decide the result; any other KeyEvent action falls
            // through to the next check.
            if (ke instanceof android.view.KeyEvent) {
                int a = ((android.view.KeyEvent) ke).getAction();
                if (a == android.view.KeyEvent.ACTION_DOWN) return "D";
                if (a == android.view.KeyEvent.ACTION_UP) return "U";
            }
        } catch (Throwable ignored) {}
        // 2) Any KeyEvent object among the extras
        try {
            android.os.BaseBundle b = intent.getExtras();
            if (b != null) {
                // Every extra is scanned in the bundle's key order, and the first KeyEvent that is
                // down or up wins.
                for (String k : b.keySet()) {
                    Object v = b.get(k);
                    if (v instanceof android.view.KeyEvent) {
                        int a = ((android.view.KeyEvent) v).getAction();
                        if (a == android.view.KeyEvent.ACTION_DOWN) return "D";
                        if (a == android.view.KeyEvent.ACTION_UP) return "U";
                    }
                }
            }
        } catch (Throwable ignored) {}
        // 3) String-type action/key state extra
        String[] strKeys = {"action", "keyAction", "key_action", "event", "keyEvent", "state",
                "android.intent.extra.KEY_ACTION"};
        for (String k : strKeys) {
            String raw = null;
            try { raw = intent.getStringExtra(k); } catch (Throwable ignored) {}
            if (raw != null) {
                String value = raw.trim().toLowerCase(java.util.Locale.US);
                // The string "0" means down and "1" means up, matching the numeric values of
                // ACTION_DOWN (0) and ACTION_UP (1).
                if (value.equals("down") || value.equals("keydown") || value.equals("key_down") || value.equals("pressed") || value.equals("0")) return "D";
                if (value.equals("up")   || value.equals("keyup")   || value.equals("key_up")   || value.equals("released") || value.equals("1")) return "U";
            }
        }
        // 4) Numeric extras
        String[] intKeys = {"action", "keyAction", "key_action", "keyCode", "keycode", "key_code", "android.intent.extra.KEY_ACTION"};
        for (String k : intKeys) {
            try {
                // Absent keys are skipped. If the extra under a key is not an int, getIntExtra
                // returns the MIN_VALUE default, which matches neither 0 nor 1.
                if (!intent.hasExtra(k)) continue;
                int v = intent.getIntExtra(k, Integer.MIN_VALUE);
                if (k.equals("action") || k.equals("keyAction") || k.equals("key_action") || k.equals("android.intent.extra.KEY_ACTION")) {
                    if (v == 0) return "D";
                    if (v == 1) return "U";
                }
            } catch (Throwable ignored) {}
        }
        // 5) Boolean extras: true = down, false = up
        String[] boolKeys = {"down", "pressed", "isDown", "keyDown"};
        for (String k : boolKeys) {
            try {
                android.os.BaseBundle b = intent.getExtras();
                if (b != null && b.containsKey(k)) {
                    Object v = b.get(k);
                    // Only real Boolean values count; a string "true" is not read here.
                    if (v instanceof Boolean) return ((Boolean) v) ? "D" : "U";
                }
            } catch (Throwable ignored) {}
        }
        // A null result means none of the five checks found a state, and onReceive then toggles.
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null || action.length() == 0) return;
        final Settings2 cfg = new Settings2(appContext);
        // These shared fields and the log are updated before any filtering, so they change even
        // when external PTT is disabled.
        ArchAppState.lastBroadcastAction = action;
        ArchAppState.lastBroadcastAt = System.currentTimeMillis();
        ArchAppState.lastKeySource = "bc";
        cfg.appendExtBroadcastLog(action + extraSummary(intent), "bc");// Log raw action name so users can add it as custom
        if (!cfg.isExtPttEnabled()) return;
        // Background triggering: default allows; when set to foreground-only, skip while not visible
        if (!"1".equals(cfg.p.getString("extPttBackground", "1")) && !ArchAppState.visible) {
            cfg.appendExtBroadcastLog(action, "bc-bgskip");
            return;
        }
        String type = ArchPttBroadcast.customTypeOf(action, cfg.p.getString("extBroadcastMap", ""));// User-added custom broadcasts take priority for type
        if (type == null) type = ArchPttBroadcast.typeOf(action);
        if (type == null) type = ArchPttBroadcast.inferType(action);// Auto-guess from action name
        // Actions with no known or inferred type are only logged.
        if (type == null) return;
        String ev = intentEvent(intent);            // "D"/"U"/null(cannot confirm)
        // Extras are consulted only for toggle-type actions; "D" and "U" types act on the type
        // alone.
        if ("T".equals(type)) {
            // Toggle/single: use KeyEvent/extra to confirm down/up; cannot confirm → toggle.
            if ("D".equals(ev)) startTx(cfg, action);
            else if ("U".equals(ev)) stopTx("bc-up");
            else toggleTx(cfg, action);
            return;
        }
        if ("D".equals(type)) startTx(cfg, action);
        else if ("U".equals(type)) stopTx("bc-up");
    }

    private void startTx(Settings2 cfg, String tag) {
        // The hwTx guard means repeated down broadcasts send only one OVERLAY_PTT_DOWN and do not
        // re-arm the timer.
        if (ArchAppState.hwTx) return;
        ArchAppState.hwTx = true;
        send("cn.pelredex.dmr.OVERLAY_PTT_DOWN");
        // The timeout is at least 10 seconds: a setting of 0 gives 10000 ms and 60 gives 60000 ms.
        // The old callback is removed before posting, so at most one timeout is pending.
        try { handler.removeCallbacks(autoStop); handler.postDelayed(autoStop, Math.max(10, cfg.getPttTimeout()) * 1000L); } catch (Throwable ignored) {}
    }

    private void toggleTx(Settings2 cfg, String tag) {
        // The choice depends on the current hwTx, so consecutive toggles alternate between start
        // and stop.
        if (ArchAppState.hwTx) stopTx("bc-toggle");
        else startTx(cfg, tag);
    }

    private void stopTx(String src) {
        // An up while not transmitting does nothing, so an unpaired up never sends OVERLAY_PTT_UP.
        if (!ArchAppState.hwTx) return;
        // The flag is cleared before the timer is cancelled and the up is sent.
        ArchAppState.hwTx = false;
        try { handler.removeCallbacks(autoStop); } catch (Throwable ignored) {}
        send("cn.pelredex.dmr.OVERLAY_PTT_UP");
    }

    /**
     * setPackage limits delivery to this app's own package; send failures are swallowed.
     */
    private void send(String a) { try { appContext.sendBroadcast(new Intent(a).setPackage(appContext.getPackageName())); } catch (Throwable ignored) {} }

    /**
     * Only the pending timeout is cancelled; hwTx and any ongoing transmission are left as they
     * are.
     */
    public void release() { try { handler.removeCallbacks(autoStop); } catch (Throwable ignored) {} }
}
