/*
 * Reads and writes the app settings kept in the private SharedPreferences file "arch", storing
 * nearly every value as a string with "1" for on and "0" for off. The constructor runs a chain of
 * migrations; most are guarded by a boolean marker key so they apply once per preferences file,
 * and their order matters because later steps overwrite keys set by earlier ones. Numeric getters
 * parse through getIntPref and then clamp or fall back, and callsign getters fall back to
 * getCallsign. Lists and logs are kept as newline-joined strings and rewritten whole on each
 * change.
 */
package app.dmr;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 应用设置的读写，数据存在 {@link SharedPreferences}("arch") 中。
 */
public final class Settings2 {

    /**
     * Every write in this class goes through an editor of this object and ends with apply(), so it
     * is committed asynchronously while the in-memory value changes at once.
     */
    public final SharedPreferences p;
    /** 设置锁：为 true 时界面上的拖动只改标签，不写入设置（SeekBarDispatcher）。 */
    public volatile boolean locked;

    public Settings2(Context ctx) {
        p = ctx.getSharedPreferences("arch", Context.MODE_PRIVATE);
        // 仍是旧的默认 TG 列表时，替换为新的默认 TG 列表并设定当前 TG。
        if ("91:Worldwide,460:China,46001:National,46045:Heilongjiang".equals(p.getString("bmTalkgroups", ""))) {
            // Runs on every construction with no marker key, like the aprsComment and dstarModule
            // checks after it; the exact match on the whole string leaves any edited list alone,
            // and one apply() sets the list, static TGs and current TG together.
            p.edit().putString("bmTalkgroups", "460451:哈市组,46001:中国组,46002:二区组,46020:广州组")
             .putString("bmStaticTgs", "460451,46001,46002,46020").putString("bmTg", "460451").apply();
        }
        // APRS 注释为空或仍是旧的英文默认时，改为中文默认。用户自填的其他内容保留。
        String comment = p.getString("aprsComment", "");
        if (comment == null || comment.isEmpty() || "ARCH Amateur Radio Convergence Hub".equals(comment)) {
            p.edit().putString("aprsComment", "ARCH业余无线电融合中枢").apply();
        }
        // D-Star 模块代号默认 "A"。
        if (!p.contains("dstarModule")) p.edit().putString("dstarModule", "A").apply();

        // 一次性迁移：callsign / dmrid / essid 为空时，从各模式已填的值补齐。已填值不覆盖。
        if (!p.getBoolean("unifiedIdentity_v1", false)) {
            String callsign = p.getString("callsign", "");
            if (callsign == null || callsign.trim().isEmpty()) {
                // Takes the D-Star, then YSF, then BM callsign, whichever is first non-blank,
                // trimmed but not upper-cased; e.g. a blank D-Star value and a YSF value " q1 "
                // store "q1".
                String src = firstNonBlank(p.getString("dstarCallsign", ""), p.getString("ysfCallsign", ""),
                        p.getString("bmCallsign", ""));
                if (!src.isEmpty()) p.edit().putString("callsign", src).apply();
            }
            String dmrId = p.getString("dmrid", "");
            // A stored "0" is treated like a blank DMR ID, and the BM ID is tried before the
            // D-Star ID.
            if (dmrId == null || dmrId.trim().isEmpty() || "0".equals(dmrId.trim())) {
                String src = firstNonBlank(p.getString("bmId", ""), p.getString("dstarId", ""));
                if (!src.isEmpty()) p.edit().putString("dmrid", src).apply();
            }
            String essid = p.getString("essid", "");
            if (essid == null || essid.trim().isEmpty()) {
                String src = firstNonBlank(p.getString("bmEssid", ""));
                if (!src.isEmpty()) p.edit().putString("essid", src).apply();
            }
            // The marker is written even when no field was filled, so this step never runs again
            // for this preferences file.
            p.edit().putBoolean("unifiedIdentity_v1", true).apply();
        }
        // 一次性迁移：各模式独立身份为空时，用当前总呼号 / dmrid / essid 作初值：
        //   - dstarCallsign/ysfCallsign/bmCallsign 空 → 写当前 callsign
        //   - bmId 空/0 → 写当前 dmrid；bmEssid 空 → essid，essid 也空则 "1"
        if (!p.getBoolean("independentIdentity_v2", false)) {
            // Reads the values left by the unifiedIdentity_v1 step above, so a callsign it filled
            // also seeds the per-mode callsigns here.
            String call = p.getString("callsign", "").trim();
            String dmr = p.getString("dmrid", "").trim();
            String ess = p.getString("essid", "").trim();
            SharedPreferences.Editor editor = p.edit();
            if (p.getString("dstarCallsign", "").trim().isEmpty()) editor.putString("dstarCallsign", call);
            if (p.getString("ysfCallsign", "").trim().isEmpty()) editor.putString("ysfCallsign", call);
            if (p.getString("bmCallsign", "").trim().isEmpty()) editor.putString("bmCallsign", call);
            if (p.getString("bmId", "").trim().isEmpty() || "0".equals(p.getString("bmId", "").trim()))
                editor.putString("bmId", dmr);
            // Falls back to "1" when essid is blank too, the same default getEssid returns; all
            // puts here share one editor and apply together with the marker.
            if (p.getString("bmEssid", "").trim().isEmpty()) editor.putString("bmEssid", ess.isEmpty() ? "1" : ess);
            editor.putBoolean("independentIdentity_v2", true).apply();
        }
        // 一次性：关闭 D-Star / YSF 的显示与 YSF 模式。
        if (!p.getBoolean("showModes250_v1", false)) {
            p.edit().putString("showDstar", "0").putString("showYsf", "0").putString("modeYsf", "0")
              .putBoolean("showModes250_v1", true).apply();
        }
        // 一次性：NXDN 服务器为空或为 NXDN-46001 / NXDN-46045 时改为 NXDN-46002，其他值保留。
        if (!p.getBoolean("nxdnDefault46002_v1", false)) {
            String server = p.getString("nxdnServer", "").trim();
            SharedPreferences.Editor editor = p.edit();
            // The trimmed server name is compared case-insensitively, so " nxdn-46045 " is
            // replaced too; any other value is left exactly as stored.
            if (server.isEmpty() || "NXDN-46001".equalsIgnoreCase(server) || "NXDN-46045".equalsIgnoreCase(server)) {
                editor.putString("nxdnServer", "NXDN-46002");
            }
            editor.putBoolean("nxdnDefault46002_v1", true).apply();
        }
        // 一次性：打开 DMR 数字与 YSF 的显示、模式与自动连接开关。
        if (!p.getBoolean("autoConnectModes_v1", false)) {
            // On a fresh install this undoes the showYsf and modeYsf "0" that showModes250_v1
            // wrote just above, since every step runs in sequence.
            p.edit()
             .putString("showDigital", "1").putString("dmrAuto", "1").putString("autoDigital", "1")
             .putString("showYsf", "1").putString("modeYsf", "1").putString("autoYsf", "1")
             .putBoolean("autoConnectModes_v1", true).apply();
        }
        // 一次性：showYsf 为 1 时，同时打开 YSF 自动连接与 YSF 模式；showYsf 为 0 则不改。
        if (!p.getBoolean("ysfAutoLogin_v2", false)) {
            boolean ysfOn = "1".equals(p.getString("showYsf", "1"));
            SharedPreferences.Editor editor = p.edit();
            if (ysfOn) { editor.putString("autoYsf", "1").putString("modeYsf", "1"); }
            editor.putBoolean("ysfAutoLogin_v2", true).apply();
        }
        // 一次性：所有模式的 show*/mode*/auto* 开关全部打开。
        if (!p.getBoolean("associationAllModes_v1", false)) {
            // Overwrites any switch the user had set for these keys, but only once because of the
            // marker; the network switches are reset again by the next step.
            p.edit()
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
        // 一次性：网络接入默认关闭（show/mode/auto 全写 0）。
        if (!p.getBoolean("netDefaultOff_v1", false)) {
            // Runs after associationAllModes_v1, so on a fresh install the three network switches
            // that step set to "1" end at "0".
            p.edit().putString("showNetwork", "0").putString("modeNetwork", "0").putString("autoNetwork", "0")
             .putBoolean("netDefaultOff_v1", true).apply();
        }
    }

    /**
     * Returns the first argument that is non-null and not only whitespace, trimmed; if none
     * qualifies, or no argument is passed, it returns the empty string.
     */
    public static String firstNonBlank(String... vals) {
        for (String v : vals) if (v != null && !v.trim().isEmpty()) return v.trim();
        return "";
    }

    // 按 key 取登录呼号：留空回退总呼号，再回退 BM 呼号；统一 trim+大写。
    public final String resolveCallsign(String key) {
        String v = p.getString(key, "").trim();
        if (v.isEmpty()) v = getCallsign();
        // getBmCallsign already falls back to getCallsign when bmCallsign is blank, so this step
        // only changes the result when bmCallsign is set; e.g. key and callsign blank with
        // bmCallsign "x2" give "X2".
        if (v.isEmpty()) v = getBmCallsign();
        return v == null ? "" : v.trim().toUpperCase(Locale.US);
    }

    public final boolean isOverlayPtt() {
        return "1".equals(p.getString("overlayPtt", "0"));   // 默认关
    }

    public final String getPassword()   { return p.getString("password", ""); }

    /** PTT 超时秒数：默认 180，限定在 30..600。 */
    public final int getPttTimeout() { int v = getIntPref(180, "pttTimeout"); if (v < 30) return 30; if (v > 600) return 600; return v; }

    /** 名称是否在收藏列表（radioFavorites，按行存放）中。 */
    public final boolean isRadioFavorite(String name) {
        if (name.isEmpty()) return false;
        // Each stored line is trimmed, then compared exactly and case-sensitively with name.
        for (String item : p.getString("radioFavorites", "").split("\n")) {
            if (name.equals(item.trim())) return true;
        }
        return false;
    }

    /** 从最近列表（radioRecent，按行存放）中删去该名称，同时丢弃空行。 */
    public final void removeRadioRecent(String name) {
        // A null or empty name returns before the list is read, so nothing is rewritten.
        if (name == null || name.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        // Rebuilds the whole list, dropping blank lines and every copy of name; e.g. lines a,
        // blank, b, a with name a leave just b.
        for (String item : p.getString("radioRecent", "").split("\n")) {
            String v = item == null ? "" : item.trim();
            if (!v.isEmpty() && !name.equals(v)) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(v);
            }
        }
        putPref("radioRecent", sb.toString());
    }

    /** 一次写入总身份，并同步到 BM / D-Star / YSF / P25 / NXDN；NXDN ID 不在 1..65535 时删除。 */
    public final void saveIdentity(String callsign, int dmrId, int essid, String password, String bmPassword, int nxdnId) {
        // Normalizes before storing: callsign trimmed and upper-cased, a negative DMR ID becomes
        // 0, and ESSID is clamped to 0..99 and zero-padded, e.g. 7 gives "07", 150 gives "99", -3
        // gives "00".
        String call = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
        int id = Math.max(0, dmrId);
        String ess = String.format(Locale.US, "%02d", Math.max(0, Math.min(99, essid)));
        // One editor and a single apply() update all keys together; the BM, D-Star, YSF, P25 and
        // NXDN callsigns all receive the same value, replacing any separate ones.
        SharedPreferences.Editor editor = p.edit();
        editor.putString("callsign", call);
        editor.putString("dmrid", String.valueOf(id));
        editor.putString("essid", ess);
        editor.putString("password", password == null ? "" : password);
        editor.putString("bmCallsign", call);
        editor.putString("bmId", String.valueOf(id));
        editor.putString("bmEssid", ess);
        editor.putString("bmPassword", bmPassword == null ? "" : bmPassword);
        editor.putString("dstarCallsign", call);
        editor.putString("ysfCallsign", call);
        editor.putString("p25Callsign", call);
        editor.putString("nxdnCallsign", call);
        if (nxdnId > 0 && nxdnId <= 65535) {
            editor.putString("nxdnId", String.valueOf(nxdnId));
        } else {
            editor.remove("nxdnId");
        }
        editor.apply();
    }

    /**
     * Stores one string with apply(); the list and log writers in this class save through it.
     */
    public final void   putPref(String k, String v) { p.edit().putString(k, v).apply(); }

    // ---- 设置项 ----
    /** 模拟模式开关 */
    public final boolean isShowAnalog()  { return "1".equals(p.getString("showAnalog", "1")); }
    /** BM 模式开关 */
    public final boolean isShowBm()      { return "1".equals(p.getString("showBm", "1")); }
    /** theme 为 "dark" 时返回 true；默认 "light"。 */
    public final boolean isDarkTheme() { return "dark".equals(p.getString("theme", "light")); }

    // ---- DMR ----
    public final boolean isShowDigital() { return "1".equals(p.getString("showDigital", "1")); }

    /**
     * Trimmed and upper-cased; resolveCallsign, getBmCallsign and the D-Star and YSF callsign
     * getters fall back to it.
     */
    public final String  getCallsign()  { return p.getString("callsign", "").trim().toUpperCase(Locale.US); }
    public final boolean isShowDstar()  { return "1".equals(p.getString("showDstar", "1")); }
    /** 网络电台开关：默认关。 */
    public final boolean isShowNetRadio() { return "1".equals(p.getString("showNetRadio", "0")); }
    /** 网络接入开关：默认关。 */
    public final boolean isShowNetwork() { return "1".equals(p.getString("showNetwork", "0")); }
    public final boolean isShowNxdn()   { return "1".equals(p.getString("showNxdn", "1")); }
    public final boolean isShowP25()    { return "1".equals(p.getString("showP25", "1")); }
    public final boolean isShowYsf()    { return "1".equals(p.getString("showYsf", "1")); }
    public final boolean isAgc()        { return "1".equals(p.getString("agc", "0")); }
    public final boolean isAprsEnabled(){ return "1".equals(p.getString("aprsEnabled", "0")); }
    public final boolean isAutoDigital(){ return "1".equals(p.getString("autoDigital", "1")); }
    /**
     * Returns 0 when dmrid is missing or not a number; getBmId falls back to this.
     */
    public final int  getDmrId()        { return getIntPref(0, "dmrid"); }

    // ---- Brandmeister ----
    public final String  getBmCallsign() { String v = p.getString("bmCallsign", "").trim(); return v.isEmpty() ? getCallsign() : v.toUpperCase(Locale.US); }
    public final int     getBmId()       { int v = getIntPref(0, "bmId"); return v > 0 ? v : getDmrId(); }                                          // BM ID 留空回退 ID 字段
    public final int      getEssid()          { int v = getIntPref(1, "essid"); if (v < 0) return 0; if (v > 99) return 99; return v; }             // ESSID 限定 0..99，默认 1
    public final String  getBmPassword() { return p.getString("bmPassword", ""); }
    /** 当前选中的 BM 服务器 key，默认 "4602" */
    public final String  getBmServerKey() { return p.getString("bmServerKey", "4602"); }
    /** 当前选中的 BM 服务器名：优先取 bmServerName，否则用 key 反查的名字 */
    public final String  getBmServerName() {
        String key = getBmServerKey();
        // server[1] is read before checking bmServerName, so the lookup must return at least two
        // entries for every key. A stored bmServerName wins even if it names a different server.
        String[] server = ServerDirectory.findServerById(key);
        return p.getString("bmServerName", server[1]);   // 未存 bmServerName 时回退 findServerById 返回的名
    }
    /** 当前 BM 目标组，默认 460451 */
    public final int     getBmTg()       { return getIntPref(460451, "bmTg"); }
    /**
     * Returns 10 when tg is missing or not a number.
     */
    public final int  getTg() { return getIntPref(10, "tg"); }
    /** YSF 呼号：非空直接返回（大写）；空则回退总呼号。 */
    public final String  getYsfCallsign() { String v = p.getString("ysfCallsign", getCallsign()); return v != null && !v.trim().isEmpty() ? v.trim().toUpperCase(Locale.US) : getCallsign(); }
    public final boolean isAutoDstar()  { return "1".equals(p.getString("autoDstar", "1")); }
    public final boolean isShowNotify() { return "1".equals(p.getString("showNotify", "1")); }

    /** D-Star 登录呼号：非空直接返回（大写）；空则回退总呼号。 */
    public final String  getDstarCallsign() { String v = p.getString("dstarCallsign", getCallsign()); return v != null && !v.trim().isEmpty() ? v.trim().toUpperCase(Locale.US) : getCallsign(); }
    public final String getDstarServer() { return p.getString("dstarServer", "XLXHLJ"); }
    /** D-Star 模块代号：留空回退 "A"；只取首字母（大写）。 */
    public final String getDstarModule() { String v = p.getString("dstarModule", "A").trim().toUpperCase(Locale.US); return v.isEmpty() ? "A" : v.substring(0, 1); }

    /** extBroadcastMap 中形如 "键|值"（竖线两侧都非空）的有效行数。 */
    public final int getExtBroadcastMapCount() {
        String map = p.getString("extBroadcastMap", "");
        if (map == null || map.trim().isEmpty()) return 0;
        int count = 0;
        for (String line : map.split("\n")) {
            String v = line == null ? "" : line.trim();
            int bar = v.indexOf('|');
            // Only the first bar is checked, and it needs at least one character on each side:
            // "a|b" counts, "|b" and "a|" do not.
            if (bar > 0 && bar < v.length() - 1) count++;
        }
        return count;
    }

    /** 追加一条外部广播记录 "来源|内容|HH:mm:ss"，只保留最近 20 条；出错时静默忽略。 */
    public final void appendExtBroadcastLog(String source, String detail) {
        try {
            String src = source == null ? "" : source.trim();
            // A null or blank source records nothing.
            if (src.length() == 0) return;
            // detail goes in as given, so a null detail is stored as the text "null"; the time is
            // local wall-clock time.
            String entry = src + "|" + detail + "|" + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            String log = p.getString("extBroadcastLog", "");
            ArrayList<String> lines = new ArrayList<>();
            if (log != null) {
                for (String line : log.split("\n")) {
                    if (line != null && line.trim().length() > 0) lines.add(line.trim());
                }
            }
            // Old lines are trimmed and blanks dropped; after adding, the oldest entries are
            // removed from the front until 20 remain, e.g. 20 stored plus one new loses the first.
            lines.add(entry);
            while (lines.size() > 20) lines.remove(0);
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
            putPref("extBroadcastLog", sb.toString());
        } catch (Throwable ignored) {}
    }

    /** 最近一条外部广播记录，没有则返回空串。 */
    public final String getLastExtBroadcastLog() {
        String log = p.getString("extBroadcastLog", "");
        if (log == null || log.trim().isEmpty()) return "";
        // New entries are appended at the end, so the last line is the newest.
        String[] lines = log.trim().split("\n");
        return lines.length != 0 ? lines[lines.length - 1] : "";
    }

    /** 追加一条外设按键记录 "键码|DOWN/UP|来源|HH:mm:ss"，只保留最近 12 条，并记下最近一条的来源 / 键码 / 时间；出错时静默忽略。 */
    public final void appendExtKeyLog(int keyCode, String source, int action) {
        try {
            // action 0 is written as DOWN and any other value as UP.
            String entry = keyCode + "|" + (action == 0 ? "DOWN" : "UP") + "|" + source + "|"
                    + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            String log = p.getString("extKeyLog", "");
            ArrayList<String> lines = new ArrayList<>();
            if (log != null) {
                for (String line : log.split("\n")) {
                    if (line != null && line.trim().length() > 0) lines.add(line.trim());
                }
            }
            lines.add(entry);
            while (lines.size() > 12) lines.remove(0);
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
            putPref("extKeyLog", sb.toString());
            // Besides the rolling log, the latest source, key code and System.currentTimeMillis()
            // are written to their own keys, each with a separate apply().
            putPref("extKeyLogSource", source);
            putPref("extKeyLogCode", String.valueOf(keyCode));
            putPref("extKeyLogAt", String.valueOf(System.currentTimeMillis()));
        } catch (Throwable ignored) {}
    }

    public final boolean isExtPttEnabled() { return "1".equals(p.getString("extPttEnabled", "0")); }

    /** 读取整数设置；缺失或无法解析时返回默认值。 */
    public final int getIntPref(int def, String key) {
        try {
            // A missing key or an unparsable value leaves def unchanged: "abc" or "" yields def,
            // while " 42 " yields 42 after trim.
            def = Integer.parseInt(p.getString(key, String.valueOf(def)).trim());
        } catch (Exception ignored) {}
        return def;
    }

    /**
     * Reads the volatile field, so a change made on another thread is seen on the next call.
     */
    public final boolean isLocked() { return locked; }

    public final String getNetRoom() { return p.getString("netRoom", "room1"); }

    /** NXDN ID：仅 1..65535 有效，否则返回 0。 */
    public final int getNxdnId() { int v = getIntPref(0, "nxdnId"); return v > 0 && v <= 65535 ? v : 0; }
}
