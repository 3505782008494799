/*
 * Drives Android audio for the app through three devices: an 8 kHz mono speaker AudioTrack, a
 * second output track at 48, 44.1 or 8 kHz, and a microphone AudioRecord. The microphone's frames
 * are read by an AudioCaptureTask on a "mic" thread. Speaker writes either pass PCM straight to
 * the track, or run each sample through an optional noise gate and then software AGC or a fixed
 * gain. Start methods are synchronized on the engine and return early when their device already
 * exists. Stop methods clear the fields first and hand the release to short-lived background
 * threads. startMic always starts the speaker first, and stopSpeaker also stops the mic and the
 * second track.
 */
package app.dmr;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import app.support.EffectReleaser;
import app.task.WorkerTask;

import compat.RecordCompat;

public final class AudioEngine {
    /**
     * Both startDstar and stopDstar enter this lock with an empty block, so each waits until any
     * other holder of the lock lets go before it continues.
     */
    public final PlaybackLock syncLock = new PlaybackLock();
    public AudioTrack speakerTrack;
    public AudioTrack dstarTrack;
    /**
     * These fields are volatile so that threads reading them without the engine lock see the
     * latest writes.
     */
    public volatile app.dmr.FrameSink micSink;
    public volatile boolean micActive;
    public AudioRecord record;
    public Thread micThread;
    public Resampler resampler;
    public volatile boolean speakerActive;
    public volatile float micGain = 1f;
    public volatile float speakerGain = 1f;
    public volatile boolean agcEnabled = false;
    public volatile boolean gateEnabled = false;
    public volatile boolean effectsEnabled = true;
    public NoiseSuppressor noiseSuppressor;
    public AutomaticGainControl gainControl;
    public AcousticEchoCanceler echoCanceler;
    /**
     * Noise gate state carried from sample to sample by applyGate. The threshold starts at 250 and
     * never drops below 80.
     */
    public float dcOffset = 0f, envelope = 0f, threshold = 250f;
    public float gateGain = 1f, gateTarget = 1f;
    /**
     * AGC state used by writeProcessed: agcLevel is the tracked signal level and agcGain is the
     * smoothed gain applied to it.
     */
    public float agcLevel = 0f, agcGain = 1f;

    /**
     * The TX level meter is updated even when sink is null.
     */
    public static void deliver(app.dmr.FrameSink sink, short[] frame, int sampleRate) {
        P25Util.updateTxLevel(frame);
        if (sink != null) {
            sink.onSamples(frame);
        }
    }

    // Noise gate: removes DC offset, follows the envelope and adapts the open/close threshold.
    public final float applyGate(float s) {
        // The DC estimate moves 2% of the error per sample, and filtered is then recomputed with
        // the new offset. For example, with s=100 and dcOffset=0, dcOffset becomes 2 and filtered
        // becomes 98.
        float filtered = s - dcOffset;
        dcOffset += 0.020f * filtered;
        filtered = s - dcOffset;
        float absolute = Math.abs(filtered);
        // The envelope has a fast attack (30% of the gap per sample) and a slow release (0.4%).
        if (absolute > envelope) {
            envelope += 0.30f * (absolute - envelope);
        } else {
            envelope += 0.004f * (absolute - envelope);
        }
        // The threshold only adapts while the envelope stays under 1.6× the threshold, so loud
        // passages do not drag the noise floor up.
        if (envelope < 1.6f * threshold) {
            threshold += 0.0015f * (envelope - threshold);
        }
        if (threshold < 80f) {
            threshold = 80f;
        }
        // Hysteresis: the gate opens above 2.2× the threshold and closes below 1.25×, and between
        // the two the target is kept. With threshold 250 it opens above 550 and closes below
        // 312.5.
        float openLevel = 2.2f * threshold;
        float hold = 1.25f * threshold;
        if (envelope > openLevel) {
            gateTarget = 1f;
        } else if (envelope < hold) {
            gateTarget = 0f;
        }
        // Gain rises 55% of the way toward an open target per sample but falls only 2%, giving a
        // quick open and a soft close.
        gateGain += ((gateTarget > gateGain) ? 0.55f : 0.02f) * (gateTarget - gateGain);
        return filtered * gateGain;
    }

