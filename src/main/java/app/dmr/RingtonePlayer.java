/*
 * Plays a looping ringtone from the app's raw resources on the music stream, after raising that
 * stream's volume to at least half of its maximum. startRingtone is synchronized, does nothing
 * while already playing, and releases any previous player before building a new one. The volume
 * from before the raise is kept in savedVolume, with -1 meaning none. Only the error listener and
 * the start-failure path restore it; stopRingtone only releases the player.
 */
package app.dmr;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import cn.pelredex.dmr.R;

/** Looping incoming-call ringtone played from an app resource. */
public final class RingtonePlayer {
    public final Context context;
    public final AudioManager audioManager;
    public MediaPlayer player;
    /**
     * -1 means nothing is saved; a value of 0 or more is the level to restore.
     */
    public int savedVolume = -1;
    public boolean playing;

    public RingtonePlayer(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized void startRingtone() {
        if (playing) return;
        stopRingtone();
        try {
            // Saves only when nothing is saved yet, so a restart before any restore keeps the
            // original level and not the raised one.
            if (audioManager != null && savedVolume < 0) {
                try {
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // With a maximum of 15 the floor is 7 (integer halving), and with a maximum of
                    // 1 it is 1. A current volume of 3 is raised to 7, while 10 is left alone.
                    int floor = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);
                    if (savedVolume < floor) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, floor, 0);
                } catch (Throwable t) {
                    Log.w("ArchRingtone", "volume floor failed", t);
                }
            }
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            // The android.resource URI is built from the package name and the numeric resource id.
            Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.ringtone);
            player.setDataSource(context, uri);
            player.setLooping(true);
            player.setVolume(1.0f, 1.0f);
            player.setOnErrorListener(new RingtoneErrorListener(this));
            // prepare is synchronous, so start runs only on a ready player, and any failure lands
            // in the catch below.
            player.prepare();
            player.start();
            playing = true;
            Log.i("ArchRingtone", "incoming ringtone started");
        } catch (Throwable t) {
            Log.e("ArchRingtone", "incoming ringtone start failed", t);
            // On failure the half-built player is released and the volume restored, which leaves
            // playing false.
            stopRingtone();
            if (audioManager != null && savedVolume >= 0) {
                try { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0); } catch (Throwable ignored) {}
                savedVolume = -1;
            }
        }
    }

    /**
     * Not synchronized itself; within these files it is called from startRingtone and from the
     * error listener while they hold this object's lock.
     */
    public void stopRingtone() {
        // The field is cleared before teardown so the old instance is not used again. Each
        // teardown step has its own guard, so a player in a bad state is still released.
        playing = false;
        MediaPlayer old = player;
        player = null;
        if (old != null) {
            try { if (old.isPlaying()) old.stop(); } catch (Throwable ignored) {}
            try { old.reset(); } catch (Throwable ignored) {}
            try { old.release(); } catch (Throwable ignored) {}
            Log.i("ArchRingtone", "incoming ringtone stopped");
        }
    }
}
