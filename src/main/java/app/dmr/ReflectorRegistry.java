/*
 * Holds the reflector server table and a shared 32-band audio spectrum. Server rows are string
 * arrays of id, label, modules, host, optional module labels and optional DMR port. loadServers
 * can replace the built-in table with a list parsed from stored JSON, and getServerLabel derives
 * display names from whichever table is current. updateSpectrum mixes 16-bit PCM to mono into a
 * 1024-sample buffer. Each time the buffer fills, at most about every 66 ms, it runs a windowed
 * FFT, groups the bins into log-spaced bands and writes normalized levels into spectrum under that
 * array's monitor.
 */
package app.dmr;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public abstract class ReflectorRegistry {
    /**
     * Rows have 4 to 6 entries: only the first row has both module labels and a port, and XLX826
     * has labels but no port, so code that reads index 4 or 5 has to check the row length first.
     */
    public static final String[][] BUILTIN_XLX_SERVERS = new String[][]{
            {"XLXHLJ", "China-二区全模式 TG46002", "ABCDEF", "reflector5.example",
                    "A=二区全模式互联-TG46002\nB=哈尔滨组-TG460451\nC=日常通联频道\nD=数据测试频道\nE=鹦鹉测试\nF=哈尔滨438.500中继", "62130"},
            {"XLX002", "DCS002 / XLX002 中国链路", "ABCDEFGHIJ", "203.0.113.5"},
            {"XLX004", "DCS004 / XLX004 杭州", "ABCDEFGHIJ", "203.0.113.6"},
            {"XLX055", "DCS055 / XLX055 中国链路", "ABCDEFGHIJ", "203.0.113.7"},
            {"XLX074", "DCS074 / CN46001-XLX074", "ABCDEFGHIJ", "203.0.113.8"},
            {"XLX078", "DCS078 / XLX078 中国链路", "ABCDEFGHIJ", "203.0.113.9"},
            {"XLX086", "DCS086 / XLX086 中国链路", "ABCDEFGHIJ", "203.0.113.10"},
            {"XLX107", "DCS107 / XLX107 江西", "ABCDEFGHIJ", "203.0.113.11"},
            {"XLX355", "DCS355 / XLX355 浙江", "ABCDEFGHIJ", "203.0.113.12"},
            {"XLX516", "DCS516 / XLX516 上海", "ABCDEFGHIJ", "203.0.113.13"},
            {"XLX551", "DCS551 / XLX551 杭州", "ABCDEFGHIJ", "203.0.113.14"},
            {"XLX616", "XLX616 上海", "ABCDEFGHIJ", "203.0.113.15"},
            {"XLX826", "XLX826 广州 TG46020", "ABCDEFGHIJ", "203.0.113.3", "C=广州组-TG46020"},
            {"XLXNPP", "XLXNPP 北京", "ABCDEFGHIJ", "203.0.113.16"},
            {"XLXPRC", "XLXPRC 广东", "A", "203.0.113.17"}
    };
    /**
     * Volatile so that a table assigned by loadServers is seen by other threads.
     */
    public static volatile String[][] servers = BUILTIN_XLX_SERVERS;

    /**
     * Per-band display levels in 0..1, written in updateSpectrum while holding this array's
     * monitor.
     */
    public static final float[] spectrum = new float[32];
    /**
     * Mono samples gathered between FFT runs; spectrumSampleCount is the next write position and
     * resets to 0 when it reaches 1024.
     */
    public static final float[] spectrumSamples = new float[1024];
    public static int spectrumSampleCount = 0;
    public static volatile long lastSpectrumUpdate = 0L;
    public static volatile boolean spectrumEnabled = true;

    /**
     * Automatic-gain reference: it jumps at once to a louder block's largest band, otherwise
     * decays by 0.5% per FFT run, and has a floor of 0.004.
     */
    public static float spectrumPeak = 0.02F;

    /**
     * Matches id case-insensitively against column 0 and builds a display label from the id and
     * name; an unknown id is returned unchanged, and null gives an empty string.
     */
    public static String getServerLabel(String id) {
        if (id == null) return "";
        for (int i = 0; i < servers.length; i++) {
            if (servers[i][0] == null || !servers[i][0].equalsIgnoreCase(id)) continue;
            int index = Math.max(0, Math.min(servers.length - 1, i));
            String rawId = servers == null || servers.length == 0 ? "" : servers[index][0] == null ? "" : servers[index][0].trim();
            String rawName = servers == null || servers.length == 0 ? "" : servers[index][1] == null ? "" : servers[index][1].trim();
            // strip the DCS prefix and any trailing module descriptions from the name
            String plain = rawName
                    .replaceFirst("(?i)^DCS\\d+\\s*/\\s*", "")
                    .replaceAll("(?i)\\s*[,，;；|/]?\\s*模式\\s*[A-Z]\\s*=.*$", "")
                    .replaceAll("(?i)\\s*[,，;；|/]?\\s*模块\\s*[A-Z]\\s*=.*$", "")
                    .replaceAll("(?i)\\s*[,，;；|/]?\\s*[A-Z]\\s*=.*$", "")
                    .replaceAll("\\s+", " ")
                    .trim();
            // Removes separators left over after the module text is cut, so a name ending in "Foo
            // /" becomes "Foo".
            plain = plain.replaceAll("[\\s·,，;；|/-]+$", "");
            // Prefixes the id when the name does not already start with it; for example, XLXHLJ
            // with "China-二区全模式 TG46002" has no module text to cut, so the result is "XLXHLJ ·
            // China-二区全模式 TG46002", while "DCS002 / XLX002 中国链路" becomes "XLX002 中国链路" and is kept
            // as is.
            if (!rawId.isEmpty() && !plain.toUpperCase(Locale.US).startsWith(rawId.toUpperCase(Locale.US)))
                plain = rawId + (plain.isEmpty() ? "" : " · " + plain);
            return plain;
        }
        return id;
    }

    /**
     * Builds newline-joined "A=text" lines, the same form as the built-in moduleLabels column.
     * Keys are upper-cased, and only JsonPrimitive values with non-blank text are kept, in the
     * object's member order.
     */
    public static String formatModuleLabels(JsonObject server) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : server.entrySet()) {
            String module = entry.getKey() == null ? "" : entry.getKey().trim().toUpperCase(Locale.US);
            // getAsString on a primitive returns its text, so numbers and booleans are kept in
            // string form; objects, arrays and JsonNull give "" and are skipped.
            String text = entry.getValue() == null || !(entry.getValue() instanceof JsonPrimitive) ? "" : entry.getValue().getAsString().trim();
            if (module.isEmpty() || text.isEmpty()) continue;
            if (sb.length() > 0) sb.append('\n');
            // For example, {"a":"Main","b":" "} gives "A=Main".
            sb.append(module).append('=').append(text);
        }
        return sb.toString();
    }

    /**
     * Expects interleaved little-endian signed 16-bit PCM between the buffer's position and limit;
     * returns at once when disabled, empty, or given a non-positive rate.
     */
    public static void updateSpectrum(ByteBuffer data, int sampleRate, int channelCount) {
        if (!spectrumEnabled) return;
        if (data == null || !data.hasRemaining() || sampleRate <= 0) return;

        // The channel count is clamped to 1..8, so 0 or a negative count is treated as mono.
        int channels = Math.max(1, Math.min(8, channelCount));
        // Each frame is 2 bytes per channel; for example, 4001 bytes of stereo give 1000 frames,
        // and the trailing partial frame is ignored.
        int frameCount = data.remaining() / (2 * channels);
        if (frameCount <= 0) return;

        // The duplicate shares the bytes but has its own position and byte order, so the caller's
        // buffer is not moved; absolute reads start from basePos.
        ByteBuffer copy = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int basePos = copy.position();
        for (int i = 0; i < frameCount; i++) {
            int offset = basePos + i * channels * 2;
            float mono = 0F;
            for (int ch = 0; ch < channels; ch++)
                mono += copy.getShort(offset + ch * 2) / 32768F;
            spectrumSamples[spectrumSampleCount++] = mono / channels;

            // Samples keep accumulating across calls until 1024 are buffered.
            if (spectrumSampleCount < 1024) continue;
            spectrumSampleCount = 0;
            long now = System.currentTimeMillis();
            // Limits FFT runs to about 15 per second; a full buffer that arrives sooner is thrown
            // away, because the count was already reset.
            if (now - lastSpectrumUpdate < 66L) continue;
            lastSpectrumUpdate = now;

            // Hann window
            float[] real = new float[1024];
            float[] imag = new float[1024];
            boolean loud = false;
            for (int j = 0; j < 1024; j++) {
                // The Hann weight is 0 at j = 0 and j = 1023 and close to 1 in the middle, which
                // tapers the block edges before the transform.
                double window = 0.5D - 0.5D * Math.cos(2D * Math.PI * j / (1024 - 1));
                real[j] = (float) (spectrumSamples[j] * window);
                if (spectrumSamples[j] != 0F) loud = true;
            }
            // An all-zero block is skipped, leaving the previous spectrum and gain unchanged.
            if (!loud) continue;

            // bit-reversal permutation
            int k = 1024 >> 1;
            int rev = 0;
            // rev holds j with its 10 bits reversed; it is incremented from the top bit down by
            // clearing set bits until a clear one is set, so j=1 gives rev=512 and j=2 gives 256.
            for (int j = 1; j < 1024; j++) {
                int bit = k;
                while (true) {
                    int x = rev & bit;
                    rev ^= bit;
                    if (x != 0) bit >>= 1;
                    else break;
                }
                // Swapping only when j < rev exchanges each pair once; swapping again at the
                // partner index would undo it.
                if (j < rev) {
                    float tmp = real[j];
                    real[j] = real[rev];
                    real[rev] = tmp;
                    tmp = imag[j];
                    imag[j] = imag[rev];
                    imag[rev] = tmp;
                }
            }
            // iterative radix-2 FFT
            for (int len = 2; len <= 1024; len <<= 1) {
                // Each stage merges blocks of len points; (wr, wi) is the unit step e^(-2πi/len)
                // between twiddle factors.
                double ang = -2D * Math.PI / len;
                float wr = (float) Math.cos(ang);
                float wi = (float) Math.sin(ang);
                for (int start = 0; start < 1024; start += len) {
                    // The running twiddle starts at 1 for every block and is rotated by (wr, wi)
                    // after each butterfly.
                    float curR = 1F;
                    float curI = 0F;
                    int half = len >> 1;
                    for (int off = 0; off < half; off++) {
                        int ai = start + off;
                        int bi = ai + half;
                        // Multiplies the upper point by the twiddle, then a+b and a-b replace the
                        // pair in place.
                        float br = real[bi] * curR - imag[bi] * curI;
                        float bj = real[bi] * curI + imag[bi] * curR;
                        float ar = real[ai];
                        float aj = imag[ai];
                        real[ai] = ar + br;
                        imag[ai] = aj + bj;
                        real[bi] = ar - br;
                        imag[bi] = aj - bj;
                        float next = curR * wr - curI * wi;
                        curI = curR * wi + curI * wr;
                        curR = next;
                    }
                }
            }
            // group bins into 32 log-spaced bands starting at 55 Hz
            float nyquist = sampleRate / 2F;
            // The top band edge is capped at 16 kHz and at 95% of Nyquist; for example, 8000 Hz
            // audio gives nyquist 4000 and top 3800.
            float top = Math.min(16000F, nyquist * 0.95F);
            // Rates up to about 115 Hz leave no room above 55 Hz, so the block is dropped.
            if (top <= 55F) continue;
            // Width of one bin over the 512 usable bins; at 8000 Hz it is 4000/512 ≈ 7.8 Hz.
            float binHz = nyquist / (1024 >> 1);
            float[] mags = new float[32];
            float max = 0F;
            for (int b = 0; b < 32; b++) {
                // Band b spans 55·(top/55)^(b/32) to 55·(top/55)^((b+1)/32) Hz, converted to bin
                // numbers; with top 3800 and 7.8 Hz bins, band 0 starts at bin 7. Bin 0 is never
                // used, and end is held between start and 511.
                int start = Math.max(1, (int) Math.round(55F * Math.pow(top / 55F, b / 32D) / binHz));
                int end = Math.min(1024 / 2 - 1,
                        Math.max(start, (int) Math.round(55F * Math.pow(top / 55F, (b + 1) / 32D) / binHz)));
                float peak = 0F;
                for (int bin = start; bin <= end; bin++) {
                    float re = real[bin];
                    float im = imag[bin];
                    float mag = (float) Math.sqrt(re * re + im * im);
                    // Each band takes its largest bin magnitude, not the sum of its bins.
                    if (mag > peak) peak = mag;
                }
                // The magnitude is divided by 256 and given a rising tilt toward the top, from 1.0
                // for band 0 to about 1.78 for band 31.
                float weighted = peak / (1024 / 4F) * (1F + 0.8F * b / 32F);
                mags[b] = weighted;
                if (weighted > max) max = weighted;
            }
            // slowly decaying automatic gain
            if (max > spectrumPeak) spectrumPeak = max;
            else spectrumPeak = Math.max(0.004F, spectrumPeak * 0.995F);
            synchronized (spectrum) {
                for (int b = 0; b < 32; b++) {
                    // Levels are made relative to the gain reference, clipped at 1, and anything
                    // below 0.02 is zeroed.
                    float value = mags[b] / Math.max(0.004F, spectrumPeak);
                    if (value > 1F) value = 1F;
                    if (value < 0.02F) value = 0F;
                    // A band can fall by at most 20% per update, so it decays over several frames
                    // instead of dropping at once.
                    spectrum[b] = Math.max(value, spectrum[b] * 0.80F);
                }
            }
            System.currentTimeMillis();
        }
    }

    /**
     * Synchronized so concurrent loads do not race. A missing, unparsable or empty stored list
     * leaves servers unchanged.
     */
    public static synchronized void loadServers(Context context) {
        try {
            // Reads the "arch" preferences key dstarServersJsonV2; parsed rows use the six-column
            // layout of the built-in table.
            SharedPreferences prefs = context.getSharedPreferences("arch", Context.MODE_PRIVATE);
            String[][] parsed = parseServers(prefs.getString("dstarServersJsonV2", ""));
            if (parsed != null && parsed.length > 0) servers = parsed;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Parses a JSON array of server objects into rows of id, name, modules, host, formatted module
     * labels and port; returns null rather than an empty array for blank input, a root that is not
     * an array, any exception, or no usable entries.
     */
    public static String[][] parseServers(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            JsonElement root = JsonParser.parseString(raw);
            if (!(root instanceof JsonArray)) return null;
            ArrayList<String[]> parsed = new ArrayList<>();
            for (JsonElement item : root.getAsJsonArray()) {
                if (!(item instanceof JsonObject)) continue;
                JsonObject o = item.getAsJsonObject();
                // A field that is present but is an object, array or JsonNull throws here, and the
                // catch below discards the whole list, not just that entry.
                String id = o.has("id") ? o.get("id").getAsString().trim() : "";
                String label = o.has("name") ? o.get("name").getAsString().trim() : "";
                String modules = o.has("modules") ? o.get("modules").getAsString().trim() : "";
                String host = o.has("host") ? o.get("host").getAsString().trim() : "";
                // A missing dmrPort defaults to 62130; a value that cannot be read as an int
                // throws and fails the whole parse.
                String port = o.has("dmrPort") ? String.valueOf(o.get("dmrPort").getAsInt()).trim() : "62130";
                String moduleLabels = o.has("moduleLabels")
                        && o.get("moduleLabels") instanceof JsonObject
                        ? formatModuleLabels(o.getAsJsonObject("moduleLabels"))
                        : "";
                // Entries missing id, name or host are skipped; modules may be empty.
                if (id.isEmpty() || label.isEmpty() || host.isEmpty()) continue;
                parsed.add(new String[]{id, label, modules, host, moduleLabels, port});
            }
            return parsed.isEmpty() ? null : parsed.toArray(new String[0][]);
        } catch (Throwable ignored) {
            return null;
        }
    }

}
