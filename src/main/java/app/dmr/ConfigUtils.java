/*
 * Holds the built-in server table and turns text into app data. Server rows are four-string arrays
 * {id, name, host, port}; parseServerList builds rows of the same shape from a JSON array and
 * returns null rather than an empty or broken table. parseStreamItems builds TrackInfo entries
 * from an "items" array and keeps only playable ones. readFile and readStream supply that text:
 * readFile turns a missing or unreadable file into "", while readStream lets IOException through.
 */
package app.dmr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public abstract class ConfigUtils {
    /**
     * Volatile, so a replacement array assigned on one thread is seen by readers on others; each
     * row is {id, display name, host, port as decimal text}.
     */
    public static volatile String[][] servers = {
        { "CN-46002", "CN-46002 / 46002多模融合互联", "203.0.113.1", "42000" },
        { "CN-C4FM-TG46001", "CN-C4FM-TG46001 / BM TG46001", "203.0.113.2", "42000" },
        { "CN-DEMO01", "CN-DEMO01 / TG46001", "203.0.113.3", "42000" },
        { "CN-ZJ-HZ01", "CN-ZJ-HZ01 / BM-TG46001", "203.0.113.4", "42001" }
    };

    /**
     * With four rows, -1 gives 0 and 9 gives 3; an empty table also gives 0, because max(0,
     * min(-1, index)) is 0.
     */
    public static int clampServerIndex(int index) { return Math.max(0, Math.min(servers.length - 1, index)); }

    public static ArrayList parseStreamItems(String text) {
        ArrayList items = new ArrayList();
        // Null or empty text gives an empty list, never null.
        if (text == null || text.isEmpty()) return items;
        try {
            org.json.JSONObject root = new org.json.JSONObject(text);
            org.json.JSONArray list = root.optJSONArray("items");
            if (list == null) return items;
            for (int i = 0; i < list.length(); i++) {
                org.json.JSONObject item = list.optJSONObject(i);
                if (item == null) continue;
                String stream = item.optString("stream", "");
                if (stream.isEmpty()) continue;
                // An item is dropped only when "available" is present and reads as false; a
                // missing key keeps it.
                if (item.has("available") && !item.optBoolean("available", true)) continue;
                // Missing text fields become "", and the stream URL is the last constructor
                // argument.
                items.add(new TrackInfo(item.optString("id", ""), item.optString("name", ""), item.optString("province", ""), item.optString("city", ""), item.optString("category", ""), item.optString("source_type", ""), stream));
            }
        } catch (Throwable ignored) { }
        return items;
    }

    public static String[][] parseServerList(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            JsonElement root = JsonParser.parseString(text);
            if (!(root instanceof JsonArray)) return null;
            JsonArray list = root.getAsJsonArray();
            ArrayList result = new ArrayList();
            for (JsonElement value : list) {
                if (!(value instanceof JsonObject)) continue;
                JsonObject item = value.getAsJsonObject();
                String id = getTrimmedString(item, "id");
                String name = getTrimmedString(item, "name");
                String host = getTrimmedString(item, "host");
                int port = 0;
                try {
                    // A missing port throws NullPointerException and a non-numeric one throws too;
                    // both leave port at 0, so the row is rejected below.
                    port = item.get("port").getAsInt();
                } catch (Throwable ignored) { }
                // id and name fall back to each other, so {"name":"A","host":"h","port":1} yields
                // the row {"A","A","h","1"}.
                if (id.isEmpty()) id = name;
                if (name.isEmpty()) name = id;
                // A row needs a non-empty id, a host and a port in 1..65535; a port of 0 or 70000
                // skips it.
                if (id.isEmpty() || host.isEmpty() || port <= 0 || port > 65535) continue;
                result.add(new String[] { id, name, host, String.valueOf(port) });
            }
            // An array with no valid row gives null, the same result as unparseable text or a
            // non-array root.
            return result.isEmpty() ? null : (String[][]) result.toArray(new String[0][]);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String readStream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) output.append(line);
        return output.toString();
    }

    public static String readFile(File file) {
        // A missing file and a read failure both give "", which parseServerList maps to null and
        // parseStreamItems to an empty list.
        if (!file.exists()) return "";
        try (InputStream inputStream = new FileInputStream(file)) {
            return readStream(inputStream);
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String getTrimmedString(JsonObject object, String key) {
        try {
            JsonElement value = object.get(key);
            // An absent key, a JsonNull value or any exception gives "".
            return value == null || value instanceof JsonNull ? "" : value.getAsString().trim();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
