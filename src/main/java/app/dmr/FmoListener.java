/*
 * Receives FMO link events: connection state, online users and apps, PCM voice samples, log lines
 * and a room list.
 */
package app.dmr;

import java.util.List;

public interface FmoListener {
    void onFmoState(int state, String msg);

    void onFmoOnline(List users);

    void onFmoAppOnline(List apps);

    void onFmoVoice(int relaySrcUid, String relaySrcName, short[] pcm8k);

    void onHqVoice(int from, String name, short[] pcm8k);

    void onFmoLog(String msg);

    void onRooms(String roomsCsv);
}
