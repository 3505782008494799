package app.dmr;

import android.util.Log;

import app.media.EventTask;
import app.state.StateTask;
import app.task.WorkerTask;
import cn.pelredex.dmr.MainActivity;

import java.util.Arrays;

/**
 * Hands radio events to MainActivity state and posts UI work through runOnUi. mode 1 selects the
 * D-Star branch of saveRecording; any other value selects DMR.
 */
public final class RadioCallbacks {
    public final MainActivity activity;
    public final int mode;

    public void postUpdate(final int cch, final int bitRate, final String slot, final String fulltext) {
        MainActivity.runOnUi(activity, new ServiceTask(this, cch, bitRate, slot, fulltext));
    }

    /**
     * Ends the current call. It logs the call, then clears the caller and the start time so the
     * next onReceiveStart opens a new call. If no caller name is stored, hours is used as the id
     * for the name lookup. If minutes is zero or less and a start time exists, the duration is
     * measured from the start and is at least 1 s: a start 2,500 ms ago gives 2, one 400 ms ago
     * gives 1.
     */
    public void saveRecording(final int hours, final int minutes) {
        if (mode == 1) {
            final MainActivity dmrActivity = activity;
            final String callsign = MainActivity.dstarCaller(dmrActivity);
            final String callsignText = callsign != null && !callsign.isEmpty() ? callsign : MainActivity.dstarNameForId(dmrActivity,
                hours);
            final int recordSeconds = MainActivity.dstarCallStart(dmrActivity) > 0L && minutes <= 0 ? Math.max(
                1, (int) ((System.currentTimeMillis() - MainActivity.dstarCallStart(dmrActivity)) / 1000)) : minutes;
            MainActivity.logDstarCall(recordSeconds, dmrActivity, callsignText);
            // Clearing happens after the values were read. A zero start time is what lets the next
            // call record a new one.
            MainActivity.setDstarCaller(dmrActivity, "");
            MainActivity.setDstarCallStart(dmrActivity, 0L);
            MainActivity.runOnUi(activity, new WorkerTask(15, this));
            return;
        }
        final MainActivity dmrActivity = activity;
        final String callsign = MainActivity.dmrCaller(dmrActivity);
        final String callsignText = callsign != null && !callsign.isEmpty() ? callsign : MainActivity.dmrNameForId(dmrActivity,
            hours);
        final int recordSeconds = MainActivity.dmrCallStart(dmrActivity) > 0L && minutes <= 0 ? Math.max(1,
            (int) ((System.currentTimeMillis() - MainActivity.dmrCallStart(dmrActivity)) / 1000)) : minutes;
        MainActivity.logDmrCall(recordSeconds, dmrActivity, callsignText);
        MainActivity.setDmrCaller(dmrActivity, "");
        MainActivity.setDmrCallStart(dmrActivity, 0L);
        MainActivity.runOnUi(activity, new WorkerTask(17, this));
    }

    /**
     * Ends an RX call. A null or whitespace-only status falls back to the stored RX caller;
     * otherwise the trimmed status is logged. All four RX fields are reset afterwards.
     */
    public void applyLabel(final int submitCount, final String status) {
        final MainActivity dmrActivity = activity;
        String lastSpeed = status;
        if (lastSpeed == null || lastSpeed.trim().isEmpty()) {
            lastSpeed = MainActivity.rxCaller(dmrActivity);
        } else {
            lastSpeed = lastSpeed.trim();
        }
        MainActivity.logRxCall(submitCount, dmrActivity, lastSpeed);
        MainActivity.setRxCaller(dmrActivity, "");
        MainActivity.setRxCallStart(dmrActivity, 0L);
        MainActivity.setRxLastCaller(dmrActivity, "");
        MainActivity.setRxLastCallAt(dmrActivity, 0L);
        MainActivity.runOnUi(activity, new WorkerTask(14, this));
    }

    public RadioCallbacks(final MainActivity dmrActivity, final int cch) {
        mode = cch;
        activity = dmrActivity;
    }

    public void postEvent(final int event, final String slot, final String fulltext) {
        MainActivity.runOnUi(activity, new EventTask(this, event, slot, fulltext, 2));
    }

    /**
     * Ignored unless DMR is enabled. The caller is always updated. The same caller within 500 ms
     * is dropped so repeated starts don't flood the UI.
     */
    public void onReceiveStart(final int cch) {
        final MainActivity dmrActivity = activity;
        if (MainActivity.isDmrEnabled(dmrActivity)) {
            MainActivity.noteModeActivity(dmrActivity, 7);
            final String activityText = MainActivity.dmrNameForId(dmrActivity, cch);
            MainActivity.setDmrCaller(dmrActivity, activityText);
            final long submitTime = System.currentTimeMillis();
            if (!activityText.equals(MainActivity.dmrLastCaller(dmrActivity)) || submitTime - MainActivity.dmrLastCallerAt(
                dmrActivity) >= 500L) {
                MainActivity.setDmrLastCaller(dmrActivity, activityText);
                MainActivity.setDmrLastCallerAt(dmrActivity, submitTime);
                // Set only while zero, so repeated starts within one call keep the first
                // timestamp.
                if (MainActivity.dmrCallStart(dmrActivity) == 0L) {
                    MainActivity.setDmrCallStart(dmrActivity, submitTime);
                }
                MainActivity.runOnUi(activity, new RadioTask(this, activityText, 1));
            }
        }
    }

