/*
 * Runs one of HqAudio's two 48 kHz device loops on the calling thread, chosen by kind. Kind 22
 * pulls recorder blocks, scales them by owner.micGain, feeds the transmit meter and hands them to
 * owner.sink. Any other kind drains owner.playQueue, scales by owner.playGain, feeds the receive
 * meter and writes to the track. The loops share state with HqAudio only through owner's fields,
 * which are re-read on every pass, so a new gain or sink applies from the next block.
 */
package Callbacks;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import app.dmr.AudioSink;
import app.dmr.HqAudio;
import app.dmr.P25Util;

import java.util.concurrent.TimeUnit;

/**
 * HqAudio's device loops: kind 22 reads the 48 kHz recorder on "hq-mic", kind 23 writes queued
 * buffers to the 48 kHz track on "hq-play". Each loop ends when its device is stopped or replaced,
 * or on interrupt.
 */
public final class MessageTask implements Runnable {
    /** 960 samples is 20 ms at 48 kHz, one Opus frame. */
    static final int BLOCK = 960;

    /**
     * Source of the flags, gains, sink and queue the loops poll; micStartTime is the only field
     * this task writes.
     */
    public final HqAudio owner;
    /**
     * An AudioRecord for kind 22, else an AudioTrack; a mismatched pair fails with a
     * ClassCastException at the cast in run.
     */
    public final Object device;
    public final int kind;

    public MessageTask(HqAudio owner, Object device, int kind) {
        this.owner = owner;
        this.device = device;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 22: {
                AudioRecord record = (AudioRecord) device;
                short[] block = new short[BLOCK];
                // The identity comparison lets a replacement recorder end this loop even while
                // recording stays true.
                while (owner.recording && owner.recorder == record && !Thread.currentThread().isInterrupted()) {
                    int read;
                    try {
                        read = record.read(block, 0, block.length);
                    } catch (Throwable e) {
                        Log.w("ARCH", "HqAudio mic read failed: " + e);
                        break;
                    }
                    if (read <= 0) {
                        // Stopped recorders return an error code; give stop() a moment instead of spinning.
                        try { Thread.sleep(5L); } catch (InterruptedException e) { break; }
                        continue;
                    }
                    // A good read clears the stall clock that startMic checks.
                    owner.micStartTime = 0L;
                    // A fresh array per block, because block is overwritten by the next read; a
                    // short read of 480 samples yields a 480-sample copy.
                    short[] copy = java.util.Arrays.copyOf(block, read);
                    float gain = owner.micGain;
                    if (gain != 1.0f) HqAudio.scaleSamples(copy, gain);
                    // The transmit meter sees every frame, as the 8 kHz microphone's does.
                    P25Util.updateTxLevel(copy);
                    AudioSink sink = owner.sink;
                    if (sink != null) sink.onSamples(copy);
                }
                return;
            }
            default: {
                AudioTrack track = (AudioTrack) device;
                // The 100 ms poll timeout lets the loop notice playing turning false within about
                // that long while the queue is empty.
                while (owner.playing) {
                    short[] samples;
                    try {
                        samples = owner.playQueue.poll(100L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (samples == null) continue;
                    float gain = owner.playGain;
                    // Gain is applied in place to the queued array itself, before the meter sees
                    // it.
                    if (gain != 1.0f) HqAudio.scaleSamples(samples, gain);
                    P25Util.updateRxLevel(samples);
                    try {
                        track.write(samples, 0, samples.length);
                    } catch (Throwable e) {
                        Log.w("ARCH", "HqAudio play write failed: " + e);
                        return;
                    }
                }
            }
        }
    }
}
