/*
 * Plays two short negative-acknowledge tones on the system stream, then stops and releases the
 * generator in finally, whether the loop finishes, is interrupted or throws.
 */
package app.dmr;

import android.media.AudioManager;
import android.media.ToneGenerator;

public final class DoubleBeep implements Runnable {

    @Override
    public final void run() {
        ToneGenerator tg = null;
        try {
            tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, 75);  // 音量 75
            for (int i = 0; i < 2; i++) {
                // 每声 110ms
                tg.startTone(ToneGenerator.TONE_PROP_NACK, 110);
                Thread.sleep(110);
                tg.stopTone();
                if (i == 0) Thread.sleep(70);   // 两声间隔 70ms
            }
        } catch (InterruptedException ignored) {   // 中断即止
        } catch (Throwable ignored) {
        } finally {
            // tg stays null if the constructor threw, so these guards skip cleanup.
            try { if (tg != null) tg.stopTone(); } catch (Throwable ignored) {}
            try { if (tg != null) tg.release(); } catch (Throwable ignored) {}
        }
    }
}
