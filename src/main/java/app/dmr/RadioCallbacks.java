/*
 * Receives radio link callbacks for one MainActivity and keeps its call state through MainActivity
 * static accessors. A call is opened by onReceiveStart or playAudio, which set the caller and the
 * start time. It is closed by saveRecording or endRxCall, which log the call and reset those
 * fields. UI work is posted through runOnUi as task objects built with this instance, such as
 * RadioTask, WorkerTask, StateTask, EventTask and ServiceTask. As a result, that work runs later
 * instead of inside the callback. onStateChanged also schedules reconnects on the activity
 * handler.
 */
package app.dmr;

import android.util.Log;

import app.media.EventTask;
import app.state.StateTask;
import app.task.WorkerTask;
import cn.pelredex.dmr.MainActivity;

import java.util.Arrays;

public final class RadioCallbacks {
    public final MainActivity activity;
    /**
     * In saveRecording, 1 selects the D-Star fields and any other value selects the DMR fields.
     */
    public final int mode;

    public void postUpdate(final int state, final int peerId, final String callsign, final String reason) {
        // The values go into a ServiceTask that runOnUi runs later, not on the calling thread.
        MainActivity.runOnUi(activity, new ServiceTask(this, state, peerId, callsign, reason));
    }

    /**
     * Ends the current call. It logs the call, then clears the caller and the start time so the
     * next onReceiveStart opens a new call. If no caller name is stored, callerId is used as the id
     * for the name lookup. If seconds is zero or less and a start time exists, the duration is
     * measured from the start and is at least 1 s: a start 2,500 ms ago gives 2, one 400 ms ago
     * gives 1.
     */
    public void saveRecording(final int callerId, final int seconds) {
        if (mode == 1) {
            final MainActivity dmrActivity = activity;
            final String callsign = MainActivity.dstarCaller(dmrActivity);
            final String callsignText = callsign != null && !callsign.isEmpty() ? callsign : MainActivity.dstarNameForId(dmrActivity,
                callerId);
            final int recordSeconds = MainActivity.dstarCallStart(dmrActivity) > 0L && seconds <= 0 ? Math.max(
                1, (int) ((System.currentTimeMillis() - MainActivity.dstarCallStart(dmrActivity)) / 1000)) : seconds;
            MainActivity.logDstarCall(recordSeconds, dmrActivity, callsignText);
            MainActivity.setDstarCaller(dmrActivity, "");
            MainActivity.setDstarCallStart(dmrActivity, 0L);
            // The D-Star branch posts WorkerTask 15 and the DMR branch posts 17. The return keeps
            // the DMR code below from also running.
            MainActivity.runOnUi(activity, new WorkerTask(15, this));
            return;
        }
        final MainActivity dmrActivity = activity;
        final String callsign = MainActivity.dmrCaller(dmrActivity);
        final String callsignText = callsign != null && !callsign.isEmpty() ? callsign : MainActivity.dmrNameForId(dmrActivity,
            callerId);
        final int recordSeconds = MainActivity.dmrCallStart(dmrActivity) > 0L && seconds <= 0 ? Math.max(1,
            (int) ((System.currentTimeMillis() - MainActivity.dmrCallStart(dmrActivity)) / 1000)) : seconds;
        MainActivity.logDmrCall(recordSeconds, dmrActivity, callsignText);
        MainActivity.setDmrCaller(dmrActivity, "");
        MainActivity.setDmrCallStart(dmrActivity, 0L);
        MainActivity.runOnUi(activity, new WorkerTask(17, this));
    }

    /**
     * Ends an RX call. A null or whitespace-only callsign falls back to the stored RX caller;
     * otherwise the trimmed callsign is logged. All four RX fields are reset afterwards.
     */
    public void endRxCall(final int seconds, final String callsign) {
        final MainActivity dmrActivity = activity;
        String caller = callsign;
        if (caller == null || caller.trim().isEmpty()) {
            caller = MainActivity.rxCaller(dmrActivity);
        } else {
            caller = caller.trim();
        }
        // seconds is logged as given. Unlike saveRecording, no duration is derived from a start
        // time.
        MainActivity.logRxCall(seconds, dmrActivity, caller);
        MainActivity.setRxCaller(dmrActivity, "");
        MainActivity.setRxCallStart(dmrActivity, 0L);
        MainActivity.setRxLastCaller(dmrActivity, "");
        MainActivity.setRxLastCallAt(dmrActivity, 0L);
        // The four fields are reset before WorkerTask 14 is posted.
        MainActivity.runOnUi(activity, new WorkerTask(14, this));
    }

