package app.stream;

import android.net.Uri;

import app.loader.Loader;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an obfuscated media3 player internal: the container whose loader table maps a
 * stream URI to its Loader (RadioTask kind 5). Only the members RadioTask uses.
 */
public final class Container {
    public final Table loader = new Table();

    public static final class Table {
        public final Map<Uri, Loader> entries = new HashMap<>();
    }
}
