package session;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface whose methods each map to the transaction code in their name. The numbers and
 * argument order must match the receiving side.
 */
public interface MediaControllerInterface extends IInterface {
    void transact3007(int i, Bundle bundle, boolean flag) throws RemoteException;

    void transact3006(int i) throws RemoteException;

    void transact3002(int i, Bundle bundle) throws RemoteException;

    void transact3011(int i) throws RemoteException;

    void transact3013(int i, Bundle bundle, Bundle bundle2) throws RemoteException;

    void transact3001(int i, Bundle bundle) throws RemoteException;

    void transact3009(int i, Bundle bundle) throws RemoteException;

    void transact3008(int i, Bundle bundle) throws RemoteException;

    void transact3003(int i, Bundle bundle) throws RemoteException;
}
