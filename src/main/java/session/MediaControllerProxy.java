package session;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import session.t1;

/**
 * Sends one-way calls through the wrapped binder, which must be set before any call. Each method
 * writes the interface token, then its arguments in parameter order, and sends them under the code
 * in its name.
 */
public final class MediaControllerProxy implements MediaControllerInterface {

    public IBinder binder;

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.binder;
    }

    @Override // session.MediaControllerInterface
    public final void transact3007(int i, Bundle bundle, boolean flag) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            // The receiving side checks this token first and rejects a parcel whose token does not
            // match its descriptor.
            obtain.writeInterfaceToken("androidx.media3.session.IMediaController");
            obtain.writeInt(i);
            t1.c(obtain, bundle);
            // Booleans travel as an int, 1 for true and 0 for false, so the reader must read an
            // int at this position.
            obtain.writeInt(flag ? 1 : 0);
            // Flag 1 is FLAG_ONEWAY, so the call returns without waiting for the receiver and no
            // reply parcel is passed.
            this.binder.transact(3007, obtain, null, 1);
        } finally {
            // Recycled in finally so the pooled parcel goes back even when transact throws
            // RemoteException.
            obtain.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3006(int i) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("androidx.media3.session.IMediaController");
            obtain.writeInt(i);
            this.binder.transact(3006, obtain, null, 1);
        } finally {
            obtain.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3002(int i, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("androidx.media3.session.IMediaController");
            obtain.writeInt(i);
            t1.c(obtain, bundle);
            this.binder.transact(3002, obtain, null, 1);
        } finally {
            obtain.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3011(int i) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("androidx.media3.session.IMediaController");
            obtain.writeInt(i);
            this.binder.transact(3011, obtain, null, 1);
        } finally {
            obtain.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3013(int i, Bundle bundle, Bundle bundle2) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("androidx.media3.session.IMediaController");
            obtain.writeInt(i);
            t1.c(obtain, bundle);
            // The two bundles are read back in this same order, so swapping them would hand each
            // value to the wrong slot.
            t1.c(obtain, bundle2);
            this.binder.transact(3013, obtain, null, 1);
        } finally {
            obtain.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3001(int i, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("androidx.media3.session.IMediaController");
            obtain.writeInt(i);
            t1.c(obtain, bundle);
            this.binder.transact(3001, obtain, null, 1);
        } finally {
            obtain.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3009(int i, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("androidx.media3.session.IMediaController");
            obtain.writeInt(i);
            t1.c(obtain, bundle);
            this.binder.transact(3009, obtain, null, 1);
        } finally {
            obtain.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3008(int i, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("androidx.media3.session.IMediaController");
            obtain.writeInt(i);
            t1.c(obtain, bundle);
            this.binder.transact(3008, obtain, null, 1);
        } finally {
            obtain.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3003(int i, Bundle bundle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("androidx.media3.session.IMediaController");
            obtain.writeInt(i);
            t1.c(obtain, bundle);
            this.binder.transact(3003, obtain, null, 1);
        } finally {
            obtain.recycle();
        }
    }
}
