package app.dmr;

public final class DbScaleConstants {
    // The computed values are not stored.
    static {
        // 10^-1.2 is about 0.063 and 10^1.2 about 15.85, i.e. ±24 dB.
        Math.pow(10.0, -1.2);
        Math.pow(10.0, 1.2);
    }
}
