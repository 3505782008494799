/*
 * Keeps an in-memory map from numeric id to callsign, filled from a gzip-compressed JSON object
 * stored in the app's files directory. download fetches a fresh copy over HTTP into a temp file,
 * swaps it in only when the copy is complete, and records the time in shared preferences. It then
 * parses whatever file exists, and parse replaces the map under the map's own lock. downloadAsync
 * runs download on a new thread through ContactsLoadTask mode 1; loaded and loadError are volatile
 * so other threads see the outcome.
 */
package app.dmr;

import android.content.Context;
import android.util.JsonReader;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public final class ContactsCache {
    public final Context context;
    /**
     * parse writes this map and ContactsLoadTask reads its size, both inside
     * synchronized(entries).
     */
    public final SparseArray<String> entries = new SparseArray<>(16384);
    public volatile boolean loaded;
    public volatile String loadError;

    /**
     * Holds the application context, so the cache keeps no reference to a passed-in Activity.
     */
    public ContactsCache(Context context) { this.context = context.getApplicationContext(); }

    public void downloadAsync(Runnable onReady) {
        new Thread(new ContactsLoadTask(this, onReady, 1), "arch-contacts").start();
    }

    public void download() throws IOException {
        File out = new File(context.getFilesDir(), "contacts.json.gz");
        context.getSharedPreferences("arch", Context.MODE_PRIVATE).getLong("contacts.last.v2", 0L);
        // The body goes to a sibling .tmp file so that a partial download never replaces the
        // existing file.
        File temp = new File(out.getAbsolutePath() + ".tmp");
        boolean success = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://downloads.example/data/contacts.json.gz").openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Asking for identity encoding keeps the stream as the raw .gz bytes instead of having
            // the connection decompress them.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "ARCH-Android/3.2.63-ASSOCIATION");
            connection.setInstanceFollowRedirects(true);
            // Any status other than 200 leaves success false; finally removes any temp file, and
            // the existing file stays.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                }
                // The old file is deleted before the rename; if either step fails, success stays
                // false and finally deletes the temp file.
                if ((!out.exists() || out.delete()) && temp.renameTo(out)) {
                    success = true;
                }
            }
        } catch (Throwable ignored) {
            // a failed download keeps the existing file
        } finally {
            if (!success && temp.exists()) //noinspection ResultOfMethodCallIgnored
                temp.delete();
        }
        if (success) {
            // The timestamp is stored only after a successful swap; ContactsLoadTask compares it
            // with a four-hour window.
            context.getSharedPreferences("arch", Context.MODE_PRIVATE).edit().putLong("contacts.last.v2", System.currentTimeMillis()).apply();
        }
        // With no file, the method returns and loaded is unchanged. With an older file it still
        // parses, so a failed refresh reloads the previous data.
        if (!out.exists()) return;
        parse(out);
        loaded = true;
    }

    public void parse(File file) throws IOException {
        // Parsing into a local map first means a parse error leaves entries untouched.
        SparseArray<String> parsed = new SparseArray<>(16384);
        try (JsonReader reader = new JsonReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file)), StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Every value must be a string; anything else throws from nextString and aborts
                // the whole parse.
                String callsign = reader.nextString();
                // For example, "1234567": " ab1cd " becomes key 1234567 mapped to "AB1CD". A key
                // like "abc" fails parseInt and is skipped, and for duplicate ids the last value
                // wins.
                try { parsed.put(Integer.parseInt(name), callsign.trim().toUpperCase(Locale.ROOT)); } catch (NumberFormatException e) {
                    // entries without a numeric id are skipped
                }
            }
            reader.endObject();
        }
        synchronized (entries) {
            // Clear and refill happen in one synchronized block, so readers holding the lock never
            // see a half-filled map.
            entries.clear();
            for (int i = 0; i < parsed.size(); i++) entries.put(parsed.keyAt(i), parsed.valueAt(i));
        }
    }
}
