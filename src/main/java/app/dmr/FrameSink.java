package app.dmr;

/**
 * Receives one block of 16-bit PCM samples per call.
 */
public interface FrameSink { void onSamples(short[] samples); }
