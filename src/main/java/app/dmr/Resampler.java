/*
 * Polyphase FIR resampler for 16-bit PCM whose output length scales by inputRate/8000. The
 * constructor reduces the two rates by their greatest common divisor into an interpolation factor
 * L and a decimation factor M and designs a Kaiser-windowed sinc low-pass. Each resample call
 * prepends the last tapCount - 1 samples of the previous call and carries the leftover phase in
 * position, so consecutive blocks join without gaps. An inputRate of exactly 8000 copies samples
 * unchanged.
 */
package app.dmr;

import java.util.Arrays;

public final class Resampler {
    public final boolean passThrough;
    public final float[] filterCoefficients;
    public final int interpolation;
    public final int decimation;
    public final int tapCount;

    public short[] history = new short[0];
    public final short[] tailSamples;

    public int position;

    public Resampler(int inputRate) {
        this.passThrough = inputRate == 8000;

        if (inputRate <= 0) {
            throw new IllegalArgumentException("rates must be positive");
        }

        if (passThrough) {
            interpolation = 1;
            decimation = 1;
            tapCount = 1;
            filterCoefficients = new float[0];
            tailSamples = new short[0];

            return;
        }

        // Euclid's algorithm; for 48000, g = 8000, giving L = 6 and M = 1, so 160 samples become
        // 960.
        int g = 8000, b = inputRate, t;

        // Greatest common divisor of both rates
        while (b != 0) {
            t = g % b;
            g = b;
            b = t;
        }

        interpolation = inputRate / g;
        decimation = 8000 / g;

        // Taps per phase: 64 scaled by max(L, M)/L, at least 2; 48000 gives 64, while 4000 (L = 1,
        // M = 2) gives 128.
        tapCount = Math.max(2, (int) Math.ceil(64.0 * Math.max(interpolation, decimation) / interpolation));

        // Cutoff in cycles per upsampled sample, at 0.45 of the lower rate; for 48000 it is
        // 0.45·8000/48000 = 0.075, that is 3600 Hz.
        double cutoff = 0.45 * Math.min(8000, inputRate) /
                (8000 * (double) interpolation);
        int length = tapCount * interpolation;
        double center = (length - 1) / 2.0;
        double beta = 8.95926;
        // I0 is summed as a power series, multiplying each term by (x/2k)², until a term falls
        // below 1e-17 of the sum or 63 terms are added.
        double i0Beta = 1.0, term = 1.0;

        // Bessel I0(beta) for Kaiser window normalisation
        for (int k = 1; k < 64; k++) {
            double halfArg = beta / (2.0 * k);
            term *= halfArg * halfArg;
            i0Beta += term;
            if (term <= i0Beta * 1e-17) break;
        }

        filterCoefficients = new float[length];
        double omega = 2.0 * Math.PI * cutoff;

        for (int n = 0; n < length; n++) {
            double x = omega * (n - center);
            double sinc = (x == 0.0) ? 1.0 : Math.sin(x) / x;
            double ratio = 2.0 * n / (length - 1) - 1.0;
            double argument = beta * Math.sqrt(Math.max(0.0, 1.0 - ratio * ratio));
            double i0Term = 1.0, i0Sum = 1.0;

            for (int k = 1; k < 64; k++) {
                double halfArg = argument / (2.0 * k);
                i0Term *= halfArg * halfArg;
                i0Sum += i0Term;
                if (i0Term <= i0Sum * 1e-17) break;
            }

            double window = i0Sum / i0Beta;
            // Multiplying by L restores the level that zero-stuffing by L lowers.
            filterCoefficients[n] = (float) (interpolation * (2.0 * cutoff * sinc * window));
        }

        // Holds the last tapCount - 1 input samples, the furthest the filter reaches back past a
        // block's start.
        tailSamples = new short[tapCount - 1];
    }

    /**
     * Synchronized because history, tailSamples and position carry state between calls. Null or
     * empty input is returned as is; pass-through returns a copy.
     */
    public synchronized short[] resample(short[] in) {
        if (in == null || in.length == 0) return in;
        if (passThrough) return Arrays.copyOf(in, in.length);

        int padLen = tailSamples.length, need = padLen + in.length;
        if (history.length < need) history = new short[need];

        System.arraycopy(tailSamples, 0, history, 0, padLen);
        System.arraycopy(in, 0, history, padLen, in.length);

        long upTotal = in.length * (long) interpolation;
        // Outputs due this block: ceil((in.length·L - position)/M), e.g. 160 samples at L = 6, M =
        // 1 and position 0 give 960.
        int count = position >= upTotal ? 0 : (int) ((upTotal - position + decimation - 1) / decimation);

        short[] out = new short[count];
        int up = position;

        for (int i = 0; i < count; i++) {
            // base is the newest input sample at or before upsampled index up; stepping phase by L
            // walks that sample and older ones, never below history index 0 since padLen is
            // tapCount - 1.
            int base = padLen + (up / interpolation), phase = up % interpolation;
            float acc = 0f;

            for (int t = 0; t < tapCount; t++) {
                acc += history[base - t] * filterCoefficients[phase];
                phase += interpolation;
            }

            // Rounded and clamped to the 16-bit range before narrowing.
            out[i] = (short) Math.max(-32768, Math.min(32767, Math.round(acc)));
            up += decimation;
        }

        System.arraycopy(history, need - padLen, tailSamples, 0, padLen);
        // Carries the overshoot past this block into the next call, keeping the output grid
        // continuous.
        position = up - in.length * interpolation;
        return out;
    }
}
