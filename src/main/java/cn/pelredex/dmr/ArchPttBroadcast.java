/*
 * Maps third-party push-to-talk broadcast actions to a press type ("D", "U" or "T") and builds the
 * IntentFilter a receiver registers with. The built-in actions live in two static tables. PAIRS
 * holds down/up action pairs, and SINGLES holds actions with no separate release; typeOf,
 * builtInCount and buildFilter all read these tables. Users can add their own actions in the
 * extBroadcastMap preference as lines of the form type|action. buildFilter registers those actions
 * and customTypeOf reports their type, while inferType guesses a type from an action's suffix.
 * buildFilter also runs a chain of one-shot migrations on the private "arch" preferences, each
 * guarded by its own boolean flag.
 */
package cn.pelredex.dmr;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import app.dmr.Settings2;

/** Table of third-party PTT broadcast actions. */
public final class ArchPttBroadcast {

    /** Action types: "D" = down, "U" = up, "T" = toggle/single. */
    public static final String TYPE_DOWN = "D";
    public static final String TYPE_TOGGLE = "T";
    public static final String TYPE_UP = "U";

    /** Down/up action pairs. */
    private static final String[][] PAIRS = {
            {"com.zello.ptt.down",                       "com.zello.ptt.up"},                       // Zello
            {"com.runbo.ptt.key.down",                   "com.runbo.ptt.key.up"},                   // Runbo
            {"com.runbo.poc.key.down",                   "com.runbo.poc.key.up"},                   // Runbo
            {"com.android.action.tdcptt.down",           "com.android.action.tdcptt.up"},
            {"com.agold.hy.ptt.down",                    "com.agold.hy.ptt.up"},
            {"com.sdream.ls.PTT.down",                   "com.sdream.ls.PTT.up"},
            {"unipro.hotkey.ptt.down",                   "unipro.hotkey.ptt.up"},
            {"unipro.hotkey.p2.down",                    "unipro.hotkey.p2.up"},
            {"unipro.hotkey.p3.down",                    "unipro.hotkey.p3.up"},
            {"com.sonim.intent.action.PTT_KEY_DOWN",     "com.sonim.intent.action.PTT_KEY_UP"},     // Sonim
            {"android.intent.action.side_key.keydown.PTT","android.intent.action.side_key.keyup.PTT"}, // side key
            {"android.intent.action.PTT_KEYDOWN",        "android.intent.action.PTT_KEYUP"},
            {"android.intent.action.PTT.down",           "android.intent.action.PTT.up"},
            {"com.android.intent.ptt.down",              "com.android.intent.ptt.up"},
            {"com.ptt1.action.PTT.down",                 "com.ptt1.action.PTT.up"},                 // ptt1
            {"com.ptt2.action.PTT.down",                 "com.ptt2.action.PTT.up"},                 // ptt2
            {"com.dfl.a9.camdown",                       "com.dfl.a9.camup"},
            {"android.intent.action.DOWN_PTT_KEY",       "android.intent.action.UP_PTT_KEY"},
            {"tangwei.intent.action.ACTION_ONEKEY_HANDPHONE_DOWN","tangwei.intent.action.ACTION_ONEKEY_HANDPHONE_UP"},    // tangwei
            {"ACTION_ONEKEY_HANDPHONE_DOWN","ACTION_ONEKEY_HANDPHONE_UP"},
            {"android.intent.action.PPT.down",           "android.intent.action.PPT.up"},
            {"com.yl.ptt.keydown",                       "com.yl.ptt.keyup"},
            {"com.android.cusKey.f3.down",               "com.android.cusKey.f3.up"},
            {"com.corget.ptt.down",                       "com.corget.ptt.up"},                      // Corget PTT
            {"com.ntdj.ptt_down",                         "com.ntdj.ptt_up"},
            {"lte.trunk.action.KEYEVENT_PTT_DOWN",        "lte.trunk.action.KEYEVENT_PTT_UP"},
            {"android.intent.action.side_key.keydown.CAMERA","android.intent.action.side_key.keyup.CAMERA"}, // side key
            {"android.intent.action.PTT_DOWN",            "android.intent.action.PTT_UP"},
            {"com.chivin.action.MEDIA_PTT_DOWN",          "com.chivin.action.MEDIA_PTT_UP"},
            {"com.android.ctyon.PTT.KEY_DOWN",            "com.android.ctyon.PTT.KEY_UP"},
    };

