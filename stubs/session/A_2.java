package session;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

/**
 * 替身：media3 MediaController（混淆名 session.A_2）。c 是连接会话服务的实现（q0.z）。
 * j0 = isPlaying，e = play，pause = pause，d = prepare，m = setVolume，k = getPlaybackState，
 * T0 = verifyApplicationThread，R0 = release。
 */
public final class A_2 {
    public final q0.z c;
    public final Looper looper;
    final C_2 holder;

    /**
     * connectionHints, listener and bitmapLoader are ignored; media3 sends the hints to the
     * session and calls the listener on session events.
     */
    public A_2(Context context, L1 token, Bundle connectionHints, A.p_2 listener, Looper looper, C_2 holder,
               H.l_2 bitmapLoader) {
        this.looper = looper;
        this.holder = holder;
        c = new Y_2(context, this, token, looper);
        c.connect();
    }

    void onAccepted() {
        holder.onAccepted();
    }

    void onRejected(Throwable cause) {
        holder.onRejected(cause);
    }

    public boolean j0() {
        return c.isPlaying();
    }

    public void e() {
        c.play();
    }

    public void pause() {
        c.pause();
    }

    public void d() {
        c.prepare();
    }

    public void m(float volume) {
        c.setVolume(volume);
    }

    public void setVolume(float volume) {
        m(volume);
    }

    public int k() {
        return c.getPlaybackState();
    }

    public void addListener(j.X_2 listener) {
        c.addListener(listener);
    }

    public void T0() {
        if (Looper.myLooper() != looper) {
            throw new IllegalStateException("MediaController method is called from a wrong thread. See javadoc of MediaController for details.");
        }
    }

    public void R0() {
        c.release();
    }
}
