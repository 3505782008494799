/*
 * Loads a CSV of radio IDs and callsigns into the shared callsigns map, which is guarded by lock.
 * Lines are parsed into a private map first, and it is copied in under the lock only after the
 * whole file has been read. A reader holding the lock therefore sees either the old or the new
 * table. An IOException while reading throws before the swap and leaves the old table intact.
 */
package app.dmr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

public abstract class RadioIdTable {

    public static final Object            lock      = new Object();
    public static final HashMap<Integer, String> callsigns = new HashMap<>();
    public static volatile long           lastLoadTime = 0L;
    public static volatile boolean        loaded       = false;

    public static void loadCallsigns(File file) throws IOException {
        HashMap<Integer,String> tmp = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                // skip the CSV header line
                if (first) {
                    first = false;
                    // Only a first line that starts with RADIO_ID is treated as a header; any
                    // other first line is parsed as data.
                    if (line.startsWith("RADIO_ID")) continue;
                }
                // The limit of 7 keeps any extra fields joined in the last element; only the first
                // two are used.
                String[] p = line.split(",", 7);
                if (p.length < 2) continue;
                try {
                    // A non-numeric id throws NumberFormatException, which is caught below, so the
                    // line is skipped.
                    int id = Integer.parseInt(p[0].trim());
                    String callsign = p[1].trim();
                    // IDs outside 1..65535 and blank callsigns are dropped; for example, 70000 is
                    // skipped.
                    if (id <= 0 || id > 0xFFFF || callsign.isEmpty()) continue;
                    // A duplicate id keeps the callsign from the later line.
                    tmp.put(id, callsign.toUpperCase(Locale.US));
                } catch (Throwable ignored) {}
            }
        }
        synchronized (lock) { callsigns.clear(); callsigns.putAll(tmp); }
    }

}
