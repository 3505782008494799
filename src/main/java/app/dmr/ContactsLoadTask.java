/*
 * Runs one contact-cache job on a background thread. Both branches invoke the callback in finally,
 * so it runs even when loading fails. Failures are not propagated; they become cache.loadError
 * text made of the exception's class name and message.
 */
package app.dmr;

import android.content.Context;

import java.io.File;

/** Background work of the contact cache: load with refresh (mode 0) or download only (other modes). */
public final class ContactsLoadTask implements Runnable {
    public final int mode;
    public final ContactsCache cache;
    public final Runnable callback;

    public ContactsLoadTask(ContactsCache cache, Runnable callback, int mode) {
        this.mode = mode;
        this.cache = cache;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                try {
                    File file = new File(cache.context.getFilesDir(), "contacts.json.gz");
                    long lastLocalUpdate = cache.context.getSharedPreferences("arch", Context.MODE_PRIVATE)
                            .getLong("contacts.last.v2", 0L);
                    // Mode 0 first parses any existing file so that lookups work at once, and then
                    // decides whether to download.
                    boolean needBootstrap = !file.exists();
                    if (file.exists()) {
                        try { cache.parse(file); cache.loaded = true; } catch (Throwable t) { cache.loadError = t.getClass().getSimpleName() + ": " + t.getMessage(); }
                    }
                    // A recent download with enough entries needs no refresh.
                    boolean upToDate = false;
                    // The window is 4 h, or 14,400,000 ms. A download 3 h ago that left 1,500
                    // entries skips the refresh, while 999 entries or a 5 h old download force
                    // one.
                    if (!needBootstrap && System.currentTimeMillis() - lastLocalUpdate <= 4L * 60L * 60L * 1000L) {
                        int size;
                        synchronized (cache.entries) {
                            size = cache.entries.size();
                        }
                        upToDate = size >= 1000;
                    }
                    if (!upToDate) {
                        // download parses the file again and sets loaded, so a refresh replaces
                        // what was parsed above.
                        try { cache.download(); } catch (Throwable t) { cache.loadError = t.getClass().getSimpleName() + ": " + t.getMessage(); }
                    }
                } finally {
                    // The callback runs on this worker thread, not on the main thread.
                    if (callback != null) callback.run();
                }
                break;
            default:
                try {
                    cache.download();
                } catch (Throwable t) {
                    cache.loadError = t.getClass().getSimpleName() + ": " + t.getMessage();
                } finally {
                    if (callback != null) callback.run();
                }
                break;
        }
    }
}
