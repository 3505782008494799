/*
 * Runs one blocking download chosen by kind and installs the result into a shared static table.
 * Kinds 0, 1, 3, 4 and every other value fetch a JSON server list, parse it with the matching
 * class, replace that class's static list, and cache the raw JSON in the "arch" shared
 * preferences. Kind 2 streams a CSV to a file and reloads RadioIdTable from it. run does network
 * I/O, so it has to execute off the Android main thread, and it calls the callback at the end on
 * that same thread.
 */
package app.dmr;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class ServerDownloader implements Runnable 
{
    
    /**
     * Picks the source and target: 0 is ServerDirectory, 1 ReflectorRegistry, 2 the NXDN.csv file
     * and RadioIdTable, 3 ServerList, 4 P25Util, and any other value ConfigUtils.
     */
    public final int kind;
    public final Context context;
    /**
     * May be null. run calls it directly on the download thread, so work it does on views must be
     * posted to the main thread by the callback itself.
     */
    public final Runnable callback;
	
    public ServerDownloader(Context context, Runnable callback, int kind) 
        {
            this.kind = kind;
            this.context = context;
            this.callback = callback;
        }

    @Override
        public final void run() {
            // Each case copies the fields into locals and ends with return, so no case falls
            // through into the next.
            switch (kind) 
                {
                    case 0:
                    {
                        Context appContext = context;
                        Runnable onFinished = callback;

                        // Stays null on a non-200 status or on any exception while connecting or
                        // reading. Null skips parsing and leaves both the current table and the
                        // saved JSON untouched.
                        String downloadedJson = null;
                        try 
                            {
                                // The current time in milliseconds is appended as a query
                                // parameter, so every request has a distinct URL and no cached
                                // response matches it.
                                URL url = new URL("https://files.example/downloads/hotspot/data/dmr-servers.json?t=" + System.currentTimeMillis());
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                // Timeouts are in milliseconds: 10 s to connect and 15 s per read.
                                // When one expires, an exception lands in the catch below with
                                // downloadedJson still null.
                                connection.setConnectTimeout(10000);
                                connection.setReadTimeout(15000);
                                connection.setUseCaches(false);
                                // Asks the server for the body without content encoding, so the
                                // bytes read below can be decoded as text directly.
                                connection.setRequestProperty("Accept-Encoding", "identity");
                                // Together with setUseCaches(false), these headers ask every layer
                                // not to return a stored copy.
                                connection.setRequestProperty("Cache-Control", "no-cache");
                                connection.setRequestProperty("Pragma", "no-cache");
                                connection.setRequestProperty("User-Agent", "ARCH-Android");

                                // getResponseCode sends the request. Any status other than 200
                                // leaves downloadedJson null, though the connection is still
                                // disconnected.
                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
                        {
                            // The whole body is buffered in memory, because the parser takes a
                            // single String.
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            try (InputStream stream = connection.getInputStream()) 
                            {
                            byte[] buffer = new byte[4096];
                            int read;
                            // read returns -1 at end of stream, which ends the loop.
                            while ((read = stream.read(buffer)) > 0) 
                            {
                                output.write(buffer, 0, read);
                            }
                            }
                            // Decoding once after the loop keeps a multi-byte UTF-8 character from
                            // being split across two 4096-byte chunks.
                            downloadedJson = new String(output.toByteArray(), StandardCharsets.UTF_8);
                        }
                                connection.disconnect();
                            }
                        catch (Throwable ignored) {}
                        if (downloadedJson != null) 
                            {
                                // The table is replaced only by a non-null result with at least
                                // one row. An empty or unusable list keeps the previous table.
                                String[][] parsed = ServerDirectory.parseServers(downloadedJson);
                        if (parsed != null && parsed.length > 0) 
                        {
                            // The table is swapped before the JSON is saved, so the new list is in
                            // use even if saving fails.
                            ServerDirectory.servers = parsed;
                            try {
                                // Stores the raw text rather than the parsed rows, and only text
                                // that just parsed into at least one row. apply queues the write
                                // without waiting for it.
                                appContext.getSharedPreferences("arch", Context.MODE_PRIVATE).edit().putString("dmrServersJson", downloadedJson).apply();
                            } 
							catch (Throwable ignored) {}
                        }
                            }
                        // Reached after a success and after a failed download alike. The callback
                        // learns that the attempt finished, not whether it changed anything.
                        if (onFinished != null) onFinished.run();
                        return;
                    }
                    // Same flow as kind 0, but parsed by ReflectorRegistry, installed into
                    // ReflectorRegistry.servers, and saved under "dstarServersJsonV2".
                    case 1:
                    {
                        Context appContext = context;
                        Runnable onFinished = callback;

                        String downloadedJson = null;
                        try 
                            {
                                URL url = new URL("https://files.example/downloads/hotspot/data/dstar-servers.json?t=" + System.currentTimeMillis());
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setConnectTimeout(10000);
                                connection.setReadTimeout(15000);
                                connection.setUseCaches(false);
                                connection.setRequestProperty("Accept-Encoding", "identity");
                                connection.setRequestProperty("Cache-Control", "no-cache");
                                connection.setRequestProperty("Pragma", "no-cache");
                                connection.setRequestProperty("User-Agent", "ARCH-Android");

                                // As in kind 0, only a 200 response produces text to parse.
                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
                        {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            try (InputStream stream = connection.getInputStream()) 
                            {
                            byte[] buffer = new byte[4096];
                            int read;
                            while ((read = stream.read(buffer)) > 0) 
                            {
                                output.write(buffer, 0, read);
                            }
                            }
                            downloadedJson = new String(output.toByteArray(), StandardCharsets.UTF_8);
                        }
                                connection.disconnect();
                            }
                        catch (Throwable ignored) {}
                        if (downloadedJson != null) 
                            {
                                // ReflectorRegistry.parseServers decides which entries are usable.
                                // Only a non-null, non-empty result replaces the current list.
                                String[][] parsed = ReflectorRegistry.parseServers(downloadedJson);
                        if (parsed != null && parsed.length > 0) 
                        {
                            ReflectorRegistry.servers = parsed;
                            try {
                                appContext.getSharedPreferences("arch", Context.MODE_PRIVATE).edit().putString("dstarServersJsonV2", downloadedJson).apply();
                            } 
							catch (Throwable ignored) {}
                        }
                            }
                        if (onFinished != null) onFinished.run();
                        return;
                    }
                    // Downloads the CSV straight to a temporary file in the app's files directory,
                    // moves it over NXDN.csv, and reloads RadioIdTable from it.
                    // RadioIdTable.loaded ends true only if every step succeeds.
                    case 2:
                    {
                        Context appContext = context;
                        Runnable onFinished = callback;

                        // Writing to a separate name keeps a partial download from replacing the
                        // existing NXDN.csv.
                        File tmp = new File(appContext.getFilesDir(), "NXDN.csv.tmp");
                        try 
                            {
                                URL url = new URL("https://files.example/downloads/hotspot/data/NXDN.csv?t=" + System.currentTimeMillis());
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                // Timeouts here are 15 s to connect and 30 s per read, twice the
                                // read limit of the JSON kinds.
                                connection.setConnectTimeout(15000);
                                connection.setReadTimeout(30000);
                                connection.setUseCaches(false);
                                connection.setRequestProperty("Accept-Encoding", "identity");
                                connection.setRequestProperty("Cache-Control", "no-cache");
                                connection.setRequestProperty("User-Agent", "ARCH-Android");
                                // This early return skips the shared ending below, so it marks the
                                // table not loaded and runs the callback itself.
                                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) 
                            {
                                connection.disconnect();
                                RadioIdTable.loaded = false;
                                if (onFinished != null) onFinished.run();
                                return;
                            }

                                // Both streams close when the block exits, even on an exception,
                                // so the temp file is flushed and closed before the rename.
                                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) 
                            {
                                byte[] buffer = new byte[8192];
                                int read;
                                // Bytes go to disk as they arrive in 8192-byte chunks, so the file
                                // is never held in memory whole.
                                while ((read = in.read(buffer)) > 0) 
                                {
                                    out.write(buffer, 0, read);
                                }
                            }

                                File target = new File(appContext.getFilesDir(), "NXDN.csv");
                                // File.renameTo does not reliably replace an existing file, so the
                                // old one is deleted first. A failed delete or rename throws into
                                // the catch.
                                if (target.exists() && !target.delete()) throw new IOException("cannot replace NXDN.csv");
                                if (!tmp.renameTo(target)) throw new IOException("cannot rename NXDN.csv");
                                // Loading happens after the move, so RadioIdTable reads the final
                                // file. lastLoadTime then records that file's modification time.
                                RadioIdTable.loadCallsigns(target);
                                RadioIdTable.lastLoadTime = target.lastModified();
                                connection.disconnect();
                                // Set last, so an exception from loading or from any earlier step
                                // leaves loaded false through the catch.
                                RadioIdTable.loaded = true;
                            }
						catch (Throwable ignored) 
                            {
                                try {
                                    // After a successful rename tmp no longer exists, so this
                                    // removes only a partial or unmoved download. Errors from
                                    // delete are ignored.
                                    if (tmp.exists()) tmp.delete();
                                }
                                catch (Throwable ignoredDelete) {}
                                RadioIdTable.loaded = false;
                            }
                        // Runs after a successful load and after any failure caught above.
                        if (onFinished != null) onFinished.run();
                        return;
                    }
                    // Same flow as kind 0, but parsed by ServerList.parseServerJson, installed
                    // into ServerList.defaultServers, and saved under "nxdnServersJson".
                    case 3:
                    {
                        Context appContext = context;
                        Runnable onFinished = callback;

                        String downloadedJson = null;
                        try 
                            {
                                URL url = new URL("https://files.example/downloads/hotspot/data/nxdn-servers.json?t=" + System.currentTimeMillis());
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setConnectTimeout(10000);
                                connection.setReadTimeout(15000);
                                connection.setUseCaches(false);
                                connection.setRequestProperty("Accept-Encoding", "identity");
                                connection.setRequestProperty("Cache-Control", "no-cache");
                                connection.setRequestProperty("Pragma", "no-cache");
                                connection.setRequestProperty("User-Agent", "ARCH-Android");

                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
                        {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            try (InputStream stream = connection.getInputStream()) 
                            {
                            byte[] buffer = new byte[4096];
                            int read;
                            while ((read = stream.read(buffer)) > 0) 
                            {
                                output.write(buffer, 0, read);
                            }
                            }
                            downloadedJson = new String(output.toByteArray(), StandardCharsets.UTF_8);
                        }
                                connection.disconnect();
                            }
                        catch (Throwable ignored) {}
                        // A body is parsed only after a 200 response that was read to the end
                        // without an exception.
                        if (downloadedJson != null) 
                            {
                                String[][] parsed = ServerList.parseServerJson(downloadedJson);
                        if (parsed != null && parsed.length > 0) 
                        {
                            // Replaces defaultServers as a whole array. An unusable download
                            // leaves it as it was.
                            ServerList.defaultServers = parsed;
                            try {
                                appContext.getSharedPreferences("arch", Context.MODE_PRIVATE).edit().putString("nxdnServersJson", downloadedJson).apply();
                            } 
							catch (Throwable ignored) {}
                        }
                            }
                        if (onFinished != null) onFinished.run();
                        return;
                    }
                    // Same flow as kind 0, but parsed by P25Util.parseServerList, installed into
                    // P25Util.servers, and saved under "p25ServersJson".
                    case 4:
                    {
                        Context appContext = context;
                        Runnable onFinished = callback;

                        String downloadedJson = null;
                        try 
                            {
                                URL url = new URL("https://files.example/downloads/hotspot/data/p25-servers.json?t=" + System.currentTimeMillis());
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setConnectTimeout(10000);
                                connection.setReadTimeout(15000);
                                connection.setUseCaches(false);
                                connection.setRequestProperty("Accept-Encoding", "identity");
                                connection.setRequestProperty("Cache-Control", "no-cache");
                                connection.setRequestProperty("Pragma", "no-cache");
                                connection.setRequestProperty("User-Agent", "ARCH-Android");

                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
                        {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            try (InputStream stream = connection.getInputStream()) 
                            {
                            byte[] buffer = new byte[4096];
                            int read;
                            while ((read = stream.read(buffer)) > 0) 
                            {
                                output.write(buffer, 0, read);
                            }
                            }
                            downloadedJson = new String(output.toByteArray(), StandardCharsets.UTF_8);
                        }
                                connection.disconnect();
                            }
                        catch (Throwable ignored) {}
                        if (downloadedJson != null) 
                            {
                                String[][] parsed = P25Util.parseServerList(downloadedJson);
                        // Only a non-null, non-empty list replaces P25Util.servers and is saved.
                        if (parsed != null && parsed.length > 0) 
                        {
                            P25Util.servers = parsed;
                            try {
                                appContext.getSharedPreferences("arch", Context.MODE_PRIVATE).edit().putString("p25ServersJson", downloadedJson).apply();
                            } 
							catch (Throwable ignored) {}
                        }
                            }
                        if (onFinished != null) onFinished.run();
                        return;
                    }
                    // Every kind other than 0 to 4 lands here. It is parsed by
                    // ConfigUtils.parseServerList, installed into ConfigUtils.servers, and saved
                    // under "ysfServersJson".
                    default:
                    {
                        Context appContext = context;
                        Runnable onFinished = callback;

                        String downloadedJson = null;
                        try 
                            {
                                URL url = new URL("https://files.example/downloads/hotspot/data/ysf-servers.json?t=" + System.currentTimeMillis());
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setConnectTimeout(10000);
                                connection.setReadTimeout(15000);
                                connection.setUseCaches(false);
                                connection.setRequestProperty("Accept-Encoding", "identity");
                                connection.setRequestProperty("Cache-Control", "no-cache");
                                connection.setRequestProperty("Pragma", "no-cache");
                                connection.setRequestProperty("User-Agent", "ARCH-Android");

                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
                        {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            try (InputStream stream = connection.getInputStream()) 
                            {
                            byte[] buffer = new byte[4096];
                            int read;
                            while ((read = stream.read(buffer)) > 0) 
                            {
                                output.write(buffer, 0, read);
                            }
                            }
                            downloadedJson = new String(output.toByteArray(), StandardCharsets.UTF_8);
                        }
                                connection.disconnect();
                            }
                        catch (Throwable ignored) {}
                        if (downloadedJson != null) 
                            {
                                String[][] parsed = ConfigUtils.parseServerList(downloadedJson);
                        // An unusable or empty result keeps both ConfigUtils.servers and the
                        // previously saved JSON.
                        if (parsed != null && parsed.length > 0) 
                        {
                            ConfigUtils.servers = parsed;
                            try {
                                appContext.getSharedPreferences("arch", Context.MODE_PRIVATE).edit().putString("ysfServersJson", downloadedJson).apply();
                            } 
							catch (Throwable ignored) {}
                        }
                            }
                        // As in every case, the callback runs whether the download succeeded or
                        // not.
                        if (onFinished != null) onFinished.run();
                        return;
                    }
                }
        }
}