    /**
     * resultCode 1 marks connected and resets the retry count, 0 marks disconnected. 2 and 3 clear
     * the idle timer and the talker, and 3 may also schedule a reconnect.
     */
    public void onStateChanged(final int resultCode) {
        MainActivity.setDstarConnected(activity, resultCode == 1);
        MainActivity.setDstarDisconnected(activity, resultCode == 0);
        if (resultCode == 1) {
            MainActivity.setDstarRetries(activity, 0);
            if (MainActivity.audioEngine(activity) != null) {
                final AudioEngine source = MainActivity.audioEngine(activity);
                // Lock order is engine, then audioLock, then resampler. Zeroing the tail and
                // position keeps samples from the previous session out of the new one.
                synchronized (source) {
                    // waits until any current holder of the audio lock is done
                    synchronized (source.syncLock) {
                    }
                    if (source.resampler != null) {
                        synchronized (source.resampler) {
                            Arrays.fill(source.resampler.tailSamples, (short) 0);
                            source.resampler.position = 0;
                        }
                    }
                }
            }
        }
        // At most three reconnect attempts, each 1500 ms later, until a resultCode of 1 resets the
        // count.
        if (resultCode == 3 && MainActivity.dstarAutoReconnect(activity) && MainActivity.dstarRetries(activity) < 3) {
            MainActivity.setDstarRetries(activity, MainActivity.dstarRetries(activity) + 1);
            // Removing the pending task first keeps only one reconnect scheduled.
            if (MainActivity.dstarReconnectTask(activity) != null) {
                MainActivity.handler(activity).removeCallbacks(MainActivity.dstarReconnectTask(activity));
            }
            MainActivity.setDstarReconnectTask(activity, new WorkerTask(16, this));
            MainActivity.handler(activity).postDelayed(MainActivity.dstarReconnectTask(activity), 1500L);
        }
        if (resultCode == 2 || resultCode == 3) {
            if (MainActivity.dstarIdleTask(activity) != null) {
                MainActivity.handler(activity).removeCallbacks(MainActivity.dstarIdleTask(activity));
                MainActivity.clearDstarIdleTask(activity);
            }
            MainActivity.setDstarTalkStart(activity, 0L);
            MainActivity.setDstarTalker(activity, "");
        }
        MainActivity.runOnUi(activity, new StateTask(resultCode, 4, this));
    }

    /**
     * Plays a D-Star frame and tracks the talker. Empty frames are ignored entirely, with no
     * caller update. The caller still updates when muted or when there is no engine, as long as
     * the mode is audible.
     */
    public void playAudio(final String metadata, final short[] bytes) {
        final MainActivity dmrActivity = activity;
        if (MainActivity.isDstarEnabled(dmrActivity)) {
            if (bytes.length != 0) {
                MainActivity.noteModeActivity(dmrActivity, 4);
                if (MainActivity.isModeAudible(dmrActivity, 4)) {
                    if (MainActivity.audioEngine(dmrActivity) != null && !MainActivity.isAudioMuted(dmrActivity)) {
                        final AudioEngine activityEngine = MainActivity.audioEngine(dmrActivity);
                        synchronized (activityEngine) {
                            // The track is created on first use; if startDstar fails, the frame is
                            // dropped.
                            if (bytes.length != 0 && (activityEngine.dstarTrack != null || activityEngine.startDstar())) {
                                try {
                                    // Copy so the gain never changes the caller's array.
                                    final short[] audioData = Arrays.copyOf(bytes, bytes.length);
                                    if (activityEngine.speakerGain != 1.0f) {
                                        for (int i = 0; i < audioData.length; i++) {
                                            // Clamped to 16 bits: 30000 at gain 1.5 gives 45000,
                                            // stored as 32767.
                                            int s = Math.round(audioData[i] * activityEngine.speakerGain);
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

                                    final short[] buffer = activityEngine.resampler != null ? ((Resampler) activityEngine.resampler).resample(audioData) : audioData;
                                    if (buffer != null && buffer.length != 0 && activityEngine.dstarTrack != null) {
                                        P25Util.updateLevelB(buffer);
                                        activityEngine.dstarTrack.write(buffer, 0, buffer.length);
                                    }
                                } catch (Throwable err) {
                                    Log.e("ORBIT", "D-Star audio playback failed", err);
                                }
                            }
                        }
                    }
                    // Blank metadata or the literal "D-Star" carries no caller. All-digit metadata
                    // is looked up as an id; if parsing fails, for example past int range, the
                    // digits are kept.
                    if (metadata != null && !metadata.trim().isEmpty() && !"D-Star".equalsIgnoreCase(metadata)) {
                        String resolvedMetadata = metadata.trim();
                        String id = resolvedMetadata;
                        if (resolvedMetadata.matches("[0-9]+")) {
                            try {
                                id = MainActivity.dstarNameForId(dmrActivity, Integer.parseInt(id));
                            } catch (Throwable target) {
                            }
                        }

                        final long receivedAt = System.currentTimeMillis();
                        MainActivity.setDstarLastAudioAt(dmrActivity, receivedAt);
                        // Talker and start are set only on the first audio of a talk;
                        // onStateChanged clears them on 2 or 3.
                        if (MainActivity.dstarTalkStart(dmrActivity) == 0L) {
                            MainActivity.setDstarTalkStart(dmrActivity, receivedAt);
                            MainActivity.setDstarTalker(dmrActivity, id);
                        }

                        MainActivity.refreshDstarIdleTask(dmrActivity);
                        MainActivity.runOnUi(activity, new RadioTask(this, id, 0));
                    }
                }
            }
        }
    }
}
