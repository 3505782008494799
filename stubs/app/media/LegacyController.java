package app.media;

import android.media.session.MediaController;

/** Stand-in for media3's legacy session implementation: media buttons go to the platform MediaController. */
public final class LegacyController {
    public MediaController controller;
}
