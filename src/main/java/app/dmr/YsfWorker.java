/*
 * Supplies the three background loops a YsfClient starts, selected by mode. Mode 0 reads datagrams
 * and keeps only 155-byte frames that start with YSFD. It turns header, voice and end frames into
 * call state and 160-sample PCM frames in the client's queue. Mode 1 resends the poll every 5 s.
 * The playback mode takes one frame per 20 ms tick, buffers about five frames before playing,
 * briefly repeats the last frame when the queue runs low, and passes audio and the caller's
 * callsign to MainActivity.
 */
package app.dmr;

import Dialogs.CallsignUpdate;
import app.util.GeneralUtils;
import cn.pelredex.dmr.MainActivity;
import cn.pelredex.dmr.YsfCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

public final class YsfWorker implements Runnable {
    public final int mode;
    public final YsfClient client;

    // Mode 0 receives frames, mode 1 sends keep-alive polls, any other mode plays queued PCM.
    public YsfWorker(YsfClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    public void run() {
        switch (mode) {
            case 0: {
                // 接收线程主体：持续 receive() + YsfCodec 解码，把帧分类后分发给回调。
                DatagramPacket packet;
                YsfClient client = this.client;
                // One buffer is reused for every receive, which is why accepted frames are copied
                // before decoding.
                byte[] recvBuffer = new byte[512];
                // The socket is captured once. The loop stops when running goes false or when
                // client.socket is replaced, so a thread from an old session never reads a new
                // socket.
                for (DatagramSocket socket = client.socket; client.running && socket == client.socket; ) {
                    try {
                        packet = new DatagramPacket(recvBuffer, recvBuffer.length);
                        socket.receive(packet);
                        if (packet.getLength() != 155) {
                            continue;
                        }
                        if (!(recvBuffer[0] == 'Y' && recvBuffer[1] == 'S' && recvBuffer[2] == 'F' && recvBuffer[3] == 'D')) {
                            continue;
                        }
                        byte[] frameData = Arrays.copyOf(recvBuffer, packet.getLength());
                        int frameType = YsfCodec.decodeFrameType(frameData);
                        // Every accepted frame refreshes this timestamp, including headers and end
                        // frames, and an end frame then sets it back to 0.
                        client.lastVoiceNanos = System.nanoTime();
                        if (frameType == 0) {
                            byte[] headerSrc = new byte[10];
                            byte[] headerDst = new byte[10];
                            if (YsfCodec.decodeHeader(frameData, headerSrc, headerDst)) {
                                client.remoteCallsign = new String(headerSrc, StandardCharsets.US_ASCII).trim();
                                client.lastRxTime = System.currentTimeMillis();
                                RadioCallbacks callbacks = client.listener;
                                if (callbacks != null) {
                                    MainActivity.appendLog(callbacks.activity, "YSF 收到 " + client.remoteCallsign);
                                }
                            }
                        } else if (frameType == 1 && !client.paused) {
                            byte[] src = new byte[10];
                            byte[] dst = new byte[10];
                            short[] pcm = new short[800];
                            if (client.codec.decodeVoice(frameData, pcm, src, dst)) {
                                String callsign = new String(src, StandardCharsets.US_ASCII).trim();
                                if (!callsign.isEmpty()) {
                                    client.remoteCallsign = callsign;
                                }
                                if (client.lastRxTime == 0) {
                                    client.lastRxTime = System.currentTimeMillis();
                                }
                                synchronized (client.queueLock) {
                                    // Split the decoded block into five 160-sample frames and cap the queue at 25.
                                    int k = 0;
                                    while (k < 5) {
                                        client.audioQueue.addLast(Arrays.copyOfRange(pcm, k * 160, (k + 1) * 160));
                                        k++;
                                    }
                                    while (client.audioQueue.size() > 25) {
                                        client.audioQueue.pollFirst();
                                    }
                                }
                            }
                        } else if (frameType == 2) {
                            client.lastVoiceNanos = 0;
                        }
                    } catch (SocketTimeoutException e) {
                        // With the 1 s socket timeout, this runs after each second without data.
                        // It ends the call only if one is active and the last frame is over 1.2 s
                        // old. After an end frame lastVoiceNanos is 0, so this check is skipped
                        // and playback ends the call instead.
                        if (client.lastRxTime > 0 && client.lastVoiceNanos > 0
                                && System.nanoTime() - client.lastVoiceNanos > 1200_000_000L) {
                            client.endSession();
                        }
                    } catch (Throwable e) {
                        // After teardown closes the socket, the exception lands here but this
                        // check fails, so no retry happens and the loop exits on its condition.
                        if (client.running && socket == client.socket) {
                            String errMsg = GeneralUtils.appendObject("YSF 接收重试: ", e);
                            RadioCallbacks callbacks = client.listener;
                            if (callbacks != null) {
                                MainActivity.appendLog(callbacks.activity, errMsg);
                            }
                            try {
                                // Brief pause before retrying receive after a non-interrupt network error.
                                Thread.sleep(50);
                            } catch (InterruptedException ie) {
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 1: {
                YsfClient client = this.client;
                while (client.running) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        break;
                    }
                    // Rechecked after the sleep so a teardown during the 5 s wait sends no further
                    // poll.
                    if (!client.running) {
                        break;
                    }
                    client.sendPacket(YsfClient.buildPollPacket(client.myCallsign));
                }
                break;
            }
            default: {
                // 20 ms 节拍播放循环：按绝对时钟累加并 parkNanos，落后时重置时钟。
                YsfClient client = this.client;
                short[] lastFrame = null;
                long lastReuseNanos = 0L;
                long nextTickNanos = System.nanoTime();
                while (client.running) {
                    // Ticks advance in fixed 20 ms steps from the start, so small delays don't
                    // accumulate. If a tick is already late, the schedule restarts from now
                    // instead of firing catch-up ticks in a burst.
                    nextTickNanos += 20_000_000L;
                    long remaining = nextTickNanos - System.nanoTime();
                    if (remaining > 0) LockSupport.parkNanos(remaining);
                    else nextTickNanos = System.nanoTime();

                    if (client.paused) continue;

                    long now = System.nanoTime();
                    // 队列不足时在 200 ms 内重复上一帧；长时间无语音则结束会话。
                    short[] frame = null;
                    boolean shouldEndSession = false;
                    synchronized (client.queueLock) {
                        // A queued frame plays when five or more are buffered, or when no more
                        // voice is expected soon. That is the case after an end frame or 300 ms
                        // since the last frame, so a short tail still drains.
                        if (!client.audioQueue.isEmpty() && (client.audioQueue.size() >= 5 || client.lastVoiceNanos == 0 || (now - client.lastVoiceNanos) > 300_000_000L)) {
                            frame = (short[]) client.audioQueue.pollFirst();
                        } else if (!client.audioQueue.isEmpty() && lastFrame != null && (now - lastReuseNanos) < 200_000_000L) {
                            frame = lastFrame;
                        } else if (client.lastRxTime > 0 && client.audioQueue.isEmpty()
                                && (client.lastVoiceNanos == 0 || (now - client.lastVoiceNanos) > 1200_000_000L)) {
                            shouldEndSession = true;
                        }
                    }

                    if (frame != null) {
                        RadioCallbacks callbacks = client.listener;
                        if (callbacks != null) {
                            String remoteCall = client.remoteCallsign;
                            MainActivity activity = callbacks.activity;
                            // Audio goes out only when reception is enabled and the source check
                            // passes. It is skipped while transmitting, though the callsign
                            // display still updates.
                            if (MainActivity.isReceiveEnabled(activity) && frame.length != 0) {
                                MainActivity.setRxSource(activity, 5);
                                if (MainActivity.isRxSource(activity, 5)) {
                                    if (MainActivity.getAudioPlayer(activity) != null && !MainActivity.isTransmitting(activity)) {
                                        MainActivity.getAudioPlayer(activity).writeProcessed(frame);
                                    }
                                    if (remoteCall != null && !remoteCall.trim().isEmpty()) {
                                        remoteCall = remoteCall.trim();
                                        MainActivity.setRxCallsign(activity, remoteCall);
                                        if (MainActivity.getRxStartTime(activity) == 0) {
                                            MainActivity.setRxStartTime(activity, System.currentTimeMillis());
                                        }
                                        long nowMs = System.currentTimeMillis();
                                        // The UI updates when the callsign changes, or every 500
                                        // ms at most for the same caller, instead of at the
                                        // 50-per-second frame rate.
                                        if (!remoteCall.equals(MainActivity.getShownCallsign(activity)) || nowMs - MainActivity.getShownCallsignTime(activity) >= 500) {
                                            MainActivity.setShownCallsign(activity, remoteCall);
                                            MainActivity.setShownCallsignTime(activity, nowMs);
                                            MainActivity.runOnUi(activity, new CallsignUpdate(callbacks, remoteCall, 28));
                                        }
                                    }
                                }
                            }
                        }
                        // 只有新取出的帧才重新计时，重复帧不延长 200 ms 的重复上限
                        if (frame != lastFrame) lastReuseNanos = now;
                        lastFrame = frame;
                    }
                    // This is called after queueLock is released, since endSession takes the
                    // client's monitor and then queueLock itself.
                    if (shouldEndSession) client.endSession();
                }
                break;
            }
        }
    }
}
