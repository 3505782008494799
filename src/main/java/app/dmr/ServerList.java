/*
 * Holds the default NXDN reflector list as rows of id, name, host and port, parses replacement
 * lists from JSON into that same four-column form, and writes crash reports. parseServerJson reads
 * fields through readJsonString, so absent or null fields become empty strings before validation.
 * writeCrashLog stores each report in the app's files directory twice, overwriting last_crash.txt
 * and appending to a size-capped crash_history.txt, then sends it to the error log.
 */
package app.dmr;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public abstract class ServerList {

    /**
     * Volatile so that a replaced table is visible to other threads; clampIndex bounds indexes by
     * its current length.
     */
    public static volatile String[][] defaultServers =
        new String[][] {
            {"NXDN-46002", "NXDN-46002 / 46002", "203.0.113.1", "41400"},
            {"NXDN-46001", "NXDN-46001 / 中国 46001", "reflector1.example", "41400"},
            {"NXDN-46010", "NXDN-46010 / 中国 46010", "reflector2.example", "41402"},
            {"NXDN-46018", "NXDN-46018 / 中国 46018", "203.0.113.2", "41400"},
            {"NXDN-46020", "NXDN-46020 / 中国 46020", "203.0.113.3", "41400"},
            {"NXDN-46085", "NXDN-46085 / 中国 46085", "203.0.113.4", "41400"},
            {"NXDN-46666", "NXDN-46666 / 中国 46666", "reflector3.example", "41400"},
            {"NXDN-461", "NXDN-461 / 中国 URF", "reflector4.example", "41400"},
        };
    public static volatile boolean           initialized    = false;

    /**
     * Each file write is wrapped separately, so a failure on one file does not stop the other
     * write or the log call.
     */
    public static void writeCrashLog(Context ctx, Thread t, Throwable e) {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        sb.append("  thread=").append(t == null ? "?" : t.getName());
        sb.append("  ver=3.2.63-ASSOCIATION(595)\n");
        sb.append(Log.getStackTraceString(e)).append("\n");
        String report = sb.toString();
        // Overwritten on every call, so it holds only the newest report.
        try (FileOutputStream latest = new FileOutputStream(new File(ctx.getFilesDir(), "last_crash.txt"))) {
            latest.write(report.getBytes("UTF-8"));
        } catch (Throwable ignored) {}
        try {
            File history = new File(ctx.getFilesDir(), "crash_history.txt");
            // start a fresh history once it grows past 200 KiB
            if (history.length() > 200 * 1024) history.delete();
            try (FileOutputStream h = new FileOutputStream(history, true)) {
                h.write(report.getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {}
        Log.e("ARCH-CRASH", report);
    }

    /**
     * Clamps into 0..length-1; with 8 rows, -3 gives 0 and 20 gives 7, and an empty table gives 0.
     */
    public static int clampIndex(int index) {
        return Math.max(0, Math.min(defaultServers.length - 1, index));
    }

    /**
     * Returns null, never an empty array, for blank input, a root that is not a JsonArray, any
     * exception, or no usable entries.
     */
    public static String[][] parseServerJson(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            JsonElement root = JsonParser.parseString(raw);
            if (!(root instanceof JsonArray)) return null;
            JsonArray arr = root.getAsJsonArray();
            ArrayList<String[]> parsed = new ArrayList<>();
            for (JsonElement item : arr) {
                if (!(item instanceof JsonObject)) continue;
                JsonObject o = item.getAsJsonObject();
                String id = readJsonString(o, "id");
                String name = readJsonString(o, "name");
                String host = readJsonString(o, "host");
                int port = 0;
                // A missing port makes o.get return null and the call throw; this is caught here,
                // so port stays 0 and the entry is skipped.
                try { port = o.get("port").getAsInt(); } catch (Throwable ignored) {}
                // id and name stand in for each other; an entry with only name "X" gets id "X" and
                // name "X".
                if (id.isEmpty()) id = name;
                if (name.isEmpty()) name = id;
                // Ports must be in 1..65535, so a port of 0 or 70000 drops the entry.
                if (id.isEmpty() || host.isEmpty() || port <= 0 || port > 65535) continue;
                parsed.add(new String[] {id, name, host, String.valueOf(port)});
            }
            return parsed.isEmpty() ? null : parsed.toArray(new String[0][]);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Missing keys, JsonNull values and read failures all give "", so callers test isEmpty rather
     * than null.
     */
    public static String readJsonString(JsonObject o, String key) {
        try {
            JsonElement value = o.get(key);
            return value == null || value instanceof JsonNull ? "" : value.getAsString().trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

}
