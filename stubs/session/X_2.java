package session;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** 替身：media3 MediaControllerImplBase 的服务连接（混淆名 session.X_2）。 */
public final class X_2 implements ServiceConnection {
    public final Y_2 owner;

    public X_2(Y_2 owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        owner.onConnected(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.onDisconnected();
    }
}
