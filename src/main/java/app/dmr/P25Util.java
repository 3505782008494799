/*
 * Static helpers for P25: a built-in reflector list that parseServerList can replace from JSON,
 * index clamping, and two smoothed audio level meters for TX and RX in dBFS. updateTxLevel and
 * updateRxLevel measure a frame with measureLevelDb, then blend the result with the previous value
 * depending on elapsed time and direction. Each then stamps its time and runs levelListener on the
 * calling thread, swallowing any exception. isMeterActive looks only at the TX timestamp.
 */
package app.dmr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class P25Util {
    /**
     * -120 dBFS is the floor value used to mean silence. Both meters start there.
     */
    public static volatile float txLevelDb = -120.0F;
    public static volatile float rxLevelDb = -120.0F;
    public static volatile long txLevelTime = 0L;
    public static volatile long rxLevelTime = 0L;
    public static volatile Runnable levelListener = null;
    // Each entry: id, display name, host, port.
    public static volatile String[][] servers = new String[][]{
            {"P25-46002", "P25-46002 / 46002", "203.0.113.10", "41000"},
            {"P25-461", "P25-461 / 中国 UR", "reflector461.example", "41000"},
            {"P25-226", "P25-226 / 中国 145500", "reflector226.example", "41000"},
            {"P25-138", "P25-138 / 亚洲", "203.0.113.20", "41001"},
            {"P25-91", "P25-91 / FCS XReflector", "reflector91.example", "41002"},
            {"P25-49", "P25-49 / 公共节点", "reflector49.example", "41000"},
            {"P25-73", "P25-73 / 公共节点", "203.0.113.30", "41000"}
    };

    /**
     * Keeps an index within the current list. With seven entries, -3 becomes 0 and 9 becomes 6.
     */
    public static int clampServerIndex(int index) {
        return Math.max(0, Math.min(servers.length - 1, index));
    }

    // RMS of every second sample in dBFS, limited to -120..0.
    public static float measureLevelDb(short[] pcm) {
        double acc = 0.0;
        int samples = 0;

        // Steps by 2, so only even-indexed samples count. A 160-sample frame uses 80 of them.
        for (int i = 0; i < pcm.length; i += 2) {
            double sample = pcm[i];
            acc += sample * sample;
            ++samples;
        }

        if (samples == 0) {
            return -120.0F;
        } else {
            double rms = Math.sqrt(acc / (double) samples);
            // An RMS below 1 is below the smallest non-zero sample, so it returns the floor
            // instead of taking a log near zero.
            if (rms < 1.0) {
                return -120.0F;
            } else {
                // Uses full scale 32768. For example, an RMS of 3277 gives 20·log10(0.1) ≈ -20
                // dBFS.
                double db = Math.log10(rms / 32768.0) * 20.0;
                if (db < -120.0) {
                    db = -120.0;
                }

                if (db > 0.0) {
                    db = 0.0;
                }

                return (float) db;
            }
        }
    }

    /**
     * Returns null for null or blank input, for non-array JSON, for a parse error, or when no
     * entry is valid. It never returns an empty array.
     */
    public static String[][] parseServerList(String json) {
        if (json != null && !json.trim().isEmpty()) {
            try {
                JsonElement parsed = JsonParser.parseString(json);
                if (!(parsed instanceof JsonArray)) {
                    return null;
                } else {
                    JsonArray arr = parsed.getAsJsonArray();
                    ArrayList<String[]> list = new ArrayList();
                    Iterator iterator = arr.iterator();

                    while (true) {
                        if (!iterator.hasNext()) {
                            return list.isEmpty() ? null : list.toArray(new String[0][]);
                        }

                        JsonElement element = (JsonElement) iterator.next();
                        // Elements that are not objects are skipped without ending the parse.
                        if (element instanceof JsonObject) {
                            JsonObject entry = element.getAsJsonObject();
                            String id = getJsonString(entry, "id");
                            String name = getJsonString(entry, "name");
                            String host = getJsonString(entry, "host");
                            int port = 0;

                            try {
                                // A missing port makes get return null, and the resulting
                                // exception leaves the port at 0. Gson's getAsInt also accepts a
                                // numeric string such as "41000".
                                port = entry.get("port").getAsInt();
                            } catch (Throwable ignored) {
                                port = 0;
                            }

                            // id and name each fill in for the other. An entry is kept only with a
                            // non-empty id or name, a non-empty host and a port from 1 to 65535.
                            // For example, {"name":"X","host":"h","port":41000} becomes
                            // {"X","X","h","41000"}.
                            if (id.isEmpty()) {
                                id = name;
                            }

                            if (name.isEmpty()) {
                                name = id;
                            }

                            if (!id.isEmpty() && !host.isEmpty() && port > 0 && port <= 65535) {
                                list.add(new String[]{id, name, host, String.valueOf(port)});
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static void updateTxLevel(short[] pcm) {
        if (pcm != null && pcm.length != 0) {
            long now = System.currentTimeMillis();
            float currentDb = measureLevelDb(pcm);
            // After more than 320 ms without an update, the meter jumps straight to the new level.
            // Otherwise it rises by 82% and falls by 32% of the gap. Rising from -60 toward -20
            // gives -27.2, and falling from -20 toward -60 gives -32.8.
            if (now - txLevelTime > 320L) {
                txLevelDb = currentDb;
            } else if (currentDb > txLevelDb) {
                txLevelDb = txLevelDb + (currentDb - txLevelDb) * 0.82F;
            } else {
                txLevelDb = txLevelDb + (currentDb - txLevelDb) * 0.32F;
            }

            if (txLevelDb < -120.0F) {
                txLevelDb = -120.0F;
            }

            txLevelTime = now;
            Runnable listener = levelListener;
            if (listener != null) {
                try {
                    listener.run();
                } catch (Throwable ignored) {
                }
            }
        }

    }

    public static void updateRxLevel(short[] pcm) {
        if (pcm != null && pcm.length != 0) {
            long now = System.currentTimeMillis();
            float currentDb = measureLevelDb(pcm);
            // Same scheme as the TX level, with 86% on the rise and 34% on the fall.
            if (now - rxLevelTime > 320L) {
                rxLevelDb = currentDb;
            } else if (currentDb > rxLevelDb) {
                rxLevelDb = rxLevelDb + (currentDb - rxLevelDb) * 0.86F;
            } else {
                rxLevelDb = rxLevelDb + (currentDb - rxLevelDb) * 0.34F;
            }

            if (rxLevelDb < -120.0F) {
                rxLevelDb = -120.0F;
            }

            // Stamping the time after each update is what lets isMeterActive and the 320 ms
            // restart rule work.
            rxLevelTime = now;
            Runnable listener = levelListener;
            if (listener != null) {
                try {
                    listener.run();
                } catch (Throwable ignored) {
                }
            }
        }

    }

    public static boolean isMeterActive() {
        // Only the TX level counts: the meter is active for 140 ms after its last update.
        return System.currentTimeMillis() - txLevelTime < 140L;
    }

    public static String getJsonString(JsonObject obj, String key) {
        try {
            JsonElement value = obj.get(key);
            // A missing key, a JsonNull value or any failure gives "".
            return value != null && !(value instanceof JsonNull) ? value.getAsString().trim() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }
}
