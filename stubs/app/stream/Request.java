package app.stream;

import android.net.Uri;

/**
 * Stand-in for an obfuscated media3 player internal: a load request naming its stream URI
 * (RadioTask kind 5).
 */
public final class Request {
    public final Uri uri;

    public Request(Uri uri) {
        this.uri = uri;
    }
}
