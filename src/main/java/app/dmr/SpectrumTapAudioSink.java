package app.dmr;

import android.media.AudioAttributes;

import java.nio.ByteBuffer;

/**
 * Audio output of the radio player: hands everything on to the wrapped sink and taps the PCM it
 * is given for the spectrum view (ReflectorRegistry.updateSpectrum, read by WaveformView).
 */
public final class SpectrumTapAudioSink implements s.AudioSink {
    public final s.L_2 sink;
    public volatile int sampleRate;
    public volatile int channelCount;

    public SpectrumTapAudioSink(s.L_2 sink) {
        this.sink = sink;
    }

    @Override
    public void configure(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        sink.configure(sampleRate, channelCount);
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer) {
        // updateSpectrum reads a duplicate, so the sink still gets the whole buffer.
        ReflectorRegistry.updateSpectrum(buffer, sampleRate, channelCount);
        return sink.handleBuffer(buffer);
    }

    @Override
    public void play() {
        sink.play();
    }

    @Override
    public void pause() {
        sink.pause();
    }

    @Override
    public void flush() {
        sink.flush();
    }

    @Override
    public void setVolume(float volume) {
        sink.setVolume(volume);
    }

    @Override
    public void setAudioAttributes(AudioAttributes attributes) {
        sink.setAudioAttributes(attributes);
    }

    @Override
    public void reset() {
        sink.reset();
    }
}
