/*
 * Wraps one lazily created encoder and one decoder at a fixed rate behind synchronized methods, so
 * calls from different threads are serialized on the instance. setBitrate stores the rate so that
 * an encoder created later picks it up. close drops both, and the next call creates fresh ones.
 */
package cn.pelredex.dmr;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.util.Arrays;

/**
 * 单声道 Opus 编解码（FMO 用 8 kHz、网络对讲用 48 kHz），由 Concentus 完成。
 * 编码器与解码器在第一次用到时才建立，解码失败返回 null。
 */
public final class FmoOpus {
    public final int sampleRate;
    private OpusEncoder encoder;
    private OpusDecoder decoder;
    /**
     * 0 keeps the encoder's default; a positive value is applied when the encoder is created.
     */
    private int bitrate;

    public FmoOpus(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** 一帧 PCM（8 kHz 时 320 个采样 = 40 ms）编成一个 Opus 包；失败返回 null。 */
    public synchronized byte[] encode(short[] pcm) {
        try {
            if (encoder == null) {
                encoder = new OpusEncoder(sampleRate, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                if (bitrate > 0) encoder.setBitrate(bitrate);
            }
            // 1275 bytes is the largest Opus packet, so any frame fits; the result is trimmed to
            // the n bytes written.
            byte[] out = new byte[1275];
            int n = encoder.encode(pcm, 0, pcm.length, out, 0, out.length);
            return n > 0 ? Arrays.copyOf(out, n) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 解出 frameSize 个采样（8 kHz 为 320，48 kHz 为 960）；包损坏时返回 null。 */
    public synchronized short[] decode(int frameSize, byte[] packet) {
        try {
            if (decoder == null) decoder = new OpusDecoder(sampleRate, 1);
            short[] pcm = new short[frameSize];
            int n = decoder.decode(packet, 0, packet.length, pcm, 0, frameSize, false);
            if (n <= 0) return null;
            // A short decode is trimmed; for example, 160 of 320 samples returns a 160-sample
            // array.
            return n == frameSize ? pcm : Arrays.copyOf(pcm, n);
        } catch (Exception e) {
            return null;
        }
    }

    /** 设置编码码率（bps），下一帧起生效。 */
    public synchronized void setBitrate(int bps) {
        bitrate = bps;
        if (encoder != null) encoder.setBitrate(bps);
    }

    public synchronized void close() {
        encoder = null;
        decoder = null;
    }
}
