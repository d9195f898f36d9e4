/*
 * Lets clients control download tasks kept by a service that may run in another process, over
 * Binder calls: adding, deleting, pausing and resuming tasks, registering progress callbacks, and
 * querying active, finished and installed entries. A service extends Stub and implements the
 * interface methods, and a client passes the IBinder it receives to Stub.asInterface. That call
 * gives back either the same-process object or a Proxy. Each Proxy method writes the interface
 * token and its arguments into a Parcel and sends them under a numbered transaction code.
 * Stub.onTransact reads them back in the same order, calls the implementation, and writes an
 * exception marker followed by the result.
 */
package com.bellevo.appclonemultiaccount.upgrade.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * Every method declares RemoteException because, through a Proxy, the call crosses a process
 * boundary and the remote side can fail or die before replying.
 */
public interface IDownloadService extends IInterface {

    /**
     * The bean may be null; on the wire it is preceded by an int flag, 1 when present and 0 when
     * null.
     */
    boolean addDownloadBean(DownloadBean bean) throws RemoteException;

    void addDownloadBeanImpl(long id) throws RemoteException;

    boolean deleteTaskById(long id) throws RemoteException;

    /**
     * The list goes through Parcel.writeList, so its elements must be types Parcel can write; the
     * receiving side rebuilds it as an ArrayList using the Stub class's loader.
     */
    boolean deleteTaskByList(List list) throws RemoteException;

    boolean pauseTaskById(long id) throws RemoteException;

    boolean continueTaskById(long id) throws RemoteException;

    boolean pauseOrContinueTask(long id) throws RemoteException;

    /**
     * May return null; the reply then carries only a 0 flag and no bean data.
     */
    DownloadBean getUtilsDownloadBean(long oid) throws RemoteException;

    /**
     * The callback travels as a binder so the service can call back into the caller's process; the
     * returned long is whatever the implementation produces.
     */
    long addDownloadTaskListener(long id, IDownloadCallback callback) throws RemoteException;

    void removeDownloadTaskListener(long id, IDownloadCallback callback) throws RemoteException;

    /**
     * Through a Proxy the caller gets a new HashMap built by readHashMap; a same-process caller
     * gets the implementation's own object directly.
     */
    Map getDownloadConcurrentHashMap() throws RemoteException;

    /**
     * Through a Proxy the list arrives as a new ArrayList read from the reply, not the service's
     * own list instance.
     */
    List getDownloadingTaskSortByTime() throws RemoteException;

    List getDownloadCompleteList() throws RemoteException;

    List getCompleteIdsByPkgName(String pkgName) throws RemoteException;

    void removeDownloadCompleteItem(long id) throws RemoteException;

    void addInstalledPackage(String pkgName) throws RemoteException;

    List getInstalledTaskList() throws RemoteException;

    /**
     * A service subclasses Stub and implements the interface methods, then hands the instance out
     * as its IBinder; onTransact turns each incoming transaction into a call on those methods.
     */
    abstract class Stub extends Binder implements IDownloadService {
        /**
         * The Proxy writes this string as the first item of every request, and enforceInterface
         * checks it, so client and server must use the identical value.
         */
        private static final String DESCRIPTOR = "com.bellevo.appclonemultiaccount.upgrade" +
                ".download.IDownloadService";