    /** Actions that fire once/toggle per press (no up). */
    private static final String[] SINGLES = {
            "android.intent.action.FUN_KEY",
            "com.android.action.OPEN_THIRDPARTY_PTT_APPLICATION",
            "com.android.action.OPEN_THIRDPARTY_PTT_APPLICATION_P2",
            "com.android.action.OPEN_PTT_APPLICATION",
            "com.zello.ptt.toggle",                                      // Zello toggle
            "com.android.action.PTT_LONGPRESS",                          // Long-press PTT
            "android.intent.action.ppt",
            "key.intent.action.onkeyevent",
            "com.meigsmart.meigkeyaccessibility.onkeyevent",             // MEIG Smart accessibility
            "android.intent.action.GLOBAL_BUTTON",
            "com.android.action.ptt",                                    // Generic PTT
            "android.intent.action.ptt",                                 // Generic lowercase PTT
            "android.intent.action.PTT",                                 // Generic action PTT
            "com.kodiak.intent.action.PTT_BUTTON",                       // Kodiak broadcast
            "com.pockey.keyeventt",
    };

    /**
     * Holds only static tables and helpers, so it is never instantiated.
     */
    private ArchPttBroadcast() {}

    /** Dynamic filter including user-added custom actions; also runs one-shot preference migrations. */
    public static IntentFilter buildFilter(Context c) {
        // Actions go into the filter in insertion order: each pair's down and then its up, then
        // the singles, then any custom actions.
        IntentFilter f = new IntentFilter();
        // Records every action already added across all three sources, so an action is added once
        // even if a custom line repeats a built-in.
        java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<String>();
        for (String[] p : PAIRS) {
            // A row with fewer than two entries is skipped instead of raising an index error.
            if (p.length >= 2) { addAction(f, seen, p[0]); addAction(f, seen, p[1]); }
        }
        for (String s : SINGLES) addAction(f, seen, s);
        // Everything from opening the preferences onward is inside one catch-all. If a read or
        // write throws, the built-in actions already added stay in the filter, and the method
        // still sets the priority and returns it. Migrations and custom actions after the failing
        // step are skipped for that call.
        try {
            SharedPreferences prefs = c.getSharedPreferences("arch", Context.MODE_PRIVATE);
            // One-shot replacement of an old default talkgroup list (only if it is exactly that old value)
            if ("91:Worldwide,460:China,46001:National,46045:Heilongjiang".equals(
                    prefs.getString("bmTalkgroups", ""))) {
                // The replacement runs only when the stored list is exactly the old default
                // string, so a list the user has edited is kept. The three related keys are
                // written together in one apply.
                prefs.edit().putString("bmTalkgroups", "460451:\u54c8\u5e02\u7ec4,46001:\u4e2d\u56fd\u7ec4,46002:\u4e8c\u533a\u7ec4,46020:\u5e7f\u5dde\u7ec4")
                  .putString("bmStaticTgs", "460451,46001,46002,46020").putString("bmTg", "460451").apply();
            }
            // APRS 默认识别注释（显示名）：未配置或仍是旧英文默认 → 中文
            {
                // A missing, empty or old English default comment is replaced; any other text the
                // user set is kept.
                String aprsComment = prefs.getString("aprsComment", "");
                if (aprsComment == null || aprsComment.isEmpty() || "ARCH Amateur Radio Convergence Hub".equals(aprsComment)) {
                    prefs.edit().putString("aprsComment", "ARCH业余无线电融合中枢").apply();
                }
            }
            // Default D-STAR module
            if (!prefs.contains("dstarModule")) { prefs.edit().putString("dstarModule", "A").apply(); }
            // One-shot: unified identity. Fill blank callsign/dmrid/essid from the per-protocol fields.
            if (!prefs.getBoolean("unifiedIdentity_v1", false)) {
                // Fills only blank shared fields and never overwrites a set value. A callsign of
                // only spaces counts as blank. The value Settings2.firstNonBlank returns for the
                // D-STAR, YSF and BM callsigns, in that argument order, is written only when it is
                // non-empty.
                String callsign = prefs.getString("callsign", "");
                boolean noCs = callsign == null || callsign.trim().isEmpty();
                if (noCs) {
                    String cs = Settings2.firstNonBlank(prefs.getString("dstarCallsign", ""),
                            prefs.getString("ysfCallsign", ""), prefs.getString("bmCallsign", ""));
                    if (!cs.isEmpty()) prefs.edit().putString("callsign", cs).apply();
                }
                String dmrid = prefs.getString("dmrid", "");
                // A dmrid of "0" is treated as unset, the same as blank.
                if (dmrid == null || dmrid.trim().isEmpty() || "0".equals(dmrid.trim())) {
                    String id = Settings2.firstNonBlank(prefs.getString("bmId", ""), prefs.getString("dstarId", ""));
                    if (!id.isEmpty()) { prefs.edit().putString("dmrid", id).apply(); }
                }
                String essid = prefs.getString("essid", "");
                if (essid == null || essid.trim().isEmpty()) {
                    String es = Settings2.firstNonBlank(prefs.getString("bmEssid", ""));
                    if (!es.isEmpty()) { prefs.edit().putString("essid", es).apply(); }
                }
                // The flag is set even when nothing was copied, so this block runs once per
                // install.
                prefs.edit().putBoolean("unifiedIdentity_v1", true).apply();
            }
            // One-shot: seed the blank per-protocol identity fields from callsign/dmrid/essid.
            if (!prefs.getBoolean("independentIdentity_v2", false)) {
                // This block runs after unifiedIdentity_v1 in the same call, so on a first run the
                // per-protocol fields are seeded from shared values that block may just have
                // filled.
                String cs  = prefs.getString("callsign", "").trim();
                String dmrid = prefs.getString("dmrid", "").trim();
                String es  = prefs.getString("essid", "").trim();
                // One editor batches every seeded field together with the flag into a single
                // apply.
                final android.content.SharedPreferences.Editor editor = prefs.edit();
                if (prefs.getString("dstarCallsign", "").trim().isEmpty()) { editor.putString("dstarCallsign", cs); }
                if (prefs.getString("ysfCallsign", "").trim().isEmpty())   { editor.putString("ysfCallsign", cs); }
                if (prefs.getString("bmCallsign", "").trim().isEmpty())    { editor.putString("bmCallsign", cs); }
                // As with dmrid, a bmId of "0" counts as empty. For example, bmId "0" with dmrid
                // "4600001" becomes "4600001".
                if (prefs.getString("bmId", "").trim().isEmpty() || "0".equals(prefs.getString("bmId", "").trim())) { editor.putString("bmId", dmrid); }
                // When the shared essid is empty, a blank bmEssid gets "1" instead of an empty
                // string.
                if (prefs.getString("bmEssid", "").trim().isEmpty())       { editor.putString("bmEssid", es.isEmpty() ? "1" : es); }
                editor.putBoolean("independentIdentity_v2", true);
                editor.apply();
            }
            // One-shot: hide D-STAR and YSF.
            if (!prefs.getBoolean("showModes250_v1", false)) {
                // The order of these flagged blocks matters because on a first run every one of
                // them fires in sequence and later blocks overwrite earlier ones. showYsf is set
                // to "0" here and back to "1" by the auto-connect and all-modes blocks. showDstar
                // ends at "1", and the network keys end at "0".
                prefs.edit()
                        .putString("showDstar", "0")
                        .putString("showYsf", "0")
                        .putString("modeYsf", "0")
                        .putBoolean("showModes250_v1", true).apply();
            }
            // One-shot: NXDN default server 46001/46045 → 46002; a user-set server is left alone.
            if (!prefs.getBoolean("nxdnDefault46002_v1", false)) {
                final android.content.SharedPreferences.Editor editor = prefs.edit();
                String srv = prefs.getString("nxdnServer", "").trim();
                // The match ignores case. "nxdn-46045" or an empty value becomes "NXDN-46002",
                // while "NXDN-46010" is kept.
                if (srv.isEmpty() || "NXDN-46001".equalsIgnoreCase(srv) || "NXDN-46045".equalsIgnoreCase(srv))
                    editor.putString("nxdnServer", "NXDN-46002");
                editor.putBoolean("nxdnDefault46002_v1", true).apply();
            }
            // One-shot: auto-connect the digital and YSF modes.
            if (!prefs.getBoolean("autoConnectModes_v1", false)) {
                prefs.edit()
                        .putString("showDigital", "1")
                        .putString("dmrAuto", "1")
                        .putString("autoDigital", "1")
                        .putString("showYsf", "1").putString("modeYsf", "1").putString("autoYsf", "1")
                        .putBoolean("autoConnectModes_v1", true).apply();
            }
            // One-shot: YSF auto-login, only when YSF is shown.
            if (!prefs.getBoolean("ysfAutoLogin_v2", false)) {
                // A missing showYsf counts as shown because of the "1" default. On a first run the
                // auto-connect block just above has already set it to "1".
                boolean ysfShown = "1".equals(prefs.getString("showYsf", "1"));
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (ysfShown) { editor.putString("autoYsf", "1"); editor.putString("modeYsf", "1"); }
                editor.putBoolean("ysfAutoLogin_v2", true).apply();
            }
            // One-shot: show, enable and auto-connect all modes.
            if (!prefs.getBoolean("associationAllModes_v1", false)) {
                // This turns on show, mode and auto-connect for every mode, including network, and
                // sets dmrAuto.
                prefs.edit()
                        .putString("showDigital", "1").putString("modeDigital", "1").putString("autoDigital", "1")
                        .putString("dmrAuto", "1")
                        .putString("showAnalog", "1").putString("modeAnalog", "1").putString("autoAnalog", "1")
                        .putString("showBm", "1").putString("autoBm", "1")
                        .putString("showDstar", "1").putString("autoDstar", "1")
                        .putString("showYsf", "1").putString("modeYsf", "1").putString("autoYsf", "1")
                        .putString("showP25", "1").putString("modeP25", "1").putString("autoP25", "1")
                        .putString("showNxdn", "1").putString("modeNxdn", "1").putString("autoNxdn", "1")
                        .putString("showNetwork", "1").putString("modeNetwork", "1").putString("autoNetwork", "1")
                        .putBoolean("associationAllModes_v1", true).apply();
            }
            // One-shot: 网络群 default OFF; a user who wants it can switch it back on.
            if (!prefs.getBoolean("netDefaultOff_v1", false)) {
                // This runs after the all-modes block, so on a first run the network show, mode
                // and auto keys end up "0".
                prefs.edit()
                        .putString("showNetwork", "0")
                        .putString("modeNetwork", "0").putString("autoNetwork", "0")
                        .putBoolean("netDefaultOff_v1", true).apply();
            }
            // Append user-added custom broadcast ACTIONs so they can be received
            String raw = prefs.getString("extBroadcastMap", "");
            // Only the text after the first '|' is registered, and the type letter is not checked
            // here. "D|com.example.ptt.press" has sep 1 and registers "com.example.ptt.press".
            // "|x" (sep 0) and "D|" (sep at the last index) are skipped. An action with an invalid
            // letter is still received, but customTypeOf ignores its line.
            if (raw != null) {
                for (String line : raw.split("\n")) {
                    line = line == null ? "" : line.trim();
                    int sep = line.indexOf('|');
                    if (sep <= 0 || sep >= line.length() - 1) continue;
                    addAction(f, seen, line.substring(sep + 1));
                }
            }
        } catch (Throwable ignored) {}
        // The high priority lets this filter's receiver get ordered broadcasts ahead of
        // lower-priority receivers.
        f.setPriority(1000);
        return f;
    }

