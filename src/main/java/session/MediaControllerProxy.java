/*
 * Client-side Binder proxy that packs each interface call into a Parcel and sends it one-way to
 * the held IBinder. Every method follows the same steps: obtain a Parcel, write the interface
 * token and the sequence number, write any Bundles through t1.c and any boolean as an int, send
 * with the method's own transaction code, then recycle the Parcel in finally. No reply parcel is
 * read back. The binder field must be set before any call, or the call fails with a
 * NullPointerException.
 */
package session;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class MediaControllerProxy implements MediaControllerInterface {

    /**
     * The remote object that every transaction goes to; asBinder hands back this same reference.
     * It is public and set from outside, since the class has no constructor that assigns it.
     */
    public IBinder binder;

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.binder;
    }

    @Override // session.MediaControllerInterface
    public final void transact3007(int seq, Bundle bundle, boolean flag) throws RemoteException {
        // Parcels come from a shared pool; the finally block returns this one even when transact
        // throws, so repeated calls do not leak parcels.
        Parcel data = Parcel.obtain();
        try {
            // The write order here must match the order the receiving side reads: the token first,
            // then seq, then the arguments.
            data.writeInterfaceToken("androidx.media3.session.IMediaController");
            data.writeInt(seq);
            // Bundle serialization is handed to t1.c, the same helper that every Bundle argument
            // in this class goes through.
            t1.c(data, bundle);
            // The boolean travels as an int, so flag=true writes 1 and flag=false writes 0; the
            // receiver has to read an int, not a boolean.
            data.writeInt(flag ? 1 : 0);
            // With FLAG_ONEWAY the call returns without waiting for the receiver and no reply
            // parcel is passed.
            this.binder.transact(3007, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3006(int seq) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("androidx.media3.session.IMediaController");
            data.writeInt(seq);
            // With only the int argument, the parcel holds just the token and seq.
            this.binder.transact(3006, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3002(int seq, Bundle bundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("androidx.media3.session.IMediaController");
            data.writeInt(seq);
            t1.c(data, bundle);
            // The transaction code is the number in the method's name, and it picks the handler on
            // the receiving side.
            this.binder.transact(3002, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3011(int seq) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("androidx.media3.session.IMediaController");
            data.writeInt(seq);
            this.binder.transact(3011, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3013(int seq, Bundle bundle, Bundle bundle2) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("androidx.media3.session.IMediaController");
            data.writeInt(seq);
            // The two Bundles are written in parameter order, so the receiver must read bundle
            // before bundle2.
            t1.c(data, bundle);
            t1.c(data, bundle2);
            this.binder.transact(3013, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3001(int seq, Bundle bundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("androidx.media3.session.IMediaController");
            data.writeInt(seq);
            t1.c(data, bundle);
            this.binder.transact(3001, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3009(int seq, Bundle bundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("androidx.media3.session.IMediaController");
            data.writeInt(seq);
            t1.c(data, bundle);
            this.binder.transact(3009, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3008(int seq, Bundle bundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("androidx.media3.session.IMediaController");
            data.writeInt(seq);
            t1.c(data, bundle);
            this.binder.transact(3008, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override // session.MediaControllerInterface
    public final void transact3003(int seq, Bundle bundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("androidx.media3.session.IMediaController");
            data.writeInt(seq);
            t1.c(data, bundle);
            this.binder.transact(3003, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
