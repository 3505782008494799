/*
 * Single Runnable in which kind, fixed at construction, picks one of twenty-one numbered actions
 * or a default for any other value. payload must have the type that branch casts to, or run throws
 * ClassCastException. Most branches are one-shot calls: UI resets, releases and callbacks.
 * Branches 9 and 11 loop until a flag clears or the thread is interrupted. Branch 0 and the
 * default branch are countdowns that act when a counter reaches zero and fail when it drops below
 * zero.
 */
package app.task;

import android.media.AudioRecord;
import android.widget.Button;

import app.dmr.ActivityDispatcher;
import app.dmr.AprsClient;
import app.dmr.AudioEngine;
import app.dmr.LevelMeterView;
import app.dmr.PlaybackController;
import app.dmr.PlayerListener;
import app.dmr.RadioCallbacks;
import app.dmr.VoiceDecoder;

import cn.pelredex.dmr.MainActivity;

import session.E1;
import session.X0_2;
import session.X_2;
import session.Y_2;

import s.L_2;
import s.O;

public final class WorkerTask implements Runnable {
    public final int kind;

    public final Object payload;

    public WorkerTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ReleaseCounter counter = (ReleaseCounter) payload;
                // Each run takes one from pendingCount, and the release target fires only when the
                // count lands on exactly 0. For example, a count of 2 fires on the second run, and
                // a third run leaves -1 and throws with "-1" as the message.
                int remaining = counter.pendingCount - 1;
                counter.pendingCount = remaining;
                if (remaining <= 0) {
                    if (remaining < 0) {
                        throw new IllegalStateException(String.valueOf(counter.pendingCount));
                    }
                    counter.releaseTarget.a();
                    return;
                }
                return;
            case 1:
                ((session.A_2) payload).R0();
                return;
            case 2:
                Y_2 playerFragment = (Y_2) payload;
                X_2 connection = playerFragment.l;
                if (connection != null) {
                    // Nulling l after unbinding makes a later run skip unbindService, which throws
                    // for a connection that is no longer registered.
                    playerFragment.d.unbindService(connection);
                    playerFragment.l = null;
                }
                playerFragment.c.a.clear();
                return;
            case 3:
                X0_2.a((X0_2) payload);
                return;
            case 4:
                ((E1) payload).b();
                return;
            case 5:
                r.d_2 collector = (r.d_2) payload;
                r.a_2 envelope = collector.W();
                r.b_2 event = new r.b_2(envelope);
                // The 1028 event is posted before m_3.d() is called.
                collector.b0(envelope, 1028, event);
                collector.m_3.d();
                return;
            case 6:
                L_2 monitor = (L_2) payload;
                // Once r0 reaches 300000, X0 is set on the O object and r0 restarts from 0. Below
                // that, nothing changes.
                if (monitor.r0 >= 300000) {
                    ((O) monitor.z_2.h).X0 = true;
                    monitor.r0 = 0L;
                    return;
                }
                return;
            case 7:
                t.e_2 task = (t.e_2) payload;
                // The j flag makes this one-shot: the first run notifies handler i, if present,
                // with h, removes the task from k.n and sets j. Later runs do nothing.
                if (!task.j) {
                    t.h_2 handler = task.i;
                    if (handler != null) {
                        handler.b(task.h);
                    }
                    task.k.n.remove(task);
                    task.j = true;
                    return;
                }
                break;
            case 8:
                ((t.b_2) payload).b(null);
                return;
            case 9:
                AprsClient aprs = (AprsClient) payload;
                // The outer loop reconnects after a failure. The inner loop sends a beacon and
                // then sleeps for the configured interval, for as long as running stays true.
                while (aprs.running) {
                    try {
                        aprs.connectToAnyServer();
                        while (aprs.running) {
                            aprs.sendBeacon();
                            // The interval comes from the aprsInterval preference, defaulting to
                            // 300, and is clamped to 30..3600 seconds. For example, 10 becomes 30
                            // and 7200 becomes 3600.
                            int intervalSec = aprs.settings.getIntPref(300, "aprsInterval");
                            if (intervalSec < 30) {
                                intervalSec = 30;
                            } else if (intervalSec > 3600) {
                                intervalSec = 3600;
                            }
                            // The multiplication by 1000L is done in long arithmetic, so 300
                            // seconds gives a sleep of 300000 ms.
                            Thread.sleep(Math.max(30, intervalSec) * 1000L);
                        }
                    } catch (InterruptedException interrupted) {
                        return;
                    } catch (Throwable error) {
                        ActivityDispatcher dispatcher = aprs.statusLog;
                        MainActivity.postStatus(dispatcher.activity, "APRS-IS 断开: " + error.getMessage());
                        aprs.closeSocket();
                        try {
                            Thread.sleep(10_000L);
                        } catch (InterruptedException interrupted) {
                            return;
                        }
                    }
                }
                return;
            case 10:
                AudioRecord audioRecord = (AudioRecord) payload;
                // stop and release are guarded separately, so a failing stop, for example on a
                // recorder that never started, still lets release run.
                try {
                    audioRecord.stop();
                } catch (Throwable ignored) {
                }
                try {
                    audioRecord.release();
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            case 11:
                VoiceDecoder voiceDecoder = (VoiceDecoder) payload;
                // Consumer loop: it takes one frame at a time from the queue under lock and plays
                // it after leaving the lock, so producers can keep adding frames during playback.
                while (voiceDecoder.connected) {
                    short[] frame = null;
                    synchronized (voiceDecoder.lock) {
                        while (true) {
                            // Once connected is false the task ends, even if frames are still
                            // queued.
                            if (!voiceDecoder.connected) {
                                return;
                            }
                            if (!voiceDecoder.queue.isEmpty()) {
                                frame = voiceDecoder.queue.pollFirst();
                                break;
                            }
                            // With the queue empty and running false, it waits up to 100 ms,
                            // releasing the lock so producers can add frames, then checks again.
                            // An interrupt ends the task.
                            if (!voiceDecoder.running) {
                                try {
                                    voiceDecoder.lock.wait(100L);
                                } catch (InterruptedException interruptedException) {
                                    return;
                                }
                            } else {
                    //生产者已经完成；不再有音频数据到来。
                                voiceDecoder.lock.notifyAll();
                                // Leaving with no frame sends control back to the outer loop,
                                // which re-enters at once while connected is true.
                                frame = null;
                                break;
                            }
                        }
                    }
                    if (frame != null) {
                        // listener is read once, so the null check and the call see the same
                        // reference. A null listener drops the frame.
                        RadioCallbacks radioCallbacks = voiceDecoder.listener;
                        if (radioCallbacks != null) {
                            radioCallbacks.playAudio(voiceDecoder.lastText, frame);
                        }
                    }
                }
                return;
            case 12:
                MainActivity.restoreButton((Button) payload);
                return;
            case 13:
                MainActivity.startAudioEngine((AudioEngine) payload);
                return;
            case 14:
                // Resets the primary state view to "空闲" in the idle colour and the primary call
                // view to "等待呼叫" in the waiting colour. Each view is skipped when its getter
                // returns null.
                MainActivity mainActivity = ((RadioCallbacks) payload).activity;
                if (MainActivity.getPrimaryStateView(mainActivity) != null) {
                    MainActivity.getPrimaryStateView(mainActivity).setText("空闲");
                    MainActivity.getPrimaryStateView(mainActivity).setTextColor(MainActivity.getIdleColor());
                }
                if (MainActivity.getPrimaryCallView(mainActivity) != null) {
                    MainActivity.getPrimaryCallView(mainActivity).setText("等待呼叫");
                    MainActivity.getPrimaryCallView(mainActivity).setTextColor(MainActivity.getWaitingColor());
                }
                return;
            case 15:
                MainActivity mainActivity2 = ((RadioCallbacks) payload).activity;
                // The same reset applies to the secondary pair of views.
                if (MainActivity.getSecondaryStateView(mainActivity2) != null) {
                    MainActivity.getSecondaryStateView(mainActivity2).setText("空闲");
                    MainActivity.getSecondaryStateView(mainActivity2).setTextColor(MainActivity.getIdleColor());
                }
                if (MainActivity.getSecondaryCallView(mainActivity2) != null) {
                    MainActivity.getSecondaryCallView(mainActivity2).setText("等待呼叫");
                    MainActivity.getSecondaryCallView(mainActivity2).setTextColor(MainActivity.getWaitingColor());
                }
                return;
            case 16:
                MainActivity mainActivity3 = ((RadioCallbacks) payload).activity;
                // Clears the active session and restarts listening only when listening is enabled
                // and not already active, so repeated runs do not start it twice.
                MainActivity.setActiveSession(mainActivity3, null);
                if (MainActivity.isListeningEnabled(mainActivity3) && !MainActivity.isListening(mainActivity3)) {
                    MainActivity.startListening(mainActivity3);
                    return;
                }
                return;
            case 17:
                MainActivity mainActivity4 = ((RadioCallbacks) payload).activity;
                // The same reset applies to the tertiary pair of views.
                if (MainActivity.getTertiaryStateView(mainActivity4) != null) {
                    MainActivity.getTertiaryStateView(mainActivity4).setText("空闲");
                    MainActivity.getTertiaryStateView(mainActivity4).setTextColor(MainActivity.getIdleColor());
                }
                if (MainActivity.getTertiaryCallView(mainActivity4) != null) {
                    MainActivity.getTertiaryCallView(mainActivity4).setText("等待呼叫");
                    MainActivity.getTertiaryCallView(mainActivity4).setTextColor(MainActivity.getWaitingColor());
                }
                return;
            case 18:
                ((LevelMeterView) payload).scheduleRedraw();
                return;
            case 19:
                PlaybackController playbackController = ((PlayerListener) payload).playback;
                session.A_2 mediaController = playbackController.controller;
                if (mediaController != null) {
                    try {
                        // Any Throwable from d() or e() is swallowed. If d() throws, e() is
                        // skipped.
                        mediaController.d();
                        playbackController.controller.e();
                        return;
                    } catch (Throwable ignored) {
                        return;
                    }
                }
                return;
            case 20:
                ((C.e_2) payload).q();
                return;
            default:
                // Countdown under the lock state.a that is skipped once m is set. Each run lowers
                // l by one, calls state.a() when l reaches 0, and below 0 stores an
                // IllegalStateException in n instead of throwing.
                x.e_2 state = (x.e_2) payload;
                synchronized (state.a) {
                    if (!state.m) {
                        long count = state.l - 1;
                        state.l = count;
                        if (count <= 0) {
                            if (count < 0) {
                                IllegalStateException illegalStateException = new IllegalStateException();
                                // Java monitors are reentrant, so taking the lock already held
                                // here again does not deadlock.
                                synchronized (state.a) {
                                    state.n = illegalStateException;
                                }
                                return;
                            }
                            state.a();
                        }
                    }
                }
        }
    }

}
