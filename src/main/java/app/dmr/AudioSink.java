package app.dmr;

/**
 * Receives a block of PCM samples.
 */
public interface AudioSink {
    /**
     * The whole array is the block; no offset or length is passed.
     */
    void onSamples(short[] samples);
}