        /**
         * Each code pairs one Proxy method with its case in onTransact. Client and server must
         * share this numbering, so changing a number means rebuilding both ends. Numbering starts
         * at 1, the value of IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_addDownloadBean = 1;
        static final int TRANSACTION_addDownloadBeanImpl = 2;
        static final int TRANSACTION_deleteTaskById = 3;
        static final int TRANSACTION_deleteTaskByList = 4;
        static final int TRANSACTION_pauseTaskById = 5;
        static final int TRANSACTION_continueTaskById = 6;
        static final int TRANSACTION_pauseOrContinueTask = 7;
        static final int TRANSACTION_getUtilsDownloadBean = 8;
        static final int TRANSACTION_addDownloadTaskListener = 9;
        static final int TRANSACTION_removeDownloadTaskListener = 10;
        static final int TRANSACTION_getDownloadConcurrentHashMap = 11;
        static final int TRANSACTION_getDownloadingTaskSortByTime = 12;
        static final int TRANSACTION_getDownloadCompleteList = 13;
        static final int TRANSACTION_getCompleteIdsByPkgName = 14;
        static final int TRANSACTION_removeDownloadCompleteItem = 15;
        static final int TRANSACTION_addInstalledPackage = 16;
        static final int TRANSACTION_getInstalledTaskList = 17;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process finds it and asInterface can skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the object itself when the binder belongs to this
         * process. Otherwise it returns a Proxy that turns every call into a Binder transaction.
         */
        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object registered under this descriptor that does not implement the
            // interface falls through to a Proxy.
            if (iin != null && iin instanceof IDownloadService) {
                return (IDownloadService) iin;
            }
            return new IDownloadService.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR; it is the one case
                // that reads no interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_addDownloadBean: {
                    // Reads the token the Proxy wrote first and throws SecurityException if it
                    // differs; it also moves the parcel past the token so the arguments come next.
                    data.enforceInterface(DESCRIPTOR);
                    DownloadBean downloadBean = null;
                    // Reads the presence flag first: 0 means the Proxy sent null and no bean data
                    // follows.
                    if (0 != data.readInt()) {
                        downloadBean = DownloadBean.CREATOR.createFromParcel(data);
                    }
                    boolean result = this.addDownloadBean(downloadBean);
                    // writeNoException must come before the result because the Proxy calls
                    // readException first and only then reads the value.
                    reply.writeNoException();
                    // Booleans travel as ints; the Proxy treats any non-zero value as true, so 1
                    // becomes true and 0 becomes false.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_addDownloadBeanImpl: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    this.addDownloadBeanImpl(id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteTaskById: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    boolean result = this.deleteTaskById(id);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_deleteTaskByList: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Stub class's loader is needed to recreate any Parcelable elements the
                    // caller placed in the list.
                    List idsList = data.readArrayList(this.getClass().getClassLoader());
                    boolean result = this.deleteTaskByList(idsList);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_pauseTaskById: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    boolean result = this.pauseTaskById(id);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_continueTaskById: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    boolean result = this.continueTaskById(id);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_pauseOrContinueTask: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    boolean result = this.pauseOrContinueTask(id);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getUtilsDownloadBean: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    DownloadBean result = this.getUtilsDownloadBean(id);
                    reply.writeNoException();
                    // Mirrors the request encoding: a 1 flag followed by the bean's fields, or a
                    // single 0 for null.
                    if (result != null) {
                        reply.writeInt(1);
                        // The PARCELABLE_WRITE_RETURN_VALUE flag tells writeToParcel that the bean
                        // is being written as a call result rather than as an argument.
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_addDownloadTaskListener: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    // readStrongBinder yields the caller's callback binder, and asInterface wraps
                    // it so the implementation can call the client back.
                    IDownloadCallback downloadCallback = IDownloadCallback.Stub.asInterface(data
                            .readStrongBinder());
                    long result = this.addDownloadTaskListener(id, downloadCallback);
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_removeDownloadTaskListener: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    IDownloadCallback downloadCallback = IDownloadCallback.Stub.asInterface(data
                            .readStrongBinder());
                    this.removeDownloadTaskListener(id, downloadCallback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDownloadConcurrentHashMap: {
                    data.enforceInterface(DESCRIPTOR);
                    Map result = this.getDownloadConcurrentHashMap();
                    reply.writeNoException();
                    // writeMap writes the entry count and then each key and value, so the entries
                    // must be types Parcel can write.
                    reply.writeMap(result);
                    return true;
                }
                case TRANSACTION_getDownloadingTaskSortByTime: {
                    data.enforceInterface(DESCRIPTOR);
                    List result = this.getDownloadingTaskSortByTime();
                    reply.writeNoException();
                    reply.writeList(result);
                    return true;
                }
                case TRANSACTION_getDownloadCompleteList: {
                    data.enforceInterface(DESCRIPTOR);
                    List result = this.getDownloadCompleteList();
                    reply.writeNoException();
                    reply.writeList(result);
                    return true;
                }
                case TRANSACTION_getCompleteIdsByPkgName: {
                    data.enforceInterface(DESCRIPTOR);
                    // Parcel strings can be null, so a null package name from the client arrives
                    // here as null.
                    String pkgName = data.readString();
                    List result = this.getCompleteIdsByPkgName(pkgName);
                    reply.writeNoException();
                    reply.writeList(result);
                    return true;
                }
                case TRANSACTION_removeDownloadCompleteItem: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    this.removeDownloadCompleteItem(id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addInstalledPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkgName = data.readString();
                    this.addInstalledPackage(pkgName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getInstalledTaskList: {
                    data.enforceInterface(DESCRIPTOR);
                    List result = this.getInstalledTaskList();
                    reply.writeNoException();
                    reply.writeList(result);
                    return true;
                }
                default: {
                    // Codes not listed here go to Binder.onTransact, which handles framework codes
                    // and returns false for unknown ones.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IDownloadService {
            /**
             * The remote service's binder; asBinder returns it so the Proxy can be passed on or
             * compared by binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Reports the descriptor locally without a remote call.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean addDownloadBean(DownloadBean bean) throws RemoteException {
                // Parcels come from a shared pool and must be returned, which the finally block
                // does even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bean != null) {
                        data.writeInt(1);
                        // Flags 0 mean an ordinary write; the service side reads the fields back
                        // through DownloadBean.CREATOR.
                        bean.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 makes this a two-way call that waits for the service's onTransact to
                    // finish; FLAG_ONEWAY would return without a reply.
                    mRemote.transact(TRANSACTION_addDownloadBean, data, reply, 0);
                    // Rethrows any exception the service side recorded in place of
                    // writeNoException, before any result is read.
                    reply.readException();
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void addDownloadBeanImpl(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments must be written in exactly the order the matching onTransact case
                    // reads them.
                    data.writeLong(id);
                    mRemote.transact(TRANSACTION_addDownloadBeanImpl, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public boolean deleteTaskById(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    mRemote.transact(TRANSACTION_deleteTaskById, data, reply, 0);
                    reply.readException();
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;

            }

            @Override
            public boolean deleteTaskByList(List list) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeList records each element's type before its value, which is what lets
                    // readArrayList on the other side rebuild the elements.
                    data.writeList(list);
                    mRemote.transact(TRANSACTION_deleteTaskByList, data, reply, 0);
                    reply.readException();
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean pauseTaskById(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    mRemote.transact(TRANSACTION_pauseTaskById, data, reply, 0);
                    reply.readException();
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean continueTaskById(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    mRemote.transact(TRANSACTION_continueTaskById, data, reply, 0);
                    reply.readException();
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean pauseOrContinueTask(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    mRemote.transact(TRANSACTION_pauseOrContinueTask, data, reply, 0);
                    reply.readException();
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public DownloadBean getUtilsDownloadBean(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                DownloadBean result = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    mRemote.transact(TRANSACTION_getUtilsDownloadBean, data, reply, 0);
                    reply.readException();
                    // A 0 flag leaves the result null; only a 1 flag is followed by bean data.
                    if (0 != reply.readInt()) {
                        result = DownloadBean.CREATOR.createFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long addDownloadTaskListener(long id, IDownloadCallback callback) throws
                    RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result = 0;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    // A null callback is sent as a null binder, so the service receives null for
                    // the callback.
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(TRANSACTION_addDownloadTaskListener, data, reply, 0);
                    reply.readException();
                    // Read as a long because the Stub case answers with writeLong.
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void removeDownloadTaskListener(long id, IDownloadCallback callback) throws
                    RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(TRANSACTION_removeDownloadTaskListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Map getDownloadConcurrentHashMap() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Map result = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDownloadConcurrentHashMap, data, reply, 0);
                    reply.readException();
                    // readHashMap uses the Proxy class's loader to recreate any Parcelable keys or
                    // values the service wrote.
                    result = reply.readHashMap(this.getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List getDownloadingTaskSortByTime() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List result = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDownloadingTaskSortByTime, data, reply, 0);
                    reply.readException();
                    // The reply holds a list written with writeList; a null list written by the
                    // service reads back as null.
                    result = reply.readArrayList(this.getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List getDownloadCompleteList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List result = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDownloadCompleteList, data, reply, 0);
                    reply.readException();
                    result = reply.readArrayList(this.getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List getCompleteIdsByPkgName(String pkgName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List result = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The package name is sent as a Parcel string, so null is carried through
                    // unchanged.
                    data.writeString(pkgName);
                    mRemote.transact(TRANSACTION_getCompleteIdsByPkgName, data, reply, 0);
                    reply.readException();
                    result = reply.readArrayList(this.getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void removeDownloadCompleteItem(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    mRemote.transact(TRANSACTION_removeDownloadCompleteItem, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addInstalledPackage(String pkgName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Carries only the package name; the reply has no value beyond the exception
                    // marker.
                    data.writeString(pkgName);
                    mRemote.transact(TRANSACTION_addInstalledPackage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List getInstalledTaskList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List result = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getInstalledTaskList, data, reply, 0);
                    reply.readException();
                    // The same loader rule as the other list readers applies to the installed-task
                    // entries.
                    result = reply.readArrayList(this.getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
