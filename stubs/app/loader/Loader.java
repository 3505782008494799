package app.loader;

import android.net.Uri;

/**
 * Stand-in for an obfuscated media3 player internal: a loader that RadioTask marks ready (kind 5)
 * or starts on a URI (other kinds). It keeps the URI it was asked to load and whether it is ready.
 */
public final class Loader {
    public boolean pending;
    public volatile boolean ready;
    public volatile Uri uri;

    public void load(Uri uri) {
        this.uri = uri;
        this.ready = false;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