    private static void addAction(IntentFilter f, java.util.Set<String> seen, String a) {
        // A null is treated as empty, and surrounding whitespace is removed before any check. An
        // empty action, or one containing a space or newline, is never registered.
        a = a == null ? "" : a.trim();
        if (a.isEmpty() || a.indexOf(' ') >= 0 || a.indexOf('\n') >= 0) return;
        // A false result from add means the action was already registered, so it is skipped.
        if (!seen.add(a)) return;
        // A rejected action is swallowed so the remaining actions still get added, although it
        // stays recorded in seen.
        try { f.addAction(a); } catch (Throwable ignored) {}
    }

    /** Number of built-in PTT actions shown in the UI. */
    public static int builtInCount() { return PAIRS.length * 2 + SINGLES.length; }

    /** If {@code action} is user-added (in extBroadcastMap), its type (D/U/T); else null. */
    public static String customTypeOf(String action, String map) {
        // Returns null for a null action or map. Lines are scanned in order, and the first line
        // whose trimmed action equals the action exactly and whose letter is D, U or T wins. The
        // letter is upper-cased, so "t|x" yields "T". Lines with other letters are skipped, so a
        // later valid line for the same action can still match.
        if (action == null || map == null) return null;
        for (String line : map.split("\n")) {
            line = line == null ? "" : line.trim();
            int sep = line.indexOf('|');
            if (sep <= 0 || sep >= line.length() - 1) continue;
            String t = line.substring(0, sep).trim().toUpperCase();
            String a = line.substring(sep + 1).trim();
            if (action.equals(a) && ("D".equals(t) || "U".equals(t) || "T".equals(t))) return t;
        }
        return null;
    }

