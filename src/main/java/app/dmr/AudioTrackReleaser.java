/*
 * Stops and then releases an AudioTrack as a Runnable. Each call sits in its own try, so a failing
 * stop still lets release run and no exception escapes. Every kind value takes the same steps.
 */
package app.dmr;

import android.media.AudioTrack;

public final class AudioTrackReleaser implements Runnable {
    public final int kind;
    public final AudioTrack track;

    public AudioTrackReleaser(AudioTrack track, int kind) {
        this.kind = kind;
        this.track = track;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                AudioTrack track = this.track;
                try {
                    track.stop();
                } catch (Throwable ignored) {
                }
                try {
                    track.release();
                } catch (Throwable ignored) {
                }
            }
            default -> {
                AudioTrack track = this.track;
                try {
                    track.stop();
                } catch (Throwable ignored) {
                }
                try {
                    track.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
