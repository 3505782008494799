package app.session;

import android.os.Bundle;
import android.os.RemoteException;

/** Stand-in for media3's IMediaSession: the call that hands a command result to the session. */
public interface SessionBinder {
    void sendResult(Object controllerStub, int sequence, Bundle result) throws RemoteException;
}
