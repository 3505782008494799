/*
 * Plays count positive-acknowledge tones of 60 ms on the system stream, 50 ms apart, then releases
 * the generator in finally; the constructor fixes count at 1, so one tone plays and the gap is
 * never taken.
 */
package app.dmr;

import android.media.AudioManager;
import android.media.ToneGenerator;

public final class RepeatTone implements Runnable {
    public final int count;

    public RepeatTone() {
        count = 1;
    }

    @Override
    public final void run() {
        ToneGenerator tg = null;
        try {
            tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, 75);
            for (int i = 0; i < count; i++) {
                tg.startTone(ToneGenerator.TONE_PROP_ACK, 60);
                Thread.sleep(60);
                tg.stopTone();
                if (i < count - 1) Thread.sleep(50);
            }
        } catch (InterruptedException ignored) {   // 中断即止
        } catch (Throwable ignored) {
        } finally {
            try { if (tg != null) tg.stopTone(); } catch (Throwable ignored) {}
            try { if (tg != null) tg.release(); } catch (Throwable ignored) {}
        }
    }
}
