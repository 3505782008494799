package session;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import player.AudioPlayer;

/**
 * 替身：media3 MediaControllerImplBase（混淆名 session.Y_2）：绑定 token 指向的会话服务，
 * 拿到会话的播放器后把命令转给它。d = Context，l = 服务连接，c.a = 指回自己的弱引用。
 */
public final class Y_2 extends q0.z {
    public static final class Stub {
        public final WeakReference<Y_2> a;

        Stub(Y_2 owner) {
            a = new WeakReference<>(owner);
        }
    }

    public final Context d;
    public final A_2 controller;
    public final L1 token;
    public final Looper looper;
    public final Stub c = new Stub(this);
    public X_2 l;

    private final List<j.X_2> listeners = new ArrayList<>();
    private AudioPlayer player;
    private boolean released;

    public Y_2(Context context, A_2 controller, L1 token, Looper looper) {
        this.d = context;
        this.controller = controller;
        this.token = token;
        this.looper = looper;
    }

    @Override
    public void connect() {
        Intent intent = new Intent(PlaybackSessionService.SERVICE_INTERFACE).setComponent(token.component);
        l = new X_2(this);
        boolean bound;
        try {
            bound = d.bindService(intent, l, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            l = null;
            controller.onRejected(new IllegalStateException("bind to " + token.component + " failed"));
        }
    }

    void onConnected(IBinder binder) {
        if (released) return;
        PlaybackSession session = binder instanceof PlaybackSessionService.LocalBinder
                ? ((PlaybackSessionService.LocalBinder) binder).getSession(new SessionControllerInfo(d.getPackageName()))
                : null;
        if (session == null) {
            controller.onRejected(new IllegalStateException("session rejected the connection"));
            return;
        }
        player = session.getPlayer();
        // Listeners go straight onto the session's player and hear its events on whatever thread
        // it calls them; media3 relays them on the controller's application thread.
        for (j.X_2 listener : listeners) player.addListener(listener);
        controller.onAccepted();
    }

    void onDisconnected() {
        // Only forgets the player: listeners stay on it and the binding stays; media3's controller
        // releases itself when the service disconnects.
        player = null;
    }

    @Override
    public boolean L0() {
        return player != null;
    }

    @Override
    public void w0(j.I_2 item) {
        if (player != null) player.setMediaItem(item);
    }

    @Override
    public void prepare() {
        if (player != null) player.prepare();
    }

    @Override
    public void play() {
        if (player != null) player.play();
    }

    @Override
    public void pause() {
        if (player != null) player.pause();
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) player.setVolume(volume);
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public int getPlaybackState() {
        return player != null ? player.getPlaybackState() : 1;
    }

    @Override
    public void addListener(j.X_2 listener) {
        listeners.add(listener);
        if (player != null) player.addListener(listener);
    }

    @Override
    public void release() {
        if (released) return;
        released = true;
        if (player != null) {
            for (j.X_2 listener : listeners) player.removeListener(listener);
            player = null;
        }
        if (l != null) {
            try { d.unbindService(l); } catch (IllegalArgumentException ignored) {}
            l = null;
        }
        c.a.clear();
    }
}
