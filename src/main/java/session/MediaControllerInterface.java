/*
 * Declares the one-way calls carried over Binder to an androidx.media3 IMediaController endpoint.
 * Each call takes a sequence number first, and most also take one or two Bundles. Any of them may
 * throw RemoteException.
 */
package session;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface MediaControllerInterface extends IInterface {
    void transact3007(int seq, Bundle bundle, boolean flag) throws RemoteException;

    void transact3006(int seq) throws RemoteException;

    void transact3002(int seq, Bundle bundle) throws RemoteException;

    void transact3011(int seq) throws RemoteException;

    void transact3013(int seq, Bundle bundle, Bundle bundle2) throws RemoteException;

    void transact3001(int seq, Bundle bundle) throws RemoteException;

    void transact3009(int seq, Bundle bundle) throws RemoteException;

    void transact3008(int seq, Bundle bundle) throws RemoteException;

    void transact3003(int seq, Bundle bundle) throws RemoteException;
}
