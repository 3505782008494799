/*
 * Carries one decoded voice frame, with the sender's id and callsign, to the main thread, where
 * run hands it to MainActivity for playback and the talker display.
 */
package session;

import app.dmr.RadioCallbacks;

import cn.pelredex.dmr.MainActivity;

/**
 * 网络对讲收到的一帧 48 kHz 语音（已解码），在主线程交给 MainActivity 播放并显示讲话人。
 * kind 3 是房间语音，D-Star 桥接语音也用它（来源 id 为 0）。
 */
public final class VoiceFrameRunnable implements Runnable {
    public final RadioCallbacks owner;
    public final int sourceId;
    public final String callsign;
    public final short[] pcm;
    public final int kind;

    public VoiceFrameRunnable(RadioCallbacks owner, int sourceId, String callsign, short[] pcm, int kind) {
        this.owner = owner;
        this.sourceId = sourceId;
        this.callsign = callsign;
        this.pcm = pcm;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Every field is fixed at construction, and the activity is reached through owner rather
        // than held here.
        MainActivity.onRoomVoice(owner.activity, sourceId, callsign, pcm);
    }
}
