package s;

import android.media.AudioAttributes;

import java.nio.ByteBuffer;

/**
 * 替身：media3 AudioSink（混淆名未出现，取可读的名字）。只收 16 位小端交错 PCM。
 * handleBuffer 写走 buffer 里的全部数据，写不进去时返回 false。
 */
public interface AudioSink {
    void configure(int sampleRate, int channelCount);

    boolean handleBuffer(ByteBuffer buffer);

    void play();

    void pause();

    void flush();

    void setVolume(float volume);

    void setAudioAttributes(AudioAttributes attributes);

    void reset();
}
