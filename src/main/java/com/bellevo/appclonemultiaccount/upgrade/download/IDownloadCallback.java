/*
 * Defines a one-method binder interface through which the download service pushes a task's state
 * and progress to a listener, possibly in another process. Stub is the receiving side: a listener
 * extends it, and onTransact unpacks incoming calls into onDownloadChanged. Proxy is the sending
 * side that asInterface returns for a remote binder. It writes the same four values in the same
 * order that onTransact reads them.
 */
package com.bellevo.appclonemultiaccount.upgrade.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the state and progress of one download task from DownloadService.
 */
public interface IDownloadCallback extends IInterface {

    /**
     * Called on each state change and on progress, with an IDownloadState state.
     */
    void onDownloadChanged(long id, int state, long currentSize, long totalSize) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadCallback {
        /**
         * Both sides must use the same string. It is written as the interface token and checked by
         * enforceInterface.
         */
        private static final String DESCRIPTOR = "com.bellevo.appclonemultiaccount.upgrade" +
                ".download.IDownloadCallback";
        /**
         * The code the Proxy sends and onTransact matches. Any other code goes to Binder's default
         * handling.
         */
        static final int TRANSACTION_onDownloadChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when caller and stub share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The Stub itself in the same process, otherwise a Proxy over the binder; null for null.
         */
        public static IDownloadCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDownloadCallback) {
                return (IDownloadCallback) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's query for the interface descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onDownloadChanged: {
                    // Throws SecurityException when the token does not match DESCRIPTOR, which
                    // rejects calls meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    int state = data.readInt();
                    long currentSize = data.readLong();
                    long totalSize = data.readLong();
                    this.onDownloadChanged(id, state, currentSize, totalSize);
                    // Marks the call as successful, so reply.readException in the Proxy returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IDownloadCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onDownloadChanged(long id, int state, long currentSize, long totalSize)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    data.writeInt(state);
                    data.writeLong(currentSize);
                    data.writeLong(totalSize);
                    // Flag 0 makes this a two-way call. The thread blocks until the listener's
                    // onDownloadChanged returns, and a dead peer surfaces as a RemoteException.
                    mRemote.transact(TRANSACTION_onDownloadChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned to it here, even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
