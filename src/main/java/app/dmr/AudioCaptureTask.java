/*
 * Reads microphone PCM from the engine's AudioRecord on an urgent-audio thread for as long as
 * engine.micActive stays true, and passes each block to the engine's current FrameSink through
 * AudioEngine.deliver. The record and the sink are read again on every pass, so either can be
 * swapped or set to null while the loop runs. At rates other than 48000, samples get micGain and
 * clamping and are regrouped into 160-sample frames. At 48000, each block goes out as read,
 * optionally through a PcmFrontEnd.
 */
package app.dmr;

import android.media.AudioRecord;
import android.util.Log;

import cn.pelredex.dmr.PcmFrontEnd;

import java.util.Arrays;

public final class AudioCaptureTask implements Runnable {
    public final AudioEngine engine; public final int frameSize, frontEndMode, sampleRate;
    public AudioCaptureTask(AudioEngine engine, int frameSize, int frontEndMode, int sampleRate) { this.engine = engine; this.frameSize = frameSize; this.frontEndMode = frontEndMode; this.sampleRate = sampleRate; }
    @Override public void run() {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); } catch (Throwable ignored) {}
        short[] buffer = new short[frameSize];
        short[] frame = new short[160];
        boolean firstFrame = true;
        // The front end is used in mode 2 at any rate, and in modes 3 or 4 only at 48000; mode 3
        // at 8000 gives false.
        boolean useFrontEnd = frontEndMode == 2 || ((frontEndMode == 3 || frontEndMode == 4) && sampleRate == 48000);
        PcmFrontEnd frontEnd = useFrontEnd ? new PcmFrontEnd() : null;
        int filled = 0;
        try {
            while (engine.micActive) {
                try {
                    AudioRecord record = engine.record;
                    // A missing record gives -1, so the pass is skipped and micActive is checked
                    // again straight away.
                    int read = record == null ? -1 : record.read(buffer, 0, frameSize);
                    FrameSink sink = engine.micSink;
                    if (read <= 0 || sink == null) continue;
                    if (sampleRate != 48000) {
                        // apply gain with 16-bit clamping and repack into 160-sample frames
                        for (int n = 0; n < read; n++) {
                            float value = buffer[n];
                            // Gain is read for each sample, so a change made by another thread
                            // takes effect partway through a block.
                            float gain = engine.micGain;
                            if (gain != 1.0f) value *= gain;
                            int rounded = Math.round(value);
                            // Example: with gain 2.0, a sample of 20000 becomes 40000 and is
                            // clamped to 32767.
                            if (rounded > 32767) rounded = 32767; else if (rounded < -32768) rounded = -32768;
                            frame[filled++] = (short) rounded;
                            // filled carries over between reads, so one frame can span two reads:
                            // with frameSize 100, the second read supplies the last 60 samples of
                            // the first frame.
                            if (filled == 160) {
                                if (firstFrame) { firstFrame = false; Log.i("ARCH", "AudioEngine mic first 8k frame"); }
                                // frame is refilled right after dispatch, so its contents are
                                // overwritten once deliver returns.
                                AudioEngine.deliver(sink, frame, sampleRate);
                                filled = 0;
                            }
                        }
                        continue;
                    }
                    if (firstFrame) { firstFrame = false; Log.i("ARCH", "AudioEngine mic first 48k frame"); }
                    if (useFrontEnd && frontEnd != null) {
                        // A full read passes the shared buffer itself, which the next read
                        // overwrites; a short read is copied to its exact length.
                        short[] processed = frontEnd.process(read == frameSize ? buffer : Arrays.copyOf(buffer, read));
                        // The front end may return null for a block, and then nothing is delivered
                        // for it.
                        if (processed != null) AudioEngine.deliver(sink, processed, sampleRate);
                    } else {
                        AudioEngine.deliver(sink, read == frameSize ? buffer : Arrays.copyOf(buffer, read), sampleRate);
                    }
                } catch (Exception e) {
                    Log.e("ARCH", "AudioEngine mic read failed", e);
                    // After a failure the loop waits 20 ms before retrying, but only while capture
                    // is still active.
                    if (engine.micActive) { try { Thread.sleep(20L); } catch (InterruptedException ignored) {} }
                }
            }
        } finally {
            // The front end is released however the loop ends, including when an error escapes.
            if (frontEnd != null) frontEnd.release();
        }
    }
}
