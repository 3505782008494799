package s;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

/**
 * 替身：media3 DefaultAudioSink（混淆名 s.L_2）：把 PCM 写进 Android 的 AudioTrack。
 * r0 累计跳过的静音（微秒），z_2.h 是接收这类报告的渲染器。
 */
public final class L_2 implements AudioSink {
    public static final class Listener {
        public Object h;
    }

    public final j.z builder;
    public final Listener z_2 = new Listener();
    public long r0;

    private AudioTrack track;
    private AudioAttributes attributes;
    private int sampleRate;
    private int channelCount;
    private float volume = 1f;
    private boolean playing;

    public L_2(j.z builder) {
        this.builder = builder;
    }

    @Override
    public synchronized void configure(int sampleRate, int channelCount) {
        if (track != null && sampleRate == this.sampleRate && channelCount == this.channelCount) return;
        reset();
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        int mask = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int min = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
        M_2 sizes = builder.g != null ? builder.g : M_2.a;
        AudioTrack.Builder b = new AudioTrack.Builder()
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(mask)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(sizes.bufferSize(Math.max(min, 0), sampleRate, 2 * channelCount))
                .setTransferMode(AudioTrack.MODE_STREAM);
        if (attributes != null) b.setAudioAttributes(attributes);
        track = b.build();
        track.setVolume(volume);
        if (playing) track.play();
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer) {
        AudioTrack t;
        synchronized (this) {
            t = track;
        }
        if (t == null) return false;
        int size = buffer.remaining();
        // Blocks until the whole buffer is written; media3's sink writes without blocking and
        // returns false so the caller retries with the rest.
        int written = t.write(buffer, size, AudioTrack.WRITE_BLOCKING);
        return written == size;
    }

    @Override
    public synchronized void play() {
        playing = true;
        if (track != null) track.play();
    }

    @Override
    public synchronized void pause() {
        playing = false;
        if (track != null) track.pause();
    }

    @Override
    public synchronized void flush() {
        if (track != null) track.flush();
    }

    @Override
    public synchronized void setVolume(float volume) {
        this.volume = volume;
        if (track != null) track.setVolume(volume);
    }

    @Override
    public synchronized void setAudioAttributes(AudioAttributes attributes) {
        // Takes effect only when configure builds a new track; media3 instead flushes, so its next
        // track uses the new attributes.
        this.attributes = attributes;
    }

    @Override
    public synchronized void reset() {
        AudioTrack t = track;
        track = null;
        if (t != null) {
            try { t.stop(); } catch (Throwable ignored) {}
            t.release();
        }
    }
}
