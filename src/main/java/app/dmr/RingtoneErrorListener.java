/*
 * RingtonePlayer registers this listener on each MediaPlayer it starts. On a playback error it
 * releases the player and sets the music-stream volume back to the saved level. It locks the
 * RingtonePlayer, the same monitor as startRingtone, so it cannot interleave with a start.
 */
package app.dmr;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/** Stops the ringtone and restores the saved volume when playback fails. */
public final class RingtoneErrorListener implements MediaPlayer.OnErrorListener {
    public final RingtonePlayer ringtone;

    public RingtoneErrorListener(RingtonePlayer ringtone) {
        this.ringtone = ringtone;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        RingtonePlayer ringtone = this.ringtone;
        Log.e("ArchRingtone", "MediaPlayer error what=" + what + " extra=" + extra);
        synchronized (ringtone) {
            ringtone.stopRingtone();
            if (ringtone.audioManager != null && ringtone.savedVolume >= 0) {
                try {
                    ringtone.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ringtone.savedVolume, 0);
                } catch (Throwable ignored) {
                }
                // -1 marks that no volume is saved, so the next start saves the current level
                // again.
                ringtone.savedVolume = -1;
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener.
        return true;
    }
}