    /** Guess a type from an action name (null if unknown). */
    public static String inferType(String action) {
        if (action == null) return null;
        // Lower-casing with Locale.US makes the suffix tests case-insensitive without depending on
        // the device locale. For example, "lte.trunk.action.KEYEVENT_PTT_DOWN" ends in "_down" and
        // gives "D". "com.dfl.a9.camdown" matches no suffix and gives null. This method never
        // returns "T".
        String a = action.toLowerCase(java.util.Locale.US);
        if (a.endsWith(".down") || a.endsWith("_down") || a.endsWith(".keydown") || a.endsWith(".key_down") || a.endsWith("ptt.key.down"))
            return "D";
        if (a.endsWith(".up") || a.endsWith("_up") || a.endsWith(".keyup") || a.endsWith(".key_up") || a.endsWith("ptt.key.up"))
            return "U";
        return null;
    }

    public static String typeLabel(String t) {
        // Any value other than "D" or "U", including null and "T", gets the toggle label.
        if ("D".equals(t)) return "按下 (down)";
        if ("U".equals(t)) return "松开 (up)";
        return "单次/切换 (toggle)";
    }

    /** Action → type, or null if unknown. */
    public static String typeOf(String action) {
        // Matching is exact and case-sensitive. Pairs are checked before singles and the first hit
        // wins, and custom actions are not consulted here.
        if (action == null) return null;
        for (String[] p : PAIRS) {
            if (action.equals(p[0])) return "D";
            if (action.equals(p[1])) return "U";
        }
        for (String s : SINGLES) if (action.equals(s)) return "T";
        return null;
    }
}