    public RadioCallbacks(final MainActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public void postEvent(final int event, final String callsign, final String text) {
        MainActivity.runOnUi(activity, new EventTask(this, event, callsign, text, 2));
    }

    public void onReceiveStart(final int callerId) {
        final MainActivity dmrActivity = activity;
        // When DMR is disabled, the callback is ignored.
        if (MainActivity.isDmrEnabled(dmrActivity)) {
            MainActivity.noteModeActivity(dmrActivity, 7);
            final String callerName = MainActivity.dmrNameForId(dmrActivity, callerId);
            // The current caller is set on every start, even when the UI update below is skipped.
            MainActivity.setDmrCaller(dmrActivity, callerName);
            final long now = System.currentTimeMillis();
            // Repeats from the same caller are debounced for 500 ms. If the last one was at 10,000
            // ms, a repeat at 10,300 is skipped and one at 10,500 passes and moves the timestamp.
            // A different caller always passes.
            if (!callerName.equals(MainActivity.dmrLastCaller(dmrActivity)) || now - MainActivity.dmrLastCallerAt(
                dmrActivity) >= 500L) {
                MainActivity.setDmrLastCaller(dmrActivity, callerName);
                MainActivity.setDmrLastCallerAt(dmrActivity, now);
                // Only the first start of a call sets the start time. saveRecording sets it back
                // to 0, so the next call starts fresh.
                if (MainActivity.dmrCallStart(dmrActivity) == 0L) {
                    MainActivity.setDmrCallStart(dmrActivity, now);
                }
                // RadioTask kind 1 shows the DMR caller.
                MainActivity.runOnUi(activity, new RadioTask(this, callerName, 1));
            }
        }
    }

    /**
     * resultCode 1 marks connected and resets the retry count, 0 marks connecting. 2 and 3 clear
     * the idle timer and the talker, and 3 may also schedule a reconnect.
     */
    public void onStateChanged(final int resultCode) {
        // Both flags are recomputed on every call, so codes 2 and 3 clear both connected and
        // connecting.
        MainActivity.setDstarConnected(activity, resultCode == 1);
        MainActivity.setDstarConnecting(activity, resultCode == 0);
        if (resultCode == 1) {
            MainActivity.setDstarRetries(activity, 0);
            if (MainActivity.audioEngine(activity) != null) {
                final AudioEngine engine = MainActivity.audioEngine(activity);
                // playAudio syncs on the same engine, so it cannot write while the resampler is
                // reset.
                synchronized (engine) {
                    // waits until any current holder of the audio lock is done
                    synchronized (engine.syncLock) {
                    }
                    if (engine.resampler != null) {
                        synchronized (engine.resampler) {
                            // Zeroing the tail and the position drops leftover samples before the
                            // new connection's audio arrives.
                            Arrays.fill(engine.resampler.tailSamples, (short) 0);
                            engine.resampler.position = 0;
                        }
                    }
                }
            }
        }
        // Retries are capped at 3. At count 2 one more is scheduled and the count becomes 3. At 3
        // nothing is scheduled until code 1 resets the count to 0.
        if (resultCode == 3 && MainActivity.dstarAutoReconnect(activity) && MainActivity.dstarRetries(activity) < 3) {
            MainActivity.setDstarRetries(activity, MainActivity.dstarRetries(activity) + 1);
            // A pending reconnect is removed first, so repeated code-3 callbacks keep one queued.
            if (MainActivity.dstarReconnectTask(activity) != null) {
                MainActivity.handler(activity).removeCallbacks(MainActivity.dstarReconnectTask(activity));
            }
            MainActivity.setDstarReconnectTask(activity, new WorkerTask(16, this));
            // WorkerTask 16 runs 1,500 ms later on the activity handler.
            MainActivity.handler(activity).postDelayed(MainActivity.dstarReconnectTask(activity), 1500L);
        }
        if (resultCode == 2 || resultCode == 3) {
            // A pending idle task is cancelled and cleared before the talker and talk start are
            // reset.
            if (MainActivity.dstarIdleTask(activity) != null) {
                MainActivity.handler(activity).removeCallbacks(MainActivity.dstarIdleTask(activity));
                MainActivity.clearDstarIdleTask(activity);
            }
            MainActivity.setDstarTalkStart(activity, 0L);
            MainActivity.setDstarTalker(activity, "");
        }
        // A StateTask is posted for every code, including codes outside 0 to 3.
        MainActivity.runOnUi(activity, new StateTask(resultCode, 4, this));
    }

    /**
     * Acts only when D-Star is enabled and samples is non-empty. samples must not be null, because
     * its length is read first.
     */
    public void playAudio(final String metadata, final short[] samples) {
        final MainActivity dmrActivity = activity;
        if (MainActivity.isDstarEnabled(dmrActivity)) {
            if (samples.length != 0) {
                MainActivity.noteModeActivity(dmrActivity, 4);
                // If the mode is not audible, both playback and talker tracking are skipped.
                if (MainActivity.isModeAudible(dmrActivity, 4)) {
                    // If there is no engine or audio is muted, only playback is skipped. The
                    // talker is still tracked below.
                    if (MainActivity.audioEngine(dmrActivity) != null && !MainActivity.isAudioMuted(dmrActivity)) {
                        final AudioEngine engine = MainActivity.audioEngine(dmrActivity);
                        synchronized (engine) {
                            // The track is started on demand. If startDstar returns false, the
                            // frame is dropped.
                            if (samples.length != 0 && (engine.dstarTrack != null || engine.startDstar())) {
                                try {
                                    // Gain is applied to a copy, so the caller's array is left
                                    // unchanged.
                                    final short[] audioData = Arrays.copyOf(samples, samples.length);
                                    if (engine.speakerGain != 1.0f) {
                                        for (int i = 0; i < audioData.length; i++) {
                                            // Scaled samples are clamped to the 16-bit range. With
                                            // gain 2.0, 20000 gives 40000 and is clamped to 32767,
                                            // and -20000 becomes -32768.
                                            int s = Math.round(audioData[i] * engine.speakerGain);
                                            if (s < -32768) {
                                                s = -32768;
                                            } else {
                                                if (s > 32767) {
                                                    s = 32767;
                                                }
                                            }
                                            audioData[i] = (short) s;
                                        }
                                    }

                                    // Without a resampler the gained samples are written as they
                                    // are. A null or empty result writes nothing.
                                    final short[] buffer = engine.resampler != null ? engine.resampler.resample(audioData) : audioData;
                                    if (buffer != null && buffer.length != 0 && engine.dstarTrack != null) {
                                        // The level meter sees the same buffer that is written to
                                        // the track.
                                        P25Util.updateRxLevel(buffer);
                                        engine.dstarTrack.write(buffer, 0, buffer.length);
                                    }
                                } catch (Throwable err) {
                                    // Errors are logged and swallowed, so the metadata handling
                                    // below still runs.
                                    Log.e("ORBIT", "D-Star audio playback failed", err);
                                }
                            }
                        }
                    }
                    // Blank metadata, or metadata equal to D-Star in any case, leaves the talk
                    // state untouched.
                    if (metadata != null && !metadata.trim().isEmpty() && !"D-Star".equalsIgnoreCase(metadata)) {
                        String resolvedMetadata = metadata.trim();
                        String talker = resolvedMetadata;
                        // All-digit metadata is treated as an id and resolved to a name. If
                        // parsing fails, as for 9999999999, which exceeds Integer.MAX_VALUE, the
                        // digits are kept.
                        if (resolvedMetadata.matches("[0-9]+")) {
                            try {
                                talker = MainActivity.dstarNameForId(dmrActivity, Integer.parseInt(talker));
                            } catch (Throwable ignored) {
                            }
                        }

                        // The last-audio time is refreshed on every such frame. Talk start and
                        // talker are set only while talk start is 0, as after onStateChanged with
                        // 2 or 3.
                        final long receivedAt = System.currentTimeMillis();
                        MainActivity.setDstarLastAudioAt(dmrActivity, receivedAt);
                        if (MainActivity.dstarTalkStart(dmrActivity) == 0L) {
                            MainActivity.setDstarTalkStart(dmrActivity, receivedAt);
                            MainActivity.setDstarTalker(dmrActivity, talker);
                        }

                        MainActivity.refreshDstarIdleTask(dmrActivity);
                        // RadioTask kind 0 updates the D-Star caller display.
                        MainActivity.runOnUi(activity, new RadioTask(this, talker, 0));
                    }
                }
            }
        }
    }
}
