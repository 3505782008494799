package s;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;

import java.nio.ByteBuffer;

/**
 * 替身：media3 MediaCodecAudioRenderer（混淆名 s.O）。替身播放器已解出 PCM，
 * 这里只把它交给音频输出（sink）；X0 标记“已报告跳过静音”。
 */
public final class O extends q.f_2 {
    public final Context context;
    public final Handler eventHandler;
    public final q.G_2 eventListener;
    public final AudioSink sink;
    public boolean X0;

    /**
     * codecAdapterFactory and codecSelector are ignored: media3 uses them to create a MediaCodec
     * decoder, while here render hands ready PCM to the sink.
     */
    public O(Context context, C.e_2 codecAdapterFactory, x.t_2 codecSelector, Handler eventHandler,
             q.G_2 eventListener, AudioSink sink) {
        this.context = context;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.sink = sink;
    }

    @Override
    public int getTrackType() {
        return 1;
    }

    public void configure(int sampleRate, int channelCount) {
        sink.configure(sampleRate, channelCount);
    }

    public boolean render(ByteBuffer pcm) {
        return sink.handleBuffer(pcm);
    }

    public void setPlaying(boolean playing) {
        if (playing) sink.play();
        else sink.pause();
    }

    public void setVolume(float volume) {
        sink.setVolume(volume);
    }

    public void setAudioAttributes(AudioAttributes attributes) {
        sink.setAudioAttributes(attributes);
    }

    public void flush() {
        sink.flush();
    }

    @Override
    public void release() {
        sink.reset();
    }
}
