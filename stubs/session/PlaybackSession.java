package session;

import android.app.Service;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.SharedCallback;
import imaging.PromptHost;
import player.AudioPlayer;

/**
 * 替身：media3 MediaSession。会话 id 在进程内唯一（sessionsById，由 sessionLock 保护）；
 * impl 是会话的实现：id、播放器（s 为包装）、release。
 */
public class PlaybackSession extends A0_2 {
    public static final Object sessionLock = new Object();
    public static final Map<String, PlaybackSession> sessionsById = new HashMap<>();

    public static final class Impl {
        public final String id;
        public final AudioPlayer player;
        public final A1 s;
        public final SharedCallback callback;
        public y0_2 lastController;
        public volatile boolean released;

        Impl(String id, AudioPlayer player, SharedCallback callback) {
            this.id = id;
            this.player = player;
            this.s = new A1(player);
            this.callback = callback;
        }

        /** onPlayerInteractionFinished: remembers which controller acted last. */
        public void p(y0_2 controller) {
            lastController = controller;
        }

        /** The player stays with the app, which releases it itself. */
        public void release() {
            // Unlike media3, which removes the session from sessionsById on release, the entry
            // stays, so a later session with the same id still throws.
            released = true;
        }
    }

    public final Impl impl;
    public final Service service;
    public final List customLayout;

    public PlaybackSession(Service service, AudioPlayer player, List customLayout, SharedCallback callback,
                           Bundle tokenExtras, Bundle sessionExtras, PromptHost bitmapLoader) {
        this.service = service;
        this.customLayout = customLayout;
        this.impl = new Impl("", player, callback);
        synchronized (sessionLock) {
            if (sessionsById.containsKey(impl.id)) {
                throw new IllegalStateException("Session ID must be unique. ID=" + impl.id);
            }
            sessionsById.put(impl.id, this);
        }
    }

    public AudioPlayer getPlayer() {
        return impl.released ? null : impl.player;
    }
}
