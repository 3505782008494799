package app.dmr;

/**
 * Monitor object of AudioEngine.syncLock: the D-STAR track and its resampler are swapped and read
 * under it. It carries no state of its own.
 */
public final class PlaybackLock {
}
