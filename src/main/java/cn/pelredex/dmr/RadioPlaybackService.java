/*
 * Hosts one audio player behind one media session for the lifetime of the service. onCreate builds
 * the player and wraps it in the session, and onGetSession hands that same session to every
 * controller. onDestroy tears down in order: shared spectrum state, the session's registry entry,
 * the session, then the player, and finally the superclass.
 */
package cn.pelredex.dmr;

import imaging.PromptHost;

import android.os.Bundle;

import audio.TrackReleaser;

import java.util.Arrays;

import loader.ServerTable;

import player.AudioPlayer;
import player.AudioPlayerBuilder;
import player.AudioPlayerImpl;

import session.PlaybackSession;
import session.PlaybackSessionService;
import session.SessionControllerInfo;

import assertions.Checks;
import common.SharedCallback;
import app.dmr.PlayerFactory;
import app.dmr.ReflectorRegistry;

import com.google.common.collect.ImmutableList;

/**
 * 通过媒体会话对外提供音频播放器的服务
 */
public class RadioPlaybackService extends PlaybackSessionService {

    private AudioPlayer player;
    private PlaybackSession mediaSession;

    @Override public void onCreate() {
        super.onCreate();
        AudioPlayerBuilder builder = new AudioPlayerBuilder(this, new PlayerFactory(this));
        // A builder may produce only one player. The check fails if it was already used, and the
        // flag is set before construction so that any second build is refused.
        Checks.checkState(!builder.built);
        builder.built = true;
        AudioPlayerImpl playerImpl = new AudioPlayerImpl(builder);
        player = playerImpl;
        playerImpl.setAudioAttributes(new TrackReleaser(2, 0, 1, 1, 0), true);
        mediaSession = new PlaybackSession(this, player,
                ImmutableList.of(),
                new SharedCallback(21),
                Bundle.EMPTY, Bundle.EMPTY,
                new PromptHost(new ServerTable(this)));
    }

    @Override public PlaybackSession onGetSession(SessionControllerInfo controllerInfo) {
        // Every controller gets the same instance; after onDestroy this is null.
        return mediaSession;
    }

    @Override public void onDestroy() {
        // 清空频谱数据并重置相关状态
        synchronized (ReflectorRegistry.spectrum) {
            Arrays.fill(ReflectorRegistry.spectrum, 0f);
        }
        ReflectorRegistry.lastSpectrumUpdate = 0L;
        ReflectorRegistry.spectrumPeak = 0.02f;
        if (mediaSession != null) {
            try {
                synchronized (PlaybackSession.sessionLock) {
                    // The session is removed from the static id map before its impl is released.
                    // Any failure is swallowed so that the player is still released and
                    // super.onDestroy still runs.
                    PlaybackSession.sessionsById.remove(mediaSession.impl.id);
                }
                mediaSession.impl.release();
            } catch (Throwable ignored) {}
            mediaSession = null;
        }
        if (player != null) {
            try { ((AudioPlayerImpl) player).release(); } catch (Throwable ignored) {}
            player = null;
        }
        super.onDestroy();
    }
}
