/*
 * Runs 48 kHz mono 16-bit microphone capture and speaker playback, each with its own AudioRecord
 * or AudioTrack and a worker thread built from Callbacks.MessageTask (codes 22 and 23). startMic
 * first makes sure playback is running, then either keeps a recent recorder and swaps the sink or
 * builds a new one from a list of sources. Both stop methods clear the shared fields first, stop
 * the device, interrupt and briefly join the worker, and release the device last. Incoming audio
 * enters through enqueuePlayback into a queue trimmed from the front; start and stop are
 * synchronized on the instance, and flags, sink and gains are volatile so other threads read
 * current values.
 */
package app.dmr;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

public final class HqAudio {
    /**
     * Set by startMic and cleared by stopMic; a reused recorder keeps running while only this
     * reference is swapped.
     */
    public volatile AudioSink sink;
    public volatile boolean recording;
    public volatile boolean playing;
    public volatile float micGain = 1.0f;
    public volatile float playGain = 1.0f;
    /**
     * Set here when a recorder is created; startMic compares it with the clock to decide between
     * reuse and rebuild.
     */
    public volatile long micStartTime;
    public AudioRecord recorder;
    public AudioTrack player;
    public Thread recordThread;
    public Thread playThread;
    /**
     * An unbounded queue; only enqueuePlayback's trimming keeps it short, and stopPlayback clears
     * it.
     */
    public final LinkedBlockingQueue<short[]> playQueue = new LinkedBlockingQueue<>();

    /**
     * Scales in place with rounding and saturation: 20000 at gain 2.0 gives 40000, clipped to
     * 32767, and -20000 gives -32768.
     */
    public static void scaleSamples(short[] samples, float gain) {
        for (int i = 0; i < samples.length; i++) {
            int value = Math.round(samples[i] * gain);
            if (value > Short.MAX_VALUE) value = Short.MAX_VALUE;
            else if (value < Short.MIN_VALUE) value = Short.MIN_VALUE;
            samples[i] = (short) value;
        }
    }

    public void enqueuePlayback(short[] samples) {
        // Buffers are ignored while playback is off, and null or empty arrays are never queued.
        if (!playing || samples == null || samples.length == 0) return;
        // Drop the oldest buffer so playback latency stays bounded
        if (playQueue.size() > 12) playQueue.poll();
        // With one producer the queue peaks at 13 buffers: at 13, one is polled and the new one
        // offered.
        playQueue.offer(samples);
    }

    public synchronized boolean startMic(AudioSink newSink) {
        // A null sink means stop the microphone, and that counts as success.
        if (newSink == null) {
            stopMic();
            return true;
        }
        // The microphone is only started once playback runs; a playback failure fails this call
        // too.
        if (!startPlayback()) return false;
        if (recording && recorder != null && recordThread != null
                && recordThread.isAlive()) {
            // A micStartTime of 0, or one less than 1500 ms old, keeps the running recorder and
            // only swaps the sink: 1000 ms gives reuse, while 2000 ms is logged as stalled and
            // rebuilt below.
            if (micStartTime == 0L || System.currentTimeMillis() - micStartTime < 1500L) {
                sink = newSink;
                return true;
            }
            Log.w("ARCH", "AudioRecord stalled, recreate microphone");
        }
        stopMic();
        try {
            // At least 11520 bytes, which is 5760 samples or 120 ms of 48 kHz 16-bit mono audio.
            final int bytes = Math.max(
                AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                11520);
            // Try each source in turn until one initializes and actually records
            int[] sources = { MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_RECOGNITION };
            AudioRecord created = null;
            for (int source : sources) {
                AudioRecord attempt = null;
                try {
                    attempt = new AudioRecord(source, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes);
                    // An uninitialized record is released before the next source is tried.
                    if (attempt.getState() != AudioRecord.STATE_INITIALIZED) {
                        attempt.release();
                        continue;
                    }
                    attempt.startRecording();
                    // startRecording can return without the device recording, so the state is
                    // checked and a silent attempt is released.
                    if (attempt.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        created = attempt;
                        break;
                    }
                    attempt.release();
                } catch (Throwable ignored) {
                    // A failing attempt is released and the loop moves on to the next source.
                    if (attempt != null) {
                        try { attempt.release(); } catch (Throwable ignored2) { }
                    }
                }
            }
            // When all three sources fail, this returns false while playback, started above, keeps
            // running.
            if (created == null) return false;
            recorder = created;
            sink = newSink;
            recording = true;
            micStartTime = System.currentTimeMillis();
            // The worker gets the new recorder directly; the fields are already set before it
            // starts.
            recordThread = new Thread(new Callbacks.MessageTask(this, created, 22), "hq-mic");
            recordThread.start();
            return true;
        } catch (Throwable error) {
            stopMic();
            return false;
        }
    }

    public synchronized boolean startPlayback() {
        // A live track with a running worker is reused as is.
        if (playing && player != null && playThread != null && playThread.isAlive()) return true;
        // Clears any old track, thread and queued audio before a new track is built.
        stopPlayback();
        try {
            final int bytes = Math.max(
                AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                11520);
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes, AudioTrack.MODE_STREAM);
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                return false;
            }
            // player and playing are set before play() and the worker start, so the worker's first
            // checks see them.
            player = track;
            playing = true;
            track.play();
            playThread = new Thread(new Callbacks.MessageTask(this, track, 23), "hq-play");
            playThread.start();
            return true;
        } catch (Throwable error) {
            stopPlayback();
            return false;
        }
    }

    /**
     * Order: clear sink and recording, detach the fields, stop the recorder, interrupt and join
     * the worker for at most 300 ms, then release; a call above 200 ms is logged.
     */
    public synchronized void stopMic() {
        long started = System.currentTimeMillis();
        sink = null;
        recording = false;
        AudioRecord oldRecorder = recorder;
        recorder = null;
        Thread oldThread = recordThread;
        recordThread = null;
        if (oldRecorder != null) {
            try { oldRecorder.stop(); } catch (Throwable ignored) { }
        }
        if (oldThread != null) {
            oldThread.interrupt();
            try {
                oldThread.join(300L);
            } catch (InterruptedException error) {
                // Restores the interrupt flag so the calling thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
        if (oldRecorder != null) {
            try { oldRecorder.release(); } catch (Throwable ignored) { }
        }
        long cost = System.currentTimeMillis() - started;
        if (cost > 200L) Log.w("ARCH", "HqAudio.stopMic took " + cost + "ms");
    }

    /**
     * Same order as stopMic, and also empties the queue so no old audio reaches a later track.
     */
    public synchronized void stopPlayback() {
        long started = System.currentTimeMillis();
        playing = false;
        playQueue.clear();
        AudioTrack oldPlayer = player;
        player = null;
        Thread oldThread = playThread;
        playThread = null;
        if (oldPlayer != null) {
            try { oldPlayer.stop(); } catch (Throwable ignored) { }
        }
        if (oldThread != null) {
            oldThread.interrupt();
            try {
                oldThread.join(300L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
        if (oldPlayer != null) {
            try { oldPlayer.release(); } catch (Throwable ignored) { }
        }
        long cost = System.currentTimeMillis() - started;
        if (cost > 200L) Log.w("ARCH", "HqAudio.stopPlayback took " + cost + "ms");
    }
}