    /**
     * Only plays when the speaker is already running and never starts it. All of the work happens
     * under the engine lock, the same one the synchronized methods use.
     */
    public final void writeProcessed(short[] input) {
        synchronized (this) {
            AudioTrack track = speakerTrack;
            if (!speakerActive || track == null || input == null || input.length == 0) {
                return;
            }
            // With no gate, no AGC and unity gain, the input is written unchanged, with no copy.
            boolean processing = gateEnabled || agcEnabled || speakerGain != 1f;
            if (!processing) {
                P25Util.updateRxLevel(input);
                try {
                    track.write(input, 0, input.length);
                } catch (Throwable ignored) {
                }
                return;
            }
            short[] output = new short[input.length];
            float gain = speakerGain;
            for (int i = 0; i < input.length; i++) {
                float sample = input[i];
                if (gateEnabled) {
                    sample = applyGate(sample);
                }
                // When AGC is on, it replaces speakerGain entirely; the fixed gain only applies
                // when AGC is off.
                if (agcEnabled) {
                    // Software AGC: track the level and steer the gain toward a fixed target, clamped to 0.1..10.
                    float absolute = Math.abs(sample);
                    if (absolute > agcLevel) {
                        agcLevel += 0.05f * (absolute - agcLevel);
                    } else {
                        agcLevel += 0.0008f * (absolute - agcLevel);
                    }
                    // The target gain is 7000 divided by the level. A level of 14000 gives 0.5, a
                    // level of 700 gives 10 (the cap), and a level under 1 gives 1.
                    float desiredGain = agcLevel < 1f ? 1f : 7000f / agcLevel;
                    if (desiredGain > 10f) {
                        desiredGain = 10f;
                    }
                    if (desiredGain < 0.1f) {
                        desiredGain = 0.1f;
                    }
                    // The applied gain moves 5% toward the target each sample.
                    agcGain += 0.05f * (desiredGain - agcGain);
                    sample *= agcGain;
                } else if (gain != 1f) {
                    sample *= gain;
                }
                // The sample is clamped before the cast because a float-to-short cast wraps:
                // 40000f would become -25536.
                if (sample > 32767f) {
                    sample = 32767f;
                }
                if (sample < -32768f) {
                    sample = -32768f;
                }
                output[i] = (short) sample;
            }
            // The RX meter reflects the processed output, not the raw input.
            P25Util.updateRxLevel(output);
            try {
                track.write(output, 0, output.length);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Unlike writeIfActive, this starts the speaker on demand. pcm must be non-null because its
     * length is read first.
     */
    public final synchronized void writeSpeaker(short[] pcm) {
        if (pcm.length == 0) {
            return;
        }
        AudioTrack track = speakerTrack;
        if (!speakerActive || track == null) {
            if (!startSpeaker()) {
                return;
            }
            track = speakerTrack;
        }
        if (track == null) {
            return;
        }
        P25Util.updateRxLevel(pcm);
        try {
            track.write(pcm, 0, pcm.length);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Drops the audio silently when the speaker is not running; no gate or gain is applied.
     */
    public final synchronized void writeIfActive(short[] pcm) {
        AudioTrack track = speakerTrack;
        if (!speakerActive || track == null || pcm.length == 0) {
            return;
        }
        P25Util.updateRxLevel(pcm);
        try {
            track.write(pcm, 0, pcm.length);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The fields are nulled before release so a later startMic can create fresh effects. The
     * release runs on its own thread, and no thread is started when all three are null.
     */
    public final void releaseEffects() {
        AutomaticGainControl gain = gainControl;
        NoiseSuppressor suppressor = noiseSuppressor;
        AcousticEchoCanceler echo = echoCanceler;
        gainControl = null;
        noiseSuppressor = null;
        echoCanceler = null;
        if (gain == null && suppressor == null && echo == null) {
            return;
        }
        new Thread(new EffectReleaser(suppressor, gain, echo, 12), "audio-effect-release").start();
    }

    /**
     * Returns true at once if the track is already playing. Otherwise it releases any stale track
     * before building a new 8 kHz mono 16-bit stream track.
     */
    public final synchronized boolean startSpeaker() {
        if (speakerActive && speakerTrack != null) {
            return true;
        }
        try {
            AudioTrack old = speakerTrack;
            if (old != null) {
                old.release();
                speakerTrack = null;
            }
            // The buffer is at least 1920 bytes, which is 960 samples or 120 ms at 8 kHz.
            int min = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            speakerTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, 1920),
                    AudioTrack.MODE_STREAM
            );
            if (speakerTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IllegalStateException("\u626c\u58f0\u5668\u672a\u521d\u59cb\u5316");
            }
            speakerTrack.play();
            speakerActive = true;
            return true;
        } catch (Exception error) {
            speakerActive = false;
            try {
                AudioTrack track = speakerTrack;
                if (track != null) {
                    track.release();
                    speakerTrack = null;
                }
            } catch (Exception ignored) {
            }
            Log.e("ARCH", "AudioEngine speaker start failed", error);
            return false;
        }
    }

    /**
     * Tries 48000, 44100 and 8000 Hz in turn and keeps the first track that initializes. Returns
     * true at once if a track already exists.
     */
    public final synchronized boolean startDstar() {
        if (dstarTrack != null) {
            return true;
        }
        int[] rates = {48000, 44100, 8000};
        for (int rate : rates) {
            int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for an unsupported rate, so that rate
            // is skipped.
            if (min <= 0) {
                continue;
            }
            AudioTrack candidate = null;
            try {
                // The buffer is at least rate/25*2 bytes. At 48000 that is 3840 bytes, or 40 ms of
                // samples.
                candidate = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        rate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(min, rate / 25 * 2),
                        AudioTrack.MODE_STREAM
                );
                if (candidate.getState() == AudioTrack.STATE_INITIALIZED) {
                    dstarTrack = candidate;
                    // A Resampler is created with the chosen rate only when that rate is not 8000.
                    resampler = rate == 8000 ? null : new Resampler(rate);
                    synchronized (syncLock) {
                    }
                    candidate.play();
                    return true;
                }
                try {
                    candidate.release();
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
                if (candidate != null) {
                    try {
                        candidate.release();
                    } catch (Throwable ignoredToo) {
                    }
                }
            }
        }
        // No rate worked, so dstarTrack stays null.
        return false;
    }

    public final synchronized void startMicDefault(app.dmr.FrameSink cb) {
        // Uses the VOICE_COMMUNICATION source in mode 0, which records at 8 kHz with no effects
        // attached.
        startMic(cb, MediaRecorder.AudioSource.VOICE_COMMUNICATION, 0, false);
    }

    public final synchronized void startMic(app.dmr.FrameSink cb, int audioSource, int mode, boolean requestedEffects) {
        // The sink is stored before the early returns, so a call while already recording only
        // replaces micSink, and a null callback stops the mic.
        micSink = cb;
        Log.i("ARCH", "AudioEngine startMic cb=" + (cb != null) + " rateCb=" + false + " frontEnd=" + mode);
        if (cb == null) {
            stopMic();
            return;
        }
        if (!startSpeaker()) {
            Log.e("ARCH", "AudioEngine startMic: speaker start failed");
            return;
        }
        if (micActive && record != null) {
            return;
        }
        try {
            int sampleRate = 8000;
            AudioRecord created;
            // Modes 3 and 4 try 8 kHz with four times the minimum buffer (at least 2560 bytes) and
            // fall back to 48 kHz. Mode 0 is 8 kHz only. Any other mode prefers 48 kHz and falls
            // back to 8 kHz.
            if (mode == 3 || mode == 4) {
                int minimum = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                created = minimum == AudioRecord.ERROR || minimum == AudioRecord.ERROR_BAD_VALUE
                        ? null
                        : new AudioRecord(audioSource, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum * 4, 2560));
                if (created == null || created.getState() != AudioRecord.STATE_INITIALIZED) {
                    if (created != null) {
                        created.release();
                    }
                    sampleRate = 48000;
                    int min48k = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    created = new AudioRecord(audioSource, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min48k * 4, 7680));
                }
                record = created;
            } else if (mode == 0) {
                int minimum = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                created = new AudioRecord(audioSource, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 1280));
                record = created;
            } else {
                sampleRate = 48000;
                int minimum = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                created = null;
                if (minimum != AudioRecord.ERROR && minimum != AudioRecord.ERROR_BAD_VALUE) {
                    created = new AudioRecord(audioSource, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum * 4, 7680));
                }
                if (created != null && created.getState() == AudioRecord.STATE_INITIALIZED) {
                    record = created;
                } else {
                    if (created != null) {
                        created.release();
                    }
                    sampleRate = 8000;
                    int min8k = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    record = new AudioRecord(audioSource, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min8k, 1280));
                }
            }
            // Any path that ends uninitialized throws into the catch block, which calls stopMic.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("\u9ea6\u514b\u98ce\u672a\u521d\u59cb\u5316");
            }
            // effectPreference is true for mode 4 only when effects are both requested and
            // enabled, false for modes 0 and 3, and true for every other mode.
            boolean effectPreference = false;
            if (mode == 4) {
                if (requestedEffects && effectsEnabled) {
                    effectPreference = true;
                }
            } else if (mode != 0 && mode != 3) {
                effectPreference = true;
            }
            // Mode 4 already satisfies the first clause, so effects are attached for every mode
            // except 0 and 3. For mode 4 they stay disabled unless effectPreference is true.
            boolean attachEffects = (mode != 0 && mode != 3) || (mode == 4 && requestedEffects && effectsEnabled);
            if (attachEffects) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        RecordCompat.configureRecord(record);
                    } catch (Throwable ignored) {
                    }
                    try {
                        RecordCompat.configureRecordInput(record);
                    } catch (Throwable ignored) {
                    }
                }
                // Each available effect is created on the record's session and set to
                // effectPreference. If any step throws, all of them are released.
                try {
                    int sessionId = record.getAudioSessionId();
                    if (NoiseSuppressor.isAvailable()) {
                        noiseSuppressor = NoiseSuppressor.create(sessionId);
                        if (noiseSuppressor != null) {
                            noiseSuppressor.setEnabled(effectPreference);
                        }
                    }
                    if (AutomaticGainControl.isAvailable()) {
                        gainControl = AutomaticGainControl.create(sessionId);
                        if (gainControl != null) {
                            gainControl.setEnabled(effectPreference);
                        }
                    }
                    if (AcousticEchoCanceler.isAvailable()) {
                        echoCanceler = AcousticEchoCanceler.create(sessionId);
                        if (echoCanceler != null) {
                            echoCanceler.setEnabled(effectPreference);
                        }
                    }
                } catch (Throwable ignored) {
                    releaseEffects();
                }
            }
            record.startRecording();
            micActive = true;
            Log.i("ARCH", "AudioEngine AudioRecord started rate=" + sampleRate + " state=" + record.getState() + " recording=" + record.getRecordingState());
            // A frame is 160 samples (20 ms) at 8 kHz or 480 samples (10 ms) at 48 kHz.
            int frameSamples = sampleRate == 48000 ? 480 : 160;
            micThread = new Thread(new AudioCaptureTask(this, frameSamples, mode, sampleRate), "mic");
            micThread.start();
        } catch (Throwable error) {
            Log.e("ARCH", "AudioEngine microphone create failed", error);
            stopMic();
        }
    }

    /**
     * Stops the mic first, then releases the speaker track off-thread, then stops the second track
     * as well.
     */
    public final synchronized void stopSpeaker() {
        stopMic();
        speakerActive = false;
        AudioTrack track = speakerTrack;
        speakerTrack = null;
        if (track != null) {
            new Thread(new AudioTrackReleaser(track, 1), "audio-track-release").start();
        }
        stopDstar();
    }

    /**
     * The fields are cleared before waiting on syncLock, so code that takes the lock afterwards
     * finds no track.
     */
    public final synchronized void stopDstar() {
        AudioTrack track = dstarTrack;
        dstarTrack = null;
        resampler = null;
        synchronized (syncLock) {
        }
        if (track != null) {
            new Thread(new AudioTrackReleaser(track, 0), "dstar-audio-release").start();
        }
    }

    /**
     * The flags and fields are cleared before releasing anything, and the capture thread is
     * interrupted rather than joined. The recorder is released on a separate worker thread.
     */
    public final synchronized void stopMic() {
        micSink = null;
        micActive = false;
        AudioRecord recorder = record;
        record = null;
        Thread thread = micThread;
        micThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        releaseEffects();
        if (recorder != null) {
            new Thread(new WorkerTask(10, recorder), "audio-record-release").start();
        }
    }
}
