/*
 * Reads encodings and channel count from a plug-state intent, else gives 16-bit stereo PCM; config
 * and device are ignored.
 */
package app.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;

/** Stand-in for media3's AudioCapabilities: encodings and channel count of an HDMI route, else plain stereo PCM. */
public final class AudioCaps {
    public final int[] encodings;
    public final int maxChannelCount;

    public AudioCaps(int[] encodings, int maxChannelCount) {
        this.encodings = encodings;
        this.maxChannelCount = maxChannelCount;
    }

    public static AudioCaps fromIntent(Context context, Intent intent, Object config, Object device) {
        if (intent != null && intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1) {
            int[] enc = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
            return new AudioCaps(enc != null ? enc : new int[] {AudioFormat.ENCODING_PCM_16BIT},
                    intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 2));
        }
        return new AudioCaps(new int[] {AudioFormat.ENCODING_PCM_16BIT}, 2);
    }
}
