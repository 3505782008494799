/*
 * Releases up to three audio effects in a fixed order: suppressor, gain control, echo canceler.
 */
package app.support;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

/**
 * Releases the microphone effects that AudioEngine.releaseEffects detached, off the caller's
 * thread. Each release is guarded, so one failing effect does not keep the others alive.
 */
public final class EffectReleaser implements Runnable {
    /**
     * The fields are final, so each task releases exactly the effects it was built with.
     */
    public final NoiseSuppressor suppressor;
    public final AutomaticGainControl gainControl;
    public final AcousticEchoCanceler echoCanceler;
    public final int kind;

    public EffectReleaser(NoiseSuppressor suppressor, AutomaticGainControl gainControl, AcousticEchoCanceler echoCanceler, int kind) {
        this.suppressor = suppressor;
        this.gainControl = gainControl;
        this.echoCanceler = echoCanceler;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any of the three may be null; each is checked on its own so the rest are still released.
        if (suppressor != null) {
            try { suppressor.release(); } catch (Throwable ignored) {}
        }
        if (gainControl != null) {
            try { gainControl.release(); } catch (Throwable ignored) {}
        }
        if (echoCanceler != null) {
            try { echoCanceler.release(); } catch (Throwable ignored) {}
        }
    }
}
